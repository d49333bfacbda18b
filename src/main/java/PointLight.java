import java.io.DataInputStream;
import java.io.IOException;

/**
 * A light in a list linked through next. accumulateLight reads target as its position and skips
 * renderers on the owner list. A null falloffTable means plain red, green and blue are used.
 */
public class PointLight {
	public Vector3 position;
	public Vector3 target;
	public boolean attenuated;
	public double attenuationNear;
	public double attenuationFar;
	public LightOwnerNode ownerHead;
	public LightOwnerNode ownerTail;
	public double frame;
	public Track positionTrack;
	public boolean frozen;
	public boolean active;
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
		active = true;
		brightness = 1.0D;
		blue = 1.0D;
		green = 1.0D;
		red = 1.0D;
		falloffTable = null;
		positionTrack = new Track();
		position = new Vector3();
		target = new Vector3();
		attenuated = false;
		positionTrack = new Track();
	}

	public final void addTarget(Mesh sceneRenderer3) {
		if (ownerTail == null) {
			ownerTail = new LightOwnerNode();

			ownerTail.next = null;
			ownerHead = ownerTail;
		} else {
			LightOwnerNode lightownernode = new LightOwnerNode();

			ownerTail.next = lightownernode;
			ownerTail = lightownernode;
			ownerTail.next = null;
		}
		ownerTail.owner = sceneRenderer3;
	}

	public final boolean isNotOwnedBy(Mesh sceneRenderer3) {
		LightOwnerNode node = ownerHead;
		while (node != null) {
			if (node.owner == sceneRenderer3)
				return false;

			node = node.next;
		}
		return true;
	}

	/**
	 * Sets target too, because lighting reads target rather than position.
	 */
	public final void setTranslation(double d, double d1, double d2) {
		position.coordX = d;
		position.coordY = d1;
		position.coordZ = d2;
		target.coordX = d;
		target.coordY = d1;
		target.coordZ = d2;
	}

	/**
	 * far must exceed near, because the falloff divides by their difference.
	 */
	public final void setAttenuation(double d, double d1) {
		attenuated = true;
		attenuationNear = d;
		attenuationFar = d1;
	}

	public final void setColor(double d, double d1, double d2) {
		red = d;
		green = d1;
		blue = d2;
	}

	// Reads 256 RGB entries of 6-bit components and scales them to 8 bits. A missing or short
	// palette leaves no table, so the light keeps its plain colour.
	public final void loadPalette(WadInputStream wadinputstream, String s) {
		falloffTable = new int[256];
		try (DataInputStream datainputstream = new DataInputStream(wadinputstream.openEntry(s))) {
			for (int i = 0; i < 256; i++) {
				char c = (char) datainputstream.readUnsignedByte();
				char c1 = (char) datainputstream.readUnsignedByte();
				char c2 = (char) datainputstream.readUnsignedByte();
				// Each 6-bit value times 4 fills 8 bits, so 63 becomes 252.
				falloffTable[i] = (c * 4 << 16) + (c1 * 4 << 8) + c2 * 4;
			}

		} catch (IOException | NullPointerException ioe) {
			falloffTable = null;
			System.out.println(s + " not found!");
		}
	}
}
