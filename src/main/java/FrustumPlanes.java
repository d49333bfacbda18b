/**
 * Holds the five planes that Camera.buildFrustum fills and that clipping tests against.
 */
public class FrustumPlanes {
   public Plane[] planes = new Plane[5];

   public FrustumPlanes() {
      for (int i = 0; i < 5; ++i) {
         this.planes[i] = new Plane();
      }

   }
}
