/*
 * Loads game assets from bundled resources and keeps them in static fields shared across the game:
 * a data table file, per-level world entries, sprites with their animation data, overlay sprites,
 * images and MIDI music. A level runs loadWorld first to read entry types, positions and config
 * bytes, then rebuildSprites to turn each entry into a Sprite slot, with entries of one type
 * sharing an image through Sprite.copyOf. loadSpriteSetById can then reuse those images. unloadAll
 * and shutdown drop the tables and sprites again, so loadWorld must run before the next rebuild.
 * Music is a single looping player whose volume follows soundMode.
 */
import com.app.platform.ui.Image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state and methods are static, so every caller sees the same loaded assets.
 */
public final class ResourceLoader {
    /**
     * Maps each world entry index to its slot in sprites; buildSprites fills it and rebuildSprites
     * then passes it through MathUtil.sortByPriority.
     */
    public static int[] spriteIndex;
    /**
     * Raw byte block read first from /d/zk.hy; its length comes from a leading int.
     */
    public static byte[] dataBytes;
    public static Image mainImage;
    /**
     * Per entry config bytes from the level file: [0] is the start animation and [1] the flag bits
     * that Sprite.loadConfig decodes; which later bytes matter depends on those flags.
     */
    public static byte[][] frameParts;
    /**
     * Short tables read after dataBytes from /d/zk.hy, one array per table.
     */
    public static short[][] texts;
    /**
     * Per entry start position as {x, y}, handed to Sprite.loadConfig.
     */
    public static short[][] spritePairs;
    /**
     * Per entry type id; it names the /n/<id>.hy and /n/<id>.png resources, and entries with equal
     * ids share one image.
     */
    public static short[] spriteTypes;
    public static Image backgroundImage;
    public static Image normalImage;
    /**
     * Slots built by buildSprites, sized to the entry count; slot 0 is special-cased by
     * Sprite.draw and cleared only by clearHud.
     */
    public static Sprite[] sprites;
    public static Sprite spareSprite;
    /**
     * Overlay sprites from ids 300, 301 and 302, loaded by initOverlays only while their field is
     * null.
     */
    public static Sprite hudTop;
    public static Sprite hudMiddle;
    public static Sprite hudBottom;
    public static Image arrowImage;
    public static Image lockImage;
    /**
     * Four slots; loadUiImages fills indexes 2 and 3.
     */
    public static Image[] extraImages;
    /**
     * Equals spriteTypes.length after buildSprites; releaseSprites clears slots 1 to
     * spriteCount-1.
     */
    public static int spriteCount;
    /**
     * Number of the MIDI resource /u/<trackId>.mid; startTrack stores the requested track here
     * even when no player is started.
     */
    public static byte trackId;
    /**
     * 0 keeps music off; any other value enables it and sets the volume level to soundMode*12,
     * e.g. 3 gives 36.
     */
    public static byte soundMode;
    /**
     * The single MIDI player; startTrack creates a new one only while this is null.
     */
    public static Player player;

    static {
        ResourceLoader.extraImages = new Image[4];
        ResourceLoader.spriteCount = 0;
        ResourceLoader.trackId = 1;
        ResourceLoader.soundMode = 0;
        ResourceLoader.player = null;
    }

    /**
     * A missing image leaves its field null, because loadPng turns any failure into null.
     */
    public static void loadUiImages() {
        ResourceLoader.lockImage = loadImage("/u/y");
        ResourceLoader.normalImage = loadImage("/u/n");
        ResourceLoader.arrowImage = loadImage("/u/c");
        loadImage("/u/mon");
        ResourceLoader.extraImages[2] = loadImage("/u/n2");
        ResourceLoader.extraImages[3] = loadImage("/u/n3");
    }

    /**
     * Does nothing without a player or a VolumeControl, and ignores any exception from the player.
     */
    private static void setVolume(final int volume) {
        try {
            if (ResourceLoader.player != null) {
                final VolumeControl volumeControl = (VolumeControl)ResourceLoader.player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                    volumeControl.setMute(false);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Loads and configures a slot only when it is empty, then calls setStopped(false);
     * Sprite.setStopped stores the negation of its argument, so this sets stopped to true whatever
     * config bit 0x1 said. buildSprites allocates a new array first, so there every slot is empty
     * and gets loaded.
     */
    private static void ensureSprite(final int slot, final int entry) {
        if (ResourceLoader.sprites[slot] == null) {
            loadSpriteCopy(slot, entry);
            ResourceLoader.sprites[slot].loadConfig(ResourceLoader.spritePairs[entry], ResourceLoader.frameParts[entry]);
        }
        ResourceLoader.sprites[slot].setStopped(false);
    }

    /**
     * Reads the 16-bit sprite format from /n/<name>.hy: an unsigned short count of 4-value parts,
     * an unsigned short count of frames each with its own unsigned short row count of 4 values,
     * then run-length encoded sequences; the image is /n/<name>.png. Any exception, such as a
     * missing file or a bad count, makes it return null.
     */
    public static SpriteAnimator loadSpriteSet(final String name) {
        SpriteAnimator spriteAnimator;
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b("/n/".getClass(), "/n/" + name + ".hy"));
            final short[][] parts = new short[dataInputStream.readUnsignedShort()][4];
            for (int i = 0; i < parts.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    parts[i][j] = dataInputStream.readShort();
                }
            }
            final short[][][] frames = new short[dataInputStream.readUnsignedShort()][][];
            for (int k = 0; k < frames.length; ++k) {
                frames[k] = new short[dataInputStream.readUnsignedShort()][4];
                for (int l = 0; l < frames[k].length; ++l) {
                    for (int c = 0; c < 4; ++c) {
                        frames[k][l][c] = dataInputStream.readShort();
                    }
                }
            }
            final short[][] sequences = new short[dataInputStream.readUnsignedShort()][];
            for (int s = 0; s < sequences.length; ++s) {
                // first half holds repeat counts, second half the frame values
                final short[] runs = new short[dataInputStream.readUnsignedShort()];
                int total = 0;
                for (int r = 0; r < runs.length; ++r) {
                    runs[r] = dataInputStream.readShort();
                    if (r < runs.length >> 1) {
                        total += runs[r];
                    }
                }
                // Example: runs {2, 1, 5, 7} give counts 2 and 1 with values 5 and 7, so total is
                // 3 and the sequence becomes {5, 5, 7}; with an odd length the last entry is never
                // read.
                sequences[s] = new short[total];
                int pos = 0;
                for (int run = 0; run < runs.length >> 1; ++run) {
                    for (int repeat = 0; repeat < runs[run]; ++repeat, ++pos) {
                        sequences[s][pos] = runs[(runs.length >> 1) + run];
                    }
                }
            }
            spriteAnimator = new SpriteAnimator(loadImage("/n/" + name), parts, frames, sequences);
            dataInputStream.close();
            // Asks for a collection so the stream and temporary run arrays can be reclaimed before
            // the next load.
            System.gc();
        }
        catch (Exception ex) {
            spriteAnimator = null;
        }
        return spriteAnimator;
    }

    /**
     * Appends .png to the path; any failure returns null, so callers get a null image instead of
     * an exception.
     */
    public static Image loadPng(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path + ".png");
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * Delegates to loadPng, so paths are given without the extension.
     */
    public static Image loadImage(final String path) {
        return loadPng(path);
    }

    /**
     * Loads each overlay only if its field is null, so hudBottom, which clearHud leaves set, is
     * reused across levels. There is no catch here: if loadSprite returned null, setStopped throws
     * a NullPointerException out to the caller of rebuildSprites. Each setStopped(false) leaves
     * the overlay stopped, since setStopped negates its argument.
     */
    private static void initOverlays() {
        if (ResourceLoader.hudTop == null) {
            ResourceLoader.hudTop = loadSprite(300);
        }
        if (ResourceLoader.hudMiddle == null) {
            ResourceLoader.hudMiddle = loadSprite(301);
        }
        if (ResourceLoader.hudBottom == null) {
            ResourceLoader.hudBottom = loadSprite(302);
        }
        ResourceLoader.hudTop.setStopped(false);
        ResourceLoader.hudMiddle.setStopped(false);
        ResourceLoader.hudBottom.setStopped(false);
    }

    private static void stopMusic() {
        if (ResourceLoader.player != null) {
            try {
                // 400 is Player.STARTED, so a playing track is muted before it is stopped and
                // closed.
                if (ResourceLoader.player.getState() == 400) {
                    setVolume(0);
                }
                ResourceLoader.player.stop();
                ResourceLoader.player.close();
                // Reached only when stop and close succeed; a MediaException leaves player set,
                // and startTrack then builds no new player.
                ResourceLoader.player = null;
            }
            catch (MediaException ex) {}
        }
    }

    /**
     * Needs loadWorld first, since buildSprites reads spriteTypes, spritePairs and frameParts; the
     * index is reordered only after all slots exist, so loadSpriteCopy during the build sees the
     * original entry-to-slot mapping.
     */
    public static void rebuildSprites() {
        buildSprites();
        ResourceLoader.spriteIndex = MathUtil.sortByPriority(ResourceLoader.spriteIndex);
    }

    /**
     * Resets effects only; sprites and tables stay loaded.
     */
    public static void releaseLevel() {
        Effects.reset();
    }

    /**
     * Order matters: unloadAll clears slots 1 and up, then clearHud clears slot 0, so every slot
     * ends null; clearHud indexes sprites directly and throws if buildSprites never ran.
     */
    public static void shutdown() {
        unloadAll();
        clearHud();
        MapView.releaseBuffers();
        // A null overlay is skipped; otherwise it is disposed before its reference is dropped.
        if (Midlet.gameThread.overlay != null) {
            Midlet.gameThread.overlay.dispose();
            Midlet.gameThread.overlay = null;
        }
        PlayerData.releaseTables();
    }

    /**
     * Drops level data but keeps slot 0, the overlays, the data tables and music; loadWorld must
     * run again before rebuildSprites.
     */
    public static void unloadAll() {
        clearSpriteData();
        Effects.release();
        MapView.unloadMap();
    }

    /**
     * Afterwards spriteTypes is null, so buildSprites without a new loadWorld fails inside its try
     * and only initOverlays runs; loadSpriteSetById returns null for the same reason.
     */
    private static void clearSpriteData() {
        releaseSprites();
        ResourceLoader.spriteTypes = null;
        ResourceLoader.spritePairs = null;
        ResourceLoader.frameParts = null;
        System.gc();
    }

    /**
     * Reads /d/zk.hy as an int byte count and that many bytes, then a short table count and, per
     * table, a short length followed by that many shorts. Errors are swallowed, so a truncated
     * file leaves whatever was read so far in place, with later texts rows null.
     */
    public static void loadDataTables() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b("/d/".getClass(), "/d/zk.hy"));
            // A negative count throws NegativeArraySizeException, which the catch below also
            // absorbs.
            ResourceLoader.dataBytes = new byte[dataInputStream.readInt()];
            for (int i = 0; i < ResourceLoader.dataBytes.length; ++i) {
                ResourceLoader.dataBytes[i] = dataInputStream.readByte();
            }
            final short tableCount = dataInputStream.readShort();
            ResourceLoader.texts = new short[tableCount][];
            for (int j = 0; j < tableCount; ++j) {
                ResourceLoader.texts[j] = new short[dataInputStream.readShort()];
                for (int k = 0; k < ResourceLoader.texts[j].length; ++k) {
                    ResourceLoader.texts[j][k] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Starts at 1, so slot 0 survives unloadAll; clearHud is what clears it.
     */
    private static void releaseSprites() {
        if (ResourceLoader.sprites != null) {
            for (int i = 1; i < ResourceLoader.spriteCount; ++i) {
                ResourceLoader.sprites[i] = null;
            }
        }
    }

    /**
     * Reads the level file named by GameScreen.levelId: three header bytes, an unsigned byte entry
     * count and, per entry, a type short, an x and a y short and a signed byte length of config
     * bytes. Only IOException is caught; a negative config length raises
     * NegativeArraySizeException out to the caller of loadWorld.
     */
    private static void loadWorldData() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b("/w/".getClass(), "/w/" + GameScreen.levelId + ".hy"));
            MapView.mapIndex = dataInputStream.readByte();
            // Ids are built from a byte and a suffix, e.g. byte 3 gives "3m" here and "3c" for
            // nextMapId.
            MapView.currentMapId = dataInputStream.readByte() + "m";
            MapView.nextMapId = dataInputStream.readByte() + "c";
            // The three per-entry arrays are allocated together with one length, which
            // buildSprites relies on when it indexes all of them by entry.
            ResourceLoader.spriteTypes = new short[dataInputStream.readUnsignedByte()];
            ResourceLoader.spritePairs = new short[ResourceLoader.spriteTypes.length][2];
            ResourceLoader.frameParts = new byte[ResourceLoader.spriteTypes.length][];
            for (int i = 0; i < ResourceLoader.spriteTypes.length; ++i) {
                ResourceLoader.spriteTypes[i] = dataInputStream.readShort();
                ResourceLoader.spritePairs[i][0] = dataInputStream.readShort();
                ResourceLoader.spritePairs[i][1] = dataInputStream.readShort();
                ResourceLoader.frameParts[i] = new byte[dataInputStream.readByte()];
                for (int j = 0; j < ResourceLoader.frameParts[i].length; ++j) {
                    ResourceLoader.frameParts[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each entry gets its own sprite slot. Entries with flag 0x10 take slots counting up from 0,
     * the rest count up after them. spriteIndex[i] is set before the sprite is loaded so later entries
     * of the same type can find it.
     */
    private static void buildSprites() {
        try {
            ResourceLoader.spriteCount = ResourceLoader.spriteTypes.length;
            ResourceLoader.sprites = new Sprite[ResourceLoader.spriteCount];
            ResourceLoader.spriteIndex = new int[ResourceLoader.spriteCount];
            int attackSlot = 0;
            // otherSlot first becomes the number of flagged entries, so unflagged ones start right
            // after them. Example: five entries with entries 1 and 3 flagged get slots 2, 0, 3, 1,
            // 4.
            int otherSlot = 0;
            for (int i = 0; i < ResourceLoader.spriteCount; ++i) {
                // Every entry needs at least two config bytes; a shorter one throws here, the
                // catch ends the build and the slots stay null.
                if ((MathUtil.toUnsigned(ResourceLoader.frameParts[i][1]) & 0x10) != 0x0) {
                    ++otherSlot;
                }
            }
            for (int i = 0; i < ResourceLoader.spriteCount; ++i) {
                if ((MathUtil.toUnsigned(ResourceLoader.frameParts[i][1]) & 0x10) != 0x0) {
                    ResourceLoader.spriteIndex[i] = attackSlot;
                    ensureSprite(attackSlot, i);
                    ++attackSlot;
                }
                else {
                    ResourceLoader.spriteIndex[i] = otherSlot;
                    createSprite(otherSlot, i);
                    ++otherSlot;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even after a failure above, so the overlays are prepared whatever the level data
        // held.
        initOverlays();
    }

    public static void loadWorld() {
        loadWorldData();
    }

    /**
     * 8-bit version of loadSpriteSet: counts are unsigned bytes, so at most 255 parts, frames or
     * sequences, and values are signed bytes; files are /n/<id>.hy and /n/<id>.png. Any exception
     * returns null, which makes callers that configure the result throw.
     */
    public static Sprite loadSprite(final int id) {
        Sprite sprite;
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b("/n/".getClass(), "/n/" + id + ".hy"));
            final byte[][] parts = new byte[dataInputStream.readUnsignedByte()][4];
            for (int i = 0; i < parts.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    parts[i][j] = dataInputStream.readByte();
                }
            }
            final byte[][][] frames = new byte[dataInputStream.readUnsignedByte()][][];
            for (int k = 0; k < frames.length; ++k) {
                frames[k] = new byte[dataInputStream.readUnsignedByte()][4];
                for (int l = 0; l < frames[k].length; ++l) {
                    for (int c = 0; c < 4; ++c) {
                        frames[k][l][c] = dataInputStream.readByte();
                    }
                }
            }
            final byte[][] sequences = new byte[dataInputStream.readUnsignedByte()][];
            for (int s = 0; s < sequences.length; ++s) {
                // first half holds repeat counts, second half the frame values
                final byte[] runs = new byte[dataInputStream.readUnsignedByte()];
                int total = 0;
                for (int r = 0; r < runs.length; ++r) {
                    runs[r] = dataInputStream.readByte();
                    if (r < runs.length >> 1) {
                        // A negative count (a byte above 127) always makes this build throw,
                        // through a negative array size or by writing past total, so the method
                        // returns null.
                        total += runs[r];
                    }
                }
                sequences[s] = new byte[total];
                int pos = 0;
                for (int run = 0; run < runs.length >> 1; ++run) {
                    for (int repeat = 0; repeat < runs[run]; ++repeat, ++pos) {
                        sequences[s][pos] = runs[(runs.length >> 1) + run];
                    }
                }
            }
            sprite = new Sprite(loadImage("/n/" + id), parts, frames, sequences);
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * The loop clears slot 0 only; hudTop and hudMiddle are nulled so initOverlays loads them
     * again, while hudBottom stays loaded.
     */
    private static void clearHud() {
        for (byte b = 0; b < 1; ++b) {
            ResourceLoader.sprites[b] = null;
        }
        ResourceLoader.hudTop = null;
        ResourceLoader.hudMiddle = null;
    }

    /**
     * -1 leaves both track and volume untouched. Any other value starts the track and, when sound
     * is on, applies the volume again, e.g. soundMode 2 gives level 24, even if the player was
     * already running.
     */
    public static void playTrack(final byte track) {
        if (track != -1) {
            startTrack(track);
            switch (ResourceLoader.soundMode) {
                case 0: {
                    break;
                }
                default: {
                    setVolume(ResourceLoader.soundMode * 12);
                    break;
                }
            }
        }
    }

    /**
     * Same 16-bit format as loadSpriteSet, but the image comes from the first entry whose type
     * equals id, falling back to /n/<id>.png. It needs loadWorld and buildSprites to have run: a
     * null spriteTypes or an empty slot raises an exception that makes it return null.
     */
    public static SpriteAnimator loadSpriteSetById(final String name, final int id) {
        SpriteAnimator spriteAnimator;
        try {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.b("/n/".getClass(), "/n/" + name + ".hy"));
            final short[][] parts = new short[dataInputStream.readUnsignedShort()][4];
            for (int i = 0; i < parts.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    parts[i][j] = dataInputStream.readShort();
                }
            }
            final short[][][] frames = new short[dataInputStream.readUnsignedShort()][][];
            for (int k = 0; k < frames.length; ++k) {
                frames[k] = new short[dataInputStream.readUnsignedShort()][4];
                for (int l = 0; l < frames[k].length; ++l) {
                    for (int c = 0; c < 4; ++c) {
                        frames[k][l][c] = dataInputStream.readShort();
                    }
                }
            }
            final short[][] sequences = new short[dataInputStream.readUnsignedShort()][];
            for (int s = 0; s < sequences.length; ++s) {
                // first half holds repeat counts, second half the frame values
                final short[] runs = new short[dataInputStream.readUnsignedShort()];
                int total = 0;
                for (int r = 0; r < runs.length; ++r) {
                    runs[r] = dataInputStream.readShort();
                    if (r < runs.length >> 1) {
                        total += runs[r];
                    }
                }
                sequences[s] = new short[total];
                int pos = 0;
                for (int run = 0; run < runs.length >> 1; ++run) {
                    for (int repeat = 0; repeat < runs[run]; ++repeat, ++pos) {
                        sequences[s][pos] = runs[(runs.length >> 1) + run];
                    }
                }
            }
            // reuse the image of an already loaded sprite of the same type
            Image image = null;
            boolean found = false;
            for (int index = 0; index < ResourceLoader.spriteTypes.length; ++index) {
                if (id == ResourceLoader.spriteTypes[index]) {
                    image = Sprite.getImage(ResourceLoader.sprites[ResourceLoader.spriteIndex[index]]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                image = loadImage("/n/" + id);
            }
            spriteAnimator = new SpriteAnimator(image, parts, frames, sequences);
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            spriteAnimator = null;
        }
        return spriteAnimator;
    }

    public static void loadMap() {
        MapView.loadMap();
    }

    /**
     * The track is stored first, so a later start uses it. With sound off any player is stopped;
     * with sound on a player is built only when none exists, so a running track keeps playing even
     * if a different one was asked for.
     */
    private static void startTrack(final byte track) {
        ResourceLoader.trackId = track;
        if (ResourceLoader.soundMode == 0) {
            stopMusic();
        }
        else if (ResourceLoader.player == null) {
            try {
                final InputStream stream = MIDPHelper.b("/u/".getClass(), "/u/" + ResourceLoader.trackId + ".mid");
                ResourceLoader.player = Manager.createPlayer(stream, "audio/midi");
                ResourceLoader.player.ef();
                ResourceLoader.player.eg();
                // -1 loops the track until it is stopped.
                ResourceLoader.player.setLoopCount(-1);
                // Volume is set before start so playback begins at the chosen level.
                setVolume(ResourceLoader.soundMode * 12);
                ResourceLoader.player.start();
                // If any step after createPlayer throws, player stays set, so later calls build no
                // new one until stopMusic nulls it.
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Loads or copies without an empty-slot check and, unlike ensureSprite, keeps the stopped
     * state that config bit 0x1 gave.
     */
    private static void createSprite(final int slot, final int entry) {
        loadSpriteCopy(slot, entry);
        ResourceLoader.sprites[slot].loadConfig(ResourceLoader.spritePairs[entry], ResourceLoader.frameParts[entry]);
    }

    /**
     * Searches earlier entries from the nearest backwards for the same type and copies that
     * entry's sprite, so one type is parsed once and all its entries share image and animation
     * arrays. It relies on the earlier entry's slot being filled; a null there throws inside
     * copyOf, is printed, and leaves this slot null.
     */
    private static void loadSpriteCopy(final int slot, final int entry) {
        try {
            if (entry > 0) {
                for (int i = entry - 1; i >= 0; --i) {
                    if (ResourceLoader.spriteTypes[entry] == ResourceLoader.spriteTypes[i]) {
                        ResourceLoader.sprites[slot] = Sprite.copyOf(ResourceLoader.sprites[ResourceLoader.spriteIndex[i]]);
                        return;
                    }
                }
            }
            ResourceLoader.sprites[slot] = loadSprite(ResourceLoader.spriteTypes[entry]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 3 for 0, 20 to 36, 39 and 43 to 59, and 1 for every other value; e.g. 25 and 39 give
     * 3, while 40 and 60 give 1.
     */
    public static byte getCollisionType(final int n) {
        return (n != 0 && (n < 20 || n > 36) && n != 39 && (n < 43 || n > 59)) ? (byte) 1 : (byte) 3;
    }

    /**
     * Does nothing when soundMode is 0; otherwise the player is stopped, closed and nulled, and
     * soundMode is kept for the next playTrack.
     */
    public static void stopIfPlaying() {
        if (ResourceLoader.soundMode != 0) {
            stopMusic();
        }
    }
}
