import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import org.junit.Test;

/**
 * The music path as AudioPlaybackTask runs it: AudioStreamPlayer.open starts Mp3Decoder, which
 * hands every frame to the player's ring of mu-law bytes. The test files are mono MPEG-2 Layer III
 * at 16 kHz and 8 kbps from lame, 86 frames each: tone.mp3 (a sweep and a tone) has long blocks
 * only, clicks.mp3 (noise bursts) has all four block types.
 */
public class Mp3DecoderTest {

    /** Opens a test file the way AudioPlaybackTask does and waits for the decoder to end. */
    static AudioStreamPlayer play(String name) throws Exception {
        PlayerApplet player = new PlayerApplet();
        AudioStreamPlayer streamer = new AudioStreamPlayer(player, null);
        player.player = streamer;
        streamer.open(Mp3DecoderTest.class.getResourceAsStream(name));
        streamer.decoder.join(30000);
        streamer.requestStop();
        return streamer;
    }

    /** JLayer's decode of the file, rescaled from its full scale of 32700 to 32768. */
    static short[] reference(String name) throws Exception {
        Bitstream in = new Bitstream(Mp3DecoderTest.class.getResourceAsStream(name));
        Decoder decoder = new Decoder();
        short[] samples = new short[0];
        for (Header header; (header = in.readFrame()) != null; in.closeFrame()) {
            SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, in);
            int n = samples.length;
            samples = Arrays.copyOf(samples, n + frame.getBufferLength());
            for (int i = 0; i < frame.getBufferLength(); i++)
                samples[n + i] = (short) Math.round(frame.getBuffer()[i] * 32768f / 32700);
        }
        return samples;
    }

    /**
     * The farthest any reference sample lies outside the range of samples that the byte the
     * player wrote in its place stands for.
     */
    static int maxError(String name) throws Exception {
        AudioStreamPlayer streamer = play(name);
        short[] reference = reference(name);
        assertEquals(reference.length / 576, streamer.writtenFrames);
        int[] low = new int[256];
        int[] high = new int[256];
        Arrays.fill(low, 32768);
        Arrays.fill(high, -32768);
        for (int v = -32767; v <= 32767; v++) {
            int b = AudioStreamPlayer.sampleToByte[v + 32767] & 255;
            low[b] = Math.min(low[b], v);
            high[b] = Math.max(high[b], v);
        }
        int max = 0;
        for (int i = 0; i < reference.length; i++) {
            int b = streamer.output[i] & 255;
            max = Math.max(max, Math.max(low[b] - reference[i], reference[i] - high[b]));
        }
        return max;
    }

    @Test
    public void decodesLikeTheReference() throws Exception {
        assertEquals(0, maxError("/tone.mp3"), 2);
    }

    @Test
    public void decodesShortBlocksLikeTheReference() throws Exception {
        assertEquals(0, maxError("/clicks.mp3"), 2);
    }

    /** mixed.mp3 is clicks.mp3 with the mixed-block flag set on its 15 short-block granules. */
    @Test
    public void decodesMixedBlocksToTheEnd() throws Exception {
        assertEquals(86, play("/mixed.mp3").writtenFrames);
    }

    @Test
    public void refusesStereo() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        AudioStreamPlayer streamer;
        try {
            streamer = play("/stereo.mp3");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Stereo not supported"));
        assertEquals(0, streamer.writtenFrames);
    }
}
