/*
 * Checks that setViewport moves meshes, cameras and lights along their key tracks. Each object is
 * unfrozen and given keys, then the scene is prepared. setViewport's last argument picks the frame
 * whose interpolated positions are read back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneUpdaterTest {
    static void keys(Track track, double x, double y, double z) {
        track.appendKey();
        // Each setKey fills the key just appended: frame first, then x, y, z, then five further
        // values, all 0 here.
        track.setKey(0, 0, 0, 0, 0, 0, 0, 0, 0);
        track.appendKey();
        track.setKey(10, x, y, z, 0, 0, 0, 0, 0);
    }

    @Test
    public void tracksMoveMeshCameraAndLightAlongTheirKeys() {
        Scene3D scene = new Scene3D();
        scene.addMesh("m", 3, 1);
        scene.currentMesh.vertices[1].posX = 1;
        scene.currentMesh.vertices[2].posY = 1;
        scene.currentMesh.frozen = false;
        keys(scene.currentMesh.positionTrack, 10, 20, 30);
        scene.addCamera("c");
        scene.currentCamera.frozen = false;
        keys(scene.currentCamera.eyeTrack, -10, 0, 40);
        scene.addLight("l");
        scene.currentLight.frozen = false;
        keys(scene.currentLight.positionTrack, 0, 100, -50);
        scene.prepareScene();

        // Frame 5 is halfway from the key at 0 to the key at 10, so each position is half its
        // second key: (10, 20, 30) becomes (5, 10, 15).
        scene.setViewport(512, 256, 5f);

        Vector3 mesh = scene.currentMesh.translationVector;
        assertArrayEquals(new double[] {5, 10, 15}, new double[] {mesh.coordX, mesh.coordY, mesh.coordZ}, 1e-9);
        Vector3 eye = scene.currentCamera.eye;
        assertArrayEquals(new double[] {-5, 0, 20}, new double[] {eye.coordX, eye.coordY, eye.coordZ}, 1e-9);
        Vector3 light = scene.currentLight.position;
        assertArrayEquals(new double[] {0, 50, -25}, new double[] {light.coordX, light.coordY, light.coordZ}, 1e-9);
    }

    /** Two keys that start late interpolate from the first key; an eased spline lands on its key. */
    @Test
    public void tracksStartAtTheirFirstKeyAndLandOnEachKey() {
        Scene3D scene = new Scene3D();
        scene.addMesh("late", 3, 1);
        scene.currentMesh.frozen = false;
        Track late = scene.currentMesh.positionTrack;
        late.appendKey();
        late.setKey(10, 0, 0, 0, 0, 0, 0, 0, 0);
        late.appendKey();
        late.setKey(20, 10, 20, 30, 0, 0, 0, 0, 0);
        scene.addMesh("eased", 3, 1);
        scene.currentMesh.frozen = false;
        Track eased = scene.currentMesh.positionTrack;
        for (int k = 0; k < 3; k++) {
            eased.appendKey();
            // Only key 0 gets 0.5 in its last value. At frame 10 the track must still hit key 1's
            // (1, 2, 3) exactly.
            eased.setKey(10 * k, k, 2 * k, 3 * k, 0, 0, 0, 0, k == 0 ? 0.5 : 0);
        }
        scene.prepareScene();

        scene.setViewport(512, 256, 15f);
        // scene.meshes yields the late mesh, added first, while currentMesh is the eased one added
        // last. Frame 15 lies midway between late's keys at 10 and 20.
        Vector3 mid = scene.meshes.translationVector;
        assertArrayEquals(new double[] {5, 10, 15}, new double[] {mid.coordX, mid.coordY, mid.coordZ}, 1e-9);

        scene.setViewport(512, 256, 10f);
        Vector3 key = scene.currentMesh.translationVector;
        assertArrayEquals(new double[] {1, 2, 3}, new double[] {key.coordX, key.coordY, key.coordZ}, 1e-9);
    }
}
