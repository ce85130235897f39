/*
 * Animated object on the scrolling map: it holds an image, a table of 4-byte parts, frames and
 * expanded animation sequences, plus a position and several offset boxes. loadConfig decodes an
 * entry's config bytes into flag bits and, by the first matching flag, into box, hit, item, bounce
 * or damage data. Each draw culls through isOnScreen, copies the current frame's first two rows
 * into the offsets the edge getters read, blits every further row as one part and then advances
 * the frame, so animation only moves while visible. Sprites with flag 0x4 can bounce, drift back
 * home or time out and reset.
 */
import com.app.platform.ui.Image;
import com.app.platform.ui.Painter;

public final class Sprite
{
    /**
     * Set from config[6] for flag 0x4 sprites.
     */
    public byte spawnFlag;
    /**
     * Current step per bounce call on each axis; the sign flips at the limit and resetToStart
     * restores baseBounceX and baseBounceY.
     */
    private byte bounceX;
    private byte bounceY;
    /**
     * A step direction reverses once the move count exceeds the limit, i.e. after limit+1 moves.
     */
    private byte bounceLimitX;
    private byte bounceLimitY;
    private byte baseBounceX;
    private byte baseBounceY;
    private byte bounceCountX;
    private byte bounceCountY;
    /**
     * 24 for flag 0x4 sprites, so tickIdle resets once idleTimer exceeds 24<<4 = 384.
     */
    private int idleLimit;
    private int idleTimer;
    /**
     * Counts frame-0 passes for advanceAttackCounter; setAnim clears it.
     */
    private int attackCounter;
    /**
     * Index into animSequence[anim]; advanceFrame wraps it to 0.
     */
    public byte frame;
    public short posX;
    public short posY;
    public byte anim;
    /**
     * Result of the last isOnScreen call, read by advanceAttackCounter.
     */
    public boolean onScreen;
    /**
     * A stopped sprite is never on screen, so draw skips it and its frame does not advance.
     */
    public boolean stopped;
    public boolean flagSolid;
    public boolean flagSpawn;
    public boolean flagStatic;
    public boolean flagAttacks;
    public boolean flagHasDamage;
    public boolean flagSpecial;
    public boolean flagTargetable;
    private byte attackDamage;
    private short flagId;
    public byte itemGroup;
    public byte itemEntry;
    public byte itemCount;
    public byte minLevel;
    public byte eventFlag;
    public byte typeId;
    public byte state;
    public byte collideId;
    /**
     * Culling box for isOnScreen, relative to the position; set from config[2..5] unless flag 0x40
     * zeroes it.
     */
    private short boxBottomOffset;
    private short boxLeftOffset;
    private short boxRightOffset;
    private short boxTopOffset;
    /**
     * Overwritten from row 0 of the current frame on each draw and read by the getBody getters.
     */
    private short hitTopOffset;
    private short hitLeftOffset;
    private short hitRightOffset;
    private short hitBottomOffset;
    /**
     * Overwritten from row 1 on each draw and read by getLeftEdge, getTopEdge, getHitRight and
     * getHitBottom.
     */
    private short bodyBottomOffset;
    private short bodyLeftOffset;
    private short bodyRightOffset;
    private short bodyTopOffset;
    /**
     * Transform of the last drawn part, passed to GameHud.drawImageTransformed.
     */
    public int transform;
    public boolean mirrored;
    private Image image;
    private byte[][] frameParts;
    /**
     * Per frame: row 0 feeds the hit offsets, row 1 the body offsets, and each row from 2 on is
     * {part index, transform case, dx, dy}.
     */
    private byte[][][] animFrames;
    /**
     * Frame indexes per animation, already run-length expanded by ResourceLoader.
     */
    private byte[][] animSequence;
    
    /**
     * -127 means no value for getAttackDamage and the flag-id getters; the item, level and event fields start at -100.
     */
    public Sprite(final Image image, final byte[][] frameParts, final byte[][][] animFrames, final byte[][] animSequence) {
        // These box and offset defaults apply until loadConfig or the first draw replace them.
        this.frame = 0;
        this.posX = 0;
        this.posY = 0;
        this.anim = 0;
        this.attackDamage = -127;
        this.flagId = -127;
        this.itemGroup = -100;
        this.itemEntry = -100;
        this.itemCount = -100;
        this.minLevel = -100;
        this.eventFlag = -100;
        this.typeId = -1;
        this.state = 0;
        this.collideId = -1;
        this.boxBottomOffset = 0;
        this.boxLeftOffset = -20;
        this.boxRightOffset = 13;
        this.boxTopOffset = -30;
        this.hitTopOffset = 0;
        this.hitLeftOffset = -6;
        this.hitRightOffset = 6;
        this.hitBottomOffset = -5;
        this.bodyBottomOffset = 2;
        this.bodyLeftOffset = -7;
        this.bodyRightOffset = 7;
        this.bodyTopOffset = -7;
        this.transform = 0;
        this.image = image;
        this.frameParts = frameParts;
        this.animFrames = animFrames;
        this.animSequence = animSequence;
    }
    
    /**
     * Clears stopped and state, snaps to the home point and restores the starting bounce steps and
     * counters.
     */
    private void resetToStart() {
        this.idleTimer = 0;
        this.stopped = false;
        this.state = 0;
        this.setX(this.homeX);
        this.setY(this.homeY);
        this.bounceX = this.baseBounceX;
        this.bounceY = this.baseBounceY;
        this.bounceCountX = 0;
        this.bounceCountY = 0;
    }
    
    /**
     * Shares the image and all three arrays with the source; position, flags and offsets start
     * from constructor defaults, so loadConfig must follow.
     */
    public static Sprite copyOf(final Sprite sprite) {
        return new Sprite(sprite.image, sprite.frameParts, sprite.animFrames, sprite.animSequence);
    }
    
    public static Image getImage(final Sprite sprite) {
        return sprite.image;
    }
    
    /**
     * Wraps at the end of the current sequence, e.g. length 3 gives 0, 1, 2, 0.
     */
    private void advanceFrame() {
        ++this.frame;
        if (this.frame >= this.animSequence[this.anim].length) {
            this.frame = 0;
        }
    }
    
    /**
     * Example: bounceX 2 with limit 3 moves +2 four times, flips to -2, then moves back four
     * times; an axis with step 0 is skipped.
     */
    public final void bounce() {
        if (this.bounceX != 0) {
            ++this.bounceCountX;
            this.moveX(this.bounceX);
            if (this.bounceCountX > this.bounceLimitX) {
                this.bounceCountX = 0;
                this.bounceX = (byte)(-this.bounceX);
            }
        }
        if (this.bounceY != 0) {
            ++this.bounceCountY;
            this.moveY(this.bounceY);
            if (this.bounceCountY > this.bounceLimitY) {
                this.bounceCountY = 0;
                this.bounceY = (byte)(-this.bounceY);
            }
        }
    }
    
    public final void setX(final int n) {
        this.posX = (short)n;
    }
    
    /**
     * setAnim also resets frame and attack counter.
     */
    public final void setPosAnim(int posX, int posY, final byte anim) {
        this.posX = (short)posX;
        this.posY = (short)posY;
        this.setAnim(anim);
    }
    
    /**
     * Stores the negation: setStopped(true) makes isMoving true, setStopped(false) stops the
     * sprite.
     */
    public final void setStopped(final boolean moving) {
        this.stopped = !moving;
    }
    
    /**
     * Bits of config[1]: 0x1 stopped, then 0x2 to 0x80 as the flag fields below. The checks run in
     * a fixed order, first 0x40, then 0x10 or 0x8, then 0x4, then 0x20, then 0x80, and the first
     * match decides which bytes from config[6] on are read.
     */
    public final void loadConfig(final short[] position, final byte[] config) {
        this.posX = position[0];
        this.posY = position[1];
        this.anim = config[0];
        final short flags = MathUtil.toUnsigned(config[1]);
        this.stopped = ((flags & 0x1) != 0x0);
        this.flagSolid = ((flags & 0x2) != 0x0);
        this.flagSpawn = ((flags & 0x4) != 0x0);
        this.flagStatic = ((flags & 0x8) != 0x0);
        this.flagAttacks = ((flags & 0x10) != 0x0);
        this.flagHasDamage = ((flags & 0x20) != 0x0);
        this.flagSpecial = ((flags & 0x40) != 0x0);
        this.flagTargetable = ((flags & 0x80) != 0x0);
        if (!this.flagSpecial) {
            this.boxBottomOffset = (short)config[2];
            this.boxLeftOffset = (short)config[3];
            this.boxRightOffset = (short)config[4];
            this.boxTopOffset = (short)config[5];
        }
        // Flag 0x40 also sets stopped, so isOnScreen is false and draw skips it; hit offsets come
        // from byte pairs 2 to 9 and level, event and type from bytes 10 to 12.
        if (this.flagSpecial) {
            this.boxBottomOffset = 0;
            this.boxLeftOffset = 0;
            this.boxRightOffset = 0;
            this.boxTopOffset = 0;
            this.stopped = true;
            this.hitTopOffset = (short)MathUtil.packBytes(config[2], config[3]);
            this.hitLeftOffset = (short)MathUtil.packBytes(config[4], config[5]);
            this.hitRightOffset = (short)MathUtil.packBytes(config[6], config[7]);
            this.hitBottomOffset = (short)MathUtil.packBytes(config[8], config[9]);
            this.minLevel = config[10];
            this.eventFlag = config[11];
            this.typeId = config[12];
            return;
        }
        // Only config[6] and config[7] (typeId: the recipe a talking NPC teaches) are read here,
        // so these sprites get no home position or bounce.
        if (this.flagAttacks || this.flagStatic) {
            this.attackDamage = config[6];
            this.typeId = config[7];
            return;
        }
        // Flag 0x4 stores home and bounce data; home is where resetToStart returns the sprite.
        if (this.flagSpawn) {
            this.homeX = position[0];
            this.homeY = position[1];
            this.spawnFlag = config[6];
            this.baseBounceX = (this.bounceX = config[7]);
            this.baseBounceY = (this.bounceY = config[8]);
            this.bounceLimitX = config[9];
            this.bounceLimitY = config[10];
            this.idleTimer = 0;
            this.idleLimit = 24;
            return;
        }
        if (this.flagHasDamage) {
            this.flagId = (short)MathUtil.packBytes(config[6], config[7]);
            this.itemGroup = config[8];
            this.itemEntry = config[9];
            this.itemCount = config[10];
            // Starts stopped once GameScreen.isFlagged reports this value.
            if (GameScreen.isFlagged(this.flagId)) {
                this.stopped = true;
                return;
            }
        }
        else if (this.flagTargetable) {
            this.flagId = (short)MathUtil.packBytes(config[6], config[7]);
            this.itemGroup = config[8];
            this.itemEntry = config[9];
            this.itemCount = config[10];
            if (GameScreen.isFlagged(this.flagId) && this.flagId != -1) {
                this.stopped = true;
            }
        }
    }
    
    /**
     * Steps 2 per axis and resets once both axes are within 1. Example: posX 105, homeX 100 goes
     * 103, 101, then resetToStart snaps it to 100.
     */
    public final void moveTowardStart() {
        if (this.posX > this.homeX) {
            this.moveX(-2);
        }
        else if (this.posX < this.homeX) {
            this.moveX(2);
        }
        if (this.posY > this.homeY) {
            this.moveY(-2);
        }
        else if (this.posY < this.homeY) {
            this.moveY(2);
        }
        if (Math.abs(this.posX - this.homeX) < 2 && Math.abs(this.posY - this.homeY) < 2) {
            this.resetToStart();
        }
    }
    
    public final boolean isMoving() {
        return !this.stopped;
    }
    
    public final int getLeftEdge() {
        return this.posX + this.bodyLeftOffset;
    }
    
    public final int getTopEdge() {
        return this.posY + this.bodyTopOffset;
    }
    
    /**
     * Resets on the 385th call for idleLimit 24, since the timer must exceed 384.
     */
    public final void tickIdle() {
        ++this.idleTimer;
        if (this.idleTimer > this.idleLimit << 4) {
            this.resetToStart();
        }
    }
    
    public final void setY(final int n) {
        this.posY = (short)n;
    }
    
    /**
     * -127 unless flag 0x20; flag 0x80 sprites expose flagId through getTargetFlagId instead.
     */
    public final short getFlagId() {
        return this.flagHasDamage ? this.flagId : -127;
    }
    
    public final void draw(final Painter painter) {
        if (this.isOnScreen()) {
            // The message does not stop the draw; the indexing below then throws
            // ArrayIndexOutOfBoundsException.
            if (this.anim >= this.animSequence.length) {
                System.out.println("画画数组越界了。。。。");
            }
            // Read unsigned, so sequence values 128 to 255 still index frames.
            final short frameIndex = MathUtil.toUnsigned(this.animSequence[this.anim][this.frame]);
            this.hitTopOffset = (short)this.animFrames[frameIndex][0][0];
            this.hitLeftOffset = (short)this.animFrames[frameIndex][0][1];
            this.hitRightOffset = (short)this.animFrames[frameIndex][0][2];
            this.hitBottomOffset = (short)this.animFrames[frameIndex][0][3];
            this.bodyBottomOffset = (short)this.animFrames[frameIndex][1][0];
            this.bodyLeftOffset = (short)this.animFrames[frameIndex][1][1];
            this.bodyRightOffset = (short)this.animFrames[frameIndex][1][2];
            this.bodyTopOffset = (short)this.animFrames[frameIndex][1][3];
            // The sprite in slot 0 keeps a fixed body box whatever the frame says.
            if (this == ResourceLoader.sprites[0]) {
                this.bodyBottomOffset = 3;
                this.bodyLeftOffset = -11;
                this.bodyRightOffset = 15;
                this.bodyTopOffset = -8;
            }
            // Positions are map coordinates minus the scroll, giving screen coordinates.
            for (int length = this.animFrames[frameIndex].length, i = 2; i < length; ++i) {
                int posX = this.posX + this.animFrames[frameIndex][i][2] - MapView.getScrollX();
                int posY = this.posY + this.animFrames[frameIndex][i][3] - MapView.getScrollY();
                // Cases 1 to 3 shift the anchor by the part's [0] value, its [1] value or both;
                // any other value keeps the previous part's transform.
                switch (this.animFrames[frameIndex][i][1]) {
                    case 0: {
                        this.transform = 0;
                        break;
                    }
                    case 1: {
                        this.transform = 1;
                        posY -= MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][0]);
                        break;
                    }
                    case 2: {
                        this.transform = 2;
                        posX -= MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][1]);
                        break;
                    }
                    case 3: {
                        this.transform = 3;
                        posX -= MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][1]);
                        posY -= MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][0]);
                        break;
                    }
                }
                // Forces transform 2 without the shift that case 2 applies.
                if (this.mirrored) {
                    this.transform = 2;
                }
                GameHud.drawImageTransformed(painter, this.image, MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][2]), MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][3]), MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][1]), MathUtil.toUnsigned(this.frameParts[this.animFrames[frameIndex][i][0]][0]), this.transform, posX, posY);
            }
            // Advances only when drawn, so sequences pause while off screen or stopped.
            this.advanceFrame();
        }
    }
    
    public final void setAnim(final byte animId) {
        this.frame = 0;
        this.attackCounter = 0;
        this.anim = animId;
    }
    
    public final boolean hasCollisionId(final byte b) {
        return this.collideId == b;
    }
    
    public final boolean isAnim(final byte b) {
        return b == this.anim;
    }
    
    /**
     * Together with getLeftEdge and getTopEdge, uses the body offsets from row 1 of the last drawn
     * frame.
     */
    public final int getHitRight() {
        return this.posX + this.bodyRightOffset;
    }
    
    public final int getHitBottom() {
        return this.posY + this.bodyBottomOffset;
    }
    
    /**
     * These four use the hit offsets from row 0 of the last drawn frame, or the config pairs for
     * flag 0x40.
     */
    public final int getBodyLeft() {
        return this.posX + this.hitLeftOffset;
    }
    
    public final int getBodyBottom() {
        return this.posY + this.hitBottomOffset;
    }
    
    public final int getBodyRight() {
        return this.posX + this.hitRightOffset;
    }
    
    public final int getBodyTop() {
        return this.posY + this.hitTopOffset;
    }
    
    /**
     * Returns attackDamage only for flags 0x10 or 0x8, the categories where loadConfig reads it.
     */
    public final int getAttackDamage() {
        return (this.flagAttacks || this.flagStatic) ? this.attackDamage : -127;
    }
    
    public final short getTargetFlagId() {
        return this.flagTargetable ? this.flagId : -127;
    }
    
    /**
     * Adds in 16 bits, so the position wraps past 32767.
     */
    public final void moveX(final int n) {
        this.posX += (short)n;
    }
    
    public final void moveY(final int n) {
        this.posY += (short)n;
    }
    
    /**
     * The window is 360 wide and Layout.mapHeight tall from the scroll point and the box is tested
     * for overlap. Example: posX 400, box -20 to 13, scrollX 50: 413 >= 50 and 380 <= 410, so it
     * is visible horizontally.
     */
    public final boolean isOnScreen() {
        this.onScreen = (!this.stopped && this.boxRightOffset + this.posX >= MapView.getScrollX() && this.boxLeftOffset + this.posX <= MapView.getScrollX() + 360 && this.boxBottomOffset + this.posY >= MapView.getScrollY() && this.boxTopOffset + this.posY <= MapView.getScrollY() + Layout.mapHeight);
        return this.onScreen;
    }
    
    /**
     * Counts only while the last isOnScreen was true and frame is 0, and returns true on every
     * n-th such call, e.g. n 3 on the third, then restarts; calls between two draws all count on
     * frame 0.
     */
    public final boolean advanceAttackCounter(final int n) {
        boolean b = false;
        if (this.onScreen && this.frame == 0) {
            ++this.attackCounter;
            if (this.attackCounter >= n) {
                this.attackCounter = 0;
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Set only for flag 0x4 sprites; others keep 0, so resetToStart moves them to 0, 0.
     */
    private int homeX;
    private int homeY;
    
}
