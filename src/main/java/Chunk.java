/**
 * Holds one chunk header: its id and its length in bytes, header included.
 */
public class Chunk
{
	public int chunkId;
	public int chunkLength;
}
