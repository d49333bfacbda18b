/*
 * Holds a reference to a packed RGB pixel buffer and its size and changes it in place: clear
 * zeroes it, scaleBrightness rescales any buffer by a fixed-point ratio, and blendSprite
 * alpha-blends a clipped sprite onto the stored buffer.
 */
import java.awt.Dimension;
import java.awt.Point;

public class AlphaCompositor implements PixelFilter
{
	public int pixels[];
	public Dimension size;
    public int height;
    public int width;
    public int pixelCount;
	
    public AlphaCompositor(int[] pixels, Dimension size)
    {
    	// The Dimension is copied before initSize derives width, height and pixelCount from it, so
    	// later changes to the caller's object do not move them; pixels is kept by reference.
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
	 * The ratio is 8.8 fixed point, so 256 leaves a channel unchanged and 384 turns red 200 into
	 * 300, which is clamped to 255. Each rebuilt pixel has a zero top byte.
	 */
	public final void scaleBrightness(int[] buffer, int numPixels, int ratio)
	{
		for (int i = 0; i < numPixels; i++)
		{
			int color = buffer[i];
			int red = ((color >> 16) & 0xFF) * ratio >> 8;
			int green = ((color >> 8) & 0xFF) * ratio >> 8;
			int blue = (color & 0xFF) * ratio >> 8;
			if (red > 255)
				red = 255;
			if (green > 255)
				green = 255;
			if (blue > 255)
				blue = 255;
			buffer[i] = (red << 16) + (green << 8) + blue;
		}
	}
	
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
		int spritePixel, dstIndex;
		int xv, yv, dstRowStart, srcRowStart;
		int spriteAlpha, inverseAlpha;
		for (yv = yi; yv < ySize; yv++)
		{
			dstRowStart = (y + yv) * size.width + x;
			srcRowStart = yv * realWidth;
			for (xv = xi; xv < xSize; xv++)
			{
				dstIndex = dstRowStart + xv;
				spritePixel = sprite[srcRowStart + xv];
				// The sprite's own alpha byte is scaled by the global alpha: 256 passes it through
				// (255 * 256 >> 8 = 255), and 128 turns 255 into 127.
				spriteAlpha = ((spritePixel >> 24) & 0xFF) * alpha >> 8;
				inverseAlpha = 255 - spriteAlpha;
				// Each channel is src * a / 256 + dst * (255 - a) / 256. Addition binds tighter
				// than the shift, so the sum is what gets moved into place. The sum stays below
				// 255, so no channel carries into the next, and the alpha byte is left zero.
				pixels[dstIndex] = ((((spritePixel >> 16) & 0xFF) * spriteAlpha >> 8) + (((pixels[dstIndex] >> 16) & 0xFF) * inverseAlpha >> 8) << 16) | ((((spritePixel >> 8) & 0xFF) * spriteAlpha >> 8) + (((pixels[dstIndex] >> 8) & 0xFF) * inverseAlpha >> 8) << 8) | (((spritePixel & 0xFF) * spriteAlpha >> 8) + ((pixels[dstIndex] & 0xFF) * inverseAlpha >> 8));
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
