import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects (GameScreen.audio): play(id) plays "/u/<id>.mid" once while sound is on
 * (ResourceLoader.soundMode); a missing file or player error is skipped, like the music.
 */
public final class Audio {
	public void play(int id) {
		if (ResourceLoader.soundMode != 0) {
			try {
				InputStream stream = MIDPHelper.b("/u/".getClass(), "/u/" + id + ".mid");
				Player player = Manager.createPlayer(stream, "audio/midi");
				player.start();
			}
			catch (Exception ex) {}
		}
	}
}
