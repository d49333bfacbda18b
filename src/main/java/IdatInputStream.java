/*
 * Feeds the decoder's zlib inflater with image-data payload that may span several consecutive
 * chunks, reading from the same stream the decoder parses. Each fill reads no further than the
 * current chunk's end and keeps that chunk's CRC running in the decoder's shared checksum. At the
 * chunk end it checks the stored CRC, and the next fill reads the following chunk's header.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class IdatInputStream extends InflaterInputStream {

	public final PngDecoder decoder;
	public int idatBytesRead;

	public final void fill()
			throws IOException
			{
		byte[] temp = new byte[8];

		// On the first call the decoder has already read this chunk's header. A count of zero with
		// the flag set means the previous chunk just ended.
		if(idatBytesRead == 0 && PngDecoder.isSeenIdat(decoder)) {
			decoder.input.readFully(temp, 0, 8);
			PngDecoder.setChunkLength(decoder, PngDecoder.readIntFrom(decoder, temp, 0));
			PngDecoder.setChunkType(decoder, PngDecoder.readIntFrom(decoder, temp, 4));
			if(PngDecoder.getChunkType(decoder) != PngDecoder.CHUNK_TYPES[2])
				throw new IOException("Error:next not IDAT" + PngDecoder.getChunkType(decoder));
			PngDecoder.getCrc(decoder).reset();
			PngDecoder.getCrc(decoder).update(temp, 4, 4);
		}
		PngDecoder.setSeenIdat(decoder, true);
		int remaining = PngDecoder.getChunkLength(decoder) - idatBytesRead;
		// Reads stop at the chunk end: with a 512-byte buf and length 1300, the calls read 512,
		// 512, then 276, and then the CRC is checked.
		if(remaining > buf.length) {
			len = in.read(buf, 0, buf.length);
			if(len == -1)
				throw new IOException("Error: EOF in IDAT");
			PngDecoder.getCrc(decoder).update(buf, 0, len);
			idatBytesRead += len;
			inf.setInput(buf, 0, len);
		} else {
			len = in.read(buf, 0, remaining);
			if(len == -1)
				throw new IOException("Error: EOF in IDAT");
			PngDecoder.getCrc(decoder).update(buf, 0, len);
			idatBytesRead += len;
			if(idatBytesRead == PngDecoder.getChunkLength(decoder)) {
				idatBytesRead = 0;
				decoder.input.readFully(temp, 0, 4);
				PngDecoder.setChunkCrc(decoder, 0xffffffffL & PngDecoder.readIntFrom(decoder, temp, 0));
				if(PngDecoder.getChunkCrc(decoder) != PngDecoder.getCrc(decoder).getValue())
					throw new IOException("Error: CRC32 check in IDAT");
			}
			inf.setInput(buf, 0, len);
		}
			}

	public IdatInputStream(PngDecoder decoder, InputStream in, Inflater inflater, int bufferSize) {
		super(in, inflater, bufferSize);
		this.decoder = decoder;
	}
}
