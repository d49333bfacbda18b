/*
 * Draws a column of 64 tinted blocks that scroll down through a shared pixel buffer and wrap back
 * to the top. The constructor lays the entries out along a virtual strip: each offset is a running
 * sum of random gaps, and the total becomes wrapLength. advance(time) draws every entry at its
 * current offset, then recomputes the offset as baseOffset + time·scrollSpeed. About nine entries
 * in ten are kind 0, a block that drifts a few pixels in a random direction and picks a new one
 * after a short random time. The rest are kind 1, redrawn each call with a random size and a
 * jittered X. Pixels change by adding the tint per channel, clamped at 255.
 */
import java.awt.Color;
import java.awt.Dimension;

public class StarField implements PixelFilter {

    public int[]         pixels;
    public Dimension     size;
    public int           width;
    public int           height;
    public int[]         offset;
    public int[]         baseOffset;
    public int           originX = 42;
    public int[]         baseX;
    public int[]         starSize;
    public int[]         spacing;
    public double[]      driftX;
    public double[]      driftY;
    public double[]      progress;
    public double[]      duration;
    public double[]      startTime;
    public double        maxDuration      = 0.2;
    public int[]         kinds;
    public int           count            = 64;
    public double        sizeScale        = 40;
    public double        spacingScale     = 8;
    public double        driftScale       = 16;
    public int           tintRed          = 100;
    public int           tintGreen        = 100;
    public int           tintBlue         = 100;
    public int           wrapLength;
    public double        scrollSpeed      = 200;

    /**
     * The pixel array is kept by reference and written in place by advance, while size is copied.
     * initSize must run before advance uses width and height.
     */
    public StarField(int[] pixels, Dimension size) {
        this.size = new Dimension(size);
        this.initSize();
        this.pixels = pixels;
        this.baseX = new int[this.count];
        this.offset = new int[this.count];
        this.baseOffset = new int[this.count];
        this.driftX = new double[this.count];
        this.driftY = new double[this.count];
        this.progress = new double[this.count];
        this.duration = new double[this.count];
        this.startTime = new double[this.count];
        this.starSize = new int[this.count];
        this.spacing = new int[this.count];
        this.kinds = new int[this.count];
        int totalSpacing = 0;
        for (int i = 0; i < this.count; i++) {
            if (Math.random() > 0.1) {
                // Kind 0 blocks are 20 to 40 pixels wide (half of sizeScale plus up to another
                // half), all at originX.
                this.starSize[i] = (int) (this.sizeScale / 2 + this.sizeScale * Math.random() / 2);
                this.baseX[i] = this.originX;
                this.kinds[i] = 0;
            } else {
                // Kind 1 widths range from 0 to five times sizeScale (200), and X is jittered by
                // up to a quarter of that width either way.
                this.starSize[i] = (int) (this.sizeScale * Math.random() * 5);
                this.baseX[i] = this.originX;
                this.baseX[i] += (int) ((this.starSize[i] / 2) * (0.5 - Math.random()));
                this.kinds[i] = 1;
            }
            this.startTime[i] = 0;
            this.duration[i] = Math.random() * this.maxDuration;
            // Each entry's height is a random gap of 0 to 7 rows, its offset sits after all
            // earlier gaps, and a further random gap follows it; the final sum is the strip length
            // used for wrapping. Example: spacings 3 and 5 with an extra gap of 2 put entry 0 at
            // offset 3 and entry 1 at 10.
            this.spacing[i] = (int) (Math.random() * this.spacingScale);
            totalSpacing += this.spacing[i];
            this.offset[i] = totalSpacing;
            this.baseOffset[i] = totalSpacing;
            totalSpacing += (int) (Math.random() * this.spacingScale);
            this.driftX[i] = (0.5 - Math.random()) * this.driftScale;
            this.driftY[i] = (0.5 - Math.random()) * this.driftScale;
        }
        this.wrapLength = totalSpacing;
    }

    /**
     * Replaces the per-channel amounts added to each covered pixel.
     */
    public final void setTint(Color color) {
            this.tintRed = color.getRed();
            this.tintGreen = color.getGreen();
            this.tintBlue = color.getBlue();
    }

    /**
     * time is absolute. The offset drawn in one call is the one computed at the end of the
     * previous call, or baseOffset on the first call.
     */
    public final void advance(double time) {
        int particlePos, particleRow, blockWidth, blockHeight;
        for (int i = 0; i < this.count; i++) {
            if (this.kinds[i] == 0) {
                // Once the elapsed time exceeds the duration, the drift restarts with a new duration
                // and direction.
                this.progress[i] = (time - this.startTime[i]) / this.duration[i];
                if (this.progress[i] > 1.0) {
                    this.startTime[i] = time;
                    this.duration[i] = Math.random() * this.maxDuration;
                    this.progress[i] = 0;
                    this.driftX[i] = (0.5 - Math.random()) * this.driftScale;
                    this.driftY[i] = (0.5 - Math.random()) * this.driftScale;
                }
            }
            // The entry is lifted by whole strips until it is back above the top edge. baseOffset
            // must move as well, because offset is rebuilt from it at the end of each pass.
            if (this.offset[i] > this.height) {
                while (this.offset[i] > 0) {
                    this.baseOffset[i] -= this.wrapLength;
                    this.offset[i] -= this.wrapLength;
                }
            } else {
                // An entry is drawn only while its offset lies between -starSize and height.
                if (this.offset[i] > -this.starSize[i]) {
                    if (this.kinds[i] == 0) {
                        particlePos = this.baseX[i] + (int) (this.driftX[i] * this.progress[i]);
                        particleRow = this.offset[i] + (int) (this.driftY[i] * this.progress[i]);
                        blockWidth = this.starSize[i];
                        blockHeight = this.spacing[i];
                    } else {
                        // Kind 1 gets a fresh random size on each call, and baseX is re-jittered
                        // after use, so the next call draws it at an X between originX -
                        // 0.7·size/2 and originX + 0.3·size/2.
                        blockWidth = (int) (this.starSize[i] * Math.random());
                        blockHeight = (int) (this.spacing[i] * Math.random());
                        particlePos = this.baseX[i];
                        particleRow = this.offset[i];
                        this.baseX[i] = this.originX + (int) ((this.starSize[i] / 2) * (0.30000000000000004 - Math.random()));
                    }
                    // Clips to the buffer: a negative start shortens the block by the overhang,
                    // and the far edges are trimmed so the block ends one short of the border.
                    // Example: width 100, X 90 and a block of 20 give 20 + 100 - 110 - 1 = 9
                    // columns, 90 to 98.
                    if (particlePos < 0) {
                        blockWidth += particlePos;
                        particlePos = 0;
                    }
                    if (particleRow < 0) {
                        blockHeight += particleRow;
                        particleRow = 0;
                    }
                    if (particlePos + blockWidth >= this.width) {
                        blockWidth += this.width - (particlePos + blockWidth) - 1;
                    }
                    if (particleRow + blockHeight >= this.height) {
                        blockHeight += this.height - (particleRow + blockHeight) - 1;
                    }
                    if (blockWidth > 0 && blockHeight > 0) {
                        for (int j = 0; j < blockHeight; j++) {
                            // Rows are width pixels apart, so this is the row-major index of the
                            // block's left edge on row j.
                            int startPixel = this.width * (j + particleRow) + particlePos;
                            for (int k = 0; k < blockWidth; k++) {
                                int pixelIdx = startPixel + k;
                                // Additive tint, clamped per channel
                                int color = this.pixels[pixelIdx];
                                int red = color >> 16 & 0xff;
                                int green = color >> 8 & 0xff;
                                int blue = color & 0xff;
                                red += this.tintRed;
                                green += this.tintGreen;
                                blue += this.tintBlue;
                                if (red > 255) {
                                    red = 255;
                                }
                                if (green > 255) {
                                    green = 255;
                                }
                                if (blue > 255) {
                                    blue = 255;
                                }
                                color = (red << 16) + (green << 8) + blue;
                                this.pixels[pixelIdx] = color;
                            }
                        }
                    }
                }
            }
            // Recomputed from baseOffset on every call rather than accumulated, so frame timing
            // adds no drift; the wrap above lowers baseOffset by whole multiples of wrapLength.
            this.offset[i] = this.baseOffset[i] + (int) (time * this.scrollSpeed);
        }
    }

    /**
     * Copies the stored size into the width and height fields that advance clips against.
     */
    private final void initSize() {
        this.height = this.size.height;
        this.width = this.size.width;
    }

}
