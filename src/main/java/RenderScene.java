/*
 * Renders a second 3D scene into a 512 by 256 pixel buffer and layers effects on it in three
 * wall-clock windows measured from startTime. loadResources decodes the sprites, adds a light,
 * loads the model and colours its meshes. renderFrame advances scroll state from the time step,
 * latches camera switches, stamps the time on the camera, meshes and lights, spins eight meshes
 * and renders. Up to 124953 ms it blends sprites over the render, until 131347 ms it draws a
 * dashed ring around a sphere vertex, and from then on it builds scrolling strips in the overlay
 * buffer, blurs them and lets subtractFrame take the render away from them, which also clears the
 * overlay for the next frame.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;

// Renders 3D scene
public class RenderScene {

    public ModelLoader modelLoader;
    public Scene3D     scene;

    public SpriteBlitter[] fabrikImages;
    public SpriteBlitter   mannerImage;
    public SpriteBlitter   blurImage;
    public SpriteBlitter   oldspiceImage;

    public BlurFilter blurEffect;

    public SpriteBlitter klip4aImage;
    public SpriteBlitter klip4bImage;
    /**
     * Scratch buffer with 512-pixel rows; strips are blitted and blurred here each frame, and
     * subtractFrame resets every pixel it reads to black.
     */
    public int[]         overlay;

    /**
     * Each flag makes its camera switch run only once, on the first frame past its threshold.
     */
    public boolean camera03Started;
    public boolean camera02Started;
    public boolean camera04Started;

    /**
     * The time value at the last camera switch; renderFrame subtracts it so the current camera's
     * frame counts from zero after a switch.
     */
    public double cameraSwitchTime;
    public double cameraOffset;
    /**
     * Accumulated from each frame's time step, so strip speed follows cos(time/100) rather than
     * time alone.
     */
    public double scrollX;
    public double scrollY;
    /**
     * The time seen on the previous renderFrame call; it starts at 0, so the first step spans the
     * whole first time value.
     */
    public double lastTime;

    /**
     * View-space copy of the sphere's vertex 602, later projected in place during the ring window.
     */
    public Vertex sphereCenter;

    // Replaces pixels with the overlay minus the pixels (clamped at zero) and clears the overlay
    public final void subtractFrame(int[] pixels, int startX, int startY, int endX, int endY) {
        int offset;
        int overlayPixel;
        int targetPixel;
        int r1;
        int g1;
        int b1;
        int r2;
        int g2;
        int b2;
        for (int row = startY; row < endY; row++) {
            for (int col = startX; col < endX; col++) {
                // Rows are 512 pixels apart in both overlay and pixels, whatever width renderFrame
                // was given.
                offset = row * 512 + col;
                overlayPixel = overlay[offset];
                // Clears each overlay pixel as it is read, so the next frame's strips start from
                // black.
                overlay[offset] = 0x000000;
                // A black overlay pixel leaves the target pixel unchanged.
                if (overlayPixel != 0x000000) {
                    r1 = overlayPixel >> 16 & 0xFF;
                    g1 = overlayPixel >> 8 & 0xFF;
                    b1 = overlayPixel & 0xFF;
                    targetPixel = pixels[offset];
                    r2 = targetPixel >> 16 & 0xFF;
                    g2 = targetPixel >> 8 & 0xFF;
                    b2 = targetPixel & 0xFF;
                    // Example: overlay (200,100,50) minus target (50,150,20) gives (150,0,30),
                    // with green clamped at 0.
                    r1 -= r2;
                    g1 -= g2;
                    b1 -= b2;
                    if (r1 < 0) {
                        r1 = 0;
                    }
                    if (g1 < 0) {
                        g1 = 0;
                    }
                    if (b1 < 0) {
                        b1 = 0;
                    }
                    pixels[offset] = (r1 << 16) + (g1 << 8) + b1;
                }
            }
        }
    }

    public RenderScene(WadInputStream wadFile) {
        new Marker();
        modelLoader = new ModelLoader();
        // Sized to 8 before loadResources, whose loop fills one slot each from b_fabrik1 to
        // b_fabrik8.
        fabrikImages = new SpriteBlitter[8];
        blurEffect = new BlurFilter();
        camera03Started = false;
        camera02Started = false;
        camera04Started = false;
        sphereCenter = new Vertex();

        loadResources(wadFile);
    }

    // Loads resources needed by the scene
    public final synchronized void loadResources(WadInputStream wadFile) {
        scene = new Scene3D();

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images//b_blur.png"));
            blurImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        } catch (IOException exception) {
            // Each decode failure is rethrown unchecked, so construction fails instead of leaving
            // a sprite unset.
            throw new RuntimeException(exception);
        }
        blurImage.setSurfaceSize(512, 256);
        // Black is the transparent colour for this strip, and it is tinted 0.5 per channel before
        // being added over the render.
        blurImage.setTransparentColor(0x000000);
        blurImage.tint(0.5, 0.5, 0.5);

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images//b_manner.png"));
            mannerImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        mannerImage.setSurfaceSize(512, 256);
        mannerImage.setTransparentColor(0x000000);

        for(int imgIndex = 0; imgIndex < fabrikImages.length; imgIndex++) {
            try {
                PngDecoder png = new PngDecoder(wadFile.openEntry("images//b_fabrik" + (imgIndex+1) + ".png"));
                fabrikImages[imgIndex] = new SpriteBlitter(png.width, png.height, png.getPixels());
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
            fabrikImages[imgIndex].setSurfaceSize(512, 256);
            fabrikImages[imgIndex].setTransparentColor(0x000000);
        }

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images/l_klip4a.png"));
            klip4aImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        klip4aImage.setSurfaceSize(512, 256);
        klip4aImage.setTransparentColor(0x000000);
        // Both klip strips are tinted 0.25 per channel; they are only ever blitted into the
        // overlay that subtractFrame later uses.
        klip4aImage.tint(0.25, 0.25, 0.25);

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images/l_klip4b.png"));
            klip4bImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        klip4bImage.setSurfaceSize(512, 256);
        klip4bImage.setTransparentColor(0x000000);
        klip4bImage.tint(0.25, 0.25, 0.25);

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images//b_oldspice.png"));
            oldspiceImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        oldspiceImage.setSurfaceSize(512, 256);

        scene.addLight("light01");
        scene.currentLight.setTranslation(0.0, 0.0, -500000.0);
        scene.currentLight.worldSpace = false;

        modelLoader.loadAll(scene, wadFile, "3ds//pigobj.3ds");

        // Set initial camera
        scene.currentCamera = scene.findCamera("Camera01");
        scene.currentCamera.fieldOfView = 90.0;

        // Set rendering parameters
        scene.currentMesh = scene.meshes;
        // The mesh list is linked through next.
        while (scene.currentMesh != null) {
            // Every mesh in the list gets shading mode 8 before the named colours below are
            // applied.
            scene.currentMesh.setShadingMode(8);
            scene.currentMesh = scene.currentMesh.next;
        }
        scene.currentLight = scene.lights;
        // Walks the light list as it stands after the model load, loading the palette and setting
        // brightness 1.2 on each light.
        while (scene.currentLight != null) {
            scene.currentLight.loadPalette(wadFile, "misc//light2.pal");
            scene.currentLight.brightness = 1.2000000000000002;
            scene.currentLight = scene.currentLight.next;
        }

        // Set material properties
        scene.currentMesh = scene.findMesh("s01");
        // s01 to s08 share one colour and are the meshes renderFrame rotates each frame.
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s02");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s03");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s04");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s05");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s06");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s07");
        scene.currentMesh.setTriangleRgb(20, 120, 180);
        scene.currentMesh = scene.findMesh("s08");
        scene.currentMesh.setTriangleRgb(20, 120, 180);

        // Sphere view vertex 602 is read every frame, so this mesh needs at least 603 vertices.
        scene.currentMesh = scene.findMesh("GeoSphere0");
        scene.currentMesh.setTriangleRgb(220, 109, 35);
        // GeoSphere0 is the only mesh given visible edges, with sharp edges marked at 0.74.
        scene.currentMesh.showEdges();
        scene.currentMesh.markSharpEdges(0.74);

        // Runs last, after the lights, camera and meshes are set.
        scene.prepareScene();
    }

    // Renders a single frame to the provided pixel array
    public final synchronized void renderFrame(int[] pixels, int width, int height, double time, long startTime) {
        // samples is the segment count of the dashed ring; stripShiftX moves all three strip
        // rectangles right.
        int samples = 50;
        int stripShiftX = 175;
        int blurX;

        // Speed ranges from 1.8 to 2.2, divided by 1.8. Example: a step of 1.8 with cos = 1
        // advances the scroll by 2.2. Uses lastTime before it is overwritten below.
        scrollX += (2.0+Math.cos(time/100.0)/5.0)*(time-lastTime)/1.8;
        scrollY += (2.0+Math.cos(time/100.0)/5.0)*(time-lastTime)/1.8;

        // inten swings from 0 to 10 with cos(time/100) and sets the strip blur amounts below.
        // Example: cos 1 gives 10, so amounts 52 and 81.
        double inten = 5.0*(1.0+Math.cos(time/100.0));
        boolean flip;

        double projX1;
        double projY1;

        double projX2;
        double projY2;

        double rad;
        double cx;
        double cy;

        // Store delta for later
        lastTime = time;

        // Thresholds are milliseconds since startTime. If several have passed by one frame, all fire
        // in order and Camera02 wins.
        if ((System.currentTimeMillis() - startTime >= 118540) && (!camera04Started)) {
            scene.currentCamera = scene.findCamera("Camera04");
            scene.currentCamera.fieldOfView = 80.0;
            cameraOffset = 0.0;
            cameraSwitchTime = time;
            camera04Started = true;
        }
        if ((System.currentTimeMillis() - startTime >= 124953) && (!camera03Started)) {
            scene.currentCamera = scene.findCamera("Camera03");
            scene.currentCamera.fieldOfView = 80.0;
            cameraOffset = 0.0;
            cameraSwitchTime = time;
            camera03Started = true;
        }
        if ((System.currentTimeMillis() - startTime >= 131347) && (!camera02Started)) {
            scene.currentCamera = scene.findCamera("Camera02");
            scene.currentCamera.fieldOfView = 90.0;
            cameraOffset = 0.0;
            cameraSwitchTime = time;
            camera02Started = true;
        }
        // Zoom counts time since the last switch; before any switch it equals time.
        scene.currentCamera.frame = time-cameraSwitchTime + cameraOffset;

        Mesh mesh;
        for (mesh = scene.meshes; mesh != null; mesh = mesh.next) {
            // Meshes and lights are stamped with absolute time, while the camera above uses time
            // since its switch.
            mesh.frame = time;
        }
        PointLight light = scene.lights;
        while (light != null) {
            light.frame = time;
            light = light.next;
        }

        // The viewport centre is half the given size; time is passed narrowed to float.
        scene.setViewport(width/2, height/2, (float)time);

        scene.currentMesh = scene.findMesh("GeoSphere0");
        // Copied after setViewport and before render; the ring window takes its radius from this
        // copy and only then refreshes it for projection.
        sphereCenter.posX = scene.currentMesh.viewVertices[602].posX;
        sphereCenter.posY = scene.currentMesh.viewVertices[602].posY;
        sphereCenter.posZ = scene.currentMesh.viewVertices[602].posZ;

        scene.currentMesh = scene.findMesh("s01");
        // Each s mesh is rotated to time/100 on its first axis; time 314 gives 3.14.
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s02");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s03");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s04");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s05");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s06");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s07");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);
        scene.currentMesh = scene.findMesh("s08");
        scene.currentMesh.setRotation(time/100.0, 0.0, 0.0);

        scene.render(pixels, width, height);

        // elapsed is read once and shared by the first two windows; the third window reads the
        // clock again.
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed <= 124953) {
            // Two copies, at blurX - width and blurX, tile the strip across the screen. Example:
            // width 300, time 50 gives 100, so copies at -200 and 100.
            blurX = (int)(time*8.0) % blurImage.width;
            blurImage.setPosition(blurX-blurImage.width, 122);
            blurImage.blendAdd(pixels);
            blurImage.setPosition(blurX, 122);
            blurImage.blendAdd(pixels);

            // The cast binds before %, so for non-negative time x jitters from 331 to 340.
            mannerImage.setPosition(331+(int)time%10, 210);
            mannerImage.blendPerPixelAlpha(pixels);

            // The frame changes every 2 time units and cycles 0 to 7. It is centred vertically
            // and shifted 20 pixels right of horizontal centre.
            fabrikImages[(int)(time/2.0)%8].setPosition(20 + (512-fabrikImages[(int)(time/2.0)%8].width)/2, (256-fabrikImages[(int)(time/2.0)%8].height)/2);
            fabrikImages[(int)(time/2.0)%8].blendPerPixelAlpha(pixels);

            oldspiceImage.setPosition(137, 206);
            // Alpha is 196 plus 63 times sin(time/10), truncated; sin 0.5 gives 227.
            int alpha = (int)(196+63*Math.sin(time/10.0));
            oldspiceImage.blendWithAlpha(pixels, alpha);
        }

        if ((elapsed > 124953) && (elapsed <= 131347)) {
            scene.currentMesh = scene.findMesh("GeoSphere0");

            // The radius shrinks with the vertex's distance: a distance of 1187.5 gives 95000 /
            // 1187.5 / 8 = 10.
            rad = 95000.0 / Math.sqrt(sphereCenter.posX*sphereCenter.posX+sphereCenter.posY*sphereCenter.posY+sphereCenter.posZ*sphereCenter.posZ) / 8.0;

            // A z below 20 collapses the ring to zero radius, so every dash is drawn at the centre
            // point.
            if (sphereCenter.posZ < 20.0) {
                rad = 0.0;
            }

            // Refreshed after render and then projected in place, so sphereCenter holds screen
            // values until the copy near the top overwrites it next frame.
            sphereCenter.posX = scene.currentMesh.viewVertices[602].posX;
            sphereCenter.posY = scene.currentMesh.viewVertices[602].posY;
            sphereCenter.posZ = scene.currentMesh.viewVertices[602].posZ;
            // projX1 and projY1 first serve as projection scales: 256 over tan(fov/2) and twice
            // 128 over the same, so a 90 degree view gives 256 for both.
            projX1 = 256.0/Math.tan(scene.currentCamera.fieldOfView*Math.PI/360.0);
            projY1 = 128.0/Math.tan(scene.currentCamera.fieldOfView*Math.PI/360.0)*2;
            sphereCenter.projectToScreen(projX1, projY1, width/2, height/2);

            // The projected position is scaled down by 65536 to give the ring centre passed to the
            // line drawer.
            cx = sphereCenter.posX / 65536.0;
            cy = sphereCenter.posY / 65536.0;

            flip = false;

            // Dashed ring around the projected sphere point: every other segment is drawn
            for (int step=0; step<samples; step++) {
                // samples/2 is integer 25, so 50 steps of PI/25 cover a full turn. Subtracting
                // time rotates the ring as time grows.
                projX1 = Math.cos(-time+step*Math.PI/(samples/2))*rad+cx;
                projY1 = Math.sin(-time+step*Math.PI/(samples/2))*rad+cy;

                projX2 = Math.cos(-time+(step+1)*Math.PI/(samples/2))*rad+cx;
                projY2 = Math.sin(-time+(step+1)*Math.PI/(samples/2))*rad+cy;

                // flip alternates, so segments 0, 2 and so on up to 48 are drawn: 25 black dashes,
                // 6 thick.
                if (!flip) {
                    LineDrawer.drawThickLine(projX1, projY1, projX2, projY2, 6.0, new Color(0,0,0), pixels, new Dimension(512, 256));
                }
                flip = !flip;
            }

        }
        if (System.currentTimeMillis() - startTime >= 131347) {
            // stripShiftX shifts the strips right to x 325, 345 and 405.
            klip4aImage.setPosition(           150 + stripShiftX, ((int)(scrollX*2.0) % klip4aImage.height));
            klip4aImage.blit(overlay);
            klip4aImage.setPosition(          150 + stripShiftX, ((int)(scrollX*2.0) % klip4aImage.height) - klip4aImage.height);
            klip4aImage.blit(overlay);

            // The negated scroll moves this strip the other way; Java's % keeps the sign, so with
            // height 100 and scrollX 30 the copies sit at -60 and 40, which is why the second copy
            // adds a height.
            klip4aImage.setPosition(           170 + stripShiftX, ((int)(-scrollX*2.0) % klip4aImage.height));
            klip4aImage.blit(overlay);
            klip4aImage.setPosition(          170 + stripShiftX, ((int)(-scrollX*2.0) % klip4aImage.height) + klip4aImage.height);
            klip4aImage.blit(overlay);

            // This strip scrolls at six times scrollY, three times the rate of the klip4a strips.
            klip4bImage.setPosition(           230 + stripShiftX, ((int)(scrollY*6.0) % klip4bImage.height));
            klip4bImage.blit(overlay);
            klip4bImage.setPosition(          230 + stripShiftX, ((int)(scrollY*6.0) % klip4bImage.height) - klip4bImage.height);
            klip4bImage.blit(overlay);

            // Blurs the overlay after all strips are in it and before subtractFrame reads and
            // clears it, using the same bounds later passed to subtractFrame.
            blurEffect.blendVertical(overlay, 0, (int)(inten*5.0+2.0), 150+stripShiftX, 0, 150+klip4aImage.width+stripShiftX, 255, width);
            blurEffect.blendVertical(overlay, 255, (int)(inten*5.0+2.0), 170+stripShiftX, 0, 170+klip4aImage.width+stripShiftX, 255, width);
            blurEffect.blendVertical(overlay, 255, (int)(inten*8.0+1.0), 230+stripShiftX, 0, 230+klip4bImage.width+stripShiftX, 255, width);

            // Each strip's rectangle, rows 0 to 254, becomes the overlay minus the render; where
            // rectangles overlap, the later call finds the overlay already black there and leaves
            // those pixels as they are.
            subtractFrame(pixels, 150+stripShiftX, 0, 150+klip4aImage.width+stripShiftX, 255);
            subtractFrame(pixels, 170+stripShiftX, 0, 170+klip4aImage.width+stripShiftX, 255);
            subtractFrame(pixels, 230+stripShiftX, 0, 230+klip4bImage.width+stripShiftX, 255);
        }
    }

}
