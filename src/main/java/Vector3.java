/**
 * Holds three coordinates; projectPoint overwrites x and y with their perspective projection over
 * z, leaving z as depth.
 */
public class Vector3
{
	public double coordX;
	public double coordY;
	public double coordZ;

	public Vector3()
	{
	}

	public final void projectPoint(double focalX, double focalY, double centerX, double centerY)
	{
		double screenX = centerX + (focalX * coordX) / coordZ;
		double screenY = centerY + (focalY * coordY) / coordZ;
		coordX = screenX;
		coordY = screenY;
	}
}
