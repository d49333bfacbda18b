public class Vector3
{
	public double coordX;
	public double coordY;
	public double coordZ;

	public Vector3()
	{
	}

	/**
	 * Perspective divide by coordZ, which is kept; a zero coordZ gives infinity or NaN.
	 */
	public final void projectPoint(double d, double d1, double d2, double d3)
	{
		double d4 = coordX;
		double d5 = coordY;
		double d6 = coordZ;
		double d7 = d2 + (d * coordX) / coordZ;
		double d8 = d3 + (d1 * coordY) / coordZ;
		coordX = d7;
		coordY = d8;
		coordZ = d6;
	}
}
