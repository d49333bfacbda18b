/*
 * Loads an audio entry from an archive at baseUrl and plays it on a schedule measured from
 * startTime. loadMusic has to run first and blocks until the streamer has buffered enough frames.
 * run then starts playback about five seconds after startTime and stops it 209.5 seconds later.
 * state and error record progress and failure.
 */
import java.io.InputStream;

public class AudioPlaybackTask
implements Runnable
{
	public String baseUrl;
	public InputStream audioStream;
	public PlayerApplet player;
	public AudioStreamPlayer streamer;
	public long startTime;
	public int state;
	public Throwable error;
	/**
	 * Moves both start and stop earlier; with 70, playback starts 4930 ms and stops 214430 ms
	 * after startTime.
	 */
	public int leadMillis = 70;

	public AudioPlaybackTask()
	{
		state = 0;
	}

	public final void loadMusic()
	{
		try
		{
			player = new PlayerApplet();
			streamer = new AudioStreamPlayer(player, null);
			player.player = streamer;
			audioStream = (new WadInputStream(baseUrl)).openEntry("audio/cayenne.mp3");
			streamer.open(audioStream);
			while(streamer.writtenFrames < 490) 
				Thread.sleep(100L);
		}
		catch(Exception exception)
		{
			handleError(exception);
		}
	}

	public final synchronized void run()
	{
		long startOffset = 5000L;
		state = 1;
		try
		{
			// Wait for the start offset, play, then stop once the track time has passed
			while(System.currentTimeMillis() - startTime + leadMillis < startOffset)
				Thread.sleep(50L);

			streamer.startPlayback();
			for(long stopOffset = (startOffset + 209500L) - leadMillis; System.currentTimeMillis() - startTime < stopOffset;)
				Thread.sleep(500L);

			stopPlayback();
			state = 0;
		}
		catch(Exception exception)
		{
			handleError(exception);
		}
	}

	public final void stopPlayback()
	{
		if(streamer != null)
		{
			streamer.requestStop();
			// Cleared so a second call does nothing.
			streamer = null;
		}
	}

	private final void handleError(Throwable throwable)
	{
		state = 3;
		error = throwable;
		throwable.printStackTrace();
	}
}
