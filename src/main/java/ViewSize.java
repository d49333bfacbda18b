import java.awt.Dimension;

// Manages view size
public class ViewSize {

    public Dimension size;

    public int width;
    public int height;

    public int[] pixels;

    // Updates dimensions
    private final void updateDimensions() {
        height = size.height;
        width = size.width;
    }

    // Sets view size
    public final void setSize(Dimension newSize) {
        // Copies the Dimension so later changes by the caller do not alter this view's size.
        size = new Dimension(newSize);
        updateDimensions();
    }

}
