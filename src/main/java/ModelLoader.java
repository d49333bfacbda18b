/*
 * Parses a chunked binary model file from a WadInputStream entry into a Scene3D: meshes with
 * vertices, faces and texture coordinates, and optionally lights, cameras and their keyframe
 * tracks. parse walks every chunk in one flat loop. Each header is read, the matching reader
 * consumes the body and sets chunkHandled, and a chunk left unhandled has its body skipped.
 * Containers are marked handled without reading, so their sub-chunks come next in the same loop.
 * State carries between chunks through fields: objectName names the next mesh, light or camera,
 * and trackObjectName with parentChunkId picks the track that later key chunks fill.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ModelLoader
{
	public DataInputStream input;
	/**
	 * Each read helper adds its byte count after a successful read; parse stops once this reaches
	 * the main chunk's length.
	 */
	public int bytesRead;
	public boolean verbose = false;
	/**
	 * mainChunk keeps the file header for the loop bound; chunk is reused for every header inside
	 * it.
	 */
	public Chunk mainChunk, chunk;
	public ChunkIds chunkIds;
	/**
	 * The track the next key chunk fills; while null, key chunks are left unhandled and skipped.
	 */
	public Track currentTrack;
	/**
	 * Set by each reader that consumed or entered a chunk; still false after dispatch means parse
	 * skips the chunk body.
	 */
	public boolean chunkHandled;
	/**
	 * Name from the latest object block, given to the next mesh, light or camera that is added.
	 */
	public String objectName;
	/**
	 * Name from the latest track header, used to look up the mesh, camera or light whose track is
	 * filled.
	 */
	public String trackObjectName;
	/**
	 * Id of the latest track container entered; position key chunks use it to choose the eye,
	 * target, mesh or light track.
	 */
	public int parentChunkId;
	public Scene3D scene;
	/**
	 * Set by loadObjects or loadAll before each parse; mesh, camera and light blocks of a disabled
	 * kind stay unhandled, so they are skipped with their sub-chunks.
	 */
	public boolean objectsEnabled;
	public boolean lightsEnabled;
	public boolean camerasEnabled;
	
	private final void skipBytes(int count)
	{
		try { input.skipBytes(count); bytesRead+=count; }
		catch (IOException e) { }
	}

	private final char readChar()
	{
		char value = 0;
		// At end of stream readByte throws EOFException, which is caught, so 0 is returned and the
		// name loops stop.
		try { value = (char)input.readByte(); bytesRead++; }
		catch (IOException e) { }
		return value;
	}
	
	private final int readUnsignedShort()
	{
		int rawShort = 0;
		try { rawShort = input.readUnsignedShort(); bytesRead+=2; }
		catch (IOException e) { }
		
		// the file stores values little-endian
		int result = (((rawShort>>8)&0xFF)+(((rawShort)&0xFF)<<8));
		
		// Example: bytes 00 B0 arrive as 0x00B0 and come out as 0xB000; a failed read yields 0 and
		// leaves bytesRead unchanged.
		return result;
	}

	private final int readInt()
	{
		int rawInt = 0;
		try { rawInt = input.readInt(); bytesRead+=4; }
		catch (IOException e) { }
		
		// the file stores values little-endian
		int result = (((rawInt>>24)&0xFF)+(((rawInt>>16)&0xFF)<<8)+(((rawInt>>8)&0xFF)<<16)+(((rawInt)&0xFF)<<24));
		
		// Example: bytes 01 00 00 00 arrive as 0x01000000 and come out as 1. Float fields pass
		// this through Float.intBitsToFloat.
		return result;
	}
	private final void readChunkHeader(Chunk chunkToFill)
	{
		// A header is six bytes, a two-byte id then a four-byte length that counts the header too,
		// which is why parse skips chunkLength - 6.
		chunkToFill.chunkId = readUnsignedShort();
		chunkToFill.chunkLength = readInt();
		
		// Leaves ids below 65535 as they are, so 0xB000 (45056) compares equal to the ChunkIds
		// constants.
		chunkToFill.chunkId+=65535;
		chunkToFill.chunkId%=65535;
	}
	private final void readObjectName()
	{
		// Reads a zero-terminated string; the terminator is consumed but not kept.
		objectName = "";
		char currChar;
		while((currChar = readChar())!=0)
		{	
			objectName += currChar;
		}

		if (verbose) System.out.println("found object:" + objectName);
		
		chunkHandled = true;
	}
	/**
	 * Each mesh gets the last object name read and is not frozen, so its tracks play.
	 */
	private final void beginMesh()
	{
		// Reads no bytes; the vertex, face, mapping and matrix chunks that follow fill
		// scene.currentMesh.
		scene.addMesh(objectName);
		scene.currentMesh.frozen = false;
		
		chunkHandled = true;
	}
	private final void readVertices()
	{
		// One short count, then three floats (twelve bytes) per vertex.
		int count = readUnsignedShort();
		scene.addVertices(count);
		scene.currentMesh.vertexCount=count;
		for(int index = 0; index < count; index++) {
			// The file's second coordinate goes to posZ and its third, negated, to posY; every
			// position and axis read in this class uses the same swap and sign change.
			scene.currentMesh.vertices[index].posX = Float.intBitsToFloat(readInt());
			scene.currentMesh.vertices[index].posZ = Float.intBitsToFloat(readInt());
			scene.currentMesh.vertices[index].posY = -Float.intBitsToFloat(readInt());
		}
		
		chunkHandled = true;
	}
	private final void readFaces()
	{
		// Each face is four shorts: three vertex indices into this mesh, then a flag word.
		int count = readUnsignedShort();
		scene.addPolygons(count);
		scene.currentMesh.triangleCount = count;
		for(int index = 0; index < count; index++)
		{
			scene.currentMesh.triangles[index].vertexA = readUnsignedShort();
			scene.currentMesh.triangles[index].vertexB = readUnsignedShort();
			scene.currentMesh.triangles[index].vertexC = readUnsignedShort();
			int faceFlags = readUnsignedShort();
			scene.currentMesh.triangles[index].edgeCA = false;
			scene.currentMesh.triangles[index].edgeBC = false;
			scene.currentMesh.triangles[index].edgeAB = false;
			// Bits 0, 1 and 2 mark edges AB, BC and CA; flags 5 (binary 101) sets edgeAB and
			// edgeCA only.
			if(((faceFlags&1)==1)) scene.currentMesh.triangles[index].edgeAB = true;
			if((((faceFlags>>1)&1)==1)) scene.currentMesh.triangles[index].edgeBC = true;
			if((((faceFlags>>2)&1)==1)) scene.currentMesh.triangles[index].edgeCA = true;
		}
		chunkHandled = true;
	}
	private final void readTexCoords()
	{
		int vertexCount = readUnsignedShort();
		for(int index = 0; index < vertexCount; index++)
		{
			// UVs become 16.16 fixed point: 0.5 maps to 32768 and 1.0 to 65536.
			int texU = (int)(Float.intBitsToFloat(readInt())*65536);
			int texV = (int)(Float.intBitsToFloat(readInt())*65536);
			
			// Both floats are read before this check, so entries beyond the mesh's arrays still
			// advance the stream.
			if (index >= scene.currentMesh.vertices.length || index >= scene.currentMesh.viewVertices.length)
				continue;
			
			scene.currentMesh.vertices[index].texU = texU;
			scene.currentMesh.vertices[index].texV = texV;
			
			scene.currentMesh.viewVertices[index].texU = scene.currentMesh.vertices[index].texU;
			scene.currentMesh.viewVertices[index].texV = scene.currentMesh.vertices[index].texV;
		}
		
		chunkHandled = true;
	}
	private final void readTransform()
	{
		// Nine matrix values are read and discarded, leaving rotation as identity.
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		readInt();
		
		scene.currentMesh.rotation.setIdentity();
		
		// The last three floats are the origin, stored as the mesh translation.
		double ox = Float.intBitsToFloat(readInt());
		double oz = Float.intBitsToFloat(readInt());
		double oy = -Float.intBitsToFloat(readInt());
		
		scene.currentMesh.setTranslation(ox, oy, oz);
		
		// Shifts vertices into the mesh's local frame, so it only acts on vertices already read:
		// origin (1, 2, 3) turns vertex (4, 2, 3) into (3, 0, 0).
		for (int vertex=0; vertex<scene.currentMesh.vertexCount; vertex++)
		{
			scene.currentMesh.vertices[vertex].posX-=ox;
			scene.currentMesh.vertices[vertex].posY-=oy;
			scene.currentMesh.vertices[vertex].posZ-=oz;
		}
		
		chunkHandled = true;
	}
	/**
	 * Reads the light position only. The light is not frozen, so its track plays.
	 */
	private final void readLightBlock()
	{
		scene.addLight(objectName);
		scene.currentLight.frozen = false;
		
		// Because the chunk is marked handled, whatever follows these twelve bytes is parsed as
		// further chunks rather than skipped.
		double tx = Float.intBitsToFloat(readInt());
		double tz = Float.intBitsToFloat(readInt());
		double ty = -Float.intBitsToFloat(readInt());
		
		scene.currentLight.setTranslation(tx, ty, tz);
		
		chunkHandled = true;
	}
	private final void readCameraBlock()
	{
		scene.addCamera(objectName);
		scene.currentCamera.frozen = false;
		
		// Body layout: eye position, target position, then two four-byte values read and dropped,
		// 32 bytes in all.
		double tx = Float.intBitsToFloat(readInt());
		double tz = Float.intBitsToFloat(readInt());
		double ty = -Float.intBitsToFloat(readInt());
		
		scene.currentCamera.setEye(tx, ty, tz);
		
		double targetX = Float.intBitsToFloat(readInt());
		double targetZ = Float.intBitsToFloat(readInt());
		double targetY = -Float.intBitsToFloat(readInt());
		
		scene.currentCamera.setTarget(targetX, targetY, targetZ);
		
		readInt();
		readInt();
		
		chunkHandled = true;
	}
	private final void readFrameRange()
	{
		scene.firstFrame = readInt();
		scene.lastFrame = readInt();
		
		if (verbose)
			System.out.println("animation starts at: " + scene.firstFrame + "  stops at: " + scene.lastFrame);
		
		chunkHandled = true;
	}
	private final void enterChunk()
	{
		// Records which kind of track container this is and clears currentTrack, so its key chunks
		// fill nothing until a track is chosen for them.
		parentChunkId = chunk.chunkId;
		currentTrack=null;
		chunkHandled = true;
	}
	private final void readTrackObjectName()
	{
		trackObjectName = "";
		char currChar;
		while((currChar = readChar())!=0)
			trackObjectName += currChar;
		// Three shorts after the name are read and dropped.
		readUnsignedShort();
		readUnsignedShort();
		readUnsignedShort();
		
		chunkHandled = true;
	}
	private final void readTrackFlags(Key key)
	{
		// Each set bit among the low five reads one float in bit order, keeping the stream
		// aligned; bit 0's value is not kept. Scaling maps 0 to -1, 50 to 0 and 100 to 1 for
		// tension, continuity and bias. Example: flags 6 reads two floats, tension then
		// continuity.
		int flags = readUnsignedShort();
		for (int flag=0; flag<5; flag++)
		{
			if (((flags&(1<<flag))!=0))
			{
				double value = Float.intBitsToFloat(readInt());
				if (flag==1)
					key.tension = value/50-1;
				if (flag==2)
					key.continuity = value/50-1;
				if (flag==3)
					key.bias = value/50-1;
				if (flag==4)
					key.easeTo = value/50;
				if (flag==5)
					key.easeFrom = value/50;
			}
		}
	}
	private final void readPositionKeys()
	{
		if (currentTrack!=null)
		{
		// Ten header bytes are skipped before the key count; the short after the count is dropped.
		skipBytes(10);
		int keyCount = readUnsignedShort();
		readUnsignedShort();
		
		for (int key=0; key<keyCount; key++)
		{
			currentTrack.appendKey();
			// Each key: frame number, a dropped short, the optional spline values, then three
			// floats.
			currentTrack.tail.frame = readUnsignedShort();
			readUnsignedShort();
			
			readTrackFlags(currentTrack.tail);
			
			double tx = Float.intBitsToFloat(readInt());
			double tz = Float.intBitsToFloat(readInt());
			double ty = -Float.intBitsToFloat(readInt());
			
			currentTrack.tail.position.coordX = tx;
			currentTrack.tail.position.coordY = ty;
			currentTrack.tail.position.coordZ = tz;
		}
		chunkHandled = true;
		}
		else chunkHandled = false;
	}
	private final void readRotationKeys()
	{
		if (currentTrack!=null)
		{
		skipBytes(10);
		int keyCount = readUnsignedShort();
		readUnsignedShort();
		
		for (int key=0; key<keyCount; key++)
		{
			currentTrack.appendKey();
			currentTrack.tail.frame = readUnsignedShort();
			readUnsignedShort();
			
			readTrackFlags(currentTrack.tail);
			
			// The angle is read to keep the stream aligned; only the axis is stored in the key.
			double angle = Float.intBitsToFloat(readInt());
			
			double tx = Float.intBitsToFloat(readInt());
			double tz = Float.intBitsToFloat(readInt());
			double ty = -Float.intBitsToFloat(readInt());
			
			currentTrack.tail.position.coordX = tx;
			currentTrack.tail.position.coordY = ty;
			currentTrack.tail.position.coordZ = tz;
			
		}
		chunkHandled = true;
		}
		else chunkHandled = false;
	}
	private final void readScaleKeys()
	{
		if (currentTrack!=null)
		{
		skipBytes(10);
		int keyCount = readUnsignedShort();
		readUnsignedShort();
		
		for (int key=0; key<keyCount; key++)
		{
			currentTrack.appendKey();
			currentTrack.tail.frame = readUnsignedShort();
			readUnsignedShort();
			
			readTrackFlags(currentTrack.tail);
			
			// One float per key, copied to X, Y and Z.
			double value = Float.intBitsToFloat(readInt());
			
			currentTrack.tail.position.coordX = value;
			currentTrack.tail.position.coordY = value;
			currentTrack.tail.position.coordZ = value;
			
		}
		chunkHandled = true;
		}
		else chunkHandled = false;
	}
	
	public final void loadObjects(Scene3D scene, WadInputStream wad, String fileName)
	{
		// Meshes only: light and camera blocks are skipped with their sub-chunks.
		objectsEnabled=true;
		lightsEnabled=false;
		camerasEnabled=false;

		parse(scene, wad, fileName);
	}
	public final void loadAll(Scene3D scene, WadInputStream wad, String fileName)
	{
		objectsEnabled=true;
		lightsEnabled=true;
		camerasEnabled=true;
		
		parse(scene, wad, fileName);
	}
	
	private final boolean parse(Scene3D scene, WadInputStream wad, String fileName)
	{
		// The scene, chunk holders and byte count are replaced on each call.
		this.scene = scene;
		
		mainChunk = new Chunk();
		chunk = new Chunk();
		chunkIds = new ChunkIds();
		
		bytesRead = 0;

		input = new DataInputStream(wad.openEntry(fileName));
		
		if (verbose) System.out.println("loading " + fileName);

		try
		{
			chunkHandled = false;
			
			readChunkHeader(mainChunk);
			
			// Returns false, after printing a message, when the first id is not the main chunk id;
			// loadObjects and loadAll ignore the result.
			if(mainChunk.chunkId != chunkIds.mainChunk)
			{
				System.out.println(fileName + "is not a .3ds file.");
				return false;
			}
			// bytesRead already counts the six-byte main header, as does mainChunk.chunkLength.
			while(bytesRead < mainChunk.chunkLength)
			{
				chunkHandled = false;
				
				readChunkHeader(chunk);
				// A file cut short reads as zeros: a header shorter than itself ends the parse.
				if (chunk.chunkLength < 6) break;
				
				if (chunk.chunkId == chunkIds.objectMeshChunk)
				{
					// Marked handled without reading, so this container's sub-chunks are read next
					// in this loop.
					chunkHandled=true;
				}
				if (chunk.chunkId == chunkIds.objectBlockChunk)
				{
					readObjectName();
				}
				if (objectsEnabled)
				{
					if (chunk.chunkId == chunkIds.triMeshChunk)
					{
						beginMesh();
					}
					if (chunk.chunkId == chunkIds.vertexListChunk)
					{
						readVertices();
					}
					if (chunk.chunkId == chunkIds.faceListChunk)
					{
						readFaces();
					}
					if (chunk.chunkId == chunkIds.mappingsListChunk)
					{
						readTexCoords();
					}
					if (chunk.chunkId == chunkIds.matrixChunk)
					{
						readTransform();
					}
				}
						
				if (camerasEnabled)
				{
					if (chunk.chunkId == chunkIds.cameraChunk)
					{
						readCameraBlock();
					}
				}
				if (lightsEnabled)
				{
					if (chunk.chunkId == chunkIds.lightChunk)
					{
						readLightBlock();
					}
				}
				
				if (chunk.chunkId == chunkIds.keyframerDataChunk)
				{
					chunkHandled = true;
				}
				if (chunk.chunkId == chunkIds.framesChunk)
				{
					readFrameRange();
				}
				// These four containers record the parent kind before their sub-chunks are read.
				if ((chunk.chunkId == chunkIds.trackInfoChunk) || (chunk.chunkId == chunkIds.cameraTrackChunk) ||
						(chunk.chunkId == chunkIds.cameraTargetTrackChunk) || (chunk.chunkId == chunkIds.pointlightTrackChunk))
					enterChunk();
				if (camerasEnabled)
				{
					if (chunk.chunkId == chunkIds.cameraTrackChunk)
					{
						chunkHandled = true;
					}
					if (chunk.chunkId == chunkIds.fovTrackChunk)
					{
						// fov and roll tracks hold one value per key, so they are read as scale
						// keys.
						currentTrack = scene.findCamera(trackObjectName).fovTrack;
						readScaleKeys();
					}
					if (chunk.chunkId == chunkIds.rollTrackChunk)
					{
						currentTrack = scene.findCamera(trackObjectName).rollTrack;
						readScaleKeys();
						
						// degrees to radians
						currentTrack.tail = currentTrack.head;
						// The walk uses tail as its cursor from head, so tail is null when it
						// ends.
						while (currentTrack.tail!=null)
						{
							// Example: a roll key of 90 becomes about 1.5708.
							currentTrack.tail.position.coordX *= 0.0174532925199432955;
							currentTrack.tail.position.coordY *= 0.0174532925199432955;
							currentTrack.tail.position.coordZ *= 0.0174532925199432955;
							
							currentTrack.tail = currentTrack.tail.next;
						}
					}
				}
				if (chunk.chunkId == chunkIds.trackObjectNameChunk)
				{
					readTrackObjectName();
				}
				if (chunk.chunkId == chunkIds.positionKeysChunk)
				{
					// The enclosing container picks the track; if no branch matches, currentTrack
					// stays as it was before this chunk.
					if ((parentChunkId == chunkIds.trackInfoChunk) && (objectsEnabled))
						currentTrack = scene.findMesh(trackObjectName).positionTrack;
					if ((parentChunkId == chunkIds.cameraTrackChunk) && (camerasEnabled))
						currentTrack = scene.findCamera(trackObjectName).eyeTrack;
					if ((parentChunkId == chunkIds.cameraTargetTrackChunk) && (camerasEnabled))
						currentTrack = scene.findCamera(trackObjectName).targetTrack;
					if ((parentChunkId == chunkIds.pointlightTrackChunk) && (lightsEnabled))
						currentTrack = scene.findLight(trackObjectName).positionTrack;
					readPositionKeys();
				}
				if (chunk.chunkId == chunkIds.scaleKeysChunk)
				{
					if (objectsEnabled)
					{
						currentTrack = scene.findMesh(trackObjectName).scaleTrack;
						// Scale keys go through readPositionKeys: three floats per key, with the
						// same axis swap and sign change as positions.
						readPositionKeys();
					}
				}
				if (chunk.chunkId == chunkIds.rotationKeysChunk)
				{
					if (objectsEnabled)
					{
						currentTrack = scene.findMesh(trackObjectName).rotationTrack;
						readRotationKeys();
					}
				}
				if (!chunkHandled)
				{
					// Unhandled chunks are skipped whole, sub-chunks included.
					skipBytes(chunk.chunkLength - 6);
				}
			}
			input.close();
		}
		catch(IOException exception) { }

		// input is dropped after each file; the read helpers need parse to open it again.
		input = null;
		
		return true;
	}
}
