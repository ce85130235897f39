// Stand-in for the phone runtime's font (MIDP javax.microedition.lcdui.Font semantics), drawn with a font this
// machine has that covers Chinese (WenQuanYi Micro Hei from Debian's fonts-wqy-microhei; else the logical Dialog font).
package com.app.platform.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    private static java.awt.Font typeface;

    final java.awt.Font awt;
    private final java.awt.FontMetrics metrics;

    /** face: SYSTEM 0 / MONOSPACE 32 / PROPORTIONAL 64 (one typeface serves all); style: PLAIN 0, BOLD 1, ITALIC 2; size: SMALL 8, MEDIUM 0, LARGE 16. */
    protected Font(int face, int style, int size) {
        init();
        awt = typeface.deriveFont(style & 3, size == 8 ? 12f : size == 16 ? 16f : 14f);
        metrics = MEASURE.getFontMetrics(awt);
    }

    /** Picks the machine's typeface; runs once. */
    public static void init() {
        if (typeface == null) {
            java.awt.Font wqy = new java.awt.Font("WenQuanYi Micro Hei", java.awt.Font.PLAIN, 1);
            typeface = wqy.getFamily().equals("WenQuanYi Micro Hei") ? wqy : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 1);
        }
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(face, style, size);
    }

    /** Line height: ascent + descent + leading (SMALL is 15 px with WenQuanYi Micro Hei). */
    public int getHeight() {
        return metrics.getHeight();
    }

    public int charWidth(char ch) {
        return metrics.charWidth(ch);
    }

    protected int stringWidth(String str) {
        return metrics.stringWidth(str);
    }

    int ascent() {
        return metrics.getAscent();
    }
}
