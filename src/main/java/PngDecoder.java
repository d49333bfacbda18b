/*
 * Decodes a PNG image, entirely inside the constructor, into an array of ARGB ints in row-major
 * order. The constructor checks the signature and header, then loops over chunks and dispatches by
 * type until the end chunk. Before each chunk's type bytes the loop resets a shared CRC32, which
 * each handler completes and compares. Image data is inflated through an IdatInputStream that
 * shares this object's length, type, CRC and flag fields. Rows are unfiltered using two swapped
 * row arrays, unpacked into samples and converted by toArgb.
 */
import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

public final class PngDecoder {
	
	// option bits: 0x80 enables gAMA handling, 0x400 enables tRNS handling
	public int decodeFlags = 1167;

	public DataInputStream input;
	public CRC32 crc = new CRC32();
	public int chunkLength;
	public int chunkType;
	/**
	 * Stored CRC of the current chunk, kept unsigned in a long so that it compares directly with
	 * CRC32.getValue().
	 */
	public long chunkCrc;
	/**
	 * Types of handled chunks in arrival order, searched linearly by hasChunkType.
	 */
	public Vector chunkTypes = new Vector();
	public boolean seenPalette;
	public boolean seenIdat;
	/**
	 * Once set, a later image-data chunk goes to readImageData instead of being skipped.
	 */
	public boolean seenChunkAfterIdat;
	public boolean hasTransparency;
	public int width;
	public int height;
	public int bitDepth;
	public int colorType;
	public int interlaceMethod;
	public int samplesPerPixel = 1;
	public Inflater inflater = new Inflater();
	public IdatInputStream idatStream;
	public byte[] buffer = new byte[8192];
	public byte[] rowBuffer;
	public byte[] palette;
	public int[] gammaTable = new int[256];
	public int[] pixels;
	/**
	 * For palette images, the alpha for each palette index. For gray and truecolor images, the
	 * transparent sample values, held in the first slots.
	 */
	public int[] paletteAlpha = new int[256];
	public int[] currentRow;
	/**
	 * Unfiltered bytes of the row above; filters 2, 3 and 4 read it.
	 */
	public int[] previousRow;
	public int[] samples;
	public int gamma = 45000;

	/**
	 * Chunk type codes as big-endian ints. Index 0 is checked as the header type, 2 is image data,
	 * 3 ends the chunk loop, and 7 equals the case value handled by readGamma.
	 */
	public static final int[] CHUNK_TYPES = {
		0x49484452, 0x504c5445, 0x49444154, 0x49454e44,
		0x624b4744, 0x73424954, 0x6348524d, 0x67414d41,
		0x68495354, 0x70485973, 0x74524e53, 0x74494d45,
		0x74455874, 0x7a545874
	};

	public static final byte[] PNG_SIGNATURE = {
		-119, 80, 78, 71, 13, 10, 26, 10
	};
	
	/**
	 * When this returns, pixels is filled; otherwise an IOException is thrown. After the 4-byte
	 * length, which must be 13, 21 bytes are read in one go: type at 0-3, width at 4-7, height at
	 * 8-11, bit depth, color type and interlace at 12, 13 and 16, and the CRC at 17-20.
	 */
	public PngDecoder(InputStream in) throws IOException {
		input = new DataInputStream(in);
		input.readFully(buffer, 0, 8);
		for(int n = 0 ; n < 8 ; n++) {
        if(buffer[n] != PNG_SIGNATURE[n]) throw new IOException("Error: Wrong signature");
		}
		if(readUnsignedInt() != 13 ) throw new IOException("Error: Invalid IHDR chunk");
		
		input.readFully(buffer, 0, 21);
		
		chunkCrc = 0xffffffffL & readIntAt(buffer, 17);
		// The CRC covers the type and data, bytes 0 to 16, but not the length.
		crc.update(buffer, 0, 17);
		chunkType = readIntAt(buffer, 0);
		if(chunkType != CHUNK_TYPES[0] || chunkCrc != crc.getValue()) throw new IOException("Error: Invalid IHDR chunk");
		
		width = readIntAt(buffer, 4);
		height = readIntAt(buffer, 8);
		bitDepth = 255 & buffer[12];
		colorType = 255 & buffer[13];
		interlaceMethod = 255 & buffer[16];
		
		// Color types 2, 4 and 6 carry 3, 2 and 4 samples per pixel; types 0 and 3 keep 1.
		if(colorType == 2)
			samplesPerPixel = 3;
		
		if(colorType == 4)
			samplesPerPixel = 2;
		
		if(colorType == 6)
			samplesPerPixel = 4;
		
		samples = new int[samplesPerPixel];
		
		
		// Palette entries default to opaque, so indices not covered by a transparency chunk stay
		// at 255.
		if(colorType == 3) {
				
			for(int k = 0; k < 256; k++)
				paletteAlpha[k] = 255;

		}
		
		// The CRC restarts with the 4 type bytes, so each handler only adds the data before it
		// compares.
		do {

			chunkLength = readUnsignedInt();
			crc.reset();
			input.readFully(buffer, 0, 4);
			crc.update(buffer, 0, 4);
			chunkType = readIntAt(buffer, 0);
			if(seenIdat && chunkType != CHUNK_TYPES[2])
				seenChunkAfterIdat = true;
			switch(chunkType) {
				case 1347179589: readPalette();
				break;
				case 1732332865: readGamma();
				break;
				case 1951551059: readTransparency();
				break;
				case 1229209940: //image data IDAT
					// Image-data chunks directly after the decoded ones are left over once all
					// rows are built, so they are only CRC-checked and skipped.
					if(seenIdat && !seenChunkAfterIdat)
						skipChunk();
					else {
						// If no chunk of the readGamma type was recorded, or bit 0x80 is clear,
						// the table is built here before any row needs it.
						if(!hasChunkType(CHUNK_TYPES[7]) || (decodeFlags & 0x80) == 0)
							buildGammaTable();
						readImageData();
					}
					break;
				case 1229278788: //Image Trailer IEND
					readEnd();
				break;
				default: skipUnknownChunk();
			}
		} while(chunkType != CHUNK_TYPES[3]);
	}


	
	/**
	 * Accepts a single palette that must come before image data. toArgb reads it as three bytes
	 * per index.
	 */
	private final void readPalette() throws IOException {
		if(seenIdat || seenPalette) {
			throw new IOException("Error: PLTE order");
		} 

			seenPalette = true;
			chunkTypes.addElement(new Integer(chunkType));
			
			// Caps the palette allocation at the size of buffer.
			if(chunkLength > 8192) 
				throw new IOException("Error:Implementation - too long color map: " + chunkLength);
	
			palette = new byte[chunkLength];
			input.readFully(palette, 0, chunkLength);
			chunkCrc = 0xffffffffL & readUnsignedInt();
			crc.update(palette, 0, chunkLength);
			if(chunkCrc != crc.getValue()) throw new IOException("Error: CRC32 check in PLTE");
				

	}

	/**
	 * For interlace method 1, the four tables give the start and step in x and y for each of the 7
	 * passes. Otherwise, one pass covers the whole image with step 1.
	 */
	private final void readImageData() throws IOException {
		int xStart[] = {
			0, 4, 0, 2, 0, 1, 0
		};
		int yStart[] = {
			0, 0, 4, 0, 2, 0, 1
		};
	int xStep[] = {
			8, 8, 4, 4, 2, 2, 1
		};
		int yStep[] = {
			8, 8, 8, 4, 4, 2, 2
		};
		int rows[] = new int[7];
		int columns[] = new int[7];
		int nPasses = interlaceMethod != 1 ? 1 : 7;
		if(nPasses == 7) {
			for(int row = 0; row < 7; row++)
			{
				// Counts round up: with width 10, the pass starting at 4 with step 8 has (10 + 8 -
				// 1 - 4) / 8 = 1 column, at x = 4.
				columns[row] = (width + xStep[row] - 1 - xStart[row]) / xStep[row];
				rows[row] = (height + yStep[row] - 1 - yStart[row]) / yStep[row];
			}

		} else {
			xStart[0] = 0;
			xStep[0] = 1;
			yStart[0] = 0;
			yStep[0] = 1;
			columns[0] = width;
			rows[0] = height;
		}
		// The product is computed in long arithmetic so that width * height cannot overflow the
		// pixels allocation.
		if(width <= 0 || height <= 0 || (long)width * height > Integer.MAX_VALUE)
			throw new IOException("Error: Invalid image size " + width + "x" + height);
		if(((samplesPerPixel * bitDepth + 7) / 8) * (long)width + 1 > Integer.MAX_VALUE)
			throw new IOException("Error: Invalid image width " + width);
		pixels = new int[width * height];
		idatStream = new IdatInputStream(this, input, inflater, 512);
		chunkTypes.addElement(new Integer(chunkType));
		// Bytes per whole pixel, at least 1, which is how far filters look back. 16-bit samples
		// with 4 per pixel give (4 * 16 + 7) / 8 = 8.
		int bpp = (samplesPerPixel * bitDepth + 7) / 8;
		// The row arrays are sized for a full-width row, which also fits every narrower pass.
		rowBuffer = new byte[bpp * width + 1];
		previousRow = new int[bpp * width];
		currentRow = new int[bpp * width];
		for(int pass = 0; pass < nPasses; pass++) {
			
			// Rounds up to whole bytes: 3 columns of 2-bit gray give (3 * 2 * 1 + 7) / 8 = 1. A
			// pass with no columns has no data in the stream and is skipped.
			int rowBytes = (columns[pass] * bitDepth * samplesPerPixel + 7) / 8;
			if(rowBytes == 0)
				continue;
			// Zeros stand in for the row above the first row of every pass.
			for(int i = 0; i < rowBytes; i++)
				previousRow[i] = 0;

			for(int row = 0; row < rows[pass]; row++) {
				// Each row starts with one filter-type byte; -1 means the inflated data ended
				// early.
				int filter = idatStream.read();
				if(filter > 4)
					throw new IOException("Error: Unknown filter");
				if(filter == -1)
					throw new EOFException("Error: Early EOF in IDAT");
				int count;
				for(int offset = 0; offset < rowBytes; offset += count) {
					// read may return fewer bytes than asked, so this loops until the row is full.
					if((count = idatStream.read(rowBuffer, offset, rowBytes - offset)) == -1)
						throw new EOFException("Error: Early EOF in IDAT");
				}

				unfilterRow(filter, bpp, rowBytes, rowBuffer, previousRow, currentRow);
				// The masks are 0x1, 0x3, 0xF, 0xFF and 0xFFFF. Since row entries are single
				// bytes, 16-bit samples keep only their high byte, so every sample fits in 8 bits.
				int sampleMask = ~(-1 << bitDepth);
				for(int column = 0; column < columns[pass]; column++) {
					int bitOffset = column * bitDepth * samplesPerPixel;
					// For 2-bit samples, column 3 has bitOffset 6 and shift 8 - 6 - 2 = 0, which
					// is the lowest pair of bits in byte 0.
					int shift = 8 - bitOffset % 8 - bitDepth;
					for(int sample = 0; sample < samplesPerPixel; sample++)
						switch(bitDepth) {
						case 1:
						case 2:
						case 4:
							samples[sample] = sampleMask & currentRow[bitOffset >> 3] >> shift;
							break;

						case 8:
							samples[sample] = sampleMask & currentRow[(bitOffset >> 3) + sample];
							break;

						case 16:
							samples[sample] = sampleMask & currentRow[(bitOffset >> 3) + (sample << 1)];
							break;

						default:
							throw new IOException("Error: bit depth " + bitDepth);
						}

					int argb = toArgb(samples);
					// Pass row r and column c land at image position (xStart + c * xStep, yStart +
					// r * yStep).
					pixels[width * (yStart[pass] + row * yStep[pass]) + xStart[pass] + column * xStep[pass]] = argb;
				}

				// Swapping instead of copying: the decoded row becomes the row above, and the old
				// array is overwritten next.
				int swap[] = previousRow;
				previousRow = currentRow;
				currentRow = swap;
			}

		}
		// The rows can be complete before the zlib trailer is read: read on to the chunk's CRC.
		while(idatStream.idatBytesRead != 0)
			idatStream.fill();
	}

	/**
	 * Packs samples of at most 8 bits into one ARGB int. Color channels go through gammaTable;
	 * alpha is used as is.
	 */
	private final int toArgb(int values[])
        throws IOException {
        int argb = 0;
        int shift = bitDepth;
        switch(colorType) {
        case 0:
            int gray = values[0];
            switch(bitDepth) {
            case 1:
                // 1-bit gray maps 0 to black and 1 to the table value for 255, then copies that
                // byte into the green and red bytes.
                gray = values[0] == 0 ? 0 : gammaTable[255];
                gray |= gray << 8;
                gray |= (gray & 0xff00) << 8;
                break;

            // Low depths are widened by repeating their bits: the 2-bit value 2 (binary 10)
            // becomes 1010 at shift 2, then 10101010 at shift 4, which is 170.
            case 2:
                gray |= gray << shift;
                shift <<= 1;
                // fall through

            case 4:
                gray |= gray << shift;
                // fall through

            default:
                gray = gammaTable[gray];
                gray |= gray << 8;
                gray |= (gray & 0xff00) << 8;
                break;
            }
            if(!hasTransparency) {
                argb = -0x1000000 | gray;
                break;
            }
            // The raw sample is compared with the stored transparent value; a match gives alpha 0.
            argb = gray | (values[0] == paletteAlpha[0] ? 0 : 0xff000000);
            break;

        case 2:
            if(!hasTransparency) {
                argb = 0xff000000;
            }
            else {
                boolean isTransparentColor = values[0] == paletteAlpha[0] && values[1] == paletteAlpha[1] && values[2] == paletteAlpha[2];
                argb = isTransparentColor ? 0 : 0xff000000;
            }
            argb |= gammaTable[255 & values[0]] << 16;
            argb |= gammaTable[255 & values[1]] << 8;
            argb |= gammaTable[255 & values[2]] << 0;
            break;

        case 3:
            // The sample is a palette index: index 2 reads palette bytes 6, 7 and 8, and its alpha
            // comes from paletteAlpha.
            argb |= gammaTable[255 & palette[3 * values[0]]] << 16;
            argb |= gammaTable[255 & palette[3 * values[0] + 1]] << 8;
            argb |= gammaTable[255 & palette[3 * values[0] + 2]];
            argb |= paletteAlpha[values[0]] << 24;
            break;

        case 4:
            int grayLevel = gammaTable[values[0]];
            grayLevel |= grayLevel << 8;
            grayLevel |= (grayLevel & 0xff00) << 8;
            // The alpha sample goes to the top byte without table correction.
            argb = grayLevel | (255 & values[1]) << 24;
            break;

        case 6:
            argb |= gammaTable[255 & values[0]] << 16;
            argb |= gammaTable[255 & values[1]] << 8;
            argb |= gammaTable[255 & values[2]];
            argb |= (255 & values[3]) << 24;
            break;

        // Only color types 0, 2, 3, 4 and 6 are handled; any other type fails.
        case 1:
        case 5:
        default:
            throw new IOException("Error:Color type " + colorType);
        }
        return argb;
    }
	
	
	/**
	 * Requires that image data was seen and, for color type 3, a palette. No data is read, so the
	 * compared CRC covers only the type bytes.
	 */
	private final void readEnd()
        throws IOException {
        chunkTypes.addElement(new Integer(chunkType));
        if(!seenIdat || colorType == 3 && !seenPalette)
            throw new IOException("Error: IDAT or PLTE absence");
        chunkCrc = 0xffffffffL & readUnsignedInt();
        if(chunkCrc != crc.getValue())
            throw new IOException("Error: CRC32 check in IEND");
    }

	/**
	 * Must come before the palette and image data. It reads 4 data bytes and the 4 CRC bytes in
	 * one call, adds only the first 4 to the CRC, stores the value in gamma and rebuilds the
	 * table.
	 */
	private final void readGamma() throws IOException {
        chunkTypes.addElement(new Integer(chunkType));
        if(seenPalette || seenIdat)
            throw new IOException("Error: Late gAMA appeares");
        if((decodeFlags & 0x80) == 0) {
            skipChunk();
            return;
        }
        input.readFully(buffer, 0, 8);
        crc.update(buffer, 0, 4);
        gamma = readIntAt(buffer, 0);
        chunkCrc = 0xffffffffL & readIntAt(buffer, 4);
        if(chunkCrc != crc.getValue())
            throw new IOException("Error: CRC32 check in gAMA");
        buildGammaTable();
    }
	
	private final void readTransparency()
        throws IOException {
        if(colorType == 3 && !seenPalette)
            throw new IOException("Error: Early tRNS appeared");
        chunkTypes.addElement(new Integer(chunkType));
        if((decodeFlags & 0x400) == 0) {
            skipChunk();
            return;
        }
        // The limit leaves room for the 4 CRC bytes read together with the data.
        if(chunkLength < 0 || chunkLength > buffer.length - 4)
            throw new IOException("Error: Invalid tRNS length " + chunkLength);
        hasTransparency = true;
        input.readFully(buffer, 0, chunkLength + 4);
        crc.update(buffer, 0, chunkLength);
        chunkCrc = 0xffffffffL & readIntAt(buffer, chunkLength);
        if(chunkCrc != crc.getValue())
            throw new IOException("Error: CRC32 check in tRNS");
        switch(colorType) {
        case 3:
            // Indices past chunkLength keep their opaque default.
            if(chunkLength > paletteAlpha.length)
                throw new IOException("Error: Invalid tRNS length " + chunkLength);
            for(int i = 0; i < chunkLength; i++)
                paletteAlpha[i] = 255 & buffer[i];

            break;

        case 0:
        case 2:
            // Gray needs one 16-bit value (2 bytes) and truecolor three (6 bytes), read big-endian
            // into the first slots.
            if(chunkLength < samplesPerPixel << 1)
                throw new IOException("Error: Invalid tRNS length " + chunkLength);
            for(int j = 0; j < samplesPerPixel; j++)
                paletteAlpha[j] = readShortAt(buffer, j << 1);

            break;

        case 4:
        default:
            throw new IOException("Error: Unsupported tRNS for color type " + colorType);
        }
    }

	
	/**
	 * Undoes one of five row filters byte by byte, masking each sum to 8 bits. The first bpp bytes
	 * have no left neighbour and use 0 for it and for the upper-left byte. An unknown filter value
	 * leaves output unchanged.
	 */
	private final void unfilterRow(int filter, int bpp, int length, byte inputRow[], int previousRow[], int output[]) {
		switch(filter) {
		case 0:
			for(int i = 0; i < length; i++)
				output[i] = 255 & inputRow[i];

			break;

		case 1:
			for(int i = 0; i < bpp; i++)
				output[i] = 255 & inputRow[i];

			for(int i = bpp; i < length; i++)
				output[i] = 255 & (output[i - bpp] + (255 & inputRow[i]));

			break;

		case 2:
			for(int i = 0; i < length; i++)
				output[i] = 255 & (previousRow[i] + (255 & inputRow[i]));

			break;

		case 3:
			for(int i = 0; i < bpp; i++)
				output[i] = 255 & (previousRow[i] / 2 + (255 & inputRow[i]));

			for(int i = bpp; i < length; i++)
				output[i] = 255 & ((previousRow[i] + output[i - bpp]) / 2 + (255 & inputRow[i]));

			break;

		case 4:
			for(int i = 0; i < bpp; i++)
				output[i] = 255 & ((255 & inputRow[i]) + paeth(0, previousRow[i], 0));

			for(int i = bpp; i < length; i++)
				output[i] = 255 & ((255 & inputRow[i]) + paeth(output[i - bpp], previousRow[i], previousRow[i - bpp]));

			break;

		}
	}

	/**
	 * Picks whichever of left a, above b or upper-left c is closest to a + b - c, with ties
	 * preferring a, then b. For a 10, b 20, c 15: p is 15 and the distances are 5, 5 and 0, so c
	 * is returned.
	 */
	private final int paeth(int a, int b, int c) {
		int p = a + b - c;
		int pa = p <= a ? a - p : p - a;
		int pb = p <= b ? b - p : p - b;
		int pc = p <= c ? c - p : p - c;
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}

	/**
	 * Fills the identity mapping: each value i maps to i.
	 */
	private final void buildGammaTable() {
		gammaTable[0] = 0;
		for(int i = 1; i < 256; i++) {
			gammaTable[i] = i;
		}
	}

	
	/**
     * Get the size of the image.
     * @return  Dimension of the image
     */
	public final Dimension getDimension() {
		return new Dimension(width, height);
	}

	/**
     * Returns a copy of the decoded pixels.
     * @return ARGB pixels of the image
     */
	public final int[] getPixels() {
		int dest[] = new int[width * height];
		System.arraycopy(pixels, 0, dest, 0, width * height);
		return dest;
	}


	/**
	 * Only types with bit 0x20000000 set, the ancillary bit of the first type byte, are skipped;
	 * any other type fails.
	 */
	private final void skipUnknownChunk() throws IOException {
		if(seenIdat)
			seenChunkAfterIdat = true;
		chunkTypes.addElement(new Integer(chunkType));
		if((chunkType & 0x20000000) != 0)
			skipChunk();
		else throw new IOException("Error: Unknown critical chunk " + chunkType);
	}

	/**
	 * Reads the data through buffer in 8192-byte blocks, adding each to the CRC, then compares the
	 * stored CRC. A length of 20000 reads 8192, 8192, then 20000 % 8192 = 3616.
	 */
	private final void skipChunk() throws IOException {
		int blockSize = 8192;
		for(int block = 0; block * blockSize < chunkLength;) {
			int count = chunkLength - block * blockSize < blockSize ? chunkLength % blockSize : blockSize;
			input.readFully(buffer, 0, count);
			crc.update(buffer, 0, count);
			block++;
		}

		chunkCrc = 0xffffffffL & readUnsignedInt();
		if(chunkCrc != crc.getValue())
			throw new IOException("Error: CRC32 check in " + chunkType);
		else
			return;
	}

	/**
	 * Returns false when the list is empty or holds no matching type.
	 */
	private final boolean hasChunkType(int type) {
		boolean found = false;
		Enumeration enumeration = chunkTypes.elements();
		do {
			if(!enumeration.hasMoreElements())
				break;
			if(((Integer)enumeration.nextElement()).intValue() != type)
				continue;
			found = true;
			break;
		} while(true);
		return found;
	}

	private final int readUnsignedShort() throws IOException {
		return (255 & input.read()) << 8 | 255 & input.read();
	}

	/**
	 * Combines bytes big-endian into an int, so values of 2^31 and above come back negative.
	 * Callers mask with 0xffffffffL where they need the unsigned value.
	 */
	private final int readUnsignedInt() throws IOException {
		return readUnsignedShort() << 16 | readUnsignedShort();
	}


	private final int readShortAt(byte bytes[], int offset) {
		return (255 & bytes[offset]) << 8 | 255 & bytes[offset + 1];
	}


	private final int readIntAt(byte bytes[], int offset) {
		// Bytes 0, 0, 1, 0 give 256.
		return 	readShortAt(bytes, offset) << 16 | readShortAt(bytes, offset + 2);
	}


	/**
	 * These accessors let IdatInputStream read and update the current chunk's length, type, CRC
	 * and the image-data flag while it consumes the chunks that follow.
	 */
	public static boolean isSeenIdat(PngDecoder decoder) { return decoder.seenIdat; }
	public static int readIntFrom(PngDecoder decoder, byte bytes[], int offset) { return decoder.readIntAt(bytes, offset); }
	public static int getChunkLength(PngDecoder decoder) { return decoder.chunkLength; }
	public static void setChunkLength(PngDecoder decoder, int length) { decoder.chunkLength = length; }
	public static int getChunkType(PngDecoder decoder) { return decoder.chunkType; }
	public static void setChunkType(PngDecoder decoder, int type) { decoder.chunkType = type; }
	public static CRC32 getCrc(PngDecoder decoder) { return decoder.crc; }
	public static void setSeenIdat(PngDecoder decoder, boolean seen) { decoder.seenIdat = seen; }
	public static long getChunkCrc(PngDecoder decoder) { return decoder.chunkCrc; }
	public static void setChunkCrc(PngDecoder decoder, long chunkCrc) { decoder.chunkCrc = chunkCrc; }
}
