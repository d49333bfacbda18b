public class SceneUpdater {
    public SplineInterpolator interpolator = new SplineInterpolator();
    /**
     * This is a single output vector reused by every evaluate call. Each result must be applied
     * before the next call overwrites it.
     */
    public Vector3 value = new Vector3();

    // Evaluates every track with more than one key for each object below the scene's limit
    public final void update(Scene3D scene) {
        Mesh mesh;
        // Each list runs until a null link, so an empty list does nothing.
        for(mesh = scene.meshes; mesh != null; mesh = mesh.next) {
            // Meshes that are frozen, or whose frame has reached scene.lastFrame, are skipped.
            if(mesh.frozen || mesh.frame >= scene.lastFrame) {
                continue;
            }
            // A track with one key or none is not evaluated, and the object keeps its current
            // value.
            if(mesh.positionTrack.knotCount > 1) {
                interpolator.evaluate(mesh.positionTrack.knots, mesh.positionTrack.knotCount, mesh.frame, value);
                mesh.setTranslation(value.coordX, value.coordY, value.coordZ);
            }
            if(mesh.rotationTrack.knotCount > 1) {
                interpolator.evaluate(mesh.rotationTrack.knots, mesh.rotationTrack.knotCount, mesh.frame, value);
                mesh.setRotation(value.coordX, value.coordY, value.coordZ);
            }
            if(mesh.scaleTrack.knotCount > 1) {
                interpolator.evaluate(mesh.scaleTrack.knots, mesh.scaleTrack.knotCount, mesh.frame, value);
                mesh.setScale(value.coordX, value.coordY, value.coordZ);
            }
        }
        // Lights use frame as the evaluation parameter and as the value checked against
        // scene.lastFrame.
        for(PointLight light = scene.lights; light != null; light = light.next) {
            if(light.frozen || light.frame >= scene.lastFrame) {
                continue;
            }
            if(light.positionTrack.knotCount > 1) {
                interpolator.evaluate(light.positionTrack.knots, light.positionTrack.knotCount, light.frame, value);
                light.setTranslation(value.coordX, value.coordY, value.coordZ);
            }
        }

        Camera camera;
        for(camera = scene.cameras; camera != null; camera = camera.next) {
            if(camera.frozen || camera.frame >= scene.lastFrame) {
                continue;
            }
            if(camera.eyeTrack.knotCount > 1) {
                interpolator.evaluate(camera.eyeTrack.knots, camera.eyeTrack.knotCount, camera.frame, value);
                camera.setEye(value.coordX, value.coordY, value.coordZ);
            }
            if(camera.targetTrack.knotCount > 1) {
                interpolator.evaluate(camera.targetTrack.knots, camera.targetTrack.knotCount, camera.frame, value);
                camera.setTarget(value.coordX, value.coordY, value.coordZ);
            }
            if(camera.rollTrack.knotCount > 1) {
                interpolator.evaluate(camera.rollTrack.knots, camera.rollTrack.knotCount, camera.frame, value);
                // Only coordX of the result is used for roll.
                camera.roll = value.coordX;
            }
            if(camera.fovTrack.knotCount > 1) {
                interpolator.evaluate(camera.fovTrack.knots, camera.fovTrack.knotCount, camera.frame, value);
                // Only coordX of the result is used for fieldOfView.
                camera.fieldOfView = value.coordX;
            }
        }

        for(Sprite3D sprite = scene.sprites; sprite != null; sprite = sprite.next) {
            // Sprites have no frozen check. Only the key count and the frame limit decide
            // whether a sprite is updated.
            if(sprite.positionTrack.knotCount > 1 && sprite.frame < scene.lastFrame) {
                interpolator.evaluate(sprite.positionTrack.knots, sprite.positionTrack.knotCount, sprite.frame, value);
                sprite.setPosition(value.coordX, value.coordY, value.coordZ);
            }
        }
    }
}
