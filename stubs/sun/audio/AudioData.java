/*
 * Stand-in for the JDK class sun.audio.AudioData, which was removed from the JDK.
 * It holds only what AudioStreamPlayer uses: the sound bytes, kept by reference
 * (the player keeps writing into the array while it plays).
 */
package sun.audio;

public class AudioData {
    byte[] buffer;

    public AudioData(byte[] buffer) {
        this.buffer = buffer;
    }
}
