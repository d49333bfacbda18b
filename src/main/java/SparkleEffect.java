/*
 * Adds horizontal light streaks to a packed RGB buffer. Each of 40 particles owns a row. Every
 * apply call brightens a random-length run from that row's first column by 50 per channel, clamped
 * at 255. It then ages the particle and moves it to a new random row once its life runs out. The
 * pixels field must hold a buffer before apply runs.
 */
import java.awt.Dimension;

public class SparkleEffect implements PixelFilter
{
	public int pixels[];
	public Dimension size;
    public int height;
    public int width;
    public int particleCount = 40;
    public int[] particleRow;
    public int[] particleLife;
    public int addRed = 50, addGreen = 50, addBlue = 50;

    public double rowRange;
    public double lifeRange = 30;
    public double streakRange = 128;
	
    public SparkleEffect(int[] pixels, Dimension size)
    {
    	this.size = new Dimension(size);
    	initSize();
    	this.pixels = pixels;
    	particleRow = new int[particleCount];
    	// Rows are drawn from 0 to height - 2; at height 256 the last row, 255, is never chosen.
    	rowRange = height - 1.0;
    	particleLife = new int[particleCount];
    	for (int i = 0; i < particleCount; i++)
    	{
    		particleRow[i] = (int)(rowRange * Math.random());
    		particleLife[i] = (int)(lifeRange * Math.random());
    	}
    }
	
	public final void apply(double cycle)
	{
		 int streakLength;
		 int pixel, r, g, b, rowStart;
         for (int i = 0; i < particleCount; i++)
         {
          // A streak is 0 to 127 pixels long; streakRange must not exceed width or it runs into the
          // next row.
          streakLength = (int)(streakRange * Math.random());
          rowStart = particleRow[i] * width;

          for (int j = 0; j < streakLength; j++)
          { 
         	pixel = pixels[j + rowStart];
        	r = (pixel >> 16) & 0xFF;
        	g = (pixel >> 8) & 0xFF;
        	b = pixel & 0xFF;
         	r += addRed;
         	g += addGreen;
         	b += addBlue;

          	if (r > 255)
          		r = 255;
          	if (g > 255)
          		g = 255;
          	if (b > 255)
          		b = 255;
          	// The rebuilt pixel has a zero top byte.
          	pixels[j + rowStart] = (r << 16) + (g << 8) + b;
          }

          particleLife[i]--;

          // A particle with life 0 streaks once, drops to -1 and respawns in the same call, so it
          // lasts life + 1 apply calls.
          if (particleLife[i] < 0)
          {
           particleRow[i] = (int)(rowRange * Math.random());
           particleLife[i] = (int)(lifeRange * Math.random());
          }

         }
		
	}

	private final void initSize()
	{
        height = size.height;
        width = size.width;
	}
}
