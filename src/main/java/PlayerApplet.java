import java.awt.Dimension;
import java.util.Hashtable;

public class PlayerApplet
{
	public AudioStreamPlayer player;

	static {
		new Dimension(400, 260);
	}
	
	public final void log(String s) {
		System.out.println(s);
	}

	public PlayerApplet() {
		final String ss[] = {"mp3URL", "downmix", "autostart"};
		Hashtable hash = new Hashtable();
	}
}
