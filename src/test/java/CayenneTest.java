/*
 * Tests the demo started through cayenne.main: the loading screen's text lines, stop() ending the
 * video, sound and streaming threads, stop() during loading, and a key press ending the run. Most
 * tests wait on real threads with timeouts, so they need a display and take seconds.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.security.Permission;
import org.junit.Test;

/** The demo as `java cayenne` starts it: loading screen, key-press abort, and stop(). */
public class CayenneTest {

    /** Runs cayenne.main and returns its applet once the demo window is playing. */
    static cayenne startDemo() throws Exception {
        // main opens its own window, so the applet is found by scanning every frame for one whose
        // first component is a cayenne.
        cayenne.main(new String[0]);
        cayenne applet = null;
        for (Frame f : Frame.getFrames())
            if (f.getComponentCount() > 0 && f.getComponent(0) instanceof cayenne) applet = (cayenne) f.getComponent(0);
        // Polls every 100 ms for up to 120000 ms (two minutes) until videoRenderer reaches state 1
        // and the sound thread is running.
        long until = System.currentTimeMillis() + 120000;
        while (applet.videoRenderer == null || applet.videoRenderer.state != 1 || applet.soundThread == null || !applet.soundThread.isAlive()) {
            assertTrue("demo did not start", System.currentTimeMillis() < until);
            Thread.sleep(100);
        }
        return applet;
    }

    @Test
    public void loadingScreenShowsItsLines() throws Exception {
        cayenne applet = startDemo();
        try {
            // A screen wider than 640 pixels is expected to give 5 lines, any other width 4.
            int lines = Toolkit.getDefaultToolkit().getScreenSize().width > 640 ? 5 : 4;
            assertEquals(lines, applet.lineCount);
            PixelGrabber grab = new PixelGrabber(applet.offscreenImage, 0, 0, 512, 288, true);
            grab.grabPixels();
            int[] px = (int[]) grab.getPixels();
            for (int line = 0; line < lines; line++) {
                boolean text = false;
                for (int y = 36 + 15 * line - 9; y <= 36 + 15 * line; y++)
                    for (int x = 25; x < 200; x++) text |= (px[y * 512 + x] & 0xffffff) != 0;
                assertTrue("line " + line + " drawn", text);
            }
        } finally {
            // Stopping in finally keeps the demo's threads from outliving a failed assertion.
            applet.stop();
        }
    }

    @Test
    public void stopEndsVideoAndMusic() throws Exception {
        cayenne applet = startDemo();
        Thread video = applet.videoThread, sound = applet.soundThread, streamer = applet.audioTask.streamer;
        applet.stop();
        for (Thread t : new Thread[] {video, sound, streamer}) t.join(5000);
        assertFalse(video.isAlive());
        assertFalse(sound.isAlive());
        assertFalse(streamer.isAlive());
    }

    /** Leaving while the data still loads ends the loader, so no window opens later. */
    @Test
    public void stopWhileLoadingEndsTheLoader() throws Exception {
        cayenne.main(new String[0]);
        cayenne applet = null;
        for (Frame f : Frame.getFrames())
            if (f.getComponentCount() > 0 && f.getComponent(0) instanceof cayenne) applet = (cayenne) f.getComponent(0);
        // The loader thread is taken right after main returns, without waiting for startup, so
        // stop() lands while data still loads.
        Thread loader = applet.mainThread;
        applet.stop();
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void keyPressAbortsTheRun() throws Exception {
        final int[] exit = {-1};
        SecurityManager none = System.getSecurityManager();
        // checkExit records the status and throws, so System.exit cannot end the test JVM. The
        // empty checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
        });
        try {
            cayenne applet = startDemo();
            Thread main = applet.mainThread, streamer = applet.audioTask.streamer;
            IntroFrame window = applet.videoRenderer;
            window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
            main.join(10000);
            streamer.join(5000);
            // After the key press, state 2, a hidden window, a dead streamer and exit status 0 are
            // expected.
            assertEquals(2, window.state);
            assertFalse(window.window.isVisible());
            assertFalse(streamer.isAlive());
            assertEquals(0, exit[0]);
        } finally {
            // Restores the previous manager even when an assertion fails.
            System.setSecurityManager(none);
        }
    }
}
