import java.io.IOException;
import java.io.InputStream;

/**
 * Reads header fields from a small buffer and main data from a 4096-byte circular window.
 */
public class BitReader
{
	public InputStream input;
	public short[] ring_buffer;
	public short[] headBuffer;
	public int headBitOffset;
	public int windowBitPos;
	public int windowWritePos;
	
	public BitReader(InputStream input)
	{
		this.input = input;
		this.ring_buffer = new short[6144];
		// readHeaderBits touches up to 3 bytes past the current one; 32 side info bytes need index
		// 34, within 36.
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
	
	/**
	 * Writes land past 4096 and are then copied to the start, e.g. pos 4000 plus 200 bytes copies
	 * 104 bytes and leaves pos at 104. pos + bytes must stay at or below 6144.
	 */
	public final void fillWindow(int bytes)
		throws IOException
	{
		for (int i = 0; i < bytes; i++)
			ring_buffer[windowWritePos + i] = (short) input.read();
		if (windowWritePos + bytes >= 4096)
		{
			int bytes_in_window = windowWritePos + bytes - 4096;
			System.arraycopy(ring_buffer, 4096, ring_buffer, 0, bytes_in_window);
			windowWritePos = bytes_in_window;
		}
		else
			windowWritePos += bytes;
	}
	
	public final int readHeaderBits(int bits)
	{
		int bitv = headBitOffset >>> 3;
		// Packs four bytes big-endian, drops bits already used, then keeps the top `bits`; offset
		// up to 7 plus bits must fit 32, so at most 25 bits per call.
		int value = (((headBuffer[bitv] << 8) + headBuffer[bitv + 1] << 8) + headBuffer[bitv + 2] << 8) + headBuffer[bitv + 3] << (headBitOffset & 0x07) >>> 32 - bits;
		headBitOffset += bits;
		return value;
	}
	
	public final int readWindowBits(int bits)
	{
		// A shift of 32 is taken modulo 32 in Java, so bits = 0 would return the whole word; it
		// returns 0 here instead.
		if (bits > 0)
		{
			int bitv = windowBitPos >>> 3;
			int value = (((ring_buffer[bitv] << 8) + ring_buffer[bitv + 1] << 8) + ring_buffer[bitv + 2] << 8) + ring_buffer[bitv + 3] << (windowBitPos & 0x07) >>> 32 - bits;
			windowBitPos += bits;
			// Wraps the position at 32768 bits, the 4096-byte window.
			windowBitPos &= 4096 * 8 - 1;
			return value;
		}
		return 0;
	}

	public final int peekWindowBits(int bits)
	{
		int bitv = windowBitPos >>> 3;
		bits = (((ring_buffer[bitv] << 8) + ring_buffer[bitv + 1] << 8) + ring_buffer[bitv + 2] << 8) + ring_buffer[bitv + 3] << (windowBitPos & 0x07) >>> 32 - bits;
		return bits;
	}
	
	public final void skipWindowBits(int bits)
	{
		windowBitPos += bits;
		windowBitPos &= 4096 * 8 - 1;
	}
	
	/**
	 * Consumes two bytes and drops their value.
	 */
	public final void readSyncWord()
		throws IOException
	{
			readHeaderBytes(2);
			readHeaderBits(16);
	}
}
