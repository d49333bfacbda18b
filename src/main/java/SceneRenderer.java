/*
 * Builds a 512×256 animated scene and draws it frame by frame into packed RGB buffers.
 * Construction loads seven sprites and a 3D model from the archive and fixes their tints, shading
 * and first camera. renderFrame clears the frame, advances scroll accumulators, switches cameras
 * at fixed elapsed-millisecond marks, renders the 3D scene and adds the sprites of the current
 * phase. In the two later phases sprites go into overlay instead, are smeared there by BlurFilter
 * and are added to the frame by blendOverlay or blendOverlayRect, which zero what they read.
 * Loading and rendering are both synchronized on the instance.
 */
import java.io.IOException;

public class SceneRenderer {

	public ModelLoader meshLoader;
	public Scene3D scene;

	public SpriteBlitter klip1a;
	public SpriteBlitter klip1b;
	public SpriteBlitter klip2;
	public SpriteBlitter klip3a;
	public SpriteBlitter klip3b;
	public SpriteBlitter klip4a;
	public SpriteBlitter klip4b;

	/**
	 * Scratch buffer for the blits, blurs and blends, indexed y*512 + x; it is public and not
	 * assigned within this class, so it must hold at least 512×256 ints before the third phase
	 * runs.
	 */
	public int overlay[];
	public BlurFilter blur = new BlurFilter();

	/**
	 * One-shot flags: each camera switch runs on the first frame past its mark and never again.
	 */
	public boolean camera04Started = false;
	public boolean camera02Started = false;
	public boolean camera03Started = false;

	/**
	 * Time of the last camera switch; the active camera's frame is time - cameraZero +
	 * cameraOffset, so each new camera starts near frame 0.
	 */
	public double cameraZero;
	public double cameraOffset;
	public double klip3flowH;
	public double klip3flowV;
	public double animLast;

	public SceneRenderer(WadInputStream wadInputStream) {
		new Marker();
		meshLoader = new ModelLoader();
		loadResources(wadInputStream);
	}

	// Adds the overlay buffer onto target (saturating per channel) and clears the overlay
	public final void blendOverlay(int target[], int start, int end) {
		int r;
		int g;
		int b;
		for (int i = start; i < end; i++) {
			int overlayPixel = overlay[i];
			// Clearing here leaves overlay empty for the next frame's blits, so layers never
			// accumulate across frames.
			overlay[i] = 0;
			// Zero overlay pixels leave the target untouched. Sums saturate per channel: overlay
			// red 200 over target red 100 gives 300, clamped to 255.
			if (overlayPixel != 0) {
				r = (overlayPixel >> 16) & 255;
				g = (overlayPixel >> 8) & 255;
				b = overlayPixel & 255;
				int targetPixel = target[i];
				r += (targetPixel >> 16) & 255;
				g += (targetPixel >> 8) & 255;
				b += targetPixel & 255;
				r = r > 255 ? 255 : r;
				g = g > 255 ? 255 : g;
				b = b > 255 ? 255 : b;
				target[i] = (r << 16) + (g << 8) + b;
			}
		}
	}

	/**
	 * Rectangle form of blendOverlay over x1..x2-1 and y1..y2-1, with a fixed row stride of 512
	 * whatever the screen width.
	 */
	public final void blendOverlayRect(int target[], int x1, int y1, int x2,
			int y2) {
		int r;
		int g;
		int b;
		for (int y = y1; y < y2; y++) {
			for (int x = x1; x < x2; x++) {
				int i = y * 512 + x;
				int overlayPixel = overlay[i];
				overlay[i] = 0;
				if (overlayPixel != 0) {
					r = (overlayPixel >> 16) & 255;
					g = (overlayPixel >> 8) & 255;
					b = overlayPixel & 255;
					int targetPixel = target[i];
					r += (targetPixel >> 16) & 255;
					g += (targetPixel >> 8) & 255;
					b += targetPixel & 255;
					r = r > 255 ? 255 : r;
					g = g > 255 ? 255 : g;
					b = b > 255 ? 255 : b;
					target[i] = (r << 16) + (g << 8) + b;
				}
			}
		}
	}

	public final synchronized void loadResources(WadInputStream resources) {
		scene = new Scene3D();
		scene.setQuality(1000);
		scene.allocateZBuffer(512, 256);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip1a.png"));
			klip1a = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			// A missing or unreadable image aborts loading with an unchecked exception, leaving
			// later sprites and the scene setup undone.
			throw new RuntimeException(e);
		}
		klip1a.setSurfaceSize(512, 256);
		klip1a.setTransparentColor(0);
		klip1a.tint(0.5, 0.5, 0.5);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip1b.png"));
			klip1b = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip1b.setSurfaceSize(512, 256);
		klip1b.setTransparentColor(0);
		klip1b.tint(0.25, 0.25, 0.25);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip2.png"));
			klip2 = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip2.setSurfaceSize(512, 256);
		klip2.setTransparentColor(0);
		klip2.tint(0.15, 0.15, 0.15);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip3a.png"));
			klip3a = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip3a.setSurfaceSize(512, 256);
		klip3a.setTransparentColor(0);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip3b.png"));
			klip3b = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip3b.setSurfaceSize(512, 256);
		klip3b.setTransparentColor(0);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip4a.png"));
			klip4a = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip4a.setSurfaceSize(512, 256);
		klip4a.setTransparentColor(0);

		try {
			PngDecoder imageReader = new PngDecoder(resources
					.openEntry("images/l_klip4b.png"));
			klip4b = new SpriteBlitter(imageReader.width, imageReader.height,
					imageReader.getPixels());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		klip4b.setSurfaceSize(512, 256);
		klip4b.setTransparentColor(0);

		meshLoader.loadAll(scene, resources, "3ds//mand.3ds");

		// scene.currentLight serves as the cursor, so it is null after this loop.
		scene.currentLight = scene.lights;
		while (scene.currentLight != null) {
			scene.currentLight.brightness = 4.9;
			scene.currentLight = scene.currentLight.next;
		}

		// Every mesh first gets shading mode 1; the named meshes below override it, so this order
		// matters.
		scene.currentMesh = scene.meshes;
		while (scene.currentMesh != null) {
			scene.currentMesh.setShadingMode(1);
			scene.currentMesh = scene.currentMesh.next;
		}
		scene.currentMesh = scene.findMesh("Line21");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Box01");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Box02");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Box05");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Box07");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Box08");
		scene.currentMesh.setTriangleColor(0);

		scene.currentMesh = scene.findMesh("Tube05");
		scene.currentMesh.setShadingMode(8);
		scene.currentMesh.setTriangleRgb(128, 40, 20);
		scene.currentMesh.showEdges();
		scene.currentMesh.setEdgeColor(0xffffff);
		scene.currentMesh.markSharpEdges(0.30000000000000004);

		scene.currentMesh = scene.findMesh("Tube06");
		scene.currentMesh.setShadingMode(8);
		scene.currentMesh.setTriangleRgb(128, 40, 20);
		scene.currentMesh.showEdges();
		scene.currentMesh.setEdgeColor(0xffffff);
		scene.currentMesh.markSharpEdges(0.30000000000000004);

		scene.currentMesh = scene.findMesh("Tube07");
		scene.currentMesh.setShadingMode(8);
		scene.currentMesh.setTriangleRgb(128, 40, 20);
		scene.currentMesh.showEdges();
		scene.currentMesh.setEdgeColor(0xffffff);
		scene.currentMesh.markSharpEdges(0.30000000000000004);

		scene.currentCamera = scene.findCamera("Camera01");
		scene.currentCamera.fieldOfView = 80;

		scene.prepareScene();
	}

	public final synchronized void renderFrame(int videoPixels[], int screenWidth,
			int screenHeight, double time, long startTime) {
		// Clears exactly 131072 = 512×256 pixels whatever screenWidth and screenHeight say, so
		// videoPixels must hold at least that many.
		for (int i = 0; i < 131072; i++) {
			videoPixels[i] = 0x101020;
		}

		// Both flows grow by (2 + cos(time/100)/5) × Δt / 1.8, between 1 and about 1.22 per time
		// unit; with Δt 9 the step lies between 9 and 11. The first frame's Δt is the whole time
		// value, as animLast starts at 0.
		klip3flowH += (2 + Math.cos(time / 100) / 5) * (time - animLast)
				/ 1.8;
		klip3flowV += (2 + Math.cos(time / 100) / 5) * (time - animLast)
				/ 1.8;
		double depth = 5 * (1 + Math.cos(time / 100));
		animLast = time;

		// If a frame first arrives past a later mark, the earlier switch blocks still run in that
		// same frame, and the last one's camera is kept.
		if (System.currentTimeMillis() - startTime >= 9679
				&& !camera03Started) {
			scene.currentCamera = scene.findCamera("Camera03");
			scene.currentCamera.fieldOfView = 140;
			cameraOffset = 0;
			cameraZero = time;
			camera03Started = true;
		}

		if (System.currentTimeMillis() - startTime >= 15959
				&& !camera04Started) {
			scene.currentCamera = scene.findCamera("Camera04");
			scene.currentCamera.fieldOfView = 100;
			cameraOffset = 0;
			cameraZero = time;
			camera04Started = true;
		}
		long now = System.currentTimeMillis() - startTime;
		if (now >= 22564 && !camera02Started) {
			scene.currentCamera = scene.findCamera("Camera02");
			scene.currentCamera.fieldOfView = 120;
			cameraOffset = 0;
			cameraZero = time;
			camera02Started = true;
		}

		// Only the camera runs on its switch-relative clock; meshes and lights follow absolute
		// time.
		scene.currentCamera.frame = (time - cameraZero) + cameraOffset;
		Mesh currentMesh;
		for (currentMesh = scene.meshes; currentMesh != null; currentMesh = currentMesh.next) {
			currentMesh.frame = time;
		}
		PointLight currentLight = scene.lights;
		while (currentLight != null) {
			currentLight.frame = time;
			currentLight = currentLight.next;
		}

		// Phase bounds are inclusive at both ends, so at exactly 9679, 15959 or 22564 ms both
		// neighbouring phases draw. klip1b goes in before the scene render, klip1a after it.
		if (now <= 9679) {
			klip1b.setPosition(0, -((int) (time / 2)));
			klip1b.blendAdd(videoPixels);
		}

		scene.setViewport(screenWidth / 2, screenHeight / 2);
		scene.render(videoPixels, screenWidth, screenHeight);

		if (now <= 9679) {
			klip1a.setPosition(400 - ((int) (time / 4)), 200);
			klip1a.blendAdd(videoPixels);
		}

		if (now >= 9679 && now <= 15959) {
			klip2.setPosition(((int) (time / 4)) - 50, 170);
			klip2.blendAdd(videoPixels);
		}

		if (now >= 15959 && now <= 22564) {
			// Each band is blitted twice, one sprite width apart, so the wrapped scroll leaves no
			// gap. Java's % keeps the dividend's sign: a positive offset lies in [0, width) and
			// the copy goes one width left; a negative one lies in (-width, 0] and the copy goes
			// one width right. Example: width 300, offset 700 gives x 100 and -200.
			klip3a.setPosition(((int) (klip3flowH * 2)) % klip3a.width, 74);
			klip3a.blit(overlay);
			klip3a.setPosition(
					((int) (klip3flowH * 2)) % klip3a.width - klip3a.width, 74);
			klip3a.blit(overlay);

			klip3a.setPosition(((int) (-klip3flowH * 2)) % klip3a.width, 114);
			klip3a.blit(overlay);
			klip3a.setPosition(((int) (-klip3flowH * 2)) % klip3a.width
					+ klip3a.width, 114);
			klip3a.blit(overlay);

			klip3b.setPosition(((int) (-klip3flowV * 6)) % klip3b.width, 144);
			klip3b.blit(overlay);
			klip3b.setPosition(((int) (-klip3flowV * 6)) % klip3b.width
					+ klip3b.width, 144);
			klip3b.blit(overlay);

			// The top band smears rightward from column 0, the lower two leftward from column 511;
			// strengths run 4 to 64 for klip3a bands and 3 to 103 for klip3b.
			blur.blendHorizontal(overlay, 0, (int) (4 + depth * 6), 0, 74,
					screenWidth, 74 + klip3a.height, screenWidth);
			blur.blendHorizontal(overlay, 511, (int) (4 + depth * 6), 0, 114,
					screenWidth, 114 + klip3a.height, screenWidth);
			blur.blendHorizontal(overlay, 511, (int) (3 + depth * 10), 0, 144,
					screenWidth, 144 + klip3b.height, screenWidth);

			// Add the blurred bands to the frame and clear them in overlay.
			blendOverlay(videoPixels, 512 * 74, 512 * (74 + klip3a.height));
			blendOverlay(videoPixels, 512 * 114, 512 * (114 + klip3a.height));
			blendOverlay(videoPixels, 512 * 144, 512 * (144 + klip3b.height));
		}

		if (now >= 22564) {
			// Vertical counterpart of the band phase: strips at x 150, 170 and 230 scroll by
			// sprite height with the same two-copy wrap.
			klip4a.setPosition(150, (((int) (klip3flowH * 2)) % klip4a.height));
			klip4a.blit(overlay);
			klip4a.setPosition(150, (((int) (klip3flowH * 2)) % klip4a.height)
					- klip4a.height);
			klip4a.blit(overlay);

			klip4a.setPosition(170, ((int) (-klip3flowH * 2)) % klip4a.height);
			klip4a.blit(overlay);
			klip4a.setPosition(170, ((int) (-klip3flowH * 2)) % klip4a.height
					+ klip4a.height);
			klip4a.blit(overlay);

			klip4b.setPosition(230, ((int) (klip3flowV * 6)) % klip4b.height);
			klip4b.blit(overlay);
			klip4b.setPosition(230, ((int) (klip3flowV * 6)) % klip4b.height
					- klip4b.height);
			klip4b.blit(overlay);

			// With clipBottom 255 the first call smears down over rows 1 to 254; the other two,
			// starting at row 255, run only their upward pass over rows 254 to 1.
			blur.blendVertical(overlay, 0, (int) (3 + depth * 5), 150, 0, 150
					+ klip4a.width, 255, screenWidth);
			blur.blendVertical(overlay, 255, (int) (3 + depth * 5), 170, 0, 170
					+ klip4a.width, 255, screenWidth);
			blur.blendVertical(overlay, 255, (int) (2 + depth * 8), 230, 0, 230
					+ klip4b.width, 255, screenWidth);

			// Rows 0 to 254 of each strip are added and zeroed; where strips overlap, the earlier
			// call has already cleared the shared overlay pixels, so none is added twice.
			blendOverlayRect(videoPixels, 150, 0, 150 + klip4a.width, 255);
			blendOverlayRect(videoPixels, 170, 0, 170 + klip4a.width, 255);
			blendOverlayRect(videoPixels, 230, 0, 230 + klip4b.width, 255);
		}
	}
}
