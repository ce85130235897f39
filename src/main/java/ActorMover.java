// ---------------------------------------------------------------------------
//  ActorMover — tile-map collision detection and movement correction for sprites
// ---------------------------------------------------------------------------

/**
 * Detects overlapping sprites and slides the actor along tile
 * boundaries to resolve intersections.
 * All methods are static.
 */
public final class ActorMover {

    // Movement directions as stored in Sprite.collideId.
    private static final byte DIR_UP = 0;
    private static final byte DIR_DOWN = 1;
    private static final byte DIR_LEFT = 2;
    private static final byte DIR_RIGHT = 3;

    // -----------------------------------------------------------------------
    //  Temp bounding-box coordinates shared across private methods
    // -----------------------------------------------------------------------

    private static int ownLeft;
    /**
     * These cached edges are written by tryPassAround, wouldCollide, tryMoveAway and both resolve
     * methods. The slide methods read own* without refreshing them, so own* must already hold the
     * actor's current box before any slide call. A nested tryDirection call overwrites both the
     * own* and other* sets.
     */
    private static int ownTop;
    private static int ownRight;
    private static int ownBottom;

    private static int otherLeft;
    private static int otherTop;
    private static int otherRight;
    private static int otherBottom;

    /**
     * Holds the latest checkBlocking result. It is overwritten for every sprite scanned and only
     * passed to setTouched when it is not -1.
     */
    private static int blockFlag;

    // -----------------------------------------------------------------------
    //  Public API — Sprite Interaction
    // -----------------------------------------------------------------------

    /**
     * Scans all sprites and lets each one react to the actor,
     * stopping at the first one that reaches it.
     *
     * @param actor the navigating sprite
     */
    public static void avoidAll(Sprite actor) {
        // Scanning starts at index 1, so sprites[0] is never tested. Once bumpOther reports a
        // collision the loop stops, so at most one collision (action 7) is queued per call.
        for (int idx = 1; idx < ResourceLoader.spriteCount; idx++) {
            Sprite other = ResourceLoader.sprites[idx];
            if (bumpOther(actor, other)) {
                break;
            }
        }
    }

    /**
     * Updates a spawned {@code other} sprite relative to the actor: it
     * moves toward the actor while overlapping it and triggers a
     * collision once their boxes intersect.
     */
    private static boolean bumpOther(Sprite actor, Sprite other) {
        // Returns true only when the post-move intersection test below fires. Every early exit
        // returns false.
        boolean pushed = false;

        // Only spawned sprites are handled here. tryPassAround, wouldCollide and checkBlocking all
        // skip sprites with flagSpawn set.
        if (!other.flagSpawn) {
            return pushed;
        }

        // A sprite that is not moving only gets its idle update.
        if (!other.isMoving()) {
            other.tickIdle();
            return pushed;
        }

        // In ghost mode the other sprite only bounces.
        if (GameScreen.ghostMode) {
            other.bounce();
            return pushed;
        }

        // Quick reject: no overlap.
        if (other.getBodyLeft() >= actor.getHitRight()
                || other.getBodyBottom() >= actor.getHitBottom()
                || other.getBodyRight() <= actor.getLeftEdge()
                || other.getBodyTop() <= actor.getTopEdge()) {

            // No overlap — fall through to a simple state-specific update.
            switch (other.state) {
                // State -1 is set below after a chase, so a sprite that chased and then lost
                // overlap returns to its start. State 0 bounces, and any other state is left
                // untouched.
                case -1:
                    other.moveTowardStart();
                    break;
                case 0:
                    other.bounce();
                    break;
                default:
                    break;
            }
            return pushed;
        }

        // Overlap exists — move the other sprite toward the actor.
        if (other.posX > actor.posX) {
            // Each axis steps 3 pixels toward the actor's position, and an equal coordinate leaves
            // that axis alone. For example, other.posX 50 against actor.posX 40 gives moveX(-3),
            // reaching 47.
            other.moveX(-3);
        } else if (other.posX < actor.posX) {
            other.moveX(3);
        }

        if (other.posY > actor.posY) {
            other.moveY(-3);
        } else if (other.posY < actor.posY) {
            other.moveY(3);
        }

        // Marks the sprite as chasing, so on a later call without overlap the switch above sends
        // it back through moveTowardStart.
        other.state = -1;

        // If they are intersecting after the move, trigger collision.
        if (other.getLeftEdge() < actor.getBodyRight()
                && other.getTopEdge() < actor.getBodyTop()
                && other.getHitRight() > actor.getBodyLeft()
                && other.getHitBottom() > actor.getBodyBottom()) {

            // The spawned sprite's spawnFlag becomes BattleScreen.baseLevel before action 7 is
            // queued. Returning true also ends the scan in avoidAll.
            BattleScreen.baseLevel = other.spawnFlag;
            other.setStopped(false);
            GameScreen.hitFlag = true;
            GameScreen.queueAction(7);
            pushed = true;
        }

        return pushed;
    }

    // -----------------------------------------------------------------------
    //  Tile-map Position Correction
    // -----------------------------------------------------------------------

    /**
     * Looks for a blocking sprite in the actor's movement direction and
     * repositions the actor, then corrects against the tile map.
     * Returns {@code true} if a correction was applied.
     *
     * @param actor the moving sprite
     * @param gap   maximum allowed penetration
     */
    public static boolean updateAvoidance(Sprite actor, int gap) {
        // In ghost mode only flag the blocking sprites, then check the tiles.
        if (GameScreen.ghostMode) {
            // In ghost mode no sprite moves the actor. Each sprite is only reported through
            // setTouched, and control then always reaches the tile check in tryMoveAway.
            // checkBlocking may still spawn a hit effect and pause the game thread here.
            for (int idx = 1; idx < ResourceLoader.spriteCount; idx++) {
                Sprite other = ResourceLoader.sprites[idx];
                blockFlag = checkBlocking(actor, other);
                if (blockFlag != -1) {
                    GameScreen.setTouched(idx, blockFlag);
                }
            }
        } else if (tryDirection(actor, actor.collideId, gap, false)) {
            // A sprite pass-around succeeded, so the tile correction is skipped for this call.
            return true;
        }

        // Tile correction uses the same direction, actor.collideId, and the same gap.
        return tryMoveAway(actor, gap);
    }

    /**
     * For each sprite from index 1, the sprite is first reported through setTouched and then tried
     * for a pass-around. The first success ends the loop, so later sprites are neither reported
     * nor tried on that call. The push flag is true for every internal caller, which stops
     * tryPassAround from calling resolveHorizontal or resolveVertical again and keeps the
     * recursion to one level.
     */
    private static boolean tryDirection(Sprite actor, byte dir, int offset, boolean push) {
        for (int idx = 1; idx < ResourceLoader.spriteCount; idx++) {
            Sprite other = ResourceLoader.sprites[idx];
            blockFlag = checkBlocking(actor, other);
            if (blockFlag != -1) {
                GameScreen.setTouched(idx, blockFlag);
            }

            // A true result means the actor has already been repositioned against this sprite.
            if (tryPassAround(actor, other, dir, offset, push)) {
                return true;
            }
        }

        return false;
    }

    private static boolean tryPassAround(Sprite actor, Sprite other,
                                       byte dir, int offset, boolean push) {
        // Only on-screen sprites that are neither spawned nor special can block movement. Spawned
        // sprites are handled by bumpOther, and special ones only through checkBlocking.
        boolean adjusted = false;

        if (!other.onScreen || other.flagSpawn || other.flagSpecial) {
            return adjusted;
        }

        // Cache bounding boxes.
        ownLeft   = actor.getLeftEdge();
        ownTop    = actor.getTopEdge();
        ownRight  = actor.getHitRight();
        ownBottom = actor.getHitBottom();

        otherLeft   = other.getLeftEdge();
        otherTop    = other.getTopEdge();
        otherRight  = other.getHitRight();
        otherBottom = other.getHitBottom();

        // Skip zero-width boxes.
        if (otherLeft == otherRight) {
            return adjusted;
        }

        // A dir outside 0..3 matches no case and leaves the actor unchanged.
        switch (dir) {
            case DIR_UP:
                // Pixel coordinates are divided by 24 to get tile column and row. The move is
                // allowed only if the tiles under both of the actor's side edges, in the row of
                // the blocker's bottom, do not block upward movement. The actor's top must also be
                // less than offset pixels below that bottom, and the two boxes must overlap on the
                // other sides.
                if (!blocksUp(MapView.tileAt(ownLeft / 24, otherBottom / 24))
                        && !blocksUp(MapView.tileAt(ownRight / 24, otherBottom / 24))
                        && ownTop - otherBottom < offset
                        && otherLeft < ownRight && otherTop < ownBottom
                        && otherRight > ownLeft) {
                    // Puts the actor's top one pixel below the blocker's bottom while keeping the
                    // posY-to-top offset. For example, posY 100, ownTop 90 and otherBottom 95 give
                    // setY(95 + 10 + 1) = 106, so the new top is 96.
                    actor.setY(otherBottom + (actor.posY - ownTop) + 1);
                    // With push false, the actor is then nudged sideways away from the blocker's
                    // posX.
                    if (!push) resolveHorizontal(actor, other);
                    adjusted = true;
                }
                break;

            case DIR_DOWN:
                if (!blocksDown(MapView.tileAt(ownLeft / 24, otherTop / 24))
                        && !blocksDown(MapView.tileAt(ownRight / 24, otherTop / 24))
                        && otherTop - ownBottom < offset
                        && otherLeft < ownRight && ownLeft < otherRight
                        && otherBottom > ownTop) {
                    // Puts the bottom one pixel above the blocker's top. For example, posY 100,
                    // ownBottom 110 and otherTop 105 give setY(105 - 10 - 1) = 94, so the new
                    // bottom is 104.
                    actor.setY(otherTop + (actor.posY - ownBottom) - 1);
                    if (!push) resolveHorizontal(actor, other);
                    adjusted = true;
                }
                break;

            case DIR_LEFT:
                if (!blocksLeft(MapView.tileAt(otherRight / 24, ownTop / 24))
                        && !blocksLeft(MapView.tileAt(otherRight / 24, ownBottom / 24))
                        && ownLeft - otherRight < offset
                        && otherLeft < ownRight && otherTop < ownBottom
                        && otherBottom > ownTop) {
                    // Puts the left edge one pixel right of the blocker's right edge, mirroring
                    // the vertical cases.
                    actor.setX(otherRight + (actor.posX - ownLeft) + 1);
                    if (!push) resolveVertical(actor, other);
                    adjusted = true;
                }
                break;

            case DIR_RIGHT:
                if (!blocksRight(MapView.tileAt(otherLeft / 24, ownTop / 24))
                        && !blocksRight(MapView.tileAt(otherLeft / 24, ownBottom / 24))
                        && otherLeft - ownRight < offset
                        && otherTop < ownBottom && ownLeft < otherRight
                        && otherBottom > ownTop) {
                    // Puts the right edge one pixel left of the blocker's left edge, then nudges
                    // vertically unless push is set.
                    actor.setX(otherLeft + (actor.posX - ownRight) - 1);
                    if (!push) resolveVertical(actor, other);
                    adjusted = true;
                }
                break;

            default:
                break;
        }

        return adjusted;
    }

    // -----------------------------------------------------------------------
    //  Collision Relevance Check
    // -----------------------------------------------------------------------

    /**
     * Tests whether {@code other} overlaps {@code actor} in a relevant way.
     * Returns 64, 8 or 32 depending on the kind of sprite, or -1.
     */
    public static int checkBlocking(Sprite actor, Sprite other) {
        // Stays -1 for off-screen non-special sprites, for spawned, attacking or solid sprites,
        // for zero-width bodies and for boxes rejected by the overlap test below.
        int result = -1;

        // Skip irrelevant sprites.
        if ((!other.onScreen && !other.flagSpecial) || other.flagSpawn
                || other.flagAttacks || other.flagSolid) {
            return result;
        }

        // Skip zero-width bodies.
        if (other.getBodyLeft() == other.getBodyRight()) {
            return result;
        }

        // Quick AABB reject.
        if (other.getBodyLeft() >= actor.getHitRight()
                || other.getBodyBottom() >= actor.getHitBottom()
                || other.getBodyRight() <= actor.getLeftEdge()
                || other.getBodyTop() <= actor.getTopEdge()) {
            return result;
        }

        // Among special sprites, only type 0 has a rule of its own: it is ignored entirely in
        // ghost mode.
        if (other.flagSpecial) {
            // Type 0 special sprites are ignored in ghost mode.
            switch (other.typeId) {
                case 0:
                    if (GameScreen.ghostMode) {
                        return result;
                    }
                    break;
                default:
                    break;
            }

            // A special sprite that fails either the minLevel threshold or canUse(eventFlag)
            // returns -1.
            if (GameScreen.getLevel() >= other.minLevel && GameScreen.canUse(other.eventFlag)) {
                // 64 is returned only when the level is at least minLevel and the eventFlag is
                // usable. Otherwise the special sprite yields -1.
                result = 64;
            }

        } else if (!other.flagTargetable || !other.isMoving()) {
            // flagStatic is tested first, so a sprite with both flagStatic and flagHasDamage
            // yields 8. A sprite with neither flag yields -1.
            if (other.flagStatic) {
                result = 8;
            } else if (other.flagHasDamage) {
                result = 32;
            }

        } else {
            // Targetable and moving — trigger hit.
            GameHud.spawnEffect(MathUtil.randomInRange(7, 12), other);
            Midlet.gameThread.pause(MathUtil.randomInRange(70, 150));
            GameScreen.markFlagged(other.getTargetFlagId());
            other.setStopped(false);
        }

        return result;
    }

    // -----------------------------------------------------------------------
    //  Body Width Checks
    // -----------------------------------------------------------------------

    /**
     * Returns true if the animator's left and right values differ.
     */
    public static boolean hasWidth(SpriteAnimator anim) {
        // Same left/right inequality test as hasWidth(Sprite), applied to an animator.
        return anim.getLeft() != anim.getRight();
    }

    /**
     * Returns true if the sprite has non-zero body width.
     *
     * @param actor the sprite to test
     */
    public static boolean hasWidth(Sprite actor) {
        // Uses the body box. This is the same test checkBlocking applies before treating a sprite
        // as relevant.
        return actor.getBodyLeft() != actor.getBodyRight();
    }

    // -----------------------------------------------------------------------
    //  Internal Helpers
    // -----------------------------------------------------------------------

    private static boolean tryMoveAway(Sprite actor, int gap) {
        // Returns false for an off-screen actor or a collideId outside 0..3. Caching own* here is
        // required because the slide methods read those fields rather than the actor.
        boolean result = false;

        if (actor.onScreen) {
            ownLeft   = actor.getLeftEdge();
            ownTop    = actor.getTopEdge();
            ownRight  = actor.getHitRight();
            ownBottom = actor.getHitBottom();

            switch (actor.collideId) {
                case DIR_UP:
                    result = slideUp(actor, gap);
                    break;
                case DIR_DOWN:
                    result = slideDown(actor, gap);
                    break;
                case DIR_LEFT:
                    result = slideLeft(actor, gap);
                    break;
                case DIR_RIGHT:
                    result = slideRight(actor, gap);
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns {@code true} if the actor overlaps another sprite or the
     * tile at its position is accepted by {@link #isFree(byte)}.
     */
    public static boolean isStuck(Sprite actor) {
        // The overlap scan comes before the tile test, so any overlapping sprite makes the result
        // true whatever the tile is. With no overlap, a tile of 0 or -2 gives true and any other
        // value gives false.
        boolean stuck = true;

        for (int idx = 1; idx < ResourceLoader.spriteCount; idx++) {
            Sprite other = ResourceLoader.sprites[idx];
            if (wouldCollide(actor, other)) {
                return stuck;
            }
        }

        // Samples only the tile under the actor's position point, not its bounding box.
        byte openTile = MapView.tileAt(actor.posX / 24, actor.posY / 24);

        if (!isFree(openTile)) {
            stuck = false;
        }

        return stuck;
    }

    private static boolean wouldCollide(Sprite actor, Sprite other) {
        boolean result = false;

        if (other.onScreen && !other.flagSpawn && !other.flagSpecial) {
            ownLeft   = actor.getLeftEdge();
            ownTop    = actor.getTopEdge();
            ownRight  = actor.getHitRight();
            ownBottom = actor.getHitBottom();

            otherLeft   = other.getLeftEdge();
            otherTop    = other.getTopEdge();
            otherRight  = other.getHitRight();
            otherBottom = other.getHitBottom();

            // The comparisons are strict, so boxes that only touch do not collide. For example,
            // otherLeft 50 against ownRight 50 gives false. Zero-width boxes never collide.
            if (otherLeft != otherRight && otherLeft < ownRight && otherTop < ownBottom
                    && otherRight > ownLeft && otherBottom > ownTop) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Re-reads own* because tryPassAround has just moved the actor and slideRight and slideLeft
     * read the cached edges.
     */
    private static void resolveHorizontal(Sprite actor, Sprite other) {
        ownLeft   = actor.getLeftEdge();
        ownTop    = actor.getTopEdge();
        ownRight  = actor.getHitRight();
        ownBottom = actor.getHitBottom();

        // When posX is strictly greater the actor goes right, and an equal posX goes left. Each
        // side first tries to pass a sprite, then to slide against tiles, and only if both fail
        // moves 2 pixels.
        if (actor.posX > other.posX) {
            if (!tryDirection(actor, DIR_RIGHT, 2, true) && !slideRight(actor, 2)) {
                actor.moveX(2);
            }
        } else if (!tryDirection(actor, DIR_LEFT, 2, true) && !slideLeft(actor, 2)) {
            actor.moveX(-2);
        }
    }

    /**
     * Re-reads own* for the same reason as resolveHorizontal, before slideDown or slideUp use
     * them.
     */
    private static void resolveVertical(Sprite actor, Sprite other) {
        ownLeft   = actor.getLeftEdge();
        ownTop    = actor.getTopEdge();
        ownRight  = actor.getHitRight();
        ownBottom = actor.getHitBottom();

        // When posY is strictly greater the actor goes down, and an equal posY goes up. The
        // fallback order matches resolveHorizontal.
        if (actor.posY > other.posY) {
            if (!tryDirection(actor, DIR_DOWN, 2, true) && !slideDown(actor, 2)) {
                actor.moveY(2);
            }
        } else if (!tryDirection(actor, DIR_UP, 2, true) && !slideUp(actor, 2)) {
            actor.moveY(-2);
        }
    }

    // -----------------------------------------------------------------------
    //  Slide — per-direction tile map checks
    // -----------------------------------------------------------------------

    private static boolean slideUp(Sprite actor, int gap) {
        // Returns true when the actor was stopped at a tile boundary. Each correction moves the
        // top edge to tileRow * 24 + 1.
        boolean success = true;

        int tileRow = ownTop / 24;
        int tileCol = actor.posX / 24;
        // Ranges from 1 down to -22. For example, ownTop 48 gives 1, moving down to 49, and ownTop
        // 60 gives -11, moving up to 49.
        int overlap = tileRow * 24 - ownTop + 1;

        // Only tops close to the row boundary are corrected. With gap 2, ownTop 50 gives -1 and
        // continues, while ownTop 51 gives -2 and returns false.
        if (overlap <= -gap) {
            return false;
        }

        byte tileAbove = MapView.tileAt(tileCol, tileRow - 1);

        // Tiles of 9 or more count as hazards in every slide direction: the actor is stopped and
        // an effect is spawned with the tile value, with no sideways nudge.
        if (isHazard(tileAbove)) {
            actor.moveY(overlap);
            GameEffects.spawn(tileAbove);
            return success;
        }

        // In ghost mode only tiles of -2 or less stop the actor, with no nudge. Tile 0, which
        // blocks in normal mode, does not stop it here.
        if (GameScreen.ghostMode) {
            if (isBlockedTile(tileAbove)) {
                actor.moveY(overlap);
                return success;
            }
            return false;
        }

        // After stopping, the right side is tried first. It is used only if the neighbouring
        // column's tile neither blocks rightward movement nor has a tile above that blocks upward.
        // The left side is tried only when the right fails, and if both fail there is no nudge.
        if (blocksUp(tileAbove)) {
            actor.moveY(overlap);

            // Determine best perpendicular fix.
            int rightX = tileCol + 1;
            if (!blocksRight(MapView.tileAt(rightX, tileRow))
                    && !blocksUp(MapView.tileAt(rightX, tileRow - 1))) {
                if (!tryDirection(actor, DIR_RIGHT, 2, true)) {
                    actor.moveX(2);
                }
            } else {
                int leftX = tileCol - 1;
                if (!blocksLeft(MapView.tileAt(leftX, tileRow))
                        && !blocksUp(MapView.tileAt(leftX, tileRow - 1))) {
                    if (!tryDirection(actor, DIR_LEFT, 2, true)) {
                        actor.moveX(-2);
                    }
                }
            }
            return success;
        }

        // Nothing directly above — check diagonals.
        int sideL = ownLeft / 24;
        // The diagonal check runs only when the box spans more than one column. It compares posX's
        // column with the left edge's column to decide which side of the box sticks out into a
        // neighbour column.
        if (sideL != ownRight / 24) {
            if (tileCol == sideL) {
                // Body partially in right column — check above that.
                int topRow = tileRow - 1;
                if (blocksUp(MapView.tileAt(tileCol + 1, topRow))) {
                    actor.moveY(overlap);
                    // Moves the right edge to one pixel left of the next column. For example,
                    // ownLeft 40, ownRight 52 and posX 46 give tileCol 1 and moveX(48 - 52 - 1) =
                    // -5, so the right edge becomes 47.
                    actor.moveX((tileCol + 1) * 24 - ownRight - 1);
                    tryDirection(actor, DIR_LEFT, 2, true);
                    return success;
                }
            } else {
                // Body partially in left column — check above that.
                int topRow = tileRow - 1;
                if (blocksUp(MapView.tileAt(tileCol - 1, topRow))) {
                    actor.moveY(overlap);
                    actor.moveX(tileCol * 24 - ownLeft + 1);
                    tryDirection(actor, DIR_RIGHT, 2, true);
                    return success;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors slideUp, but the stop position is the bottom edge at (tileRow + 1) * 24 - 5.
     */
    private static boolean slideDown(Sprite actor, int gap) {
        boolean success = true;

        int tileRow = ownBottom / 24;
        int tileCol = actor.posX / 24;
        // For example, ownBottom 66 is in row 2 and gives 72 - 66 - 5 = 1, so the bottom becomes
        // 67. ownBottom 70 gives -3, which also ends at 67.
        int overlap = (tileRow + 1) * 24 - ownBottom - 5;

        // Bottoms that are far enough above the boundary are left alone. With gap 2, ownBottom 64
        // gives 3 and returns false.
        if (overlap >= gap) {
            return false;
        }

        byte tileBelow = MapView.tileAt(tileCol, tileRow + 1);

        // Same hazard handling as slideUp.
        if (isHazard(tileBelow)) {
            actor.moveY(overlap);
            GameEffects.spawn(tileBelow);
            return success;
        }

        if (GameScreen.ghostMode) {
            if (isBlockedTile(tileBelow)) {
                actor.moveY(overlap);
                return success;
            }
            return false;
        }

        // The nudge order is the same as in slideUp, right before left, but it tests blocksDown on
        // the tiles below the neighbour columns.
        if (blocksDown(tileBelow)) {
            actor.moveY(overlap);

            int rightX = tileCol + 1;
            if (!blocksRight(MapView.tileAt(rightX, tileRow))
                    && !blocksDown(MapView.tileAt(rightX, tileRow + 1))) {
                if (!tryDirection(actor, DIR_RIGHT, 2, true)) {
                    actor.moveX(2);
                }
            } else {
                int leftX = tileCol - 1;
                if (!blocksLeft(MapView.tileAt(leftX, tileRow))
                        && !blocksDown(MapView.tileAt(leftX, tileRow + 1))) {
                    if (!tryDirection(actor, DIR_LEFT, 2, true)) {
                        actor.moveX(-2);
                    }
                }
            }
            return success;
        }

        // Nothing directly below — check the neighbouring columns.
        int sideL = ownLeft / 24;
        // The box spans two or more columns. The tile below the neighbour column decides whether
        // the actor stops and shifts back inside its own column.
        if (sideL != ownRight / 24) {
            if (tileCol == sideL) {
                // Right column.
                if (blocksDown(MapView.tileAt(tileCol + 1, tileRow + 1))) {
                    actor.moveY(overlap);
                    // Same right-edge shift as in slideUp, to one pixel left of column tileCol +
                    // 1.
                    actor.moveX((tileCol + 1) * 24 - ownRight - 1);
                    tryDirection(actor, DIR_LEFT, 2, true);
                    return success;
                }
            } else {
                // Left column.
                if (blocksDown(MapView.tileAt(tileCol - 1, tileRow + 1))) {
                    actor.moveY(overlap);
                    actor.moveX(tileCol * 24 - ownLeft + 1);
                    tryDirection(actor, DIR_RIGHT, 2, true);
                    return success;
                }
            }
        }

        return false;
    }

    /**
     * The horizontal counterpart of slideUp. Here the nudge tries the row below first, then the
     * row above.
     */
    private static boolean slideLeft(Sprite actor, int gap) {
        boolean success = true;

        int tileCol = ownLeft / 24;
        int tileRow = actor.posY / 24;
        // Moves the left edge to tileCol * 24 + 4. For example, ownLeft 53 gives 48 - 53 + 4 = -1,
        // so the left edge becomes 52.
        int overlap = tileCol * 24 - ownLeft + 4;

        // With gap 2, ownLeft 53 continues, while ownLeft 54 gives -2 and returns false.
        if (overlap <= -gap) {
            return false;
        }

        byte tileLeft = MapView.tileAt(tileCol - 1, tileRow);

        // Same hazard handling as slideUp, applied on the x axis.
        if (isHazard(tileLeft)) {
            actor.moveX(overlap);
            GameEffects.spawn(tileLeft);
            return success;
        }

        if (GameScreen.ghostMode) {
            if (isBlockedTile(tileLeft)) {
                actor.moveX(overlap);
                return success;
            }
            return false;
        }

        // The row below is used only if its tile to the left does not block leftward movement and
        // the tile under the actor does not block downward. Otherwise the row above is tested with
        // blocksUp, and if both fail there is no nudge.
        if (blocksLeft(tileLeft)) {
            actor.moveX(overlap);

            int rowBelow = tileRow + 1;
            if (!blocksLeft(MapView.tileAt(tileCol - 1, rowBelow))
                    && !blocksDown(MapView.tileAt(tileCol, rowBelow))) {
                if (!tryDirection(actor, DIR_DOWN, 2, true)) {
                    actor.moveY(2);
                }
            } else {
                int rowAbove = tileRow - 1;
                if (!blocksLeft(MapView.tileAt(tileCol - 1, rowAbove))
                        && !blocksUp(MapView.tileAt(tileCol, rowAbove))) {
                    if (!tryDirection(actor, DIR_UP, 2, true)) {
                        actor.moveY(-2);
                    }
                }
            }
            return success;
        }

        // Nothing directly left — check diagonals.
        int sideT = ownTop / 24;
        // The box spans two or more rows. posY's row decides whether the bottom or the top part
        // sticks out next to a blocking tile.
        if (sideT != ownBottom / 24) {
            if (tileRow == sideT) {
                // Body partially in the row below.
                int leftCol = tileCol - 1;
                if (blocksLeft(MapView.tileAt(leftCol, tileRow + 1))) {
                    actor.moveX(overlap);
                    // Moves the bottom edge to one pixel above the next row's boundary, mirroring
                    // the column shift in slideUp.
                    actor.moveY((tileRow + 1) * 24 - ownBottom - 1);
                    tryDirection(actor, DIR_UP, 2, true);
                    return success;
                }
            } else {
                // Body partially in the row above.
                int leftCol = tileCol - 1;
                if (blocksLeft(MapView.tileAt(leftCol, tileRow - 1))) {
                    actor.moveX(overlap);
                    actor.moveY(tileRow * 24 - ownTop + 1);
                    tryDirection(actor, DIR_DOWN, 2, true);
                    return success;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors slideLeft, but the stop position is the right edge at (tileCol + 1) * 24 - 1.
     */
    private static boolean slideRight(Sprite actor, int gap) {
        boolean success = true;

        // Subtracting 5 keeps a right edge up to 5 pixels past a boundary in the earlier column.
        // For example, ownRight 76 gives 71 / 24 = 2, so it is pulled back to 71.
        int tileCol = (ownRight - 5) / 24;
        int tileRow = actor.posY / 24;
        // For example, ownRight 73 gives 72 - 73 - 1 = -2 and ownRight 70 gives 1. Both leave the
        // right edge at 71.
        int overlap = (tileCol + 1) * 24 - ownRight - 1;

        // With gap 2, ownRight 68 gives 3 and returns false. ownRight 77 falls in column 3, gives
        // 18, and also returns false.
        if (overlap >= gap) {
            return false;
        }

        byte tileRight = MapView.tileAt(tileCol + 1, tileRow);

        if (isHazard(tileRight)) {
            actor.moveX(overlap);
            GameEffects.spawn(tileRight);
            return success;
        }

        if (GameScreen.ghostMode) {
            if (isBlockedTile(tileRight)) {
                actor.moveX(overlap);
                return success;
            }
            return false;
        }

        // The nudge order matches slideLeft, below before above, but it tests blocksRight on the
        // neighbour column.
        if (blocksRight(tileRight)) {
            actor.moveX(overlap);

            int rowBelow = tileRow + 1;
            if (!blocksRight(MapView.tileAt(tileCol + 1, rowBelow))
                    && !blocksDown(MapView.tileAt(tileCol, rowBelow))) {
                if (!tryDirection(actor, DIR_DOWN, 2, true)) {
                    actor.moveY(2);
                }
            } else {
                int rowAbove = tileRow - 1;
                if (!blocksRight(MapView.tileAt(tileCol + 1, rowAbove))
                        && !blocksUp(MapView.tileAt(tileCol, rowAbove))) {
                    if (!tryDirection(actor, DIR_UP, 2, true)) {
                        actor.moveY(-2);
                    }
                }
            }
            return success;
        }

        // Nothing directly right — check diagonals.
        int sideT = ownTop / 24;
        // Multi-row boxes are checked against the tile right of the row that sticks out.
        if (sideT != ownBottom / 24) {
            if (tileRow == sideT) {
                // Body partially in the row below.
                int rightCol = tileCol + 1;
                if (blocksRight(MapView.tileAt(rightCol, tileRow + 1))) {
                    actor.moveX(overlap);
                    // Moves the bottom edge to one pixel above row tileRow + 1 and then tries to
                    // pass a sprite upward.
                    actor.moveY((tileRow + 1) * 24 - ownBottom - 1);
                    tryDirection(actor, DIR_UP, 2, true);
                    return success;
                }
            } else {
                // Body partially in the row above.
                int rightCol = tileCol + 1;
                if (blocksRight(MapView.tileAt(rightCol, tileRow - 1))) {
                    actor.moveX(overlap);
                    actor.moveY(tileRow * 24 - ownTop + 1);
                    tryDirection(actor, DIR_DOWN, 2, true);
                    return success;
                }
            }
        }

        return false;
    }

    // -----------------------------------------------------------------------
    //  Tile Query Helpers
    // -----------------------------------------------------------------------

    private static boolean isHazard(byte tileVal) {
        // A tile of 9 or more is a hazard in every slide direction, and no blocks* table contains
        // such values.
        return tileVal >= 9;
    }

    /**
     * Only 0 and -2 count. isStuck treats these as the stuck case when no sprite overlaps.
     */
    private static boolean isFree(byte tileVal) {
        return tileVal == 0 || tileVal == -2;
    }

    /**
     * Used only in ghost mode, where it replaces the four per-direction tables.
     */
    private static boolean isBlockedTile(byte tileVal) {
        return tileVal <= -2;
    }

    /**
     * The values 0 and -2 appear in all four tables, so they block from every side. Values 1 to 4
     * each block one direction, and 5 to 8 each block two. Any value outside -2..8, including -1,
     * blocks no direction.
     */
    private static boolean blocksUp(byte tileVal) {
        switch (tileVal) {
            case -2:
            case 0:
            case 3:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Blocks downward movement for 1, 5 and 8, along with 0 and -2.
     */
    private static boolean blocksDown(byte tileVal) {
        switch (tileVal) {
            case -2:
            case 0:
            case 1:
            case 5:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Blocks leftward movement for 4, 7 and 8, along with 0 and -2.
     */
    private static boolean blocksLeft(byte tileVal) {
        switch (tileVal) {
            case -2:
            case 0:
            case 4:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Blocks rightward movement for 2, 5 and 6, along with 0 and -2.
     */
    private static boolean blocksRight(byte tileVal) {
        switch (tileVal) {
            case -2:
            case 0:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }
}
