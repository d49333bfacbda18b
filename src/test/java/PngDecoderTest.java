/*
 * Assembles a 2x2 palette PNG in memory, with real CRCs and a deflated pixel stream. It decodes
 * the image through a stream that yields one byte per bulk read, so the decoder has to keep
 * reading until each chunk is complete.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.junit.Test;

public class PngDecoderTest {
    static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        // The layout is length, type, data and a CRC-32 over type and data only, all big-endian,
        // which is ByteBuffer's default order.
        return ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue()).array();
    }

    /** A stream that hands out at most one byte a call, as a slow network stream may. */
    static class Trickle extends FilterInputStream {
        Trickle(byte[] b) { super(new ByteArrayInputStream(b)); }
        /**
         * FilterInputStream.read(byte[]) also lands here, so every bulk read is capped at one
         * byte.
         */
        public int read(byte[] b, int off, int len) throws java.io.IOException { return super.read(b, off, Math.min(len, 1)); }
    }

    /** A palette image with an ancillary chunk, delivered a byte at a time, decodes whole. */
    @Test
    public void decodesFromAStreamThatDeliversInPieces() throws Exception {
        Deflater deflater = new Deflater();
        // Each row is filter byte 0 and two palette indices: row 0 is 0, 1 and row 1 is 2, 1,
        // which gives red, green, blue, green.
        deflater.setInput(new byte[] {0, 0, 1, 0, 2, 1});
        deflater.finish();
        byte[] idat = new byte[64];
        idat = java.util.Arrays.copyOf(idat, deflater.deflate(idat));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(PngDecoder.PNG_SIGNATURE);
        png.writeBytes(chunk("IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put(new byte[] {8, 3, 0, 0, 0}).array()));
        png.writeBytes(chunk("PLTE", new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255}));
        png.writeBytes(chunk("tEXt", "Comment\0placeholder".getBytes()));
        png.writeBytes(chunk("IDAT", idat));
        png.writeBytes(chunk("IEND", new byte[0]));

        PngDecoder decoder = new PngDecoder(new Trickle(png.toByteArray()));

        assertArrayEquals(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xff00ff00}, decoder.getPixels());
    }
}
