/*
 * Builds little-endian chunk trees by hand and stores them as an entry of a data file through
 * WadInputStreamTest.writeWad. Each test then runs ModelLoader.loadAll into a fresh Scene3D and
 * reads back its mesh, camera and track fields. The helpers only serialise, and nesting them makes
 * each chunk's length already count its children. Every loaded coordinate triple (x, y, z) comes
 * back as (x, -z, y).
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelLoaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A chunk: u16 id, u32 length counting the 6 header bytes, then the parts. */
    static byte[] chunk(int id, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        // The stored length is 6 plus the body, so chunk(0x4120, shorts(1, 2, 0, 1, 5)) has a
        // 10-byte body and stores 16.
        return ByteBuffer.allocate(6 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) id).putInt(6 + body.size()).put(body.toByteArray()).array();
    }

    static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(2 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : v) b.putShort((short) x);
        return b.array();
    }

    static byte[] floats(float... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float x : v) b.putFloat(x);
        return b.array();
    }

    static byte[] name(String s) {
        // Appends the zero byte that ends a label inside a chunk.
        return (s + "\0").getBytes();
    }

    @Test(timeout = 10000)
    public void readsMeshCameraAndTrack() throws Exception {
        // The face list is a u16 count of 1, then indices 2, 0, 1 and the flag word 5, binary 101,
        // which the asserts below read as edgeAB and edgeCA set and edgeBC clear. In the track,
        // each key is a u32 frame and u16 flags before its floats.
        byte[] model = chunk(0x4d4d,
                chunk(0x3d3d,
                        chunk(0x4000, name("Tri"),
                                chunk(0x4100,
                                        chunk(0x4110, shorts(3), floats(1, 2, 3, 4, 5, 6, 7, 8, 9)),
                                        chunk(0x4120, shorts(1, 2, 0, 1, 5)))),
                        chunk(0x4000, name("Cam"),
                                chunk(0x4700, floats(10, 20, 30, 1, 2, 3, 0, 35)))),
                chunk(0xb000,
                        chunk(0xb008, shorts(0, 0, 100, 0)), // frames 0 to 100, two u32
                        chunk(0xb002,
                                chunk(0xb010, name("Tri"), shorts(0, 0, 0)),
                                chunk(0xb020, new byte[10], shorts(2, 0),
                                        shorts(0, 0, 2), floats(0.5f, 1, 2, 3), // flag bit 1: one more float
                                        shorts(100, 0, 0), floats(4, 5, 6)))));
        File wad = folder.newFile("m.wad");
        WadInputStreamTest.writeWad(wad, new String[] {"3ds//m.3ds"}, new byte[][] {model});
        Scene3D scene = new Scene3D();

        new ModelLoader().loadAll(scene, new WadInputStream(wad.toURI().toURL().toString()), "3ds//m.3ds");

        Mesh mesh = scene.meshes;
        assertEquals("Tri", mesh.label);
        assertEquals(3, mesh.vertexCount);
        Vertex v = mesh.vertices[2];
        // Vertex 2 was stored as 7, 8, 9: the loader keeps x, puts the stored z negated into posY
        // and the stored y into posZ.
        assertArrayEquals(new double[] {7, -9, 8}, new double[] {v.posX, v.posY, v.posZ}, 0);
        Face f = mesh.triangles[0];
        assertArrayEquals(new int[] {2, 0, 1}, new int[] {f.vertexA, f.vertexB, f.vertexC});
        assertArrayEquals(new boolean[] {true, false, true}, new boolean[] {f.edgeAB, f.edgeBC, f.edgeCA});

        Camera cam = scene.cameras;
        assertEquals("Cam", cam.label);
        assertArrayEquals(new double[] {10, -30, 20}, new double[] {cam.eye.coordX, cam.eye.coordY, cam.eye.coordZ}, 0);
        assertArrayEquals(new double[] {1, -3, 2}, new double[] {cam.target.coordX, cam.target.coordY, cam.target.coordZ}, 0);

        // lastFrame is the second u32 of the frame-range chunk. The tail key's stored 4, 5, 6
        // takes the same axis swap as the vertices.
        assertEquals(100, scene.lastFrame, 0);
        Key key = mesh.positionTrack.tail;
        assertEquals(100, key.frame, 0);
        assertArrayEquals(new double[] {4, -6, 5}, new double[] {key.position.coordX, key.position.coordY, key.position.coordZ}, 0);
    }

    Scene3D load(byte[] model) throws Exception {
        File wad = folder.newFile("n.wad");
        // A second entry follows the model, so the model's bytes end where other data begins
        // rather than at the file's end.
        WadInputStreamTest.writeWad(wad, new String[] {"3ds//m.3ds", "next"}, new byte[][] {model, {1, 2, 3}});
        Scene3D scene = new Scene3D();
        new ModelLoader().loadAll(scene, new WadInputStream(wad.toURI().toURL().toString()), "3ds//m.3ds");
        return scene;
    }

    /** Counts and indices from 32768 up to 65535 are read as they stand. */
    @Test
    public void readsMeshesPastHalfTheShortRange() throws Exception {
        float[] corners = new float[3 * 40000];
        Mesh mesh = load(chunk(0x4d4d, chunk(0x3d3d, chunk(0x4000, name("Big"), chunk(0x4100,
                chunk(0x4110, shorts(40000), floats(corners)),
                chunk(0x4120, shorts(1, 39999, 0, 32768, 0))))))).meshes;
        // 40000 is written through a short cast, so a signed read would give -25536. The test
        // passes only when counts and indices are read as unsigned u16.
        assertEquals(40000, mesh.vertexCount);
        assertArrayEquals(new int[] {39999, 0, 32768}, new int[] {mesh.triangles[0].vertexA, mesh.triangles[0].vertexB, mesh.triangles[0].vertexC});
    }

    /** A file that ends before its main chunk says keeps what was read, and the load returns. */
    @Test(timeout = 10000)
    public void truncatedFileEndsTheLoad() throws Exception {
        byte[] whole = chunk(0x4d4d, chunk(0x3d3d, chunk(0x4000, name("Tri"), chunk(0x4100,
                chunk(0x4110, shorts(3), floats(1, 2, 3, 4, 5, 6, 7, 8, 9)))), chunk(0x4000, name("Cut"))));
        // Cutting 4 bytes removes the Cut label entirely and leaves only that chunk's header,
        // while every enclosing length still counts the missing bytes. The load must return within
        // the timeout with the earlier mesh intact.
        assertEquals("Tri", load(java.util.Arrays.copyOf(whole, whole.length - 4)).meshes.label);
    }
}
