/*
 * Rasterizes triangles and lines into an int array of packed 0xRRGGBB pixels, with positions in
 * 16.16 fixed point. Each triangle method sorts its three vertices by integer row, walks the long
 * edge from top vertex to bottom vertex while walking the two short edges in turn, and fills the
 * scanlines between them; the shaded and textured methods also step colour, texture or
 * intensity-map values by gradients that stay constant over the triangle. The line methods clip
 * through clipLine, which reports through the clipX1 to clipY2 fields, then step along the major
 * axis and share each step between two neighbouring pixels. Triangle working values and clip
 * results sit in public fields, so calls on one instance must not overlap.
 */
import java.applet.Applet;

// Software rasterizer for triangles and lines into a 512-pixel-wide buffer, with Gouraud shading and affine texture mapping
public class TriangleRasterizer extends Applet {

    // Gouraud shading light values at each vertex
    public int shadeR1, shadeR2, shadeR3;
    public int shadeG1, shadeG2, shadeG3;
    public int shadeB1, shadeB2, shadeB3;

    /**
     * Copied from each vertex's texU and texV after sorting. Only bits 8 to 15 of the interpolated
     * values choose a texel, so the low byte is a fraction and the map repeats every 256 texels in
     * each direction.
     */
    public int texU1, texV1, texU2, texV2, texU3, texV3;  // texture coords (8.8 fixed)
    /**
     * Only maskedTextureTriangle reads these; they index the mask array the same way u and v index
     * the texture, wrapping every 256 entries.
     */
    public int maskU1, maskV1, maskU2, maskV2, maskU3, maskV3; // coords into the second (intensity) map

    /**
     * Scanline state shared by all triangle methods. scanY counts rows from the start row up to
     * but not including the end row, so the row holding the bottom vertex is not drawn.
     */
    public int scanY;
    public int startLine, endLine;
    /**
     * spanLength is the number of pixels written on a row, the difference of the integer parts of
     * the two edge x values, and spanIndex counts them.
     */
    public int spanLength, spanIndex;
    public int rowOffset;

    /**
     * Per-channel tint unpacked from the color argument. blendTintTriangle stores it already
     * scaled by opacity, and the other tint methods store the raw 0 to 255 channel.
     */
    public int tintR, tintG, tintB;

    /**
     * The left* values follow the short edges, top to middle and then middle to bottom. The
     * matching right* values follow the long edge from the top vertex to the bottom vertex.
     */
    public int leftR, rightR, leftG, rightG, leftB, rightB;
    /**
     * Colour at the current pixel of a span. gouraudTriangle writes bits 8 and up as the channel,
     * so 255 << 8 is full intensity, while gouraudTextureTriangle multiplies a texel channel by it
     * and shifts by 16, so 65536 leaves the texel unchanged.
     */
    public int spanR, spanG, spanB;
    /**
     * Holder for the compare-and-swap sort at the top of each triangle method; the swaps reorder
     * the local parameters only, leaving the caller's references as passed.
     */
    public Vertex tmpVertex;
    /**
     * 16.16 x of the short and long edge on the current row. Neither name tells which lies further
     * left: each row takes the smaller as the span start and the larger as its end.
     */
    public int leftX, rightX;
    public int spanStartX, spanEndX;
    public int pixelIndex;
    /**
     * 16.16 change in x for one whole row, from divFixed of an x difference by a y difference.
     * Example: an edge from x 0 to x 10 over 20 rows gives 32768, half a pixel per row.
     */
    public int leftSlope, rightSlope;

    /**
     * Sorted vertex positions in 16.16; row1 to row3 are their integer parts and decide which rows
     * each half of the triangle covers.
     */
    public int y1, y2, y3;
    public int x1, x2, x3;
    public int row1, row2, row3;
    public int leftStepU, rightStepU;
    public int leftStepV, rightStepV;
    /**
     * Per-pixel change of u and v along a span, computed once per triangle because an affine
     * mapping has the same horizontal gradient on every row.
     */
    public int spanDu, spanDv;
    public int leftU, rightU, leftV, rightV;
    /**
     * Signed 16.16 horizontal distance, at v2's height, from the long edge to v2; every per-pixel
     * gradient divides by it.
     */
    public int spanWidth;
    /**
     * Per-row colour steps: right ones along the long edge, left ones along the current short
     * edge; the span ones are per pixel along a row.
     */
    public int leftStepR, rightStepR, leftStepG, rightStepG, leftStepB, rightStepB;
    public int spanStepR, spanStepG, spanStepB;
    public int outR, outG, outB;
    public int texel;
    public int texU, texV;
    public int leftMaskStepU, rightMaskStepU, leftMaskStepV, rightMaskStepV;
    public int spanMaskDu, spanMaskDv;
    public int leftMaskU, rightMaskU, leftMaskV, rightMaskV;
    public int maskU, maskV;
    /**
     * Mask entry for the current pixel. A channel is multiplied by it and shifted right by 8, so
     * 256 keeps the texel, 128 halves it, and values above 256 brighten up to the 255 clamp.
     */
    public int maskFactor;

    /**
     * Indexes 0 to 511 cover the sum of two 0 to 255 channels, whose largest value 510 fits, so
     * the additive paths clamp with one lookup.
     */
    public short[] clampTable;            // 512-entry table clamping values to 255
    /**
     * blendTintTriangle takes the row for 255 - opacity, so each lookup scales an existing channel
     * by the remaining weight. Example: mulTable[127][100] is 12700 / 256 = 49.
     */
    public short[][] mulTable;            // 256x256 multiplication table (p*s/256)
    /**
     * clipLine writes all four only when it returns 1; after a 0 they keep the previous line's
     * values, so callers read them only after a successful clip.
     */
    public int clipX1, clipY1, clipX2, clipY2;  // clip line endpoints

    /**
     * Builds both lookup tables once per instance; no other method writes to them. Example:
     * clampTable[300] is 255 and clampTable[200] is 200.
     */
    public TriangleRasterizer() {
        clampTable = new short[512];
        for (int i = 0; i < clampTable.length; i++) {
            int val = i;
            if (val > 255) {
                val = 255;
            }
            clampTable[i] = (short) val;
        }
        mulTable = new short[256][256];
        for (int a = 0; a < mulTable.length; a++) {
            for (int b = 0; b < mulTable[a].length; b++) {
                mulTable[a][b] = (short) (a * b / 256);
            }
        }
    }

    /**
     * Returns a / b as 16.16 when a and b share one scale, for example divFixed(10 << 16, 4 << 16)
     * = 163840, which is 2.5. The shift happens in a long, so a may use its full int range before
     * dividing; the quotient is truncated toward zero, then narrowed to int, and a b of zero
     * throws ArithmeticException. The triangle methods divide only after checking that the rows
     * involved, or spanWidth, differ.
     */
    private final int divFixed(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Multiplies a 16.16 factor by a value of any scale and keeps that scale: mulFixed(32768, 20
     * << 16) = 10 << 16. The product is formed in a long so it cannot overflow, and the arithmetic
     * shift rounds toward negative infinity.
     */
    private final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    // Fill a flat-colored triangle
    public final void fillFlatTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int color) {
        // Sorts v1, v2, v3 by integer row with three compare-and-swaps: the first two leave the
        // vertex with the largest row in v3, and the third orders the remaining pair. Vertices in
        // the same row keep no defined order between them.
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        // Positions are read as 16.16 fixed point: the integer part is the pixel column or row and
        // the low 16 bits the sub-pixel fraction.
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        // All three vertices share one row, so no scanline lies between top and bottom; returning
        // here also keeps y3 - y1 from being zero in the division below.
        if (row1 == row3) {
            return;
        }
        // The long edge runs from v1 to v3 across both halves; its x keeps accumulating through
        // the upper loop and carries straight into the lower one, so the two halves must run in
        // this order.
        rightSlope = divFixed(x3 - x1, y3 - y1);
        leftX = rightX = x1;
        // Upper half, rows row1 to row2 - 1, between the long edge and the short edge v1 to v2.
        // When v1 and v2 share a row the triangle has a flat top and this half is skipped.
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            startLine = row1;
            endLine = row2;
            // The first row's index uses a fixed row width of 512, while each later row adds
            // stride.
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                // Which edge lies further left depends on whether v2 is left or right of the long
                // edge, so each row orders the two x values before filling.
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                // Only integer parts are compared, so a row whose edges fall within one pixel
                // column writes nothing. Example: leftX 10.3 and rightX 10.9 both truncate to 10.
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    // No bounds are checked here, so every row and column the triangle covers must
                    // map to an index inside pixels.
                    pixelIndex = rowOffset + spanStartX;
                    // Fills columns spanStartX to spanEndX - 1. Example: edges at 10 and 14 write
                    // columns 10, 11, 12 and 13; the column holding the right edge's integer part
                    // is not written.
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        pixels[pixelIndex++] = color;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        } else {
            // Flat top: the short edge starts at v2. The lower half sets leftX to x2 again before
            // using it.
            leftX = x2;
        }
        // Lower half, rows row2 to row3 - 1, between the long edge, still carrying its accumulated
        // x, and the short edge v2 to v3. Skipped when v2 and v3 share a row, a flat bottom.
        if (row2 != row3) {
            // Both differences are negated compared with x3 - x2 over y3 - y2, so the quotient is
            // the same and still gives the x change for one row downward.
            leftSlope = divFixed(x2 - x3, y2 - y3);
            leftX = x2;
            startLine = row2;
            endLine = row3;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        pixels[pixelIndex++] = color;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        }
    }

    // Add-blend a flat-colored triangle (additive with clamping)
    public final void addTintTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int color) {
        // Unpacks the tint once; each covered pixel then gains these amounts per channel, so a
        // tint of 0 leaves the buffer as it was.
        tintR = color >> 16 & 0xff;
        tintG = color >> 8 & 0xff;
        tintB = color & 0xff;
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            startLine = row1;
            endLine = row2;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        // Splits the existing pixel into channels; bits above the red byte are
                        // masked off, and the pixel written back has them zero.
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR >>= 16;
                        outR &= 0xff;
                        // Each sum is at most 255 + 255 = 510, inside the 512-entry table, which
                        // caps it at 255. Example: red 200 plus tint 100 gives index 300 and
                        // stores 255.
                        outR = clampTable[outR + tintR];
                        outG = clampTable[outG + tintG];
                        outB = clampTable[outB + tintB];
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        } else {
            leftX = x2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x2 - x3, y2 - y3);
            leftX = x2;
            startLine = row2;
            endLine = row3;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR >>= 16;
                        outR &= 0xff;
                        outR = clampTable[outR + tintR];
                        outG = clampTable[outG + tintG];
                        outB = clampTable[outB + tintB];
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        }
    }

    // Blend a flat-colored triangle over the existing pixels at the given opacity (0-255)
    public final void blendTintTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int color, int opacity) {
        // Picks the mulTable row for the remaining weight, so opacity must be 0 to 255 to index
        // it; 255 draws almost solid tint and 0 leaves each channel at old * 255 / 256.
        short[] mulRow = mulTable[255 - opacity];  // precomputed blend table
        tintR = (color >> 16 & 0xff) * opacity >> 8;  // alpha-premultiplied tint
        tintG = (color >> 8 & 0xff) * opacity >> 8;
        tintB = (color & 0xff) * opacity >> 8;
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            startLine = row1;
            endLine = row2;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR >>= 16;
                        outR &= 0xff;
                        // Adds the scaled tint to the scaled existing channel. Example: red 200 at
                        // opacity 128 gives tint 100; an existing red of 100 looks up
                        // mulTable[127][100] = 49, so the pixel becomes 149. The two weights total
                        // 255 out of 256, so no sum exceeds 254 and no clamp is needed.
                        outR = tintR + mulRow[outR];
                        outG = tintG + mulRow[outG];
                        outB = tintB + mulRow[outB];
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        } else {
            leftX = x2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x2 - x3, y2 - y3);
            leftX = x2;
            startLine = row2;
            endLine = row3;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR >>= 16;
                        outR &= 0xff;
                        outR = tintR + mulRow[outR];
                        outG = tintG + mulRow[outG];
                        outB = tintB + mulRow[outB];
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        }
    }

    // Half-blend a flat-colored triangle (average of tint and existing pixel)
    public final void halfBlendTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int color, int mode) {
        // Unpacks the tint for averaging; unlike blendTintTriangle, no opacity scales it.
        tintR = color >> 16 & 0xff;
        tintG = color >> 8 & 0xff;
        tintB = color & 0xff;
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            startLine = row1;
            endLine = row2;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR = outR >> 16 & 0xff;
                        // Addition binds tighter than the shift, so this is (tint + old) >> 1,
                        // rounding down. Example: tint 255 over 100 gives 177; the result never
                        // passes 255, so no clamp is needed.
                        outR = tintR + outR >> 1;   // average
                        outG = tintG + outG >> 1;
                        outB = tintB + outB >> 1;
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        } else {
            leftX = x2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x2 - x3, y2 - y3);
            leftX = x2;
            startLine = row2;
            endLine = row3;
            rowOffset = startLine * 512;
            for (scanY = startLine; scanY < endLine; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        outR = pixels[pixelIndex];
                        outG = outR >> 8 & 0xff;
                        outB = outR & 0xff;
                        outR = outR >> 16 & 0xff;
                        outR = tintR + outR >> 1;
                        outG = tintG + outG >> 1;
                        outB = tintB + outB >> 1;
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
            }
        }
    }

    // Gouraud shading: per-pixel color interpolation between vertices
    public final void gouraudTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3) {
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        // The vertex lights are read after sorting, so shadeR1 belongs to the top vertex and
        // shadeR3 to the bottom one, matching the positions.
        shadeR1 = v1.lightR;
        shadeG1 = v1.lightG;
        shadeB1 = v1.lightB;
        shadeR2 = v2.lightR;
        shadeG2 = v2.lightG;
        shadeB2 = v2.lightB;
        shadeR3 = v3.lightR;
        shadeG3 = v3.lightG;
        shadeB3 = v3.lightB;
        if (row1 == row3) {
            return;
        }
        // Per-row steps of x and of each channel along the long edge; dividing by the 16.16 y
        // difference gives the change for one whole row.
        rightSlope = divFixed(x3 - x1, y3 - y1);
        rightStepR = divFixed(shadeR3 - shadeR1, y3 - y1);
        rightStepG = divFixed(shadeG3 - shadeG1, y3 - y1);
        rightStepB = divFixed(shadeB3 - shadeB1, y3 - y1);
        // The long edge reaches x1 + rightSlope * (y2 - y1) at v2's height, and spanWidth is v2's
        // offset from that point. Example: v1 at (0, 0), v2 at (10, 10), v3 at (0, 20) give
        // rightSlope 0 and spanWidth 10 << 16, positive because v2 lies to the right.
        spanWidth = x2 - x1 - mulFixed(rightSlope, y2 - y1);
        if (spanWidth != 0) {
            // Colour change per pixel along any row: the gap between v2's colour and the long
            // edge's colour at that height, divided by spanWidth. Continuing the example with
            // shadeR 0, 10 << 8 and 0 gives spanStepR = divFixed(2560, 655360) = 256, one channel
            // step per pixel. A zero width means v2 lies on the long edge, so there is no width to
            // vary across.
            spanStepR = divFixed(shadeR2 - shadeR1 - mulFixed(rightStepR, y2 - y1), spanWidth);
            spanStepG = divFixed(shadeG2 - shadeG1 - mulFixed(rightStepG, y2 - y1), spanWidth);
            spanStepB = divFixed(shadeB2 - shadeB1 - mulFixed(rightStepB, y2 - y1), spanWidth);
        } else {
            spanStepR = 0;
            spanStepG = 0;
            spanStepB = 0;
        }
        // Both trackers start at v1's colour. leftR.. step down the short edge, and rightR..
        // step down the long edge.
        leftR = shadeR1;
        rightR = shadeR1;
        leftG = shadeG1;
        rightG = shadeG1;
        leftB = shadeB1;
        rightB = shadeB1;
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            leftStepR = divFixed(shadeR2 - shadeR1, y2 - y1);
            leftStepG = divFixed(shadeG2 - shadeG1, y2 - y1);
            leftStepB = divFixed(shadeB2 - shadeB1, y2 - y1);
            rowOffset = row1 * 512;
            for (scanY = row1; scanY < row2; scanY++) {
                // The span starts at whichever edge is further left and takes that edge's colour;
                // the span steps are per pixel toward larger x, so they hold for either side.
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    spanR = rightR;
                    spanG = rightG;
                    spanB = rightB;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    spanR = leftR;
                    spanG = leftG;
                    spanB = leftB;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        // Bits 8 and up of each tracked value become the channel, so light values
                        // must stay within 0 to 65535 for each channel to stay inside its byte.
                        // Example: spanR 0xC880 writes red 0xC8.
                        pixels[pixelIndex++] = (spanR >> 8 << 16) + (spanG >> 8 << 8) + (spanB >> 8);
                        spanR += spanStepR;
                        spanG += spanStepG;
                        spanB += spanStepB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                // All trackers advance once per row after the span, so the next row starts from
                // values one row further down both edges.
                leftR += leftStepR;
                rightR += rightStepR;
                leftG += leftStepG;
                rightG += rightStepG;
                leftB += leftStepB;
                rightB += rightStepB;
            }
        } else {
            // Flat top: the short edge's x and colour start at v2 for the lower half.
            leftX = x2;
            leftR = shadeR2;
            leftG = shadeG2;
            leftB = shadeB2;
        }
        // Lower half: the short edge switches to v2 to v3, while the long-edge x and colours
        // continue from where the upper loop left them.
        if (row2 != row3) {
            leftSlope = divFixed(x3 - x2, y3 - y2);
            leftStepR = divFixed(shadeR3 - shadeR2, y3 - y2);
            leftStepG = divFixed(shadeG3 - shadeG2, y3 - y2);
            leftStepB = divFixed(shadeB3 - shadeB2, y3 - y2);
            leftX = x2;
            leftR = shadeR2;
            leftG = shadeG2;
            leftB = shadeB2;
            rowOffset = row2 * 512;
            for (scanY = row2; scanY < row3; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    spanR = rightR;
                    spanG = rightG;
                    spanB = rightB;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    spanR = leftR;
                    spanG = leftG;
                    spanB = leftB;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        pixels[pixelIndex++] = (spanR >> 8 << 16) + (spanG >> 8 << 8) + (spanB >> 8);
                        spanR += spanStepR;
                        spanG += spanStepG;
                        spanB += spanStepB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftR += leftStepR;
                rightR += rightStepR;
                leftG += leftStepG;
                rightG += rightStepG;
                leftB += leftStepB;
                rightB += rightStepB;
            }
        }
    }

    // Texture-modulated triangle: multiply texture by 16.16 R/G/B modulation factors
    public final void textureModulateTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int[] texture, int modR, int modG, int modB) {
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        // The vertex texture coordinates follow the sort, so texU1 belongs to the top vertex.
        texU1 = v1.texU;
        texV1 = v1.texV;
        texU2 = v2.texU;
        texV2 = v2.texV;
        texU3 = v3.texU;
        texV3 = v3.texV;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        // rightStepU and rightStepV step u and v per row down the long edge. leftStepU and
        // leftStepV step them down the current short edge.
        rightStepU = divFixed(texU3 - texU1, y3 - y1);
        rightStepV = divFixed(texV3 - texV1, y3 - y1);
        // Built like the colour gradients in gouraudTriangle: the texture-coordinate gap at v2's
        // height divided by the signed width there gives the per-pixel change of u and v.
        spanWidth = x2 - x1 - mulFixed(rightSlope, y2 - y1);
        if (spanWidth != 0) {
            spanDu = divFixed(texU2 - texU1 - mulFixed(rightStepU, y2 - y1), spanWidth);
            spanDv = divFixed(texV2 - texV1 - mulFixed(rightStepV, y2 - y1), spanWidth);
        } else {
            spanDu = 0;
            spanDv = 0;
        }
        leftU = texU1;
        rightU = texU1;
        leftV = texV1;
        rightV = texV1;
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            leftStepU = divFixed(texU2 - texU1, y2 - y1);
            leftStepV = divFixed(texV2 - texV1, y2 - y1);
            rowOffset = row1 * 512;
            for (scanY = row1; scanY < row2; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        // Bits 8 to 15 of v pick the row, already times 256 by staying in place,
                        // and bits 8 to 15 of u pick the column, so texture must hold at least
                        // 65536 entries and coordinates wrap every 256 texels, negative ones
                        // included. Example: texU 0x0312 and texV 0x0540 read texture[0x0503].
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        // Each mod value is a 16.16 factor: 65536 keeps the channel and 32768
                        // halves it. Example: red 200 with modR 98304 (1.5) gives 300 after the
                        // shift, clamped to 255 below. The product must fit an int, which holds
                        // while mod stays below about 8.4 million.
                        outR *= modR;
                        outG *= modG;
                        outB *= modB;
                        outR >>= 16;
                        outG >>= 16;
                        outB >>= 16;
                        // Only the upper bound is checked; non-negative factors cannot drive a
                        // channel below zero.
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
            }
        } else {
            // Flat top: u and v along the short edge start from v2's coordinates.
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x3 - x2, y3 - y2);
            leftStepU = divFixed(texU3 - texU2, y3 - y2);
            leftStepV = divFixed(texV3 - texV2, y3 - y2);
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            rowOffset = row2 * 512;
            for (scanY = row2; scanY < row3; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        outR *= modR;
                        outG *= modG;
                        outB *= modB;
                        outR >>= 16;
                        outG >>= 16;
                        outB >>= 16;
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
            }
        }
    }

    // Affine texture-mapped triangle
    public final void textureTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int[] texture) {
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        texU1 = v1.texU;
        texV1 = v1.texV;
        texU2 = v2.texU;
        texV2 = v2.texV;
        texU3 = v3.texU;
        texV3 = v3.texV;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        rightStepU = divFixed(texU3 - texU1, y3 - y1);
        rightStepV = divFixed(texV3 - texV1, y3 - y1);
        spanWidth = x2 - x1 - mulFixed(rightSlope, y2 - y1);
        if (spanWidth != 0) {
            spanDu = divFixed(texU2 - texU1 - mulFixed(rightStepU, y2 - y1), spanWidth);
            spanDv = divFixed(texV2 - texV1 - mulFixed(rightStepV, y2 - y1), spanWidth);
        } else {
            spanDu = 0;
            spanDv = 0;
        }
        // u and v on both edges begin at the top vertex's coordinates and separate as the edges
        // step down.
        leftU = texU1;
        rightU = texU1;
        leftV = texV1;
        rightV = texV1;
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            leftStepU = divFixed(texU2 - texU1, y2 - y1);
            leftStepV = divFixed(texV2 - texV1, y2 - y1);
            rowOffset = row1 * 512;
            for (scanY = row1; scanY < row2; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        // Copies the texel as stored, including any bits above the red byte, with
                        // no shading or clamping.
                        pixels[pixelIndex++] = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        texU += spanDu;
                        texV += spanDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
            }
        } else {
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x3 - x2, y3 - y2);
            leftStepU = divFixed(texU3 - texU2, y3 - y2);
            leftStepV = divFixed(texV3 - texV2, y3 - y2);
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            rowOffset = row2 * 512;
            for (scanY = row2; scanY < row3; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        pixels[pixelIndex++] = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        texU += spanDu;
                        texV += spanDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
            }
        }
    }

    // Gouraud-textured triangle: both vertex colors and texture mapping
    public final void gouraudTextureTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, int[] texture) {
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        texU1 = v1.texU;
        texV1 = v1.texV;
        texU2 = v2.texU;
        texV2 = v2.texV;
        texU3 = v3.texU;
        texV3 = v3.texV;
        // Texture coordinates and light values are both read after sorting, so they stay paired
        // with their vertex's position.
        shadeR1 = v1.lightR;
        shadeG1 = v1.lightG;
        shadeB1 = v1.lightB;
        shadeR2 = v2.lightR;
        shadeG2 = v2.lightG;
        shadeB2 = v2.lightB;
        shadeR3 = v3.lightR;
        shadeG3 = v3.lightG;
        shadeB3 = v3.lightB;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        rightStepU = divFixed(texU3 - texU1, y3 - y1);
        rightStepV = divFixed(texV3 - texV1, y3 - y1);
        rightStepR = divFixed(shadeR3 - shadeR1, y3 - y1);
        rightStepG = divFixed(shadeG3 - shadeG1, y3 - y1);
        rightStepB = divFixed(shadeB3 - shadeB1, y3 - y1);
        // One spanWidth serves all five attributes, since each gradient divides by the same
        // horizontal distance at v2's height.
        spanWidth = x2 - x1 - mulFixed(rightSlope, y2 - y1);
        if (spanWidth != 0) {
            spanDu = divFixed(texU2 - texU1 - mulFixed(rightStepU, y2 - y1), spanWidth);
            spanDv = divFixed(texV2 - texV1 - mulFixed(rightStepV, y2 - y1), spanWidth);
            spanStepR = divFixed(shadeR2 - shadeR1 - mulFixed(rightStepR, y2 - y1), spanWidth);
            spanStepG = divFixed(shadeG2 - shadeG1 - mulFixed(rightStepG, y2 - y1), spanWidth);
            spanStepB = divFixed(shadeB2 - shadeB1 - mulFixed(rightStepB, y2 - y1), spanWidth);
        } else {
            spanDu = 0;
            spanDv = 0;
            spanStepR = 0;
            spanStepG = 0;
            spanStepB = 0;
        }
        leftU = texU1;
        rightU = texU1;
        leftV = texV1;
        rightV = texV1;
        leftR = shadeR1;
        rightR = shadeR1;
        leftG = shadeG1;
        rightG = shadeG1;
        leftB = shadeB1;
        rightB = shadeB1;
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            leftStepU = divFixed(texU2 - texU1, y2 - y1);
            leftStepV = divFixed(texV2 - texV1, y2 - y1);
            leftStepR = divFixed(shadeR2 - shadeR1, y2 - y1);
            leftStepG = divFixed(shadeG2 - shadeG1, y2 - y1);
            leftStepB = divFixed(shadeB2 - shadeB1, y2 - y1);
            rowOffset = row1 * 512;
            for (scanY = row1; scanY < row2; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                    spanR = rightR;
                    spanG = rightG;
                    spanB = rightB;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                    spanR = leftR;
                    spanG = leftG;
                    spanB = leftB;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        // Here each span light acts as a 16.16 factor on the texel channel.
                        // Example: texel red 200 with spanR 32768 gives 100, with 65536 stays 200,
                        // and with 98304 gives 300, clamped to 255 below.
                        outR *= spanR;
                        outG *= spanG;
                        outB *= spanB;
                        outR >>= 16;
                        outG >>= 16;
                        outB >>= 16;
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                        // Colour and texture coordinates advance together, so both stay linear
                        // across the span.
                        spanR += spanStepR;
                        spanG += spanStepG;
                        spanB += spanStepB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
                leftR += leftStepR;
                rightR += rightStepR;
                leftG += leftStepG;
                rightG += rightStepG;
                leftB += leftStepB;
                rightB += rightStepB;
            }
        } else {
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            leftR = shadeR2;
            leftG = shadeG2;
            leftB = shadeB2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x3 - x2, y3 - y2);
            leftStepU = divFixed(texU3 - texU2, y3 - y2);
            leftStepV = divFixed(texV3 - texV2, y3 - y2);
            leftStepR = divFixed(shadeR3 - shadeR2, y3 - y2);
            leftStepG = divFixed(shadeG3 - shadeG2, y3 - y2);
            leftStepB = divFixed(shadeB3 - shadeB2, y3 - y2);
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            leftR = shadeR2;
            leftG = shadeG2;
            leftB = shadeB2;
            rowOffset = row2 * 512;
            for (scanY = row2; scanY < row3; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                    spanR = rightR;
                    spanG = rightG;
                    spanB = rightB;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                    spanR = leftR;
                    spanG = leftG;
                    spanB = leftB;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        outR *= spanR;
                        outG *= spanG;
                        outB *= spanB;
                        outR >>= 16;
                        outG >>= 16;
                        outB >>= 16;
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                        spanR += spanStepR;
                        spanG += spanStepG;
                        spanB += spanStepB;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
                leftR += leftStepR;
                rightR += rightStepR;
                leftG += leftStepG;
                rightG += rightStepG;
                leftB += leftStepB;
                rightB += rightStepB;
            }
        }
    }

    // Textured triangle whose texels are scaled by a second, separately mapped intensity map
    public final void maskedTextureTriangle(int[] pixels, int stride, Vertex v1, Vertex v2, Vertex v3, short[] mask, int[] texture) {
        // A third interpolated pair, mask U and V, addresses the intensity map independently of
        // the texture coordinates.
        if ((int) v1.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v3;
            v3 = v1;
            v1 = tmpVertex;
        }
        if ((int) v2.posY >> 16 > (int) v3.posY >> 16) {
            tmpVertex = v2;
            v2 = v3;
            v3 = tmpVertex;
        }
        if ((int) v1.posY >> 16 > (int) v2.posY >> 16) {
            tmpVertex = v1;
            v1 = v2;
            v2 = tmpVertex;
        }
        x1 = (int) v1.posX;
        x2 = (int) v2.posX;
        x3 = (int) v3.posX;
        y1 = (int) v1.posY;
        y2 = (int) v2.posY;
        y3 = (int) v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        texU1 = v1.texU;
        texV1 = v1.texV;
        texU2 = v2.texU;
        texV2 = v2.texV;
        texU3 = v3.texU;
        texV3 = v3.texV;
        // maskU takes each vertex's fixedY and maskV its fixedX. Below, maskV selects the mask row
        // and maskU the column, both 8.8 like u and v.
        maskU1 = v1.fixedY;
        maskV1 = v1.fixedX;
        maskU2 = v2.fixedY;
        maskV2 = v2.fixedX;
        maskU3 = v3.fixedY;
        maskV3 = v3.fixedX;
        if (row1 == row3) {
            return;
        }
        rightSlope = divFixed(x3 - x1, y3 - y1);
        rightStepU = divFixed(texU3 - texU1, y3 - y1);
        rightStepV = divFixed(texV3 - texV1, y3 - y1);
        // rightMaskStepU and rightMaskStepV step along the long edge; leftMaskStepU and
        // leftMaskStepV step along the short edge.
        rightMaskStepU = divFixed(maskU3 - maskU1, y3 - y1);
        rightMaskStepV = divFixed(maskV3 - maskV1, y3 - y1);
        spanWidth = x2 - x1 - mulFixed(rightSlope, y2 - y1);
        if (spanWidth != 0) {
            spanDu = divFixed(texU2 - texU1 - mulFixed(rightStepU, y2 - y1), spanWidth);
            spanDv = divFixed(texV2 - texV1 - mulFixed(rightStepV, y2 - y1), spanWidth);
            // The mask gradients use the same spanWidth as u and v, so the mask is mapped affinely
            // across the triangle just like the texture.
            spanMaskDu = divFixed(maskU2 - maskU1 - mulFixed(rightMaskStepU, y2 - y1), spanWidth);
            spanMaskDv = divFixed(maskV2 - maskV1 - mulFixed(rightMaskStepV, y2 - y1), spanWidth);
        } else {
            spanDu = 0;
            spanDv = 0;
            spanMaskDu = 0;
            spanMaskDv = 0;
        }
        leftU = texU1;
        rightU = texU1;
        leftV = texV1;
        rightV = texV1;
        leftMaskU = maskU1;
        rightMaskU = maskU1;
        leftMaskV = maskV1;
        rightMaskV = maskV1;
        leftX = rightX = x1;
        if (row1 != row2) {
            leftSlope = divFixed(x2 - x1, y2 - y1);
            leftStepU = divFixed(texU2 - texU1, y2 - y1);
            leftStepV = divFixed(texV2 - texV1, y2 - y1);
            leftMaskStepU = divFixed(maskU2 - maskU1, y2 - y1);
            leftMaskStepV = divFixed(maskV2 - maskV1, y2 - y1);
            rowOffset = row1 * 512;
            for (scanY = row1; scanY < row2; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                    maskU = rightMaskU;
                    maskV = rightMaskV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                    maskU = leftMaskU;
                    maskV = leftMaskV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        // The mask is addressed like the texture, bits 8 to 15 of maskV for the
                        // row and of maskU for the column, so it too must hold at least 65536
                        // entries.
                        maskFactor = mask[(maskV & 0xff00) + (maskU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        // Each channel is multiplied by the mask entry and shifted by 8. Example:
                        // red 200 with mask 128 gives 100, and with mask 384 gives 300, clamped to
                        // 255 below.
                        outR *= maskFactor;
                        outG *= maskFactor;
                        outB *= maskFactor;
                        outR >>= 8;
                        outG >>= 8;
                        outB >>= 8;
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                        maskU += spanMaskDu;
                        maskV += spanMaskDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
                leftMaskU += leftMaskStepU;
                rightMaskU += rightMaskStepU;
                leftMaskV += leftMaskStepV;
                rightMaskV += rightMaskStepV;
            }
        } else {
            // Flat top: the short edge's texture and mask coordinates start at v2.
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            leftMaskU = maskU2;
            leftMaskV = maskV2;
        }
        if (row2 != row3) {
            leftSlope = divFixed(x3 - x2, y3 - y2);
            leftStepU = divFixed(texU3 - texU2, y3 - y2);
            leftStepV = divFixed(texV3 - texV2, y3 - y2);
            // The lower short edge restarts from v2's mask values, while the long-edge mask values
            // carry on.
            leftMaskStepU = divFixed(maskU3 - maskU2, y3 - y2);
            leftMaskStepV = divFixed(maskV3 - maskV2, y3 - y2);
            leftX = x2;
            leftU = texU2;
            leftV = texV2;
            leftMaskU = maskU2;
            leftMaskV = maskV2;
            rowOffset = row2 * 512;
            for (scanY = row2; scanY < row3; scanY++) {
                if (leftX > rightX) {
                    spanStartX = rightX >> 16;
                    spanEndX = leftX >> 16;
                    texU = rightU;
                    texV = rightV;
                    maskU = rightMaskU;
                    maskV = rightMaskV;
                } else {
                    spanStartX = leftX >> 16;
                    spanEndX = rightX >> 16;
                    texU = leftU;
                    texV = leftV;
                    maskU = leftMaskU;
                    maskV = leftMaskV;
                }
                if (spanStartX != spanEndX) {
                    spanLength = spanEndX - spanStartX;
                    pixelIndex = rowOffset + spanStartX;
                    for (spanIndex = 0; spanIndex < spanLength; spanIndex++) {
                        texel = texture[(texV & 0xff00) + (texU >> 8 & 0xff)];
                        maskFactor = mask[(maskV & 0xff00) + (maskU >> 8 & 0xff)];
                        outR = texel >> 16 & 0xff;
                        outG = texel >> 8 & 0xff;
                        outB = texel & 0xff;
                        outR *= maskFactor;
                        outG *= maskFactor;
                        outB *= maskFactor;
                        outR >>= 8;
                        outG >>= 8;
                        outB >>= 8;
                        if (outR > 255) {
                            outR = 255;
                        }
                        if (outG > 255) {
                            outG = 255;
                        }
                        if (outB > 255) {
                            outB = 255;
                        }
                        pixels[pixelIndex++] = (outR << 16) + (outG << 8) + outB;
                        texU += spanDu;
                        texV += spanDv;
                        maskU += spanMaskDu;
                        maskV += spanMaskDv;
                    }
                }
                rowOffset += stride;
                leftX += leftSlope;
                rightX += rightSlope;
                leftU += leftStepU;
                rightU += rightStepU;
                leftV += leftStepV;
                rightV += rightStepV;
                leftMaskU += leftMaskStepU;
                rightMaskU += rightMaskStepU;
                leftMaskV += leftMaskStepV;
                rightMaskV += rightMaskStepV;
            }
        }
    }

    // Alpha-blend a single pixel: (newColor * alpha + oldColor * (65535 - alpha)) >> 16
    private final void blendPixel(int[] pixels, int index, int r, int g, int b, int alpha) {
        // alpha is the new colour's weight on a scale where 65536 is whole; the line methods pass
        // 65536 minus a sub-pixel fraction and the fraction itself, so the two pixels of a step
        // share one full weight. Example: r 255 over an old red of 0 at alpha 32768 gives 127.
        int invAlpha = 65535 - alpha;
        int old = pixels[index];
        // For channels up to 255 and weights up to 65536 the products stay far below 2^31, so int
        // arithmetic suffices.
        int blendR = (r * alpha + (old >> 16 & 0xff) * invAlpha) >> 16;
        int blendG = (g * alpha + (old >> 8 & 0xff) * invAlpha) >> 16;
        int blendB = (b * alpha + (old & 0xff) * invAlpha) >> 16;
        pixels[index] = (blendR << 16) + (blendG << 8) + blendB;
    }

    // Additive blend of a single pixel: pixel = clamp(oldColor + blend(newColor, oldColor, alpha))
    private final void addPixel(int[] pixels, int index, int r, int g, int b, int alpha) {
        int invAlpha = 65535 - alpha;
        int old = pixels[index];
        int oldR = old >> 16 & 0xff;
        int oldG = old >> 8 & 0xff;
        int oldB = old & 0xff;
        // The amount added is the new colour blended toward the old one, so even alpha 0 adds
        // about the old channel again. Example: old red 50 with r 100 adds 99 at alpha 65535 and
        // 49 at alpha 0, giving 149 or 99.
        int addR = (r * alpha + oldR * invAlpha) >> 16;
        int addG = (g * alpha + oldG * invAlpha) >> 16;
        int addB = (b * alpha + oldB * invAlpha) >> 16;
        addR += oldR;
        addG += oldG;
        addB += oldB;
        // For channels 0 to 255 and alpha up to 65536 each sum stays within 0 to 510, inside the
        // 512-entry table, which caps it at 255.
        pixels[index] = (clampTable[addR] << 16) + (clampTable[addG] << 8) + clampTable[addB];
    }

    // Clipping helper: Y offset when moving X to a boundary (16.16 fixed)
    private final int clipOffsetY(long x, long slope, long boundary) {
        // Returns the 16.16 change in y as x moves from x to boundary along a line whose y changes
        // by slope per unit of x. The product is taken in long, so a 16.16 distance times a 16.16
        // slope cannot overflow before the shift. Example: x at -2 << 16, boundary 0 and slope
        // 32768 (0.5) give 65536, one pixel.
        return (int) (-((x - boundary) * slope) >> 16);
    }

    // Clipping helper: X offset when moving Y to a boundary (16.16 fixed)
    private final int clipOffsetX(long y, long slopeInverse, long boundary) {
        // This is clipOffsetY with the axes swapped; slopeInverse is the x change per unit of y.
        return (int) (-((y - boundary) * slopeInverse) >> 16);
    }

    // Clips a 16.16 line to the rectangle; stores the result in this.clip* and returns 1 if anything is left
    private final int clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        // The parameters shadow the fields x1 to y2, so clipping changes only these locals and the
        // clip fields. Coordinates and rectangle are all 16.16; a line with x1 equal to x2 skips
        // to the vertical case at the end, which also keeps the slope division from dividing by
        // zero.
        if (x2 != x1) {
            // y change per unit of x, used by clipOffsetY when an endpoint is moved onto the left
            // or right side.
            int slope = divFixed(y2 - y1, x2 - x1);
            // A horizontal line survives only strictly between top and bottom; its x values are
            // then clamped to the sides, and no slope is needed.
            if (y2 == y1) {
                // Horizontal line clipping
                if (y1 < bottom && y1 > top) {
                    if (x1 > right) {
                        x1 = right;
                    }
                    if (x1 < left) {
                        x1 = left;
                    }
                    if (x2 > right) {
                        x2 = right;
                    }
                    if (x2 < left) {
                        x2 = left;
                    }
                    clipX1 = x1;
                    clipY1 = y1;
                    clipX2 = x2;
                    clipY2 = y2;
                    return 1;
                }
                return 0;
            }
            // x change per unit of y, used by clipOffsetX when an endpoint is moved onto the top
            // or bottom; y2 differs from y1 here, so the division is defined.
            int slopeInv = divFixed(x2 - x1, y2 - y1);
            // Rejects the line at once when both endpoints lie beyond the same side, since no
            // point between them can be inside.
            if (x1 < left && x2 < left) {
                return 0;
            }
            if (x1 > right && x2 > right) {
                return 0;
            }
            if (y1 < top && y2 < top) {
                return 0;
            }
            if (y1 > bottom && y2 > bottom) {
                return 0;
            }
            // Slides the first endpoint along the line onto the left or right side, moving y1 by
            // the matching amount.
            if (x1 < left) {
                y1 += clipOffsetY(x1, slope, left);
                x1 = left;
            }
            if (x1 > right) {
                y1 += clipOffsetY(x1, slope, right);
                x1 = right;
            }
            // Moving an endpoint can push its y beyond the same side as the other one, so the
            // rejects are repeated before each further move.
            if (y1 < top && y2 < top) {
                return 0;
            }
            if (y1 > bottom && y2 > bottom) {
                return 0;
            }
            // Then slides the first endpoint onto the top or bottom side; this can move x1 again,
            // which the next check covers when both ends end up beyond one side.
            if (y1 < top) {
                x1 += clipOffsetX(y1, slopeInv, top);
                y1 = top;
            }
            if (y1 > bottom) {
                x1 += clipOffsetX(y1, slopeInv, bottom);
                y1 = bottom;
            }
            if (x1 < left && x2 < left) {
                return 0;
            }
            if (x1 > right && x2 > right) {
                return 0;
            }
            // The second endpoint goes through the same two moves, left or right first and then
            // top or bottom.
            if (x2 < left) {
                y2 += clipOffsetY(x2, slope, left);
                x2 = left;
            }
            if (x2 > right) {
                y2 += clipOffsetY(x2, slope, right);
                x2 = right;
            }
            // From here the checks include equality, so a line lying only along an edge of the
            // rectangle is rejected.
            if (y1 <= top && y2 <= top) {
                return 0;
            }
            if (y1 >= bottom && y2 >= bottom) {
                return 0;
            }
            if (y2 < top) {
                x2 += clipOffsetX(y2, slopeInv, top);
                y2 = top;
            }
            if (y2 > bottom) {
                x2 += clipOffsetX(y2, slopeInv, bottom);
                y2 = bottom;
            }
            if (x1 <= left && x2 <= left) {
                return 0;
            }
            if (x1 >= right && x2 >= right) {
                return 0;
            }
            // Stores the clipped line for the caller and reports that something is left.
            clipX1 = x1;
            clipY1 = y1;
            clipX2 = x2;
            clipY2 = y2;
            return 1;
        }
        // Vertical line clipping
        if (x1 < right && x1 > left) {
            // A vertical line reaches here only when strictly between left and right; each y is
            // clamped to top and bottom.
            if (y1 > bottom) {
                y1 = bottom;
            }
            if (y1 < top) {
                y1 = top;
            }
            if (y2 > bottom) {
                y2 = bottom;
            }
            if (y2 < top) {
                y2 = top;
            }
            clipX1 = x1;
            clipY1 = y1;
            clipX2 = x2;
            clipY2 = y2;
            return 1;
        }
        return 0;
    }

    // DDA line drawing with sub-pixel alpha blending
    public final void drawLine(int[] pixels, int stride, int x1, int y1, int x2, int y2, int color, int left, int top, int right, int bottom) {
        // Splits the colour once; the pixel helpers take the three channels separately.
        int r = color >> 16 & 0xff;
        int g = color >> 8 & 0xff;
        int b = color & 0xff;
        // The rectangle arrives in whole pixels and is shifted into 16.16 to match the endpoints.
        if (clipLine(x1, y1, x2, y2, left << 16, top << 16, right << 16, bottom << 16) == 0) {
            return;
        }
        int cx1 = clipX1;
        int cy1 = clipY1;
        int cx2 = clipX2;
        int cy2 = clipY2;
        // Keeps the line only when both clipped endpoints lie in columns 0 to 511 and rows 0 to
        // 255; any other result returns without drawing.
        if (cx1 >> 16 < 0) {
            return;
        }
        if (cx2 >> 16 < 0) {
            return;
        }
        if (cy1 >> 16 < 0) {
            return;
        }
        if (cy2 >> 16 < 0) {
            return;
        }
        if (cx1 >> 16 > 511) {
            return;
        }
        if (cx2 >> 16 > 511) {
            return;
        }
        if (cy1 >> 16 > 255) {
            return;
        }
        if (cy2 >> 16 > 255) {
            return;
        }
        // Both ends in one pixel: that pixel takes the colour unblended, and the stepping below is
        // skipped.
        if (cx1 >> 16 == cx2 >> 16 && cy1 >> 16 == cy2 >> 16) {
            pixels[(cy1 >> 16) * 512 + (cx1 >> 16)] = color;
            return;
        }
        // Swaps endpoints so cy1 is the smaller; dy is then never negative and only the x
        // direction needs a sign.
        if (cy1 > cy2) {
            int temp;
            temp = cy1;
            cy1 = cy2;
            cy2 = temp;
            temp = cx1;
            cx1 = cx2;
            cx2 = temp;
        }
        int dx = cx2 - cx1;
        int dy = cy2 - cy1;
        int steps;
        int stepX;
        int stepY;
        boolean xMajor;
        // xMajor is true when |dx| > dy, where x advances one whole pixel per step
        // and y advances by dy/|dx|. Otherwise y advances one pixel and x advances by dx/dy. dy is
        // nonzero there, because dx and dy both zero was caught as a single pixel.
        if (Math.abs(dx) > dy) {
            // x-major: steps is the number of whole columns between the ends, and stepY is the
            // 16.16 y change per column. Example: from column 10 to column 14 gives 4 steps,
            // covering columns 10 to 13; the end column is not drawn.
            steps = Math.abs((cx2 >> 16) - (cx1 >> 16));
            if (dx < 0) {
                stepX = -65536;
            } else {
                stepX = 65536;
            }
            stepY = divFixed(dy, Math.abs(dx));
            xMajor = true;
        } else {
            steps = Math.abs((cy2 >> 16) - (cy1 >> 16));
            stepX = divFixed(dx, dy);
            stepY = 65536;
            xMajor = false;
        }
        // Stepping starts at the clipped upper end, keeping its sub-pixel fraction.
        int curX = cx1;
        int curY = cy1;
        if (xMajor == true) {
            for (; steps > 0; steps--) {
                // The row index uses a fixed width of 512, while the second pixel of the pair is
                // reached by adding stride.
                int idx = (curY >> 16) * 512 + (curX >> 16);
                // The step is shared between the pixel in curY's row and the one below, weighted
                // by curY's fraction. Example: fraction 0x4000, a quarter, gives the upper pixel
                // alpha 49152 and the lower one 16384.
                blendPixel(pixels, idx, r, g, b, 65536 - (curY & 0xffff));
                blendPixel(pixels, idx + stride, r, g, b, curY & 0xffff);
                curX += stepX;
                curY += stepY;
            }
        }
        if (xMajor == false) {
            for (; steps > 0; steps--) {
                int idx = (curY >> 16) * 512 + (curX >> 16);
                // y-major: the same split runs across a pixel and its right neighbour, weighted by
                // curX's fraction, while curY advances one whole row per step.
                blendPixel(pixels, idx, r, g, b, 65536 - (curX & 0xffff));
                blendPixel(pixels, idx + 1, r, g, b, curX & 0xffff);
                curX += stepX;
                curY += stepY;
            }
            return;
        }
    }

    // DDA line drawing with additive blending (variant with different stride)
    public final void drawAdditiveLine(int[] pixels, int stride, int x1, int y1, int x2, int y2, int color, int left, int top, int right, int bottom) {
        int r = color >> 16 & 0xff;
        int g = color >> 8 & 0xff;
        int b = color & 0xff;
        // Clips as drawLine does but applies no column or row range check afterwards, so the clip
        // rectangle alone has to keep every write inside pixels, including the neighbour one row
        // below or one column right.
        if (clipLine(x1, y1, x2, y2, left << 16, top << 16, right << 16, bottom << 16) == 0) {
            return;
        }
        int cx1 = clipX1;
        int cy1 = clipY1;
        int cx2 = clipX2;
        int cy2 = clipY2;
        if (cx1 >> 16 == cx2 >> 16 && cy1 >> 16 == cy2 >> 16) {
            // Rows here are addressed with stride rather than a fixed 512, in this single-pixel
            // case and in both stepping loops.
            pixels[(cy1 >> 16) * stride + (cx1 >> 16)] = color;
            return;
        }
        if (cy1 > cy2) {
            int temp;
            temp = cy1;
            cy1 = cy2;
            cy2 = temp;
            temp = cx1;
            cx1 = cx2;
            cx2 = temp;
        }
        int dx = cx2 - cx1;
        int dy = cy2 - cy1;
        int steps;
        int stepX;
        int stepY;
        boolean xMajor;
        if (Math.abs(dx) > dy) {
            steps = Math.abs((cx2 >> 16) - (cx1 >> 16));
            if (dx < 0) {
                stepX = -65536;
            } else {
                stepX = 65536;
            }
            stepY = divFixed(dy, Math.abs(dx));
            xMajor = true;
        } else {
            steps = Math.abs((cy2 >> 16) - (cy1 >> 16));
            stepX = divFixed(dx, dy);
            stepY = 65536;
            xMajor = false;
        }
        int curX = cx1;
        int curY = cy1;
        if (xMajor == true) {
            for (; steps > 0; steps--) {
                int idx = (curY >> 16) * stride + (curX >> 16);
                // Both pixels of a step are added to rather than mixed, through addPixel, with the
                // same fraction weights as drawLine.
                addPixel(pixels, idx, r, g, b, 65536 - (curY & 0xffff));
                addPixel(pixels, idx + stride, r, g, b, curY & 0xffff);
                curX += stepX;
                curY += stepY;
            }
        }
        if (xMajor == false) {
            for (; steps > 0; steps--) {
                int idx = (curY >> 16) * stride + (curX >> 16);
                addPixel(pixels, idx, r, g, b, 65536 - (curX & 0xffff));
                addPixel(pixels, idx + 1, r, g, b, curX & 0xffff);
                curX += stepX;
                curY += stepY;
            }
            return;
        }
    }

    // Thick line: blends a filled square around each step along the line
    public final void drawThickLine(int[] pixels, int stride, int x1, int y1, int x2, int y2, int color, int thickness, int minX, int minY, int maxX, int maxY) {
        int r = color >> 16 & 0xff;
        int g = color >> 8 & 0xff;
        int b = color & 0xff;
        // Shrinks the clip rectangle by thickness on every side, so the square drawn around each
        // step stays within minX to maxX and minY to maxY. Example: thickness 2 with minX 0 and
        // maxX 100 clips the line to x 2 to 98.
        if (clipLine(x1, y1, x2, y2, (minX + thickness) << 16, (minY + thickness) << 16, (maxX - thickness) << 16, (maxY - thickness) << 16) == 0) {
            return;
        }
        int cx1 = clipX1;
        int cy1 = clipY1;
        int cx2 = clipX2;
        int cy2 = clipY2;
        // Both ends in one pixel: only that pixel is set, without the square.
        if (cx1 >> 16 == cx2 >> 16 && cy1 >> 16 == cy2 >> 16) {
            pixels[(cy1 >> 16) * 512 + (cx1 >> 16)] = color;
            return;
        }
        if (cy1 > cy2) {
            int temp;
            temp = cy1;
            cy1 = cy2;
            cy2 = temp;
            temp = cx1;
            cx1 = cx2;
            cx2 = temp;
        }
        int dx = cx2 - cx1;
        int dy = cy2 - cy1;
        int steps;
        int stepX;
        int stepY;
        boolean xMajor;
        if (Math.abs(dx) > dy) {
            steps = Math.abs((cx2 >> 16) - (cx1 >> 16));
            if (dx < 0) {
                stepX = -65536;
            } else {
                stepX = 65536;
            }
            stepY = divFixed(dy, Math.abs(dx));
            xMajor = true;
        } else {
            steps = Math.abs((cy2 >> 16) - (cy1 >> 16));
            stepX = divFixed(dx, dy);
            stepY = 65536;
            xMajor = false;
        }
        int curX = cx1;
        int curY = cy1;
        if (xMajor == true) {
            for (; steps > 0; steps--) {
                int idx = (curY >> 16) * 512 + (curX >> 16);
                // Covers offsets -thickness to thickness - 1 in each direction, a square 2 *
                // thickness pixels wide that is not centred on the line's pixel: thickness 2
                // paints columns idx - 2 to idx + 1. A thickness of 0 paints nothing.
                for (int offsetY = -thickness; offsetY < thickness; offsetY++) {
                    for (int offsetX = -thickness; offsetX < thickness; offsetX++) {
                        // Alpha 65535 leaves no weight for the old pixel, so each channel becomes
                        // r * 65535 >> 16, one below the colour for channels from 1 up; squares
                        // from neighbouring steps overlap and repaint the same value.
                        blendPixel(pixels, idx + offsetX + offsetY * 512, r, g, b, 65535);
                    }
                }
                curX += stepX;
                curY += stepY;
            }
        }
        if (xMajor == false) {
            for (; steps > 0; steps--) {
                // Same square per step; here curY advances one whole row and curX moves by the
                // 16.16 slope.
                int idx = (curY >> 16) * 512 + (curX >> 16);
                for (int offsetY = -thickness; offsetY < thickness; offsetY++) {
                    for (int offsetX = -thickness; offsetX < thickness; offsetX++) {
                        blendPixel(pixels, idx + offsetX + offsetY * 512, r, g, b, 65535);
                    }
                }
                curX += stepX;
                curY += stepY;
            }
            return;
        }
    }
}
