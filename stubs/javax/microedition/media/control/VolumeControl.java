// Stand-in for MMAPI's javax.microedition.media.control.VolumeControl: keeps the level (0-100) and mute state; nothing sounds.
package javax.microedition.media.control;

public class VolumeControl {
    private int level = 100;
    private boolean muted;

    /** Sets the level, clamped to 0-100, and returns the level set. */
    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }
}
