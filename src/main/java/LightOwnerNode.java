/**
 * One node of a PointLight owner list, naming a renderer that light skips.
 */
public class LightOwnerNode {

	public Mesh owner;
	public LightOwnerNode next;

}
