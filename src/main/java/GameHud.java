/*
 * Draws the game's heads-up display on a 360x640 Painter surface: font and bitmap text,
 * digit-strip numbers, meters, framed boxes, translucent panels and the sprite scene. It also
 * keeps static state for two popups and two particle systems. showMessage, showValueMessage and
 * showTwoLineMessage arm a popup, and updateMessage or updatePanel then grow its box over four
 * calls and close it on input. spawnEffect fills ring-buffer slots that updateEffects moves each
 * call, and updateSparks recycles a fixed pool of rising sparks. Many helpers reset the clip to
 * the full screen, while the image-region and number helpers narrow it to one cell, so code
 * drawing after them cannot rely on an earlier clip.
 */
import com.app.platform.ui.Image;
import com.app.platform.ui.Painter;

public final class GameHud {

    public static Image uiImage;
    /**
     * Four rows of four colors; drawFrame style 4 uses row 1.
     */
    public static int[][] palette;
    // Per spark: [active, x, y, size, speedX, speedY]
    private static short[][] sparks;
    /**
     * Holds one row of ARGB pixels for fillGradient. Its 360 entries match the screen width, so a
     * single row covers the widest fill.
     */
    private static int[] argbRow;
    /**
     * Each row describes one digit strip for drawNumber: [0] is the cell pitch in the strip image
     * and the clip width, [1] is the digit height, and [2] is the horizontal advance between drawn
     * digits.
     */
    public static final byte[][] glyphMetrics;

    public static boolean messageActive;
    /**
     * updateMessage compares this text to exact strings to choose the box layout and to decide
     * what happens after the popup closes.
     */
    private static String messageText;
    private static int messageColor;
    /**
     * Appears only in the taller two-line layout of updateMessage.
     */
    private static int messageValue;
    /**
     * Runs from 0 to 4. The first four updateMessage calls only grow the box, and the text appears
     * once the value reaches 4.
     */
    private static int messageFrame;
    /**
     * Chooses the growth shape: 0 grows vertically, 1 grows horizontally, and any other value
     * grows both ways.
     */
    private static int messageStyle;

    public static boolean panelActive;
    private static String panelTitle;
    private static String panelSubtitle;
    private static int panelTitleColor;
    private static int panelSubtitleColor;
    private static int panelFrame;
    private static int panelStyle;

    /**
     * Shared by all effect slots. It advances once for each live slot on each updateEffects call,
     * and spawnEffect resets it.
     */
    private static int effectTick;
    /**
     * Stores effectTick at the last setAnim call, which limits those calls to at least two ticks
     * apart.
     */
    private static int lastSoundTick;
    /**
     * Next slot to fill. It wraps at effectSlotCount, so the eleventh spawn reuses slot 0 whether
     * or not that slot is still live.
     */
    private static int effectSlot;
    private static int effectSlotCount;
    /**
     * 0 means the slot is free, and 1 means live with no particle finished. Each finished particle
     * adds one, and the slot is freed once the value minus one reaches the particle count.
     */
    private static int[] effectAlive;
    private static int[] effectSize;
    // Per particle: [x, y, velocityX, velocityY, state, directionX, directionY, idleTicks]
    private static int[][][] effectParticles;
    /**
     * Per-particle frame counters passed to drawCross. spawnEffect gives each one a random start.
     */
    private static int[][] effectFrames;

    static {
        uiImage = null;
        palette = new int[][] {
            { 5622761, 10018801, 11858175, 38588 },
            { 0xffffff, 15975918, 15310064, 13526527 },
            { 0xffffff, 12516349, 5763317, 167828 },
            { 0xffffff, 16776090, 15722309, 12301057 }
        };
        // Only the first six shorts of each of the 30 rows are read or written.
        sparks = new short[30][10];
        argbRow = new int[360];
        glyphMetrics = new byte[][] {
            { 40, 22, 0 },
            { 13, 18, 11 },
            { 6, 7, 5 },
            { 15, 23, 15 }
        };
        messageActive = false;
        messageText = "";
        messageColor = 0;
        messageValue = 0;
        messageFrame = 0;
        messageStyle = 0;
        panelActive = false;
        panelTitle = "";
        panelSubtitle = "";
        panelTitleColor = 0;
        panelSubtitleColor = 0;
        panelFrame = 0;
        panelStyle = 0;
        effectTick = 0;
        lastSoundTick = 0;
        effectSlot = 0;
        // Must be assigned before the four allocations below, because they are sized from it in
        // this static-initializer order.
        effectSlotCount = 10;
        effectAlive = new int[effectSlotCount];
        effectSize = new int[effectSlotCount];
        effectParticles = new int[effectSlotCount][][];
        effectFrames = new int[effectSlotCount][];
    }

    /**
     * Packs two flags into 0..3 with flagA as the high bit. For example, (true, false) gives 2 and
     * (false, true) gives 1.
     */
    public static int flagsToIndex(boolean flagA, boolean flagB) {
        return flagA ? (flagB ? 3 : 2) : (flagB ? 1 : 0);
    }

    /**
     * Starts a burst of crosses at a sprite's screen position in the next ring slot. A
     * non-positive amount still creates one particle. Resetting the shared tick counters also
     * affects the throttling in slots that are already live.
     */
    public static void spawnEffect(int amount, Sprite source) {
        int count = amount <= 0 ? 1 : amount;
        effectTick = 0;
        lastSoundTick = 0;
        effectAlive[effectSlot] = 1;
        effectSize[effectSlot] = count;
        effectParticles[effectSlot] = new int[effectSize[effectSlot]][8];
        effectFrames[effectSlot] = new int[count];
        for (int i = 0; i < effectSize[effectSlot]; i++) {
            // Maps a random 0 to -1 and a random 1 to +1. The result is the per-tick step that
            // updateEffects adds to the velocity.
            effectParticles[effectSlot][i][5] = (MathUtil.randomInRange(0, 1) << 1) - 1;
            effectParticles[effectSlot][i][6] = (MathUtil.randomInRange(0, 1) << 1) - 1;
            // Converts world coordinates to screen coordinates by subtracting the map scroll, then
            // offsets by 8 left and 20 up from the sprite position.
            effectParticles[effectSlot][i][0] = source.posX - MapView.getScrollX() - 8;
            effectParticles[effectSlot][i][1] = source.posY - MapView.getScrollY() - 20;
            // The velocity takes the opposite sign to the direction, so adding the direction each
            // tick shrinks it to zero. For direction +1 and speed 8, the velocity goes -8, -7 ...
            // 0, and since updateEffects subtracts the velocity, x rises by 8, then 7, and so on.
            effectParticles[effectSlot][i][2] = -effectParticles[effectSlot][i][5] * MathUtil.randomInRange(6, 10);
            effectParticles[effectSlot][i][3] = -effectParticles[effectSlot][i][6] * MathUtil.randomInRange(6, 10);
            effectParticles[effectSlot][i][4] = 0;
            effectParticles[effectSlot][i][7] = 0;
            // A random start frame keeps the crosses from flipping between + and x in step.
            effectFrames[effectSlot][i] = MathUtil.randomInRange(0, 8);
        }
        effectSlot++;
        if (effectSlot >= effectSlotCount) {
            effectSlot = 0;
        }
    }

    public static void fillScreen(Painter graphics, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 360, 640);
    }

    /**
     * Draws the experience bar 150 px wide, with "current" and "required" numbers centred above
     * it. A negative unit is read as 0.
     */
    public static void drawExperience(Painter graphics, int posX, int posY, int unit) {
        int currentExp = PlayerData.getProgress(unit >= 0 ? unit : 0);
        int levelExp = PlayerData.getRequiredExp(PlayerData.getLevel());
        resetClip(graphics);
        // Scales progress to the 150 px bar. For example, 30 of 120 exp gives 37 px, and drawMeter
        // raises anything below 1 to 1.
        int barWidth = (currentExp * 150) / levelExp;
        drawMeter(graphics, posX, posY - 5, 14130025, 0xffff00, barWidth < 0 ? 1 : barWidth, 150);
        // Strip 2 has a 6 px pitch, so x 60 is the cell after digits 0-9. That cell is drawn as
        // the separator between the two numbers.
        drawImageRegion(graphics, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, posX + 2 + 75, posY + 2 - 14);
        // Flag 24 is not handled in drawNumber's switch, so the number ends at x and sits right of
        // nothing. Flag 20 starts the second number at x + 5, just after the separator.
        drawNumber(graphics, currentExp, posX + 2 + 75, posY + 2 - 14, 2, 24);
        drawNumber(graphics, levelExp, posX + 2 + 75 + 5, posY + 2 - 14, 2, 20);
    }

    public static void setClip(Painter graphics, int posX, int posY, int width, int height) {
        graphics.setClip(posX, posY, width, height);
    }

    public static void drawBox(Painter graphics, int posX, int posY, int width, int height, int style) {
        drawFrame(graphics, posX, posY, width, height, style);
    }

    /**
     * A height of exactly 1 is read as 14 px. color1 is drawn first, one pixel down and right, and
     * color2 covers it, leaving a one-pixel offset edge.
     */
    public static void drawDualRect(Painter graphics, int posX, int posY, int width, int height, int color1, int color2) {
        switch (height) {
            default:
                fillColorRect(graphics, posX + 1, posY + 1, width, height, color1);
                fillColorRect(graphics, posX, posY, width, height, color2);
                return;

            case 1:
                fillColorRect(graphics, posX + 1, posY + 1, width, 14, color1);
                fillColorRect(graphics, posX, posY, width, 14, color2);
                return;
        }
    }

    /**
     * Draws an outer black rounded box size+2 wide, then a padding-wide rounded bar in color1.
     * Over that goes a color2 strip inset one more pixel at top and bottom.
     */
    public static void drawPanelCard(Painter graphics, int posX, int posY, int height, int color1, int color2, int padding, int size) {
        resetClip(graphics);
        drawFramedRect(graphics, posX, posY, size + 2, height, 0);
        drawFramedRect(graphics, posX + 1, posY + 1, padding, height - 2, color1);
        graphics.setColor(color2);
        graphics.fillRect(posX + 1, posY + 2, padding, height - 4);
    }

    /**
     * Both arrows use the same 14x11 cell. One is drawn with transform 2 and the other with 0, and
     * alt swaps them. The left arrow ends paddingIn px before posX, and the right one starts
     * paddingIn px after posX + size.
     */
    public static void drawArrows(Painter graphics, int posX, int posY, int size, int paddingIn, boolean alt) {
        Image img = ResourceLoader.arrowImage;
        drawImageRegion(graphics, img, 0, 0, 14, 11, alt ? 2 : 0, posX - 14 - paddingIn, posY);
        drawImageRegion(graphics, img, 0, 0, 14, 11, alt ? 0 : 2, posX + size + paddingIn, posY);
    }

    /**
     * The clip is set to the destination cell, so without rotation the whole image is drawn
     * shifted by the source offset and only the cell shows. The clip stays narrowed after return.
     * Any exception from drawRegion is caught, and nothing further happens.
     */
    public static void drawImageRegion(Painter graphics, Image img, int sourceX, int sourceY, int width, int height, int rotation, int destX, int destY) {
        setClip(graphics, destX, destY, width, height);
        if (rotation == 0) {
            graphics.drawImage(img, destX - sourceX, destY - sourceY, 0);
            return;
        }
        try {
            graphics.drawRegion(img, sourceX, sourceY, width, height, rotation, destX, destY, 0);
        } catch (Exception e) {
        }
    }

    public static void drawText(Painter graphics, String content, int posX, int posY, int anchor, int color) {
        // Anchor bit value 2 is handled here rather than by the painter. The y is moved down by
        // half the font height, and the anchor is rewritten with bit 0x20 in its place.
        if ((anchor & 2) != 0) {
            posY += GameText.halfFontHeight;
            // Anding with -3 clears the bit of value 2, so an anchor of 3 becomes 1 and then 33.
            anchor = (anchor & -3) | 0x20;
        }
        graphics.setFont(GameText.font);
        graphics.setColor(color);
        graphics.drawString(content, posX, posY, anchor);
    }

    /**
     * The outline colour is drawn only one pixel below, to the right and diagonally below-right,
     * then the main colour goes on top. The result is a lower-right shadow, not a full outline.
     */
    public static void drawOutlinedText(Painter graphics, String content, int posX, int posY, int anchor, int color, int outlineColor) {
        graphics.setFont(GameText.font);
        graphics.setColor(outlineColor);
        graphics.drawString(content, posX, posY + 1, anchor);
        graphics.drawString(content, posX + 1, posY, anchor);
        graphics.drawString(content, posX + 1, posY + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(content, posX, posY, anchor);
    }

    public static void drawFooterLabels(Painter graphics, String leftText, String rightText, int color) {
        // The two labels sit at the bottom corners, baseline y 638. The left one is anchored with
        // 36 at x 2 and the right one with 40 at x 358.
        drawText(graphics, leftText, 2, 638, 36, color);
        drawText(graphics, rightText, 358, 638, 40, color);
    }

    /**
     * Draws a 40x25 tab in each enabled bottom corner at y 615, with bitmap label 16 on the left
     * and 17 on the right.
     */
    public static void drawBackdrop(Painter graphics, boolean leftEnabled, boolean rightEnabled) {
        resetClip(graphics);
        if (leftEnabled) {
            BattleScreen.drawFrame(graphics, 0, 615, 4865081, 11435322, 40, 25, 5);
            drawOutlinedBitmap(graphics, ResourceLoader.texts[16], 8, 622, 3085102, 16768908, 20);
        }
        if (rightEnabled) {
            BattleScreen.drawFrame(graphics, 320, 615, 4865081, 11435322, 40, 25, 5);
            drawOutlinedBitmap(graphics, ResourceLoader.texts[17], 352, 622, 3085102, 16768908, 24);
        }
    }

    /**
     * A glyph is 24 bytes: 12 rows of two bytes, with the high bit leftmost. Each set bit becomes
     * a one-pixel line, so a first byte of 0x80 lights only (posX, posY + row). The glyph spans 16
     * px, while drawText advances only 12.
     */
    private static void drawGlyph(Painter graphics, byte[] glyph, int posX, int posY) {
        for (int i = 0; i < 12; i++) {
            for (int wordIdx = 0; wordIdx < 2; wordIdx++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((glyph[wordIdx + i * 2] & (128 >> bit)) != 0) {
                        graphics.drawLine(wordIdx * 8 + posX + bit, posY + i, wordIdx * 8 + posX + bit, posY + i);
                    }
                }
            }
        }
    }

    /**
     * Each code selects a 24-byte glyph at offset code*24 in ResourceLoader.dataBytes, and glyphs
     * are laid out 12 px apart. The switch shifts the origin by the anchor. For example, 5 codes
     * with anchor 17 move posX left by 30, and anchors not listed keep posX and posY as the
     * top-left corner.
     */
    public static void drawText(Painter graphics, short[] codes, int posX, int posY, int color, int anchor) {
        int totalWidth = codes.length;
        switch (anchor) {
            case 3:
                posX -= (totalWidth * 12) >> 1;
                posY -= 6;
                break;

            case 6:
                posY -= 6;
                break;

            case 10:
                posX -= totalWidth * 12;
                posY -= 6;
                break;

            case 17:
                posX -= (totalWidth * 12) >> 1;
                break;

            case 24:
                posX -= totalWidth * 12;
                break;

            case 33:
                posX -= (totalWidth * 12) >> 1;
                posY -= 12;
                break;

            case 36:
                posY -= 12;
                break;

            case 40:
                posX -= totalWidth * 12;
                posY -= 12;
                break;
        }
        graphics.setColor(color);
        resetClip(graphics);
        // One buffer is reused for every glyph, and each arraycopy overwrites all 24 bytes.
        byte[] glyph = new byte[24];
        for (int i = 0; i < totalWidth; i++) {
            System.arraycopy(ResourceLoader.dataBytes, codes[i] * 24, glyph, 0, 24);
            drawGlyph(graphics, glyph, posX + i * 12, posY);
        }
    }

    /**
     * Renders the outline colour six times at x ±1 for y -1, 0 and +1, with no pass directly above
     * or below. The fill is drawn last. This costs seven full glyph renders per call.
     */
    private static void drawOutlinedBitmap(Painter graphics, short[] codes, int posX, int posY, int fillColor, int outlineColor, int anchor) {
        drawText(graphics, codes, posX + 1, posY + 1, outlineColor, anchor);
        drawText(graphics, codes, posX - 1, posY + 1, outlineColor, anchor);
        drawText(graphics, codes, posX + 1, posY, outlineColor, anchor);
        drawText(graphics, codes, posX - 1, posY, outlineColor, anchor);
        drawText(graphics, codes, posX + 1, posY - 1, outlineColor, anchor);
        drawText(graphics, codes, posX - 1, posY - 1, outlineColor, anchor);
        drawText(graphics, codes, posX, posY, fillColor, anchor);
    }

    /**
     * Arms the two-line popup that updatePanel draws. Frame 0 restarts the four-step opening, and
     * the random style picks its shape.
     */
    public static void showTwoLineMessage(String title, int titleColor, String subtitle, int subtitleColor) {
        panelActive = true;
        panelTitle = title;
        panelTitleColor = titleColor;
        panelSubtitle = subtitle;
        panelSubtitleColor = subtitleColor;
        GameScreen.resetInput();
        panelFrame = 0;
        panelStyle = MathUtil.randomInRange(0, 2);
    }

    public static void fillBackground(Painter graphics, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 360, 640);
    }

    /**
     * Draws three nested rounded squares, each two pixels smaller than the last. updateSparks
     * passes sizes 4 to 6.
     */
    private static void drawRingFrame(Painter graphics, int size, int posX, int posY) {
        drawFramedRect(graphics, posX, posY, size, size, 11139839);
        drawFramedRect(graphics, posX + 1, posY + 1, size - 2, size - 2, 7719913);
        drawFramedRect(graphics, posX + 2, posY + 2, size - 4, size - 4, 0xffffff);
    }

    /**
     * Intersects the rectangle with the 360x640 screen before clipping. For example, posX -10 with
     * width 30 becomes x 0 with width 20.
     */
    private static void clipToScreen(Painter graphics, int posX, int posY, int width, int height) {
        int destWidth = width;
        int destHeight = height;
        int destX = posX;
        int destY = posY;
        if (destY < 0) {
            destHeight += destY;
            destY = 0;
        }
        if (destY + destHeight > 640) {
            destHeight = 640 - destY;
        }
        if (destX < 0) {
            destWidth += destX;
            destX = 0;
        }
        if (destX + destWidth > 360) {
            destWidth = 360 - destX;
        }
        setClip(graphics, destX, destY, destWidth, destHeight);
    }

    /**
     * Draws a rounded frame from nested drawFramedRect layers, each inset one pixel. Styles not
     * listed draw nothing apart from the clip reset.
     */
    public static void drawFrame(Painter graphics, int posX, int posY, int width, int height, int style) {
        resetClip(graphics);
        switch (style) {
            case 0:
                drawFramedRect(graphics, posX, posY, width, height, 1115399);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 5719853);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 1115399);
                return;

            case 1:
                drawFramedRect(graphics, posX, posY, width, height, 9865324);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 6178329);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 9865324);
                return;

            case 2:
                drawFramedRect(graphics, posX, posY, width, height, 6178329);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 9865324);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 6178329);
                return;

            case 3:
                drawFramedRect(graphics, posX, posY, width, height, 6178329);
                return;

            case 6:
                drawFramedRect(graphics, posX, posY, width, height, 4865081);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 11435322);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 4865081);
                return;

            case 4:
                // Style 4 reads palette row 1 at each call, so changing that row changes this
                // style's four layers.
                int shadowColor = palette[1][3];
                int darkColor = palette[1][2];
                int lightColor = palette[1][1];
                int mainColor = palette[1][0];
                drawFramedRect(graphics, posX, posY, width, height, shadowColor);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, darkColor);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, lightColor);
                drawFramedRect(graphics, posX + 3, posY + 3, width - 6, height - 6, mainColor);
                return;

            case 5:
                drawFramedRect(graphics, posX, posY, width, height, 1860974);
                return;

            case 7:
                drawFramedRect(graphics, posX + 2, posY + 2, width, height, 16187347);
                drawFramedRect(graphics, posX, posY, width, height, 10930551);
                return;

            case 8:
                drawFramedRect(graphics, posX, posY, width, height, 16774214);
                return;

            case 9:
                drawFramedRect(graphics, posX, posY, width, height, 3552822);
                return;

            case 10:
                drawFramedRect(graphics, posX, posY, width, height, 0xffffff);
                return;

            case 11:
                drawFramedRect(graphics, posX, posY, width, height, 0);
                return;

            case 12:
                drawFramedRect(graphics, posX, posY, width, height, 14530155);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 11435322);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 14530155);
                return;

            case 13:
                drawFramedRect(graphics, posX, posY, width, height, 11435322);
                drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, 14530155);
                drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, 11435322);
                return;
        }
    }

    /**
     * The outer bar is totalWidth+2 by 8, and the fill is at least 1 px with the rest up to
     * totalWidth drawn black. filledWidth should not exceed totalWidth; drawDurability and drawGauge
     * clamp the value first.
     */
    private static void drawMeter(Painter graphics, int posX, int posY, int outerColor, int innerColor, int filledWidth, int totalWidth) {
        int clampedWidth = filledWidth > 0 ? filledWidth : 1;
        resetClip(graphics);
        fillRectColor(graphics, posX, posY, totalWidth + 2, 8, outerColor);
        fillRectColor(graphics, posX + 1, posY + 1, clampedWidth, 6, innerColor);
        // The rest of the track is drawn black. For totalWidth 150 and fill 37, the outer bar is
        // 152x8, the fill is 37x6 at x+1, and the black part is 113x6 at x+38.
        fillRectColor(graphics, posX + clampedWidth + 1, posY + 1, totalWidth - clampedWidth, 6, 0);
    }

    /**
     * Draws a vertical scroll bar with end caps, a track and a thumb, plus a "position/total"
     * label below it. A maxValue under 2 draws only a 6-wide beveled box, and a negative value
     * draws nothing.
     */
    public static void drawScrollBar(Painter graphics, int posX, int posY, int height, int maxValue, int value, int innerColor, int fillColor) {
        if (maxValue >= 2) {
            if (value >= 0) {
                // The icon sheet is loaded on first use and stored on MenuScreen, where later
                // calls from here and drawPanel reuse it.
                if (MenuScreen.iconSheet == null) {
                    MenuScreen.iconSheet = ResourceLoader.loadImage("/u/ui");
                }
                drawImageRegion(graphics, MenuScreen.iconSheet, 40, 2, 5, 4, 0, posX, posY);
                // The same 5x4 cap cell is drawn with transform 1 at the bottom end of the track.
                drawImageRegion(graphics, MenuScreen.iconSheet, 40, 2, 5, 4, 1, posX, posY + height - 4);
                resetClip(graphics);
                graphics.setColor(4075051);
                graphics.fillRect(posX, posY + 6, 5, height - 12);
                graphics.setColor(innerColor);
                graphics.fillRect(posX + 1, posY + 7, 3, height - 14);
                // The 100000 factor cancels across the two divisions, giving
                // value*(height-12)/maxValue; the scaled product is a long, so it does not overflow.
                int fillHeight = (int) (((long) value * (height - 12) * 100000) / maxValue / 100000);
                // Thumb length is the track length divided by the item count, plus 1. For height
                // 100 and maxValue 4 this is 88/4 + 1 = 23.
                int barHeight = (height - 12) / maxValue + 1;
                graphics.setColor(fillColor);
                // The thumb offset is capped so the thumb stays inside the inner track. Continuing
                // the example with value 2, the offset is 44, which is under the cap of 86 - 23 =
                // 63, so the thumb starts at posY + 51.
                graphics.fillRect(posX + 1, posY + 7 + (fillHeight > (height - 14) - barHeight ? (height - 14) - barHeight : fillHeight), 3, barHeight);
                // The zero-based value is shown one-based, so value 2 of 4 reads as "3/4".
                drawNumber(graphics, value + 1, posX, posY + height + 3, 2, 24);
                drawImageRegion(graphics, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, posX, posY + height + 3);
                drawNumber(graphics, maxValue, posX + 5, posY + height + 3, 2, 20);
            }
        } else {
            drawBeveledBox(graphics, posX, posY, 6, height, 0);
        }
    }

    /**
     * Draws two labelled meters, for stats 2 and 3 of one row of PlayerData, 18 px apart. A
     * negative index reads row 0. showLabels picks outlined labels drawn 3 px higher, or plain
     * ones.
     */
    public static void drawPlayerBars(Painter graphics, int posX, int posY, int index, int width, boolean showLabels) {
        int rowIndex = index < 0 ? 0 : index;
        resetClip(graphics);
        if (showLabels) {
            drawOutlinedBitmap(graphics, ResourceLoader.texts[4], posX - 15, posY + 1, 3085102, 16768908, 20);
            drawOutlinedBitmap(graphics, ResourceLoader.texts[5], posX - 15, posY + 19, 3085102, 16768908, 20);
        } else {
            drawText(graphics, ResourceLoader.texts[4], posX - 15, posY + 4, 3085102, 0);
            drawText(graphics, ResourceLoader.texts[5], posX - 15, posY + 22, 3085102, 0);
        }
        for (int i = 0; i < 2; i++) {
            // Scales the current stat against the computed one. For example, 30 of 60 with width
            // 100 gives 50 px.
            int fillWidth = PlayerData.currentStats[rowIndex][i + 2] * width / PlayerData.computedStats[rowIndex][i + 2];
            // Row i takes its outer colour from GameText.colors[2i] and its fill from [2i+1].
            drawMeter(graphics, posX + 22, i * 18 + posY + 5, GameText.colors[i << 1], GameText.colors[(i << 1) + 1], fillWidth, width);
            // The numbers straddle a point just left of the bar's middle: the current value ends
            // there, and the maximum starts 5 px to the right after the separator cell.
            drawNumber(graphics, PlayerData.currentStats[rowIndex][i + 2], (width >> 1) - 2 + (posX + 22), i * 18 + (posY - 3), 2, 24);
            drawImageRegion(graphics, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, (width >> 1) - 2 + (posX + 22), i * 18 + (posY - 3));
            drawNumber(graphics, PlayerData.computedStats[rowIndex][i + 2], posX + 22 + ((width >> 1) - 2) + 5, i * 18 + (posY - 3), 2, 20);
        }
    }

    /**
     * A non-zero transform applies to the whole image.
     */
    public static void drawImage(Painter graphics, Image img, int transform, int x, int y, int anchor) {
        if (transform == 0) {
            graphics.drawImage(img, x, y, anchor);
        } else {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Works like drawImageRegion, except the clip is first cut to the screen and exceptions from
     * drawRegion are not caught here.
     */
    public static void drawImageTransformed(Painter graphics, Image img, int sourceX, int sourceY, int width, int height, int rotation, int destX, int destY) {
        clipToScreen(graphics, destX, destY, width, height);
        if (rotation == 0) {
            graphics.drawImage(img, destX - sourceX, destY - sourceY, 0);
            return;
        }
        graphics.drawRegion(img, sourceX, sourceY, width, height, rotation, destX, destY, 0);
    }

    /**
     * Works like the string drawText, but passes the anchor straight through with no
     * vertical-centre rewrite.
     */
    public static void drawLabel(Painter graphics, String label, int posX, int posY, int anchor, int color) {
        graphics.setFont(GameText.font);
        graphics.setColor(color);
        graphics.drawString(label, posX, posY, anchor);
    }

    /**
     * Arms the one-line popup and stores a value. updateMessage shows that value only when the
     * text matches its special string.
     */
    public static void showValueMessage(String message, int color, int exp) {
        messageActive = true;
        messageText = message;
        messageColor = color;
        messageValue = exp;
        GameScreen.resetInput();
        messageFrame = 0;
        messageStyle = MathUtil.randomInRange(0, 2);
    }

    /**
     * While flying (ghostMode), sprites outside queue[0..queueSize] are drawn first, then the queued ones in
     * queue order, so those end up on top. queueSize is an inclusive last index. The two HUD parts
     * always draw last.
     */
    public static void renderScene(Painter graphics) {
        if (GameScreen.ghostMode) {
            for (int i = 0; i < ResourceLoader.spriteCount; i++) {
                // isDisplayed scans the queue for every sprite, so the cost grows with spriteCount
                // times the queue length.
                if (!isDisplayed(ResourceLoader.spriteIndex[i])) {
                    ResourceLoader.sprites[ResourceLoader.spriteIndex[i]].draw(graphics);
                }
            }
            for (int i = 0; i <= PlayerData.queueSize; i++) {
                ResourceLoader.sprites[PlayerData.queue[i]].draw(graphics);
            }
        } else {
            for (int i = 0; i < ResourceLoader.spriteCount; i++) {
                ResourceLoader.sprites[ResourceLoader.spriteIndex[i]].draw(graphics);
            }
        }
        ResourceLoader.hudTop.draw(graphics);
        ResourceLoader.hudMiddle.draw(graphics);
    }

    /**
     * Three overlapping fills form a box with two-pixel stepped corners. For a 10x10 box, rows 0
     * and 9 cover x+2..x+7, rows 1 and 8 cover x+1..x+8, and the other rows cover the full width.
     */
    private static void drawFramedRect(Painter graphics, int posX, int posY, int totalWidth, int height, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(posX, posY + 2, totalWidth, height - 4);
        graphics.fillRect(posX + 1, posY + 1, totalWidth - 2, height - 2);
        graphics.fillRect(posX + 2, posY, totalWidth - 4, height);
    }

    /**
     * Fills a rectangle with one translucent colour. Alpha goes in the top byte, so 76 is about
     * 30% opacity, and color has to fit in 24 bits or it changes the alpha.
     */
    public static void fillGradient(Painter graphics, int posX, int posY, int width, int height, int color, int alpha) {
        resetClip(graphics);
        for (int i = 0; i < 360; i++) {
            // The shared row is refilled on each call because the previous call may have used
            // another colour.
            argbRow[i] = (alpha << 24) | color;
        }
        // A scan length of 0 repeats the single row for every line
        graphics.drawRGB(argbRow, 0, 0, posX, posY, width, height, true);
    }

    /**
     * Call once per frame. While messageFrame is under 4 it only draws the growing box, and each
     * style ends near the final 156-wide box. After that it draws the text every call until a tap
     * or consumed input closes the popup.
     */
    public static void updateMessage(Painter graphics) {
        if (messageActive) {
            if (messageFrame < 4) {
                messageFrame++;
                switch (messageStyle) {
                    case 0:
                        drawBox(graphics, 102, Layout.centerY - messageFrame * 5, 156, messageFrame * 10, 0);
                        break;

                    case 1:
                        drawBox(graphics, 180 - messageFrame * 19, Layout.centerY - 20, messageFrame * 39, 40, 0);
                        break;

                    default:
                        drawBox(graphics, 180 - messageFrame * 19, Layout.centerY - messageFrame * 5, messageFrame * 39, messageFrame * 10, 0);
                        break;
                }
            } else {
                // Text equal to this exact string gets a 60 px box, with messageValue drawn in
                // yellow 24 px below the text.
                if (messageText.equals("获得经验")) {
                    drawBox(graphics, 102, Layout.centerY - 20, 156, 60, 0);
                    drawText(graphics, messageText, 180, Layout.centerY - GameText.halfFontHeight, 17, messageColor);
                    drawText(graphics, messageValue + "", 180, Layout.centerY - GameText.halfFontHeight + 24, 17, 0xffff00);
                } else {
                    drawBox(graphics, 102, Layout.centerY - 20, 156, 40, 0);
                    drawText(graphics, messageText, 180, Layout.centerY - GameText.halfFontHeight, 17, messageColor);
                }
                if (GameScreen.wasTapped() || GameScreen.consumeInput()) {
                    messageActive = false;
                    GameScreen.resetInput();
                    // The resource calls run only when GameScreen reports both inputReady and
                    // confirmed at the moment of dismissal, and they are chosen by the text's
                    // ending.
                    if (GameScreen.inputReady && GameScreen.confirmed) {
                        if (messageText.endsWith("灵石不足")) {
                            GameScreen.spendResource(-6, true);
                        }
                        if (messageText.endsWith("火石不足")) {
                            GameScreen.spendResource(-12, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike fillRectColor, this does not reset the clip, so it draws within whatever clip is
     * current.
     */
    private static void fillColorRect(Painter graphics, int posX, int posY, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(posX, posY, width, height);
    }

    /**
     * Draws a translucent fill one pixel larger than the panel in each direction. Panels at least
     * 30 tall also get four 10x10 corner pieces from one cell (transforms 0, 2, 1 and 3) and
     * two-tone edge lines between them.
     */
    public static void drawPanel(Painter graphics, int posX, int posY, int width, int height, int color, int variant) {
        fillGradient(graphics, posX, posY, width + 1, height + 1, color, 76);
        if (height >= 30) {
            if (MenuScreen.iconSheet == null) {
                MenuScreen.iconSheet = ResourceLoader.loadImage("/u/ui");
            }
            drawImageRegion(graphics, MenuScreen.iconSheet, 38, 8, 10, 10, 0, posX + 1, posY + 1);
            drawImageRegion(graphics, MenuScreen.iconSheet, 38, 8, 10, 10, 2, posX + width - 10, posY + 1);
            drawImageRegion(graphics, MenuScreen.iconSheet, 38, 8, 10, 10, 1, posX + 1, posY + height - 10);
            drawImageRegion(graphics, MenuScreen.iconSheet, 38, 8, 10, 10, 3, posX + width - 10, posY + height - 10);
            resetClip(graphics);
            graphics.setColor(16574124);
            graphics.drawLine(posX + 10, posY + 2, posX + width - 10, posY + 2);
            graphics.drawLine(posX + 2, posY + 10, posX + 2, posY + height - 10);
            graphics.drawLine(posX + width - 2, posY + 10, posX + width - 2, posY + height - 10);
            graphics.drawLine(posX + 10, posY + height - 2, posX + width - 10, posY + height - 2);
            graphics.setColor(13350268);
            graphics.drawLine(posX + 10, posY + 3, posX + width - 10, posY + 3);
            graphics.drawLine(posX + 1, posY + 10, posX + 1, posY + height - 10);
            graphics.drawLine(posX + width - 1, posY + 10, posX + width - 1, posY + height - 10);
            graphics.drawLine(posX + 10, posY + height - 3, posX + width - 10, posY + height - 3);
        }
    }

    /**
     * Follows the same per-frame pattern as updateMessage with a 166x80 box. The title is anchored
     * to end 2 px above centerY and the subtitle to start 2 px below it.
     */
    public static void updatePanel(Painter graphics) {
        if (panelActive) {
            if (panelFrame < 4) {
                panelFrame++;
                switch (panelStyle) {
                    case 0:
                        drawBox(graphics, 97, Layout.centerY - panelFrame * 10, 166, panelFrame * 20, 0);
                        break;

                    case 1:
                        drawBox(graphics, 180 - panelFrame * 20, Layout.centerY - 40, panelFrame * 41, 80, 0);
                        break;

                    default:
                        drawBox(graphics, 180 - panelFrame * 20, Layout.centerY - panelFrame * 10, panelFrame * 41, panelFrame * 20, 0);
                        break;
                }
            } else {
                drawBox(graphics, 97, Layout.centerY - 40, 166, 80, 0);
                drawText(graphics, panelTitle, 180, Layout.centerY - 2, 33, panelTitleColor);
                drawText(graphics, panelSubtitle, 180, Layout.centerY + 2, 17, panelSubtitleColor);
                if (GameScreen.wasTapped() || GameScreen.consumeInput()) {
                    panelActive = false;
                    GameScreen.resetInput();
                }
            }
        }
    }

    /**
     * Draws four nested rounded layers: fill outermost, then inner, middle and outer in the
     * centre. Unknown styles use the default colours. Style 5 uses the same four colours as
     * palette row 0, but as separate literals.
     */
    private static void drawBeveledBox(Painter graphics, int posX, int posY, int width, int height, int style) {
        resetClip(graphics);
        int outer;
        int middle;
        int inner;
        int fill;
        switch (style) {
            case 1:
                outer = 15122709;
                middle = 11963924;
                inner = 4053247;
                fill = 4268032;
                break;

            case 2:
                outer = 4007228;
                middle = 10517406;
                inner = 7606918;
                fill = 4007228;
                break;

            case 3:
                outer = 4268032;
                middle = 11963924;
                inner = 4053247;
                fill = 4268032;
                break;

            case 5:
                fill = 38588;
                inner = 5622761;
                middle = 10018801;
                outer = 11858175;
                break;

            case 4:
                outer = 3881787;
                middle = 6710886;
                inner = 9473935;
                fill = 3881787;
                break;

            default:
                outer = 14732264;
                middle = 10517406;
                inner = 7606918;
                fill = 4007228;
                break;
        }
        drawFramedRect(graphics, posX, posY, width, height, fill);
        drawFramedRect(graphics, posX + 1, posY + 1, width - 2, height - 2, inner);
        drawFramedRect(graphics, posX + 2, posY + 2, width - 4, height - 4, middle);
        drawFramedRect(graphics, posX + 3, posY + 3, width - 6, height - 6, outer);
    }

    /**
     * Clamps the value to maxValue before scaling, so a value of 120 with max 100 and width 80
     * draws a full 80 px fill. The slot picks the label texts[slot + 4], an 18 px row offset and a
     * colour pair.
     */
    public static void drawGauge(Painter graphics, int posX, int posY, int value, int maxValue, int width, int slot) {
        int resolvedValue = value > maxValue ? maxValue : value;
        drawText(graphics, ResourceLoader.texts[slot + 4], posX - 15, slot * 18 + (posY + 4), 3085102, 0);
        drawMeter(graphics, posX + 22, slot * 18 + posY + 5, GameText.colors[slot << 1], GameText.colors[(slot << 1) + 1], (resolvedValue * width) / maxValue, width);
        drawNumber(graphics, resolvedValue, posX + 22 + ((width >> 1) - 2), posY - 3 + slot * 18, 2, 24);
        drawImageRegion(graphics, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, (width >> 1) - 2 + (posX + 22), slot * 18 + (posY - 3));
        drawNumber(graphics, maxValue, posX + 22 + ((width >> 1) - 2) + 5, posY - 3 + slot * 18, 2, 20);
    }

    public static void drawHeader(Painter graphics) {
        // A 270-wide frame at x 45 leaves 45 px on each side of the 360 px screen.
        drawFrame(graphics, 45, Layout.hudWidth + 2, 270, 204, 6);
    }

    /**
     * Draws a single gauge with colours 0 and 1, no label, and a 10 px offset instead of 22. The
     * value is clamped to totalValue.
     */
    public static void drawDurability(Painter graphics, int posX, int posY, int displayValue, int totalValue, int width) {
        int resolvedValue = displayValue > totalValue ? totalValue : displayValue;
        drawMeter(graphics, posX + 10, posY + 5, GameText.colors[0], GameText.colors[1], (resolvedValue * width) / totalValue, width);
        drawNumber(graphics, resolvedValue, posX + 10 + ((width >> 1) - 2), posY - 3, 2, 24);
        drawImageRegion(graphics, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, (width >> 1) - 2 + (posX + 10), posY - 3);
        drawNumber(graphics, totalValue, posX + 10 + ((width >> 1) - 2) + 5, posY - 3, 2, 20);
    }

    /**
     * Leaves messageValue as it was. That value is shown only when the text matches the special
     * string in updateMessage.
     */
    public static void showMessage(String message, int color) {
        messageActive = true;
        messageText = message;
        messageColor = color;
        GameScreen.resetInput();
        messageFrame = 0;
        messageStyle = MathUtil.randomInRange(0, 2);
    }

    /**
     * Draws a number digit by digit from the digit strip image of the given index,
     * aligned by the anchor flags, and returns the number of digits.
     */
    public static int drawNumber(Painter graphics, int number, int posX, int posY, int spriteIndex, int flags) {
        int newNumber = number;
        int digitCount = 0;
        // The do-while counts 0 as one digit.
        do {
            digitCount++;
            newNumber /= 10;
        } while (newNumber != 0);
        int nextY = posY;
        int digitWidth = glyphMetrics[spriteIndex][2];
        int digitHeight = glyphMetrics[spriteIndex][1];
        int startX = posX;
        int segmentWidth = digitCount * digitWidth;
        // startX is the right edge, because digits are drawn from the last one leftward. Flags not
        // listed keep startX at posX, so the number ends there. For 3 digits in strip 2 with flag
        // 20, startX is posX + 15 and digits land at +10, +5 and 0.
        switch (flags) {
            case 3:
                startX = posX + (segmentWidth >> 1);
                nextY = posY - (digitHeight >> 1);
                break;

            case 6:
                startX = posX + segmentWidth;
                nextY = posY - (digitHeight >> 1);
                break;

            case 10:
                nextY = posY - (digitHeight >> 1);
                break;

            case 17:
                startX = posX + (segmentWidth >> 1);
                break;

            case 33:
                startX = posX + (digitCount * digitWidth >> 1);
                nextY = posY - digitHeight;
                break;

            case 36:
                startX = posX + segmentWidth;
                nextY = posY - digitHeight;
                break;

            case 40:
                nextY = posY - digitHeight;
                break;

            case 0:
            case 20:
                startX = posX + segmentWidth;
                break;
        }
        int drawX = startX;
        int drawY = nextY;
        do {
            drawX -= digitWidth;
            // The clip keeps one cell, so shifting the whole strip left by digit times the pitch
            // shows just that digit. In strip 2, digit 7 draws the image at drawX - 42.
            graphics.setClip(drawX, drawY, glyphMetrics[spriteIndex][0], glyphMetrics[spriteIndex][1]);
            graphics.drawImage(ResourceLoader.extraImages[spriteIndex], drawX - (number % 10) * glyphMetrics[spriteIndex][0], drawY, 20);
            resetClip(graphics);
            number /= 10;
        } while (number != 0);
        return digitCount;
    }

    /**
     * Call once per frame. Each particle first coasts while its velocity decays, pauses, then
     * homes toward the screen's top-left corner, and is finished once its y drops below its y
     * velocity.
     */
    public static void updateEffects(Painter graphics) {
        for (int i = 0; i < effectSlotCount; i++) {
            if (effectAlive[i] > 0) {
                effectTick++;
                for (int j = 0; j < effectSize[i]; j++) {
                    if (effectParticles[i][j][4] <= -1) {
                        continue;
                    }
                    if (effectParticles[i][j][1] < effectParticles[i][j][3]) {
                        // Throttles setAnim on the spare sprite to at least two ticks apart, even
                        // when several particles finish in the same tick.
                        if (effectTick - lastSoundTick > 1) {
                            lastSoundTick = effectTick;
                            ResourceLoader.spareSprite.setAnim((byte) 1);
                        }
                        effectParticles[i][j][4] = -1;
                        effectAlive[i]++;
                        continue;
                    }
                    // State 0: each velocity component that is not zero moves one step toward
                    // zero. Components have different speeds, so one can stop before the other.
                    if (effectParticles[i][j][4] == 0) {
                        if (Math.abs(effectParticles[i][j][2]) > 0) {
                            effectParticles[i][j][2] += effectParticles[i][j][5];
                        }
                        if (Math.abs(effectParticles[i][j][3]) > 0) {
                            effectParticles[i][j][3] += effectParticles[i][j][6];
                        }
                        // Once both components are zero, the particle sits still. On the third
                        // idle tick it switches to state 1, and the state 0 branch no longer runs
                        // for it.
                        if (effectParticles[i][j][2] == 0 && effectParticles[i][j][3] == 0) {
                            effectParticles[i][j][7]++;
                            if (effectParticles[i][j][7] % 3 == 0) {
                                effectParticles[i][j][4] = 1;
                                // Homing velocity is one eighth of the position, fixed from here
                                // on. From (160, 200), v = (20, 26), and after 7 moves y is 18.
                                // That is below 26, so the particle finishes on the next tick.
                                effectParticles[i][j][2] = effectParticles[i][j][0] >> 3;
                                effectParticles[i][j][3] = (effectParticles[i][j][1] >> 3) + 1;
                            }
                        }
                    }
                    effectParticles[i][j][0] -= effectParticles[i][j][2];
                    effectParticles[i][j][1] -= effectParticles[i][j][3];
                    drawCross(graphics, effectParticles[i][j][0], effectParticles[i][j][1], 10, 10, effectFrames[i][j]);
                    effectFrames[i][j]++;
                }
                // Frees the slot once every particle has added its one to effectAlive.
                if (effectAlive[i] - 1 >= effectSize[i]) {
                    effectAlive[i] = 0;
                }
            }
        }
    }

    public static void fillRectColor(Painter graphics, int posX, int posY, int width, int height, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(posX, posY, width, height);
    }

    /**
     * The shape alternates every 4 frames between + and x. For 10x10 the 3x3 white dot starts at
     * offset 4.
     */
    private static void drawCross(Painter graphics, int posX, int posY, int width, int height, int frame) {
        resetClip(graphics);
        graphics.setColor(15310064);
        if (frame % 8 < 4) {
            graphics.drawLine((width >> 1) + posX, posY, (width >> 1) + posX, posY + height);
            graphics.drawLine(posX, (height >> 1) + posY, posX + width, (height >> 1) + posY);
        } else {
            graphics.drawLine(posX, posY, posX + width, posY + height);
            graphics.drawLine(posX, posY + height, posX + width, posY);
        }
        fillRectColor(graphics, ((width - 3) >> 1) + posX + 1, ((height - 3) >> 1) + posY + 1, 3, 3, 0xffffff);
    }

    /**
     * Call once per frame. A free spark is respawned below and to the right of the screen (x
     * 0..410, y 720..790) and is not drawn that call. Live sparks rise 1..6 px, move by speedX
     * (positive values move left), and are freed once x or y reaches 0 or less.
     */
    public static void updateSparks(Painter graphics) {
        resetClip(graphics);
        for (int i = 0; i < sparks.length; i = (byte) (i + 1)) {
            if (sparks[i][0] == 0) {
                sparks[i][0] = 1;
                sparks[i][1] = (short) MathUtil.randomInRange(0, 410);
                sparks[i][2] = (short) MathUtil.randomInRange(720, 790);
                sparks[i][3] = (short) MathUtil.randomInRange(4, 6);
                sparks[i][4] = (short) MathUtil.randomInRange(-2, 6);
                sparks[i][5] = (short) MathUtil.randomInRange(1, 6);
                continue;
            }
            sparks[i][1] -= sparks[i][4];
            sparks[i][2] -= sparks[i][5];
            drawRingFrame(graphics, sparks[i][3], sparks[i][1], sparks[i][2]);
            if (sparks[i][1] <= 0 || sparks[i][2] <= 0) {
                sparks[i][0] = 0;
            }
        }
    }

    /**
     * Scans queue indices 0 through queueSize inclusive. A queueSize of -1 means no sprite is
     * found.
     */
    private static boolean isDisplayed(int sp) {
        boolean found = false;
        for (int i = 0; i <= PlayerData.queueSize; i++) {
            if (PlayerData.queue[i] == sp) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Restores the full 360x640 clip that many helpers here rely on.
     */
    public static void resetClip(Painter graphics) {
        graphics.setClip(0, 0, 360, 640);
    }
}
