/**
 * An RGB light colour: the scene's ambient light, set to black by Scene3D, and the sums that
 * mesh shading builds from it.
 */
public class LightColor
{
	public double red;
	public double green;
	public double blue;

	public LightColor()
	{
	}
}
