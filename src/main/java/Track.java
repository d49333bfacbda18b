/**
 * Singly linked list that grows at the tail. buildKnots works on a sorted copy and leaves the
 * list order unchanged.
 */
public class Track {
   /**
    * appendKey links each new node after tail; head keeps pointing at the first node, and both
    * stay null until the first append.
    */
   public Key tail;
   public Key head;
   /**
    * Both are set only by buildKnots: knots holds sorted copies of the list and knotCount its
    * length, so keys appended later are left out until it runs again.
    */
   public int knotCount;
   public Key[] knots;

   /**
    * Exchange sort ascending by frame: pass i leaves the smallest remaining frame at nodes[i]. It
    * is not stable, e.g. frames 3, 2a, 2b, 1 end as 1, 2b, 2a, 3.
    */
   private final void sortByKey(Key[] nodes, int count) {
      for (int i = 0; i < count; ++i) {
         for (int j = i; j < count; ++j) {
            if (nodes[i].frame > nodes[j].frame) {
               Key swap = nodes[i];
               nodes[i] = nodes[j];
               nodes[j] = swap;
            }
         }
      }

   }

   /**
    * Returns 0 for a null start.
    */
   private final int countNodes(Key node) {
      int count;
      for (count = 0; node != null; ++count) {
         node = node.next;
      }

      return count;
   }

   /**
    * Deep-copies every node so sorting never relinks the list. Also raises scene.lastFrame to
    * the largest key frame seen; it is never lowered here.
    */
   private final Key[] copyNodes(Scene3D scene, Key first) {
      int size = this.countNodes(first);
      Key[] copies = new Key[size];

      // Each slot gets its own fresh Key; the copies keep next null, so sorting the array never
      // touches the original links.
      for (int i = 0; i < size; ++i) {
         copies[i] = new Key();
      }

      int index = 0;

      for (Key node = first; node != null; ++index) {
         copies[index].frame = node.frame;
         copies[index].position.coordX = node.position.coordX;
         copies[index].position.coordY = node.position.coordY;
         copies[index].position.coordZ = node.position.coordZ;
         copies[index].tangentIn.coordX = node.tangentIn.coordX;
         copies[index].tangentIn.coordY = node.tangentIn.coordY;
         copies[index].tangentIn.coordZ = node.tangentIn.coordZ;
         copies[index].tangentOut.coordX = node.tangentOut.coordX;
         copies[index].tangentOut.coordY = node.tangentOut.coordY;
         copies[index].tangentOut.coordZ = node.tangentOut.coordZ;
         copies[index].tension = node.tension;
         copies[index].continuity = node.continuity;
         copies[index].bias = node.bias;
         copies[index].easeTo = node.easeTo;
         copies[index].easeFrom = node.easeFrom;
         if (node.frame > scene.lastFrame) {
            scene.lastFrame = node.frame;
         }

         node = node.next;
      }

      return copies;
   }

   public final void buildKnots(Scene3D scene) {
      SplineInterpolator spline = new SplineInterpolator();
      this.knots = this.copyNodes(scene, this.head);
      // Equals knots.length, since both count from head.
      this.knotCount = this.countNodes(this.head);
      this.sortByKey(this.knots, this.knotCount);
      // Tangents need three neighbouring keys, so tracks of one or two keys skip this. With four
      // knots the loop covers indices 1 and 2, and the end keys use 0..2 and 1..3.
      if (this.knotCount > 2) {
         for (int i = 1; i < this.knotCount - 1; ++i) {
            spline.computeTangent(this.knots[i - 1], this.knots[i], this.knots[i + 1]);
         }

         spline.computeStartTangent(this.knots[0], this.knots[1], this.knots[2]);
         spline.computeEndTangent(this.knots[this.knotCount - 3], this.knots[this.knotCount - 2], this.knots[this.knotCount - 1]);
      }
   }

   /**
    * New keys start with zeroed fields until setKey fills them; the first call also sets head.
    */
   public final void appendKey() {
      if (this.tail == null) {
         this.tail = new Key();
         this.tail.next = null;
         this.head = this.tail;
      } else {
         Key node = new Key();
         this.tail.next = node;
         this.tail = node;
         this.tail.next = null;
      }

   }

   /**
    * Writes into the last appended node, so appendKey must be called first.
    */
   public final void setKey(double frame, double x, double y, double z, double tension, double continuity, double bias, double easeTo, double easeFrom) {
      // tail is null before the first appendKey, so calling this then throws NullPointerException;
      // the tangents are left untouched here.
      this.tail.frame = frame;
      this.tail.position.coordX = x;
      this.tail.position.coordY = y;
      this.tail.position.coordZ = z;
      this.tail.tension = tension;
      this.tail.continuity = continuity;
      this.tail.bias = bias;
      this.tail.easeTo = easeTo;
      this.tail.easeFrom = easeFrom;
   }
}
