public class PolygonSceneRenderer {
    public SplineInterpolator interpolator = new SplineInterpolator();
    /**
     * This is a single output vector reused by every evaluate call. Each result must be applied
     * before the next call overwrites it.
     */
    public Vector3 gradients = new Vector3();

    // Evaluates every track with more than one key for each object below the scene's limit
    public final void renderPolygons(Scene3D scene) {
        Mesh mesh;
        // Each list runs until a null link, so an empty list does nothing.
        for(mesh = scene.meshes; mesh != null; mesh = mesh.next) {
            // Meshes whose visible flag is set, or whose zoom has reached scene.spareY, are
            // skipped.
            if(mesh.visible || mesh.zoom >= scene.spareY) {
                continue;
            }
            // A track with one key or none is not evaluated, and the object keeps its current
            // value.
            if(mesh.material.knotCount > 1) {
                interpolator.evaluate(mesh.material.knots, mesh.material.knotCount, mesh.zoom, gradients);
                mesh.setTranslation(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
            if(mesh.diffuseMaterial.knotCount > 1) {
                interpolator.evaluate(mesh.diffuseMaterial.knots, mesh.diffuseMaterial.knotCount, mesh.zoom, gradients);
                mesh.setRotation(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
            if(mesh.ambientMaterial.knotCount > 1) {
                interpolator.evaluate(mesh.ambientMaterial.knots, mesh.ambientMaterial.knotCount, mesh.zoom, gradients);
                mesh.setScale(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
        }
        // Lights use intensity as the evaluation parameter and as the value checked against
        // scene.spareY.
        for(PointLight light = scene.lights; light != null; light = light.next) {
            if(light.enabled || light.intensity >= scene.spareY) {
                continue;
            }
            if(light.material.knotCount > 1) {
                interpolator.evaluate(light.material.knots, light.material.knotCount, light.intensity, gradients);
                light.setTranslation(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
        }

        Camera camera;
        for(camera = scene.cameras; camera != null; camera = camera.parent) {
            if(camera.isActive || camera.zoom >= scene.spareY) {
                continue;
            }
            if(camera.clipListA.knotCount > 1) {
                interpolator.evaluate(camera.clipListA.knots, camera.clipListA.knotCount, camera.zoom, gradients);
                camera.setEye(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
            if(camera.clipListB.knotCount > 1) {
                interpolator.evaluate(camera.clipListB.knots, camera.clipListB.knotCount, camera.zoom, gradients);
                camera.setTarget(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
            if(camera.clipListC.knotCount > 1) {
                interpolator.evaluate(camera.clipListC.knots, camera.clipListC.knotCount, camera.zoom, gradients);
                // Only coordX of the result is used for roll.
                camera.roll = gradients.coordX;
            }
            if(camera.clipListD.knotCount > 1) {
                interpolator.evaluate(camera.clipListD.knots, camera.clipListD.knotCount, camera.zoom, gradients);
                // Only coordX of the result is used for fieldOfView.
                camera.fieldOfView = gradients.coordX;
            }
        }

        for(LightViewer sprite = scene.sprites; sprite != null; sprite = sprite.parent) {
            // Sprites have no enabled check. Only the key count and the intensity limit decide
            // whether a sprite is updated.
            if(sprite.material.knotCount > 1 && sprite.intensity < scene.spareY) {
                interpolator.evaluate(sprite.material.knots, sprite.material.knotCount, sprite.intensity, gradients);
                sprite.setPosition(gradients.coordX, gradients.coordY, gradients.coordZ);
            }
        }
    }
}
