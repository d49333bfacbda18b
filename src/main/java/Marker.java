/**
 * Empty class; several constructors and methods create one and keep no reference.
 */
public class Marker {
}
