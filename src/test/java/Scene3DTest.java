/*
 * Drives Scene3D directly on a 512 by 256 buffer. The scene helper builds one mesh and a camera,
 * and each test adds lights or edge settings, calls prepareScene after all setup, then draws. The
 * tests then read single pixels, per-triangle light or the depth buffer after the draw. Two tests
 * use PointLight on its own, one of them loading palettes from a file written by
 * WadInputStreamTest.writeWad.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class Scene3DTest {
    static final int W = 512, H = 256;

    /** One mesh of the given corners (x, y at z 0) and triangles, seen from (0, 0, -200). */
    static Scene3D scene(double[][] corners, int[][] triangles) {
        Scene3D scene = new Scene3D();
        scene.addMesh("m", corners.length, triangles.length);
        for (int i = 0; i < corners.length; i++) {
            scene.currentMesh.vertices[i].posX = corners[i][0];
            scene.currentMesh.vertices[i].posY = corners[i][1];
        }
        for (int i = 0; i < triangles.length; i++) {
            scene.currentMesh.triangles[i].vertexA = triangles[i][0];
            scene.currentMesh.triangles[i].vertexB = triangles[i][1];
            scene.currentMesh.triangles[i].vertexC = triangles[i][2];
        }
        scene.addCamera("c");
        scene.currentCamera.setEye(0, 0, -200);
        return scene;
    }

    static int[] draw(Scene3D scene) {
        int[] pixels = new int[W * H];
        scene.renderFrame(pixels, W, H, W / 2, H / 2, 0f);
        return pixels;
    }

    @Test
    public void drawsLitMeshWithAndWithoutDepthBuffer() {
        Scene3D scene = scene(new double[][] {{-20, -20}, {0, 20}, {20, -20}}, new int[][] {{0, 1, 2}});
        scene.addLight("l");
        scene.currentLight.setTranslation(0, 0, -200);
        scene.currentLight.setColor(1, 0.5, 0);
        scene.prepareScene();

        int flat = draw(scene)[W * (H / 2) + W / 2];
        // The light sits at the eye and faces the triangle head on. Red nearly saturates and green
        // lands near half, while blue, which the light lacks, stays at exactly 10.
        assertTrue(Integer.toHexString(flat), (flat >> 16 & 255) > 240 && (flat >> 8 & 255) > 120 && (flat >> 8 & 255) < 130 && (flat & 255) == 10);

        scene.setQuality(1000);
        scene.allocateZBuffer(W, H);
        // The depth-buffered path must give the identical colour, not just a close one, and the
        // next line shows it wrote a depth at the centre.
        assertEquals(flat, draw(scene)[W * (H / 2) + W / 2]);
        assertTrue(scene.zBuffer[W * (H / 2) + W / 2] < Integer.MAX_VALUE);

        // The light is 200 away, inside the near distance of its falloff: still full strength.
        scene.currentLight.setAttenuation(300, 600);
        assertEquals(flat, draw(scene)[W * (H / 2) + W / 2]);
    }

    /** A smoothing group, as TunnelEffect pairs its quads, takes the mean light of its triangles. */
    @Test
    public void smoothingGroupAveragesItsLight() {
        Scene3D scene = scene(new double[][] {{-20, -20}, {20, -20}, {-20, 20}, {20, 20}}, new int[][] {{0, 2, 1}, {1, 2, 3}});
        scene.addLight("l");
        // The light sits off to one side of the quad, and the first draw checks that this gives
        // the two triangles different lightR.
        scene.currentLight.setTranslation(-100, 0, -200);
        Mesh mesh = scene.meshes;
        mesh.setShadingMode(8);
        mesh.setTriangleColor(0xFFFFFF);
        // Each triangle lists itself and its partner, so the smoothed value is the mean over both,
        // with integer division truncating: 201 and 180 give 190.
        mesh.triangles[0].neighbors = new int[] {0, 1};
        mesh.triangles[1].neighbors = new int[] {1, 0};
        mesh.triangles[0].neighborCount = mesh.triangles[1].neighborCount = 2;
        scene.prepareScene();
        draw(scene);
        int first = mesh.triangles[0].lightR, second = mesh.triangles[1].lightR;
        assertNotEquals(first, second);

        mesh.smoothShading = true;
        draw(scene);
        assertEquals((first + second) / 2, mesh.triangles[0].lightR);
        assertEquals((first + second) / 2, mesh.triangles[1].lightR);
    }

    /** Asking whether a light skips a mesh leaves its exclude list whole for the next mesh added. */
    @Test
    public void lightKeepsItsExcludeListAcrossLookups() {
        PointLight light = new PointLight();
        Mesh a = new Mesh(), b = new Mesh(), c = new Mesh();
        light.exclude(a);
        // b was never excluded. The later checks show this lookup left a in the list and let c
        // join it.
        assertTrue(light.illuminates(b));
        light.exclude(c);
        assertFalse(light.illuminates(a));
        assertFalse(light.illuminates(c));
    }

    /** A palette that is missing or short leaves the light its plain colour. */
    @Test
    public void lightWithoutPaletteKeepsPlainColour() throws Exception {
        java.io.File wad = java.io.File.createTempFile("pal", ".wad");
        wad.deleteOnExit();
        WadInputStreamTest.writeWad(wad, new String[] {"misc//short.pal", "misc//full.pal"}, new byte[][] {new byte[300], new byte[768]});
        WadInputStream in = new WadInputStream(wad.toURI().toURL().toString());
        PointLight light = new PointLight();
        light.loadPalette(in, "misc//full.pal");
        // Each load replaces the previous table: the 300-byte entry clears the table the 768-byte
        // entry set, and a name the file lacks also leaves null.
        assertNotNull(light.falloffTable);
        light.loadPalette(in, "misc//short.pal");
        assertNull(light.falloffTable);
        light.loadPalette(in, "misc//none.pal");
        assertNull(light.falloffTable);
    }

    @Test
    public void stripDrawsRailsAndRungsOnly() {
        // Left rail 0, 2 and right rail 1, 3, keyed as RollerCoasterScene does.
        Scene3D scene = scene(new double[][] {{-20, -20}, {20, -20}, {-20, 20}, {20, 20}}, new int[][] {{0, 1, 2}, {1, 3, 2}});
        Face first = scene.currentMesh.triangles[0], second = scene.currentMesh.triangles[1];
        // With corners 0 (-20, -20), 1 (20, -20), 2 (-20, 20) and 3 (20, 20), these flags mark
        // edges 0-1, 2-0, 1-3 and 3-2, the square's outline. The shared diagonal 1-2 stays
        // unflagged in both triangles.
        first.edgeAB = first.edgeCA = true;
        second.edgeAB = second.edgeBC = true;
        scene.currentMesh.disableBackfaceCulling();
        scene.currentMesh.setTriangleColor(0);
        scene.currentMesh.showEdges();
        scene.currentMesh.setEdgeColor(0xFFFFFF);
        scene.prepareScene();
        int[] pixels = draw(scene);

        // Corners land 57.5 pixels from the centre (256, 128).
        assertTrue("left rail", lined(pixels, 198, 128));
        assertTrue("right rail", lined(pixels, 313, 128));
        assertTrue("rung 0", lined(pixels, 256, 70));
        assertTrue("rung 1", lined(pixels, 256, 185));
        // The unflagged diagonal would cross the centre (256, 128).
        assertFalse("diagonal", lined(pixels, 256, 128));
    }

    /** Lines are antialiased, so a white edge shows as bright grey over the 0x0a0a0a fill. */
    static boolean lined(int[] pixels, int x, int y) {
        // Checks the 3x3 block around the point, since an antialiased line may fall a pixel off.
        // Only the low byte, blue, is compared, and 64 is well above the fill's 10.
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if ((pixels[(y + dy) * W + x + dx] & 255) > 64) return true;
        return false;
    }
}
