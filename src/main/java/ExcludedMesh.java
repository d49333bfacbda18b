/**
 * One node of a PointLight exclude list, naming a mesh that light skips.
 */
public class ExcludedMesh {

	public Mesh mesh;
	public ExcludedMesh next;

}
