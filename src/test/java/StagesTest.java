import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Builds every scene from the shipped doom3.wad through IntroFrame.loadAssets, then renders one
 * frame of each stage with the calls IntroFrame.run makes at a moment inside that stage. Moments
 * are ms after the run's start, the base the scenes time their cameras and sprites against. The
 * stages run in the program's order, as they share IntroFrame's buffers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {
    static final int W = 512, H = 256;
    static IntroFrame f;

    @BeforeClass
    public static void loadAssets() {
        f = new IntroFrame();
        f.setBaseUrl(StagesTest.class.getResource("/doom3.wad").toString());
        f.initBuffers();
        f.loadAssets();
        assertNotEquals(3, f.state);
    }

    /** An image that fails to decode stops the scene's setup with the decoder's own error. */
    @Test
    public void brokenImageReportsItsCause() throws Exception {
        java.io.File wad = java.io.File.createTempFile("broken", ".wad");
        wad.deleteOnExit();
        WadInputStreamTest.writeWad(wad, new String[] {"images/l_klip1a.png"}, new byte[][] {"not a png".getBytes()});
        try {
            new SceneRenderer(new WadInputStream(wad.toURI().toURL().toString()));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Error: Wrong signature", e.getCause().getMessage());
        }
    }

    /** On a screen taller than their strip, stars that pass the bottom come back above the top. */
    @Test
    public void starsWrapAboveTheTopOfATallScreen() {
        StarField stars = new StarField(new int[512 * 1024], new Dimension(512, 1024));
        stars.offset[0] = stars.baseOffset[0] = 1025;
        stars.advance(0);
        assertTrue(stars.offset[0] + " after the wrap", stars.offset[0] <= 0);
    }

    /** The time base that puts now ms into the run. */
    static long at(long ms) {
        return System.currentTimeMillis() - ms;
    }

    /** The stage's progress at ms, for a stage running from start to end. */
    static double progress(long ms, long start, long end) {
        return (double) (ms - start) / (end - start);
    }

    /**
     * At least an eighth of the box where the model sits differs from the background in the
     * top-left corner, so the frame is neither blank nor uniform and the model shows there.
     */
    static void assertModelIn(int x0, int y0, int x1, int y1) {
        int drawn = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (f.pixels[y * W + x] != f.pixels[0]) drawn++;
        assertTrue(drawn + " of " + (x1 - x0) * (y1 - y0), drawn * 8 > (x1 - x0) * (y1 - y0));
    }

    @Test
    public void stage0SceneRenderer() {
        f.sceneRenderer.renderFrame(f.pixels, W, H, progress(12000, 0, 28859) * 200, at(12000));
        assertModelIn(224, 96, 288, 160);
    }

    @Test
    public void stage1TunnelEffect() {
        f.compositor.clear();
        f.tunnelEffect.render(f.pixels, W, H, progress(40000, 28859, 57683) * 800, at(40000));
        assertModelIn(224, 96, 288, 160);
    }

    @Test
    public void stage2RollerCoasterScene() {
        f.starField.setTint(new Color(40, 40, 40));
        f.starField.scrollSpeed = 600.0;
        double progress = progress(70000, 57683, 83000);
        f.compositor.clear();
        f.rollerCoasterScene.render(f.pixels, W, H, progress * 600, at(70000));
        f.starField.advance(progress);
        assertModelIn(224, 96, 288, 160);
    }

    /** The sphere's faces that turn to the camera let the overlay through: it shows as a ring. */
    @Test
    public void stage3GeoSphereDemo() {
        f.geoSphereDemo.render(f.pixels, W, H, progress(95000, 83000, 112289) * 500, at(95000));
        assertModelIn(64, 96, 128, 256);
    }

    @Test
    public void stage4RenderScene() {
        f.compositor.clear();
        f.renderScene.renderFrame(f.pixels, W, H, progress(136000, 112289, 143982) * 500, at(136000));
        f.pixelFader.fade(0.25 + (136000 - 134217) / 9765.0 * 0.75);
        assertModelIn(224, 96, 288, 160);
    }

    @Test
    public void stage5FokusScene() {
        f.compositor.clear();
        f.fokusScene.renderFrame(f.pixels, W, H, progress(158000, 143982, 169581) * 250, at(158000));
        assertModelIn(224, 96, 288, 160);
    }

    /** The sprite covers the centre, so the model is looked for right of it. */
    @Test
    public void stage6PhoneDemo() {
        f.compositor.clear();
        f.phoneDemo.render(f.pixels, W, H, progress(190000, 169581, 211055) * 2000, at(190000));
        int under = f.pixels[128 * W + 256];
        f.compositor.blendSprite(f.phoneSprite.pixels, 255, f.phoneSprite.size, new Point(166, 38));
        assertNotEquals(under, f.pixels[128 * W + 256]);
        assertModelIn(344, 96, 392, 144);
    }
}
