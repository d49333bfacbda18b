/**
 * Holds one vertex as the clipper and the rasterizers use it: a position that projectToScreen
 * replaces in place with 16.16 screen x and y and a scaled z, integer texture coordinates,
 * fixed-point normal values and per-plane clip distances. computeClipDistances reads the camera's
 * frustum planes and expects a position that has not yet been projected.
 */
public class Vertex {
   public double posX;
   public double posY;
   public double posZ;
   public int texU;
   public int texV;
   public int fixedY;
   public int fixedX;
   public int lightR;
   public int lightG;
   public int lightB;
   public Vector3 normal;
   public double[] clipDistances;

   public Vertex() {
      this.normal = new Vector3();
      this.clipDistances = new double[6];
   }

   public final void computeClipDistances(Camera camera) {
      for (int i = 0; i < 5; ++i) {
         // clipAndDraw treats a result of zero or more as inside.
         this.clipDistances[i] = this.posX * camera.frustum.planes[i].normal.coordX + this.posY * camera.frustum.planes[i].normal.coordY + this.posZ * camera.frustum.planes[i].normal.coordZ + camera.frustum.planes[i].offset;
      }

   }

   public final void projectToScreen(double focalX, double focalY, double centerX, double centerY) {
      double z = this.posZ;
      double screenX = this.posX * focalX / this.posZ + centerX;
      double screenY = this.posY * focalY / this.posZ + centerY;
      // Store the result in 16.16 fixed point
      this.posX = screenX * 65536.0D;
      this.posY = screenY * 65536.0D;
      this.posZ = z * 65536.0D;
   }
}
