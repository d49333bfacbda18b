/*
 * Fills triangles into a packed pixel array with a per-pixel depth test, in one flat color or
 * sampled from a 256x256 texture, using 16.16 fixed-point arithmetic. Each method sorts its three
 * vertices by screen row and computes per-row steps along the long edge v1–v3 and along the short
 * edges. It also computes one per-pixel step across spans, taken from the triangle's width at v2's
 * row. It then walks the upper part (v1 to v2) and the lower part (v2 to v3), filling one
 * horizontal span per row. All working values live in public fields shared by both methods, and
 * each call writes them before reading them.
 */
import java.applet.Applet;

public class TexturedTriangleRasterizer extends Applet {
    /**
     * Per-vertex texture coordinates. The lookup treats them as 8.8 fixed point, with bits 8 to 15
     * selecting the texel.
     */
    public int texU1;
    public int texV1;
    public int texU2;
    public int texV2;
    public int texU3;
    public int texV3;
    /**
     * Vertex depths, compared directly against zBuffer entries; a smaller value counts as nearer.
     */
    public int depth1;
    public int depth2;
    public int depth3;
    public int rowIndex;
    public int spanLength;
    public int spanStep;
    public int rowOffset;
    public Vertex tempVertex;
    /**
     * Current x of the two active edges in 16.16. edgeXLeft follows a short edge and edgeXRight
     * follows the long edge, so either one may be leftmost on screen.
     */
    public int edgeXLeft;
    public int edgeXRight;
    public int spanStart;
    public int spanEnd;
    public int pixelIndex;
    public int spanDepth;
    public int edgeXStep;
    /**
     * The "Long" steps advance per row along v1–v3 for the whole triangle. The "Short" steps
     * follow v1–v2, then are recomputed for v2–v3.
     */
    public int edgeXLongStep;
    public int depthStepShort;
    public int depthStepLong;
    /**
     * Per-pixel steps across a span, computed once and used for every row of the triangle.
     */
    public int depthStepX;
    public int y1;
    public int y2;
    public int y3;
    public int x1;
    public int x2;
    public int x3;
    public int row1;
    public int row2;
    public int row3;
    public int uStepShort;
    public int uStepLong;
    public int vStepShort;
    public int vStepLong;
    public int uPerPixel;
    public int vPerPixel;
    public int leftU;
    public int rightU;
    public int leftV;
    public int rightV;
    public int leftDepth;
    public int rightDepth;
    /**
     * Signed horizontal distance in 16.16 from the long edge to v2 at v2's row. It is zero when v2
     * lies on the long edge.
     */
    public int denominator;
    public int spanU;
    public int spanV;

    // 16.16 fixed-point division
    private final int divideFixed(int a, int b) {
        return (int)(((long)a << 16) / b);
    }

    // 16.16 fixed-point multiplication
    private final int multiplyFixed(int a, int b) {
        return (int)((long)a * b >> 16);
    }

    /**
     * posX and posY are read as 16.16 screen coordinates. Rows row1 through row3-1 are filled, and
     * each pixel index is row times rowStride plus column, shared by pixels and zBuffer.
     */
    public final void rasterizeFlatTriangle(int pixels[], int zBuffer[], int rowStride, Vertex v1, Vertex v2, Vertex v3, int color) {
        // sort the vertices by screen row, top to bottom
        if((int)v1.posY >> 16 > (int)v3.posY >> 16) {
            tempVertex = v3;
            v3 = v1;
            v1 = tempVertex;
        }
        if((int)v2.posY >> 16 > (int)v3.posY >> 16) {
            tempVertex = v2;
            v2 = v3;
            v3 = tempVertex;
        }
        if((int)v1.posY >> 16 > (int)v2.posY >> 16) {
            tempVertex = v1;
            v1 = v2;
            v2 = tempVertex;
        }
        x1 = (int)v1.posX;
        x2 = (int)v2.posX;
        x3 = (int)v3.posX;
        y1 = (int)v1.posY;
        y2 = (int)v2.posY;
        y3 = (int)v3.posY;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        depth1 = (int)v1.posZ;
        depth2 = (int)v2.posZ;
        depth3 = (int)v3.posZ;
        // A zero-height triangle draws nothing. This check also guarantees y3 > y1, so the
        // divisions below never divide by zero.
        if(row1 == row3) {
            return;
        }
        edgeXLongStep = divideFixed(x3 - x1, y3 - y1);
        depthStepLong = divideFixed(depth3 - depth1, y3 - y1);
        // Example: v1 at (0,0), v3 at (10,10), v2 at (8,4). edgeXLongStep is 1.0, so denominator =
        // 8 - 4 = 4 pixels. depthStepX is then v2's depth minus the long edge's depth at row 4,
        // divided by 4.
        denominator = (x2 - x1) - multiplyFixed(edgeXLongStep, y2 - y1);
        // When v2 sits on the long edge the spans have no width, so the gradient is set to zero
        // rather than divided by zero.
        if(denominator != 0) {
            depthStepX = divideFixed((depth2 - depth1) - multiplyFixed(depthStepLong, y2 - y1), denominator);
        } else {
            depthStepX = 0;
        }
        rightDepth = leftDepth = depth1;
        edgeXRight = edgeXLeft = x1;
        // Distinct rows imply y2 > y1, which keeps the short-edge divisions defined.
        if(row1 != row2) {
            edgeXStep = divideFixed(x2 - x1, y2 - y1);
            depthStepShort = divideFixed(depth2 - depth1, y2 - y1);
            rowOffset = row1 * rowStride;
            for(rowIndex = row1; rowIndex < row2; rowIndex++) {
                // The span starts at whichever edge has the smaller x and takes its depth, because
                // depthStepX is applied moving rightward.
                if(edgeXLeft > edgeXRight) {
                    spanStart = edgeXRight >> 16;
                    spanEnd = edgeXLeft >> 16;
                    spanDepth = rightDepth;
                } else {
                    spanStart = edgeXLeft >> 16;
                    spanEnd = edgeXRight >> 16;
                    spanDepth = leftDepth;
                }
                // The span covers spanStart up to but not including spanEnd; equal columns draw
                // nothing.
                if(spanStart != spanEnd) {
                    spanLength = spanEnd - spanStart;
                    // Indices are not bounds-checked, so every covered row and column must lie
                    // inside both arrays, or an ArrayIndexOutOfBoundsException is thrown.
                    pixelIndex = spanStart + rowOffset;
                    for(spanStep = 0; spanStep < spanLength; spanStep++) {
                        // Only strictly nearer depths win. A stored 100 against 80 draws and
                        // stores 80, while a stored 80 against 80 leaves the pixel unchanged.
                        if(zBuffer[pixelIndex] > spanDepth) {
                            pixels[pixelIndex] = color;
                            zBuffer[pixelIndex] = spanDepth;
                        }
                        pixelIndex++;
                        spanDepth += depthStepX;
                    }
                }
                rowOffset += rowStride;
                edgeXLeft += edgeXStep;
                edgeXRight += edgeXLongStep;
                leftDepth += depthStepShort;
                rightDepth += depthStepLong;
            }
        } else {
            // With v1 and v2 on the same row the upper part is empty, and the short edge begins at
            // v2.
            edgeXLeft = x2;
            leftDepth = depth2;
        }
        if(row2 != row3) {
            edgeXStep = divideFixed(x3 - x2, y3 - y2);
            depthStepShort = divideFixed(depth3 - depth2, y3 - y2);
            // The short edge restarts exactly at v2. The long edge keeps the x and depth it
            // accumulated over the upper part.
            edgeXLeft = x2;
            leftDepth = depth2;
            rowOffset = row2 * rowStride;
            for(rowIndex = row2; rowIndex < row3; rowIndex++) {
                if(edgeXLeft > edgeXRight) {
                    spanStart = edgeXRight >> 16;
                    spanEnd = edgeXLeft >> 16;
                    spanDepth = rightDepth;
                } else {
                    spanStart = edgeXLeft >> 16;
                    spanEnd = edgeXRight >> 16;
                    spanDepth = leftDepth;
                }
                if(spanStart != spanEnd) {
                    spanLength = spanEnd - spanStart;
                    pixelIndex = spanStart + rowOffset;
                    for(spanStep = 0; spanStep < spanLength; spanStep++) {
                        if(zBuffer[pixelIndex] > spanDepth) {
                            pixels[pixelIndex] = color;
                            zBuffer[pixelIndex] = spanDepth;
                        }
                        pixelIndex++;
                        spanDepth += depthStepX;
                    }
                }
                rowOffset += rowStride;
                edgeXLeft += edgeXStep;
                edgeXRight += edgeXLongStep;
                leftDepth += depthStepShort;
                rightDepth += depthStepLong;
            }
        }
    }

    /**
     * Follows the same walk as the flat version, but also interpolates U and V along the edges and
     * across spans. The lookup index reaches at most 0xff00 + 0xff = 65535, so the texture needs
     * 65536 entries.
     */
    public final void rasterizeTexturedTriangle(int pixels[], int zBuffer[], int rowStride, Vertex v1, Vertex v2, Vertex v3, int texture[]) {
        // sort the vertices by screen row, top to bottom
        if((int)v1.posY >> 16 > (int)v3.posY >> 16) {
            tempVertex = v3;
            v3 = v1;
            v1 = tempVertex;
        }
        if((int)v2.posY >> 16 > (int)v3.posY >> 16) {
            tempVertex = v2;
            v2 = v3;
            v3 = tempVertex;
        }
        if((int)v1.posY >> 16 > (int)v2.posY >> 16) {
            tempVertex = v1;
            v1 = v2;
            v2 = tempVertex;
        }
        x1 = (int)v1.posX;
        x2 = (int)v2.posX;
        x3 = (int)v3.posX;
        y1 = (int)v1.posY;
        y2 = (int)v2.posY;
        y3 = (int)v3.posY;
        depth1 = (int)v1.posZ;
        depth2 = (int)v2.posZ;
        depth3 = (int)v3.posZ;
        row1 = y1 >> 16;
        row2 = y2 >> 16;
        row3 = y3 >> 16;
        texU1 = v1.texU;
        texV1 = v1.texV;
        texU2 = v2.texU;
        texV2 = v2.texV;
        texU3 = v3.texU;
        texV3 = v3.texV;
        // Returning here also guarantees y3 > y1 for the divisions that follow.
        if(row1 == row3) {
            return;
        }
        edgeXLongStep = divideFixed(x3 - x1, y3 - y1);
        uStepLong = divideFixed(texU3 - texU1, y3 - y1);
        vStepLong = divideFixed(texV3 - texV1, y3 - y1);
        depthStepLong = divideFixed(depth3 - depth1, y3 - y1);
        denominator = (x2 - x1) - multiplyFixed(edgeXLongStep, y2 - y1);
        if(denominator != 0) {
            uPerPixel = divideFixed((texU2 - texU1) - multiplyFixed(uStepLong, y2 - y1), denominator);
            vPerPixel = divideFixed((texV2 - texV1) - multiplyFixed(vStepLong, y2 - y1), denominator);
            depthStepX = divideFixed((depth2 - depth1) - multiplyFixed(depthStepLong, y2 - y1), denominator);
        } else {
            uPerPixel = 0;
            vPerPixel = 0;
            depthStepX = 0;
        }
        // Both edges begin at v1, carrying its texture coordinates and depth.
        rightU = leftU = texU1;
        rightV = leftV = texV1;
        edgeXRight = edgeXLeft = x1;
        rightDepth = leftDepth = depth1;
        if(row1 != row2) {
            edgeXStep = divideFixed(x2 - x1, y2 - y1);
            uStepShort = divideFixed(texU2 - texU1, y2 - y1);
            vStepShort = divideFixed(texV2 - texV1, y2 - y1);
            depthStepShort = divideFixed(depth2 - depth1, y2 - y1);
            rowOffset = row1 * rowStride;
            for(rowIndex = row1; rowIndex < row2; rowIndex++) {
                // The starting U, V and depth all come from the same edge that supplies spanStart,
                // so the per-pixel steps run left to right.
                if(edgeXLeft > edgeXRight) {
                    spanStart = edgeXRight >> 16;
                    spanEnd = edgeXLeft >> 16;
                    spanU = rightU;
                    spanV = rightV;
                    spanDepth = rightDepth;
                } else {
                    spanStart = edgeXLeft >> 16;
                    spanEnd = edgeXRight >> 16;
                    spanU = leftU;
                    spanV = leftV;
                    spanDepth = leftDepth;
                }
                if(spanStart != spanEnd) {
                    spanLength = spanEnd - spanStart;
                    pixelIndex = spanStart + rowOffset;
                    for(spanStep = 0; spanStep < spanLength; spanStep++) {
                        if(zBuffer[pixelIndex] > spanDepth) {
                            // 256x256 texture: row from V, column from U
                            pixels[pixelIndex] = texture[(spanV & 0xff00) + (spanU >> 8 & 0xff)];
                            zBuffer[pixelIndex] = spanDepth;
                        }
                        pixelIndex++;
                        spanU += uPerPixel;
                        spanV += vPerPixel;
                        spanDepth += depthStepX;
                    }
                }
                rowOffset += rowStride;
                edgeXLeft += edgeXStep;
                edgeXRight += edgeXLongStep;
                leftU += uStepShort;
                rightU += uStepLong;
                leftV += vStepShort;
                rightV += vStepLong;
                leftDepth += depthStepShort;
                rightDepth += depthStepLong;
            }
        } else {
            // The upper part is empty, so the short edge starts at v2 with v2's coordinates.
            edgeXLeft = x2;
            leftU = texU2;
            leftV = texV2;
            leftDepth = depth2;
        }
        if(row2 != row3) {
            edgeXStep = divideFixed(x3 - x2, y3 - y2);
            uStepShort = divideFixed(texU3 - texU2, y3 - y2);
            vStepShort = divideFixed(texV3 - texV2, y3 - y2);
            depthStepShort = divideFixed(depth3 - depth2, y3 - y2);
            // The lower short edge restarts at v2's exact values. rightU, rightV and rightDepth
            // carry over from the upper part.
            edgeXLeft = x2;
            leftU = texU2;
            leftV = texV2;
            leftDepth = depth2;
            rowOffset = row2 * rowStride;
            for(rowIndex = row2; rowIndex < row3; rowIndex++) {
                if(edgeXLeft > edgeXRight) {
                    spanStart = edgeXRight >> 16;
                    spanEnd = edgeXLeft >> 16;
                    spanU = rightU;
                    spanV = rightV;
                    spanDepth = rightDepth;
                } else {
                    spanStart = edgeXLeft >> 16;
                    spanEnd = edgeXRight >> 16;
                    spanU = leftU;
                    spanV = leftV;
                    spanDepth = leftDepth;
                }
                if(spanStart != spanEnd) {
                    spanLength = spanEnd - spanStart;
                    pixelIndex = spanStart + rowOffset;
                    for(spanStep = 0; spanStep < spanLength; spanStep++) {
                        if(zBuffer[pixelIndex] > spanDepth) {
                            // Example: spanU 0x1280 and spanV 0x0540 give column 0x12 and row
                            // offset 0x0500, so the index is 0x0512. Bits above 15 are masked off,
                            // so coordinates wrap every 256 texels.
                            pixels[pixelIndex] = texture[(spanV & 0xff00) + (spanU >> 8 & 0xff)];
                            zBuffer[pixelIndex] = spanDepth;
                        }
                        pixelIndex++;
                        spanU += uPerPixel;
                        spanV += vPerPixel;
                        spanDepth += depthStepX;
                    }
                }
                rowOffset += rowStride;
                edgeXLeft += edgeXStep;
                edgeXRight += edgeXLongStep;
                leftU += uStepShort;
                rightU += uStepLong;
                leftV += vStepShort;
                rightV += vStepLong;
                leftDepth += depthStepShort;
                rightDepth += depthStepLong;
            }
        }
    }
}
