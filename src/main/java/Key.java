/**
 * One node of a Track's key list: frame, position, tangents and the spline's shaping parameters.
 */
public class Key {
   public double frame;
   public Vector3 position = new Vector3();
   public Vector3 tangentIn = new Vector3();
   public Vector3 tangentOut = new Vector3();
   public double tension;
   public double continuity;
   public double bias;
   public double easeTo;
   public double easeFrom;
   public Key next;
}
