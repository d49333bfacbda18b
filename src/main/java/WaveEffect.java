/*
 * Turns the frame in pixels into a noisy, jittered grayscale image with a dark band sweeping down
 * it. animate reads pixels, writes gray levels into buffer, darkens the band rows there, then
 * clamps to 0..255 and writes gray RGB back, so pixels is both input and output. computeSize runs
 * in the constructor to fill width, height and pixelCount from size.
 */
import java.awt.Dimension;

/**
 * Grayscale noise effect with a moving dark band.
 */

public class WaveEffect implements PixelFilter {

  public int[] pixels;
  public int[] buffer;
  public int pixelCount;
  public int height;
  public int width;
  public double phase;
  public int waveSize;
  public int amplitude;
  public double speed;
  public Dimension size;
  public double maxShiftX;
  public double maxNoise;

  public WaveEffect(int[] pixels, Dimension size) {
    // Copied, so later changes to the caller's Dimension do not alter the effect.
    this.size = new Dimension(size);
    computeSize();
    this.pixels = pixels;
    phase = 0.0D;
    waveSize = 30;
    amplitude = 128;
    speed = 1000.0D;
    maxShiftX = 5.0D;
    maxNoise = 10.0D;
  }

  public final void setSpeed(int speed) {
    this.speed = speed;
  }

  public final void animate(double timeElapsed) {
    int noiseRange = (int)this.maxNoise;

    for(int y = 0; y < this.height; ++y) {
      int rowStart = y * this.width;
      // Each row gets a random horizontal jitter within about ±maxShiftX / 2.
      int shift = (int)((0.5D - Math.random()) * this.maxShiftX);
      int noise = (int)(this.maxNoise * (0.5D - Math.random()));
      int noiseStep = (int)(this.maxNoise * Math.random() * 10.0D);
      if (rowStart + this.width + shift > this.pixelCount) { // overflow screen
        shift = (int)(shift - this.maxShiftX);
      }
      else if (rowStart + shift < 0) { // underflow screen
        shift = (int)(shift + this.maxShiftX);
      }

      // shifted grayscale copy of the row with added noise
      for(int x = 0; x < this.width; ++x) {
        if (x + shift < this.width && x + shift >= 0) {
          int color = this.pixels[rowStart + x + shift];
          int red = color >> 16 & 255;
          int green = color >> 8 & 255;
          int blue = color & 255;
          // The weights add up to 256, so >> 8 gives a weighted average; white (255, 255, 255)
          // stays 255.
          int gray = (red * 54 + green * 183 + blue * 19) >> 8;
          noise = (noise + noiseStep) % noiseRange;
          this.buffer[rowStart + x] = noise + gray;
        }
        else {
          this.buffer[rowStart + x] = 0;
        }
      }
    }

    // darken a band of rows that moves over the screen
    int bandTop = (int)(this.phase + this.speed * timeElapsed) % (this.height + this.waveSize * 2);
    bandTop -= this.waveSize;
    int halfBand = this.waveSize / 2;
    int from = bandTop;
    int to = bandTop + this.waveSize;
    if (from < 0) {
      from = 0;
    }
    else if (to > this.height) {
      to = this.height;
    }

    if (to - from > 0) {
      for(int y = from; y < to; ++y) {
        int rowStart = y * this.width;
        int offset = y - bandTop;
        int darken;
        // Triangular profile, 0 at the band edges and amplitude at the middle; with waveSize 30,
        // an offset of 5 darkens by 5 / 15 * 128 = 42.
        if (offset <= halfBand) {
          darken = (int)(offset / (double)halfBand * this.amplitude);
        }
        else {
          darken = (int)((1.0D - (double)(offset - halfBand) / halfBand) * this.amplitude);
        }

        for(int x = 0; x < this.width; ++x) {
          this.buffer[rowStart + x] -= darken;
        }
      }
    }

    for(int i = 0; i < this.pixelCount; ++i) {
      int value = this.buffer[i];
      if (value > 255) {
        value = 255;
      }
      else if (value < 0) {
        value = 0;
      }
      // The clamped value is copied into all three channels to give gray.
      this.pixels[i] = value | value << 8 | value << 16;
    }
  }

  private final void computeSize() {
    this.height = this.size.height;
    this.width = this.size.width;
    this.pixelCount = this.width * this.height;
  }
}
