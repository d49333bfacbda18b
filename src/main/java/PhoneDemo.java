/*
 * Sets up and draws another timed part of the demo, with seven rippling, outlined meshes.
 * loadScene decodes two images, loads a whole scene file, colors or hides meshes by name, and
 * prepares the meshes named 1 to 7 for deformation. Each render call fills the frame with one
 * color, advances the stage through stageTimes as the other parts do, and ripples each of the
 * seven meshes around a moving anchor with wobbleMesh. It then renders the scene and adds a
 * scrolling overlay on top. The ripple radius depends on the time since stageStartTime, so each
 * new stage restarts the ripple.
 */
import java.io.IOException;

/**
 * Demo part with wobbling, rotating meshes.
 */

public class PhoneDemo {

  /**
   * Wall-clock milliseconds at which randomOffset was last redrawn.
   */
  public long lastRandomTime = -1;
  /**
   * Milliseconds between draws of randomOffset.
   */
  public long randomInterval = 50;
  /**
   * Set by render when a stage starts; stageTimes[0] is 0, so the first call sets it.
   */
  public long stageStartTime;
  public long[] stageTimes;
  public int stageIndex;
  public int stageDelay;
  public SpriteBlitter phonesTexture;
  public SpriteBlitter recipeTexture;
  public Scene3D scene;
  public ModelLoader modelLoader;
  /**
   * A value of -1 makes render reset it to 100 and restart the interval timer.
   */
  public int randomOffset;
  /**
   * Reused by each wobbleMesh call instead of allocating a new vector.
   */
  public Vector3 anchor;

  public PhoneDemo(WadInputStream in) {
    new Marker();
    modelLoader = new ModelLoader();
    new TriangleRasterizer();
    // stage start offsets in milliseconds, the last entry is a sentinel
    stageTimes = new long[14];
    stageTimes[1] = 172617L;
    stageTimes[2] = 173605L;
    stageTimes[3] = 174413L;
    stageTimes[4] = 175850L;
    stageTimes[5] = 176658L;
    stageTimes[6] = 177646L;
    stageTimes[7] = 178993L;
    stageTimes[8] = 180788L;
    stageTimes[9] = 182494L;
    stageTimes[10] = 184021L;
    stageTimes[11] = 185457L;
    stageTimes[12] = 187163L;
    stageTimes[13] = 99999999L;
    stageDelay = 500;
    randomOffset = 100;
    anchor = new Vector3();
    loadScene(in);
  }

  public final synchronized void loadScene(WadInputStream in) {
    scene = new Scene3D();

    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//n_phones.png"));
      phonesTexture = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    phonesTexture.setSurfaceSize(512, 256);

    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//n_recipe.png"));
      recipeTexture = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    recipeTexture.setSurfaceSize(512, 256);

    recipeTexture.setTransparentColor(63);
    recipeTexture.tint(0.25D, 0.25D, 0.25D);

    // Loads the meshes, lights and cameras from the model file into scene.
    modelLoader.loadAll(scene, in, "3ds//last.3ds");

    // Walks the mesh list through next, which leaves currentMesh null at the end; the calls below
    // set it again by name.
    scene.currentMesh = scene.meshes;

    while (scene.currentMesh != null) {
      scene.currentMesh.setShadingMode(8);
      scene.currentMesh.frozen = true;
      scene.currentMesh = scene.currentMesh.next;
    }

    // Same walk over the lights, giving each the palette and a brightness of 1.5.
    scene.currentLight = scene.lights;

    while (scene.currentLight != null) {
      scene.currentLight.loadPalette(in, "misc//light.pal");
      scene.currentLight.brightness = 1.5D;
      scene.currentLight = scene.currentLight.next;
    }

    // render sets this camera's field of view, so the camera must be found here.
    scene.currentCamera = scene.findCamera("Camera01");

    scene.currentMesh = scene.findMesh("side01");
    scene.currentMesh.setTriangleRgb(200, 30, 30);
    scene.currentMesh.setShadingMode(3008);

    scene.currentMesh = scene.findMesh("gulv");
    scene.currentMesh.setTriangleRgb(120, 190, 220);
    scene.currentMesh.hide();

    scene.currentMesh = scene.findMesh("loft");
    scene.currentMesh.setTriangleRgb(100, 100, 150);
    scene.currentMesh.hide();

    // The same setup repeats for meshes 1 to 7: color, edges and outline, vertex copy, then
    // centering on each axis.
    scene.currentMesh = scene.findMesh("1");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("2");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("3");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("4");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("5");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("6");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("7");
    scene.currentMesh.setTriangleRgb(255, 170, 30);
    scene.currentMesh.setShadingMode(8);
    scene.currentMesh.rebuildEdges();
    scene.currentMesh.outlineColor = 16777215;
    scene.currentMesh.outlineThickness = 1;
    scene.currentMesh.copyVertices();
    scene.currentMesh.centerX();
    scene.currentMesh.centerY();
    scene.currentMesh.centerZ();

    scene.currentMesh = scene.findMesh("box");
    scene.currentMesh.setTriangleRgb(120, 190, 220);
    scene.currentMesh.setShadingMode(8);
    // Runs after every mesh and light has been set up.
    scene.prepareScene();
  }

  /**
   * Moves each vertex from its rest position in vertexBackup, so no change carries over between
   * frames.
   */
  private final void wobbleMesh(Mesh mesh, double time) {
    // The anchor circles the origin in the x-z plane at radius 7.
    this.anchor.coordX = Math.sin(time / 100.0D) * 7.0D;
    this.anchor.coordY = 0.0D;
    this.anchor.coordZ = Math.cos(time / 100.0D) * 7.0D;
    // radius = 47 + ((stageStartTime - now) / 20 + 20) * 3: it is 107 at a stage start and 47
    // after 400 ms, then shrinks by 3 every 20 ms.
    double radius = 47.0D + ((this.stageStartTime - System.currentTimeMillis()) / 20L + 20L) * 3.0D;

    for(int i = 0; i < mesh.vertexCount; ++i) {
      // This vector is -(rest + anchor), which points from the vertex toward -anchor; dist is the
      // distance to that point.
      double dx = -mesh.vertexBackup[i].posX - this.anchor.coordX;
      double dy = -mesh.vertexBackup[i].posY - this.anchor.coordY;
      double dz = -mesh.vertexBackup[i].posZ - this.anchor.coordZ;
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      dx /= dist;
      dy /= dist;
      dz /= dist;
      // Vertices beyond radius keep their rest position. Closer ones move by 9 * sin((dist -
      // radius) / 10) along that direction: dist 40 with radius 47 gives about -5.8, which moves
      // the vertex 5.8 units away from that point.
      if (dist > radius) {
        mesh.vertices[i].posX = mesh.vertexBackup[i].posX;
        mesh.vertices[i].posY = mesh.vertexBackup[i].posY;
        mesh.vertices[i].posZ = mesh.vertexBackup[i].posZ;
      }
      else {
        mesh.vertices[i].posX = mesh.vertexBackup[i].posX + dx * Math.sin((dist - radius) / 10.0D) * 9.0D;
        mesh.vertices[i].posY = mesh.vertexBackup[i].posY + dy * Math.sin((dist - radius) / 10.0D) * 9.0D;
        mesh.vertices[i].posZ = mesh.vertexBackup[i].posZ + dz * Math.sin((dist - radius) / 10.0D) * 9.0D;
      }
    }

    // Positions changed, so the normals are flagged for recomputation; the rotation then spins the
    // mesh about x.
    mesh.normalsDirty = true;
    mesh.setRotation(time / 40.0D, 0.0D, 0.0D);
  }

  public final synchronized void render(int[] pixels, int width, int height, double time, long startTime) {
    if (this.randomOffset == -1) {
      this.randomOffset = 100;
      this.lastRandomTime = System.currentTimeMillis();
    }

    // Draws a new randomOffset in [0, 10000) once more than randomInterval ms have passed.
    if (System.currentTimeMillis() - this.lastRandomTime > this.randomInterval) {
      this.randomOffset = (int)(Math.random() * 10000.0D);
      this.lastRandomTime = System.currentTimeMillis();
    }

    // Advances at most one stage per call, as in the other demo parts.
    if (System.currentTimeMillis() - startTime >= this.stageTimes[this.stageIndex]) {
      this.stageStartTime = System.currentTimeMillis();
      ++this.stageIndex;
    }

    // Fills the first 131072 pixels, which is 512 x 256, the surface size set on the blitters,
    // with one flat color.
    for(int i = 0; i < 131072; ++i) {
      pixels[i] = 730929;
    }

    this.scene.currentCamera.fieldOfView = 100.0D;
    // Each mesh is looked up by name on every frame.
    this.wobbleMesh(this.scene.findMesh("1"), time);
    this.wobbleMesh(this.scene.findMesh("2"), time);
    this.wobbleMesh(this.scene.findMesh("3"), time);
    this.wobbleMesh(this.scene.findMesh("4"), time);
    this.wobbleMesh(this.scene.findMesh("5"), time);
    this.wobbleMesh(this.scene.findMesh("6"), time);
    this.wobbleMesh(this.scene.findMesh("7"), time);

    this.scene.setViewport(width / 2, height / 2, (float)time);
    this.scene.render(pixels, width, height);
    // Centres the overlay on a 512-wide surface and shifts it 40 left; a y of -time / 5 moves it
    // up one row per 5 time units.
    this.recipeTexture.setPosition((512 - this.recipeTexture.width) / 2 - 40, (int)(-time / 5.0D));
    this.recipeTexture.blendAdd(pixels);
  }
}
