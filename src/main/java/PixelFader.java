/*
 * Fades a 512 by 256 packed-RGB frame, in place, toward a blocky, brightened copy of itself,
 * working on the array given to the constructor. fade scans the pixels row by row. For each block
 * size from 2 to 64, it holds the color of the last pixel whose coordinates were both multiples of
 * that size. A mix of those held colors is blended with each pixel according to intensity.
 */
import java.awt.Dimension;

public class PixelFader implements PixelFilter 
{
	/**
	 * Shared with the caller, not copied; fade writes into it.
	 */
	public int[] pixels;
	public Dimension size;
	public int height, width;
	
	public PixelFader(int[] pixelsToEdit, Dimension frameSize) // constructor
	{
		// The Dimension is copied, so later changes to frameSize do not reach this filter.
		size = new Dimension(frameSize);
		updateDimensions();
		
		pixels = pixelsToEdit;
	}
	public final void fade(double intensity)
	{
		int r=0, g=0, b=0, r2=0, g2=0, b2=0, r4=0, g4=0, b4=0, r8=0, g8=0, b8=0, r16=0, g16=0, b16=0;
	    int r32=0, g32=0, b32=0, r64=0, g64=0, b64=0, ht=0, wd=0;
	    
	    // Opacity and its complement add to 255: intensity 0 keeps nearly the pixel's own color, 1
	    // uses only the block mix.
	    int opacity = (int)(intensity*255);
	    int opacityDiff = 255 - opacity;
	    
	    for(ht=0; ht < 256; ht++)
	        for(wd=0; wd < 512; wd++)
	        {
		        // Index wd + ht*512: rows are 512 pixels wide.
		        r = ( pixels[wd+(ht << 9)] >>16 )& 255;		// mask to get only the proper bytes!!
		        g = ( pixels[wd+(ht << 9)] >>8 ) & 255;
		        b = ( pixels[wd+(ht << 9)] ) & 255;

		                // Held colors carry over between rows: on odd rows none update, so the
		                // whole row uses the samples last taken on the row before.
		                if((wd % 64) == 0 && (ht % 64) == 0)// load color data on every 64th pixel
		                    {
		                        r64 = r;
		                        r32 = r;
		                        r16 = r;
		                        r8 = r;
		                        r4 = r;
		                        r2 = r;
		                        
		                        g64 = g;
		                        g32 = g;
		                        g16 = g;
		                        g8 = g;
		                        g4 = g;
		                        g2 = g;
		                        
		                        b64 = b;
		                        b32 = b;
		                        b16 = b;
		                        b8 = b;
		                        b4 = b;
		                        b2 = b;
		                    }
		                    else if((wd % 32) == 0 && (ht % 32) == 0) // load color data on every 32nd pixel
		                    {
		                        r32 = r;
		                        r16 = r;
		                        r8 = r;
		                        r4 = r;
		                        r2 = r;
		                        
		                        g32 = g;
		                        g16 = g;
		                        g8 = g;
		                        g4 = g;
		                        g2 = g;
		                        
		                        b32 = b;
		                        b16 = b;
		                        b8 = b;
		                        b4 = b;
		                        b2 = b;
		                    }
		                    else if((wd % 16) == 0 && (ht % 16) == 0) // load color data on every 16th pixel
		                    {
		                        r16 = r;
		                        r8 = r;
		                        r4 = r;
		                        r2 = r;
		                        
		                        g16 = g;
		                        g8 = g;
		                        g4 = g;
		                        g2 = g;
		                        
		                        b16 = b;
		                        b8 = b;
		                        b4 = b;
		                        b2 = b;
		                    }
		                    else if((wd % 8) == 0 && (ht % 8) == 0) // load color data on every 8th pixel
		                    {
		                        r8 = r;
		                        r4 = r;
		                        r2 = r;
		                        
		                        g8 = g;
		                        g4 = g;
		                        g2 = g;
		                        
		                        b8 = b;
		                        b4 = b;
		                        b2 = b;
		                    }
		                    else if((wd % 4) == 0 && (ht % 4) == 0) // load color data on every 4th pixel
		                    {
		                        r4 = r;
		                        r2 = r;
		                        
		                        g4 = g;
		                        g2 = g;
		                        
		                        b4 = b;
		                        b2 = b;
		                    }
		                    else if((wd % 2) == 0 && (ht % 2) == 0) // load color data on every 2nd pixel
		                    {
		                        r2 = r;
		                        g2 = g;
		                        b2 = b;
		                    }
		                    
		                    {
		                    	// Example at intensity 0.5 (opacity 127, complement 128): a
		                    	// channel of 200 with all six samples 100 gives 200*128>>8 = 100,
		                    	// plus ((600+512)>>3)*127>>8 = 68, so 168.
		                    	r=(r*opacityDiff)>>8;
		                    	g=(g*opacityDiff)>>8;
		                    	b=(b*opacityDiff)>>8;
		                        // The six samples plus 512 are divided by 8, not 6, so black
		                        // samples still add 64 before opacity is applied.
		                        r+=(((r2+r4+r8+r16+r32+r64+ (1<<9)) >>3)*opacity)>>8;
		                        g+=(((g2+g4+g8+g16+g32+g64+ (1<<9)) >>3)*opacity)>>8;
		                        b+=(((b2+b4+b8+b16+b32+b64+ (1<<9)) >>3)*opacity)>>8;
		                        
		                        if(r > 255) r = 255; // bright filter
		                        if(g > 255) g = 255; 
		                        if(b > 255) b = 255;
		                        
		                        // Written back with the alpha bits zero.
		                        pixels[wd+(ht << 9)] = (r<<16) + (g<<8) + b; // output
		                    }
	            }
	}

	//*********************************************** METHODS ***********************************************
	
	private final void updateDimensions()
	{
		height = size.height;
		width = size.width;
	}

}
