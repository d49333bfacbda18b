import static org.junit.Assert.*;

import org.junit.Test;

public class BlurFilterTest {
    /** The wobble as IntroFrame applies it: each row but the last smears right, trailing off. */
    @Test
    public void wobbleSmearsEachRowToTheRight() {
        int[] pixels = new int[512 * 256];
        for (int y = 0; y < 256; y++) pixels[y * 512] = 0xffffff;
        new BlurFilter().blendHorizontal(pixels, 0, 4, 0, 0, 511, 255, 512);
        assertEquals(0xcccccc, pixels[100 * 512 + 1]);
        assertEquals(0xa3a3a3, pixels[100 * 512 + 2]);
        assertEquals(0x828282, pixels[100 * 512 + 3]);
        assertEquals(0, pixels[255 * 512 + 1]);
    }
}
