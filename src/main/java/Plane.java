/**
 * A point p is inside when normal · p + offset is zero or more.
 */
public class Plane {
   public Vector3 normal = new Vector3();
   public double offset;
}
