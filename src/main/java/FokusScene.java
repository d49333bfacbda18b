/*
 * Renders a 3D scene with a depth-weighted glow and sprite overlays into a 512 by 256 pixel
 * buffer. The constructor sizes the frame array and calls loadResources, which decodes the
 * sprites, builds the scene, lights and camera, and colours the loaded meshes. Each renderFrame
 * renders the scene, keeps a sharp copy in frameBuffer, glows the pixels in place, mixes the two
 * by z-buffer depth, then blends the scrolling and animated sprites on top. Camera switches follow
 * wall-clock milliseconds since startTime and are latched by the three flags.
 */
import java.io.IOException;

// Renders 3D scene
public class FokusScene {

    public ModelLoader modelLoader;
    public Scene3D     scene;

    public SpriteBlitter[] frameImages;
    public SpriteBlitter mainImage;
    public SpriteBlitter xrayImage;

    /**
     * Holds the unglowed render; renderFrame copies width*height pixels into it before the glow
     * passes and reads it back in the depth mix.
     */
    public int[] frameBuffer;

    public BlurFilter blurEffect;

    /**
     * Each flag makes its camera switch run only on the first frame past its threshold.
     */
    public boolean camera02Started;
    public boolean camera03Started;
    public boolean camera04Started;

    public FokusScene(WadInputStream wadFile) {
        new Marker();
        modelLoader = new ModelLoader();
        // Sized before loadResources runs, since its loop loads one sprite per slot, d_frame1 to
        // d_frame3.
        frameImages = new SpriteBlitter[3];
        blurEffect = new BlurFilter();
        camera02Started = false;
        camera03Started = false;
        camera04Started = false;

        loadResources(wadFile);
    }

    // Inverts the colours of a region of a 512 pixel wide buffer
    public final void invertRegion(int[] pixels, int startX, int startY, int endX, int endY) {
        int r;
        int g;
        int b;
        int pix;
        for (int y = startY; y<endY; y++) {
            for (int x = startX; x<endX; x++) {
                // (y<<9)+x is y*512+x, so the row stride is 512 whatever buffer is passed; y 2, x
                // 3 gives 1027. End bounds are exclusive.
                pix = pixels[(y<<9)+x];
                r = 255-(pix >> 16 & 0xFF);
                g = 255-(pix >> 8 & 0xFF);
                b = 255-(pix & 0xFF);
                // Example: 0x102030 becomes 0xEFDFCF; the top byte is not carried over.
                pixels[(y<<9)+x] = (r << 16) + (g << 8) + b;
            }
        }
    }

    // Loads resources needed by the scene
    public final synchronized void loadResources(WadInputStream wadFile) {
        scene = new Scene3D();

        for (int frameIndex = 0; frameIndex < frameImages.length; frameIndex++) {
            try {
                PngDecoder png = new PngDecoder(wadFile.openEntry("images/d_frame" + (frameIndex + 1) + ".png"));
                frameImages[frameIndex] = new SpriteBlitter(png.width, png.height, png.getPixels());
            }
            catch (IOException exception) {
                // A failed read is rethrown unchecked, so construction fails.
                throw new RuntimeException(exception);
            }
            frameImages[frameIndex].setSurfaceSize(512, 256);
        }

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images/d_main.png"));
            mainImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        }
        catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        mainImage.setSurfaceSize(512, 256);

        try {
            PngDecoder png = new PngDecoder(wadFile.openEntry("images/d_xraymand.png"));
            xrayImage = new SpriteBlitter(png.width, png.height, png.getPixels());
        }
        catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        xrayImage.setSurfaceSize(512, 256);

        scene.setQuality(1000);
        scene.allocateZBuffer(512, 256);

        scene.addLight("light01");
        scene.currentLight.setTranslation(0.0, 600.0, -5000.0);
        scene.currentLight.brightness = 1.5;
        scene.currentLight.worldSpace = false;

        scene.addLight("light02");
        scene.currentLight.setTranslation(0.0, -600.0, -5000.0);
        scene.currentLight.brightness = 1.0;
        scene.currentLight.worldSpace = false;

        modelLoader.loadAll(scene, wadFile, "3ds//fokus1.3ds");

        scene.currentMesh = scene.meshes;

        // Every mesh gets the same base shading, colour and dark edges, and all but main01 get
        // sharp edges marked at 0.3.
        while (scene.currentMesh != null) {
            scene.currentMesh.setShadingMode(4);

            scene.currentMesh.setTriangleColor(0x445286);

            scene.currentMesh.showEdges();
            if (scene.currentMesh.label.compareTo("main01") != 0) {
                scene.currentMesh.markSharpEdges(0.30000000000000004);
            }

            scene.currentMesh.setEdgeColor(0x0E0E0E);

            scene.currentMesh = scene.currentMesh.next;
        }
        scene.currentMesh = scene.findMesh("texture1");
        scene.currentMesh = scene.findMesh("texture2");

        // These three overrides must stay after the loop above, which would otherwise reset their
        // shading and colour.
        scene.currentMesh = scene.findMesh("main");
        scene.currentMesh.setTriangleRgb(0, 80, 150);
        scene.currentMesh.setShadingMode(8);

        scene.currentMesh = scene.findMesh("02");
        scene.currentMesh.setTriangleRgb(255, 255, 255);
        scene.currentMesh.setShadingMode(8);
        scene.currentMesh.markSharpEdges(0.9);

        scene.currentMesh = scene.findMesh("01");
        scene.currentMesh.setTriangleRgb(220, 109, 35);
        scene.currentMesh.setShadingMode(8);

        // Set initial camera
        scene.currentCamera = scene.findCamera("Camera01");
        scene.currentCamera.fieldOfView = 90.0;

        // Set rendering parameters
        scene.currentLight = scene.lights;
        // Walks the light list as it stands after the model load, loading the palette and setting
        // brightness 1.2 on each.
        while (scene.currentLight != null) {
            scene.currentLight.loadPalette(wadFile, "misc//light2.pal");
            scene.currentLight.brightness = 1.2000000000000002;
            scene.currentLight = scene.currentLight.next;
        }

        // Runs last, once meshes, camera and lights are set.
        scene.prepareScene();
    }

    // Renders a single frame to the provided pixel array
    public final synchronized void renderFrame(int[] pixels, int width, int height, double time, long startTime) {
        // Rendering and the sprite animation run on time scaled by 1.33; time 30 gives 39.9.
        double scaledTime = time * 1.33;
        scene.setViewport(width / 2, height / 2, (float)scaledTime);
        scene.render(pixels, width, height);

        // Checked after render, so a new camera first shows on the next frame; thresholds are
        // milliseconds since startTime.
        if ((System.currentTimeMillis() - startTime >= 157318) && (!camera02Started)) {
            scene.currentCamera = scene.findCamera("Camera02");
            scene.currentCamera.fieldOfView = 90.0;
            camera02Started = true;
        }

        if ((System.currentTimeMillis() - startTime >= 160513) && (!camera03Started)) {
            scene.currentCamera = scene.findCamera("Camera03");
            scene.currentCamera.fieldOfView = 90.0;
            camera03Started = true;
        }

        if ((System.currentTimeMillis() - startTime >= 163716) && (!camera04Started)) {
            scene.currentCamera = scene.findCamera("Camera04");
            scene.currentCamera.fieldOfView = 90.0;
            camera04Started = true;
        }

        // The sharp copy must be taken before the glow passes write into pixels.
        System.arraycopy(pixels, 0, frameBuffer, 0, width*height);

        blurEffect.glowHorizontal(pixels, 256, 0, 0, width, height, width);
        blurEffect.glowVertical(pixels, 128, 0, 0, width, height, width);

        int pixelCount = width*height;
        int alpha;
        int invAlpha;
        int red;
        int green;
        int blue;
        int color;
        int offset;

        // Mix the glowing image with the sharp copy depending on depth
        int[] zBuffer = scene.zBuffer;
        for (offset = 0; offset < pixelCount; offset++) {
            // Depth shifted right 15 and less 70, clamped to 0..255, weights the glowed pixel and
            // the sharp copy gets the rest. Example: a z of 100<<15 gives alpha 30, so 30 parts
            // glow to 225 sharp; any z up to 70<<15 shows only the sharp copy.
            alpha = (zBuffer[offset]>>15)-70;
            if (alpha < 0) alpha = 0;
            if (alpha > 255) alpha = 255;
            invAlpha = 255 - alpha;

            color = pixels[offset];
            red = (color >> 16 & 0xFF)*alpha;
            green = (color >> 8 & 0xFF)*alpha;
            blue = (color & 0xFF)*alpha;

            red += (frameBuffer[offset] >> 16 & 0xFF)*invAlpha;
            green += (frameBuffer[offset] >> 8 & 0xFF)*invAlpha;
            blue += (frameBuffer[offset] & 0xFF)*invAlpha;

            // Shifting by 8 divides by 256, so 255 in both images gives 65025 >> 8 = 254.
            red = red >> 8 & 0xFF;
            green = green >> 8 & 0xFF;
            blue = blue >> 8 & 0xFF;

            pixels[offset] = (red << 16) + (green << 8) + (blue);
        }

        int xPos = 40;
        int yPos = 90;
        int scroll = (int)scaledTime;
        for (int copy = 0; copy<10; copy++) {
            // Ten copies spaced height plus 10 apart wrap within nine spacings and are raised one
            // height so they can enter from the top. Example with height 30: spacing 40, period
            // 360, and copy 3 at scroll 50 lands at y 140.
            xrayImage.setPosition(xPos+19, (copy*(xrayImage.height+10) + scroll)%((xrayImage.height+10)*9) - xrayImage.height);
            xrayImage.blendPerPixelAlpha(pixels);
        }
        // Inverts rows 115 to 164 from 11 pixels left of the xray column to 13 past its right
        // edge; it runs after the xray copies and before the main sprite, so only what is drawn so
        // far is inverted.
        invertRegion(pixels, xPos+24-16, 115, xPos+xrayImage.width+24+8, 165);
        mainImage.setPosition(xPos, yPos);
        mainImage.blendPerPixelAlpha(pixels);
        // The frame cycles 0 to 2 per unit of scaledTime and is blended at half alpha.
        frameImages[(int)scaledTime%3].setPosition(xPos+75, yPos+32);
        frameImages[(int)scaledTime%3].blendWithAlpha(pixels, 128);

    }

}
