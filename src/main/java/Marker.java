/**
 * Empty class; the renderer's constructor creates one and keeps no reference.
 */
public class Marker {
}
