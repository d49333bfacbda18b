/*
 * Builds a lit, textured 3D scene and a set of caption sprites from an archive stream, then
 * composes one frame per render call into a caller's pixel buffer. initScene, run from the
 * constructor, loads models, light palettes, textures and sprites. render advances a phase clock
 * against startTime, poses and deforms meshes, and draws the scene in two passes with different
 * visible meshes and fields of view. It then layers fading captions, sparkles and timed title
 * scrolls. Both methods are synchronized on the instance, so a render never overlaps a rebuild.
 */
import java.awt.Dimension;
import java.io.IOException;

public class TunnelEffect
{
	public ModelLoader meshLoader;
	public Scene3D scene;
	public SparkleEffect sparkle;
	public SpriteBlitter[] characterSprites;
	public SpriteBlitter[] overlaySprites;
	public SpriteBlitter titleSprite;
    /**
     * Wall-clock time of the last phase change; the caption fade is measured from it.
     */
    public long phaseStartTime;
	public long[] phaseTimes;
	
	/**
	 * Index of the next mark in phaseTimes. After the first mark, phase - 1 selects the caption
	 * sprites.
	 */
	public int phase;
	/**
	 * Caption alpha falls from 255 to 0 over this many milliseconds.
	 */
	public double phaseFadeMillis;
	/**
	 * Set at the first phase change and never cleared, so captions are drawn on every later frame,
	 * at alpha 0 once the fade has run out.
	 */
	public boolean phaseChanged;
	/**
	 * Scratch vector reused each frame for the camera's eye-minus-target direction.
	 */
	public Vector3 tmpVector;
	
    public TunnelEffect(WadInputStream wadFile)
    {
    	tmpVector = new Vector3();
        new Marker();
        meshLoader = new ModelLoader();
        // Five captions, one for each phase after a mark, and three overlays chosen by phase.
        characterSprites = new SpriteBlitter[5];
        overlaySprites = new SpriteBlitter[3];
        // Each entry is a millisecond mark measured from startTime; the large last entry keeps
        // the final phase running.
        phaseTimes = new long[]{31908, 35158, 38408, 41760, 44908, 999999};
        phaseChanged = false;
        phaseFadeMillis = 2500;
        initScene(wadFile);
    }
	
	public final synchronized void initScene(WadInputStream wadFile)
	{
		scene = new Scene3D();
        int[] boxTexture = new int[256 * 256];
        int[] silverTexture = new int[256 * 256];

        // The sparkle layer is sized 512x256 and gets no buffer yet; render hands it the frame
        // buffer on every call. Its row offsets line up only when that buffer is 512 wide.
        sparkle = new SparkleEffect(null, new Dimension(512, 256));
       scene.addLight("light01");
       scene.currentLight.setTranslation(0, 0, -800);
       scene.currentLight.brightness = 1.2000000000000002;
       scene.addLight("yellow");

       meshLoader.loadAll(scene, wadFile, "3ds//side.3ds");
       meshLoader.loadObjects(scene, wadFile, "3ds//hedra.3ds");
       // Walks every light in the scene's list, giving each the light2 palette and excluding both
       // Hedra meshes.
       scene.currentLight = scene.lights;
       while (scene.currentLight != null)
       {
       scene.currentLight.loadPalette(wadFile, "misc//light2.pal");
       scene.currentLight.brightness = 1.2000000000000002;
       scene.currentLight.exclude(scene.findMesh("Hedra01"));
       scene.currentLight.exclude(scene.findMesh("Hedra02"));
       scene.currentLight = scene.currentLight.next;
       }

       // This comes after the loop so that yellow's own palette and exclusion list replace what
       // the loop gave it. Clearing the list head and tail drops the Hedra exclusions, leaving
       // only Box01 excluded.
       scene.currentLight = scene.findLight("yellow");
       scene.currentLight.setTranslation(0, 0, -800);
       scene.currentLight.brightness = 1.1;
       scene.currentLight.loadPalette(wadFile, "misc//yellow.pal");
       scene.currentLight.excludedHead = null;
       scene.currentLight.excludedTail = null;
       scene.currentLight.exclude(scene.findMesh("Box01"));

       try
       {
        PngDecoder decoder = new PngDecoder(wadFile.openEntry("images//s_texture.png"));
        boxTexture = decoder.getPixels();
       }
       catch (IOException e)
       {
           // Image failures are rethrown unchecked, so a missing entry aborts construction instead
           // of leaving an empty texture behind.
           throw new RuntimeException(e);
       }

       try
       {
        PngDecoder decoder = new PngDecoder(wadFile.openEntry("images//s_silver.png"));
        silverTexture = decoder.getPixels();
       }
       catch (IOException e)
       {
           throw new RuntimeException(e);
       }


       // Pairs consecutive triangles of the first mesh in the scene list, so triangles j and j+1
       // each list both indices as their two neighbours. With 5 triangles the loop runs twice,
       // pairing 0-1 and 2-3 and leaving triangle 4 untouched.
       Mesh currentMesh = scene.meshes;
       int j = 0;
       for (int i = 0; i < currentMesh.triangleCount/2; i++)
       {
        currentMesh.triangles[j].neighbors = new int[2];
        currentMesh.triangles[j].neighborCount = 2;
                currentMesh.triangles[j].neighbors[0] = j;
                currentMesh.triangles[j].neighbors[1] = j + 1;
        currentMesh.triangles[j+1].neighbors = new int[2];
        currentMesh.triangles[j+1].neighborCount = 2;
                currentMesh.triangles[j+1].neighbors[0] = j + 1;
                currentMesh.triangles[j+1].neighbors[1] = j;
        j += 2;
       }
       currentMesh.smoothShading = true;

       scene.currentMesh = scene.findMesh("Box01");
       scene.currentMesh.setShadingMode(6);
       scene.currentMesh.setTexture(boxTexture);
       scene.currentMesh.copyVertices();

       scene.currentMesh = scene.findMesh("Hedra01");
       scene.currentMesh.setShadingMode(8);
       scene.currentMesh.setTriangleColor(0xFCA000);

       scene.currentMesh = scene.findMesh("Hedra02");
       scene.currentMesh.setShadingMode(3);
       scene.currentMesh.setTexture(silverTexture);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_alpha.png"));
     		   // Each sprite below is built from the decoded PNG size and pixels, given the
     		   // 512x256 target surface, and told to treat black as transparent.
     		   characterSprites[0] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            characterSprites[0].setSurfaceSize(512, 256);
            characterSprites[0].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_bravo.png"));
     		   characterSprites[1] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            characterSprites[1].setSurfaceSize(512, 256);
            characterSprites[1].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_charlie.png"));
     		   characterSprites[2] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            characterSprites[2].setSurfaceSize(512, 256);
            characterSprites[2].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_delta.png"));
     		   characterSprites[3] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            characterSprites[3].setSurfaceSize(512, 256);
            characterSprites[3].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_echo.png"));
     		   characterSprites[4] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            characterSprites[4].setSurfaceSize(512, 256);
            characterSprites[4].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_code.png"));
     		   overlaySprites[0] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            overlaySprites[0].setSurfaceSize(512, 256);
            overlaySprites[0].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_visuals.png"));
     		   overlaySprites[1] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            overlaySprites[1].setSurfaceSize(512, 256);
            overlaySprites[1].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_music.png"));
     		   overlaySprites[2] = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            overlaySprites[2].setSurfaceSize(512, 256);
            overlaySprites[2].setTransparentColor(0x000000);

            try
            {
     		   PngDecoder decoder = new PngDecoder(wadFile.openEntry("images/s_text1.png"));
     		   titleSprite = new SpriteBlitter(decoder.width, decoder.height, decoder.getPixels());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            titleSprite.setSurfaceSize(512, 256);
            titleSprite.setTransparentColor(0x000000);

            // The title is tinted by 0.5 per channel before render ever draws it additively.
            titleSprite.tint(0.5, 0.5, 0.5);

       this.scene.prepareScene();

	}

	public final synchronized void render(int[] pixels, int screenWidth, int screenHeight, double frame, long startTime)
	{
        // Advances at most one phase per call once elapsed time reaches the current mark. With
        // phase 1, elapsed 35200 ms passes 35158, so phase becomes 2 and the fade restarts. Phase
        // therefore peaks at 5, matching the five caption slots.
        if (System.currentTimeMillis() - startTime >= phaseTimes[phase])
        {
         phaseStartTime = System.currentTimeMillis();
         phase++;
         phaseChanged = true;
        }
        
		// Both Hedra meshes are scaled to 0.7, centred on ChamferBox's translation and turned by
		// frame / 100 about two axes.
		Mesh chamferBox = scene.findMesh("ChamferBox");

        scene.currentMesh = scene.findMesh("Hedra01"); 
    	scene.currentMesh.setScale(0.7000000000000001, 0.7000000000000001, 0.7000000000000001);
        scene.currentMesh.setTranslation(chamferBox.translationVector.coordX, chamferBox.translationVector.coordY, chamferBox.translationVector.coordZ);
        scene.currentMesh.setRotation(frame / 100.0, frame / 100.0, 0.0);

        scene.currentMesh = scene.findMesh("Hedra02"); 
    	scene.currentMesh.setScale(0.7000000000000001, 0.7000000000000001, 0.7000000000000001);
        scene.currentMesh.setTranslation(chamferBox.translationVector.coordX, chamferBox.translationVector.coordY, chamferBox.translationVector.coordZ);
        scene.currentMesh.setRotation(frame / 100.0, frame / 100.0, 0.0);

        // The first mesh in the list is rebuilt from its vertexBackup copy every frame, so offsets
        // never pile up.
        final Mesh currentMesh = scene.meshes;
       double lightX, lightY, lightZ;
       lightY = Math.sin(frame / 70.0) * 26.0;
       lightX = Math.cos(frame / 100.0) * 20.0;
       lightZ = Math.sin(frame / 70.0) * 26.0 * Math.cos(frame / 90.0);
       // The effective bulge centre moves along x only: 1000 at frame 0 and 0 at frame 800, with y
       // 0 and z -40.
       lightX = 1000.0 - frame * 1.25;
       lightZ = -40.0;
       lightY = 0;
       double maxlightdist = 80.0;
       double dx, dy, dz, d;
       for (int i = 0; i < currentMesh.vertexCount; i++)
       {

        // Measured from the negated backup vertex; d is the distance, and dx, dy, dz are then
        // scaled into a unit direction.
        dx = -currentMesh.vertexBackup[i].posX - lightX;
        dy = -currentMesh.vertexBackup[i].posY - lightY;
        dz = -currentMesh.vertexBackup[i].posZ - lightZ;

        d = Math.sqrt(dx*dx + dy*dy + dz*dz);

        dx /= d;
        dy /= d;
        dz /= d;


        // Vertices farther than 80 units take back their backup position, which undoes any offset
        // from the last frame.
        if (d > maxlightdist)
        {
       currentMesh.vertices[i].posX = currentMesh.vertexBackup[i].posX;
       currentMesh.vertices[i].posY = currentMesh.vertexBackup[i].posY;
       currentMesh.vertices[i].posZ = currentMesh.vertexBackup[i].posZ;
       continue;
        }

        // vertices near the light get displaced along their direction to it
       currentMesh.vertices[i].posX = currentMesh.vertexBackup[i].posX + (Math.sin(dx / 1.2000000000000002) * (d - maxlightdist));
        currentMesh.vertices[i].posY = currentMesh.vertexBackup[i].posY + (Math.sin(dy / 1.2000000000000002) * (d - maxlightdist));
        currentMesh.vertices[i].posZ = currentMesh.vertexBackup[i].posZ + (Math.sin(dz / 1.2000000000000002) * (d - maxlightdist));
       }
        // Flags the mesh's normals as stale because its vertices moved.
        currentMesh.normalsDirty = true;

      // Reset every frame because the second pass below leaves fieldOfView at 90.
      scene.currentCamera.fieldOfView = 20.0;
      
		scene.setViewport(screenWidth / 2, screenHeight / 2, (float) frame);
        
        //render with box
        scene.currentMesh = scene.findMesh("ChamferBox");
        scene.currentMesh.hide();
        scene.currentMesh = scene.findMesh("Hedra01");
        scene.currentMesh.hide();
        scene.currentMesh = scene.findMesh("Hedra02");
        scene.currentMesh.hide();
        scene.currentMesh = scene.findMesh("Box01");
        scene.currentMesh.show();
		scene.render(pixels, screenWidth, screenHeight);

        //render without box
        tmpVector.coordX = scene.currentCamera.eye.coordX - scene.currentCamera.target.coordX;
        tmpVector.coordY = scene.currentCamera.eye.coordY - scene.currentCamera.target.coordY;
        tmpVector.coordZ = scene.currentCamera.eye.coordZ - scene.currentCamera.target.coordZ;

        scene.currentCamera.fieldOfView = 90.0;
        scene.currentCamera.buildFrustum(tmpVector, 90.0);


        scene.currentMesh = scene.findMesh("Box01");
        scene.currentMesh.hide();
        scene.currentMesh = scene.findMesh("Hedra01");
        scene.currentMesh.show();
        scene.currentMesh = scene.findMesh("Hedra02");
        scene.currentMesh.show();
		scene.render(pixels, screenWidth, screenHeight);
        
        if (phaseChanged)
        {
         // Alpha runs from 255 down to 0 over phaseFadeMillis. For example, 1250 ms after the
         // change gives 255 - 0.5 * 255 = 127.5, drawn as 127; later values clamp at 0.
         double characterAlpha = 255 - (((System.currentTimeMillis() - phaseStartTime) / phaseFadeMillis) * 255d);
         if (characterAlpha < 0)
          characterAlpha = 0;

         // The caption is centred at (370, 206) and drifts left as it fades. The cast binds before
         // the division, so at alpha 127.5 the shift is (int) 127.5 / 8 = 15 pixels, reaching 31
         // at alpha 0.
         characterSprites[phase - 1].setPosition(370 - characterSprites[phase - 1].width / 2 - (int)(255.0 - characterAlpha) / 8, 206 - characterSprites[phase - 1].height / 2);
         characterSprites[phase - 1].blendTranslucent(pixels, (int) characterAlpha);
         
         // Overlays are centred at (370, 238) and drift right by up to 21 pixels. Phases 2 and 3
         // use overlay 0, phases 1 and 4 use overlay 1, and phase 5 uses overlay 2.
         if (phase - 1 == 1 || phase - 1 == 2)
         {
         overlaySprites[0].setPosition(370 - overlaySprites[0].width / 2 + (int)(255.0 - characterAlpha) / 12, 238 - overlaySprites[0].height / 2);
         overlaySprites[0].blendTranslucent(pixels, (int) (characterAlpha));
         }

         if (phase - 1 == 0 || phase - 1 == 3)
         {
         overlaySprites[1].setPosition(370 - overlaySprites[1].width / 2 + (int)(255.0 - characterAlpha) / 12, 238 - overlaySprites[1].height / 2);
         overlaySprites[1].blendTranslucent(pixels, (int) (characterAlpha));
         }
         
         if (phase - 1 == 4)
         {
         overlaySprites[2].setPosition(370 - overlaySprites[2].width / 2 + (int)(255.0 - characterAlpha) / 12, 238 - overlaySprites[2].height / 2);
         overlaySprites[2].blendTranslucent(pixels, (int) (characterAlpha));
         }

        }

        // The sparkle layer gets this call's buffer and draws after the captions, so its streaks
        // lie over them.
        sparkle.pixels = pixels;
        sparkle.apply(frame / 400.0);
        // Both passes left Box01 and ChamferBox hidden, so all four meshes are shown again before
        // the next frame.
        scene.currentMesh = scene.findMesh("Hedra01");
    	scene.currentMesh.show();
        scene.currentMesh = scene.findMesh("Hedra02");
    	scene.currentMesh.show();
        scene.currentMesh = scene.findMesh("ChamferBox");
    	scene.currentMesh.show();
        scene.currentMesh = scene.findMesh("Box01");
    	scene.currentMesh.show();
        
         // Two windows of 1519 ms each scroll the additive title. It starts at y 0 and rises one
         // pixel every 3 ms, reaching y -506 at the end of each window.
         long millis = System.currentTimeMillis() - startTime;
         if (millis >= 40139 && millis <= 41658)
         {
          titleSprite.setPosition((512 - titleSprite.width) / 2, (int) -(millis - 40139) / 3);
          titleSprite.blendAdd(pixels);
         }
         if ((millis = System.currentTimeMillis() - startTime) >= 52590 && millis <= 54109)
         {
        	 titleSprite.setPosition((512 - titleSprite.width) / 2, (int) -(millis - 52590) / 3);
        	 titleSprite.blendAdd(pixels);
         }
    }
	
}
