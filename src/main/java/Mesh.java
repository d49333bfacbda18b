/*
 * Holds a triangle mesh as vertex and Face arrays with translation, rotation and scale settings,
 * and writes colour, texture, edge and shading settings to every triangle at once. buildEdges
 * links each triangle side into an EdgeNode list and gives sides with the same vertex pair one id.
 * buildVertexTriangleIndex lists each vertex's triangles, and computeNormals needs that list for
 * vertex normals. shadeTriangles runs a PointLight list through accumulateLight, which reuses one
 * result object, to light visible triangles or view vertices according to shadingMode. Other
 * methods centre vertex coordinates and flag narrow triangle corners.
 */
import java.applet.Applet;
import java.awt.MediaTracker;

public class Mesh extends Applet {
	public String label;
	public int vertexCount;
	public int triangleCount;
	/**
	 * Indexed by the vertexA, vertexB and vertexC fields of each Face; computeNormals, the centre
	 * methods and markSharpEdges read or move these.
	 */
	public Vertex[] vertices;
	/**
	 * Per-vertex shading reads positions and normals from here and stores its fixed-point lighting
	 * here, not in vertices.
	 */
	public Vertex[] viewVertices;
	public Vertex[] vertexBackup;
	public Vector3 translationVector;
	public Face[] triangles;
	/**
	 * One row per vertex holding the indices of the triangles that use it, built by
	 * buildVertexTriangleIndex; vertexTriangleCounts holds each row's length.
	 */
	public int[][] vertexTriangles;
	public int vertexTriangleCounts[];
	public double frame;
	public Vector3 scale;
	public Matrix4 rotation;
	public Matrix4 translation;
	public boolean outlined = false;
	public int outlineColor;
	public int outlineThickness;
	/**
	 * Head and tail of the side list from buildEdges; appendEdge grows it at the tail.
	 */
	public EdgeNode edgeHead;
	public EdgeNode edgeTail;
	/**
	 * One slot per EdgeNode created by buildEdges, zeroed by clearEdgeUseCounts.
	 */
	public int edgeUseCounts[];
	public int edgeCount;
	public boolean smoothShading = false;
	public Track positionTrack;
	public Track scaleTrack;
	public Track rotationTrack;
	public boolean frozen = true;
	public boolean backfaceCulling = true;
	/**
	 * Set by setShadingMode: shadingMode picks the lighting path in shadeTriangles, and
	 * shadingRange is copied to every triangle.
	 */
	public int shadingMode;
	public int shadingRange;
	public boolean normalsDirty;
	public boolean hidden;

	public Mesh next;
	/**
	 * Scratch result reused by every accumulateLight call, so each call overwrites the previous
	 * lighting result.
	 */
	public LightColor colorAccumulator;

	/**
	 * Scale starts at 1 on each axis, the matrices as new Matrix4 objects, and normalsDirty as
	 * true.
	 */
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

	/**
	 * Sets outlined, then builds edge ids for the current triangles.
	 */
	public final void rebuildEdges() {
		outlined = true;
		buildEdges();
	}

	/**
	 * Style 1000 on every triangle, while hideEdges writes 0.
	 */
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

	public final void setEdgeStyle(int style) {
		for (int j = 0; j < triangleCount; ++j)
			triangles[j].edgeStyle = style;

	}

	public final void setEdgeColor(int color) {
		for (int j = 0; j < triangleCount; ++j)
			triangles[j].edgeColor = color;

	}

	/**
	 * Every triangle gets the same array reference, so later writes into texture show on all of
	 * them.
	 */
	public final void setTexture(int texture[]) {
		for (int i = 0; i < triangleCount; ++i) {
			triangles[i].texture = texture;
		}

	}

	/**
	 * Shares one mask array across all triangles, as setTexture does.
	 */
	public final void setMask(short mask[]) {
		for (int i = 0; i < triangleCount; ++i)
			triangles[i].mask = mask;
	}

	/**
	 * shadedColor is set as well, so the colour shows until shadeTriangles rewrites shadedColor.
	 */
	public final void setTriangleColor(int color) {
		for (int j = 0; j < triangleCount; ++j) {
			triangles[j].baseColor = color;
			triangles[j].shadedColor = color;
		}

	}

	public final void setTriangleRgb(int red, int green, int blue) {
		// Packs 0xRRGGBB from components expected in 0..255, so (255, 128, 0) gives 0xFF8000.
		int color = (red << 16) + (green << 8) + blue;
		for (int i = 0; i < triangleCount; ++i) {
			triangles[i].baseColor = color;
			triangles[i].shadedColor = color;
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

	public final void setTranslation(double x, double y, double z) {
		translationVector.coordX = x;
		translationVector.coordY = y;
		translationVector.coordZ = z;
		// The matrix is rebuilt from identity, so each call replaces the previous offset instead
		// of adding to it.
		translation.setIdentity();
		translation.translate(translationVector.coordX, translationVector.coordY, translationVector.coordZ);
	}

	public final void setRotation(double angleY, double angleX, double angleZ) {
		// Starts from identity and applies Y, then X, then Z. Rotations do not commute, so
		// changing this order changes the result.
		rotation.setIdentity();
		rotation.rotateY(angleY);
		rotation.rotateX(angleX);
		rotation.rotateZ(angleZ);
	}

	// The last three digits select the mode, the thousands the range.
	public final void setShadingMode(int mode) {
		// For 2005, shadingMode is 5 and shadingRange is 2000. For 7, shadingRange is 0 and
		// becomes 1000.
		shadingMode = mode % 1000;
		shadingRange = mode - shadingMode;
		if (shadingRange == 0) {
			shadingRange = 1000;
		}
		for (int j = 0; j < triangleCount; j++) {
			triangles[j].shadingMode = shadingMode;
			triangles[j].shadingRange = shadingRange;
		}

	}

	/**
	 * Adds an empty node at the tail, and the caller fills edgeTail afterwards. The first node
	 * also becomes edgeHead.
	 */
	private final void appendEdge() {
		if (edgeTail == null) {
			edgeTail = new EdgeNode();

			edgeTail.next = null;
			edgeHead = edgeTail;
		} else {
			EdgeNode edge = new EdgeNode();

			edgeTail.next = edge;
			edgeTail = edge;
			edgeTail.next = null;
		}
	}

	// Collects the three edges of every triangle and gives edges sharing the same vertices one id.
	private final void buildEdges() {
		// Sides are stored as (A, B), (B, C) and (A, C). Each is flagged so the last loop knows
		// which triangle field takes its id.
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

		// Each node stamps its list position onto every node with the same vertex pair in either
		// order, so the last matching node's index wins. Two triangles sharing side (1, 2) give
		// six nodes, and both nodes of that side end with the later node's index.
		int id = 0;
		for (EdgeNode edge = edgeHead; edge != null; edge = edge.next) {
			int a = edge.vertexA;
			int b = edge.vertexB;
			for (EdgeNode other = edgeHead; other != null; other = other.next)
				if ((other.vertexA == a && other.vertexB == b)
						|| (other.vertexA == b && other.vertexB == a))
					other.edgeId = id;
			id++;
		}

		// id equals the node count, three per triangle, not the number of distinct sides, so
		// edgeUseCounts has a slot for every id in use.
		edgeUseCounts = new int[id];
		edgeCount = id;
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
	 * Two passes per vertex: count its uses, then fill an exact-size row in triangle order. Vertex
	 * 3 used by triangles 0 and 5 gets {0, 5}. A triangle naming a vertex twice appears twice.
	 */
	public final void buildVertexTriangleIndex() {
		vertexTriangles = new int[vertexCount][];
		vertexTriangleCounts = new int[vertexCount];

		for (int i = 0; i < vertexCount; i++) {
			int count = 0;
			for (int j = 0; j < triangleCount; j++) {
				if (triangles[j].vertexA == i)
					count++;
				if (triangles[j].vertexB == i)
					count++;
				if (triangles[j].vertexC == i)
					count++;
			}

			vertexTriangles[i] = new int[count];
			vertexTriangleCounts[i] = count;
			int slot = 0;
			for (int k = 0; k < triangleCount; k++) {
				if (triangles[k].vertexA == i) {
					vertexTriangles[i][slot] = k;
					slot++;
				}
				if (triangles[k].vertexB == i) {
					vertexTriangles[i][slot] = k;
					slot++;
				}
				if (triangles[k].vertexC == i) {
					vertexTriangles[i][slot] = k;
					slot++;
				}
			}

		}

	}

	/**
	 * buildVertexTriangleIndex must run for the current triangles first, since the vertex pass
	 * reads vertexTriangleCounts and vertexTriangles.
	 */
	public final void computeNormals() {
		for (int i = 0; i < triangleCount; i++) {
			int a = triangles[i].vertexA;
			int b = triangles[i].vertexB;
			int c = triangles[i].vertexC;
			double ax = vertices[a].posX;
			double ay = vertices[a].posY;
			double az = vertices[a].posZ;
			double bx = vertices[b].posX;
			double by = vertices[b].posY;
			double bz = vertices[b].posZ;
			double cx = vertices[c].posX;
			double cy = vertices[c].posY;
			double cz = vertices[c].posZ;
			// The face normal is (v0 − v1) × (v0 − v2), so its direction follows the corner order
			// A, B, C. A zero-area triangle gives zero length and NaN components.
			double nx = (ay - by) * (az - cz) - (az - bz) * (ay - cy);
			double ny = (az - bz) * (ax - cx) - (ax - bx) * (az - cz);
			double nz = (ax - bx) * (ay - cy) - (ay - by) * (ax - cx);
			// For A (0,0,0), B (1,0,0) and C (0,1,0) the cross product is (0, 0, 1), already of
			// unit length.
			double inverseLength = 1.0D / Math.sqrt(nx * nx + ny * ny + nz * nz);
			triangles[i].normalIn.coordX = nx * inverseLength;
			triangles[i].normalIn.coordY = ny * inverseLength;
			triangles[i].normalIn.coordZ = nz * inverseLength;
		}

		// Vertex normal is the normalized average of the adjacent triangle normals.
		for (int k = 0; k < vertexCount; k++) {
			// Dividing by the count only scales the sum, and the normalization below undoes that.
			// A vertex used by no triangle gets 0 / 0 and NaN components.
			double adjacentCount = vertexTriangleCounts[k];
			double sumX = 0.0D;
			double sumY = 0.0D;
			double sumZ = 0.0D;
			int adjacent = vertexTriangleCounts[k];
			for (int n = 0; n < adjacent; n++) {
				sumX += triangles[vertexTriangles[k][n]].normalIn.coordX;
				sumY += triangles[vertexTriangles[k][n]].normalIn.coordY;
				sumZ += triangles[vertexTriangles[k][n]].normalIn.coordZ;
			}

			sumX /= adjacentCount;
			sumY /= adjacentCount;
			sumZ /= adjacentCount;
			double inverseSumLength = 1.0D / Math.sqrt(sumX * sumX + sumY * sumY + sumZ * sumZ);
			vertices[k].normal.coordX = sumX * inverseSumLength;
			vertices[k].normal.coordY = sumY * inverseSumLength;
			vertices[k].normal.coordZ = sumZ * inverseSumLength;
		}

	}

	// Sums the contribution of every light not excluded for this mesh, starting from the ambient color.
	private final LightColor accumulateLight(PointLight lights, double x, double y, double z, double normalX,
			double normalY, double normalZ, LightColor ambient) {
		// Starts from the ambient value. It returns colorAccumulator itself, so the
		// next call overwrites a result the caller may still hold.
		double attenuation = 0.0D;
		PointLight light = lights;
		colorAccumulator.red = ambient.red;
		colorAccumulator.green = ambient.green;
		colorAccumulator.blue = ambient.blue;
		for (; light != null; light = light.next)
			if (light.illuminates(this)) {
				double dx = light.viewPosition.coordX - x;
				double dy = light.viewPosition.coordY - y;
				double dz = light.viewPosition.coordZ - z;
				double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
				double dirX = dx / distance;
				double dirY = dy / distance;
				double dirZ = dz / distance;
				if (distance == 0.0D)
					distance = 1.0D;
				if (light.attenuated) {
					// Full inside near, then linear: with near 10 and far 30, a distance of 20
					// gives 0.5.
					if (distance >= light.attenuationNear && distance <= light.attenuationFar)
						attenuation = 1.0D - (distance - light.attenuationNear) / (light.attenuationFar - light.attenuationNear);
					else if (distance > light.attenuationFar)
						attenuation = 0.0D;
					else
						attenuation = 1.0D;
				} else {
					attenuation = 1.0D;
				}
				if (attenuation > 0.0D) {
					// facing is the cosine between the unit direction to the light and the normal,
					// scaled by attenuation. At zero or below, the light adds nothing. With normal
					// (0,0,1), a light straight above at distance 20, near 10 and far 30 gives
					// 0.5, so red 1 at brightness 1 adds 0.5.
					double facing = (dirX * normalX + dirY * normalY + dirZ * normalZ) * attenuation;
					if (facing > 0.0D)
						if (light.falloffTable == null) {
							double amount = facing * light.brightness;
							colorAccumulator.red += amount * light.red;
							colorAccumulator.green += amount * light.green;
							colorAccumulator.blue += amount * light.blue;
						} else {
							// The index is (int)(facing × 255), which stays within 0..255 only while
							// facing is at most 1. The entry is read as 0xRRGGBB and scaled by
							// brightness / 255.
							colorAccumulator.red += ((light.falloffTable[(int) (facing * 255D)] >> 16) & 0xff)
									* light.brightness / 255D;
							colorAccumulator.green += ((light.falloffTable[(int) (facing * 255D)] >> 8) & 0xff)
									* light.brightness / 255D;
							colorAccumulator.blue += ((light.falloffTable[(int) (facing * 255D)]) & 0xff)
									* light.brightness / 255D;
						}
				}
			}

		// Only negatives are clamped; sums above 1 are returned as they are.
		if (colorAccumulator.red < 0.0D)
			colorAccumulator.red = 0.0D;
		if (colorAccumulator.green < 0.0D)
			colorAccumulator.green = 0.0D;
		if (colorAccumulator.blue < 0.0D)
			colorAccumulator.blue = 0.0D;
		return colorAccumulator;
	}

	/**
	 * edgeCount stays 0 until buildEdges runs, so before that this loop does nothing.
	 */
	public final void clearEdgeUseCounts() {
		for (int i = 0; i < edgeCount; i++)
			edgeUseCounts[i] = 0;

	}

	/**
	 * Expects setShadingMode to have run. Mode 1 copies base colours, and modes 4, 6, 7 and 8
	 * light each visible triangle at its centroid with normalOut. Modes 5, 9 and 10 light each
	 * view vertex. Any other mode leaves colours unchanged.
	 */
	public final void shadeTriangles(PointLight lights, LightColor ambient) {
		if (shadingMode == 1)
			for (int i = 0; i < triangleCount; i++) {
				triangles[i].shadedColor = triangles[i].baseColor;
			}

		if (shadingMode == 4 || shadingMode == 6 || shadingMode == 7 || shadingMode == 8) {
			for (int j = 0; j < triangleCount; j++)
				if (triangles[j].visible) {
					LightColor light = accumulateLight(lights, triangles[j].centroid.coordX,
							triangles[j].centroid.coordY, triangles[j].centroid.coordZ, triangles[j].normalOut.coordX,
							triangles[j].normalOut.coordY, triangles[j].normalOut.coordZ, ambient);
					// Mode 8 tints the light by the base colour, so a red byte of 128 halves red.
					if (shadingMode == 8) {
						light.red *= ((triangles[j].baseColor >> 16) & 0xff) / 256D;
						light.green *= ((triangles[j].baseColor >> 8) & 0xff) / 256D;
						light.blue *= (triangles[j].baseColor & 0xff) / 256D;
					}
					// Light is stored scaled by 65536, so 0.5 becomes 32768. It is also packed as
					// an 8-bit colour clamped to 10..255, so 0.02 gives 5, which is raised to 10.
					triangles[j].lightR = (int) (light.red * 65536D);
					triangles[j].lightG = (int) (light.green * 65536D);
					triangles[j].lightB = (int) (light.blue * 65536D);
					int r = (int) (light.red * 255D);
					int g = (int) (light.green * 255D);
					int b = (int) (light.blue * 255D);
					if (r < 10)
						r = 10;
					if (g < 10)
						g = 10;
					if (b < 10)
						b = 10;
					if (r > 255)
						r = 255;
					if (g > 255)
						g = 255;
					if (b > 255)
						b = 255;
					triangles[j].shadedColor = (r << 16) + (g << 8) + b;
					// Clearing closed on every lit triangle lets the smoothing pass below regroup
					// them on each call.
					triangles[j].closed = false;
				}

			// The values of the triangles in triangle l's neighbors are averaged and written to each of them.
			// Those triangles are then marked closed, so they are not processed again as their own
			// group.
			if (smoothShading) {
				for (int l = 0; l < triangleCount; l++) {
					if (!triangles[l].visible)
						continue;
					if (triangles[l].closed)
						continue;
					// Skipping a neighborCount of 0 also keeps the averages below from dividing by
					// zero.
					if (triangles[l].neighborCount == 0)
						continue;
					int sumR = 0;
					int sumG = 0;
					int sumB = 0;
					int sumLightR = 0;
					int sumLightG = 0;
					int sumLightB = 0;
					for (int n = 0; n < triangles[l].neighborCount; n++) {
						Face member = triangles[triangles[l].neighbors[n]];
						sumR += (member.shadedColor >> 16) & 0xff;
						sumG += (member.shadedColor >> 8) & 0xff;
						sumB += (member.shadedColor) & 0xff;
						sumLightR += member.lightR;
						sumLightG += member.lightG;
						sumLightB += member.lightB;
						member.closed = true;
					}

					// Integer averages truncate, so reds of 100 and 101 average to 100.
					int averageLightR = sumLightR / triangles[l].neighborCount;
					int averageLightG = sumLightG / triangles[l].neighborCount;
					int averageLightB = sumLightB / triangles[l].neighborCount;
					int averageR = sumR / triangles[l].neighborCount;
					int averageG = sumG / triangles[l].neighborCount;
					int averageB = sumB / triangles[l].neighborCount;
					for (int n = 0; n < triangles[l].neighborCount; n++) {
						triangles[triangles[l].neighbors[n]].shadedColor = (averageR << 16) + (averageG << 8) + averageB;
						triangles[triangles[l].neighbors[n]].lightR = averageLightR;
						triangles[triangles[l].neighbors[n]].lightG = averageLightG;
						triangles[triangles[l].neighbors[n]].lightB = averageLightB;
					}

				}

			}
		}
		// Per-vertex lighting reads viewVertices positions and normals, so viewVertices must
		// hold at least vertexCount entries.
		if (shadingMode == 9 || shadingMode == 10 || shadingMode == 5) {
			for (int v = 0; v < vertexCount; v++) {
				LightColor vertexLight = accumulateLight(lights, viewVertices[v].posX, viewVertices[v].posY,
						viewVertices[v].posZ, viewVertices[v].normal.coordX, viewVertices[v].normal.coordY,
						viewVertices[v].normal.coordZ, ambient);
				viewVertices[v].lightR = (int) (vertexLight.red * 65536D);
				viewVertices[v].lightG = (int) (vertexLight.green * 65536D);
				viewVertices[v].lightB = (int) (vertexLight.blue * 65536D);
				// Each fixed-point channel is raised to at least 7650 and has no upper cap.
				if (viewVertices[v].lightR < 7650)
					viewVertices[v].lightR = 7650;
				if (viewVertices[v].lightG < 7650)
					viewVertices[v].lightG = 7650;
				if (viewVertices[v].lightB < 7650)
					viewVertices[v].lightB = 7650;
			}

		}
	}

	/**
	 * Shifts posX so its range is centred on 0 and returns the old midpoint. Values -2..6 give
	 * midpoint 2 and become -4..4. With no vertices it returns negative infinity.
	 */
	public final double centerX() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posX > max)
				max = vertices[i].posX;
			if (vertices[i].posX < min)
				min = vertices[i].posX;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posX -= min + (max - min) / 2D;

		return min + (max - min) / 2D;
	}

	/**
	 * Same as centerX, on posY.
	 */
	public final double centerY() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posY > max)
				max = vertices[i].posY;
			if (vertices[i].posY < min)
				min = vertices[i].posY;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posY -= min + (max - min) / 2D;

		return min + (max - min) / 2D;
	}

	/**
	 * Same as centerX, on posZ.
	 */
	public final double centerZ() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < vertexCount; i++) {
			if (vertices[i].posZ > max)
				max = vertices[i].posZ;
			if (vertices[i].posZ < min)
				min = vertices[i].posZ;
		}

		for (int j = 0; j < vertexCount; j++)
			vertices[j].posZ -= min + (max - min) / 2D;

		return min + (max - min) / 2D;
	}

	// Cosine of the angle at corner between the edges towards a and b.
	private final double cornerCosine(Vertex a, Vertex b, Vertex corner) {
		// Both edges are normalized before the dot product, so a zero-length edge yields NaN. For
		// corner (0,0,0), a (1,0,0) and b (1,1,0) the result is about 0.707, a 45° corner.
		Vertex toA = new Vertex();
		Vertex toB = new Vertex();
		toA.posX = a.posX - corner.posX;
		toA.posY = a.posY - corner.posY;
		toA.posZ = a.posZ - corner.posZ;
		double lengthA = Math.sqrt(toA.posX * toA.posX + toA.posY * toA.posY + toA.posZ * toA.posZ);
		toA.posX /= lengthA;
		toA.posY /= lengthA;
		toA.posZ /= lengthA;
		toB.posX = b.posX - corner.posX;
		toB.posY = b.posY - corner.posY;
		toB.posZ = b.posZ - corner.posZ;
		double lengthB = Math.sqrt(toB.posX * toB.posX + toB.posY * toB.posY + toB.posZ * toB.posZ);
		toB.posX /= lengthB;
		toB.posY /= lengthB;
		toB.posZ /= lengthB;
		return toA.posX * toB.posX + toA.posY * toB.posY + toA.posZ * toB.posZ;
	}

	/**
	 * A corner whose cosine is at least minCosine, so its angle is at most acos(minCosine), sets a
	 * flag: edgeAB for the corner at C, edgeBC at A, edgeCA at B. With minCosine = 0.5, corners of
	 * 60° or less are flagged. NaN from degenerate triangles never sets a flag.
	 */
	public final void markSharpEdges(double minCosine) {
		for (int i = 0; i < triangleCount; i++) {
			// Flags are reset first, so each call reflects only the current minCosine and
			// positions.
			triangles[i].edgeAB = false;
			triangles[i].edgeBC = false;
			triangles[i].edgeCA = false;
			if (cornerCosine(vertices[triangles[i].vertexA], vertices[triangles[i].vertexB], vertices[triangles[i].vertexC]) >= minCosine)
				triangles[i].edgeAB = true;
			if (cornerCosine(vertices[triangles[i].vertexB], vertices[triangles[i].vertexC], vertices[triangles[i].vertexA]) >= minCosine)
				triangles[i].edgeBC = true;
			if (cornerCosine(vertices[triangles[i].vertexC], vertices[triangles[i].vertexA], vertices[triangles[i].vertexB]) >= minCosine)
				triangles[i].edgeCA = true;
		}

	}

	/**
	 * Only stores the factors; unlike setTranslation, no matrix is rebuilt here.
	 */
	public final void setScale(double x, double y, double z) {
		scale.coordX = x;
		scale.coordY = y;
		scale.coordZ = z;
	}
}
