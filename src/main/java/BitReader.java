/*
 * Reads MSB-first bit fields from a byte stream through two buffers: a header buffer loaded whole
 * by readHeaderBytes, and a 4096-byte ring window filled by fillWindow and consumed by the window
 * readers. Bytes are held in shorts, and each read joins four bytes big-endian, so a field of up
 * to 25 bits can start at any bit offset.
 */
import java.io.IOException;
import java.io.InputStream;

public class BitReader
{
	public InputStream input;
	public short[] window;
	public short[] headBuffer;
	public int headBitOffset;
	public int windowBitPos;
	public int windowWritePos;
	
	public BitReader(InputStream input)
	{
		this.input = input;
		// 6144 = the 4096-byte ring plus a 2048-byte spill area, so a single fillWindow call must
		// keep windowWritePos + bytes within 6144.
		this.window = new short[6144];
		this.headBuffer = new short[36];
	}
	
	public final void readHeaderBytes(int bytes)
		throws IOException
	{
		for (int i = 0; i < bytes; i++)
		{
			int b = input.read();
			headBuffer[i] = (short) b;
		}

		headBitOffset = 0;
	}
	
	public final void fillWindow(int bytes)
		throws IOException
	{
		for (int i = 0; i < bytes; i++)
			window[windowWritePos + i] = (short) input.read();
		// Bytes written past index 4096 are copied back to the start, which makes the window a
		// ring. They also stay in the spill area, so a four-byte read near index 4095 still finds
		// the right data without wrapping.
		if (windowWritePos + bytes >= 4096)
		{
			int wrapped = windowWritePos + bytes - 4096;
			System.arraycopy(window, 4096, window, 0, wrapped);
			windowWritePos = wrapped;
		}
		else
			windowWritePos += bytes;
	}
	
	public final int readHeaderBits(int bits)
	{
		int byteIndex = headBitOffset >>> 3;
		// For example, at offset 3 with bits 5, the left shift drops the three consumed bits and
		// >>> 27 keeps the next five.
		int value = (((headBuffer[byteIndex] << 8) + headBuffer[byteIndex + 1] << 8) + headBuffer[byteIndex + 2] << 8) + headBuffer[byteIndex + 3] << (headBitOffset & 0x07) >>> 32 - bits;
		headBitOffset += bits;
		return value;
	}
	
	public final int readWindowBits(int bits)
	{
		// Java takes shift counts modulo 32, so bits 0 would shift by 0 and return the whole word.
		// This guard returns 0 instead.
		if (bits > 0)
		{
			int byteIndex = windowBitPos >>> 3;
			int value = (((window[byteIndex] << 8) + window[byteIndex + 1] << 8) + window[byteIndex + 2] << 8) + window[byteIndex + 3] << (windowBitPos & 0x07) >>> 32 - bits;
			windowBitPos += bits;
			// The position wraps at 32768 bits, the size of the 4096-byte ring.
			windowBitPos &= 4096 * 8 - 1;
			return value;
		}
		return 0;
	}

	public final int peekWindowBits(int bits)
	{
		int byteIndex = windowBitPos >>> 3;
		bits = (((window[byteIndex] << 8) + window[byteIndex + 1] << 8) + window[byteIndex + 2] << 8) + window[byteIndex + 3] << (windowBitPos & 0x07) >>> 32 - bits;
		return bits;
	}
	
	public final void skipWindowBits(int bits)
	{
		windowBitPos += bits;
		windowBitPos &= 4096 * 8 - 1;
	}
	
	public final void skipCrc()
		throws IOException
	{
			readHeaderBytes(2);
			readHeaderBits(16);
	}
}
