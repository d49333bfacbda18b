/**
 * Smears packed 0xRRGGBB pixels in place along rows or columns, outward from a start column or row
 * toward both clip edges. Each pixel is mixed with its neighbour nearer the start, which the same
 * pass has already rewritten, so colour trails away from the start line and fades with distance.
 * The blend methods take a strength and divide directly. The glow methods use a fixed mix looked
 * up in div17LUT, which the constructor must fill first.
 */
public class BlurFilter {

	public int div5LUT[] = new int[256 * 5];
	public int div9LUT[] = new int[256 * 9];
	/**
	 * Entry i holds i/17; the glow methods index it with a 12-bit neighbour field plus a pixel
	 * channel, at most 4095 + 255 = 4350, below its 4352 entries.
	 */
	public int div17LUT[] = new int[256 * 17];

	public BlurFilter() {
		for (int i = 0; i < 256 * 5; i++) {
			div5LUT[i] = i / 5;
		}

		for (int i = 0; i < 256 * 9; i++) {
			div9LUT[i] = i / 9;
		}

		for (int i = 0; i < 256 * 17; i++) {
			div17LUT[i] = i / 17;
		}
	}

	// Smears pixels outward from startX to both sides: each pixel becomes a weighted mix with its neighbour
	public final void blendHorizontal(int videoPixels[], int startX,
			int power, int clipX, int clipY, int clipRight, int clipBottom,
			int screenWidth) {
		int r;
		int g;
		int b;
		int pixel;
		int neighbour;

		// Each channel becomes (pixel + neighbour*weight) / (weight + 1), a weighted average that
		// stays within 0..255; power 0 leaves pixels unchanged and power -1 would divide by zero.
		// Example: power 34, pixel red 100, neighbour red 200 gives 6900 / 35 = 197.
		int divisor = power + 1;
		int weight = power;
		if (weight > 254) {
			weight = 254;
			divisor = 255;
		}

		if (startX < clipX)
			startX = clipX;
		if (startX > clipRight)
			startX = clipRight;

		int index = clipY * screenWidth + startX + 1;

		// Rightward pass over columns startX+1 to clipRight-1, e.g. startX 0 and clipRight 512
		// give 511 columns; the start column is never written, and a max of -1 skips the pass.
		int max = (clipRight - startX) - 1;

		for (int y = clipY; y < clipBottom; y++) {
			for (int x = 0; x < max; x++) {
				pixel = (videoPixels[index]);
				neighbour = (videoPixels[(index) - 1]);

				r = (pixel >> 16) & 255;
				g = (pixel >> 8) & 255;
				b = pixel & 255;

				r += ((neighbour >> 16) & 255) * weight;
				g += ((neighbour >> 8) & 255) * weight;
				b += (neighbour & 255) * weight;

				r /= divisor;
				g /= divisor;
				b /= divisor;

				videoPixels[index++] = (r << 16) + (g << 8) + b;
			}

			// Index has advanced by max, so this lands on column startX+1 of the next row.
			index += screenWidth - max;
		}

		index = clipY * screenWidth + startX - 1;

		// Leftward pass over columns startX-1 down to clipX+1, mixing with the already updated
		// right neighbour.
		max = (startX - clipX) - 1;

		for (int y = clipY; y < clipBottom; y++) {
			for (int x = 0; x < max; x++) {
				pixel = (videoPixels[index]);
				neighbour = (videoPixels[index + 1]);

				r = (pixel >> 16) & 255;
				g = (pixel >> 8) & 255;
				b = pixel & 255;

				r += ((neighbour >> 16) & 255) * weight;
				g += ((neighbour >> 8) & 255) * weight;
				b += (neighbour & 255) * weight;

				r /= divisor;
				g /= divisor;
				b /= divisor;

				videoPixels[index--] = (r << 16) + (g << 8) + b;
			}

			index += screenWidth + max;
		}
	}

	public final void blendVertical(int videoPixels[], int startY, int power,
			int clipX, int clipY, int clipRight, int clipBottom, int screenWidth) {
		int r;
		int g;
		int b;
		int pixel;
		int neighbour;

		int divisor = power + 1;
		int weight = power;
		if (weight > 254) {
			weight = 254;
			divisor = 255;
		}

		if (startY < clipY)
			startY = clipY;
		if (startY > clipBottom)
			startY = clipBottom;

		int index = (startY + 1) * screenWidth + clipX;

		// Rows startY+1 to clipBottom-1 in each column; when startY equals clipBottom, max is -1
		// and this pass is skipped.
		int max = (clipBottom - startY) - 1;

		for (int x = clipX; x < clipRight; x++) {
			for (int y = 0; y < max; y++) {
				pixel = (videoPixels[index]);
				neighbour = (videoPixels[index - screenWidth]);

				r = (pixel >> 16) & 255;
				g = (pixel >> 8) & 255;
				b = pixel & 255;

				r += ((neighbour >> 16) & 255) * weight;
				g += ((neighbour >> 8) & 255) * weight;
				b += (neighbour & 255) * weight;

				r /= divisor;
				g /= divisor;
				b /= divisor;

				videoPixels[index] = (r << 16) + (g << 8) + b;

				index += screenWidth;
			}

			// Rewind the max row steps and move one column right.
			index -= max * screenWidth;
			index += 1;
		}

		index = (startY - 1) * screenWidth + clipX;

		max = (startY - clipY) - 1;

		for (int x = clipX; x < clipRight; x++) {
			for (int y = 0; y < max; y++) {
				pixel = (videoPixels[index]);
				neighbour = (videoPixels[index + screenWidth]);

				r = (pixel >> 16) & 255;
				g = (pixel >> 8) & 255;
				b = pixel & 255;

				r += ((neighbour >> 16) & 255) * weight;
				g += ((neighbour >> 8) & 255) * weight;
				b += (neighbour & 255) * weight;

				r /= divisor;
				g /= divisor;
				b /= divisor;

				videoPixels[index] = (r << 16) + (g << 8) + b;

				index -= screenWidth;
			}

			index += max * screenWidth;
			index += 1;
		}
	}

	public final void glowHorizontal(int videoPixels[], int startX, int clipX,
			int clipY, int clipRight, int clipBottom, int screenWidth) {
		if (startX < clipX)
			startX = clipX;
		if (startX > clipRight)
			startX = clipRight;

		int index = clipY * screenWidth + startX + 1;

		int max = (clipRight - startX) - 1;

		for (int y = clipY; y < clipBottom; y++) {
			for (int x = 0; x < max; x++) {
				int pixel = videoPixels[index];
				// Shifting by 4 puts sixteen times each neighbour channel in bits 4 to 11 of the
				// 12-bit fields read below, so adding the pixel channel and dividing by 17 gives
				// about (pixel + 16*neighbour)/17. For blue, neighbour 200 and pixel 10 give index
				// 3210 and result 188.
				int neighbour = videoPixels[(index) - 1] << 4;

				videoPixels[index++] = (div17LUT[((neighbour >> 16) & 4095) + ((pixel >> 16) & 255)] << 16)
						+ (div17LUT[((neighbour >> 8) & 4095) + ((pixel >> 8) & 255)] << 8)
						+ div17LUT[(neighbour & 4095) + (pixel & 255)];
			}

			index += screenWidth - max;
		}

		index = clipY * screenWidth + startX - 1;

		max = (startX - clipX) - 1;

		for (int y = clipY; y < clipBottom; y++) {
			for (int x = 0; x < max; x++) {
				int pixel = videoPixels[index];
				int neighbour = videoPixels[index + 1] << 4;

				videoPixels[index--] = (div17LUT[((neighbour >> 16) & 4095) + ((pixel >> 16) & 255)] << 16)
						+ (div17LUT[((neighbour >> 8) & 4095) + ((pixel >> 8) & 255)] << 8)
						+ div17LUT[(neighbour & 4095) + (pixel & 255)];
			}

			index += screenWidth + max;
		}
	}

	public final void glowVertical(int videoPixels[], int startY, int clipX,
			int clipY, int clipRight, int clipBottom, int screenWidth) {
		if (startY < clipY)
			startY = clipY;

		if (startY > clipBottom)
			startY = clipBottom;

		int index = (startY + 1) * screenWidth + clipX;

		int max = (clipBottom - startY) - 1;

		for (int x = clipX; x < clipRight; x++) {
			for (int y = 0; y < max; y++) {
				int pixel = videoPixels[index];
				int neighbour = videoPixels[index - screenWidth] << 4;

				videoPixels[index] = (div17LUT[((neighbour >> 16) & 4095) + ((pixel >> 16) & 255)] << 16)
						+ (div17LUT[((neighbour >> 8) & 4095) + ((pixel >> 8) & 255)] << 8)
						+ div17LUT[(neighbour & 4095) + (pixel & 255)];

				index += screenWidth;
			}

			index -= max * screenWidth;
			index += 1;
		}

		index = (startY - 1) * screenWidth + clipX;

		max = (startY - clipY) - 1;

		for (int x = clipX; x < clipRight; x++) {
			for (int y = 0; y < max; y++) {
				int pixel = videoPixels[index];
				int neighbour = videoPixels[index + screenWidth] << 4;

				videoPixels[index] = (div17LUT[((neighbour >> 16) & 4095) + ((pixel >> 16) & 255)] << 16)
						+ (div17LUT[((neighbour >> 8) & 4095) + ((pixel >> 8) & 255)] << 8)
						+ div17LUT[(neighbour & 4095) + (pixel & 255)];

				index -= screenWidth;
			}

			index += max * screenWidth;
			index += 1;
		}
	}
}
