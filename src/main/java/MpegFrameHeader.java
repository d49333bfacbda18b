import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** MpegFrameHeader Gets information from the header of the current frame */
public final class MpegFrameHeader {
	public int mpegVersion;
	public int layer;
	public int protectionAbsent;
	public int bitrateIndex;
	public int samplingIndex;
	public int padding;
	public int channelMode;
	public int modeExtension;
	public int bitrate;
	public int sampleRate;

	public static short BITRATE_TABLE[][][] = {
			// MPEG Version 2 (version bit 0)
			{
				// Layer I (Layer Index 0)
				{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},

				// Layer II (Layer Index 1)
				{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},

				// Layer III (Layer Index 2)
				{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
			},

			// MPEG Version 1 (version bit 1)
			{
				// Layer I (Layer Index 0)
				{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},

				// Layer II (Layer Index 1)
				{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},

				// Layer III (Layer Index 2)
				{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
			}
	};

	public static final int SAMPLE_RATE_TABLE[][] = {
			{22050, 24000, 16000},
			{44100, 48000, 32000}
	};

	/**
	 *	Reads the MPEG BitStream and assigns values to all its
	 *	fields.
	 *
	 *	@param bitReader object containing BitStream to be read
	 *
	 * @throws java.io.IOException if end of file is reached
* @throws java.io.UnsupportedEncodingException if the stream is MPEG 2.5 or the header is invalid
 */
	public final void readHeader(BitReader bitReader) throws UnsupportedEncodingException, IOException {

		// The reads below total exactly 32 bits, the four bytes loaded here; adding or dropping a
		// read shifts every later field.
		bitReader.readHeaderBytes(4);

		int frameSyncWord = bitReader.readHeaderBits(12);

		// Only 0xFFF continues; 0xFFE is rejected as MPEG 2.5, 0xFEF ends with EOFException and
		// anything else is an invalid header.
		if (frameSyncWord != 0xFFF) {
			if (frameSyncWord == 0xFFE)
				throw new UnsupportedEncodingException("MPEG 2.5 not supported. I'm working on it.");
			else if(frameSyncWord!=0xFEF)
				throw new UnsupportedEncodingException("Invalid header !!");
			else
				throw new EOFException("End of file reached");
		}

		mpegVersion = bitReader.readHeaderBits(1);
		layer = bitReader.readHeaderBits(2);
		protectionAbsent = bitReader.readHeaderBits(1);
		bitrateIndex = bitReader.readHeaderBits(4);
		samplingIndex = bitReader.readHeaderBits(2);
		padding = bitReader.readHeaderBits(1);
		bitReader.readHeaderBits(1);  // 'Private Bit'
		channelMode = bitReader.readHeaderBits(2);
		modeExtension = bitReader.readHeaderBits(2);
		// In channel mode 0 the extension bits are cleared, so later code sees zero there.
		if(channelMode == 0)
			modeExtension = 0;
		// copyright, original and emphasis bits
		bitReader.readHeaderBits(1);
		bitReader.readHeaderBits(1);
		bitReader.readHeaderBits(2);

		// If protectionBit==0 then there is a CRC after the Header
		if (protectionAbsent ==0)
			bitReader.skipCrc();

		// Layer bits 3, 2, 1 mean Layer I, II, III, so 3 - layer picks rows 0 to 2; MPEG 1 Layer
		// III index 9 gives 128 kbps.
		bitrate = BITRATE_TABLE[mpegVersion][3 - layer][bitrateIndex];

		// Version bit 1 with index 0 gives 44100 Hz; the same index under version 0 gives 22050.
		sampleRate = SAMPLE_RATE_TABLE[mpegVersion][samplingIndex];
	}
}
