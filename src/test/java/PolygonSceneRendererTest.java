import static org.junit.Assert.*;

import org.junit.Test;

public class PolygonSceneRendererTest {
    static void keys(VertexChain track, double x, double y, double z) {
        track.clearKeys();
        track.addKey(0, 0, 0, 0, 0, 0, 0, 0, 0);
        track.clearKeys();
        track.addKey(10, x, y, z, 0, 0, 0, 0, 0);
    }

    @Test
    public void tracksMoveMeshCameraAndLightAlongTheirKeys() {
        Scene3D scene = new Scene3D();
        scene.addMesh("m", 3, 1);
        scene.currentMesh.vertices[1].posX = 1;
        scene.currentMesh.vertices[2].posY = 1;
        scene.currentMesh.visible = false;
        keys(scene.currentMesh.material, 10, 20, 30);
        scene.addCamera("c");
        scene.currentCamera.isActive = false;
        keys(scene.currentCamera.clipListA, -10, 0, 40);
        scene.addLight("l");
        scene.currentLight.enabled = false;
        keys(scene.currentLight.material, 0, 100, -50);
        scene.prepareScene();

        scene.setViewport(512, 256, 5f);

        Vector3 mesh = scene.currentMesh.translationVector;
        assertArrayEquals(new double[] {5, 10, 15}, new double[] {mesh.coordX, mesh.coordY, mesh.coordZ}, 1e-9);
        Vector3 eye = scene.currentCamera.eye;
        assertArrayEquals(new double[] {-5, 0, 20}, new double[] {eye.coordX, eye.coordY, eye.coordZ}, 1e-9);
        Vector3 light = scene.currentLight.position;
        assertArrayEquals(new double[] {0, 50, -25}, new double[] {light.coordX, light.coordY, light.coordZ}, 1e-9);
    }
}
