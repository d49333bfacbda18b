/*
 * Holds a point sprite kept in a singly linked list through next. positionTrack supplies its keys,
 * and setPosition stores the coordinates and rebuilds translation, while rotation starts as
 * identity.
 */
import java.applet.Applet;

public class Sprite3D extends Applet {
	public Vector3 position;
	public Vector3 viewPosition;
	public Track positionTrack;
	public double frame;
	public Sprite3D next;
	public Matrix4 rotation;
	public Matrix4 translation;
	public Face face;

	public Sprite3D() {
		new Marker();
		positionTrack = new Track();
		position = new Vector3();
		viewPosition = new Vector3();
		rotation = new Matrix4();
		rotation.setIdentity();
		translation = new Matrix4();
		translation.setIdentity();
		roundToThousand(1000);
		// The face's three vertex indices all start at 0.
		face = new Face();
		face.vertexC = 0;
		face.vertexB = 0;
		face.vertexA = 0;
	}

	public final void roundToThousand(int i) {
		int i1 = i - i % 1000;
	}

	public final void setPosition(double x, double y, double z) {
		position.coordX = x;
		position.coordY = y;
		position.coordZ = z;
		// Rebuilt from identity on each call, so translation holds only the latest position.
		translation.setIdentity();
		translation.translate(x, y, z);
	}
}
