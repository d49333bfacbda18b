import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * WadInputStream.java
 * implements a wadfile 
 * reads a file (wadfile) and returns the passed filename
 * buffered
 * This is a functional stream object
 * it can read a wadfile or an include file
*/
public class WadInputStream extends java.io.InputStream{
    
	public String path = null;
	public InputStream source;
	public boolean isInclude=false;
	public boolean isWad;
	public String[] entries;
	public int[] starts;
	public int entrycount;
	public int dataStart;
	public int entryStart; // start of the current entry
	public int entrySize; // size of the current entry
	public int position; // bytes read from the current entry

	public WadInputStream(String path) {
		super();
		this.path = path;
		// The 8-character ".include" suffix is stripped, and later each entry is opened as its own
		// URL built from the remaining prefix.
		if (this.path.endsWith(".include")) {
			this.isInclude = true;
			this.path = new String (this.path.substring(0,this.path.length()-8));
			isWad = false;
		}
		else if (this.path.endsWith(".wad")) {
			isWad = true;
			try { 
				source = new BufferedInputStream(new URL(this.path).openStream());
				// Marks the archive start so openEntry and reset can rewind. The large read limit
				// keeps the mark valid while whole entries are skipped and read.
				source.mark(90000000);
				
				// Header: entry count, then the dataStart value, each a 4-byte little-endian int.
				// For example, bytes 03 00 00 00 give 3 entries.
				entrycount = source.read();
				entrycount = entrycount | (source.read() << 8);
				entrycount = entrycount | (source.read() << 16);
				entrycount = entrycount | (source.read() << 24);
				dataStart = source.read();
				dataStart = dataStart | (source.read() << 8);
				dataStart = dataStart | (source.read() << 16);
				dataStart = dataStart | (source.read() << 24);
				starts = new int[entrycount];
				entries = new String[entrycount];
				StringBuffer name = new StringBuffer ();
				byte[] nameByte = new byte[1];
				int nextByte=0;
				// Index: per entry, a zero-terminated name, then a 4-byte little-endian start that
				// is relative to dataStart.
				for (int k = 0; k < entrycount; k++) {
					boolean done = false;
					while (done == false) {
						nextByte = source.read();
						if (nextByte == -1) {
							System.out.println ("Error in wadfile (index read)");
							throw new RuntimeException ("Error in wadfile (index read)");
						}
						if (nextByte != 0) {
                            // Name bytes are stored inverted like entry data. For example, a
                            // stored 0x9E becomes 0x61.
                            nameByte[0] = (byte) (255 - nextByte);
							name.append(new String(nameByte));
						}
						else {
							entries[k] = name.toString();
							name = new StringBuffer();
							starts[k] = source.read();
							starts[k] = starts[k] | (source.read() << 8);
							starts[k] = starts[k] | (source.read() << 16);
							starts[k] = starts[k] | (source.read() << 24);
							done = true;
						}
					}
				}
			}
			catch (Exception e)    {
				logError (e);
			}
		}
	}
	/**
     * opens the named entry and returns a stream for it
     */
	public final java.io.InputStream openEntry(String name) {
		int index = 0;
		try {
			if (isInclude) {
				System.out.println ("include "+name);
				position = 0;
			}
			// Include mode returns the URL stream itself, so entry bytes are not inverted and no
			// size limit applies.
			if (!isWad) {
				source= new BufferedInputStream(new java.net.URL(path+name).openStream());
				return source;
			}
			else {
				boolean notFound = true;
				entryStart = dataStart;
				position = 0;
				// Linear, case-insensitive search where the first match wins. With no entries the
				// lookup throws, and null is returned.
				for (int f = 0; notFound == true; f++) {
                    if (entries[f].equalsIgnoreCase(name)) {
						entryStart = starts[f];
						index = f;
						notFound = false;
					}
					else {
						if (f == (entrycount-1)) {
							throw new RuntimeException ("File not found in wadfile: " + name);
						}
					}
				}
				// Size is the next start minus this start, so starts must ascend in index order.
				// For example, starts 100 and 350 give 250. The last entry is unbounded.
				if (index != entrycount-1) {
					entrySize = starts[index +1] - entryStart;
				}
				else {
					entrySize = 999999999;
				}
				// Rewinds to the marked archive start, then consumes dataStart+entryStart bytes to
				// land on the entry.
				source.reset();
				for (int k = 0; k < entryStart+dataStart; k++) source.read();
			}
		}
		catch (Exception e) {                        
			logError (e);
			return null;
		}
		// Entries share this one stream, so opening another entry moves the position of the one
		// being read.
		return this;
    }
	public final synchronized int read() throws java.io.IOException  {
	    if (position >= entrySize) {
			return -1;
		}
		else {
			position++;
			int rd = source.read();
			if (rd < 0) return -1;
			else {
			// bytes are stored inverted
			return (255-rd);
			}
		}
	}

	/**
	 * A nonzero off skips that many bytes of the entry rather than indexing into b. Bytes are
	 * stored from b[0], and consumed bytes past entrySize are not counted.
	 */
	public final synchronized int read(byte[] b, int off, int len) throws java.io.IOException {
		int max = len;
		if (position >= entrySize) {
			System.out.println("requested beyond EOF");
			return -1;
		}
		if (off >0)
            skip(off);            //skip the offset

		int count =0;
		if (b == null)
            b = new byte[max];
		for (int k = 0; k < max; k++) {                          //fill b
			int rd = source.read();
			if (rd < 0) return count > 0 ? count : -1;               //end of the archive
			rd = 255-rd;
			position++;
			if (position <= entrySize) {
				b[k] = (byte) rd;
				count++;
			}
		}
		if (max != count) {
			System.out.println("bytesread:"+position+" filesize:"+ entrySize);
			System.out.println(max+" bytes requested, "+ count+ " only given!");
		}
		return count;
	}
		/**
		 * max = b.length
		 */
	public final synchronized int read(byte[] b) throws java.io.IOException {
		int max = b.length;
		int rd;
		if (position >= entrySize) {
			System.out.println (position);
			return -1;
		}
		int count =0;
		if (b == null) b = new byte[max];
		for (int k = 0; k < max; k++) {                          //fill b
			rd = source.read();
			if (rd < 0) return count > 0 ? count : -1;               //end of the archive
			rd = 255-rd;
			position++;
			if (position <= entrySize) {
				b[k] = (byte) rd;
				count++;
			}
		}
		return count;
	}
		
    /**
     * Rewinds to the start of the current entry, not the archive.
     */
    public final synchronized void reset() throws java.io.IOException  {
		source.reset();
		position = 0;
		for (int k = 0; k < entryStart+dataStart; k++) {
			source.read();
		} 
    }
		
    /**
     * No mark support: mark does nothing, and reset always returns to the entry start.
     */
    public final synchronized boolean markSupported() {return false;}
		
    public final void mark(int byBytes) {
    }
		
	/**
	 * Only rewinds. The archive stream stays open so further entries can be opened.
	 */
	public final void close() throws java.io.IOException {
		reset();
    }
		
	/**
	 * Returns 1, not a byte count, just to signal that the entry has data left.
	 */
	public final synchronized int available() throws java.io.IOException {
		if (position < entrySize) {
		    return 1;
        } else {
			return 0;
        }
    }

	/**
	 * Stops at the entry's end and returns the number of bytes actually skipped.
	 */
	public final synchronized long skip(long n) throws java.io.IOException {
	
		long skipped = 0;
            while ((position < entrySize) && (skipped < n)) {
				source.read();
                skipped++;            
                position++;
           }
		return skipped;
        }         

	private final void logError (Throwable e) {
		e.printStackTrace();
	}
}
