/**
 * Holds a mutable pair of int coordinates in public fields.
 */
public class IntPair {
    public int xPos;
    public int yPos;
}
