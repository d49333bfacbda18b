import java.awt.Dimension;

// An image's pixels and size
public class SpriteImage {

    public Dimension size;

    public int width;
    public int height;

    public int[] pixels;

    // Updates dimensions
    private final void updateDimensions() {
        height = size.height;
        width = size.width;
    }

    // Sets the image size
    public final void setSize(Dimension newSize) {
        // Copies the Dimension so later changes by the caller do not alter this image's size.
        size = new Dimension(newSize);
        updateDimensions();
    }

}
