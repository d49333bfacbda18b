/**
 * Draws a rectangular sprite of packed RGB int pixels onto a larger int surface array at a
 * position, with several ways of combining sprite and surface pixels; some methods read each
 * sprite pixel's top byte as alpha. Every drawing method first calls setClip, which trims the
 * sprite rectangle to the surface and stores the source and destination start offsets in shared
 * fields. It then calls checkClip, which stops the draw when nothing is visible or a size is
 * missing. The loops then walk clipHeight rows of clipWidth pixels, stepping the source by width
 * and the surface by surfaceWidth per row. setSurfaceSize must be given non-zero sizes before any
 * draw writes anything, and setAlpha fills the lookup table used by the two constant-alpha blends.
 */
public class SpriteBlitter
{

    /**
     * Leaves data null and width and height zero, so every draw stops at checkClip with the
     * zero-width message until data, width and height are assigned through the public fields.
     */
    public SpriteBlitter()
    {
        transparentColor = 0;
        width = 0;
        height = 0;
        x = 0;
        y = 0;
        surfaceWidth = 0;
        surfaceHeight = 0;
        hasTransparentColor = false;
    }

    /**
     * Keeps a reference to the given array rather than a copy, so tint and the caller's own writes
     * act on the same pixels. tint reads imageWidth * imageHeight entries, and the draws read rows
     * with stride imageWidth.
     */
    public SpriteBlitter(int imageWidth, int imageHeight, int pixels[])
    {
        transparentColor = 0;
        width = imageWidth;
        height = imageHeight;
        data = pixels;
        x = 0;
        y = 0;
        surfaceWidth = 0;
        surfaceHeight = 0;
        hasTransparentColor = false;
    }

    public final void setTransparentColor(int color)
    {
        // Nothing here turns the key off again; only writing hasTransparentColor directly does.
        // Draws compare color with the low 24 bits of each sprite pixel, so a key with bits set
        // above 0xffffff matches no pixel.
        hasTransparentColor = true;
        transparentColor = color;
    }

    public final void setPosition(int xCoord, int yCoord)
    {
        // The position is the sprite's top-left corner in surface pixels and may be negative or
        // past the surface edge; setClip trims it on the next draw.
        x = xCoord;
        y = yCoord;
    }

    public final void setSurfaceSize(int width, int height)
    {
        // surfaceWidth is also the row stride of every dest array passed to the draw methods. With
        // either size zero, setClip yields an empty clip or checkClip rejects it, so no draw
        // writes.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public final void tint(double r, double g, double b)
    {
        // Scales the three colour channels of every sprite pixel in place, truncating and clamping
        // to 0..255, with no clipping and no colour-key test. Keyed pixels are tinted too and may
        // then stop matching the key. The rebuilt pixel has a zero top byte, so later per-pixel
        // alpha reads give 0. Example: 0x806040 with factors 1.5, 1.0, 0.5 gives 192, 96, 32, that
        // is 0xC06020.
        int total = width * height;
        for(int index = 0; index < total; index++)
        {
            int pixel = data[index];
            int newR = (pixel >> 16) & 0xff;
            int newG = (pixel >> 8) & 0xff;
            int newB = pixel & 0xff;
            newR = (int)(newR * r);
            newG = (int)(newG * g);
            newB = (int)(newB * b);
            // Negative factors give negative products, clamped to 0 here; factors above 1 can
            // exceed 255, clamped below.
            if(newR < 0)
                newR = 0;
            if(newG < 0)
                newG = 0;
            if(newB < 0)
                newB = 0;
            if(newR > 255)
                newR = 255;
            if(newG > 255)
                newG = 255;
            if(newB > 255)
                newB = 255;
            data[index] = (newR << 16) + (newG << 8) + newB;
        }

    }

    // Clips the sprite rectangle against the surface and computes the start offsets
    private final void setClip()
    {
        // Starts from the full sprite and trims left and top first, because those cuts also move
        // srcOffset into the source. Example: a 10x8 sprite at (-3, -2) on a 100x50 surface gets
        // srcOffset 3 + 2 * 10 = 23, clipWidth 7, clipHeight 6 and destOffset 0.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        srcOffset = 0;
        if(clipX < 0)
        {
            srcOffset += -clipX;
            clipWidth = width + clipX;
            clipX = 0;
        }
        if(clipY < 0)
        {
            srcOffset += -clipY * width;
            clipHeight = height + clipY;
            clipY = 0;
        }
        // Right and bottom cuts shrink only the size: a 10-wide sprite at x = 95 on a 100-wide
        // surface gets clipWidth 5. A sprite wholly past any edge ends with a zero or negative
        // size, which checkClip rejects.
        if(clipX + clipWidth >= surfaceWidth)
            clipWidth = surfaceWidth - clipX;
        if(clipY + clipHeight >= surfaceHeight)
            clipHeight = surfaceHeight - clipY;
        // Row-major index of the first visible surface pixel; (95, 1) on a 100-wide surface gives
        // 195.
        destOffset = clipY * surfaceWidth + clipX;
    }

    public final boolean checkClip()
    {
        // Reads the clip fields left by the most recent setClip, so called alone it reports on the
        // last draw's clip. The zero-size sprite and missing-surface cases print a message; an
        // empty clip returns false silently.
        if(width == 0)
        {
            System.out.println("zero image width");
            return false;
        }
        if(height == 0)
        {
            System.out.println("zero image height");
            return false;
        }
        if(clipWidth <= 0 || clipHeight <= 0)
            return false;
        if(surfaceWidth == 0 || surfaceHeight == 0)
        {
            System.out.println("no surface dimension specified");
            return false;
        } else
        {
            return true;
        }
    }

    // First half of the table scales by alpha, second half by (255 - alpha)
    public final void setAlpha(int alpha)
    {
        // i is declared outside the loop because it ends at 256 and then offsets the second half.
        // Example with alpha 128: entry 200 is 25600 >> 8 = 100 and entry 256 + 200 is 127 * 200
        // >> 8 = 99, so source 200 over dest 200 gives 199. For alpha in 0..255 the two halves
        // never sum past 254.
        int i;
        for(i = 0; i < 256; i++)
            alphaTable[i] = (i * alpha) >> 8;

        for(int j = 0; j < 256; j++)
            alphaTable[i + j] = ((255 - alpha) * j) >> 8;

    }

    public final void blit(int dest[])
    {
        setClip();
        if(!checkClip())
            return;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        // Without a key each visible row is one bulk copy, top byte included, from stride width in
        // the source to stride surfaceWidth in dest.
        if(!hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                System.arraycopy(data, srcIndex, dest, destIndex, clipWidth);
                srcIndex += width;
                destIndex += surfaceWidth;
            }

        }
        // With a key, pixels whose low 24 bits equal transparentColor leave dest untouched and the
        // others are copied whole, top byte included.
        if(hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    if((pixel & 0xffffff) != transparentColor)
                        dest[destIndex] = pixel;
                    srcIndex++;
                    destIndex++;
                }

                // After a row, both indexes skip the clipped-off remainder of their rows so the
                // next row starts aligned.
                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
    }

    public final void blendAdd(int dest[])
    {
        setClip();
        if(!checkClip())
            return;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        // Adds each sprite channel to the surface channel and clamps at 255, so black sprite
        // pixels leave the colour unchanged; written pixels have a zero top byte. Example:
        // 0xC08040 onto 0x60A010 gives 255, 255, 80, that is 0xFFFF50.
        if(!hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = dest[destIndex];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    pixel = data[srcIndex];
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    if(r > 255)
                        r = 255;
                    if(g > 255)
                        g = 255;
                    if(b > 255)
                        b = 255;
                    dest[destIndex] = (r << 16) + (g << 8) + b;
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        // Keyed pixels are skipped, but both indexes still advance so source and dest stay in
        // step.
        if(hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    if((pixel & 0xffffff) != transparentColor)
                    {
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        pixel = dest[destIndex];
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += pixel & 0xff;
                        if(r > 255)
                            r = 255;
                        if(g > 255)
                            g = 255;
                        if(b > 255)
                            b = 255;
                        dest[destIndex] = (r << 16) + (g << 8) + b;
                    }
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
    }

    /**
     * Mixes each sprite pixel into dest by the alpha in its top byte: (src*a + dst*(255 - a)) >>
     * 8. At a = 255 a white pixel gives 254, and no channel can exceed 254, so the shifted
     * channels never overlap. Written pixels have a zero top byte.
     */
    public final void blendPerPixelAlpha(int dest[])
    {
        setClip();
        if(!checkClip())
            return;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        if(!hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    // Alpha 0 still rewrites dest with each channel cut by the >> 8: dest 200
                    // becomes 200 * 255 >> 8 = 199.
                    int alpha = (data[srcIndex] >> 24) & 0xff;
                    // >> binds tighter than &, so this is the same red channel as the
                    // parenthesised form used elsewhere.
                    int r = data[srcIndex] >> 16 & 0xff;
                    int g = data[srcIndex] >> 8 & 0xff;
                    int b = data[srcIndex] & 0xff;
                    r *= alpha;
                    g *= alpha;
                    b *= alpha;
                    int destR = dest[destIndex] >> 16 & 0xff;
                    int destG = dest[destIndex] >> 8 & 0xff;
                    int destB = dest[destIndex] & 0xff;
                    r += destR * (255 - alpha);
                    g += destG * (255 - alpha);
                    b += destB * (255 - alpha);
                    r >>= 8;
                    g >>= 8;
                    b >>= 8;
                    r <<= 16;
                    g <<= 8;
                    dest[destIndex] = r + g + b;
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        if(hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    int alpha = (data[srcIndex] >> 24) & 0xff;
                    // The key test ignores the top byte, so a keyed colour is skipped whatever its
                    // alpha.
                    if((pixel & 0xffffff) != transparentColor)
                    {
                        int r = data[srcIndex] >> 16 & 0xff;
                        int g = data[srcIndex] >> 8 & 0xff;
                        int b = data[srcIndex] & 0xff;
                        r *= alpha;
                        g *= alpha;
                        b *= alpha;
                        int destR = dest[destIndex] >> 16 & 0xff;
                        int destG = dest[destIndex] >> 8 & 0xff;
                        int destB = dest[destIndex] & 0xff;
                        r += destR * (255 - alpha);
                        g += destG * (255 - alpha);
                        b += destB * (255 - alpha);
                        r >>= 8;
                        g >>= 8;
                        b >>= 8;
                        r <<= 16;
                        g <<= 8;
                        dest[destIndex] = r + g + b;
                    }
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
    }

    public final void blendWithAlpha(int pixels[], int alpha)
    {
        setClip();
        if(!checkClip())
            return;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        // The table is rebuilt only after the clip check passes, so a draw that shows nothing
        // leaves alphaTable as it was. pixels is the surface, with stride surfaceWidth.
        setAlpha(alpha);
        if(!hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    // Each output channel is two lookups added, with no multiply per pixel: the
                    // source value as index, and the dest value offset by 256. Alpha 255 gives 254
                    // for a white source; alpha 0 gives 254 for a white dest.
                    int r = alphaTable[(pixel >> 16) & 0xff];
                    int g = alphaTable[(pixel >> 8) & 0xff];
                    int b = alphaTable[pixel & 0xff];
                    pixel = pixels[destIndex];
                    r += alphaTable[((pixel >> 16) & 0xff) + 256];
                    g += alphaTable[((pixel >> 8) & 0xff) + 256];
                    b += alphaTable[(pixel & 0xff) + 256];
                    pixels[destIndex] = (r << 16) + (g << 8) + b;
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        if(hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    if((pixel & 0xffffff) != transparentColor)
                    {
                        int r = alphaTable[(pixel >> 16) & 0xff];
                        int g = alphaTable[(pixel >> 8) & 0xff];
                        int b = alphaTable[pixel & 0xff];
                        pixel = pixels[destIndex];
                        r += alphaTable[((pixel >> 16) & 0xff) + 256];
                        g += alphaTable[((pixel >> 8) & 0xff) + 256];
                        b += alphaTable[(pixel & 0xff) + 256];
                        pixels[destIndex] = (r << 16) + (g << 8) + b;
                    }
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
    }

    /**
     * Adds the sprite onto dest, resized by the two factors and centred on its unscaled
     * rectangle, clamping each channel at 255. x, y, width and height change during the call and
     * are put back on both exits, so any new return must restore them too.
     */
    public final void drawScaled(int dest[], double scaleX, double scaleY)
    {
        // Example: a 40-wide sprite at x = 100 with scaleX 0.5 becomes 20 wide at x = 110; with
        // scaleX 2 it becomes 80 wide at x = 80. The casts truncate, so a factor small enough to
        // give width or height 0 makes checkClip print its zero-size message.
        int savedX = x;
        int savedY = y;
        int savedHeight = height;
        int savedWidth = width;
        height = (int)(height * scaleY);
        width = (int)(width * scaleX);
        x += (savedWidth - width) / 2;
        y += (savedHeight - height) / 2;
        // setClip sees the scaled size and shifted position, so the clip rectangle and destOffset
        // are in scaled surface pixels; the loops find source pixels from the fixed-point counters
        // rather than from srcOffset.
        setClip();
        if(!checkClip())
        {
            x = savedX;
            y = savedY;
            width = savedWidth;
            height = savedHeight;
            return;
        }
        // 16.16 fixed-point steps through the source image
        int stepX = (int)(65536D * (1.0D / scaleX));
        // Example: scaleX 0.5 gives stepX 131072, two source pixels per surface pixel, and scaleX
        // 2 gives 32768, each source pixel drawn twice; fracX >> 16 is the source column.
        int stepY = (int)(65536D * (1.0D / scaleY));
        int startFracX = 0;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        // When clipping cut columns off the left, startFracX holds the horizontal start. Each hidden
        // surface column moves the source on by stepX, and startFracY does the same for hidden rows.
        if(x < 0)
            startFracX = -x * stepX;
        // Example: y = -3 with stepY 32768 gives startFracY 98304, so the first visible row reads
        // source row 1.
        int startFracY = 0;
        if(y < 0)
            startFracY = -y * stepY;
        if(!hasTransparentColor)
        {
            int fracY = startFracY;
            for(int row = 0; row < clipHeight; row++)
            {
                int fracX = startFracX;
                // Source rows keep the unscaled stride savedWidth, because width holds the scaled
                // size while the loops run.
                int rowStart = (fracY >> 16) * savedWidth;
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = dest[destIndex];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    pixel = data[rowStart + (fracX >> 16)];
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    if(r > 255)
                        r = 255;
                    if(g > 255)
                        g = 255;
                    if(b > 255)
                        b = 255;
                    dest[destIndex] = (r << 16) + (g << 8) + b;
                    fracX += stepX;
                    destIndex++;
                }

                fracY += stepY;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        // Keyed source pixels are skipped; fracX and destIndex still advance so later columns stay
        // aligned.
        if(hasTransparentColor)
        {
            int fracY = startFracY;
            for(int row = 0; row < clipHeight; row++)
            {
                int fracX = startFracX;
                int rowStart = (fracY >> 16) * savedWidth;
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[rowStart + (fracX >> 16)];
                    if((pixel & 0xffffff) != transparentColor)
                    {
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        pixel = dest[destIndex];
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += pixel & 0xff;
                        if(r > 255)
                            r = 255;
                        if(g > 255)
                            g = 255;
                        if(b > 255)
                            b = 255;
                        dest[destIndex] = (r << 16) + (g << 8) + b;
                    }
                    fracX += stepX;
                    destIndex++;
                }

                fracY += stepY;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        x = savedX;
        y = savedY;
        height = savedHeight;
        width = savedWidth;
    }

    public final void blendTranslucent(int dest[], int alpha)
    {
        setClip();
        if(!checkClip())
            return;
        int srcIndex = srcOffset;
        int destIndex = destOffset;
        // Two stages per pixel: the sprite colour is first mixed with dest by the pixel's own
        // top-byte alpha, and that mix is then blended with the original dest by the call's alpha
        // through alphaTable.
        setAlpha(alpha);
        if(!hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    int pixelAlpha = (pixel >> 24) & 0xff;
                    // The weights sum to 256, so the >> 8 below keeps each mix within 0..255, a
                    // valid first-half index: at pixelAlpha 255 white over white gives (65025 +
                    // 255) >> 8 = 255, and at 0 the mix is the dest value exactly.
                    int destWeight = 256 - pixelAlpha;
                    pixel = dest[destIndex];
                    int mixR = (data[srcIndex] >> 16) & 0xff;
                    int mixG = (data[srcIndex] >> 8) & 0xff;
                    int mixB = data[srcIndex] & 0xff;
                    mixR *= pixelAlpha;
                    mixG *= pixelAlpha;
                    mixB *= pixelAlpha;
                    int destR = (pixel >> 16) & 0xff;
                    int destG = (pixel >> 8) & 0xff;
                    int destB = pixel & 0xff;
                    destR *= destWeight;
                    destG *= destWeight;
                    destB *= destWeight;
                    mixR += destR;
                    mixG += destG;
                    mixB += destB;
                    mixR >>= 8;
                    mixG >>= 8;
                    mixB >>= 8;
                    // Example: source 200 with pixelAlpha 128 over dest 100 mixes to (25600 +
                    // 12800) >> 8 = 150; with call alpha 128 the result is 75 + 49 = 124.
                    int r = alphaTable[mixR];
                    int g = alphaTable[mixG];
                    int b = alphaTable[mixB];
                    // pixel still holds the dest value read above, so this term is the unmixed
                    // surface colour.
                    r += alphaTable[((pixel >> 16) & 0xff) + 256];
                    g += alphaTable[((pixel >> 8) & 0xff) + 256];
                    b += alphaTable[(pixel & 0xff) + 256];
                    dest[destIndex] = (r << 16) + (g << 8) + b;
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
        if(hasTransparentColor)
        {
            for(int row = 0; row < clipHeight; row++)
            {
                for(int col = 0; col < clipWidth; col++)
                {
                    int pixel = data[srcIndex];
                    int pixelAlpha = (pixel >> 24) & 0xff;
                    // Alpha is read before the key test but used only for pixels that pass it.
                    if((pixel & 0xffffff) != transparentColor)
                    {
                        int destWeight = 256 - pixelAlpha;
                        pixel = dest[destIndex];
                        int mixR = (data[srcIndex] >> 16) & 0xff;
                        int mixG = (data[srcIndex] >> 8) & 0xff;
                        int mixB = data[srcIndex] & 0xff;
                        mixR *= pixelAlpha;
                        mixG *= pixelAlpha;
                        mixB *= pixelAlpha;
                        int destR = (pixel >> 16) & 0xff;
                        int destG = (pixel >> 8) & 0xff;
                        int destB = pixel & 0xff;
                        destR *= destWeight;
                        destG *= destWeight;
                        destB *= destWeight;
                        mixR += destR;
                        mixG += destG;
                        mixB += destB;
                        mixR >>= 8;
                        mixG >>= 8;
                        mixB >>= 8;
                        int r = alphaTable[mixR];
                        int g = alphaTable[mixG];
                        int b = alphaTable[mixB];
                        r += alphaTable[((pixel >> 16) & 0xff) + 256];
                        g += alphaTable[((pixel >> 8) & 0xff) + 256];
                        b += alphaTable[(pixel & 0xff) + 256];
                        dest[destIndex] = (r << 16) + (g << 8) + b;
                    }
                    srcIndex++;
                    destIndex++;
                }

                srcIndex += width - clipWidth;
                destIndex += surfaceWidth - clipWidth;
            }

        }
    }

    /**
     * Row-major sprite pixels, index row * width + column, with colour in the low 24 bits and a
     * top byte that blendPerPixelAlpha and blendTranslucent read as alpha.
     */
    public int[] data;
    /**
     * Sprite width and source row stride in every draw; drawScaled changes it for the call and
     * strides by the saved unscaled value.
     */
    public int width;
    public int height;
    public int x;
    public int y;
    /**
     * Compared with each pixel's low 24 bits only while hasTransparentColor is true.
     */
    public int transparentColor;
    public boolean hasTransparentColor;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * clipX through destOffset are outputs of setClip, rewritten at the start of every draw and
     * read by checkClip and the draw loops.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int srcOffset;
    public int destOffset;
    /**
     * Filled by setAlpha; blendWithAlpha and blendTranslucent call setAlpha themselves, so the
     * table holds the alpha of the last such draw that got past checkClip.
     */
    public int[] alphaTable = new int[512];

}
