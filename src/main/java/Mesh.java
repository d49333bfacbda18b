import java.applet.Applet;
import java.awt.MediaTracker;

/**
 * Holds one mesh with its triangles, edge list, transforms and shading state. The per-triangle
 * setters below write every triangle up to triangleCount.
 */
public class Mesh extends Applet {
	public String label;
	public int vertexCount;
	public int triangleCount;
	public Vertex[] vertices;
	public Vertex[] viewVertices;
	public Vertex[] vertexBackup;
	public Vector3 translationVector;
	public Face[] triangles;
	public int[][] vertexTriangles;
	public int vertexTriangleCounts[];
	public double frame;
	public Vector3 scale;
	public Matrix4 rotation;
	public Matrix4 translation;
	public boolean outlined = false;
	public int outlineColor;
	public int outlineThickness;
	public EdgeNode edgeHead;
	public EdgeNode edgeTail;
	public int edgeUseCounts[];
	public int edgeCount;
	public boolean smoothShading = false;
	public Track positionTrack;
	public Track scaleTrack;
	public Track rotationTrack;
	public boolean frozen = true;
	public boolean backfaceCulling = true;
	public int shadingMode;
	public int shadingRange;
	public boolean normalsDirty;
	public boolean hidden;

	public Mesh next;
	public LightColor colorAccumulator;

	public Mesh() {
		new Marker();
		colorAccumulator = new LightColor();
		new MediaTracker(this);
		hidden = false;
		rotation = new Matrix4();
		translation = new Matrix4();
		scale = new Vector3();
		scale.coordZ = 1.0D;
		scale.coordY = 1.0D;
		scale.coordX = 1.0D;
		translationVector = new Vector3();
		normalsDirty = true;
		positionTrack = new Track();
		rotationTrack = new Track();
		scaleTrack = new Track();
	}

	public final void hide() {
		hidden = true;
	}

	public final void show() {
		hidden = false;
	}

	public final void rebuildEdges() {
		outlined = true;
		buildEdges();
	}

	public final void showEdges() {
		new Marker();
		setEdgeStyle(1000);
	}

	public final void hideEdges() {
		new Marker();
		setEdgeStyle(0);
	}

	public final void disableBackfaceCulling() {
		backfaceCulling = false;
	}

	public final void setEdgeStyle(int i) {
		for (int j = 0; j < triangleCount; ++j)
			triangles[j].edgeStyle = i;

	}

	public final void setEdgeColor(int i) {
		for (int j = 0; j < triangleCount; ++j)
			triangles[j].edgeColor = i;

	}

	/**
	 * Every triangle receives the same array, so later changes to it show on all of them.
	 */
	public final void setTexture(int tint[]) {
		for (int i = 0; i < triangleCount; ++i) {
			triangles[i].texture = tint;
		}

	}

	/**
	 * As with setTriangleTint, all triangles share this one array.
	 */
	public final void setMask(short data[]) {
		for (int i = 0; i < triangleCount; ++i)
			triangles[i].mask = data;
	}

	public final void setTriangleColor(int i) {
		for (int j = 0; j < triangleCount; ++j) {
			triangles[j].baseColor = i;
			triangles[j].shadedColor = i;
		}

	}

	public final void setTriangleRgb(int i, int j, int k) {
		// Packs as 0xRRGGBB with no masking, so each component must lie in 0..255; (255, 128, 0)
		// gives 0xFF8000.
		int l = (i << 16) + (j << 8) + k;
		for (int i1 = 0; i1 < triangleCount; ++i1) {
			triangles[i1].baseColor = l;
			triangles[i1].shadedColor = l;
		}

	}

	/**
	 * The backup gets new Vertex objects, so later edits to vertices leave it unchanged. normal
	 * is copied field by field into the backup's own normal.
	 */
	public final void copyVertices() {
		vertexBackup = new Vertex[vertexCount];
		for (int i = 0; i < vertexCount; i++)
			vertexBackup[i] = new Vertex();

		for (int j = 0; j < vertexCount; j++) {
			vertexBackup[j].posX = vertices[j].posX;
			vertexBackup[j].posY = vertices[j].posY;
			vertexBackup[j].posZ = vertices[j].posZ;
			vertexBackup[j].texU = vertices[j].texU;
			vertexBackup[j].texV = vertices[j].texV;
			vertexBackup[j].fixedY = vertices[j].fixedY;
			vertexBackup[j].fixedX = vertices[j].fixedX;
			vertexBackup[j].lightR = vertices[j].lightR;
			vertexBackup[j].lightG = vertices[j].lightG;
			vertexBackup[j].lightB = vertices[j].lightB;
			vertexBackup[j].normal.coordX = vertices[j].normal.coordX;
			vertexBackup[j].normal.coordY = vertices[j].normal.coordY;
			vertexBackup[j].normal.coordZ = vertices[j].normal.coordZ;
		}

	}

	public final void setTranslation(double d, double d1, double d2) {
		translationVector.coordX = d;
		translationVector.coordY = d1;
		translationVector.coordZ = d2;
		// Resetting to identity first keeps earlier calls from accumulating.
		translation.setIdentity();
		translation.translate(translationVector.coordX, translationVector.coordY, translationVector.coordZ);
	}

	public final void setRotation(double d, double d1, double d2) {
		// Rotations apply in the order Y, X, Z. They do not commute, so reordering them changes
		// the result.
		rotation.setIdentity();
		rotation.rotateY(d);
		rotation.rotateX(d1);
		rotation.rotateZ(d2);
	}

	// The last three digits select the mode, the thousands the range.
	public final void setShadingMode(int i) {
		shadingMode = i % 1000;
		shadingRange = i - shadingMode;
		// For example, 2005 gives mode 5 and range 2000, while 7 gives range 0, which is replaced
		// here by 1000.
		if (shadingRange == 0) {
			shadingRange = 1000;
		}
		for (int j = 0; j < triangleCount; j++) {
			triangles[j].shadingMode = shadingMode;
			triangles[j].shadingRange = shadingRange;
		}

	}

	/**
	 * Appends an empty node to the edge list; edgeHead is set only when the list starts empty.
	 */
	private final void appendEdge() {
		if (edgeTail == null) {
			edgeTail = new EdgeNode();

			edgeTail.next = null;
			edgeHead = edgeTail;
		} else {
			EdgeNode edgenode = new EdgeNode();

			edgeTail.next = edgenode;
			edgeTail = edgenode;
			edgeTail.next = null;
		}
	}

	// Collects the three edges of every triangle and gives edges sharing the same vertices one id.
	private final void buildEdges() {
		// Sides are stored as (X, Y), (Y, Z) and (X, Z). Each is flagged so the last loop knows
		// which triangle field takes its id.
		int i = 0;
		for (int k = 0; k < triangleCount; k++) {
			appendEdge();
			edgeTail.vertexA = triangles[k].vertexA;
			edgeTail.vertexB = triangles[k].vertexB;
			edgeTail.triangle = triangles[k];
			edgeTail.hasEdgeAB = true;
			appendEdge();
			edgeTail.vertexA = triangles[k].vertexB;
			edgeTail.vertexB = triangles[k].vertexC;
			edgeTail.triangle = triangles[k];
			edgeTail.hasEdgeBC = true;
			appendEdge();
			edgeTail.vertexA = triangles[k].vertexA;
			edgeTail.vertexB = triangles[k].vertexC;
			edgeTail.triangle = triangles[k];
			edgeTail.hasEdgeCA = true;
		}

		// Each node stamps its index onto every node with the same pair in either direction, so
		// the last matching node wins: if nodes 1 and 3 share a pair, both end with id 3. The cost
		// is quadratic in the number of nodes.
		int l = 0;
		for (EdgeNode edgenode = edgeHead; edgenode != null; edgenode = edgenode.next) {
			int i1 = edgenode.vertexA;
			int j1 = edgenode.vertexB;
			for (EdgeNode edgenode1 = edgeHead; edgenode1 != null; edgenode1 = edgenode1.next)
				if ((edgenode1.vertexA == i1 && edgenode1.vertexB == j1)
						|| (edgenode1.vertexA == j1 && edgenode1.vertexB == i1))
					edgenode1.edgeId = l;
			l++;
		}

		// Ids run up to the node count minus one, and there are three nodes per triangle.
		// edgeFlags therefore has a slot for every id, though some numbers go unused.
		edgeUseCounts = new int[l];
		edgeCount = l;
		// AB ids go to edgeIdAB, BC ids to edgeIdBC and CA ids to edgeIdCA.
		for (edgeTail = edgeHead; edgeTail != null; edgeTail = edgeTail.next) {
			if (edgeTail.hasEdgeAB)
				edgeTail.triangle.edgeIdAB = edgeTail.edgeId;
			if (edgeTail.hasEdgeBC)
				edgeTail.triangle.edgeIdBC = edgeTail.edgeId;
			if (edgeTail.hasEdgeCA)
				edgeTail.triangle.edgeIdCA = edgeTail.edgeId;
		}

	}

	/**
	 * Makes two passes per vertex: the first counts corners that reference it, the second fills an
	 * array of exactly that size with triangle indices. A triangle naming the vertex in two
	 * corners is listed twice.
	 */
	public final void buildVertexTriangleIndex() {
		vertexTriangles = new int[vertexCount][];
		vertexTriangleCounts = new int[vertexCount];

		for (int i = 0; i < vertexCount; i++) {
			int l = 0;
			for (int j = 0; j < triangleCount; j++) {
				if (triangles[j].vertexA == i)
					l++;
				if (triangles[j].vertexB == i)
					l++;
				if (triangles[j].vertexC == i)
					l++;
			}

			vertexTriangles[i] = new int[l];
			vertexTriangleCounts[i] = l;
			int i1 = 0;
			for (int k = 0; k < triangleCount; k++) {
				if (triangles[k].vertexA == i) {
					vertexTriangles[i][i1] = k;
					i1++;
				}
				if (triangles[k].vertexB == i) {
					vertexTriangles[i][i1] = k;
					i1++;
				}
				if (triangles[k].vertexC == i) {
					vertexTriangles[i][i1] = k;
					i1++;
				}
			}

		}

	}

	/**
	 * Needs buildVertexTriangleIndex to have run on the current triangles.
	 */
	public final void computeNormals() {
		for (int i = 0; i < triangleCount; i++) {
			int j = triangles[i].vertexA;
			int l = triangles[i].vertexB;
			int i1 = triangles[i].vertexC;
			double d = vertices[j].posX;
			double d1 = vertices[j].posY;
			double d2 = vertices[j].posZ;
			double d3 = vertices[l].posX;
			double d4 = vertices[l].posY;
			double d5 = vertices[l].posZ;
			double d6 = vertices[i1].posX;
			double d7 = vertices[i1].posY;
			double d8 = vertices[i1].posZ;
			// The face normal is (v0 − v1) × (v0 − v2), so its direction follows the corner order
			// X, Y, Z. A zero-area triangle gives zero length and NaN components.
			double d9 = (d1 - d4) * (d2 - d8) - (d2 - d5) * (d1 - d7);
			double d10 = (d2 - d5) * (d - d6) - (d - d3) * (d2 - d8);
			double d11 = (d - d3) * (d1 - d7) - (d1 - d4) * (d - d6);
			double d12 = 1.0D / Math.sqrt(d9 * d9 + d10 * d10 + d11 * d11);
			triangles[i].normalIn.coordX = d9 * d12;
			triangles[i].normalIn.coordY = d10 * d12;
			triangles[i].normalIn.coordZ = d11 * d12;
		}

		// Vertex normal is the normalized average of the adjacent triangle normals.
		for (int k = 0; k < vertexCount; k++) {
			// A vertex used by no triangle has count 0 and ends with NaN components. Dividing by
			// the count before normalizing does not change the direction.
			double d13 = vertexTriangleCounts[k];
			double d15 = 0.0D;
			double d17 = 0.0D;
			double d19 = 0.0D;
			int j1 = vertexTriangleCounts[k];
			for (int k1 = 0; k1 < j1; k1++) {
				d15 += triangles[vertexTriangles[k][k1]].normalIn.coordX;
				d17 += triangles[vertexTriangles[k][k1]].normalIn.coordY;
				d19 += triangles[vertexTriangles[k][k1]].normalIn.coordZ;
			}

			d15 /= d13;
			d17 /= d13;
			d19 /= d13;
			double d14 = 1.0D / Math.sqrt(d15 * d15 + d17 * d17 + d19 * d19);
			vertices[k].normal.coordX = d15 * d14;
			vertices[k].normal.coordY = d17 * d14;
			vertices[k].normal.coordZ = d19 * d14;
		}

	}

	// Sums the contribution of every light not excluded for this mesh, starting from the ambient color.
	private final LightColor accumulateLight(PointLight lights, double d, double d1, double d2, double d3,
			double d4, double d5, LightColor ambient) {
		// Starts from the ambient value. It returns colorAccumulator itself, so the
		// next call overwrites a result the caller may still hold.
		double d6 = 0.0D;
		PointLight light = lights;
		colorAccumulator.red = ambient.red;
		colorAccumulator.green = ambient.green;
		colorAccumulator.blue = ambient.blue;
		for (; light != null; light = light.next)
			if (light.illuminates(this)) {
				double d7 = light.viewPosition.coordX - d;
				double d8 = light.viewPosition.coordY - d1;
				double d9 = light.viewPosition.coordZ - d2;
				double d10 = Math.sqrt(d7 * d7 + d8 * d8 + d9 * d9);
				double d11 = d7 / d10;
				double d12 = d8 / d10;
				double d13 = d9 / d10;
				if (d10 == 0.0D)
					d10 = 1.0D;
				if (light.attenuated) {
					// Full inside near, then linear: with near 10 and far 30, a distance of 20
					// gives 0.5.
					if (d10 >= light.attenuationNear && d10 <= light.attenuationFar)
						d6 = 1.0D - (d10 - light.attenuationNear) / (light.attenuationFar - light.attenuationNear);
					else if (d10 > light.attenuationFar)
						d6 = 0.0D;
					else
						d6 = 1.0D;
				} else {
					d6 = 1.0D;
				}
				if (d6 > 0.0D) {
					// Only surfaces facing the light, with a positive dot product of normal and
					// direction to the light, receive light.
					double d14 = (d11 * d3 + d12 * d4 + d13 * d5) * d6;
					if (d14 > 0.0D)
						if (light.falloffTable == null) {
							double d15 = d14 * light.brightness;
							colorAccumulator.red += d15 * light.red;
							colorAccumulator.green += d15 * light.green;
							colorAccumulator.blue += d15 * light.blue;
						} else {
							// The index is (int)(d14 × 255), which stays within 0..255 only while
							// d14 is at most 1. The entry is read as 0xRRGGBB and scaled by
							// brightness / 255.
							colorAccumulator.red += ((light.falloffTable[(int) (d14 * 255D)] >> 16) & 0xff)
									* light.brightness / 255D;
							colorAccumulator.green += ((light.falloffTable[(int) (d14 * 255D)] >> 8) & 0xff)
									* light.brightness / 255D;
							colorAccumulator.blue += ((light.falloffTable[(int) (d14 * 255D)]) & 0xff)
									* light.brightness / 255D;
						}
				}
			}

		// Negative totals, such as from a negative ambient or color, are clamped to zero. There is
		// no upper clamp here.
		if (colorAccumulator.red < 0.0D)
			colorAccumulator.red = 0.0D;
		if (colorAccumulator.green < 0.0D)
			colorAccumulator.green = 0.0D;
		if (colorAccumulator.blue < 0.0D)
			colorAccumulator.blue = 0.0D;
		return colorAccumulator;
	}

	public final void clearEdgeUseCounts() {
		for (int i = 0; i < edgeCount; i++)
			edgeUseCounts[i] = 0;

	}

	public final void shadeTriangles(PointLight lights, LightColor ambient) {
		// Mode 1 uses the base color unlit.
		if (shadingMode == 1)
			for (int i = 0; i < triangleCount; i++) {
				triangles[i].shadedColor = triangles[i].baseColor;
			}

		if (shadingMode == 4 || shadingMode == 6 || shadingMode == 7 || shadingMode == 8) {
			for (int j = 0; j < triangleCount; j++)
				if (triangles[j].visible) {
					LightColor lposition1 = accumulateLight(lights, triangles[j].centroid.coordX,
							triangles[j].centroid.coordY, triangles[j].centroid.coordZ, triangles[j].normalOut.coordX,
							triangles[j].normalOut.coordY, triangles[j].normalOut.coordZ, ambient);
					// Mode 8 tints the light by the base color, scaling each channel by its byte /
					// 256.
					if (shadingMode == 8) {
						lposition1.red *= ((triangles[j].baseColor >> 16) & 0xff) / 256D;
						lposition1.green *= ((triangles[j].baseColor >> 8) & 0xff) / 256D;
						lposition1.blue *= (triangles[j].baseColor & 0xff) / 256D;
					}
					// Stored as 16.16 fixed point: a channel of 0.5 becomes 32768.
					triangles[j].lightR = (int) (lposition1.red * 65536D);
					triangles[j].lightG = (int) (lposition1.green * 65536D);
					triangles[j].lightB = (int) (lposition1.blue * 65536D);
					int k = (int) (lposition1.red * 255D);
					int k1 = (int) (lposition1.green * 255D);
					int k2 = (int) (lposition1.blue * 255D);
					// The packed color keeps every channel in 10..255: a channel of 0.02 becomes
					// 10, and 1.3 becomes 255.
					if (k < 10)
						k = 10;
					if (k1 < 10)
						k1 = 10;
					if (k2 < 10)
						k2 = 10;
					if (k > 255)
						k = 255;
					if (k1 > 255)
						k1 = 255;
					if (k2 > 255)
						k2 = 255;
					triangles[j].shadedColor = (k << 16) + (k1 << 8) + k2;
					triangles[j].closed = false;
				}

			// The values of the triangles in l's neighbors are averaged and written to each of them.
			// Those triangles are then marked closed, so they are not processed again as their own
			// group.
			if (smoothShading) {
				for (int l = 0; l < triangleCount; l++) {
					if (!triangles[l].visible)
						continue;
					if (triangles[l].closed)
						continue;
					if (triangles[l].neighborCount == 0)
						continue;
					int l1 = 0;
					int k3 = 0;
					int l4 = 0;
					int i5 = 0;
					int j5 = 0;
					int k5 = 0;
					for (int l5 = 0; l5 < triangles[l].neighborCount; l5++) {
						Face member = triangles[triangles[l].neighbors[l5]];
						l1 += (member.shadedColor >> 16) & 0xff;
						k3 += (member.shadedColor >> 8) & 0xff;
						l4 += (member.shadedColor) & 0xff;
						i5 += member.lightR;
						j5 += member.lightG;
						k5 += member.lightB;
						member.closed = true;
					}

					int i6 = i5 / triangles[l].neighborCount;
					int j6 = j5 / triangles[l].neighborCount;
					int k6 = k5 / triangles[l].neighborCount;
					int l6 = l1 / triangles[l].neighborCount;
					int i7 = k3 / triangles[l].neighborCount;
					int j7 = l4 / triangles[l].neighborCount;
					for (int k7 = 0; k7 < triangles[l].neighborCount; k7++) {
						triangles[triangles[l].neighbors[k7]].shadedColor = (l6 << 16) + (i7 << 8) + j7;
						triangles[triangles[l].neighbors[k7]].lightR = i6;
						triangles[triangles[l].neighbors[k7]].lightG = j6;
						triangles[triangles[l].neighbors[k7]].lightB = k6;
					}

				}

			}
		}
		// Per-vertex lighting reads viewVertices positions and normals, so viewVertices must
		// hold at least vertexCount entries.
		if (shadingMode == 9 || shadingMode == 10 || shadingMode == 5) {
			for (int i1 = 0; i1 < vertexCount; i1++) {
				LightColor lposition2 = accumulateLight(lights, viewVertices[i1].posX, viewVertices[i1].posY,
						viewVertices[i1].posZ, viewVertices[i1].normal.coordX, viewVertices[i1].normal.coordY,
						viewVertices[i1].normal.coordZ, ambient);
				viewVertices[i1].lightR = (int) (lposition2.red * 65536D);
				viewVertices[i1].lightG = (int) (lposition2.green * 65536D);
				viewVertices[i1].lightB = (int) (lposition2.blue * 65536D);
				// Each channel is raised to at least 7650 in 16.16 units.
				if (viewVertices[i1].lightR < 7650)
					viewVertices[i1].lightR = 7650;
				if (viewVertices[i1].lightG < 7650)
					viewVertices[i1].lightG = 7650;
				if (viewVertices[i1].lightB < 7650)
					viewVertices[i1].lightB = 7650;
			}

		}
	}

	/**
	 * Moves the mesh so the midpoint of the X extent sits at 0 and returns the old midpoint: X
	 * from 2 to 10 becomes −4 to 4, and 6 is returned. With no vertices nothing moves, and the
	 * result is not finite.
	 */
	public final double centerX() {
		double d = 1.7976931348623157E+308D;
		double d2 = -1.7976931348623157E+308D;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posX > d2)
				d2 = vertices[i].posX;
			if (vertices[i].posX < d)
				d = vertices[i].posX;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posX -= d + (d2 - d) / 2D;

		return d + (d2 - d) / 2D;
	}

	/**
	 * Same as centerX, for Y.
	 */
	public final double centerY() {
		double d = 1.7976931348623157E+308D;
		double d2 = -1.7976931348623157E+308D;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posY > d2)
				d2 = vertices[i].posY;
			if (vertices[i].posY < d)
				d = vertices[i].posY;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posY -= d + (d2 - d) / 2D;

		return d + (d2 - d) / 2D;
	}

	/**
	 * Same as centerX, for Z.
	 */
	public final double centerZ() {
		double d = 1.7976931348623157E+308D;
		double d2 = -1.7976931348623157E+308D;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posZ > d2)
				d2 = vertices[i].posZ;
			if (vertices[i].posZ < d)
				d = vertices[i].posZ;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posZ -= d + (d2 - d) / 2D;

		return d + (d2 - d) / 2D;
	}

	// Cosine of the angle at corner between the edges towards a and b.
	private final double cornerCosine(Vertex a, Vertex b, Vertex corner) {
		// Coincident points give NaN; otherwise the result lies in −1..1.
		Vertex toA = new Vertex();
		Vertex toB = new Vertex();
		toA.posX = a.posX - corner.posX;
		toA.posY = a.posY - corner.posY;
		toA.posZ = a.posZ - corner.posZ;
		double d = Math.sqrt(toA.posX * toA.posX + toA.posY * toA.posY + toA.posZ * toA.posZ);
		toA.posX /= d;
		toA.posY /= d;
		toA.posZ /= d;
		toB.posX = b.posX - corner.posX;
		toB.posY = b.posY - corner.posY;
		toB.posZ = b.posZ - corner.posZ;
		double d1 = Math.sqrt(toB.posX * toB.posX + toB.posY * toB.posY + toB.posZ * toB.posZ);
		toB.posX /= d1;
		toB.posY /= d1;
		toB.posZ /= d1;
		return toA.posX * toB.posX + toA.posY * toB.posY + toA.posZ * toB.posZ;
	}

	/**
	 * A corner whose cosine is at least d, so its angle is at most acos(d), sets a flag: edgeAB
	 * for the corner at Z, edgeBC at X, edgeCA at Y. With d = 0.5, corners of 60° or less are
	 * flagged. NaN from degenerate triangles never sets a flag.
	 */
	public final void markSharpEdges(double d) {
		for (int i = 0; i < triangleCount; i++) {
			triangles[i].edgeAB = false;
			triangles[i].edgeBC = false;
			triangles[i].edgeCA = false;
			if (cornerCosine(vertices[triangles[i].vertexA], vertices[triangles[i].vertexB], vertices[triangles[i].vertexC]) >= d)
				triangles[i].edgeAB = true;
			if (cornerCosine(vertices[triangles[i].vertexB], vertices[triangles[i].vertexC], vertices[triangles[i].vertexA]) >= d)
				triangles[i].edgeBC = true;
			if (cornerCosine(vertices[triangles[i].vertexC], vertices[triangles[i].vertexA], vertices[triangles[i].vertexB]) >= d)
				triangles[i].edgeCA = true;
		}

	}

	public final void setScale(double d, double d1, double d2) {
		scale.coordX = d;
		scale.coordY = d1;
		scale.coordZ = d2;
	}
}
