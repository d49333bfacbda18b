import java.applet.Applet;

public class LightViewer extends Applet {
	public Vector3 position;
	public Vector3 target;
	public Track positionTrack;
	public double frame;
	public LightViewer next;
	public Matrix4 rotation;
	public Matrix4 translation;
	public Face triangle;

	public LightViewer() {
		new Marker();
		positionTrack = new Track();
		position = new Vector3();
		target = new Vector3();
		rotation = new Matrix4();
		rotation.setIdentity();
		translation = new Matrix4();
		translation.setIdentity();
		roundToThousand(1000);
		triangle = new Face();
		// face and face2 alias triangle, so the chain sets all three corner indices to 0.
		Face face = triangle;
		Face face2 = triangle;
		triangle.vertexC = 0;
		face2.vertexB = 0;
		face.vertexA = 0;
	}

	public final void roundToThousand(int i) {
		int i1 = i - i % 1000;
	}

	public final void setPosition(double d, double d1, double d2) {
		position.coordX = d;
		position.coordY = d1;
		position.coordZ = d2;
		// Rebuilt from identity on each call, so translation holds only the latest position.
		translation.setIdentity();
		translation.translate(d, d1, d2);
	}
}
