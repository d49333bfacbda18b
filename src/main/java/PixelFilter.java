/**
 * Marks the effects that work in place on a frame's pixel buffer. It declares no members, so
 * implementing it adds no methods to a class.
 */
public interface PixelFilter
{
}
