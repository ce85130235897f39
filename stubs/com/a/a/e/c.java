// Stand-in for the phone runtime's Canvas (MIDP javax.microedition.lcdui.Canvas) on a 360x640 full screen:
// a = paint, r/s = keyPressed/keyReleased, c/d = pointerPressed/pointerReleased, R = getGameAction,
// cd = repaint, ce = serviceRepaints, m = setFullScreenMode.
package com.a.a.e;

public abstract class c extends k {
    /** paint: draws the whole screen. */
    public abstract void a(o g);

    /** keyPressed. */
    public void r(int keyCode) {
    }

    /** keyReleased. */
    public void s(int keyCode) {
    }

    /** pointerPressed. */
    public void c(int x, int y) {
    }

    /** pointerReleased. */
    public void d(int x, int y) {
    }

    /** getGameAction: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 for the arrows/centre (-1..-5) and '2' '4' '6' '8' '5'; else 0. */
    public int R(int keyCode) {
        switch (keyCode) {
            case -1: case '2': return 1;
            case -3: case '4': return 2;
            case -4: case '6': return 5;
            case -2: case '8': return 6;
            case -5: case '5': return 8;
            default: return 0;
        }
    }

    /** repaint: asks for a paint while this canvas is shown. */
    public final void cd() {
        j.repaint(this);
    }

    /** serviceRepaints: paints now if a paint is pending for this shown canvas. */
    public final void ce() {
        j.service(this);
    }

    /** setFullScreenMode: the canvas always has the whole screen here. */
    public void m(boolean fullScreen) {
    }

    public int getWidth() {
        return 360;
    }

    public int getHeight() {
        return 640;
    }
}
