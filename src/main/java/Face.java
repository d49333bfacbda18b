/*
 *
 *  Face - object mesh face
 *
 */

public class Face {

  /**
   * Matrix4.transformVectors(Face[], int) reads normalIn and writes normalOut, so normalIn keeps
   * the untransformed normal; both start allocated so that this call can write into them.
   */
  public int vertexA, vertexB, vertexC;
  public Vector3 centroid;
  public double weight;
  public boolean edgeAB;
  public boolean edgeBC;
  public boolean edgeCA;
  public int edgeIdAB;
  public int edgeIdBC;
  public int edgeIdCA;
  public boolean outlineAB;
  public boolean outlineBC;
  public boolean outlineCA;
  public int[] neighbors;
  public int neighborCount;
  public boolean closed;
  public boolean visible;
  public int edgeStyle;
  public int edgeColor;
  public int[] texture;
  public short[] mask;
  public int baseColor, shadedColor;
  public int lightR;
  public int lightG;
  public int lightB;
  public int shadingMode;
  public int shadingRange;
  public int quality;
  /**
   * Opacity starts at 128, while every other numeric field starts at zero.
   */
  public int opacity = 128;
  public Vector3 normalIn = new Vector3();
  public Vector3 normalOut = new Vector3();
  public Sprite3D sprite;
  public Mesh mesh;

  public Face()
  {
    // Allocated here so the centroid can be filled in place.
    centroid = new Vector3();
    // Both colours start at 0x00FFFFFF, white.
    baseColor = shadedColor = 0x00FFFFFF;
    outlineAB = false;
    outlineBC = false;
    outlineCA = false;
  }

}
