/**
 * List node for one triangle side: two vertex indices, a flag naming the side, and a shared id.
 */
public class EdgeNode {
	public int edgeId;
	public int vertexA;
	public int vertexB;
	public boolean hasEdgeAB;
	public boolean hasEdgeBC;
	public boolean hasEdgeCA;
	public Face triangle;
	public EdgeNode next;

	public EdgeNode() {
		hasEdgeAB = false;
		hasEdgeBC = false;
		hasEdgeCA = false;
	}
}
