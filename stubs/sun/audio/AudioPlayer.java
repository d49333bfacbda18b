/*
 * Stand-in for the JDK class sun.audio.AudioPlayer, which was removed from the JDK.
 * AudioPlayer.player plays 8000 Hz mu-law mono streams through javax.sound.sampled, each on a
 * thread of its own, converted to 16-bit PCM where the line refuses mu-law. A machine without a
 * sound line gets none: the stream is then consumed at 8000 bytes a second.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
    public static final AudioPlayer player = new AudioPlayer();

    private static final float RATE = 8000f;
    private static final int CHUNK = 400; // 50 ms

    private final Map<InputStream, Thread> playing = new ConcurrentHashMap<>();

    public synchronized void start(InputStream in) {
        Thread thread = new Thread(() -> play(in), "AudioPlayer");
        thread.setDaemon(true);
        playing.put(in, thread);
        thread.start();
    }

    public synchronized void stop(InputStream in) {
        Thread thread = playing.remove(in);
        if (thread != null) thread.interrupt();
    }

    private void play(InputStream in) {
        SourceDataLine line = openLine(new AudioFormat(AudioFormat.Encoding.ULAW, RATE, 8, 1, 1, RATE, false));
        boolean pcm = false;
        if (line == null) {
            line = openLine(new AudioFormat(RATE, 16, 1, true, false));
            pcm = true;
        }
        byte[] chunk = new byte[CHUNK];
        byte[] wide = new byte[CHUNK * 2];
        long begin = System.currentTimeMillis();
        long bytes = 0;
        try {
            // stop removes the stream; the interrupt alone is lost inside SourceDataLine.write
            while (playing.get(in) == Thread.currentThread()) {
                int n = in.read(chunk, 0, CHUNK);
                if (n < 0) break;
                if (line == null) {
                    bytes += n;
                    long due = begin + bytes * 1000 / (long) RATE;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                } else if (pcm) {
                    for (int i = 0; i < n; i++) {
                        int s = ulawToLinear(chunk[i]);
                        wide[2 * i] = (byte) s;
                        wide[2 * i + 1] = (byte) (s >> 8);
                    }
                    line.write(wide, 0, 2 * n);
                } else {
                    line.write(chunk, 0, n);
                }
            }
        } catch (Exception e) {
            // interrupted by stop, or the stream ended
        } finally {
            if (line != null) {
                line.stop();
                line.close();
            }
        }
    }

    private static SourceDataLine openLine(AudioFormat format) {
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            return line;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** G.711 mu-law byte to a 16-bit sample. */
    static int ulawToLinear(byte b) {
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
