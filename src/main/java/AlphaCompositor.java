import java.awt.Dimension;
import java.awt.Point;

/**
 * Composites ARGB sprites onto an RGB buffer of the given size.
 */
public class AlphaCompositor implements Marker2
{
	public int pixels[];
	public Dimension size;
    public int height;
    public int width;
    public int pixelCount;
	
    public AlphaCompositor(int[] pixels, Dimension size)
    {
    	this.size = new Dimension(size);
    	initSize();
    	this.pixels = pixels;
    }

	public final void clear()
	{
	    for (int i = 0; i < pixelCount; i++)
	      pixels[i] = 0;
	}
	
	/**
	 * ratio is in 1/256 steps: 256 keeps a channel, 128 halves it; clamping matters only above
	 * 256, e.g. 200 * 384 >> 8 = 300 becomes 255.
	 */
	public final void scaleBrightness(int[] scale, int numPixels, int ratio)
	{
		for (int i = 0; i < numPixels; i++)
		{
			int color = scale[i];
			int red = ((color >> 16) & 0xFF) * ratio >> 8;
			int green = ((color >> 8) & 0xFF) * ratio >> 8;
			int blue = (color & 0xFF) * ratio >> 8;
			if (red > 255)
				red = 255;
			if (green > 255)
				green = 255;
			if (blue > 255)
				blue = 255;
			scale[i] = (red << 16) + (green << 8) + blue;
		}
	}
	
	/**
	 * Left and top clipping start the loops past the off-surface part; right and bottom clipping
	 * shorten them. The sprite row stride stays realWidth.
	 */
	public final void blendSprite(int[] sprite, int alpha, Dimension spriteSize, Point position)
	{
		int realWidth = spriteSize.width;
		int realHeight = spriteSize.height;
		int x = position.x, y = position.y;
		int xSize = realWidth, ySize = realHeight;
		if (x + realWidth > size.width)
			xSize = realWidth - (x + realWidth - size.width);

		if (y + realHeight > size.height)
			ySize = realHeight - (y + realHeight - size.height);

		int xi = 0, yi = 0;
		if (x < 0)
			xi = -x;
		if (y < 0)
			yi = -y;
		int s, dstPixel;
		int xv, yv, yb, xb;
		int x_alpha, x_alphav;
		for (yv = yi; yv < ySize; yv++)
		{
			yb = (y + yv) * size.width + x;
			xb = yv * realWidth;
			for (xv = xi; xv < xSize; xv++)
			{
				dstPixel = yb + xv;
				s = sprite[xb + xv];
				// The sprite's own alpha is scaled by alpha / 256, e.g. 255 * 128 >> 8 = 127.
				x_alpha = ((s >> 24) & 0xFF) * alpha >> 8;
				x_alphav = 255 - x_alpha;
				// Weights sum to 255 and both terms shift by 8, so each channel stays at most 254
				// and never carries into the next.
				pixels[dstPixel] = ((((s >> 16) & 0xFF) * x_alpha >> 8) + (((pixels[dstPixel] >> 16) & 0xFF) * x_alphav >> 8) << 16) | ((((s >> 8) & 0xFF) * x_alpha >> 8) + (((pixels[dstPixel] >> 8) & 0xFF) * x_alphav >> 8) << 8) | (((s & 0xFF) * x_alpha >> 8) + ((pixels[dstPixel] & 0xFF) * x_alphav >> 8));
			}
		}
	}
	
	private final void initSize()
	{
        height = size.height;
        width = size.width;
        pixelCount = width * height;
	}
}
