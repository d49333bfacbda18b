/**
 * Singly linked list that grows at the tail. triangulate works on a sorted copy and leaves the
 * list order unchanged.
 */
public class VertexChain {
   public VertexNode tail;
   public VertexNode head;
   public int knotCount;
   public VertexNode[] knots;

   /**
    * Ascending exchange sort, O(n²) and not stable: equal keys may change order.
    */
   private final void sortByKey(VertexNode[] nodes, int count) {
      for (int i = 0; i < count; ++i) {
         for (int j = i; j < count; ++j) {
            if (nodes[i].sortKey > nodes[j].sortKey) {
               VertexNode swap = nodes[i];
               nodes[i] = nodes[j];
               nodes[j] = swap;
            }
         }
      }

   }

   private final int countNodes(VertexNode node) {
      int count;
      for (count = 0; node != null; ++count) {
         node = node.next;
      }

      return count;
   }

   /**
    * Deep-copies every node so sorting never relinks the list. Also raises scene.spareY to the
    * largest sortKey seen; it is never lowered here.
    */
   private final VertexNode[] copyNodes(Scene3D scene, VertexNode first) {
      VertexNode start = first;
      int counter = 0;
      int size = this.countNodes(start);
      VertexNode[] copies = new VertexNode[size];

      for (int i = 0; i < size; ++i) {
         copies[i] = new VertexNode();
      }

      int index = 0;

      for (VertexNode node = start; node != null; ++index) {
         copies[index].sortKey = node.sortKey;
         copies[index].position.coordX = node.position.coordX;
         copies[index].position.coordY = node.position.coordY;
         copies[index].position.coordZ = node.position.coordZ;
         copies[index].normal.coordX = node.normal.coordX;
         copies[index].normal.coordY = node.normal.coordY;
         copies[index].normal.coordZ = node.normal.coordZ;
         copies[index].tangent.coordX = node.tangent.coordX;
         copies[index].tangent.coordY = node.tangent.coordY;
         copies[index].tangent.coordZ = node.tangent.coordZ;
         copies[index].texU = node.texU;
         copies[index].texV = node.texV;
         copies[index].red = node.red;
         copies[index].green = node.green;
         copies[index].blue = node.blue;
         if (node.sortKey > scene.spareY) {
            scene.spareY = node.sortKey;
         }

         node = node.next;
      }

      return copies;
   }

   public final void triangulate(Scene3D scene) {
      SplineInterpolator spline = new SplineInterpolator();
      this.knots = this.copyNodes(scene, this.head);
      this.knotCount = this.countNodes(this.head);
      this.sortByKey(this.knots, this.knotCount);
      // Tangents need three neighbours, so with two or fewer nodes none are computed. The end
      // tangents use the first and last three nodes.
      if (this.knotCount > 2) {
         for (int i = 1; i < this.knotCount - 1; ++i) {
            spline.computeTangent(this.knots[i - 1], this.knots[i], this.knots[i + 1]);
         }

         spline.computeStartTangent(this.knots[0], this.knots[1], this.knots[2]);
         spline.computeEndTangent(this.knots[this.knotCount - 3], this.knots[this.knotCount - 2], this.knots[this.knotCount - 1]);
      }
   }

   /**
    * The first node becomes both head and tail.
    */
   public final void clearKeys() {
      if (this.tail == null) {
         this.tail = new VertexNode();
         this.tail.next = null;
         this.head = this.tail;
      } else {
         VertexNode node = new VertexNode();
         this.tail.next = node;
         this.tail = node;
         this.tail.next = null;
      }

   }

   /**
    * Writes into the last appended node, so clearKeys must be called first.
    */
   public final void addKey(double sortKey, double x, double y, double z, double texU, double texV, double red, double green, double blue) {
      this.tail.sortKey = sortKey;
      this.tail.position.coordX = x;
      this.tail.position.coordY = y;
      this.tail.position.coordZ = z;
      this.tail.texU = texU;
      this.tail.texV = texV;
      this.tail.red = red;
      this.tail.green = green;
      this.tail.blue = blue;
   }
}
