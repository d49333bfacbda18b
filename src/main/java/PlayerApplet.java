/*
 * Holds an audio player reference and logs messages to standard output.
 */
import java.awt.Dimension;

public class PlayerApplet
{
	public AudioStreamPlayer player;

	static {
		new Dimension(400, 260);
	}
	
	public final void log(String message) {
		System.out.println(message);
	}

	public PlayerApplet() {
	}
}
