/*
 * Writes small data files in WadInputStream's layout and checks lookup and reading. openEntry
 * places the stream on a named entry, and plain read calls then return that entry's bytes until it
 * ends. Entries open in any order and reopen from their start. A name ending in .include instead
 * reads each entry as a separate plain file.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WadInputStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a data file in the format WadInputStream reads: names and bytes stored inverted. */
    static void writeWad(File file, String[] names, byte[][] data) throws Exception {
        // An index entry is the inverted name bytes, a zero terminator and a u32 offset counted
        // from the start of the data. ASCII bytes invert to 128..255, so the terminator never
        // occurs inside a name.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int start = 0;
        for (int i = 0; i < names.length; i++) {
            for (byte c : names[i].getBytes("US-ASCII")) index.write(255 - (c & 0xff));
            index.write(0);
            writeInt(index, start);
            // Offsets accumulate: entries of 5, 4 and 4 bytes start at 0, 5 and 9.
            start += data[i].length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, names.length);
        // The header holds the entry count and the absolute position where data begins: the 8
        // header bytes plus the index.
        writeInt(out, 8 + index.size());
        index.writeTo(out);
        for (byte[] d : data) for (byte b : d) out.write(255 - (b & 0xff));
        try (FileOutputStream f = new FileOutputStream(file)) { out.writeTo(f); }
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // Writes little-endian, since ByteArrayOutputStream.write keeps only the low 8 bits of
        // each shifted value.
        for (int i = 0; i < 4; i++) out.write(v >>> (8 * i));
    }

    @Test
    public void readsEntriesByNameCaseInsensitively() throws Exception {
        File wad = folder.newFile("test.wad");
        writeWad(wad, new String[] {"misc//a.pal", "Images/B.png", "audio/c.mp3"},
                new byte[][] {{1, 2, 3, 4, 5}, {(byte) 200, 0, 7, 1}, {9, 8, 7, 6}});
        WadInputStream in = new WadInputStream(wad.toURI().toURL().toString());

        byte[] b = new byte[2];
        assertNotNull(in.openEntry("images/b.png"));
        // read returns the byte unsigned, 200 rather than -56, from a name stored as Images/B.png.
        assertEquals(200, in.read());
        in.read(b);
        assertArrayEquals(new byte[] {0, 7}, b);

        assertNotNull(in.openEntry("misc//a.pal"));
        byte[] all = new byte[4];
        assertEquals(4, in.read(all));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, all);

        assertNotNull(in.openEntry("audio/c.mp3"));
        assertEquals(9, in.read());
    }

    /** An entry ends at its last byte, read one at a time or in blocks, and the last at the file's end. */
    @Test
    public void readsEachEntryToItsEnd() throws Exception {
        File wad = folder.newFile("test.wad");
        writeWad(wad, new String[] {"a", "b", "c"}, new byte[][] {{1, 2, 3}, {4, 5}, {6, 7}});
        WadInputStream in = new WadInputStream(wad.toURI().toURL().toString());

        in.openEntry("a");
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(3, in.read());
        // Entry b follows directly in the file, yet the stream reports the end after a's third
        // byte.
        assertEquals(-1, in.read());

        byte[] b = new byte[3];
        in.openEntry("a");
        assertEquals(3, in.read(b));
        assertArrayEquals(new byte[] {1, 2, 3}, b);
        assertEquals(-1, in.read(b));

        in.openEntry("c");
        assertEquals(2, in.read(b, 0, 3));
        assertArrayEquals(new byte[] {6, 7}, new byte[] {b[0], b[1]});
        // c is the last entry, so its end is the file's end, and a 3-byte request gets 2.
        assertEquals(-1, in.read(b, 0, 3));
    }

    @Test
    public void missingNameGivesNullAndSaysSo() throws Exception {
        File wad = folder.newFile("test.wad");
        writeWad(wad, new String[] {"images/x.png"}, new byte[][] {{1, 2}});
        WadInputStream in = new WadInputStream(wad.toURI().toURL().toString());
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        try {
            assertNull(in.openEntry("images//x.png"));
        } finally {
            System.setErr(err);
        }
        assertTrue(seen.toString().contains("File not found in wadfile: images//x.png"));
    }

    @Test
    public void includeModeReadsEachEntryAsItsOwnFile() throws Exception {
        File dir = folder.newFolder("data");
        // Included files hold plain bytes, not inverted ones. File.toURI ends a directory's URL
        // with a slash, so the prefix joins with a.pal into the file's URL.
        Files.write(new File(dir, "a.pal").toPath(), new byte[] {10, 20, 30});
        String prefix = dir.toURI().toURL().toString();
        WadInputStream in = new WadInputStream(prefix + ".include");
        InputStream entry = in.openEntry("a.pal");
        assertEquals(10, entry.read());
        assertEquals(20, entry.read());
        assertEquals(30, entry.read());
        assertEquals(-1, entry.read());
    }
}
