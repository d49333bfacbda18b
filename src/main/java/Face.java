/*
 *
 *  Face - object mesh face
 *
 */

public class Face {

  public int sizeX, sizeY, sizeZ;
  public Vector3 origin;
  public double weight;
  public boolean locked;
  public boolean hidden;
  public boolean marked;
  public int minLevel;
  public int maxLevel;
  public int level;
  public boolean dirty;
  public boolean ready;
  public boolean valid;
  public int[] neighbors;
  public int neighborCount;
  public boolean closed;
  public boolean smooth;
  public int startIndex;
  public int endIndex;
  public int[] order;
  public short[] data;
  public int minValue, maxValue;
  public int phase;
  public int offset;
  public int stride;
  public int count;
  public int total;
  public int mode;
  public int threshold = 128;
  /**
   * normalIn is the source normal; Matrix4.transformVectors(Face[], int) writes its transformed,
   * untranslated form into normalOut.
   */
  public Vector3 normalIn = new Vector3();
  public Vector3 normalOut = new Vector3();
  public LightViewer material;
  public SceneRenderer3 texture;

  public Face()
  {
    origin = new Vector3();
    // Both bounds start at 0x00FFFFFF, the low 24 bits set.
    minValue = maxValue = 0x00FFFFFF;
    dirty = false;
    ready = false;
    valid = false;
  }

}
