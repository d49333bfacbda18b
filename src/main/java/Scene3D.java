/*
 * Builds a scene through the add methods, which append meshes, cameras and lights to lists and
 * keep the tail of each as current. prepareScene then sizes the draw list, computes normals and
 * animation knots and sets ready. Each frame, setViewport or renderFrame pushes the frame to every
 * object, runs the updater, rebuilds dirty normals and transforms meshes, world-space lights and
 * sprites by the current camera. render then collects faces that pass culling plus sprites beyond
 * clipDepth, sorts them by depth, shades, projects sprites, flags outline edges and rasterizes;
 * both do nothing until ready is set.
 */
import java.applet.Applet;

/**
 * Holds the scene as singly linked lists and draws it with a painter's sort, with or without a
 * depth buffer. Every list is chained through next.
 */
public class Scene3D
extends Applet
implements Cloneable
{
	/**
	 * Sprites whose view depth is at or below this are left out of the draw list.
	 */
	public double clipDepth;
	/**
	 * Sum of every addPolygons count; prepareScene sizes polygons with it, and
	 * collectVisiblePolygons also writes sprite faces into that array.
	 */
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
	/**
	 * Selects the render path and is copied onto every mesh face by setQuality.
	 */
	public int quality;
	/**
	 * Per-frame draw list of references to collected mesh faces and sprite faces, rebuilt and
	 * sorted on each render.
	 */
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
	/**
	 * 256 by 256 falloff table from fillLookupTable, handed to every mesh by addPolygons.
	 */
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
		lookupTable = new short[65536];
		fillLookupTable(lookupTable, 3.5D);
		setAmbientLight(0.0D, 0.0D, 0.0D);
	}

	public final void setQuality(int newQuality)
	{
		quality = newQuality;
		// Sprites are not touched; only faces already added to meshes get the new value, so
		// prepareScene calls this again once every mesh exists.
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
		{
			for(int j = 0; j < vectormesh.triangleCount; j++)
				vectormesh.triangles[j].quality = newQuality;

		}

	}

	public final void allocateZBuffer(int width, int height)
	{
		// Needs at least as many entries as the width times height later passed to render, since
		// clearBuffer fills that many on each render.
		zBuffer = new int[width * height];
	}

	public final void fillLookupTable(short table[], double scale)
	{
		// 256x256 table of a cubic falloff over the unit disc, indexed by (row << 8) + column
		for(int i = 0; i < 256; i++)
		{
			for(int j = 0; j < 256; j++)
			{
				// Each axis maps 0..255 onto about -1..1, so falloff is one minus the squared
				// radius. At row 128, column 64 it is 0.752, giving 255 * 0.752^3 * 3.5 = 379;
				// near the centre it reaches 892, and past the disc edge it is 0.
				double falloff = 1.0D - Math.pow(j / 127.5D - 1.0D, 2D) - Math.pow(i / 127.5D - 1.0D, 2D);
				// The short cast truncates, and values fit only while 255 * scale stays under
				// 32768.
				if(falloff >= 0.0D)
					table[(i << 8) + j] = (short)(255D * Math.pow(falloff, 3D) * scale);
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
		// focalY works out to focalX, so both axes share one focal scale. With width 640 and a
		// 90 degree field of view it is 640 / tan(45) = 640.
		double aspect = viewWidth / viewHeight;
		double focalX = viewWidth / Math.tan((currentCamera.fieldOfView / 2D * Math.PI) / 180D);
		double focalY = (aspect * viewHeight) / Math.tan((currentCamera.fieldOfView / 2D * Math.PI) / 180D);
		for(Sprite3D sprite = sprites; sprite != null; sprite = sprite.next)
		{
			// The last two arguments are added to x and y after the divide by depth; z stays as
			// depth.
			sprite.viewPosition.projectPoint(focalX, focalY, viewWidth, viewHeight);
			// Scaled in place to 16.16 fixed point, so 1.5 becomes 98304. Because viewPosition is
			// overwritten, updateMatrices must recompute it before the next render or the scale
			// compounds.
			sprite.viewPosition.coordX *= 65536D;
			sprite.viewPosition.coordY *= 65536D;
			sprite.viewPosition.coordZ *= 65536D;
		}

	}

	/**
	 * Sorts polygons[first..last] by descending weight, so the largest summed depth comes first and
	 * nearer faces are painted over it.
	 */
	private final void quickSortPolygons(int first, int last)
	{
		int left = first;
		int right = last;
		// Example with weights 3, 9, 6: pivot 9 swaps the first two, giving 9, 3, 6, then the
		// range 1..2 with pivot 3 swaps to 9, 6, 3. The scans stop at the pivot value itself, so
		// they stay inside the range; equal weights may change order.
		double pivot = polygons[(first + last) / 2].weight;
		do
		{
			for(; polygons[left].weight > pivot; left++);
			for(; pivot > polygons[right].weight; right--);
			if(left <= right)
			{
				swapPolygon = polygons[right];
				polygons[right] = polygons[left];
				polygons[left] = swapPolygon;
				left++;
				right--;
			}
		} while(left <= right);
		if(first < right)
			quickSortPolygons(first, right);
		if(left < last)
			quickSortPolygons(left, last);
	}

	private final void collectVisiblePolygons()
	{
		polygonCount = 0;
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
			{
				int count = vectormesh.triangleCount;
				for(int k = 0; k < count; k++)
				{
					Vertex v0 = vectormesh.viewVertices[vectormesh.triangles[k].vertexA];
					Vertex v1 = vectormesh.viewVertices[vectormesh.triangles[k].vertexB];
					Vertex v2 = vectormesh.viewVertices[vectormesh.triangles[k].vertexC];
					// Cleared before the test so a culled face does not keep an earlier frame's
					// mark. facing below is true when the triple product of the three view-space
					// vertices is negative.
					vectormesh.triangles[k].visible = false;
					// Sign of the triple product of the three vertices, used for back-face culling
					boolean facing = v0.posX * (v1.posY * v2.posZ - v1.posZ * v2.posY) - v0.posY * (v1.posX * v2.posZ - v1.posZ * v2.posX) < v0.posZ * (v1.posY * v2.posX - v1.posX * v2.posY);
					// When backfaceCulling is set, only faces that pass the cull test are kept;
					// otherwise every face is kept. visible marks the faces collected this frame.
					if(facing && vectormesh.backfaceCulling || !vectormesh.backfaceCulling)
					{
						vectormesh.triangles[k].visible = true;
						polygons[polygonCount] = vectormesh.triangles[k];
						// Centroid and weight use the view-space vertices; weight is the sum of
						// the three depths, which the sort orders on.
						polygons[polygonCount].centroid.coordX = (v0.posX + v1.posX + v2.posX) / 3D;
						polygons[polygonCount].centroid.coordY = (v0.posY + v1.posY + v2.posY) / 3D;
						polygons[polygonCount].centroid.coordZ = (v0.posZ + v1.posZ + v2.posZ) / 3D;
						polygons[polygonCount].weight = v0.posZ + v1.posZ + v2.posZ;
						polygonCount++;
					}
				}

			}

		for(Sprite3D sprite = sprites; sprite != null; sprite = sprite.next)
			if(sprite.viewPosition.coordZ > clipDepth)
			{
				// Sprite depth is read here before projectSprites rescales it, and is tripled on
				// the next line so it compares with the three-depth sums of mesh faces; depth 40
				// gives 120.
				polygons[polygonCount] = sprite.face;
				polygons[polygonCount].weight = sprite.viewPosition.coordZ * 3D;
				polygonCount++;
			}

		// Sorting needs at least two entries; with sortEnabled off the list keeps collection
		// order, meshes first in list order, then sprites.
		if(polygonCount - 1 > 0 && sortEnabled)
			quickSortPolygons(0, polygonCount - 1);
	}

	private final void updateMatrices()
	{
		// The camera matrix is refreshed first because every transform below multiplies by it.
		currentCamera.updateView();
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
			{
				// Composed from the mesh rotation, its translation and the camera matrix, in that
				// order.
				matrix.load(vectormesh.rotation.matrix);
				matrix.multiply(vectormesh.translation.matrix);
				matrix.multiply(currentCamera.matrix.matrix);
				matrix.transformVectors(vectormesh.vertices, vectormesh.viewVertices, vectormesh.vertexCount);
				matrix.transformVectors(vectormesh.triangles, vectormesh.triangleCount);
				// Scale joins the matrix only after the two transformVectors calls, so only
				// transformPoints uses it.
				matrix.scale(vectormesh.scale.coordX, vectormesh.scale.coordY, vectormesh.scale.coordZ);
				matrix.transformPoints(vectormesh.vertices, vectormesh.viewVertices, vectormesh.vertexCount);
			}

		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			if(vectorlight.worldSpace)
			{
				matrix.load(currentCamera.matrix.matrix);
				matrix.transformPoint(vectorlight.position, vectorlight.viewPosition);
			}

		for(Sprite3D sprite = sprites; sprite != null; sprite = sprite.next)
		{
			matrix.load(sprite.rotation.matrix);
			matrix.multiply(sprite.translation.matrix);
			matrix.multiply(currentCamera.matrix.matrix);
			matrix.transformPoint(sprite.position, sprite.viewPosition);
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
		// Counts are reset each render so only this frame's collected faces are counted.
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(!vectormesh.hidden)
				vectormesh.clearEdgeUseCounts();

		// Per mesh, counts how often collected faces without a sprite use each edgeIdAB,
		// edgeIdBC and edgeIdCA. An edge used exactly once sets the matching outlineAB, outlineBC or
		// outlineCA flag.
		for(int j = 0; j < polygonCount; j++)
		{
			// Culled faces are never counted, so an edge shared by two collected faces counts 2
			// and stays unflagged, while one whose neighbour was culled counts 1 and becomes an
			// outline.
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
	 * Fills the first width * height entries with the largest int so any depth is nearer. A null array is
	 * skipped, and a shorter one throws.
	 */
	public final void clearBuffer(int values[], int width, int height)
	{
		if(values != null)
		{
			for(int l = 0; l < width * height; l++)
				values[l] = Integer.MAX_VALUE;

		}
	}

	public final void render(int pixels[], int width, int height)
	{
		if(!ready)
			return;
		clearBuffer(zBuffer, width, height);
		collectVisiblePolygons();
		shadeMeshes();
		// Must follow collectVisiblePolygons, which reads each sprite's depth before it is scaled
		// by 65536 here; markOutlines below also reads the draw list that collection builds.
		projectSprites();
		markOutlines();
		// 2000 draws without depth testing and 1000 uses the zBuffer from allocateZBuffer. Any
		// other quality draws nothing.
		if(quality == 2000)
		{
			for(int k = 0; k < polygonCount; k++)
				rasterizer.render(pixels, width, height, polygons[k], currentCamera);

		}
		if(quality == 1000)
		{
			for(int l = 0; l < polygonCount; l++)
				rasterizer.render(pixels, zBuffer, width, height, polygons[l], currentCamera);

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
	 * Pushes frame to every mesh, light, camera and sprite before the updater runs.
	 */
	private final void updateScene(float frame)
	{
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			vectormesh.frame = frame;

		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			vectorlight.frame = frame;

		for(Camera vectorcamera = cameras; vectorcamera != null; vectorcamera = vectorcamera.next)
			vectorcamera.frame = frame;

		for(Sprite3D sprite = sprites; sprite != null; sprite = sprite.next)
			sprite.frame = frame;

		sceneUpdater.update(this);
	}

	private final void updateScene()
	{
		// Leaves every object's frame as it was and only runs the updater.
		sceneUpdater.update(this);
	}

	public final void setViewport(int width, int height, float frame)
	{
		if(!ready)
		{
			return;
		} else
		{
			viewWidth = width;
			viewHeight = height;
			// The updater runs before normals and matrices, so changes it makes to the scene are
			// used by this frame's transforms.
			updateScene(frame);
			updateNormals();
			updateMatrices();
			return;
		}
	}

	public final void setViewport(int width, int height)
	{
		if(!ready)
		{
			return;
		} else
		{
			viewWidth = width;
			viewHeight = height;
			updateScene();
			updateNormals();
			updateMatrices();
			return;
		}
	}

	/**
	 * projectionWidth and projectionHeight set the projection size, while width and height set
	 * the pixel buffer size, and the two may differ.
	 */
	public final void renderFrame(int pixels[], int width, int height, int projectionWidth, int projectionHeight, float frame)
	{
		setViewport(projectionWidth, projectionHeight, frame);
		render(pixels, width, height);
	}

	public final void prepareScene()
	{
		setQuality(quality);
		// Must follow every addPolygons call, since the array is sized from the running total
		// here.
		polygons = new Face[totalPolygonCount];
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
		{
			vectormesh.buildVertexTriangleIndex();
			vectormesh.computeNormals();
		}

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

		// Set last, so setViewport and render stay no-ops until everything above is done.
		ready = true;
	}

	public final void addVertices(int count)
	{
		// Acts on currentMesh and replaces its vertex arrays; the total grows on every call, even
		// when the same mesh is given vertices twice.
		totalVertexCount += count;
		currentMesh.vertexCount = count;
		currentMesh.vertices = new Vertex[count];
		currentMesh.viewVertices = new Vertex[count];
		for(int j = 0; j < count; j++)
		{
			currentMesh.vertices[j] = new Vertex();
			currentMesh.viewVertices[j] = new Vertex();
		}

	}

	public final void addPolygons(int count)
	{
		totalPolygonCount += count;
		currentMesh.triangleCount = count;
		currentMesh.triangles = new Face[count];
		for(int j = 0; j < count; j++)
		{
			currentMesh.triangles[j] = new Face();
			// The owner link is what markOutlines uses to find the edge counts.
			currentMesh.triangles[j].mesh = currentMesh;
		}

		currentMesh.setShadingMode(4);
		currentMesh.setMask(lookupTable);
	}

	public final void addMesh(String name, int vertexCount, int polygonCount)
	{
		// The first mesh becomes the head; later ones are appended after the current tail, which
		// then becomes currentMesh.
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
		currentMesh.label = name;
		addVertices(vertexCount);
		addPolygons(polygonCount);
	}

	public final void addMesh(String name)
	{
		// Same list handling as above, but vertices and faces must be added afterwards with
		// addVertices and addPolygons.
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
		currentMesh.label = name;
	}

	public final void addCamera(String name)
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
		// Each new camera becomes currentCamera, so adding a second one switches what is rendered
		// to it.
		currentCamera.target = new Vector3();
		currentCamera.eye = new Vector3();
		currentCamera.matrix = new Matrix4();
		currentCamera.label = name;
		currentCamera.eyeTrack = new Track();
		currentCamera.targetTrack = new Track();
	}

	public final void addLight(String name)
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
		currentLight.name = name;
	}

	public final Mesh findMesh(String name)
	{
		// With no label match the head of the list is returned, which is null only when the list
		// is empty; a null name throws.
		for(Mesh vectormesh = meshes; vectormesh != null; vectormesh = vectormesh.next)
			if(name.equals(vectormesh.label))
				return vectormesh;

		return meshes;
	}

	public final Camera findCamera(String name)
	{
		// Same fallback as findMesh: the first camera when nothing matches.
		for(Camera vectorcamera = cameras; vectorcamera != null; vectorcamera = vectorcamera.next)
			if(name.equals(vectorcamera.label))
				return vectorcamera;

		return cameras;
	}

	public final PointLight findLight(String name)
	{
		// Matches on name rather than label, with the same fallback.
		for(PointLight vectorlight = lights; vectorlight != null; vectorlight = vectorlight.next)
			if(name.equals(vectorlight.name))
				return vectorlight;

		return lights;
	}
}
