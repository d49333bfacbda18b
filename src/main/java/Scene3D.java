import java.applet.Applet;

/**
 * Holds the scene as singly linked lists and draws it with a painter's sort, with or without a
 * depth buffer. Every list is chained through next.
 */
public class Scene3D
extends Applet
implements Cloneable
{
	public double clipDepth;
	public int totalPolygonCount;
	public int totalVertexCount;
	public Mesh currentMesh;
	public Mesh meshes;
	public PointLight currentLight;
	public PointLight lights;
	public Camera currentCamera;
	public Camera cameras;
	public Sprite3D sprites;
	public LightColor ambientLight;
	public int quality;
	public Face polygons[];
	public FaceRenderer rasterizer;
	public SceneUpdater sceneUpdater;
	public Matrix4 matrix;
	public boolean sortEnabled;
	public double firstFrame;
	public double lastFrame;
	public boolean ready;
	public int polygonCount;
	public int zBuffer[];
	public short lookupTable[];
	public double viewWidth;
	public double viewHeight;
	public Face swapPolygon;

	public Scene3D()
	{
		ambientLight = new LightColor();
		new Marker();
		clipDepth = 20D;
		quality = 2000;
		rasterizer = new FaceRenderer();
		new TriangleRasterizer();
		sceneUpdater = new SceneUpdater();
		matrix = new Matrix4();
		sortEnabled = true;
		ready = false;
		// The table holds 256 x 256 entries. It is filled once here and handed to every mesh in
		// addPolygons.
		lookupTable = new short[65536];
		fillLookupTable(lookupTable, 3.5D);
		setAmbientLight(0.0D, 0.0D, 0.0D);
	}

	public final void setQuality(int i)
	{
		quality = i;
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
		{
			for(int j = 0; j < vectormesh.triangleCount; j++)
				vectormesh.triangles[j].quality = i;

		}

	}

	public final void allocateZBuffer(int i, int j)
	{
		zBuffer = new int[i * j];
	}

	public final void fillLookupTable(short table[], double d)
	{
		// 256x256 table of a cubic falloff over the unit disc, indexed by (row << 8) + column
		for(int i = 0; i < 256; i++)
		{
			for(int j = 0; j < 256; j++)
			{
				double d1 = 1.0D - Math.pow((double)j / 127.5D - 1.0D, 2D) - Math.pow((double)i / 127.5D - 1.0D, 2D);
				if(d1 >= 0.0D)
					table[(i << 8) + j] = (short)(int)(255D * Math.pow(d1, 3D) * d);
				else
					table[(i << 8) + j] = 0;
			}

		}

	}

	public final void setAmbientLight(double red, double green, double blue)
	{
		ambientLight.red = red;
		ambientLight.green = green;
		ambientLight.blue = blue;
	}

	private final void projectSprites()
	{
		// d2 also works out to viewWidth, so both axes share one focal scale. With width 640 and a
		// 90 degree field of view it is 640 / tan(45) = 640.
		double d = viewWidth / viewHeight;
		double d1 = viewWidth / Math.tan((currentCamera.fieldOfView / 2D * 3.141592653589793D) / 180D);
		double d2 = (d * viewHeight) / Math.tan((currentCamera.fieldOfView / 2D * 3.141592653589793D) / 180D);
		for(Sprite3D lightviewer = sprites; lightviewer != null; lightviewer = lightviewer.next)
		{
			lightviewer.viewPosition.projectPoint(d1, d2, viewWidth, viewHeight);
			// Scaled in place to 16.16 fixed point, so 1.5 becomes 98304. Because viewPosition is
			// overwritten, updateMatrices must recompute it before the next render or the scale
			// compounds.
			lightviewer.viewPosition.coordX *= 65536D;
			lightviewer.viewPosition.coordY *= 65536D;
			lightviewer.viewPosition.coordZ *= 65536D;
		}

	}

	/**
	 * Sorts polygons[i..j] by descending weight, so the largest summed depth comes first and
	 * nearer faces are painted over it.
	 */
	private final void quickSortPolygons(int i, int j)
	{
		int k = i;
		int l = j;
		double d = polygons[(i + j) / 2].weight;
		do
		{
			for(; polygons[k].weight > d; k++);
			for(; d > polygons[l].weight; l--);
			if(k <= l)
			{
				swapPolygon = polygons[l];
				polygons[l] = polygons[k];
				polygons[k] = swapPolygon;
				k++;
				l--;
			}
		} while(k <= l);
		if(i < l)
			quickSortPolygons(i, l);
		if(k < j)
			quickSortPolygons(k, j);
	}

	private final void collectVisiblePolygons()
	{
		polygonCount = 0;
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
			{
				int j = vectormesh.triangleCount;
				for(int k = 0; k < j; k++)
				{
					Vertex v0 = vectormesh.viewVertices[vectormesh.triangles[k].vertexA];
					Vertex v1 = vectormesh.viewVertices[vectormesh.triangles[k].vertexB];
					Vertex v2 = vectormesh.viewVertices[vectormesh.triangles[k].vertexC];
					vectormesh.triangles[k].visible = false;
					// Sign of the triple product of the three vertices, used for back-face culling
					boolean flag = v0.posX * (v1.posY * v2.posZ - v1.posZ * v2.posY) - v0.posY * (v1.posX * v2.posZ - v1.posZ * v2.posX) < v0.posZ * (v1.posY * v2.posX - v1.posX * v2.posY);
					// When backfaceCulling is set, only faces that pass the cull test are kept;
					// otherwise every face is kept. visible marks the faces collected this frame.
					if(flag && vectormesh.backfaceCulling || !vectormesh.backfaceCulling)
					{
						vectormesh.triangles[k].visible = true;
						polygons[polygonCount] = vectormesh.triangles[k];
						polygons[polygonCount].centroid.coordX = (v0.posX + v1.posX + v2.posX) / 3D;
						polygons[polygonCount].centroid.coordY = (v0.posY + v1.posY + v2.posY) / 3D;
						polygons[polygonCount].centroid.coordZ = (v0.posZ + v1.posZ + v2.posZ) / 3D;
						// Weight is the sum of the three depths, which is three times the centroid
						// depth. Sprites use coordZ * 3 below to stay on the same scale.
						polygons[polygonCount].weight = v0.posZ + v1.posZ + v2.posZ;
						polygonCount++;
					}
				}

			}

		for(Sprite3D lightviewer = sprites; lightviewer != null; lightviewer = lightviewer.next)
			if(lightviewer.viewPosition.coordZ > clipDepth)
			{
				polygons[polygonCount] = lightviewer.face;
				polygons[polygonCount].weight = lightviewer.viewPosition.coordZ * 3D;
				polygonCount++;
			}

		// Sorting needs at least two entries.
		if(polygonCount - 1 > 0 && sortEnabled)
			quickSortPolygons(0, polygonCount - 1);
	}

	private final void updateMatrices()
	{
		currentCamera.updateView();
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
			{
				// The order is rotation, then translation, then camera. Matrix products do not
				// commute, so reordering them moves the meshes.
				matrix.load(vectormesh.rotation.matrix);
				matrix.multiply(vectormesh.translation.matrix);
				matrix.multiply(currentCamera.matrix.matrix);
				matrix.transformVectors(vectormesh.vertices, vectormesh.viewVertices, vectormesh.vertexCount);
				matrix.transformVectors(vectormesh.triangles, vectormesh.triangleCount);
				// The scale comes after the direction transform, so it only affects the vertex
				// positions transformed next.
				matrix.scale(vectormesh.scale.coordX, vectormesh.scale.coordY, vectormesh.scale.coordZ);
				matrix.transformPoints(vectormesh.vertices, vectormesh.viewVertices, vectormesh.vertexCount);
			}

		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			if(vectorlight.worldSpace)
			{
				matrix.load(currentCamera.matrix.matrix);
				matrix.transformPoint(vectorlight.position, vectorlight.viewPosition);
			}

		for(Sprite3D lightviewer = sprites; lightviewer != null; lightviewer = lightviewer.next)
		{
			matrix.load(lightviewer.rotation.matrix);
			matrix.multiply(lightviewer.translation.matrix);
			matrix.multiply(currentCamera.matrix.matrix);
			matrix.transformPoint(lightviewer.position, lightviewer.viewPosition);
		}

	}

	private final void shadeMeshes()
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
				vectormesh.shadeTriangles(lights, ambientLight);

	}

	private final void markOutlines()
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
				vectormesh.clearEdgeUseCounts();

		// Per mesh, counts how often collected faces without a sprite use each edgeIdAB,
		// edgeIdBC and edgeIdCA. An edge used exactly once sets the matching outlineAB, outlineBC or
		// outlineCA flag.
		for(int j = 0; j < polygonCount; j++)
		{
			Face face = polygons[j];
			if(face.sprite == null)
			{
				face.outlineAB = false;
				face.outlineBC = false;
				face.outlineCA = false;
				// mesh is the owning mesh, set in addPolygons.
				Mesh ownerMesh = face.mesh;
				if(ownerMesh.outlined)
				{
					ownerMesh.edgeUseCounts[face.edgeIdAB]++;
					ownerMesh.edgeUseCounts[face.edgeIdBC]++;
					ownerMesh.edgeUseCounts[face.edgeIdCA]++;
				}
			}
		}

		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(vectormesh.outlined)
			{
				for(int k = 0; k < vectormesh.triangleCount; k++)
				{
					if(vectormesh.edgeUseCounts[vectormesh.triangles[k].edgeIdAB] == 1)
						vectormesh.triangles[k].outlineAB = true;
					if(vectormesh.edgeUseCounts[vectormesh.triangles[k].edgeIdBC] == 1)
						vectormesh.triangles[k].outlineBC = true;
					if(vectormesh.edgeUseCounts[vectormesh.triangles[k].edgeIdCA] == 1)
						vectormesh.triangles[k].outlineCA = true;
				}

			}

	}

	/**
	 * Fills the first i * j entries with the largest int so any depth is nearer. A null array is
	 * skipped, and a shorter one throws.
	 */
	public final void clearBuffer(int values[], int i, int j)
	{
		if(values != null)
		{
			for(int l = 0; l < i * j; l++)
				values[l] = 0x7fffffff;

		}
	}

	/**
	 * Does nothing until prepareScene has run. The steps must stay in this order: collecting reads
	 * unscaled sprite depths, projection scales them, and edge flags need the collected list.
	 */
	public final void render(int pixels[], int i, int j)
	{
		if(!ready)
			return;
		clearBuffer(zBuffer, i, j);
		collectVisiblePolygons();
		shadeMeshes();
		projectSprites();
		markOutlines();
		// 2000 draws without depth testing and 1000 uses the zBuffer from allocateZBuffer. Any
		// other quality draws nothing.
		if(quality == 2000)
		{
			for(int k = 0; k < polygonCount; k++)
				rasterizer.render(pixels, i, j, polygons[k], currentCamera);

		}
		if(quality == 1000)
		{
			for(int l = 0; l < polygonCount; l++)
				rasterizer.render(pixels, zBuffer, i, j, polygons[l], currentCamera);

			return;
		}
	}

	/**
	 * Normals are rebuilt only for meshes flagged normalsDirty. The flag is then cleared, so each
	 * request is handled once.
	 */
	private final void updateNormals()
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(vectormesh.normalsDirty)
			{
				vectormesh.computeNormals();
				vectormesh.normalsDirty = false;
			}

	}

	/**
	 * Pushes f to every mesh, light, camera and sprite before the updater runs.
	 */
	private final void updateScene(float f)
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			vectormesh.frame = f;

		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			vectorlight.frame = f;

		for(Camera vectorcamera = cameras; vectorcamera != null; vectorcamera = vectorcamera.next)
			vectorcamera.frame = f;

		for(Sprite3D lightviewer = sprites; lightviewer != null; lightviewer = lightviewer.next)
			lightviewer.frame = f;

		sceneUpdater.update(this);
	}

	private final void updateScene()
	{
		sceneUpdater.update(this);
	}

	/**
	 * Ignored until prepareScene has run. Otherwise it updates the scene, then the normals, then
	 * the camera-space transforms that the next render relies on.
	 */
	public final void setViewport(int i, int j, float f)
	{
		if(!ready)
		{
			return;
		} else
		{
			viewWidth = i;
			viewHeight = j;
			updateScene(f);
			updateNormals();
			updateMatrices();
			return;
		}
	}

	public final void setViewport(int i, int j)
	{
		if(!ready)
		{
			return;
		} else
		{
			viewWidth = i;
			viewHeight = j;
			updateScene();
			updateNormals();
			updateMatrices();
			return;
		}
	}

	/**
	 * k and l set the projection size, while i and j set the pixel buffer size, and the two may
	 * differ.
	 */
	public final void renderFrame(int pixels[], int i, int j, int k, int l, float f)
	{
		setViewport(k, l, f);
		render(pixels, i, j);
	}

	/**
	 * Must run after every mesh has been added, since polygons is sized from totalPolygonCount.
	 * ready is set last, so setViewport and render stay no-ops until setup finishes.
	 */
	public final void prepareScene()
	{
		setQuality(quality);
		polygons = new Face[totalPolygonCount];
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
		{
			vectormesh.buildVertexTriangleIndex();
			vectormesh.computeNormals();
		}

		// A default camera is created when none was added.
		if(cameras == null)
			addCamera("jvector_camera");
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
		{
			vectormesh.positionTrack.buildKnots(this);
			vectormesh.rotationTrack.buildKnots(this);
			vectormesh.scaleTrack.buildKnots(this);
		}

		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
		{
			vectorlight.positionTrack.buildKnots(this);
		}

		for(Camera vectorcamera = cameras; vectorcamera != null; vectorcamera = vectorcamera.next)
		{
			vectorcamera.eyeTrack.buildKnots(this);
			vectorcamera.targetTrack.buildKnots(this);
			vectorcamera.fovTrack.buildKnots(this);
			vectorcamera.rollTrack.buildKnots(this);
		}

		ready = true;
	}

	/**
	 * Needs a current mesh from addMesh. The count is added to totalVertexCount even when a mesh's
	 * arrays are replaced.
	 */
	public final void addVertices(int i)
	{
		totalVertexCount += i;
		currentMesh.vertexCount = i;
		currentMesh.vertices = new Vertex[i];
		currentMesh.viewVertices = new Vertex[i];
		for(int j = 0; j < i; j++)
		{
			currentMesh.vertices[j] = new Vertex();
			currentMesh.viewVertices[j] = new Vertex();
		}

	}

	public final void addPolygons(int i)
	{
		totalPolygonCount += i;
		currentMesh.triangleCount = i;
		currentMesh.triangles = new Face[i];
		for(int j = 0; j < i; j++)
		{
			currentMesh.triangles[j] = new Face();
			currentMesh.triangles[j].mesh = currentMesh;
		}

		currentMesh.setShadingMode(4);
		currentMesh.setMask(lookupTable);
	}

	/**
	 * New meshes are appended after the current one, so meshes stays the first one added and the
	 * list keeps insertion order.
	 */
	public final void addMesh(String s, int i, int j)
	{
		if(currentMesh == null)
		{
			Mesh vectormesh = new Mesh();
			vectormesh.next = null;
			meshes = vectormesh;
			currentMesh = vectormesh;
		} else
		{
			Mesh vectormesh = new Mesh();
			currentMesh.next = vectormesh;
			currentMesh = vectormesh;
			currentMesh.next = null;
		}
		currentMesh.label = s;
		addVertices(i);
		addPolygons(j);
	}

	public final void addMesh(String s)
	{
		if(currentMesh == null)
		{
			Mesh vectormesh = new Mesh();
			vectormesh.next = null;
			meshes = vectormesh;
			currentMesh = vectormesh;
		} else
		{
			Mesh vectormesh = new Mesh();
			currentMesh.next = vectormesh;
			currentMesh = vectormesh;
			currentMesh.next = null;
		}
		currentMesh.label = s;
	}

	public final void addCamera(String s)
	{
		if(currentCamera == null)
		{
			Camera vectorcamera = new Camera();
			vectorcamera.next = null;
			cameras = vectorcamera;
			currentCamera = vectorcamera;
		} else
		{
			Camera vectorcamera = new Camera();
			currentCamera.next = vectorcamera;
			currentCamera = vectorcamera;
			currentCamera.next = null;
		}
		currentCamera.target = new Vector3();
		currentCamera.eye = new Vector3();
		currentCamera.matrix = new Matrix4();
		currentCamera.label = s;
		currentCamera.eyeTrack = new Track();
		currentCamera.targetTrack = new Track();
	}

	public final void addLight(String s)
	{
		if(currentLight == null)
		{
			PointLight vectorlight = new PointLight();
			vectorlight.next = null;
			lights = vectorlight;
			currentLight = vectorlight;
		} else
		{
			PointLight vectorlight = new PointLight();
			currentLight.next = vectorlight;
			currentLight = vectorlight;
			currentLight.next = null;
		}
		currentLight.name = s;
	}

	/**
	 * Falls back to the first mesh when no label matches, and returns null only when there are no
	 * meshes.
	 */
	public final Mesh findMesh(String s)
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(s.equals(vectormesh.label))
				return vectormesh;

		return meshes;
	}

	public final Camera findCamera(String s)
	{
		for(Camera vectorcamera = cameras; vectorcamera != null; vectorcamera = vectorcamera.next)
			if(s.equals(vectorcamera.label))
				return vectorcamera;

		return cameras;
	}

	public final PointLight findLight(String s)
	{
		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			if(s.equals(vectorlight.name))
				return vectorlight;

		return lights;
	}
}
