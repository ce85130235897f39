// Stand-in for the phone runtime's Font under its own name (MIDP javax.microedition.lcdui.Font): the
// com.app.platform.ui.Font, adding the names PayCanvas calls (i = getFont, S = stringWidth, c = charWidth).
package com.a.a.e;

import com.app.platform.ui.Font;

public class l extends Font {
    private l(int face, int style, int size) {
        super(face, style, size);
    }

    /** getFont(face, style, size). */
    public static l i(int face, int style, int size) {
        return new l(face, style, size);
    }

    /** stringWidth. */
    public int S(String str) {
        return stringWidth(str);
    }

    /** charWidth. */
    public int c(char ch) {
        return charWidth(ch);
    }
}
