/*
 * Builds and draws one timed part of the demo around a spiked, pulsing sphere. The constructor
 * fills a table of stage start times and then calls loadScene, which sets up two lights, loads a
 * sphere model, swaps it for a spiked copy made by subdivideMesh, and decodes four image layers.
 * Each render call first checks whether the elapsed time has passed the next stage entry and, if
 * so, resets stageStartTime. The time since that reset sets how far the spikes are pushed and how
 * large one overlay is drawn. Per frame the scrolling background is drawn first, then the 3D
 * scene, then the additive overlays, and that order sets the layering.
 */
import java.io.IOException;

/**
 * Demo part with a deformed geosphere.
 */

public class GeoSphereDemo {

  public ModelLoader modelLoader;
  public SpriteBlitter backTexture;
  public SpriteBlitter designTexture1;
  public SpriteBlitter designTexture2;
  public SpriteBlitter designTexture3;
  /**
   * Wall-clock milliseconds at which the current stage began. The first render call sets it,
   * because stageTimes[0] is 0 and so the first stage check passes at once.
   */
  public long stageStartTime = -1;
  /**
   * Offsets in milliseconds from startTime at which each stage begins. The last entry lies far
   * beyond the others, so stageIndex stays there once the earlier stages have passed.
   */
  public long[] stageTimes;
  /**
   * Index of the next stageTimes entry to wait for; it grows by at most one per render call.
   */
  public int stageIndex;
  public Scene3D scene;

  public GeoSphereDemo(WadInputStream in) {
    new Marker();
    // The loader must exist before loadScene runs at the end of the constructor.
    modelLoader = new ModelLoader();
    stageStartTime = -1;
    stageTimes = new long[17];
    stageTimes[1] = 81738;
    stageTimes[2] = 83278;
    stageTimes[3] = 84868;
    stageTimes[4] = 86568;
    stageTimes[5] = 88108;
    stageTimes[6] = 89698;
    stageTimes[7] = 91348;
    stageTimes[8] = 92938;
    stageTimes[9] = 94538;
    stageTimes[10] = 96128;
    stageTimes[11] = 97718;
    stageTimes[12] = 99308;
    stageTimes[13] = 100908;
    stageTimes[14] = 102548;
    stageTimes[15] = 104138;
    stageTimes[16] = 999999999;
    loadScene(in);
  }

  // Hides the source mesh and adds a "pigge" mesh that splits each of its triangles
  // into three around a new vertex pushed out from the triangle's centre.
  public final synchronized void subdivideMesh(Mesh source) {
    Vector3 center = new Vector3();
    source.hide();
    // The new mesh has one extra vertex per source triangle and three triangles per source
    // triangle; for 12 vertices and 20 triangles that gives 32 vertices and 60 triangles.
    scene.addMesh("pigge", source.vertexCount + source.triangleCount, source.triangleCount * 3);
    // addMesh leaves the new mesh as scene.currentMesh, which is where it is read from here.
    Mesh target = scene.currentMesh;

    int i;
    // Original vertices keep indices 0 to vertexCount-1, so the source triangle indices stay valid
    // in the new mesh.
    for(i = 0; i < source.vertexCount; ++i) {
      target.vertices[i].posX = source.vertices[i].posX;
      target.vertices[i].posY = source.vertices[i].posY;
      target.vertices[i].posZ = source.vertices[i].posZ;
    }

    // The centroid of triangle i goes to index vertexCount + i, scaled by 1.5 so it sticks out
    // past the face; a centroid at (10, 0, 0) becomes (15, 0, 0).
    for(i = 0; i < source.triangleCount; ++i) {
      center.coordX = (source.vertices[source.triangles[i].vertexA].posX + source.vertices[source.triangles[i].vertexB].posX + source.vertices[source.triangles[i].vertexC].posX) / 3.0D;
      center.coordY = (source.vertices[source.triangles[i].vertexA].posY + source.vertices[source.triangles[i].vertexB].posY + source.vertices[source.triangles[i].vertexC].posY) / 3.0D;
      center.coordZ = (source.vertices[source.triangles[i].vertexA].posZ + source.vertices[source.triangles[i].vertexB].posZ + source.vertices[source.triangles[i].vertexC].posZ) / 3.0D;
      target.vertices[i + source.vertexCount].posX = center.coordX + center.coordX / 2.0D;
      target.vertices[i + source.vertexCount].posY = center.coordY + center.coordY / 2.0D;
      target.vertices[i + source.vertexCount].posZ = center.coordZ + center.coordZ / 2.0D;
    }

    // Three loops fill blocks of triangleCount entries, built from edges A-B, B-C and C-A of each
    // source triangle, each closed by the new centre vertex, so the source winding order is kept.
    for(i = 0; i < source.triangleCount; ++i) {
      target.triangles[i].vertexA = source.triangles[i].vertexA;
      target.triangles[i].vertexB = source.triangles[i].vertexB;
      target.triangles[i].vertexC = source.vertexCount + i;
      target.triangles[i].edgeAB = true;
      target.triangles[i].edgeBC = true;
      target.triangles[i].edgeCA = true;
    }

    for(i = 0; i < source.triangleCount; ++i) {
      target.triangles[i + source.triangleCount].vertexA = source.triangles[i].vertexB;
      target.triangles[i + source.triangleCount].vertexB = source.triangles[i].vertexC;
      target.triangles[i + source.triangleCount].vertexC = source.vertexCount + i;
      target.triangles[i + source.triangleCount].edgeAB = true;
      target.triangles[i + source.triangleCount].edgeBC = true;
      target.triangles[i + source.triangleCount].edgeCA = true;
    }

    for(i = 0; i < source.triangleCount; ++i) {
      target.triangles[i + source.triangleCount * 2].vertexA = source.triangles[i].vertexC;
      target.triangles[i + source.triangleCount * 2].vertexB = source.triangles[i].vertexA;
      target.triangles[i + source.triangleCount * 2].vertexC = source.vertexCount + i;
      target.triangles[i + source.triangleCount * 2].edgeAB = true;
      target.triangles[i + source.triangleCount * 2].edgeBC = true;
      target.triangles[i + source.triangleCount * 2].edgeCA = true;
    }

    target.setScale(6.0D, 4.0D, 2.0D);
    target.setShadingMode(4);
    target.setTriangleColor(255);
    target.copyVertices();
  }

  /**
   * Replaces scene with a new one, so anything held by a previous scene is dropped; modelLoader
   * must already be set.
   */
  public final synchronized void loadScene(WadInputStream in) {
    scene = new Scene3D();
    scene.addLight("light01");
    // The two lights sit left and right of the origin at the same depth and use the same palette
    // and brightness.
    scene.currentLight.setTranslation(5000.0D, 0.0D, -5000.0D);
    scene.currentLight.loadPalette(in, "misc//light.pal");
    scene.currentLight.brightness = 5.0D;
    scene.currentLight.worldSpace = false;
    scene.addLight("light02");
    scene.currentLight.setTranslation(-5000.0D, 0.0D, -5000.0D);
    scene.currentLight.loadPalette(in, "misc//light.pal");
    scene.currentLight.brightness = 5.0D;
    scene.currentLight.worldSpace = false;

    modelLoader.loadObjects(scene, in, "3ds//geosphere.3ds");
    // subdivideMesh hides the loaded mesh and makes the new one current, so the shading mode and
    // texture below apply to the subdivided mesh.
    subdivideMesh(scene.currentMesh);
    scene.currentMesh.setShadingMode(7);

    // A failed image read is rethrown as an unchecked exception, so construction stops before any
    // blitter below is used.
    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//p_texture.png"));
      scene.currentMesh.setTexture(png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }

    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//p_design3.png"));
      designTexture3 = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    // Configured after the try block, because the blitter exists only once decoding has succeeded.
    designTexture3.setSurfaceSize(512, 256);
    designTexture3.setTransparentColor(0);
    designTexture3.tint(2.0D, 2.0D, 2.0D);


    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//p_design1.png"));
      designTexture1 = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    designTexture1.setSurfaceSize(512, 256);
    designTexture1.setTransparentColor(0);
    designTexture1.tint(2.0D, 2.0D, 2.0D);

    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//p_back.png"));
      backTexture = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    // The background gets no transparent color or tint, since it is blitted as the bottom layer.
    backTexture.setSurfaceSize(512, 256);

    try {
      PngDecoder png = new PngDecoder(in.openEntry("images//p_design2.png"));
      designTexture2 = new SpriteBlitter(png.width, png.height, png.getPixels());
    }
    catch (IOException e) { throw new RuntimeException(e); }
    designTexture2.setSurfaceSize(512, 256);
    designTexture2.setTransparentColor(0);
    designTexture2.tint(2.0D, 2.0D, 2.0D);
    // Runs last, after every light and mesh has been added and set up.
    scene.prepareScene();
  }

  // Sum of three phase-shifted waves over the vertex position.
  public final double waveFunction(double x, double y, double z, double phase) {
    // Each term is shifted by +1 into [0, 2], so the result lies in [0, 6]. Phase enters divided
    // by 3, so the pattern repeats when phase grows by 6π.
    return Math.sin((x * 5.0D + x + x + y + z + z + z) / 180.0D + phase / 3.0D) + 1.0D + (Math.cos((y * 5.0D + z * 2.0D + x) / 180.0D + phase / 3.0D) + 1.0D) + (Math.cos((z * 5.0D + x + x + y + y) / 180.0D + phase / 3.0D) + 1.0D);
  }

  /**
   * Rebuilds positions from vertexBackup on every call, so deformations do not pile up across
   * frames. The extra centre vertices of mesh are found through the counts of the mesh named
   * GeoSphere0.
   */
  public final synchronized void deformMesh(Mesh mesh, double phase, double push) {
    // Clamps push so the centre vertices sink by at most 60 units.
    if (push < -60.0D) {
      push = -60.0D;
    }

    for(int i = 0; i < mesh.vertexCount; ++i) {
      // The scale is wave / 2.5 + 1, which lies between 1 and 3.4; a wave of 3 gives 2.2, moving
      // the vertex outward from the origin.
      double wave = this.waveFunction(mesh.vertexBackup[i].posX, mesh.vertexBackup[i].posY, mesh.vertexBackup[i].posZ, phase * 2.0D) / 2.5D + 1.0D;
      mesh.vertices[i].posX = mesh.vertexBackup[i].posX * wave;
      mesh.vertices[i].posY = mesh.vertexBackup[i].posY * wave;
      mesh.vertices[i].posZ = mesh.vertexBackup[i].posZ * wave;
    }

    // The sphere's vertexCount and triangleCount locate the added vertices: index vertexCount + i
    // in mesh holds the centre of triangle i.
    Mesh geosphere = this.scene.findMesh("GeoSphere0");

    // push the added centre vertices along their direction from the origin
    for(int i = 0; i < geosphere.triangleCount; ++i) {
      double nx = mesh.vertices[i + geosphere.vertexCount].posX;
      double ny = mesh.vertices[i + geosphere.vertexCount].posY;
      double nz = mesh.vertices[i + geosphere.vertexCount].posZ;
      // Normalising gives the unit direction from the origin, so a push of 40 moves the vertex 40
      // units outward and a negative push moves it inward.
      double invLength = 1.0D / Math.sqrt(nx * nx + ny * ny + nz * nz);
      nx *= invLength;
      ny *= invLength;
      nz *= invLength;
      double offsetX = nx * push;
      double offsetY = ny * push;
      double offsetZ = nz * push;
      mesh.vertices[i + geosphere.vertexCount].posX += offsetX;
      mesh.vertices[i + geosphere.vertexCount].posY += offsetY;
      mesh.vertices[i + geosphere.vertexCount].posZ += offsetZ;
    }

    for(int i = 0; i < geosphere.triangleCount; ++i) {
      // Opacity is the sum of the three light channels divided by 256, capped at 255; a sum of
      // 30000 gives 117. Only the first block of triangleCount triangles is set.
      mesh.triangles[i].opacity = (mesh.triangles[i].lightR + mesh.triangles[i].lightG + mesh.triangles[i].lightB) / 256;
      if (mesh.triangles[i].opacity > 255) {
        mesh.triangles[i].opacity = 255;
      }
    }

    // Positions changed, so the normals are flagged for recomputation.
    mesh.normalsDirty = true;
  }

  public final synchronized void render(int[] pixels, int width, int height, double time, long startTime) {
    // After a stage change stageStartTime - now starts at 0 and grows more negative, which drives
    // the push and scale below.
    if (System.currentTimeMillis() - startTime >= this.stageTimes[this.stageIndex]) {
      this.stageStartTime = System.currentTimeMillis();
      ++this.stageIndex;
    }

    // The background is drawn twice, one image height apart, so the scroll wraps without a gap;
    // with height 256 and time 600 the offsets are 44 and -212.
    backTexture.setPosition(0, (int)(time / 2.0D) % backTexture.height);
    backTexture.blit(pixels);
    backTexture.setPosition(0, (int)(time / 2.0D) % backTexture.height - backTexture.height);
    backTexture.blit(pixels);
    // The background has already used the unscaled clock; everything after it moves 1.5 times
    // faster.
    time *= 1.5D;

    // The push is ((stageStartTime - now) / 20 + 20) * 2 using integer division: 40 at a stage
    // start, 0 after 400 ms and -120 after 1.6 s, which deformMesh clamps to -60. The spikes
    // therefore jump out at each stage and then sink back.
    this.deformMesh(scene.meshes.next, time / 20D, (double)((this.stageStartTime - System.currentTimeMillis()) / 20L + 20L) * 2L);
    this.deformMesh(scene.meshes.next, time / 20D, (double)((this.stageStartTime - System.currentTimeMillis()) / 20L + 20L) * 2L);
    this.scene.currentCamera.fieldOfView = 100.0D;
    // The camera sits on the z axis looking at the origin, where the mesh rotates.
    this.scene.currentCamera.setEye(0.0D, 0.0D, 1350.0D);
    this.scene.currentCamera.setTarget(0.0D, 0.0D, 0.0D);
    this.scene.meshes.next.setRotation(time / 150D, time / 150D, 0.0D);
    this.scene.renderFrame(pixels, width, height, width / 2, height / 2, (float)time);

    // Each additive overlay is drawn twice, one height apart, so its scroll wraps seamlessly.
    designTexture1.setPosition(120, (int)time % designTexture1.height);
    designTexture1.blendAdd(pixels);
    designTexture1.setPosition(120, (int)time % designTexture1.height - designTexture1.height);
    designTexture1.blendAdd(pixels);
    // designTexture3 takes its wrap offsets from designTexture1's height.
    designTexture3.setPosition(120, (int)time % designTexture1.height);
    // The scale is 21 at a stage start and shrinks by 1 every 90 ms.
    designTexture3.drawScaled(pixels, 1.0D + (this.stageStartTime - System.currentTimeMillis()) / 90.0D + 20.0D, 1.0D + (this.stageStartTime - System.currentTimeMillis()) / 90.0D + 20.0D);
    designTexture3.setPosition(120, (int)time % designTexture1.height - designTexture1.height);
    designTexture3.drawScaled(pixels, 1.0D + (this.stageStartTime - System.currentTimeMillis()) / 90.0D + 20.0D, 1.0D + (this.stageStartTime - System.currentTimeMillis()) / 90.0D + 20.0D);

    // Scrolls the other way three times faster; Java's % keeps the sign, so the first copy sits in
    // (-height, 0] and the second one height below it.
    designTexture2.setPosition(420, (int)(-time * 3.0D) % designTexture2.height);
    designTexture2.blendAdd(pixels);
    designTexture2.setPosition(420, (int)(-time * 3.0D) % designTexture2.height + designTexture2.height);
    designTexture2.blendAdd(pixels);
  }
}
