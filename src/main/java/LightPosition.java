/**
 * A single position, set to the origin by Scene3D and passed to mesh shading.
 */
public class LightPosition
{
	public double posX;
	public double posY;
	public double posZ;

	public LightPosition()
	{
	}
}
