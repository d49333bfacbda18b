import java.awt.Color;
import java.awt.Dimension;

public class LineDrawer {



	/**
	 * Returns left/right as a 16.16 fixed-point value; for example, fixedDivide(3, 2) = (3<<16)/2
	 * = 98304, which is 1.5. The long keeps the shift from overflowing int, and right == 0 throws
	 * ArithmeticException.
	 */
	private static int fixedDivide(int left, int right) {
		//select a magnitude so that there are many significant bits
		int magnitudeMoveCoefficient = 16;
		long delegated = ((long)left<<magnitudeMoveCoefficient); //bits delegated to multiplier (to allow up to 16 bits for denominator)
		long division = delegated/right;
		
		
		return (int)division; //note that quotients above 32767 overflow here
	}
	/**
	 * Gives the change in y when x moves from xLeft to xBoundary. The product of two 16.16 values
	 * has 32 fractional bits, hence the division by 65536. Going from x=2.0 to 5.0 with slope 0.5
	 * (32768) gives 3*65536*32768/65536 = 98304, which is +1.5. The long division truncates toward
	 * zero.
	 */
	private static int slopeOffsetX(long xLeft, long slope, long xBoundary) {
		
		return (int)(-(xLeft-xBoundary)*slope/65536);
	}
	/**
	 * Same as slopeOffsetX with the roles swapped: this gives the change in x when y moves to
	 * yBoundary, using dx/dy in 16.16.
	 */
	private static int slopeOffsetY(long yUp, long inverseSlope, long yBoundary) {
		return (int)(-(yUp-yBoundary)*inverseSlope/65536);
	}
	public static int clippedX1, clippedX2, clippedY1,clippedY2; //coordinates to get after segment clip
	//all coordinates are 16.16 fixed point
	//returns 0 if there is no part of the line inside the rectangle xLeft..xRight, yDown..yUp
	//else, modifies: clippedX1, clippedY1, clippedX2, clippedY2, and returns 1
	private static int clipSegment(int originalX1, int originalY1,  int originalX2, int originalY2,  int xLeft, int yDown, int xRight, int yUp) {
		int x1 = originalX1;
		int y1 = originalY1;
		int x2 = originalX2;
		int y2 = originalY2;
		
		//special cases: Vertical line
		if (x2 == x1) {
			if ((x1 < xRight) && (x1 > xLeft)) {
				if (y1 > yUp) {y1 = yUp;}
				if (y1 < yDown) {y1 = yDown;}
				if (y2 > yUp) {y2 = yUp;}
				if (y2 < yDown) {y2 = yDown;}
				clippedX1 = x1;
				clippedY1 = y1;
				clippedX2 = x2;
				clippedY2 = y2;
				return(1);
			}
			else {
				return(0);
			}
		}


		//speed throughout line is dy/dx
		final int dx1 = x2-x1;
		final int dy1 = y2-y1;
		
        // dx1 cannot be zero here because vertical segments have already returned. dy1 may still
        // be zero, which gives slope 0 for the horizontal case.
        int slope = fixedDivide(dy1, dx1);
		//special cases: Horizontal line
		
		if (y2 == y1) {
			if ((y1 < yUp) && (y1 > yDown)) {
				if (x1 > xRight) {x1 = xRight;}
				if (x1 < xLeft) {x1 = xLeft;}
				if (x2 > xRight) {x2 = xRight;}
				if (x2 < xLeft) {x2 = xLeft;}
				clippedX1 = x1;
				clippedY1 = y1;
				clippedX2 = x2;
				clippedY2 = y2;
				return(1);
			}
			else {
				return(0);
			}
		}
		
        // This must stay after the horizontal check, which guarantees dy1 != 0 for this division.
        int inverseSlope = fixedDivide(dx1, dy1);

        
        
        //TRIVIAL REJECTION CASES:
        
        //do trivial rejection of line that is completely outside the intersection rectangle
        if ((x1 < xLeft) && (x2 < xLeft)) {
        	return (0);
        }
        
        if ((x1 > xRight) && (x2 > xRight)) {
        	return (0);
        }
        if ((y1 < yDown) && (y2 < yDown)) {
        	return (0);
        }
        if ((y1 > yUp) && (y2 > yUp)) {
        	return (0);
        }

		
		//priority clipping in x:
		
		//if point 1 is beyond left boundary, clip it!
		if (x1 < xLeft) {
			y1 = y1 + slopeOffsetX(x1, slope, xLeft);
			x1 = xLeft;
		}
		//if point 1 is beyond right boundary, clip it!
		if (x1 > xRight) {
			y1 = y1+ slopeOffsetX(x1, slope, xRight);
			x1 = xRight;
		}
		
		//need to check for this because it influences y clipping
		if ((y1 < yDown) && (y2 < yDown)) {
			return(0); //this is quite possible
		}
     	if ((y1 > yUp) && (y2 > yUp)) {
         return(0);
     }
		
		
		//now, do the same thing in y:
		//if point 1 is beyond down boundary, clip it:
		if (y1 < yDown) {
			x1 = x1 + slopeOffsetY(y1, inverseSlope, yDown);
			y1 = yDown;
		}
		//if point 1 is beyond up boundary, clip it:
		if (y1 > yUp) {
			x1 = x1+slopeOffsetY(y1, inverseSlope, yUp);
			y1 = yUp;
		}
		     
		//need to check for this because it influences x clipping
         	if ((x1 < xLeft) && (x2 < xLeft)) {
             return (0);
         }
         
         if ((x1 > xRight) && (x2 > xRight)) {
             return (0);
         }
		//now, put in adjustments for point 2 (clip x2, then y2):  
		//if point 2 is beyond left boundary, clip it
		if (x2 < xLeft) {
			y2 = y2 + slopeOffsetX(x2, slope,xLeft);
			x2 = xLeft;
		}
		//if point 2 is beyond right boundary, clip it
		if (x2 > xRight) {
			y2 = y2+ slopeOffsetX(x2, slope,xRight);
			x2 = xRight;
		}
		//need to check for this because it influences y clipping
        if ((y1 <= yDown) && (y2 <= yDown)) {
            // From here on the tests use <= and >=, so a segment that only touches a boundary line
            // is rejected as well.
            return(0);
        }
        if ((y1 >= yUp) && (y2 >= yUp)) {
            return(0);
        }

		
		//now, do the same thing in y:
		//if point 2 is beyond down boundary, clip it
		if (y2 < yDown) {
			x2 = x2 + slopeOffsetY(y2, inverseSlope, yDown);
			y2 = yDown;
		}
		//if point 2 is beyond up boundary, clip it
		if (y2 > yUp) {
			x2 = x2+slopeOffsetY(y2, inverseSlope, yUp);
			y2 = yUp;
		}
		
		//need to check for this too in x clipping
		if ((x1 <= xLeft) && (x2 <= xLeft)) {
			return(0);
		}
		if ((x1 >= xRight) && (x2 >= xRight)) {
			return(0);
		}

	
		clippedX1 = x1;
		clippedY1 = y1;
		clippedX2 = x2;
		clippedY2 = y2;
		return(1);
	}
	
	
	/**
	 * Draws a band of the given thickness around the segment into rgbs, which is indexed row-major
	 * as y*width + x. The four outline sides are antialiased and the interior rows are filled
	 * solid. The segment is first clipped in 16.16 fixed point to a rectangle inset by the
	 * truncated thickness. Width 100 with thickness 2.7 gives x limits 2<<16 and 97<<16, since the
	 * shift binds after the subtractions. A double cast to int clamps at the int range, so
	 * coordinates beyond about ±32767 pixels saturate. Nothing is drawn if the clip rejects the
	 * segment or the corner checks below fail.
	 */
	public static void drawThickLine(double x1, double y1, double x2, double y2, double thickness, Color color, int[] rgbs, Dimension size) {
		int height = size.height;
		int width = size.width;
		int red, green, blue;
        //find the next R
        red = color.getRed();
 		//find the next G
 		green = color.getGreen();
 		//find the next B,
 		blue = color.getBlue();

 		//first: integral clipping for real-number accuracy (requires longs), and make sure endpoints/perimeters are not clipped
		int clipResult = clipSegment( (int)(x1*65536), (int)(y1*65536), (int)(x2*65536), (int)(y2*65536), ((int)thickness)<<16, ((int)thickness)<<16, size.width-1-((int)(thickness))<<16, size.height-1-((int)(thickness))<<16);
		//if line completely outside the drawable zone, get outta here
		if (clipResult == 0) {
			return;
		}

		//convert the clipped 16.16 fixed point end points back to pixels
		x1 = clippedX1/65536.0;
		y1 = clippedY1/65536.0;
    	x2 = clippedX2/65536.0;
    	y2 = clippedY2/65536.0;
    	
    	double horizInterval = (x2-x1);
    	double vertInterval = (y2-y1);
		//make point 1 the left one
		if (horizInterval < 0) {
			double tempX = x1;
			double tempY = y1;
			x1 = x2;
			y1 = y2;
			x2 = tempX;
			y2 = tempY;
			horizInterval = (x2-x1);
			vertInterval = (y2-y1);
		}
		
		// This holds dx/dy, the change in x per row, which is how the row fill uses it. A
		// horizontal segment gives Infinity rather than an exception.
		double inverseSlope = (horizInterval/vertInterval);
		
		double inverseSlopeOfPerpendicular = -1/inverseSlope;
		double halfThickness = thickness/2;
		double intervalX = -horizInterval;
		double intervalY = vertInterval;
		
		
		
		double vectorLength = Math.sqrt(Math.pow(intervalX,2)+Math.pow(intervalY,2));
		double unitX = intervalX/vectorLength;
		double unitY = intervalY/vectorLength;
		// (dy, -dx) scaled to half the thickness is perpendicular to the segment. For dx=10, dy=0
		// and thickness 4 this gives deltaX=0 and deltaY=-2, so the corners sit 2 pixels to each
		// side.
		double perpendicularDeltaX = unitY*halfThickness;
		double perpendicularDeltaY = unitX*halfThickness;
		
		
		//corners of the thick line: (A,B) and (C,D) on one side, (E,F) and (G,H) on the other
		double aStart = x1+perpendicularDeltaX;
		double bStart = y1+perpendicularDeltaY;
		double cStart = x2+perpendicularDeltaX;
		double dStart = y2+perpendicularDeltaY;
		
		double eStart = x1-perpendicularDeltaX; 
		double fStart = y1-perpendicularDeltaY;
		double gStart = x2-perpendicularDeltaX;
		double hStart = y2-perpendicularDeltaY;
		

		
		// The min is seeded with width and the max with 0, so leftXBoundary never exceeds width
		// and rightXBoundary is never below 0. The same holds for the y bounds with height.
		double leftXBoundary = Math.min(Math.min(Math.min(Math.min(width, aStart), cStart), eStart), gStart);
		double rightXBoundary = Math.max(Math.max(Math.max(Math.max(0, aStart), cStart), eStart), gStart);
		
		double downYBoundary = Math.min(Math.min(Math.min(Math.min(height, bStart), dStart), fStart), hStart);
		double upYBoundary = Math.max(Math.max(Math.max(Math.max(0, bStart), dStart), fStart), hStart);



		
		//this prevents the line from being off of the image
		if (!((rightXBoundary > 0) && (upYBoundary > 0) && (downYBoundary < height) && (leftXBoundary < width))) { 
			// A zero-length clipped segment makes vectorLength 0 and the deltas NaN. min and max
			// then return NaN, every comparison is false, and the method returns here.
			return;
		}
		//nothing is drawn if the line touches the border of the image
		if ((rightXBoundary > width-1) | (upYBoundary > height-1) | (downYBoundary < 1) | (leftXBoundary < 1)) {
			// This returns unless every corner lies within 1..width-1 and 1..height-1. The
			// non-short-circuit | evaluates all four tests.
			return;
		}
		
		//draw the four outline lines of the "rectangle" (thick line)
		//sides: A-C, E-G, A-E, C-G
		drawAntialiasedLine(aStart, bStart, cStart, dStart, color, rgbs, size);
		drawAntialiasedLine(eStart, fStart, gStart, hStart, color, rgbs, size);
		drawAntialiasedLine(aStart, bStart, eStart, fStart, color, rgbs, size);
		drawAntialiasedLine(cStart, dStart, gStart, hStart, color, rgbs, size);
		
		int lastRow = (int)(upYBoundary + 0.5);
		//fill the inside row by row, between the left and right edge of the rectangle
		if (vertInterval > 0) {
			// Rows run from round(downYBoundary) up to, but not including, round(upYBoundary).
			// Each branch picks whether a row end follows a long side (inverseSlope) or an end side
			// (inverseSlopeOfPerpendicular), based on where the row lies between the corner y values.
			for (int y = (int)(downYBoundary + 0.5); y < lastRow; y++) {
				int rowStartHere = y*width;
				double rowY = y;
				int nextLeft;
				int nextRight;
				if (rowY < y1-perpendicularDeltaY && rowY < y2+perpendicularDeltaY) {
					nextLeft = (int)((rowY - y1 + perpendicularDeltaY)*inverseSlopeOfPerpendicular + x1 - perpendicularDeltaX + 0.5);
					nextRight = (int)((rowY - y1 - perpendicularDeltaY)*inverseSlope + x1 + perpendicularDeltaX + 0.5);
				} else if (rowY > y2+perpendicularDeltaY && rowY > y1-perpendicularDeltaY) {
					nextLeft = (int)((rowY - y2 + perpendicularDeltaY)*inverseSlope + x2 - perpendicularDeltaX + 0.5);
					nextRight = (int)((rowY - y2 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x2 + perpendicularDeltaX + 0.5);
				} else if (rowY < y2+perpendicularDeltaY && rowY > y1-perpendicularDeltaY) {
					nextLeft = (int)((rowY - y1 + perpendicularDeltaY)*inverseSlope + x1 - perpendicularDeltaX + 0.5);
					nextRight = (int)((rowY - y1 - perpendicularDeltaY)*inverseSlope + x1 + perpendicularDeltaX + 0.5);
					// Only in the middle band and only for lines steeper than 45 degrees, both
					// span ends move one pixel right.
					if (Math.abs(vertInterval) > Math.abs(horizInterval)) {
						nextLeft++;
						nextRight++;
					}
				} else {
					nextLeft = (int)((rowY - y1 + perpendicularDeltaY)*inverseSlopeOfPerpendicular + x1 - perpendicularDeltaX + 0.5);
					nextRight = (int)((rowY - y2 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x2 + perpendicularDeltaX + 0.5);
				}
				// Spans are half-open [nextLeft, nextRight), kept inside the rectangle's bounding box
				// (a nearly level or upright side gives a huge or infinite slope), and nothing is
				// written when nextLeft >= nextRight.
				for (int x = Math.max(nextLeft, (int) leftXBoundary); x < Math.min(nextRight, (int) rightXBoundary + 1); x++) {
					// Pixels are packed as 0xRRGGBB with the top byte left zero.
					rgbs[rowStartHere+x] = red<<16 | green<<8 | blue;
				}
			}
			return;
		}
		// vertInterval <= 0: point 1 is the left end and has the larger y, so the branch
		// conditions mirror those above.
		for (int y = (int)(downYBoundary + 0.5); y < lastRow; y++) {
			int rowStartHere = y*width;
			double rowY = y;
			int nextLeft;
			int nextRight;
			if (rowY < y2-perpendicularDeltaY && rowY < y1+perpendicularDeltaY) {
				nextLeft = (int)((rowY - y2 - perpendicularDeltaY)*inverseSlope + x2 + perpendicularDeltaX + 0.5);
				nextRight = (int)((rowY - y2 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x2 + perpendicularDeltaX + 0.5);
			} else if (rowY > y1+perpendicularDeltaY && rowY > y2-perpendicularDeltaY) {
				nextLeft = (int)((rowY - y1 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x1 + perpendicularDeltaX + 0.5);
				nextRight = (int)((rowY - y1 + perpendicularDeltaY)*inverseSlope + x1 - perpendicularDeltaX + 0.5);
			} else if (rowY < y2-perpendicularDeltaY && rowY > y1+perpendicularDeltaY) {
				nextLeft = (int)((rowY - y1 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x1 + perpendicularDeltaX + 0.5);
				nextRight = (int)((rowY - y2 - perpendicularDeltaY)*inverseSlopeOfPerpendicular + x2 + perpendicularDeltaX + 0.5);
			} else {
				nextLeft = (int)((rowY - y1 - perpendicularDeltaY)*inverseSlope + x1 + perpendicularDeltaX + 0.5);
				nextRight = (int)((rowY - y1 + perpendicularDeltaY)*inverseSlope + x1 - perpendicularDeltaX + 0.5);
			}
			for (int x = Math.max(nextLeft, (int) leftXBoundary); x < Math.min(nextRight, (int) rightXBoundary + 1); x++) {
				rgbs[rowStartHere+x] = red<<16 | green<<8 | blue;
			}
		}
	}
	/**
	 * Returns 1 minus the fractional part, for example 2.75 gives 0.25. (int) truncates toward
	 * zero, so negative inputs give values above 1, for example -0.25 gives 1.25.
	 */
	private static double complementFraction(double x) {
		double fr = x-((int)x);
		return 1-fr;
	}
	/**
	 * Negative inputs give a negative fraction, because (int) truncates toward zero.
	 */
	private static double fraction(double x) {
		return (x-((int)x));
		
	}
	/**
	 * Blends an antialiased 1-pixel line into rgbs, row-major with width pixels per row. Each step
	 * writes a pixel and its neighbour below (x-major) or to the right (y-major), and there are no
	 * bounds checks.
	 */
	public static void drawAntialiasedLine(double x1, double y1, double x2, double y2, Color color, int[] rgbs, Dimension size) {
		int width = size.width;
		int red, green, blue;
        //find the next R
        red = color.getRed();
 		//find the next G
 		green = color.getGreen();
 		//find the next B,
 		blue = color.getBlue();

		int old;
		double yEnd1, xEnd1, gap1, xEnd2, yEnd2, gap2;
		double brightnessUpperColor;
		double brightnessLowerColor;
		int brightnessUpperColorNum, brightnessLowerColorNum;
		int brightnessUpperColorNumOpposite, brightnessLowerColorNumOpposite;
		int minorPosition;
		double minorStart;
		int wholeNumberPosition;
		int index0, index1;
		int brightScale = 255;
	    
		// The major axis is the one with the larger extent, so each step advances one whole pixel
		// along it and at most one pixel along the other.
		if (Math.abs(x2-x1) > Math.abs(y2-y1)) {

		    if (x1 > x2) {
		        double temp1 = x1;
				x1 = x2;
				x2 = temp1;
				double temp2 = y1;
				y1 = y2;
				y2 = temp2;
		    }
	        double dx = x2 - x1;
	        double dy = y2 - y1;
	        double slope = dy / dx;
		    
		    //always finds left pixels first, running left to right
	        // handle first endpoint
	        xEnd1 = Math.round(x1);
	        yEnd1 = y1 + slope * (xEnd1 - x1);
	        gap1 = complementFraction(x1);
			wholeNumberPosition = (int)xEnd1;

			//coverage of the row holding the end point
			brightnessUpperColor = complementFraction(yEnd1)*gap1;
			//coverage of the row below it
			brightnessLowerColor = fraction(yEnd1)*gap1;
			
			// Full coverage 1.0 gives 127, so an end pixel gets at most about half the colour
			// weight.
			brightnessUpperColorNum = (int)(brightnessUpperColor*brightScale/2); //there are two pixels to draw, and the antialiasing has to be proportional to the overall lines
			brightnessLowerColorNum = (int)(brightnessLowerColor*brightScale/2);
			
			brightnessUpperColorNumOpposite = (brightScale - brightnessUpperColorNum);
			brightnessLowerColorNumOpposite = (brightScale - brightnessLowerColorNum);
			
			//calculate 2D array index of each pixel: the end point and the pixel below it
			index0 = wholeNumberPosition + ((int)yEnd1)*width;
			index1 = index0+width;
			
			// blend the line colour into both pixels
			//AA
			old = rgbs[index0];
			// The two weights sum to 255 and >>8 divides by 256, so each channel ends at most 254
			// and never carries into the next byte.
			rgbs[index0]  =  ((((old>>16)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((red*brightnessUpperColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((green*brightnessUpperColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessUpperColorNumOpposite>> 8) + ((blue*brightnessUpperColorNum)>>8));
			//BB
			old = rgbs[index1];
			rgbs[index1]  =  ((((old>>16)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((red*brightnessLowerColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((green*brightnessLowerColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessLowerColorNumOpposite>> 8) + ((blue*brightnessLowerColorNum)>>8));
	
			// y at the column after the first end point.
			minorStart = yEnd1 + slope;

			// second end point
	        xEnd2 = Math.round(x2);
	        yEnd2 =  y2 + slope * (xEnd2 - x2);
	        gap2 = complementFraction(x2);
	        wholeNumberPosition = (int)xEnd2;
	        
			//coverage of the row holding the end point
			brightnessUpperColor = complementFraction(yEnd2)*gap2;
			//coverage of the row below it
			brightnessLowerColor = fraction(yEnd2)*gap2;
			
			
			brightnessUpperColorNum = (int)(brightnessUpperColor*brightScale/2); //there are two pixels to draw, and the antialiasing has to be proportional to the overall lines
			brightnessLowerColorNum = (int)(brightnessLowerColor*brightScale/2);
			
			brightnessUpperColorNumOpposite = (brightScale - brightnessUpperColorNum);
			brightnessLowerColorNumOpposite = (brightScale - brightnessLowerColorNum);
			
			//calculate 2D array index of each pixel: the end point and the pixel below it
			index0 = wholeNumberPosition + ((int)yEnd2)*width;
			index1 = index0+width;
			
			// blend the line colour into both pixels
			//AA
			old = rgbs[index0];
			rgbs[index0]  =  ((((old>>16)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((red*brightnessUpperColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((green*brightnessUpperColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessUpperColorNumOpposite>> 8) + ((blue*brightnessUpperColorNum)>>8));
			//BB
			old = rgbs[index1];
			rgbs[index1]  =  ((((old>>16)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((red*brightnessLowerColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((green*brightnessLowerColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessLowerColorNumOpposite>> 8) + ((blue*brightnessLowerColorNum)>>8));
			
	    
			//improvement - put slope and position in an integral form:
			//fixed point with 8 fractional bits
			int slopeFloor = ((int)(slope*256)); //truncates
			// y in 8 fractional bits; for example, y=10.5 gives 2688, which is row 10 (>>8) with
			// subPixel 128 (%256).
			minorPosition = (int)(minorStart*256);
			
			for (int x = (int)xEnd1 + 1; x < (int)xEnd2; x++) {
				// Java % keeps the sign, so a negative y gives a negative subPixel.
				int subPixel = minorPosition % 256;
				int subPixelOpposite = brightScale - subPixel;
				
				wholeNumberPosition = x + (minorPosition>>8)*width;
				
				//AA = wholenumberindex
				old = rgbs[wholeNumberPosition];
				// The pixel on this row takes colour weight 255-subPixel. For subPixel 64 that is
				// 191 for the colour and 64 for the old value, with the rest going to the pixel
				// below.
				rgbs[wholeNumberPosition] = ((((old>>16)&0xff)*subPixel >> 8) + ((red*subPixelOpposite)>>8))<<16 | 
						((((old>>8)&0xff)*subPixel >> 8) + ((green*subPixelOpposite)>>8))<<8 | 
						((((old)&0xff)*subPixel >> 8) + ((blue*subPixelOpposite)>>8));
				//BB = AA+width
				int next = wholeNumberPosition+width;
				old = rgbs[next];
				rgbs[next]  =  ((((old>>16)&0xff)*subPixelOpposite >> 8) + ((red*subPixel)>>8))<<16 | 
				((((old>>8)&0xff)*subPixelOpposite >> 8) + ((green*subPixel)>>8))<<8 | 
				((((old)&0xff)*subPixelOpposite>> 8) + ((blue*subPixel)>>8));
				
				// Because slopeFloor is truncated, error builds up along the line. Slope 0.3
				// becomes 76/256 = 0.297, which falls about 0.3 pixel behind after 100 columns.
				minorPosition += slopeFloor;
				
	    		
	    }
		}
		else {

		    // Swap so that y increases along the line.
		    if (y1 > y2) {
		        double temp1 = x1;
				x1 = x2;
				x2 = temp1;
				double temp2 = y1;
				y1 = y2;
				y2 = temp2;
		    }
	        double dx = x2 - x1;
	        double dy = y2 - y1;
	        double slope = dx/dy;
		    
		    //always finds upper pixels first, running downward
	        // handle first endpoint
	        yEnd1 = Math.round(y1);
	        xEnd1 =  x1 + slope * (yEnd1 - y1);
	        gap1 = complementFraction(y1);
			wholeNumberPosition = (int)xEnd1;

			//coverage of the column holding the end point
			brightnessUpperColor = complementFraction(xEnd1)*gap1;
			//coverage of the column right of it
			brightnessLowerColor = fraction(xEnd1)*gap1;
			
			brightnessUpperColorNum = (int)(brightnessUpperColor*brightScale/2); //there are two pixels to draw, and the antialiasing has to be proportional to the overall lines
			brightnessLowerColorNum = (int)(brightnessLowerColor*brightScale/2);
			
			brightnessUpperColorNumOpposite = (brightScale - brightnessUpperColorNum);
			brightnessLowerColorNumOpposite = (brightScale - brightnessLowerColorNum);
			
			//calculate 2D array index of the end point pixel
			index0 = wholeNumberPosition + ((int)yEnd1)*width;
			
			// blend the line colour into the pixel and the one right of it
			//AA
			old = rgbs[index0];
			rgbs[index0]  =  ((((old>>16)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((red*brightnessUpperColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((green*brightnessUpperColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessUpperColorNumOpposite>> 8) + ((blue*brightnessUpperColorNum)>>8));
			//BB
			old = rgbs[index0+1];
			rgbs[index0+1]  =  ((((old>>16)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((red*brightnessLowerColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((green*brightnessLowerColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessLowerColorNumOpposite>> 8) + ((blue*brightnessLowerColorNum)>>8));
	
			// Holds x at the row after the first end point.
			minorStart = xEnd1 + slope;

			// second end point
	        yEnd2 =  Math.round(y2);
	        xEnd2 =  x2 + slope * (yEnd2 -  y2);
	        gap2 = complementFraction(y2);
	        wholeNumberPosition = (int)xEnd2;
	        
			//coverage of the column holding the end point
			brightnessUpperColor = complementFraction(xEnd2)*gap2;
			//coverage of the column right of it
			brightnessLowerColor = fraction(xEnd2)*gap2;
			
			
			brightnessUpperColorNum = (int)(brightnessUpperColor*brightScale/2); //there are two pixels to draw, and the antialiasing has to be proportional to the overall lines
			brightnessLowerColorNum = (int)(brightnessLowerColor*brightScale/2);
			
			brightnessUpperColorNumOpposite = (brightScale - brightnessUpperColorNum);
			brightnessLowerColorNumOpposite = (brightScale - brightnessLowerColorNum);
			
			//calculate 2D array index of the end point pixel
			index0 = wholeNumberPosition + ((int)yEnd2)*width;
			
			// blend the line colour into the pixel and the one right of it
			//AA
			old = rgbs[index0];
			rgbs[index0]  =  ((((old>>16)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((red*brightnessUpperColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessUpperColorNumOpposite >> 8) + ((green*brightnessUpperColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessUpperColorNumOpposite>> 8) + ((blue*brightnessUpperColorNum)>>8));
			//BB
			old = rgbs[index0+1];
			rgbs[index0+1]  =  ((((old>>16)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((red*brightnessLowerColorNum)>>8))<<16 | 
			((((old>>8)&0xff)*brightnessLowerColorNumOpposite >> 8) + ((green*brightnessLowerColorNum)>>8))<<8 | 
			((((old)&0xff)*brightnessLowerColorNumOpposite>> 8) + ((blue*brightnessLowerColorNum)>>8));
			
	    
			//improvement - put slope and position in an integral form:
			//fixed point with 8 fractional bits
			int slopeFloor = ((int)(slope*256)); //truncates
			minorPosition = (int)(minorStart*256);
			
			for (int y = (int)yEnd1 + 1; y < (int)yEnd2; y++) {
				int subPixel = minorPosition % 256;
				int subPixelOpposite = brightScale - subPixel;
				
				// Here minorPosition holds x, so its whole part is the column.
				wholeNumberPosition = (minorPosition>>8) + y*width;
				

				//AA = wholenumberindex
				old = rgbs[wholeNumberPosition];
				rgbs[wholeNumberPosition] = ((((old>>16)&0xff)*subPixel >> 8) + ((red*subPixelOpposite)>>8))<<16 | 
						((((old>>8)&0xff)*subPixel >> 8) + ((green*subPixelOpposite)>>8))<<8 | 
						((((old)&0xff)*subPixel >> 8) + ((blue*subPixelOpposite)>>8));
				//BB = AA+1
				int next = wholeNumberPosition+1;
				old = rgbs[next];
				rgbs[next]  =  ((((old>>16)&0xff)*subPixelOpposite >> 8) + ((red*subPixel)>>8))<<16 | 
				((((old>>8)&0xff)*subPixelOpposite >> 8) + ((green*subPixel)>>8))<<8 | 
				((((old)&0xff)*subPixelOpposite>> 8) + ((blue*subPixel)>>8));
				

				minorPosition += slopeFloor;
				
	    		
	    }

			
			
		}
	}
}
