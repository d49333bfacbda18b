/*
 * Decodes a stream into a ring of one-byte samples and plays that ring continuously through the
 * sun.audio player, pacing the writer against a wall-clock estimate of playback. The static
 * tables, built once when the class loads, turn each signed 16-bit sample into one output byte.
 * open passes the stream to the decoder and then starts this thread, which every 100 ms recomputes
 * playedFrames and wakes a writer blocked in waitForBuffer. waitForBuffer claims the next frame
 * slot, and fillBuffer copies convertBuffer into it. requestStop ends the polling loop, after
 * which the decoder and the player are stopped.
 */
import java.io.InputStream;

import sun.audio.AudioData;
import sun.audio.AudioPlayer;
import sun.audio.ContinuousAudioDataStream;

public class AudioStreamPlayer extends Thread {

  /**
   * These are static, so the most recently built player sets them for every instance; the second
   * constructor raises frameSize to 576, which gives frameMillis 72.
   */
  public static int   frameSize;
  public static int   frameMillis;
  public static byte  sampleToByte[];

  public int   writtenFrames;
  public int   playedFrames;
  public int   frameCount = 1000;

  public long  startTime, elapsedTime;

  public short subbandSamples[][][] = new short[18][32][2];
  public short convertBuffer[][]    = new short[18][32];
  public byte  output[];

  public AudioData         audioData;
  public ContinuousAudioDataStream  audioStream;
  public AudioPlayer       audioPlayer = null;
  public Mp3Decoder        decoder;

  public boolean           stopRequested = false;

  public static       byte segmentTable[];

  public static void initializeTables()
  {
    byte msb, lsb;
    byte code;
    int  i = 0, j = 1;
    int  k = 32767;
    int  v;
    int  sign;

    // For j from 1 to 255, segmentTable[j] is the position of the highest set bit of j, so
    // segmentTable[5] is 2; segmentTable[0] stays 0.
    segmentTable = new byte[256];
    segmentTable[0] = 0;

    for ( msb = 0; msb < 8; msb++ )
      for ( int n = 0; n < (1 << msb); n++, j++ )
        segmentTable[j] = msb;

    sampleToByte = new byte[65536];

    // Fills indices 0 to 32767 as k runs from 32767 down to 0; for k 1000 the segment is
    // segmentTable[7] = 2, the four bits below it are (1000 >>> 5) & 15 = 15, and the code is 127
    // - 47 = 80.
    while ( k >= 0 )
    {
      v = k;
      sign = (v < 0) ? -1 : 1;
      if ( sign == -1 ) v = -v;
      msb = segmentTable[v >>> 7 & 255];
      lsb = (byte) (v >>> (msb + 3) & 15);
      code = (byte) (127 - sign * ((msb << 4) | lsb));
      if ( code == 0 ) code = 2;
      sampleToByte[i++] = code;
      --k;
    }

    k = -1;

    // Fills the next 32767 entries as k runs from -1 down to -32767; for k -1000 this gives -47 -
    // 255 = -302, which narrows to the byte -46.
    while ( k > -32768 )
    {
      v = k;
      sign = (v < 0) ? -1 : 1;
      if ( sign == -1 ) v = -v;
      msb = segmentTable[v >>> 7 & 255];
      lsb = (byte) (v >>> (msb + 3) & 15);
      code = (byte) (sign * ((msb << 4) | lsb) - 255);
      if ( code > 0 ) code = (byte) -code;
      if ( code == 0 ) code = -1;
      sampleToByte[i++] = code;
      --k;
    }

  }

  public AudioStreamPlayer ( PlayerApplet applet )
  {
    frameSize = 288;
    frameMillis = frameSize / 8;

    writtenFrames = playedFrames = 0;
    startTime = elapsedTime = 0;

    decoder = new Mp3Decoder ( applet );

    output = new byte[frameCount * frameSize];

  }

  public AudioStreamPlayer ( PlayerApplet applet, cayenne c )
  {
    this ( applet );

    applet.log ( "Downmixed input" );

    frameCount = 1000;
    frameSize = 576;
    frameMillis = frameSize / 8;

    output = new byte[frameCount * frameSize];
  }

  public final void open ( InputStream in )
  {
    decoder.decodeStream ( in );
    start();
  }

  /**
   * Blocks while the writer is frameCount / 2 or more frames ahead of the estimated playback
   * position, which run updates and then signals; an interrupt only leads to a recheck of the
   * condition.
   */
  public final synchronized void waitForBuffer ( int frameIndex )
  {
    int            offset;

    while ( writtenFrames >= (playedFrames + frameCount / 2) )
    {
      try
      {
        wait();
      }
      catch ( InterruptedException e )
      {
      }
    }

    // With frameSize 288, writtenFrames 1003 wraps to slot 3, which is offset 864.
    offset = (writtenFrames++ % frameCount) * frameSize;

    fillBuffer ( offset );

  }

  public final void startPlayback()
  {
    if ( audioPlayer == null )
    {
      synchronized ( this )
      {
        audioPlayer = AudioPlayer.player;
        AudioData data = new AudioData ( output );
        audioStream = new ContinuousAudioDataStream ( data );
        audioPlayer.start ( audioStream );
        // run only starts advancing playedFrames once startTime is nonzero.
        startTime = System.currentTimeMillis();
      }
    }
  }

  public final void requestStop()
  {
    stopRequested = true;
  }

  public final void run()
  {
    try
    {
      audioData = new AudioData ( output );
      audioStream = new ContinuousAudioDataStream ( audioData );
      while ( !stopRequested )
      {
        Thread.sleep ( 100 );

        if ( startTime > 0 )
        {
          elapsedTime = System.currentTimeMillis() - startTime;
          // The playback position is estimated from wall time: 3600 ms with frameMillis 36 gives
          // frame 100.
          playedFrames =  (int) elapsedTime / frameMillis;
        }

        synchronized ( this )
        {
          if ( writtenFrames < (playedFrames + frameCount / 2) )
          {
            notify();
          }
        }

      }

      decoder.stop();

      if ( audioPlayer != null ) {
        audioPlayer.stop(audioStream);
      }

      audioPlayer = null;
      decoder = null;
      System.gc();

    }
    catch ( InterruptedException e )
    {
    }
    // Vi har blivit stoppade
    catch ( ThreadDeath e )
    {
      decoder.stop();
      if ( audioPlayer != null ) audioPlayer.stop ( audioStream );
      audioPlayer = null;

      decoder.stop();
      decoder = null;
      System.gc();
    }
  }

  public final synchronized void fillBuffer ( int offset )
  {
    for ( int i = 0; i < 18; ++i)
      for ( int j = 0; j < 32; ++j )
        output[offset++] = sampleToByte[convertBuffer[i][j] + 32767];
  }

  static { initializeTables(); }
}
