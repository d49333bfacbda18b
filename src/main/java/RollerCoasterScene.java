/*
 * Builds and draws a wireframe flight along a sinusoidal track, with a logo, two spinning dashed
 * rings and a timed run of fading greeting images. The constructor calls buildScene once.
 * buildScene reads images, a model and palettes from the wad, keys the camera, a mesh named
 * Hedra01 and a hidden spline mesh from samplePath, and builds three ribbon meshes from that
 * spline. render is called per frame: it advances the greeting slide by wall-clock time, renders
 * the world, and draws the logo, rings and fading slide on top. world.currentMesh is shared state:
 * buildScene leaves it on the second mesh, and each render call moves it to GeoSphere0.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;

public class RollerCoasterScene {

    public Scene3D        world;
    public SpriteBlitter        logo;
    /**
     * Declared before greetImages, so its initializer has already run when the array is sized.
     * Changing it later does not resize the array, and render indexes images modulo this count.
     */
    public int                  greetCount    = 14;
    /**
     * One sprite per greeting slide, filled by buildScene from wad entries numbered 1 to
     * greetCount.
     */
    public SpriteBlitter[]        greetImages    = new SpriteBlitter[this.greetCount];
    /**
     * Wall-clock time in ms when slideIndex last advanced; render measures the fade from here.
     */
    public long        slideStart;
    /**
     * Values must ascend, because render advances at most one slide per call. There are 15 entries
     * for 14 images, and the last one is far beyond the others: it marks the end, and render never
     * moves slideIndex past it.
     */
    public long[]        slideTimes    = { // Start time of each greeting slide, in ms
                57814,
                59404,
                60944,
                62594,
                64184,
                65834,
                67374,
                69014,
                70614,
                72204,
                73794,
                75334,
                76984,
                78634,
                999999                };

    /**
     * Number of slides started so far, from 0 up to 14 (slideTimes.length - 1); render shows image
     * slideIndex - 1.
     */
    public int        slideIndex;
    public double        fadeDuration    = 1700;    // Duration of fadeouts in ms
    /**
     * Used by buildScene to load the star model, so the constructor assigns it before calling
     * buildScene.
     */
    public ModelLoader        loader;
    /**
     * Set on the first slide advance and never cleared here, so from then on render always draws
     * the fading image.
     */
    public boolean        slideChanged    = false;


    // Samples a point along the roller coaster track.  The track shape is defined
    // in terms of sinusoids, as given by the equations below.
    private final synchronized void samplePath(Vector3 point, double t, int segments) {

        // Worked example: at t = 0 every cosine is 1 and every sine 0, so the point is (300, 1500,
        // 0). coordZ falls by 200 per unit of t, so t = 99 lies at z = -19800.
        double piOver10 = Math.PI / 10;
        double piOver100 = Math.PI / 100;
        double piOver70 = Math.PI / 70;
        double piOver40 = Math.PI / 40;
        double piOver60 = Math.PI / 60;
        double radius = 3000;

        // X mixes a fast wiggle of amplitude 300, a slow drift from 0 down to -5000 as
        // cos(t·π/100) falls from 1 to -1 by t = 100, and a 1500-amplitude sway.
        point.coordX = Math.cos(t * piOver10) * 300 +
                (Math.cos(t * piOver100) - 1) * 2500 +
                Math.sin(t * piOver70) * radius / 2;
        // The first two terms share the same sine, so together they act as one wave of amplitude
        // 620.
        point.coordY = Math.sin(t * piOver40) * 320 +
                Math.sin(t * piOver40) * 300 +
                Math.cos(t * piOver60) * radius / 2 +
                Math.sin(t / 15) * 200;
        // Z is linear in t, so the track always runs toward negative Z, and samples one unit of t
        // apart are 200 apart along that axis.
        point.coordZ = -t * 200;

    }

    /**
     * Reads every asset from wad and builds the whole scene; an IOException while opening or
     * decoding an image is rethrown unchecked, so a missing image aborts construction. Spine keys
     * must all be appended and buildKnots called before the spline is evaluated, and the track
     * meshes must exist before the lights exclude them by name.
     */
    private final synchronized void buildScene(WadInputStream wad) {

        // Load images
        for (int i = 0; i < this.greetCount; i++) {
            try {
                // Entries are named w_greet1 to w_greet14, so array slot i holds image i + 1.
                PngDecoder decoder = new PngDecoder(wad.openEntry("images//" + "w_greet" + (i + 1) + ".png"));
                this.greetImages[i] = new SpriteBlitter(decoder.width,
                                                          decoder.height,
                                                          decoder.getPixels());
            } catch (IOException e) { throw new RuntimeException(e); }
            // Each sprite gets a fixed 512 by 256 surface, the same size render passes to the line
            // drawer, whatever width and height render receives.
            this.greetImages[i].setSurfaceSize(512, 256);
            this.greetImages[i].setTransparentColor(0);
        }

        try {
            PngDecoder decoder = new PngDecoder(wad.openEntry("images//" + "w_cayenne.png"));
            this.logo = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
        } catch (IOException e) { throw new RuntimeException(e); }
        this.logo.setSurfaceSize(512, 256);
        this.logo.setTransparentColor(0);
        this.logo.tint(0.1, 0.1, 0.1);

        // Load single star mesh
        this.world = new Scene3D();
        Scene3D world = this.world; // Shorthand
        // The meshes looked up by name later, Hedra01 here and GeoSphere0 in render, are created
        // by nothing else in this file, so they have to come from this load.
        this.loader.loadObjects(world, wad, "3ds//" + "star.3ds");
        // One Vector3 is reused as the output of every samplePath and spline.evaluate call, so
        // each result must be used before the next call overwrites it.
        Vector3 point = new Vector3();

        // Hidden helper mesh whose keys hold the track spine
        SplineInterpolator spline = new SplineInterpolator();
        world.addMesh("spline1");
        // Captured at once because later addMesh calls and the Hedra01 lookup move
        // world.currentMesh away from this mesh.
        Mesh splineMesh = world.currentMesh;
        splineMesh.hide();
        // Half-width of the track: the rails sit 120 on either side of the spine, and the side
        // walls reach 25 further out and cellSize (60) lower in Y.
        int railOffset = 120;
        int splineLength = 100;
        int cellSize = 60;
        int divisions = 1;
        // With divisions = 1 this is 200, used as both vertex and triangle capacity of each ribbon
        // mesh; the fill loops use 198 vertices and 196 triangles of it.
        int mainMeshRows = (int) (2.0 * splineLength / divisions); // Number of cells in mesh
        int vertexCount = mainMeshRows;
        int triangleCount = (int) (2.0 * splineLength / divisions); // Number of cells in mesh
        int cellIndex;
        // The keying loop reaches this camera through world.currentCamera, so no other camera may
        // be added before that loop finishes.
        world.addCamera("cam");
        world.currentCamera.setEye(0, 0, 1000);
        world.currentCamera.setTarget(0.0, 0.0, 0.0);
        world.currentCamera.frozen = false;
        world.currentCamera.fieldOfView = 48;

        // Key the track spine, the camera and the hedra
        for (int i = 0; i < splineLength; i++) {
            samplePath(point, i, splineLength);

            // Dummy spline mesh's spine (used for main mesh)
            splineMesh.positionTrack.appendKey();
            splineMesh.positionTrack.setKey(i, point.coordX, point.coordY, point.coordZ, 0.0, 0.0, 0.0, 0.0, 0.0);

            // Camera flythru
            world.currentCamera.eyeTrack.appendKey();
            // The eye rides 80 to 130 units lower in Y than the track point, bobbing with
            // |sin(i/10)|; at i = 0 it is exactly 80 lower.
            world.currentCamera.eyeTrack.setKey(i * 100,
                    point.coordX,
                    point.coordY - Math.abs(Math.sin(i / 10.0)) * 50 - 80,
                    point.coordZ,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0);

            // Second camera track, sampled slightly ahead
            samplePath(point, i + 2, splineLength);
            world.currentCamera.targetTrack.appendKey();
            // The target uses the sample two units of t ahead of the eye and sits 45 lower in Y,
            // so the view points forward along the rails.
            world.currentCamera.targetTrack.setKey(i * 100,
                    point.coordX,
                    point.coordY - 45,
                    point.coordZ,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0);
            world.currentCamera.rollTrack.appendKey();
            // sin(x)·cos(x)/2 equals sin(2x)/4, so the roll swings between -0.25 and 0.25 with a
            // period of 13π keys (about 41); the same value goes into all three key components.
            double zTilt = Math.sin(i / 13.0) * Math.cos(i / 13.0) / 2;
            world.currentCamera.rollTrack.setKey(i * 100, zTilt, zTilt, zTilt, 0.0, 0.0, 0.0, 0.0, 0.0);

            // Animate hedra alongside the track
            samplePath(point,
                    i + 1.2000000000000002 + Math.cos(i / 10.0) * 0.7000000000000001,
                    splineLength);
            // The sample above is taken at i + 1.2 + 0.7·cos(i/10), so Hedra01 stays 0.5 to 1.9
            // units of t ahead of the eye sample, sliding back and forth. findMesh runs on every
            // pass and leaves world.currentMesh on Hedra01.
            world.currentMesh = world.findMesh("Hedra01");
            world.currentMesh.positionTrack.appendKey();
            // X is shifted by 100·sin(i/40) minus railOffset/2 (60), so at i = 0 it sits at the
            // spine's X - 60, and Y is 67 lower.
            world.currentMesh.positionTrack.setKey(i * 100,
                    point.coordX + Math.sin(i / 40.0) * 100 - railOffset / 2,
                    point.coordY - 67,
                    point.coordZ,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0);
            world.currentMesh.rotationTrack.appendKey();
            // The first two rotation components grow by 0.1 per key, so the mesh turns steadily
            // about two axes.
            world.currentMesh.rotationTrack.setKey(i * 100, i / 10.0, i / 10.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        // Must run after all 100 spine keys are appended: the ribbon loops read the
        // positionTrack.knots and knotCount that this builds.
        splineMesh.positionTrack.buildKnots(world);

        // Create main track mesh
        world.addMesh("rollercoaster", vertexCount, triangleCount);
        world.currentMesh.smoothShading = true;
        cellIndex = 0;

        // Samples the spine at integer parameters 0 to 98. With divisions = 1 the inner loop runs
        // once (j = 0), giving 99 rows of two vertices, indices 0 to 197.
        for (int i = 0; i < splineLength - 1; i++) {
            for (double j = 0.0; j < 1.0; j += divisions) {

                // Calculate each vertex
                spline.evaluate(splineMesh.positionTrack.knots, splineMesh.positionTrack.knotCount, i + j, point);
                world.currentMesh.vertices[cellIndex].posX = point.coordX - railOffset;
                world.currentMesh.vertices[cellIndex].posY = point.coordY;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;

                // Texture coordinates from world coordinates
                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;

                world.currentMesh.vertices[cellIndex].posX = point.coordX + railOffset;
                world.currentMesh.vertices[cellIndex].posY = point.coordY;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;

                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200 + 20000);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;
            }
        }

        // Two triangles per track segment
        cellIndex = 0;
        // Each step emits (2j, 2j+1, 2j+2) and (2j+1, 2j+3, 2j+2). Their flagged edges are the rungs
        // and rails, and each lists itself and its partner as neighbors. 98 steps make 196
        // triangles.
        for (int j = 0; j < mainMeshRows / 2 - 2; j++) {

            // The last step, j = 97, reaches vertex 197, the last one written above, so the loop
            // bound keeps every index inside the filled rows.
            world.currentMesh.triangles[cellIndex].vertexA = (j * 2) + 0;
            world.currentMesh.triangles[cellIndex].vertexB = (j * 2) + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;

            world.currentMesh.triangles[cellIndex].edgeAB = true;

            // Left rail edge
            world.currentMesh.triangles[cellIndex].edgeCA = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex + 1;
            cellIndex++;

            world.currentMesh.triangles[cellIndex].vertexB = (j + 1) * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexA = j * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;

            world.currentMesh.triangles[cellIndex].edgeAB = true;

            // Next rung edge
            world.currentMesh.triangles[cellIndex].edgeBC = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex - 1;
            cellIndex++;
        }

        // Create right vertical mesh
        world.addMesh("rollercoaster_right", vertexCount, triangleCount);
        // This wall runs from the rail at X - 120 down and out to X - 145, 60 lower in Y.
        // Back-face culling is turned off so both faces of it draw.
        world.currentMesh.disableBackfaceCulling();

        world.currentMesh.smoothShading = true;
        cellIndex = 0;
        for (int i = 0; i < splineLength - 1; i++) {
            for (double j = 0.0; j < 1.0; j += divisions) {

                // Calculate vertices
                spline.evaluate(splineMesh.positionTrack.knots, splineMesh.positionTrack.knotCount, i + j, point);
                // Even vertices are the lower outer edge and odd ones the rail itself, so the
                // track mesh's triangle pattern applies unchanged.
                world.currentMesh.vertices[cellIndex].posX = point.coordX - (railOffset + 25);
                world.currentMesh.vertices[cellIndex].posY = point.coordY - cellSize;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;

                // Map textures
                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;
                world.currentMesh.vertices[cellIndex].posX = point.coordX - railOffset;
                world.currentMesh.vertices[cellIndex].posY = point.coordY;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;
                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200 + 20000);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;
            }
        }
        cellIndex = 0;
        // Same index and edge pattern as the track mesh, giving again 196 triangles over vertices
        // 0 to 197.
        for (int j = 0; j < mainMeshRows / 2 - 2; j++) {
            world.currentMesh.triangles[cellIndex].vertexA = j * 2;
            world.currentMesh.triangles[cellIndex].vertexB = j * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;
            world.currentMesh.triangles[cellIndex].edgeAB = true;
            world.currentMesh.triangles[cellIndex].edgeCA = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex + 1;
            cellIndex++;
            world.currentMesh.triangles[cellIndex].vertexB = (j + 1) * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexA = j * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;
            world.currentMesh.triangles[cellIndex].edgeAB = true;
            world.currentMesh.triangles[cellIndex].edgeBC = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex - 1;
            cellIndex++;
        }

        // Create/fill main track mesh's left verticals
        world.addMesh("rollercoaster_left", vertexCount, triangleCount);
        // Mirror of the right wall, with vertices at X + 145 (60 lower in Y) and X + 120.
        world.currentMesh.smoothShading = true;
        world.currentMesh.disableBackfaceCulling();
        cellIndex = 0;
        for (int i = 0; i < splineLength - 1; i++) {
            for (double j = 0.0; j < 1.0; j += divisions) {
                spline.evaluate(splineMesh.positionTrack.knots, splineMesh.positionTrack.knotCount, i + j, point);
                world.currentMesh.vertices[cellIndex].posX = point.coordX + (railOffset + 25);
                world.currentMesh.vertices[cellIndex].posY = point.coordY - cellSize;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;
                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;
                world.currentMesh.vertices[cellIndex].posX = point.coordX + railOffset;
                world.currentMesh.vertices[cellIndex].posY = point.coordY;
                world.currentMesh.vertices[cellIndex].posZ = point.coordZ;
                world.currentMesh.viewVertices[cellIndex].texU = (int) (point.coordX * 200 + 20000);
                world.currentMesh.viewVertices[cellIndex].texV = (int) (point.coordY * 200);
                cellIndex++;
            }
        }
        cellIndex = 0;
        for (int j = 0; j < mainMeshRows / 2 - 2; j++) {
            // A and B are swapped relative to the other two meshes, which reverses the winding.
            // The flagged edges move to AB/BC and AB/CA, so the same rung and rail edges are
            // marked and the diagonal from 2j+1 to 2j+2 stays unflagged.
            world.currentMesh.triangles[cellIndex].vertexB = j * 2;
            world.currentMesh.triangles[cellIndex].vertexA = j * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;
            world.currentMesh.triangles[cellIndex].edgeAB = true;
            world.currentMesh.triangles[cellIndex].edgeBC = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex + 1;
            cellIndex++;
            world.currentMesh.triangles[cellIndex].vertexA = (j + 1) * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexB = j * 2 + 1;
            world.currentMesh.triangles[cellIndex].vertexC = (j + 1) * 2;
            world.currentMesh.triangles[cellIndex].edgeAB = true;
            world.currentMesh.triangles[cellIndex].edgeCA = true;
            world.currentMesh.triangles[cellIndex].neighbors = new int[2];
            world.currentMesh.triangles[cellIndex].neighborCount = 2;
            world.currentMesh.triangles[cellIndex].neighbors[0] = cellIndex;
            world.currentMesh.triangles[cellIndex].neighbors[1] = cellIndex - 1;
            cellIndex++;
        }

        // Shading for all meshes; the first one is then made transparent
        this.world.currentMesh = this.world.meshes;
        // Walks the linked list from world.meshes through next until null, so every mesh in it
        // gets shading mode 4, a black fill and white edges.
        while (this.world.currentMesh != null) {
            this.world.currentMesh.setShadingMode(4);
            this.world.currentMesh.setTriangleColor(0); // Black fill
            this.world.currentMesh.showEdges();
            this.world.currentMesh.setEdgeColor(0xFFFFFF);
            this.world.currentMesh = this.world.currentMesh.next;
        }
        // Redoes only the head of the list: it keeps the black fill but its edges are hidden.
        this.world.currentMesh = this.world.meshes;
        this.world.currentMesh.setShadingMode(4);
        this.world.currentMesh.setTriangleColor(0); // Black fill
        this.world.currentMesh.hideEdges();
        // Leaves currentMesh on the second mesh. render reads view vertex 114 of it on the first
        // frame.
        this.world.currentMesh = this.world.currentMesh.next;

        // Set up lights
        world.addLight("light01");
        // light01 takes the red palette and skips Hedra01; light02 below takes the blue palette
        // and skips the three track meshes, which must already exist for findMesh to find them.
        world.currentLight.setTranslation(0, -100, 0);
        world.currentLight.setColor(0.4, 0.4, 0.4);
        world.currentLight.frame = 2.3000000000000003;
        world.currentLight.setAttenuation(0, 7000);
        world.currentLight.loadPalette(wad, "Misc//red.pal");
        world.currentLight.exclude(world.findMesh("Hedra01"));
        // Neither light is frozen, and each one skips the meshes on its exclude list.
        world.currentLight.frozen = false;

        world.addLight("light02");
        world.currentLight.setTranslation(0, -100, 0);
        world.currentLight.frame = 1.0;
        world.currentLight.loadPalette(wad, "Misc//blue.pal");
        world.currentLight.exclude(world.findMesh("rollercoaster"));
        world.currentLight.exclude(world.findMesh("rollercoaster_right"));
        world.currentLight.exclude(world.findMesh("rollercoaster_left"));
        world.currentLight.frozen = false;
        // Runs last, after every mesh, camera and light is in place.
        this.world.prepareScene();
    }


    /**
     * Builds everything up front. loader must be assigned before buildScene, which uses it, and
     * ringCenter is created here because render writes into it on every frame.
     */
    public RollerCoasterScene(WadInputStream wad) {
        new TriangleRasterizer();
        new Marker();
        this.loader = new ModelLoader();
        this.slideChanged = false;
        this.ringCenter = new Vertex();
        this.buildScene(wad);
    }

    /**
     * Scratch vertex reused every frame. It first holds view vertex 114 of the current mesh for
     * the ring size, then the same vertex of GeoSphere0, projected to the screen, for the ring
     * centre.
     */
    public Vertex ringCenter;

    /**
     * Draws one frame into pixels. Slide timing compares startTime with System.currentTimeMillis,
     * while time drives the viewport, logo creep and ring spin. The line drawer is always given a
     * 512 by 256 surface, whatever width and height are.
     */
    public final void render(int[] pixels, int width, int height, double time, long startTime) {
        int ringSteps = 50;
        double drift, endX, endY;
        double startY, startX;
        double focalX;
        double focalY;
        int i;

        // At most one slide advances per call. Example: 57814 ms after startTime, slideIndex goes
        // from 0 to 1 and the fade of image 0 starts; once slideIndex reaches 14 the guard stops
        // further advances.
        if (this.slideIndex < this.slideTimes.length - 1 && System.currentTimeMillis() - startTime >= this.slideTimes[this.slideIndex]) {
            this.slideStart = System.currentTimeMillis();
            this.slideIndex++;
            this.slideChanged = true;
        }
        // time is scaled by 8 once and reused: in the viewport's third argument (drift + 130), the
        // logo's horizontal creep (drift / 65) and the ring angle (drift / 500).
        drift = time * 8;
        this.world.setViewport(width / 2, height / 2, (float) (drift + 130));
        // Read before world.render. On the first frame currentMesh is the mesh buildScene left it
        // on; on later frames it is GeoSphere0, unless world.render changes it.
        this.ringCenter.posX = this.world.currentMesh.viewVertices[114].posX;
        this.ringCenter.posY = this.world.currentMesh.viewVertices[114].posY;
        this.ringCenter.posZ = this.world.currentMesh.viewVertices[114].posZ;
        this.world.render(pixels, width, height);
        // The logo's right edge starts at x = 562 and creeps right by drift / 65 pixels; the logo
        // is centred vertically.
        this.logo.setPosition((int) (-this.logo.width + 512 + 50 + drift / 65), height / 2 - this.logo.height / 2);
        this.logo.blendAdd(pixels);
        this.world.currentMesh = this.world.findMesh("GeoSphere0");
        // The ring radius shrinks with distance: 20000 over the length of the vertex position read
        // before world.render, so a vertex 1000 units away gives a radius of 20.
        double radius = 20000 / Math.sqrt(
                this.ringCenter.posX * this.ringCenter.posX + this.ringCenter.posY * this.ringCenter.posY + this.ringCenter.posZ * this.ringCenter.posZ);
        this.ringCenter.posX = this.world.currentMesh.viewVertices[114].posX;
        this.ringCenter.posY = this.world.currentMesh.viewVertices[114].posY;
        this.ringCenter.posZ = this.world.currentMesh.viewVertices[114].posZ;
        // Focal lengths come from the camera's 48-degree field of view: fov·π/360 is half the
        // angle in radians, and 256 / tan(24°) ≈ 575. focalY doubles 128 over the same tangent, so
        // both come out equal.
        focalX = 256.0 / Math.tan(this.world.currentCamera.fieldOfView * Math.PI / 360.0);
        focalY = 128.0 / Math.tan(this.world.currentCamera.fieldOfView * Math.PI / 360.0) * 2;
        this.ringCenter.projectToScreen(focalX, focalY, width / 2, height / 2);
        // The projected coordinates are divided by 65536 and used as the ring centre in pixels.
        double offsetX = this.ringCenter.posX / 65536;
        double offsetY = this.ringCenter.posY / 65536;

        // Draw two dashed rings turning in opposite directions
        double spread = drift / 500;
        int dashToggle = 0;
        for (i = 0; i < ringSteps; i++) {
            // ringSteps / 2 is the integer 25, so each step is π/25 and 50 steps close one full
            // circle.
            startX = Math.cos(spread + i * Math.PI / (ringSteps / 2));
            startY = Math.sin(spread + i * Math.PI / (ringSteps / 2));
            endX = Math.cos(spread + (i + 1) * Math.PI / (ringSteps / 2));
            endY = Math.sin(spread + (i + 1) * Math.PI / (ringSteps / 2));
            if (dashToggle == 0) {
                LineDrawer.drawThickLine(startX * radius + offsetX,
                                         startY * radius + offsetY,
                                         endX * radius + offsetX,
                                         endY * radius + offsetY,
                                         1.0,
                                         new Color(255, 255, 255),
                    pixels,
                    new Dimension(512, 256));
            }
            startX = Math.cos(-spread + i * Math.PI / (ringSteps / 2));
            startY = Math.sin(-spread + i * Math.PI / (ringSteps / 2));
            endX = Math.cos(-spread + (i + 1) * Math.PI / (ringSteps / 2));
            endY = Math.sin(-spread + (i + 1) * Math.PI / (ringSteps / 2));
            if (dashToggle == 0) {
                // The outer ring uses 1.15 times the radius and a line width of 3, against 1 for
                // the inner ring.
                LineDrawer.drawThickLine(startX * (radius * 1.1500000000000001) + offsetX,
                            startY * (radius * 1.1500000000000001) + offsetY,
                            endX * (radius * 1.1500000000000001) + offsetX,
                            endY * (radius * 1.1500000000000001) + offsetY,
                            3.0,
                            new Color(255, 255, 255),
                    pixels,
                    new Dimension(512, 256));
            }
            // Flipping after each segment draws only the even segments, 25 dashes per ring, with
            // both rings' dashes on the same segment indices.
            dashToggle = dashToggle ^ 1;
        }
        // Each slide's image appears at full strength when its time is reached and then fades over
        // fadeDuration.
        if (this.slideChanged) {

            // Fade out the current greeting
            double alpha = 255 - (System.currentTimeMillis() - this.slideStart) / this.fadeDuration * 255;
            if (alpha < 0.0) {
                alpha = 0;
            }
            // slideIndex is at least 1 here, because slideChanged is only set together with an
            // advance, so the index is 0 to 13; the modulo keeps it inside greetImages.
            int imageIndex = (this.slideIndex - 1) % this.greetCount;
            // Centred on (370, 206) and pushed left as it fades: (int)(255 - alpha) / 8 reaches 31
            // pixels at full fade.
            this.greetImages[imageIndex].setPosition(370 - this.greetImages[imageIndex].width / 2 - (int) (255 - alpha) / 8, 206 - this.greetImages[imageIndex].height / 2);
            this.greetImages[imageIndex].blendTranslucent(pixels, (int) alpha);
        }
    }

}
