import java.io.DataInputStream;
import java.io.IOException;

/**
 * A light in a list linked through next. accumulateLight reads viewPosition as its position and
 * skips the meshes on the exclude list. A null falloffTable means plain red, green and blue are used.
 */
public class PointLight {
	public Vector3 position;
	public Vector3 viewPosition;
	public boolean attenuated;
	public double attenuationNear;
	public double attenuationFar;
	public ExcludedMesh excludedHead;
	public ExcludedMesh excludedTail;
	public double frame;
	public Track positionTrack;
	public boolean frozen;
	public boolean worldSpace;
	public int falloffTable[];
	public double brightness;
	public double red;
	public double green;
	public double blue;
	public PointLight next;
	public String name;

	public PointLight() {
		new Matrix4();
		frozen = true;
		worldSpace = true;
		brightness = 1.0D;
		blue = 1.0D;
		green = 1.0D;
		red = 1.0D;
		falloffTable = null;
		positionTrack = new Track();
		position = new Vector3();
		viewPosition = new Vector3();
		attenuated = false;
	}

	public final void exclude(Mesh mesh) {
		if (excludedTail == null) {
			excludedTail = new ExcludedMesh();

			excludedTail.next = null;
			excludedHead = excludedTail;
		} else {
			ExcludedMesh node = new ExcludedMesh();

			excludedTail.next = node;
			excludedTail = node;
			excludedTail.next = null;
		}
		excludedTail.mesh = mesh;
	}

	public final boolean illuminates(Mesh mesh) {
		ExcludedMesh node = excludedHead;
		while (node != null) {
			if (node.mesh == mesh)
				return false;

			node = node.next;
		}
		return true;
	}

	/**
	 * Sets viewPosition too, because lighting reads viewPosition rather than position.
	 */
	public final void setTranslation(double x, double y, double z) {
		position.coordX = x;
		position.coordY = y;
		position.coordZ = z;
		viewPosition.coordX = x;
		viewPosition.coordY = y;
		viewPosition.coordZ = z;
	}

	/**
	 * far must exceed near, because the falloff divides by their difference.
	 */
	public final void setAttenuation(double near, double far) {
		attenuated = true;
		attenuationNear = near;
		attenuationFar = far;
	}

	public final void setColor(double r, double g, double b) {
		red = r;
		green = g;
		blue = b;
	}

	// Reads 256 RGB entries of 6-bit components and scales them to 8 bits. A missing or short
	// palette leaves no table, so the light keeps its plain colour.
	public final void loadPalette(WadInputStream wad, String name) {
		falloffTable = new int[256];
		try (DataInputStream palette = new DataInputStream(wad.openEntry(name))) {
			for (int i = 0; i < 256; i++) {
				char r = (char) palette.readUnsignedByte();
				char g = (char) palette.readUnsignedByte();
				char b = (char) palette.readUnsignedByte();
				// Each 6-bit value times 4 fills 8 bits, so 63 becomes 252.
				falloffTable[i] = (r * 4 << 16) + (g * 4 << 8) + b * 4;
			}

		} catch (IOException | NullPointerException ioe) {
			falloffTable = null;
			System.out.println(name + " not found!");
		}
	}
}
