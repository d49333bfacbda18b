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
            scene.currentMesh.triangles[i].sizeX = triangles[i][0];
            scene.currentMesh.triangles[i].sizeY = triangles[i][1];
            scene.currentMesh.triangles[i].sizeZ = triangles[i][2];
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
        assertTrue(Integer.toHexString(flat), (flat >> 16 & 255) > 240 && (flat >> 8 & 255) > 120 && (flat >> 8 & 255) < 130 && (flat & 255) == 10);

        scene.setQuality(1000);
        scene.allocateZBuffer(W, H);
        assertEquals(flat, draw(scene)[W * (H / 2) + W / 2]);
        assertTrue(scene.buffer[W * (H / 2) + W / 2] < Integer.MAX_VALUE);
    }

    @Test
    public void stripDrawsRailsAndRungsOnly() {
        // Left rail 0, 2 and right rail 1, 3, keyed as RollerCoasterScene does.
        Scene3D scene = scene(new double[][] {{-20, -20}, {20, -20}, {-20, 20}, {20, 20}}, new int[][] {{0, 1, 2}, {1, 3, 2}});
        Face first = scene.currentMesh.triangles[0], second = scene.currentMesh.triangles[1];
        first.locked = first.marked = true;
        second.locked = second.hidden = true;
        scene.currentMesh.disableDrawing();
        scene.currentMesh.setTriangleColor(0);
        scene.currentMesh.setOpaque();
        scene.currentMesh.setTriangleGloss(0xFFFFFF);
        scene.prepareScene();
        int[] pixels = draw(scene);

        // Corners land 57.5 pixels from the centre (256, 128).
        assertTrue("left rail", lined(pixels, 198, 128));
        assertTrue("right rail", lined(pixels, 313, 128));
        assertTrue("rung 0", lined(pixels, 256, 70));
        assertTrue("rung 1", lined(pixels, 256, 185));
        assertFalse("diagonal", lined(pixels, 256, 128));
    }

    /** Lines are antialiased, so a white edge shows as bright grey over the 0x0a0a0a fill. */
    static boolean lined(int[] pixels, int x, int y) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                if ((pixels[(y + dy) * W + x + dx] & 255) > 64) return true;
        return false;
    }
}
