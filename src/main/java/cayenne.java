/*
 * Shows a text log on an offscreen buffer while it builds an IntroFrame renderer and an
 * AudioPlaybackTask from a data file beside the code base. It then starts both on their own
 * threads with one shared start time, and polls their state codes until they finish, fail or are
 * aborted. After that it cleans up. The host calls init first, which sets up the buffer and the
 * data path, then start, which runs run() on a new main thread. When run as an application, main
 * does this inside a Frame.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/** This class inherits Applet: you can run this program from a webbrowser (with Applet-capability). */

public class cayenne extends Applet implements Runnable 
{
	/**
	 * When false, MP3 loading and starting the sound thread are skipped, while the video still
	 * loads and runs.
	 */
	public boolean 			running = true;

	/**
	 * Also used as the Frame size in main and as the size of the offscreen buffer.
	 */
	public Dimension			canvasSize = new Dimension(512,288);	// video-screen size: width/height
	public Image 				offscreenImage;						// offscreen-bitmap for double-buffering
	public Graphics			offscreenGraphics;
	public Dimension 			offscreenImageSize;
	/**
	 * Number of log lines drawn so far; each line moves the next one down by 15 pixels.
	 */
	public int 				lineCount;
	public Thread 				mainThread;
	public Thread 				videoThread;
	public Thread 				soundThread;
	public AudioPlaybackTask 	audioTask;
	public IntroFrame 			videoRenderer;
	public String 				wadPath;



	public final void init()
	{
		initGraphics();
		wadPath = getCodeBase().toString() + "doom3.wad"; // the datafile contains all the graphics and sound-samples
	}

	public final void start()
	{
		// Stops any earlier loader thread first, so only one run() works on the shared fields at a
		// time.
		if(mainThread != null) { mainThread.stop(); }
		mainThread = new Thread(this);
		mainThread.setPriority(Thread.MAX_PRIORITY);
		mainThread.start();
	}

	public final void run()
	{
		try {
			Runtime r = Runtime.getRuntime();
			long memoryAtBegin = r.totalMemory() - r.freeMemory();

			if(System.getProperty("java.version").startsWith("1.0")) {
				printError("java 1.1 NOT found!");
				abort();
			}

			printInfo("initializing graphics-system...");
			videoRenderer = new IntroFrame();
			if(videoRenderer.isHighResolution()) {
				printWarning("os-surface resolution too high (640x480 recommended)");
			}
			// Threads are built only when null; shutdown resets them to null, so each new run gets
			// fresh threads.
			if(videoThread == null) { videoThread = new Thread(videoRenderer); videoThread.setPriority(Thread.MIN_PRIORITY); }
			videoRenderer.setBaseUrl(wadPath);
			videoRenderer.initBuffers();

			printInfo("loading graphics...");
			videoRenderer.loadAssets();

			printInfo("initializing sound-system...");
			audioTask = new AudioPlaybackTask();
			// The sound thread gets the highest priority and the video thread the lowest, so the
			// scheduler favors audio over rendering.
			if(soundThread == null) { soundThread = new Thread(audioTask); soundThread.setPriority(Thread.MAX_PRIORITY); }
			audioTask.baseUrl = wadPath;

			printInfo("loading mp3...");
			if (running) audioTask.loadMusic();

			System.gc();

			// state 3: failed
			boolean success = (videoRenderer.state != 3) & (audioTask.state != 3);
			// Both components must be out of state 3; the non-short-circuit & evaluates both
			// states.
			if(success) {
				videoRenderer.createWindow();

				// One timestamp goes to both sides so audio and video measure time from the same
				// instant.
				long startTime = System.currentTimeMillis();
				audioTask.startTime = startTime;
				videoRenderer.setStartTime(startTime);

				if (running) soundThread.start();  // MP3
				videoThread.start();
			} else { printError("init failed"); }

			Runtime r2 = Runtime.getRuntime();
			long memoryAtCheckpoint = r2.totalMemory() - r2.freeMemory();

			// Data is loaded and initialized.
			Thread.sleep(1000);

			// Main loop. Sleep until fail or finished (state 1: running, 2: user abort, 3: failed)
			boolean finished = !success;
			while(!finished) { finished = (videoRenderer.state != 1) & (audioTask.state != 1) | (videoRenderer.state == 3) | (videoRenderer.state == 2) | (audioTask.state == 3);
				// Checks every 500 ms. The condition above ends the loop when neither side is in
				// state 1, or when video is in state 2 or 3, or audio is in state 3. For example,
				// video 1 and audio 2 keeps looping, while audio 3 ends it at once.
				Thread.sleep(500);
			}

			Runtime r3 = Runtime.getRuntime();
			// Heap growth since the post-load checkpoint; it is printed below as "leaked".
			long memoryInUse = (r3.totalMemory() - r3.freeMemory()) - memoryAtCheckpoint;

			// Only the first matching case is handled, with video failure checked before audio
			// failure and user abort.
			if(videoRenderer.state == 3) { 
				reportFailures();
				audioTask.stopPlayback();
				shutdown(); 
			} else if(audioTask.state == 3) { 
				reportFailures();
				shutdown(); 
			} else if(videoRenderer.state == 2) { 
				printWarning("user abort");
				audioTask.stopPlayback();
				shutdown(); 
			}

			// Heap growth during loading, from the start of run to the checkpoint.
			long memoryUsed = memoryAtCheckpoint - memoryAtBegin;
			System.out.println("Memory used: " + memoryUsed + " bytes = " + memoryUsed / 1024
					+ " kb, leaked " + memoryInUse / 1024 + " kb.");

			shutdown();

			printInfo("done");
			System.gc();
		} catch(Exception e) { reportException(e); }

		try {
			// In its own try so it also runs after the first block threw; the JVM exits only on
			// user abort (state 2).
			if (videoRenderer.state == 2) System.exit(0);
		} catch (Exception e) { System.out.println("System.exit(0) failed"); }
	}

	public final void shutdown()
	{
		try {

			// Null checks are needed because stop() or abort() can call this before run() has
			// created these objects.
			if(videoRenderer != null) {
				videoRenderer.hideWindow();
				if(videoThread != null) { videoThread.stop(); }
			}
			if(audioTask != null) {
				audioTask.stopPlayback();
				if(soundThread != null) { soundThread.stop(); }
			}
			// Clearing the fields lets a later start() and run() build new threads.
			videoThread = null; soundThread = null; mainThread =null;
		} catch (Exception e) { System.out.println("close() failed"); }
	}

	// called when the html-page is left; a loader still running is stopped too
	public final void stop() { if(mainThread != null) { mainThread.stop(); } shutdown();	}

	// called when run as java-application: hosts the applet in a Frame, as a browser would
	public static void main(String args[]) throws Exception
	{
		final cayenne applet = new cayenne();
		// Resolves to the directory holding the class file, so wadPath points next to it.
		final URL codeBase = new URL(cayenne.class.getResource("cayenne.class"), "./");
		final Frame frame = new Frame("Cayenne Demo System");
		frame.add(applet);
		frame.setSize(applet.canvasSize);
		frame.setVisible(true);	// createImage in init needs the peer
		// Minimal stub: supplies the code base, returns null for parameters and the context, and
		// ignores resize requests.
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		frame.addWindowListener(new WindowAdapter() {
			// Closing the window stops the loader and playback before ending the JVM.
			public void windowClosing(WindowEvent e) { applet.stop(); System.exit(0); }
		});
		applet.init();
		applet.start();
	}

	//  ----------------  graphics-routines (bufferedgraphics - double-buffering) --------------------

	// draws black background, prepares bitmaps for drawing

	private final void initGraphics()
	{
		int width = canvasSize.width;
		int height = canvasSize.height;

		lineCount = 0;


		// Resize offscreen-bitmap & set properties
		if(offscreenGraphics == null || width != offscreenImageSize.width || height != offscreenImageSize.height) {
			// The buffer is recreated only when none exists or its size differs from canvasSize;
			// the stored size is the canvasSize object itself.
			offscreenImageSize = canvasSize;
			offscreenImage = createImage(width,height);
			offscreenGraphics = offscreenImage.getGraphics(); 
		}

		this.setBackground(new Color(0,0,0)); // BLACK 

		// clear screen to background-color
		offscreenGraphics.setColor(new Color(0,0,0)); // BLACK
		offscreenGraphics.fillRect(0,0,width,height);

		offscreenGraphics.setColor(new Color(0,0,0)); // BLACK
		offscreenGraphics.setColor(new Color(255,255,255)); // WHITE: text-color
		offscreenGraphics.setFont(new Font("Times New Roman",Font.PLAIN,13));
	}

	private final void printInfo(String text)
	{
		int y = 18+lineCount*15;
		offscreenGraphics.setColor(new Color(255,255,255)); // WHITE
		drawLine(text,y);
	}

	private final void drawLine(String text, int y)
	{
		y = y + 18;
		// Counting here makes every print method advance the log.
		lineCount++;					// take next line
		offscreenGraphics.drawString(text,25,y);
		// Asks AWT to call update, which copies the whole offscreen image to the screen.
		repaint();
	}

	private final void printError(String text)
	{
		offscreenGraphics.setColor(new Color(200,200,200)); // GREY
		drawLine(text,18+lineCount*15);
	}

	private final void printWarning(String text)
	{
		int y = 18+lineCount*15;
		offscreenGraphics.setColor(new Color(200,200,200)); // GREY
		drawLine(text,y);
	}

	private final void abort() { shutdown(); }

	private final void reportException(Throwable e)
	{
		e.printStackTrace(); 
		printError("exception:" + e);
		abort();
	}

	private final void reportFailures()
	{
		if(videoRenderer.state == 3) { reportException(videoRenderer.error); }
		// The null check covers the case where video fails before the audio task has been created.
		if(audioTask != null) { if(audioTask.state == 3) { reportException(audioTask.error); } }
	}

	/**
	 * Routing paint through update means both paths only blit the buffer, without clearing the
	 * screen first.
	 */
	public final void paint(Graphics g)  { update(g); }     // Double-buffering

	// graphic-update all together at once (after calls to e.g. drawLine)

	public final void update(Graphics g)   { g.drawImage(offscreenImage,0,0,this); }


}
