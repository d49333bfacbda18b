import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import org.junit.Test;

public class LineDrawerTest {
    /** A thick line whose side is exactly level fills only the rectangle around the line. */
    @Test
    public void levelThickLineStaysInItsRectangle() {
        int[] pixels = new int[512 * 256];
        LineDrawer.drawThickLine(449.66, 127.9985, 459.53, 127.9985, 1.0, Color.WHITE, pixels, new Dimension(512, 256));
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 512; x++)
                if (pixels[y * 512 + x] != 0) assertTrue(x + "," + y, x >= 449 && x <= 460 && y >= 127 && y <= 129);
        assertNotEquals(0, pixels[128 * 512 + 454]);
    }
}
