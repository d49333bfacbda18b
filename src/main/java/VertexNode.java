/**
 * Single link; next is null on the last node of a chain.
 */
public class VertexNode {
   public double sortKey;
   public Vector3 position = new Vector3();
   public Vector3 normal = new Vector3();
   public Vector3 tangent = new Vector3();
   public double texU;
   public double texV;
   public double red;
   public double green;
   public double blue;
   public VertexNode next;
}
