/*
 * Plays a frame-based sprite animation. Each frame is drawn from parts cut out of one shared
 * image, and each part can be flipped. A sequence lists frame ids, and every draw call renders the
 * current frame and then advances one step, wrapping at the sequence's end, so the animation speed
 * equals the draw rate. The horizontal bounds of the frame last drawn are kept for getLeft and
 * getRight. tickEvery counts completed passes through the sequence.
 */
import com.app.platform.ui.Image;
import com.app.platform.ui.Painter;

public final class SpriteAnimator {
    /**
     * Passes through the sequence counted by tickEvery; setSequence resets it.
     */
    private int tickCount;
    private short frameIndex;
    private short offsetX;
    private short offsetY;
    public short animIndex;
    public boolean paused;
    /**
     * Holds -6 and 6 until the first draw, then takes the current frame's bounds.
     */
    private short boundLeft;
    private short boundRight;
    /**
     * Kept as a field, so a part whose flip flag is outside 0 to 3 reuses the previous part's
     * mode.
     */
    private int flipMode;
    private Image image;
    private short[][] sourceRects;
    private short[][][] frames;
    private short[][] sequences;

    public SpriteAnimator(final Image image, final short[][] sourceRects, final short[][][] frames, final short[][] sequences) {
        frameIndex = 0;
        offsetX = 0;
        offsetY = 0;
        animIndex = 0;
        boundLeft = -6;
        boundRight = 6;
        this.image = image;
        this.sourceRects = sourceRects;
        this.frames = frames;
        this.sequences = sequences;
    }

    /**
     * The copy shares the image and all data arrays with the source but starts fresh: sequence 0,
     * frame 0, not paused.
     */
    public static SpriteAnimator copy(final SpriteAnimator sprAnimator) {
        return new SpriteAnimator(sprAnimator.image, sprAnimator.sourceRects, sprAnimator.frames, sprAnimator.sequences);
    }

    /**
     * Wraps back to 0 after the last frame, which is what lets tickEvery detect a completed loop.
     */
    private void advanceFrame() {
        if (++frameIndex >= sequences[animIndex].length) {
            frameIndex = 0;
        }
    }

    /**
     * The cast to short keeps only the low 16 bits of x.
     */
    public final void setOffsetX(final int x) {
        offsetX = (short) x;
    }

    public final void setPosAnim(final int x, final int y, final byte sequence) {
        offsetX = (short) x;
        offsetY = (short) y;
        this.setSequence(sequence);
    }

    public final void setRunning(final boolean running) {
        paused = !running;
    }

    /**
     * Adds the current frame's left bound to the horizontal offset. The result is only up to date
     * after a draw.
     */
    public final int getLeft() {
        return offsetX + boundLeft;
    }

    public final int getRight() {
        return offsetX + boundRight;
    }

    public final void setOffsetY(final int y) {
        offsetY = (short) y;
    }

    // Frame layout: entry 0 holds the horizontal bounds, parts start at entry 2 as
    // {source rect, flip, x, y}; source rects are {height, width, srcX, srcY}.
    public final void drawCentered(final Painter painter) {
        // While paused, nothing is drawn and the frame does not advance.
        if (!paused) {
            final short frameId = sequences[animIndex][frameIndex];
            boundLeft = frames[frameId][0][1];
            boundRight = frames[frameId][0][2];
            for (int i = 2, length = frames[frameId].length; i < length; ++i) {
                // Subtracting the map scroll turns a world position into a screen position. draw
                // skips this and treats the offset as a screen position.
                int x = offsetX + frames[frameId][i][2] - MapView.getScrollX();
                int y = offsetY + frames[frameId][i][3] - MapView.getScrollY();
                switch (frames[frameId][i][1]) {
                    case 0: {
                        flipMode = 0;
                        break;
                    }
                    // A horizontal flip mirrors the part around its anchor, so x moves left by the
                    // rect width. Flag 2 does the same with the height on y, and flag 3 does both.
                    case 1: {
                        flipMode = 2;
                        x -= sourceRects[frames[frameId][i][0]][1];
                        break;
                    }
                    case 2: {
                        flipMode = 1;
                        y -= sourceRects[frames[frameId][i][0]][0];
                        break;
                    }
                    case 3: {
                        flipMode = 3;
                        x -= sourceRects[frames[frameId][i][0]][1];
                        y -= sourceRects[frames[frameId][i][0]][0];
                        break;
                    }
                }
                GameHud.drawImageTransformed(painter, image, sourceRects[frames[frameId][i][0]][2], sourceRects[frames[frameId][i][0]][3], sourceRects[frames[frameId][i][0]][1], sourceRects[frames[frameId][i][0]][0], flipMode, x, y);
            }
            this.advanceFrame();
        }
    }

    /**
     * Resets the frame and loop counter. Without the frame reset, a shorter new sequence could be
     * indexed past its end.
     */
    public final void setSequence(final byte sequence) {
        frameIndex = 0;
        tickCount = 0;
        animIndex = (short) sequence;
    }

    /**
     * Same as drawCentered except it ignores the map scroll, so offsets are already screen
     * positions.
     */
    public final void draw(final Painter painter) {
        if (!paused) {
            final short frameId = sequences[animIndex][frameIndex];
            boundLeft = frames[frameId][0][1];
            boundRight = frames[frameId][0][2];
            for (int i = 2, length = frames[frameId].length; i < length; ++i) {
                int x = offsetX + frames[frameId][i][2];
                int y = offsetY + frames[frameId][i][3];
                switch (frames[frameId][i][1]) {
                    case 0: {
                        flipMode = 0;
                        break;
                    }
                    case 1: {
                        flipMode = 2;
                        x -= sourceRects[frames[frameId][i][0]][1];
                        break;
                    }
                    case 2: {
                        flipMode = 1;
                        y -= sourceRects[frames[frameId][i][0]][0];
                        break;
                    }
                    case 3: {
                        flipMode = 3;
                        x -= sourceRects[frames[frameId][i][0]][1];
                        y -= sourceRects[frames[frameId][i][0]][0];
                        break;
                    }
                }
                GameHud.drawImageTransformed(painter, image, sourceRects[frames[frameId][i][0]][2], sourceRects[frames[frameId][i][0]][3], sourceRects[frames[frameId][i][0]][1], sourceRects[frames[frameId][i][0]][0], flipMode, x, y);
            }
            this.advanceFrame();
        }
    }

    // Counts completed loops of the sequence; true once every 'loops' loops.
    public final boolean tickEvery(final int loops) {
        // Counts only while frameIndex is 0, which after a draw means the sequence has just
        // wrapped. With loops = 2, every second call made at frame 0 returns true. Calling it more
        // than once per draw at frame 0 counts each call.
        boolean b = false;
        if (frameIndex == 0 && ++tickCount >= loops) {
            tickCount = 0;
            b = true;
        }
        return b;
    }
}
