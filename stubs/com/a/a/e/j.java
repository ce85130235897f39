// Stand-in for the phone runtime's Display (MIDP javax.microedition.lcdui.Display): a = getDisplay,
// b = setCurrent. It keeps the 360x640 screen the current canvas paints into; the launcher shows that screen.
package com.a.a.e;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;

public class j {
    private static j display;

    private final BufferedImage screen = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
    private k current;
    private boolean pending;

    /** getDisplay: the one display of this phone. */
    public static synchronized j a(MIDlet midlet) {
        if (display == null) {
            display = new j();
        }
        return display;
    }

    /** setCurrent: shows d (painted at the next service); null leaves the current one shown. */
    public synchronized void b(k d) {
        if (d != null) {
            current = d;
            pending = true;
        }
    }

    public synchronized k getCurrent() {
        return current;
    }

    /** Host side (the launcher): paints the current canvas if a paint is pending, and returns the screen. */
    public synchronized BufferedImage screen() {
        if (pending && current instanceof c) {
            pending = false;
            ((c) current).a(new o(screen));
        }
        return screen;
    }

    static void repaint(c canvas) {
        j d = display;
        if (d != null) {
            synchronized (d) {
                if (d.current == canvas) {
                    d.pending = true;
                }
            }
        }
    }

    static void service(c canvas) {
        j d = display;
        if (d != null && d.getCurrent() == canvas) {
            d.screen();
        }
    }
}
