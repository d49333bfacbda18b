/*
 * Builds an affine transform by chaining translations, rotations and scales onto one 4x4 array,
 * then applies it to vertices, normals and single points. Points are treated as row vectors
 * multiplied by the matrix, with row 3 holding the translation. Each rotation is built in the
 * shared rotationMatrix and post-multiplied through tempMatrix, so every new step acts after the
 * ones already applied. The transform methods only read the matrix, so any number of them can run
 * after one chain of calls.
 */
import java.applet.Applet;

/*
 *
 *  Matrix4 - 4x4 transformation matrix (row major order)
 *
 */

public class Matrix4 extends Applet {

  /**
   * Starts as the identity, so the first operation is composed onto a transform that changes
   * nothing.
   */
  public double[][] matrix = new double[4][4];
  /**
   * The product goes here first because writing it straight into matrix would change matrix[i][0]
   * before later columns of row i are computed from it.
   */
  public double[][] tempMatrix = new double[4][4];
  public double[][] rotationMatrix = new double[4][4];

  public Matrix4()
  {
    setIdentity();
  }

  public final void setIdentity()
  {
    for ( int i = 0; i < 4; ++i )
    {
      for ( int j = 0; j < 4; ++j )
      {
        matrix[i][j] = 0.0;
      }
      matrix[i][i] = 1.0;
    }
  }

  /**
   * Same as the no-argument form but for a caller's array, which must be at least 4 by 4.
   */
  public final void setIdentity ( double[][] m )
  {
    for ( int i = 0; i < 4; ++i )
    {
      for ( int j = 0; j < 4; ++j )
      {
        m[i][j] = 0.0;
      }
      m[i][i] = 1.0;
    }
  }

  /**
   * Copies values element by element, so later changes to m do not reach this matrix.
   */
  public final void load ( double[][] m )
  {
    for ( int i = 0; i < 4; ++i )
    {
      for ( int j = 0; j < 4; ++j )
      {
        matrix[i][j] = m[i][j];
      }
    }
  }

  /**
   * Computes matrix = matrix x m; with row vectors this means that m takes effect after the
   * transform already held.
   */
  public final void multiply ( double[][] m )
  {
    double s;

    for ( int i = 0; i < 4; ++i )
    {
      for ( int j = 0; j < 4; ++j )
      {
        s = matrix[i][0] * m[0][j] +
                matrix[i][1] * m[1][j] +
                matrix[i][2] * m[2][j] +
                matrix[i][3] * m[3][j];

        tempMatrix[i][j] = s;
      }
    }

    for ( int i = 0; i < 4; ++i )
      for ( int j = 0; j < 4; ++j )
      {
        matrix[i][j] = tempMatrix[i][j];
      }
  }

  /**
   * Adding to row 3 matches post-multiplying by a translation while column 3 stays 0, 0, 0, 1,
   * which the rotate and scale methods preserve; from the identity, translate(1, 2, 3) moves the
   * origin to (1, 2, 3).
   */
  public final void translate ( double tx, double ty, double tz )
  {
    matrix[3][0] += tx;
    matrix[3][1] += ty;
    matrix[3][2] += tz;
  }

  /**
   * From the identity, a theta of pi / 2 maps (0, 1, 0) to (0, 0, 1).
   */
  public final void rotateX ( double theta )
  {
    double cosTheta = Math.cos ( theta );
    double sinTheta = Math.sin ( theta );

    setIdentity ( rotationMatrix );

    rotationMatrix[1][1] = cosTheta;
    rotationMatrix[1][2] = sinTheta;
    rotationMatrix[2][1] = -sinTheta;
    rotationMatrix[2][2] = cosTheta;

    multiply ( rotationMatrix );
  }

  public final void rotateY ( double theta )
  {
    double cosTheta = Math.cos ( theta );
    double sinTheta = Math.sin ( theta );

    setIdentity ( rotationMatrix );

    rotationMatrix[0][0] = cosTheta;
    rotationMatrix[0][2] = -sinTheta;
    rotationMatrix[2][0] = sinTheta;
    rotationMatrix[2][2] = cosTheta;

    multiply ( rotationMatrix );
  }

  /**
   * From the identity, a theta of pi / 2 maps (1, 0, 0) to (0, 1, 0).
   */
  public final void rotateZ ( double theta )
  {
    double cosTheta = Math.cos ( theta );
    double sinTheta = Math.sin ( theta );

    setIdentity ( rotationMatrix );

    rotationMatrix[0][0] = cosTheta;
    rotationMatrix[0][1] = sinTheta;
    rotationMatrix[1][0] = -sinTheta;
    rotationMatrix[1][1] = cosTheta;

    multiply ( rotationMatrix );
  }

  /**
   * Only the 3x3 part is scaled and row 3 is left alone, so the translation already held is not
   * scaled: translate(1, 0, 0) and then scale(2, 2, 2) map (1, 0, 0) to (3, 0, 0).
   */
  public final void scale ( double sx, double sy, double sz )
  {
    matrix[0][0] *= sx;
    matrix[1][0] *= sx;
    matrix[2][0] *= sx;
    matrix[0][1] *= sy;
    matrix[1][1] *= sy;
    matrix[2][1] *= sy;
    matrix[0][2] *= sz;
    matrix[1][2] *= sz;
    matrix[2][2] *= sz;
  }

  /**
   * Reads each old position into locals before writing, so the two arrays may be the same; the
   * first vertexCount entries of both must be non-null.
   */
  public final void transformPoints ( Vertex[] oldVertices,
                                      Vertex[] newVertices,
                                      int vertexCount )
  {
    double oldX, oldY, oldZ;

    for ( int i = 0; i < vertexCount; ++i )
    {
      oldX = oldVertices[i].posX;
      oldY = oldVertices[i].posY;
      oldZ = oldVertices[i].posZ;

      newVertices[i].posX = oldX * matrix[0][0] +
                            oldY * matrix[1][0] +
                            oldZ * matrix[2][0] + matrix[3][0];

      newVertices[i].posY = oldX * matrix[0][1] +
                            oldY * matrix[1][1] +
                            oldZ * matrix[2][1] + matrix[3][1];

      newVertices[i].posZ = oldX * matrix[0][2] +
                            oldY * matrix[1][2] +
                            oldZ * matrix[2][2] + matrix[3][2];
    }
  }

  /**
   * Row 3 is skipped, so normals are rotated and scaled but not moved; they are not renormalised,
   * so after scale(2, 2, 2) a unit normal comes out with length 2.
   */
  public final void transformVectors ( Vertex[] oldVectors,
                                       Vertex[] newVectors,
                                       int vectorCount )
  {
    double oldX, oldY, oldZ;

    for ( int i = 0; i < vectorCount; ++i )
    {
      oldX = oldVectors[i].normal.coordX;
      oldY = oldVectors[i].normal.coordY;
      oldZ = oldVectors[i].normal.coordZ;

      newVectors[i].normal.coordX = oldX * matrix[0][0] +
                                      oldY * matrix[1][0] +
                                      oldZ * matrix[2][0];

      newVectors[i].normal.coordY = oldX * matrix[0][1] +
                                      oldY * matrix[1][1] +
                                      oldZ * matrix[2][1];

      newVectors[i].normal.coordZ = oldX * matrix[0][2] +
                                      oldY * matrix[1][2] +
                                      oldZ * matrix[2][2];
    }
  }

  /**
   * Writes to normalOut only, so normalIn keeps its value and repeated calls do not pile up
   * transforms.
   */
  public final void transformVectors ( Face[] faces, int faceCount )
  {
    double oldX, oldY, oldZ;

    for ( int i = 0; i < faceCount; ++i )
    {
      oldX = faces[i].normalIn.coordX;
      oldY = faces[i].normalIn.coordY;
      oldZ = faces[i].normalIn.coordZ;

      faces[i].normalOut.coordX = oldX * matrix[0][0] +
                                  oldY * matrix[1][0] +
                                  oldZ * matrix[2][0];

      faces[i].normalOut.coordY = oldX * matrix[0][1] +
                                  oldY * matrix[1][1] +
                                  oldZ * matrix[2][1];

      faces[i].normalOut.coordZ = oldX * matrix[0][2] +
                                  oldY * matrix[1][2] +
                                  oldZ * matrix[2][2];
    }
  }

  /**
   * The locals let oldPoint and newPoint be the same object.
   */
  public final void transformPoint ( Vector3 oldPoint, Vector3 newPoint )
  {
    double oldX = oldPoint.coordX;
    double oldY = oldPoint.coordY;
    double oldZ = oldPoint.coordZ;

    newPoint.coordX = oldX * matrix[0][0] +
                      oldY * matrix[1][0] +
                      oldZ * matrix[2][0] + matrix[3][0];

    newPoint.coordY = oldX * matrix[0][1] +
                      oldY * matrix[1][1] +
                      oldZ * matrix[2][1] + matrix[3][1];

    newPoint.coordZ = oldX * matrix[0][2] +
                      oldY * matrix[1][2] +
                      oldZ * matrix[2][2] + matrix[3][2];
  }

}
