// Stand-in for MMAPI's javax.microedition.media.Manager: this machine has no sound device, so every player plays nothing.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
    /** A player for the stream, in UNREALIZED state; the stream is never read. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return new Player();
    }
}
