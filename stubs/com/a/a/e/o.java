// Stand-in for the phone runtime's Graphics under its own name (MIDP javax.microedition.lcdui.Graphics): the
// Painter a Canvas paints with, adding the names PayCanvas calls (a = drawString / setFont, f = fillTriangle,
// g = drawRect; h is Painter's fillRect).
package com.a.a.e;

import com.app.platform.ui.Painter;
import java.awt.image.BufferedImage;

public class o extends Painter {
    o(BufferedImage screen) {
        super(screen);
    }

    /** drawString. */
    public void a(String str, int x, int y, int anchor) {
        drawString(str, x, y, anchor);
    }

    /** setFont. */
    public void a(l font) {
        setFont(font);
    }

    /** fillTriangle. */
    public void f(int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** drawRect. */
    public void g(int x, int y, int width, int height) {
        drawRect(x, y, width, height);
    }
}
