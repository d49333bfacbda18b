/*
 * Stand-in for the JDK class sun.audio.ContinuousAudioDataStream, which was removed from the
 * JDK: an InputStream that loops over the bytes of an AudioData forever.
 */
package sun.audio;

import java.io.InputStream;

public class ContinuousAudioDataStream extends InputStream {
    private final byte[] buffer;
    private int position;

    public ContinuousAudioDataStream(AudioData data) {
        buffer = data.buffer;
    }

    public int read() {
        int value = buffer[position] & 0xff;
        position = (position + 1) % buffer.length;
        return value;
    }

    public int read(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = buffer[position];
            position = (position + 1) % buffer.length;
        }
        return len;
    }
}
