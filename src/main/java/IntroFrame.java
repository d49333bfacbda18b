/*
 * Plays a timed intro: run draws each stage's effect into the shared int array pixels, applies
 * brightness fades and a horizontal wobble blend, then present hands the array to AWT through this
 * class's own ImageProducer methods. That image is copied to an offscreen image, and update draws
 * it centred on a separate Window. Each stage ends at a fixed millisecond offset from starttime.
 * beginStage arms a stage, and advanceProgress turns the clock into the progress value the effect
 * scales. The required order is setStartTime, then createWindow, initBuffers and loadAssets, then
 * run. A key press or mouse release hides the window and sets state 2.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.net.URL;

/**
 * IntroFrame
 * renders a timed sequence of effect stages
 */
public class IntroFrame extends Frame implements Runnable, ImageProducer{
	public Toolkit toolkit = Toolkit.getDefaultToolkit() ;
	/**
	 * state of the application
	 *   0= just started
	 *   1= running
	 *   2= window was closed
	 *   3= error
	 */
	public int state = 0;
	/** the width and height of our graphics */
	public Dimension size = new Dimension (512,256);
	/**
	 * Size of the outer Window, either the screen size plus 20 pixels of height or 512x276.
	 */
	public Dimension windowSize;
	/**
	 * Top-left position at which update draws the 512x256 image so that it sits centred in the
	 * window.
	 */
	public Point origin;
	public Image offscreenImage;
	public Graphics offscreenGraphics;
	
	/**
	 * Image built from this producer. Each frame that present pushes becomes its content.
	 */
	public Image imageBuffer;
	public DirectColorModel colorModel;
	/**
	 * The only consumer that is kept, because addConsumer replaces any earlier one.
	 */
	public ImageConsumer consumer;
	public Graphics windowGraphics;
	public int fpsCount = 0;
	public long fpsStart;
	public Window window;
	public boolean finished = false;
	// members for effect-time stuff
	public long starttime;
	public long endtime;
	public double progress;
	public Throwable error;
	// new effects
	public String baseUrl;
	public int pixelCount;
	public RollerCoasterScene rollerCoasterScene;
	public GeoSphereDemo geoSphereDemo;
	public SceneRenderer sceneRenderer;
    public TunnelEffect tunnelEffect;
    public RenderScene renderScene;
	public FokusScene fokusScene;
	public PhoneDemo phoneDemo;
	public SpriteImage phoneSprite;
	public WaveEffect waveEffect;
    public StarField starField;
	// filters
	public BlurFilter blurFilter = new BlurFilter();
	public AlphaCompositor compositor;
	public PixelFader pixelFader;
	// times for filtering & switching
	public long runStartTime = 0;
	public long wobbleStartTime = 0;
	public int wobbleIndex = 0;
	// offsets
	public double xshift;
	public int offsetduration = 500;
	/**
	 * The frame being drawn. buffer is a second array of the same length that is shared as overlay
	 * or work memory by several scenes, the wave effect and the stage-1 snapshot.
	 */
	public int[] pixels;
	public int[] buffer;
	/**
	 * Moment the previous stage ended. beginStage measures the next stage's length from it.
	 */
	public long stagestarttime;
	/**
	 * Elapsed-time thresholds in ms at which applyWobble moves wobbleIndex on and restarts the
	 * wobble. The huge last value keeps the index in range.
	 */
	public long[] wobbleThresholds = {40139,99999999};
	
    public IntroFrame() {
    }

    /**
     * initBuffers must run first, because compositor and buffer are used here. All scenes share one
     * archive stream, so they open their entries one after another.
     */
    public final void loadAssets() {
        try {
			// This needs the compositor from initBuffers. If it is null, the NullPointerException
			// is caught below and state becomes 3.
			compositor.clear();

            // Every scene reads from this one stream, so each constructor must finish reading its
            // entries before the next one opens another entry. If any step fails, the remaining
            // scenes stay null.
            WadInputStream wad = new WadInputStream(baseUrl);
			rollerCoasterScene = new RollerCoasterScene(wad);
			geoSphereDemo = new GeoSphereDemo(wad);
			sceneRenderer = new SceneRenderer(wad);
			// These scenes get the shared buffer array, the same one that stage 1 uses for its
			// frozen frame.
			sceneRenderer.overlay = buffer;
			tunnelEffect = new TunnelEffect(wad);
            renderScene = new RenderScene(wad);
			renderScene.overlay = buffer;
			fokusScene = new FokusScene(wad);
			fokusScene.frameBuffer = buffer;
			phoneDemo = new PhoneDemo(wad);
			PngDecoder phonesImage = new PngDecoder(wad.openEntry("images/n_phones.png"));	
			phoneSprite = new SpriteImage();
			phoneSprite.pixels = phonesImage.getPixels();
			phoneSprite.setSize(phonesImage.getDimension());
		}
        catch (Exception e) {
            logError(e);
        }
    }
	
	/**
 * creates the pixel buffers and the filters
 */
	 public final void initBuffers() {
        try {
            // For the default 512x256 size this gives 131072. Both arrays get 2*height extra ints,
            // so 131584 in all.
            pixelCount = size.width * size.height;
			pixels = new int[pixelCount+ (size.height*2)];
            buffer = new int[pixelCount+ (size.height*2)];
            // 24-bit direct colour with red, green and blue masks, matching the ints that present
            // pushes.
            colorModel = new DirectColorModel(24, 16711680, 65280, 255);
            // The frame is its own producer, so this image's consumer arrives through
            // startProduction and addConsumer.
            imageBuffer = toolkit.createImage(this);
			// creating the filters
			compositor = new AlphaCompositor(pixels, size);
			pixelFader = new PixelFader(pixels, size);
			starField = new StarField(pixels, size);
			waveEffect = new WaveEffect(pixels, size); 
			waveEffect.buffer = buffer;
			waveEffect.setSpeed(3000);
			waveEffect.amplitude = 255;
		} catch (Exception e) {
              logError(e);
        }
    }
	
	/** 
	 * pushes the pixels to the consumer and repaints
	 */
	 private final void present() {
	
            if(consumer != null) {
                // The scan size equals width and the offset is 0, so only the first width*height
                // ints are sent. The extra tail ints never reach the image.
                consumer.setPixels(0,0,size.width , size.height, colorModel, pixels, 0, size.width);
                consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
            }
			// The frame is copied to the offscreen image, and repaint then leads to update, which
			// draws it onto the window at origin.
			offscreenGraphics.drawImage(imageBuffer,0,0,null);
			repaint();
    }    
			/**
		 * runs the timed effect stages
		 */
		 public final void run() {
	        state = 1;
	        int width = size.width;
	        int height = size.height;
			final long swaptime = 5000;
			final long fadelength = 1387;
			final long fadecolorstart = 3387;
			final long fadecolorend = 4500;
			final double brightness = 55.0;
			double copyState = -1.0;
			try {		
	            // Polls every 50 ms until 5000 ms have passed since starttime. Every stage end
	            // below is then measured from the shifted starttime.
	            while (true) {
					if ((System.currentTimeMillis() - starttime) < swaptime) {
						Thread.sleep(50);
			        }
					else break;
	            } 
				starttime = starttime + swaptime;
				final Point spritePosition = new Point (166,38);
	            stagestarttime=starttime;
				// Every runTime below counts ms from this wall-clock moment.
				runStartTime = System.currentTimeMillis();
				beginStage (28859);
	            while (stageDone == false) {
            //calculate the animation parameters
                    advanceProgress();
					// progress runs from about 0 to 1 across the stage, so the scene gets a time
					// value from 0 to about 200.
					sceneRenderer.renderFrame (pixels,width,height,progress*200,runStartTime);
                    if (System.currentTimeMillis()-starttime < fadecolorstart) {
        				waveEffect.animate(1.0-progress);
                    }
					long fadeTime = (System.currentTimeMillis()-starttime);
					// start fading in
                    if ((System.currentTimeMillis()-starttime < fadecolorstart)) {
                        // Fade-in: for example, 693 ms in gives 693/1387*55, about 27.5, truncated
                        // to 27. From 1387 ms onwards it stays capped at 55.
                        int setbrightness = (int) ((((double) fadeTime) / fadelength)*brightness);
                        if (setbrightness > brightness) setbrightness = (int) brightness;
                        compositor.scaleBrightness(pixels,width*height,setbrightness);
                        
                    }
                    // fading out
					if (fadeTime > fadecolorstart && fadeTime < fadecolorend) {
				        // Fade-out maps 3387..4500 ms onto 1280 down to 256. Halfway, at about
				        // 3943 ms, this gives 768. At exactly 3387 ms neither fade branch applies.
				        double fadeBrightness = fadeTime - fadecolorstart;
						fadeBrightness = fadeBrightness / (fadecolorend - fadecolorstart);
						fadeBrightness = 1280.0 - (fadeBrightness * 1024.0);
						compositor.scaleBrightness (pixels,width*height,(int) fadeBrightness);
					}
                    // end fading out 
                    applyWobble();
					present();
                }
                //stage 1
				beginStage (57683);
	            while (stageDone == false) {
                    advanceProgress();
                    long runTime = System.currentTimeMillis()- runStartTime;
                    // From 54554 ms the tunnel is no longer rendered. The last frame is frozen and
                    // dimmed instead.
                    if (runTime > 54554) {
                        // The copies take pixelCount ints: the image without the two extra ints per row.
                        if (copyState==-1) { System.arraycopy(pixels,0,buffer,0,pixelCount); copyState = 0.0; }
                        // Each frame restores the snapshot before dimming, so the fade does not
                        // compound across frames.
                        System.arraycopy(buffer,0,pixels,0,pixelCount);
                        // Falls from 256 to 0 over 2996 ms. Values outside 0..255 are clamped.
                        double fadeBrightness = 256.0 - ((runTime - 54554)  /2996.0 * 255.0);
                        if (fadeBrightness < 0.0) fadeBrightness=0.0;
                        if (fadeBrightness > 255.0) fadeBrightness=255.0;
                        compositor.scaleBrightness(pixels, width*height, (int) fadeBrightness);
                    } else {
                        compositor.clear();
	                    tunnelEffect.render(pixels,width,height,progress*800,runStartTime);
                        
                    }
                    applyWobble();
					present();
                }
                
                //stage 2
				beginStage (83000);
                // The star field's tint and scroll speed are set once, before this stage's loop
                // starts.
                starField.setTint(new Color(40,40,40));
                starField.scrollSpeed = 600.0;
	            while (stageDone == false) {
                    advanceProgress();
                    compositor.clear();
	                rollerCoasterScene.render(pixels,width,height,progress*600,runStartTime);
                    starField.advance(progress);
	            	applyWobble();
                    present();
                }
                //stage 3
				beginStage (112289);
	            while (stageDone == false) {
                    advanceProgress();
					geoSphereDemo.render(pixels,width,height,progress*500,runStartTime);
                    long runTime = System.currentTimeMillis()- runStartTime;
                    if (runTime < 105835) {
                    } else {
                        // Fades out over the last 6454 ms: 256 at 105835 ms, falling to 0 at about
                        // 112289 ms.
                        double fadeBrightness = 256.0 - ((runTime - 105835)  /6454.0 * 255.0);
                        if (fadeBrightness < 0.0) fadeBrightness=0.0;
                        if (fadeBrightness > 255.0) fadeBrightness=255.0;
                        compositor.scaleBrightness(pixels, width*height, (int) fadeBrightness);
                    }
	            	applyWobble();
					present();
                }
                //stage 4
                compositor.clear();
				beginStage (143982);
	            while (stageDone == false) {
                    advanceProgress();
					compositor.clear();
	                renderScene.renderFrame (pixels,width,height,progress*500,runStartTime);
                    long runTime = System.currentTimeMillis()- runStartTime;
                    if (runTime < 134217) {
                    } else {
                        // The argument rises linearly from 0.25 at 134217 ms to 1.0 at 143982 ms,
                        // for example 0.625 at 139099 ms.
                        pixelFader.fade(0.25+((runTime - 134217)  /9765.0 * 0.75));
                    }
                    if (runTime < 137982) {
                    } else {
                        // Falls from 255 at 137982 ms to 0 at 143982 ms.
                        double fadeBrightness = 255.0 - ((runTime - 137982)  /6000.0 * 255.0);
                        if (fadeBrightness < 0.0) fadeBrightness=0.0;
                        if (fadeBrightness > 255.0) fadeBrightness=0.0;
                        compositor.scaleBrightness(pixels, width*height, (int) fadeBrightness);
                    }
					applyWobble();
					present();
                }
                //stage 5
				beginStage (169581);
	            while (stageDone == false) {
                    advanceProgress();
					compositor.clear();
					fokusScene.renderFrame (pixels,width,height,progress*250,runStartTime);
                  	applyWobble();
					present();
                }
				// This stage's loop body begins with the phone scene, followed by the sprite
				// overlay and the final fade.
				beginStage (211055);
 	            while (stageDone == false) {
                    //phone stage 
                    advanceProgress();
					compositor.clear();
					phoneDemo.render (pixels,width,height,progress*2000,runStartTime);
                    long runTime = System.currentTimeMillis()-runStartTime;
                    if (runTime >= 187131) {
                        if (runTime < 188899) {
                            // The sprite's alpha ramps from 0 to 255 over 1768 ms. For example,
                            // 884 ms in gives 127.
                            compositor.blendSprite(phoneSprite.pixels,(int) (255.0*(runTime-187131.0)/ 1768.0),phoneSprite.size,spritePosition);       
                        }
                        else
                        if (runTime >= 188899 && runTime < 195225) {
                            compositor.blendSprite(phoneSprite.pixels,255,phoneSprite.size,spritePosition);       
                        } else {
                            compositor.blendSprite(phoneSprite.pixels,255,phoneSprite.size,spritePosition);       
                        }
                    }
                    
                    // From 195471 ms the wave effect runs again. Brightness falls from 255 to 0
                    // over 15584 ms.
                    if (runTime >= 195471) {
						waveEffect.animate(1.0-progress);
                        double fadeBrightness = 255.0 - ((runTime - 195471.0)  /15584.0 * 255.0);
                        if (fadeBrightness < 0.0) fadeBrightness=0.0;
                        if (fadeBrightness > 255.0) fadeBrightness=0.0;
                        compositor.scaleBrightness(pixels, width*height, (int) fadeBrightness);
                    }
 					applyWobble();
					present();
                }
	            // A state of 2 or 3 set by an event or an error during the run is left unchanged.
	            if (state == 1) {
					state = 0;
				}
				// Marks the run as over and disposes of the offscreen and window graphics contexts
				// created by createWindow.
				finished = true;
				offscreenGraphics.dispose();
				windowGraphics.dispose();
            return;
			}
            catch (Exception e) {
	            logError(e);
		        // The stage end and the elapsed time are printed to show where in the timeline the
		        // failure happened.
		        System.out.println("at effecttime:"+ (endtime -starttime));
		        System.out.println("current offset:"+ (System.currentTimeMillis() - starttime));
	        }
    }
	
		private final void applyWobble() {
        int width = size.width;
        int height = size.height;
		// Each time the run passes the next threshold, a new wobble starts and the index moves to
		// the following threshold.
		if ((System.currentTimeMillis() - runStartTime) >= wobbleThresholds[wobbleIndex]) {
			wobbleStartTime = System.currentTimeMillis();
			wobbleIndex++;
		}
		xshift = 0.0;
		// Until the first threshold, wobbleStartTime is 0, so the elapsed time is huge and xshift
		// stays 0.
		if ((System.currentTimeMillis()-wobbleStartTime) < offsetduration) {
			// Over the 500 ms duration this is 50*cos(t*pi/1000), falling from 50 to 0. At t = 250
			// it is about 35.4, which the cast below turns into 35.
			xshift = 50.0 * Math.cos ((((System.currentTimeMillis()-wobbleStartTime))*Math.PI)/(offsetduration *2));
		}
                    if (xshift > 0.0) {
						blurFilter.blendHorizontal(pixels,0,(int) xshift ,0,0,width-1,height-1,width);
                    }
		
	}
	/** 
	 * definition of timeframes & initilization stuff
	 */
	 private final void beginStage (int stageEnd) {
		 // If the stage's end has already passed, nothing changes, so stageDone keeps the true
		 // value left by the previous loop and the stage is skipped.
		 if (System.currentTimeMillis() < (starttime+stageEnd)) {
			 // After hideWindow sets finished, stageDone stays true, so every later stage is
			 // skipped and run ends.
			 if (finished == false ) stageDone = false;
			 endtime = starttime+stageEnd;
			 // The stage length is counted from the previous stage's end, not from the current
			 // time.
			 stagetime =  endtime-stagestarttime;
			 // The next ten calls to advanceProgress read the clock before switching to fixed
			 // steps.
			 roundsleft = 10;
			 stagestarttime = endtime;
		 }
	 }
	private final void updateProgress () {
		long ctime;
		if ((ctime =System.currentTimeMillis()) < endtime) {
			// This is the share of the stage already elapsed. For example, with stagetime 28859
			// and 14429.5 ms left, progress is 0.5.
			progress = (1.0-(endtime - ctime)/stagetime);
		}
		else {
			
			stageDone = true;
		}
	}
	/** controlled update for now & stay frames */
	public boolean stageDone = false;
	public double progressStep;
	public double stagetime;
	public int roundsleft;
	
	/**
	 * For the first ten frames, progress comes from the clock. progressStep is then set to a tenth
	 * of the progress reached, the average gain per frame. After that, progress grows by that step
	 * each frame until the clock passes endtime. For example, 0.02 after ten frames gives a step
	 * of 0.002.
	 */
	private final void advanceProgress () {
		if (roundsleft> 0) {
			roundsleft--;
			updateProgress();
			if (roundsleft == 0) progressStep = progress / 10.0;
		}
		else {
			if (System.currentTimeMillis() < endtime) {
				progress += progressStep;
			}
			else {
				stageDone = true;
			}
        }
	}

	public final void setBaseUrl (String url) {
        try {
			baseUrl = url;
			// The URL is built only to check the string. If it is malformed, the error is logged
			// and state becomes 3, but baseUrl keeps the value.
			new URL(baseUrl);
		}
		catch (Exception e) {
			logError(e);
        }
    }

    /**
     * basic component functions
     */
    public final boolean isHighResolution() {
		// Returns true only when the screen is wider than 640 pixels.
		return toolkit.getScreenSize().width > 640;
	}


	public final void createWindow(){
		
		// This tiny visible Frame serves as the owner that the Window constructor needs.
		setSize (1,1);
		setVisible (true);
		window = new Window (this);
		
		if (fullScreen) {
			 windowSize = toolkit.getScreenSize();
			 windowSize = new Dimension(windowSize.width,windowSize.height + 20);
		}
		if (fullScreen == false) windowSize = new Dimension(512,276);
		window.setSize(windowSize);
		window.setBackground(new Color (0,0,0));
		window.setVisible(true);
		window.toFront();
		windowGraphics = window.getGraphics();
		// For the windowed 512x276 size this gives (0, 10).
		origin = new Point ((windowSize.width - size.width) / 2,(windowSize.height - size.height) / 2);	
		int width = size.width;
		int height= size.height;
		offscreenImage = createImage(width,height);
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenGraphics.setColor(new Color (0,0,0));
		offscreenGraphics.fillRect(0,0,width,height);
	}
		
	public final void hideWindow () {
		setVisible(false);
		if (window != null) {
			window.setVisible(false);
		}
		finished = true;
	}
//implementing imageproducer
	public final void addConsumer(ImageConsumer c) { 
		consumer = c;
		// The hints declare that every frame arrives whole, top-down, in a single pass, which
		// matches how present sends the pixels.
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
		consumer.setDimensions(size.width , size.height);
		consumer.setColorModel(colorModel);
	}
	public final boolean isConsumer(ImageConsumer c) { return consumer == c; }
	public final void removeConsumer(ImageConsumer c) { }
	public final void startProduction(ImageConsumer c) { addConsumer(c); }
	public final void requestTopDownLeftRightResend(ImageConsumer c) {}
	public final void setStartTime(long startTime) {
		starttime = startTime;
	}
	public final void paint (Graphics g) {
	update (g);
	}
	public boolean fullScreen = true;
	public final synchronized void update(Graphics g) {
			if(offscreenGraphics != null) {
				// Counts frames and restarts both the count and the start time once more than 1000
				// ms have passed.
				if(fpsStart == 0L) fpsStart = System.currentTimeMillis();
				fpsCount++;
				long msDiff;
				
				msDiff = System.currentTimeMillis() - fpsStart;
				if (msDiff > 1000L) {
					fpsStart =  System.currentTimeMillis();
					fpsCount = 0;
				}
			}
			if(windowGraphics != null) {
				// Flushes pending drawing to the display before the offscreen image is copied to
				// the window.
				toolkit.sync();
				windowGraphics.drawImage(offscreenImage,origin.x,origin.y,this);
			}
			requestFocus();
	}
   
	private final void logError (Throwable e) {
	    // Errors are recorded as state 3, and the throwable is kept in error.
	    state = 3;
		error = e;
		e.printStackTrace();
	}
	final public boolean handleEvent(Event evt) {
		// A mouse release or a key press hides both windows, sets finished and state 2, and
		// returns false. A lost focus is taken back while the run is not finished. Every other
		// event returns true.
		if (evt.id == Event.MOUSE_UP) {
			hideWindow();
			state = 2;
			System.out.println("mouse pressed");
			return false;
		}
		if (evt.id == Event.KEY_PRESS) {
			hideWindow();
			state = 2;
			return false;
		}
		if (evt.id == Event.LOST_FOCUS) {
            if (finished == false){
			    requestFocus();
            }
			return false;
		}
		else {
			return true;
		}	
	}

}
