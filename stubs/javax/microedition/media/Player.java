// Stand-in for MMAPI's javax.microedition.media.Player (ef = realize, eg = prefetch): keeps MIDP's states and
// loop count and plays nothing (no sound device here).
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public class Player {
    private static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

    private int state = UNREALIZED;
    private int loopCount = 1;
    private final VolumeControl volume = new VolumeControl();

    Player() {
    }

    /** realize. */
    public void ef() throws MediaException {
        open();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    /** prefetch (realizing first if needed). */
    public void eg() throws MediaException {
        ef();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        eg();
        state = STARTED;
    }

    public void stop() throws MediaException {
        open();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    /** -1 loops without end; 0 is not allowed; not while started or closed. */
    public void setLoopCount(int count) {
        open();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    /** The VolumeControl by its short or full name, else null; not before realize or after close. */
    public Object getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is " + (state == CLOSED ? "closed" : "unrealized"));
        }
        return type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl") ? volume : null;
    }

    private void open() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }
}
