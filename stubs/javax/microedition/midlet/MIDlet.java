// Stand-in for the phone runtime's MIDlet base class (MIDP javax.microedition.midlet.MIDlet, with this
// runtime's member names): ad = startApp, ae = pauseApp, b = destroyApp, eF = notifyDestroyed, eG = notifyPaused.
package javax.microedition.midlet;

import java.io.IOException;

public abstract class MIDlet {
    /** Host side, set by the windowed launcher: what the application manager does once the MIDlet reports itself destroyed. */
    public static Runnable onDestroyed;

    /** startApp: called by the application manager to start (or resume) the MIDlet. */
    public abstract void ad() throws IOException;

    /** pauseApp. */
    public abstract void ae();

    /** destroyApp(unconditional). */
    public abstract void b(boolean unconditional);

    /** notifyDestroyed: the MIDlet has ended; the application manager ends it (the launcher closes its window). */
    public final void eF() {
        if (onDestroyed != null) {
            onDestroyed.run();
        }
    }

    /** notifyPaused: the MIDlet has paused itself; the launcher has no resume, so nothing follows. */
    public final void eG() {
    }
}
