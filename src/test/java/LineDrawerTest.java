import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import org.junit.Test;

public class LineDrawerTest {
    /** Fills a thick line into a cleared frame and checks every lit pixel lies in the box x0..x1, y0..y1. */
    static int[] drawInBox(double x1, double y1, double x2, double y2, double thickness, int x0, int y0, int xe, int ye) {
        int[] pixels = new int[512 * 256];
        LineDrawer.drawThickLine(x1, y1, x2, y2, thickness, Color.WHITE, pixels, new Dimension(512, 256));
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 512; x++)
                if (pixels[y * 512 + x] != 0) assertTrue(x + "," + y, x >= x0 && x <= xe && y >= y0 && y <= ye);
        return pixels;
    }

    /** A thick line whose side is exactly level or upright fills only the rectangle around the line. */
    @Test
    public void levelAndUprightThickLinesStayInTheirRectangles() {
        assertNotEquals(0, drawInBox(449.66, 127.9985, 459.53, 127.9985, 1.0, 449, 127, 460, 129)[128 * 512 + 454]);
        assertNotEquals(0, drawInBox(50, 10, 50, 90, 4, 47, 9, 53, 91)[50 * 512 + 50]);
    }
}
