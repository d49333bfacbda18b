/**
 * Keeps a look-at camera: updateView turns eye, target and roll into a view matrix and calls
 * buildFrustum, which builds the five clip planes from fieldOfView alone. FaceRenderer reads
 * fieldOfView for its focal lengths, and Vertex reads the planes for its clip distances. setEye
 * and setTarget only store coordinates, so updateView must follow before the matrix reflects them.
 */
public class Camera {
   public String label;
   public Vector3 eye;
   public Vector3 target;
   public Camera next;
   public double roll;
   public Track eyeTrack;
   public Track targetTrack;
   public Track rollTrack;
   public Track fovTrack;
   public FrustumPlanes frustum;
   public boolean frozen;
   public double frame;
   public Matrix4 matrix;
   /**
    * Full view angle in degrees, 48 by default; both buildFrustum and FaceRenderer halve it
    * through PI * fov / 360.
    */
   public double fieldOfView;
   public Vector3 viewVector;

   public Camera() {
      this.frustum = new FrustumPlanes();
      this.frozen = true;
      new Vector3();
      this.viewVector = new Vector3();
      this.eyeTrack = new Track();
      this.targetTrack = new Track();
      this.rollTrack = new Track();
      this.fovTrack = new Track();
      this.fieldOfView = 48.0D;
      this.target = new Vector3();
      this.eye = new Vector3();
      this.matrix = new Matrix4();
   }

   private final double vectorLength(Vector3 vector) {
      return Math.sqrt(vector.coordX * vector.coordX + vector.coordY * vector.coordY + vector.coordZ * vector.coordZ);
   }

   private final void normalize(Vector3 vector) {
      // A zero-length vector would give NaN components; the normals built here never have zero
      // length, since the cos and sin of one angle are never both zero.
      double length = this.vectorLength(vector);
      vector.coordX /= length;
      vector.coordY /= length;
      vector.coordZ /= length;
   }

   private final void setVector(Vector3 vector, double x, double y, double z) {
      vector.coordX = x;
      vector.coordY = y;
      vector.coordZ = z;
   }

   /**
    * The half-angle is PI*fov/360. Side planes bound |x/z| at tan(half); with their doubled
    * cosine, the top and bottom planes bound |y/z| at tan(half)/2. With the focal lengths in
    * FaceRenderer these bounds fall on screen edges 0..512 and 0..256. Plane 4 keeps z ≥ -1.
    */
   public final void buildFrustum(Vector3 direction, double fov) {
      double sin = Math.sin(Math.PI * fov / 360.0D);
      double cos = Math.cos(Math.PI * fov / 360.0D);
      this.frustum.planes[0].offset = 0.0D;
      this.frustum.planes[1].offset = 0.0D;
      this.frustum.planes[2].offset = 0.0D;
      this.frustum.planes[3].offset = 0.0D;
      this.frustum.planes[4].offset = 1.0D;
      this.setVector(this.frustum.planes[0].normal, cos, 0.0D, sin);
      this.setVector(this.frustum.planes[1].normal, -cos, 0.0D, sin);
      this.setVector(this.frustum.planes[2].normal, 0.0D, cos * 2.0D, sin);
      this.setVector(this.frustum.planes[3].normal, 0.0D, -cos * 2.0D, sin);
      this.setVector(this.frustum.planes[4].normal, 0.0D, 0.0D, 1.0D);

      // Normalizing keeps each plane's inside sign, so clipping decisions and crossing ratios do
      // not change, but it makes the clip distances true distances.
      for (int i = 0; i < 5; ++i) {
         this.normalize(this.frustum.planes[i].normal);
      }

   }

   /**
    * Rebuilds the view matrix and frustum; call after changing eye, target, roll or fieldOfView.
    */
   public final void updateView() {
      // dx, dy and dz point from the eye to the target.
      double dx = -(this.eye.coordX - this.target.coordX);
      double dy = -(this.eye.coordY - this.target.coordY);
      double dz = -(this.eye.coordZ - this.target.coordZ);
      this.matrix.setIdentity();
      // With the eye at the origin and target (1, 0, 1), yaw is -atan2(1, 1) = -PI/4 and pitch is
      // atan2(0, √2) = 0.
      double yaw = -Math.atan2(dx, dz);
      double pitch = Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
      this.matrix.rotateY(yaw);
      this.matrix.rotateX(pitch);
      this.matrix.rotateZ(this.roll);
      double[][] m = this.matrix.matrix;
      // Row 3 gets the eye pushed through the rotation columns and negated; with an identity
      // rotation, eye (1, 2, 3) gives (-1, -2, -3).
      m[3][0] = -(m[0][0] * this.eye.coordX + m[1][0] * this.eye.coordY + m[2][0] * this.eye.coordZ);
      m[3][1] = -(m[0][1] * this.eye.coordX + m[1][1] * this.eye.coordY + m[2][1] * this.eye.coordZ);
      m[3][2] = -(m[0][2] * this.eye.coordX + m[1][2] * this.eye.coordY + m[2][2] * this.eye.coordZ);
      this.viewVector.coordX = -(this.eye.coordX - this.target.coordX);
      this.viewVector.coordY = -(this.eye.coordY - this.target.coordY);
      this.viewVector.coordZ = -(this.eye.coordZ - this.target.coordZ);
      this.buildFrustum(this.viewVector, this.fieldOfView);
   }

   public final void setEye(double x, double y, double z) {
      // Stores only; nothing is rebuilt until updateView runs.
      this.eye.coordX = x;
      this.eye.coordY = y;
      this.eye.coordZ = z;
   }

   public final void setTarget(double x, double y, double z) {
      this.target.coordX = x;
      this.target.coordY = y;
      this.target.coordZ = z;
   }
}
