import java.awt.Dimension;

/**
 * Fades a 512×256 RGB buffer in place. Pixel (wd, ht) is at wd + ht*512. The stored size does not
 * affect the loop, so the array needs at least 131072 entries.
 */
public class PixelFader implements Marker2 
{
	public int[] pixels;
	public Dimension size;
	public int height, width;
	
	/**
	 * Copies the Dimension but keeps the caller's array itself, so fade writes into that array.
	 */
	public PixelFader(int[] pixelsToEdit, Dimension palette) // constructor
	{
		size = new Dimension(palette);
		updateDimensions();
		
		pixels = pixelsToEdit;
	}
	public final void fade(double intensity)
	{
		int r=0, g=0, b=0, r2=0, g2=0, b2=0, rD=0, gD=0, bD=0, rDD=0, gDD=0, bDD=0, rDDD=0, gDDD=0, bDDD=0;
	    int rDDDD=0, gDDDD=0, bDDDD=0, rDDDDD=0, gDDDDD=0, bDDDDD=0, ht=0, wd=0;
	    
	    // Intensity is expected in 0..1. For example, 0.5 gives opacity 127 and opacityDiff 128.
	    int opacity = (int)(intensity*255);
	    int opacityDiff = 255 - opacity;
	    
	    for(ht=0; ht < 256; ht++)
	        for(wd=0; wd < 512; wd++)
	        {
		        r = ( pixels[wd+(ht << 9)] >>16 )& 255;		// mask to get only the proper bytes!!
		        g = ( pixels[wd+(ht << 9)] >>8 ) & 255;
		        b = ( pixels[wd+(ht << 9)] ) & 255;

		                // Each held sample is refreshed only on grid points along the scan.
		                // Coarser grid points refresh more samples, so the held values mix colours
		                // sampled 2 to 64 pixels apart.
		                if((wd % 64) == 0 && (ht % 64) == 0)// load color data on every 64th pixel
		                    {
		                        rDDDDD = r;
		                        rDDDD = r;
		                        rDDD = r;
		                        rDD = r;
		                        rD = r;
		                        r2 = r;
		                        
		                        gDDDDD = g;
		                        gDDDD = g;
		                        gDDD = g;
		                        gDD = g;
		                        gD = g;
		                        g2 = g;
		                        
		                        bDDDDD = b;
		                        bDDDD = b;
		                        bDDD = b;
		                        bDD = b;
		                        bD = b;
		                        b2 = b;
		                    }
		                    else if((wd % 32) == 0 && (ht % 32) == 0) // load color data on every 32nd pixel
		                    {
		                        rDDDD = r;
		                        rDDD = r;
		                        rDD = r;
		                        rD = r;
		                        r2 = r;
		                        
		                        gDDDD = g;
		                        gDDD = g;
		                        gDD = g;
		                        gD = g;
		                        g2 = g;
		                        
		                        bDDDD = b;
		                        bDDD = b;
		                        bDD = b;
		                        bD = b;
		                        b2 = b;
		                    }
		                    else if((wd % 16) == 0 && (ht % 16) == 0) // load color data on every 16th pixel
		                    {
		                        rDDD = r;
		                        rDD = r;
		                        rD = r;
		                        r2 = r;
		                        
		                        gDDD = g;
		                        gDD = g;
		                        gD = g;
		                        g2 = g;
		                        
		                        bDDD = b;
		                        bDD = b;
		                        bD = b;
		                        b2 = b;
		                    }
		                    else if((wd % 8) == 0 && (ht % 8) == 0) // load color data on every 8th pixel
		                    {
		                        rDD = r;
		                        rD = r;
		                        r2 = r;
		                        
		                        gDD = g;
		                        gD = g;
		                        g2 = g;
		                        
		                        bDD = b;
		                        bD = b;
		                        b2 = b;
		                    }
		                    else if((wd % 4) == 0 && (ht % 4) == 0) // load color data on every 4th pixel
		                    {
		                        rD = r;
		                        r2 = r;
		                        
		                        gD = g;
		                        g2 = g;
		                        
		                        bD = b;
		                        b2 = b;
		                    }
		                    else if((wd % 2) == 0 && (ht % 2) == 0) // load color data on every 2nd pixel
		                    {
		                        r2 = r;
		                        g2 = g;
		                        b2 = b;
		                    }
		                    
		                    {
		                    	// The result is the pixel scaled by 255 − opacity plus the blended
		                    	// samples scaled by opacity. The six samples plus 512 are shifted
		                    	// right by 3. With all samples at 200 that gives (1200+512)>>3 =
		                    	// 214.
		                    	r=(r*opacityDiff)>>8;
		                    	g=(g*opacityDiff)>>8;
		                    	b=(b*opacityDiff)>>8;
		                        r+=(((r2+rD+rDD+rDDD+rDDDD+rDDDDD+ (1<<9)) >>3)*opacity)>>8;
		                        g+=(((g2+gD+gDD+gDDD+gDDDD+gDDDDD+ (1<<9)) >>3)*opacity)>>8;
		                        b+=(((b2+bD+bDD+bDDD+bDDDD+bDDDDD+ (1<<9)) >>3)*opacity)>>8;
		                        
		                        // The two terms together can pass 255, so each channel is clamped.
		                        if(r > 255) r = 255; // bright filter
		                        if(g > 255) g = 255; 
		                        if(b > 255) b = 255;
		                        
		                        // The top byte is written as zero, so any alpha in the input is
		                        // lost.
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
