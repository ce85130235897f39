/*
 * Holds the player's party state in static fields: levels, experience, stats, inventory slots,
 * equipped parts, spirit and the queue of party sprites. It loads its binary tables from
 * /d/<name>.hy resources. Levelling runs through advanceLevel and getRequiredExp, and computeStat
 * feeds recalcStats, which merges level growth, base stats and equipped-part bonuses into
 * computedStats and currentStats. Inventory rows are filled from comboTable by addToSlots,
 * consumed by assignSlot and removeSlot, and kept packed by compactSlots. initStats and the
 * BattleScreen growth tables must exist before recalcStats runs, and loadEntryData must run before
 * anything that reads comboTable.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class PlayerData
{
    public static short selected;
    /**
     * Rows of {id, active flag}: loadEntryData sets each id to its row index, activateUnit sets
     * the flag to 1, and sortUnits moves active rows to the front.
     */
    public static short[][] unitList;
    /**
     * Per-unit stats; recalcStats copies stats 4 and up from here into computedStats unchanged.
     */
    public static short[][] baseStats;
    /**
     * Live per-unit values. recalcStats overwrites every stat except 2 and 3, which it only lowers
     * to a new maximum; refreshStats refills those two.
     */
    public static short[][] currentStats;
    public static byte[] byteData;
    /**
     * Rows read by loadTables; column 2 of a row is the percentage that setSkillLabels shows for
     * that skill index.
     */
    public static short[][] statTable;
    // Column count of statTable, read with it by BattleScreen.loadBattleData.
    public static short statColumns;
    /**
     * Stays 0 until initStats sets it to the row length (8); until then recalcStats computes
     * nothing.
     */
    public static int statCount = 0;
    /**
     * Second table read by loadTables, stored with the same short-length row format as statTable.
     */
    public static short[][] equipTable;
    /**
     * Per-unit maxima: stats 0 to 3 come from computeStat, the rest from baseStats, then
     * equipped-part bonuses are added.
     */
    public static short[][] computedStats;
    public static final byte[] furniture = {1};
    public static final String[] heroNames = {"韩 立"};
    public static final byte[] bounds = {8, 90};
    // Random-encounter leaders (monsterData rows); BattleScreen names them from its 18 monster names.
    public static final byte[] enemyPool = {8, 9};
    public static short[][] upgradeStats = null;
    public static short[] extraShorts = null;
    /**
     * One level per party unit, kept as a byte; advanceLevel stops raising it at 99.
     */
    public static byte[] levels = new byte[1];
    /**
     * Experience toward the next level rather than a running total, since advanceLevel subtracts
     * each level's requirement as it is passed.
     */
    public static int[] progress = new int[1];
    /**
     * Changed through trySpendSpirit, which refuses a spend that would take it below zero;
     * setSpirit writes it directly.
     */
    private static int spirit = 0;
    /**
     * Inventory of 60 rows by 16 shorts: column 0 is the item id (-1 when empty), column 1 the
     * count, and columns 2 on hold the item's comboTable entry.
     */
    public static short[][] slots = null;

    /**
     * Equipped items as [unit][part][16], laid out like inventory rows; the part is the item id
     * divided by 100, so ids 0, 100 and 200 land in parts 0, 1 and 2.
     */
    public static short[][][] slotStats;

    static
    {
        // Sizes match the 60-row, 16-column loops used by clearSlots, compactSlots and
        // getSlotCount.
        slots = new short[60][16];
        slotStats = new short[1][3][16];
    }
    /**
     * Target position for moveParty, which moves the queued sprites there and scrolls the map
     * around it; -1 until set.
     */
    public static int cursorX = -1;
    public static int cursorY = -1;
    /**
     * Direction passed to setPosAnim by moveParty; in ghost mode it is offset by 8 and also
     * written to sprite 0's collideId.
     */
    public static byte facing = 1;
    /**
     * Indices into ResourceLoader.sprites for the party. queueSize is the index of the last entry,
     * so the loops below run while i <= queueSize.
     */
    public static byte[] queue = new byte[1];
    public static byte queueSize = 0;
    private static short[][] scratchStats = new short[3][0];
    private static short[][] scratchEquip = new short[3][0];
    private static byte[][] scratchFlags = new byte[3][0];
    /**
     * Seven item tables from the entry file. In an entry, index 3 is a stat index, index 4 its
     * bonus, index 5 a bonus-pair count in its ones digit, and pairs of {stat, bonus} start at
     * index 6.
     */
    public static short[][][] comboTable = null;
    /**
     * One variable-length row per unit read by loadEntryData; releaseTables drops it.
     */
    public static short[][] summonTable = null;
    public static short[][] skillList = null;
    /**
     * Parallel to comboTable: for each of the seven tables, the same entry count is used for both.
     */
    public static short[][][] secondaryEntries = null;
    public static short[][] rankNames = null;
    public static short[][] stageNames = null;
    // Rows of {id, grade}: a grade of -1 names a bag item, any other an artifact template.
    public static short[][] shopStock = null;
    public static short[][] storage = null;
    public static byte[] resistanceLabels = null;
    public static byte[] accessoryLabels = null;
    public static final int[] takeoutSlots = {8, 9, 4, 5, 11, 12, 10, 7};
    public static final byte[][] icons = {{1, 4, 6, 2, 5, 3}, {5, 4, 6, 2, 1, 3}, {3, 4, 6, 2, 1, 5}};
    /**
     * The row length of icons, which is 6.
     */
    public static final int columnCount = icons[0].length;
    public static final byte[][] defaultOrder = {{0, 1, 2}};
    public static final String[] skillLabels = new String[3];
    public static final String[] skillNames = {"火球术", "烈焰爆", "千刃术"};
    /**
     * Parallel to skillNames, so skillCount (3) also bounds this array.
     */
    public static final int[] skillIds = {18, 19, 77};
    public static final byte skillCount = (byte)skillNames.length;

    public static byte state = 0;

    /**
     * Spends progress one level at a time while it covers the current level's requirement. For
     * example, with a requirement of 100 at level 5 and 120 at level 6, progress 130 becomes level
     * 6 with 30 left over. The return value is the number of levels gained after the clamp below.
     */
    private static int advanceLevel(int unitOffset) {
        int gained = 0;
        if(levels[unitOffset] < 99) {
            byte oldLevel = levels[unitOffset];

            while(levels[unitOffset] < 99 && getProgress(unitOffset) >= getRequiredExp(levels[unitOffset])) {
                progress[unitOffset] -= getRequiredExp(levels[unitOffset]);
                ++levels[unitOffset];
            }

            // The level limit is applied after the loop, so progress already consumed for levels
            // above the limit is not returned.
            if(Effects.levelLimit != -1 && levels[unitOffset] >= Effects.levelLimit) {
                levels[unitOffset] = (byte)Effects.levelLimit;
            }

            // Stats are rebuilt, with HP and MP refilled, only when the level actually rose.
            if(oldLevel < levels[unitOffset]) {
                refreshStats(unitOffset);
                gained = levels[unitOffset] - oldLevel;
            }
        } else {
            // At the cap, progress is pinned to exactly the level-99 requirement instead of
            // growing.
            levels[unitOffset] = 99;
            progress[unitOffset] = getRequiredExp(levels[unitOffset]);
        }

        return gained;
    }

    public static int getProgress(int v) {
        return progress[v];
    }

    public static byte getLevel() {
        return levels[0];
    }

    /**
     * Row v of statTable, column 2; setSkillLabels passes the skill index as v.
     */
    private static int getStatValue(int v) {
        return statTable[v][2];
    }

    // Reads the item, unit and record tables from /d/<name>.hy
    private static void loadEntryData(String name) {
        // Blocks are read in a fixed order and each length prefix decides how much follows, so the
        // reads must match the file layout exactly. An IOException ends reading and leaves tables
        // not yet reached unchanged.
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.b(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            // The count is a signed byte, followed by that many shorts.
            extraShorts = new short[in.readByte()];

            for(int k = 0; k < extraShorts.length; ++k) {
                extraShorts[k] = in.readShort();
            }

            // For each of the seven tables: one unsigned-byte entry count, then that many
            // secondaryEntries rows with short lengths, then the same number of comboTable rows
            // with unsigned-byte lengths.
            secondaryEntries = new short[7][][];
            comboTable = new short[7][][];

            for(int table = 0; table < 7; ++table) {
                int count = in.readUnsignedByte();
                secondaryEntries[table] = new short[count][];

                for(int entry = 0; entry < count; ++entry) {
                    short length = in.readShort();
                    secondaryEntries[table][entry] = new short[length];

                    for(int k = 0; k < length; ++k) {
                        secondaryEntries[table][entry][k] = in.readShort();
                    }
                }

                comboTable[table] = new short[count][];

                for(int entry = 0; entry < count; ++entry) {
                    int length = in.readUnsignedByte();
                    comboTable[table][entry] = new short[length];

                    for(int k = 0; k < length; ++k) {
                        comboTable[table][entry][k] = in.readShort();
                        // Index 7 holds the bonus of the first stat pair; a negative value there
                        // is stored as 0.
                        if(k == 7 && comboTable[table][entry][k] < 0) {
                            comboTable[table][entry][k] = 0;
                        }
                    }
                }
            }

            // One row per unit; the same count sizes summonTable and unitList, and each unit's id
            // is its row index with the active flag left at 0.
            int unitCount = in.readUnsignedByte();
            summonTable = new short[unitCount][];
            unitList = new short[unitCount][2];

            for(int unit = 0; unit < unitCount; ++unit) {
                int length = in.readUnsignedByte();
                summonTable[unit] = new short[length];
                unitList[unit][0] = (short)unit;

                for(int k = 0; k < length; ++k) {
                    summonTable[unit][k] = in.readShort();
                }
            }

            // One record count drives three blocks: pending rows with short lengths, records rows
            // with byte lengths, and then two shorts per record for positionTable.
            int recordCount = in.readUnsignedByte();
            GameData.pending = new short[recordCount][];
            GameData.records = new short[recordCount][];
            // Two shorts per record, so 5 records read 10 values.
            BattleScreen.positionTable = new short[recordCount << 1];

            for(int record = 0; record < recordCount; ++record) {
                short length = in.readShort();
                GameData.pending[record] = new short[length];

                for(int k = 0; k < length; ++k) {
                    GameData.pending[record][k] = in.readShort();
                }
            }

            for(int record = 0; record < recordCount; ++record) {
                byte length = in.readByte();
                GameData.records[record] = new short[length];

                for(int k = 0; k < length; ++k) {
                    GameData.records[record][k] = in.readShort();
                }
            }

            for(int k = 0; k < BattleScreen.positionTable.length; ++k) {
                BattleScreen.positionTable[k] = in.readShort();
            }

            // Each row has a short length prefix, the same format as the pending rows.
            upgradeStats = new short[in.readByte()][];

            for(int record = 0; record < recordCount; ++record) {
                short length = in.readShort();
                upgradeStats[record] = new short[length];

                for(int k = 0; k < length; ++k) {
                    upgradeStats[record][k] = in.readShort();
                }
            }

            // Then the menu's glyph-code rank and stage names, the two shop stocks and the text
            // indices of its resistance and accessory labels.
            rankNames = readRows(in);
            stageNames = readRows(in);
            shopStock = readRows(in);
            storage = readRows(in);
            // Each label block is an unsigned-byte length followed by that many raw bytes, read
            // with readFully.
            resistanceLabels = new byte[in.readUnsignedByte()];
            in.readFully(resistanceLabels);
            accessoryLabels = new byte[in.readUnsignedByte()];
            in.readFully(accessoryLabels);
            in.close();
            System.gc();
        } catch (IOException e) {
            ;
        }

    }

    // A count, then each row as a short length and that many shorts
    private static short[][] readRows(DataInputStream in) throws IOException {
        // The row count is an unsigned byte, so at most 255 rows; a count of 0 returns an empty
        // array.
        short[][] rows = new short[in.readUnsignedByte()][];

        for(int row = 0; row < rows.length; ++row) {
            rows[row] = new short[in.readShort()];

            for(int k = 0; k < rows[row].length; ++k) {
                rows[row][k] = in.readShort();
            }
        }

        return rows;
    }

    /**
     * Returns the count from the first row whose id matches, or 0 when no row has the id.
     */
    public static int getSlotCount(int id) {
        short count = 0;

        for(int slot = 0; slot < 60; ++slot) {
            if(slots[slot][0] == id) {
                count = slots[slot][1];
                break;
            }
        }

        return count;
    }

    // The id holds the table in its hundreds and the entry in the rest
    public static int addToSlots(int id, int amount, short[][] slotArr, int slotCount) {
        // For example, id 205 gives group 2 and entry 5. A negative id makes entry negative, and a
        // non-positive amount also fails, so both return -1 without touching the table.
        byte group = (byte)(id / 100);
        byte entry = (byte)(id % 100);
        if(entry >= 0 && group >= 0 && amount > 0) {
            // Each row is tested for a matching id before it is tested as empty. An empty row
            // therefore wins over a matching row further down, and compactSlots keeps empty rows
            // after filled ones so that this does not happen.
            for(int slot = 0; slot < slotCount; ++slot) {
                // Groups 0 to 2 are the equipment parts. Five header fields go into columns 2 to
                // 6, the pair count into column 7, and the bonus pairs into columns 8 on.
                if(group < 3) {
                    if(slotArr[slot][0] == id) {
                        slotArr[slot][1] += amount;
                        return slot;
                    }

                    if(slotArr[slot][0] == -1) {
                        slotArr[slot][0] = (short)id;
                        slotArr[slot][1] = (short)amount;
                        slotArr[slot][2] = comboTable[group][entry][0];
                        slotArr[slot][3] = comboTable[group][entry][1];
                        slotArr[slot][4] = comboTable[group][entry][2];
                        slotArr[slot][5] = comboTable[group][entry][3];
                        slotArr[slot][6] = comboTable[group][entry][4];
                        if(group == 3) {
                            return slot;
                        }

                        slotArr[slot][7] = comboTable[group][entry][5];

                        // Only the ones digit counts pairs: a stored 12 copies 2 pairs into
                        // columns 8 to 11.
                        for(int k = 0; k < comboTable[group][entry][5] % 10; ++k) {
                            slotArr[slot][(k << 1) + 8] = comboTable[group][entry][(k << 1) + 6];
                            slotArr[slot][(k << 1) + 9] = comboTable[group][entry][(k << 1) + 7];
                        }

                        return slot;
                    }
                } else {
                    if(slotArr[slot][0] == id) {
                        slotArr[slot][1] += amount;
                        return slot;
                    }

                    // For groups 3 and up, the empty row of slots gets the id, the count and the
                    // whole comboTable entry from column 2 on, so the entry must be at most 14
                    // shorts long to fit in 16 columns.
                    if(slotArr[slot][0] == -1) {
                        slots[slot][0] = (short)id;
                        slots[slot][1] = (short)amount;

                        for(int k = 0; k < comboTable[group][entry].length; ++k) {
                            slots[slot][k + 2] = comboTable[group][entry][k];
                        }

                        return slot;
                    }
                }
            }

            // -1 means no matching or empty row was found in the first slotCount rows.
            return -1;
        } else {
            return -1;
        }
    }

    public static void startGame() {
        // Loading comes first because resetQueue reaches resetFormation, which copies comboTable
        // entries into the equipped parts.
        loadEntryData("i");
        if(GameScreen.newGame) {
            clearSlots();
            resetQueue();
            setSpirit(0);
            MenuScreen.recipeCount = 0;

            // Every unit goes back to inactive with its id equal to its row index, the same state
            // loadEntryData leaves.
            for(int unit = 0; unit < unitList.length; ++unit) {
                unitList[unit][0] = (short)unit;
                unitList[unit][1] = 0;
            }

            Effects.levelLimit = -1;
            MenuScreen.points = 200;
            MenuScreen.maxHpBonus = 0;
            MenuScreen.maxMpBonus = 0;
            GameScreen.playTime = 0L;
            GameScreen.flagBytes = new byte[100];
            GameScreen.lastTimes = new long[20];
            GameScreen.startTimes = new long[20];
            GameScreen.endTimes = new long[20];
            MenuScreen.toolCounts = new int[]{0, 0, 2};
        } else if(GameScreen.loadRequested) {
            // Only unit 0 is rebuilt, matching the single entry in levels and progress.
            for(int unit = 0; unit < 1; ++unit) {
                recalcStats(unit);
            }
        }

    }

    public static void removeFromQueue(byte sprite, boolean stopped) {
        // Scans from the last entry down. Each match is set to -1, its sprite's stopped flag is
        // set from stopped, and queueSize drops by one.
        for(byte queueIndex = queueSize; queueIndex >= 0; --queueIndex) {
            if(queue[queueIndex] == sprite) {
                queue[queueIndex] = -1;
                ResourceLoader.sprites[sprite].setStopped(stopped);
                shiftQueue(queueIndex);
                --queueSize;
            }
        }

    }

    /**
     * Rebuilds a unit's maxima in three passes: the level formula for stats 0 to 3 and baseStats
     * for the rest, then equipped-part bonuses, then the copy into currentStats.
     */
    public static void recalcStats(int i) {
        for(int stat = 0; stat < statCount; ++stat) {
            if(stat < 4) {
                if(stat == 2) {
                    computedStats[i][stat] = computeStat(levels[i], i, stat);
                } else if(stat == 3) {
                    computedStats[i][stat] = computeStat(levels[i], i, stat);
                } else {
                    computedStats[i][stat] = computeStat(levels[i], i, stat);
                }
            } else {
                computedStats[i][stat] = baseStats[i][stat];
            }
        }

        for(int part = 0; part < 3; ++part) {
            // A part whose id is -1 is empty and adds nothing; id 0 still counts as equipped.
            if(slotStats[i][part][0] > -1) {
                // Column 5 is the stat index and column 6 its bonus, which come from comboTable
                // indices 3 and 4 as placed by addToSlots.
                computedStats[i][slotStats[i][part][5]] += slotStats[i][part][6];
                if(slotStats[i][part][7] > 0) {
                    for(int k = 0; k < slotStats[i][part][7] % 10; ++k) {
                        computedStats[i][slotStats[i][part][(k << 1) + 8]] += slotStats[i][part][(k << 1) + 9];
                    }
                }
            }
        }

        for(int stat = 0; stat < statCount; ++stat) {
            // HP and MP (stats 2 and 3) are only lowered to a new maximum, never raised. Current
            // HP 50 stays 50 when the maximum becomes 80, but drops to 40 when the maximum becomes
            // 40.
            if(stat != 2 && stat != 3 || currentStats[i][stat] > computedStats[i][stat]) {
                currentStats[i][stat] = computedStats[i][stat];
            }
        }

    }

    /**
     * Adds experience and immediately applies any level-ups it buys.
     */
    public static void addProgress(int i, int v) {
        progress[i] += v;
        advanceLevel(i);
    }

    /**
     * Every column becomes -1, including the count, which leaves the row looking empty to the
     * other methods.
     */
    public static void clearSlot(int i, short[][] arr) {
        for(int k = 0; k < arr[i].length; ++k) {
            arr[i][k] = -1;
        }

    }

    public static void loadSkillList(String name) {
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.b(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            // The entry count is an unsigned byte, and each row has a short length prefix.
            int count = in.readUnsignedByte();
            skillList = new short[count][];

            for(int entry = 0; entry < count; ++entry) {
                short length = in.readShort();
                skillList[entry] = new short[length];

                for(int k = 0; k < length; ++k) {
                    skillList[entry][k] = in.readShort();
                }
            }

            in.close();
            System.gc();
        } catch (IOException e) {
            ;
        }

    }

    public static void clearTarget(Sprite sprite) {
        if(!sprite.hasCollisionId((byte)-1)) {
            sprite.collideId = -1;
        }

    }

    /**
     * When reset is true, unit 0 equips items 0, 100 and 200 from the first entry of comboTable
     * tables 0 to 2, copied from column 2, then its progress is cleared and HP and MP are
     * refilled.
     */
    public static void resetFormation(boolean reset) {
        if(reset) {
            for(int unit = 0; unit < 1; ++unit) {
                slotStats[unit][0][0] = 0;
                slotStats[unit][1][0] = 100;
                slotStats[unit][2][0] = 200;
                progress[unit] = 0;
                System.arraycopy(comboTable[0][0], 0, slotStats[unit][0], 2, comboTable[0][0].length);
                System.arraycopy(comboTable[1][0], 0, slotStats[unit][1], 2, comboTable[1][0].length);
                System.arraycopy(comboTable[2][0], 0, slotStats[unit][2], 2, comboTable[2][0].length);
                refreshStats(unit);
            }
        }

        GameScreen.formationReset = reset;
    }

    public static void beginMove() {
        clearQueueFlags();
        GameScreen.ghostMode = true;
        // Snaps sprite 0 to the centre of the leader's 24-pixel tile, 4 pixels lower. For example,
        // a leader at (50, 70) is in tile (2, 2), which gives (60, 64).
        int tileX = ResourceLoader.sprites[queue[0]].posX / 24;
        int tileY = ResourceLoader.sprites[queue[0]].posY / 24;
        ResourceLoader.sprites[0].setPosAnim(tileX * 24 + 12, tileY * 24 + 12 + 4, (byte)8);
        ResourceLoader.sprites[0].collideId = 0;

        // i is cast to byte to match queueSize, which is a byte.
        for(int i = 0; i <= queueSize; i = (byte)(i + 1)) {
            ResourceLoader.sprites[queue[i]].frame = 0;
        }

        ResourceLoader.sprites[0].setStopped(true);
    }

    public static void endMove() {
        GameScreen.ghostMode = false;
        clearQueueFlags();

        for(int i = 0; i <= queueSize; i = (byte)(i + 1)) {
            // Sprite 0 returns to animation 1 each pass while every queued sprite is stopped; the
            // leader's collideId is cleared last.
            ResourceLoader.sprites[0].setAnim((byte)1);
            ResourceLoader.sprites[queue[i]].setStopped(true);
        }

        refreshView();
        ResourceLoader.sprites[queue[0]].collideId = -1;
    }

    public static void refreshView() {
    }

    public static void compactSlots() {
        // Builds a new table filled with -1 and moves the filled rows to the front in their old
        // order. For example, filled rows 0 and 2 become rows 0 and 1. The rows are moved by
        // reference, not copied.
        short[][] packed = new short[60][16];

        for(int row = 0; row < packed.length; ++row) {
            for(int col = 0; col < packed[0].length; ++col) {
                packed[row][col] = -1;
            }
        }

        int filled = 0;

        for(int slot = 0; slot < 60; ++slot) {
            if(slots[slot][0] > -1) {
                packed[filled] = slots[slot];
                ++filled;
            }
        }

        slots = packed;
    }

    private static void sortUnits() {
        // A stable partition: active rows (flag 1) first, then inactive rows (flag 0). A row with
        // any other flag is dropped, leaving a {0, 0} row at the end.
        short[][] sorted = new short[unitList.length][2];
        int filled = 0;

        for(int unit = 0; unit < unitList.length; ++unit) {
            if(unitList[unit][1] == 1) {
                for(int k = 0; k < unitList[unit].length; ++k) {
                    sorted[filled][k] = unitList[unit][k];
                }

                ++filled;
            }
        }

        for(int unit = 0; unit < unitList.length; ++unit) {
            if(unitList[unit][1] == 0) {
                for(int k = 0; k < unitList[unit].length; ++k) {
                    sorted[filled][k] = unitList[unit][k];
                }

                ++filled;
            }
        }

        for(int unit = 0; unit < unitList.length; ++unit) {
            System.arraycopy(sorted[unit], 0, unitList[unit], 0, sorted[unit].length);
        }

    }

    /**
     * addToSlots and resetFormation read comboTable, so loadEntryData must run again before either
     * is used after this call.
     */
    public static void releaseTables() {
        comboTable = null;
        secondaryEntries = null;
        summonTable = null;
    }

    public static void clearQueueFlags() {
        // Resets the frame of each queued sprite to 0.
        for(int i = 0; i <= queueSize; i = (byte)(i + 1)) {
            ResourceLoader.sprites[queue[i]].frame = 0;
        }

    }

    public static int getSpirit() {
        return spirit;
    }

    public static void initStats() {
        // Three rows of eight stats. Each array is built separately, so changing currentStats does
        // not change baseStats.
        baseStats = new short[][]{{40, 20, 60, 100, 5, 60, 10, 100}, {36, 24, 56, 100, 5, 60, 10, 100}, {44, 16, 64, 100, 5, 60, 10, 100}};
        currentStats = new short[][]{{40, 20, 60, 100, 5, 60, 10, 100}, {36, 24, 56, 100, 5, 60, 10, 100}, {44, 16, 64, 100, 5, 60, 10, 100}};
        computedStats = new short[][]{{40, 20, 60, 100, 5, 60, 10, 100}, {36, 24, 56, 100, 5, 60, 10, 100}, {44, 16, 64, 100, 5, 60, 10, 100}};
        // Sets statCount to 8, the row length.
        statCount = currentStats[0].length;
    }

    public static void setLevel(int v) {
        // Uses recalcStats rather than refreshStats, so current HP and MP are lowered if needed
        // but not refilled.
        levels[0] = (byte)v;
        recalcStats(0);
    }

    /**
     * Every row with the id loses amount from its count. A row reaching zero or less is wiped to -1,
     * but the table is not repacked here.
     */
    public static void removeFromSlots(int id, int amount, short[][] slotArr, int slotCount) {
        for(int slot = 0; slot < slotCount; ++slot) {
            if(slotArr[slot][0] != -1 && id == slotArr[slot][0]) {
                slotArr[slot][1] -= amount;
                // A non-positive pair count in column 7 of every matching row is stored as 0.
                if(slotArr[slot][7] <= 0) {
                    slotArr[slot][7] = 0;
                }

                if(slotArr[slot][1] <= 0) {
                    clearSlot(slot, slotArr);
                }
            }
        }

    }

    public static void loadTables(String name) {
        try {
            DataInputStream in = new DataInputStream(MIDPHelper.b(name.getClass(),
                    new StringBuffer().append("/d/").append(name).append(".hy").toString()));
            // Two tables, each as a short row count followed by rows that each have a short length
            // prefix.
            short statRows = in.readShort();
            statTable = new short[statRows][];

            for(int row = 0; row < statRows; ++row) {
                short length = in.readShort();
                statTable[row] = new short[length];

                for(int k = 0; k < length; ++k) {
                    statTable[row][k] = in.readShort();
                }
            }

            short equipRows = in.readShort();
            equipTable = new short[equipRows][];

            for(int row = 0; row < equipRows; ++row) {
                short length = in.readShort();
                equipTable[row] = new short[length];

                for(int k = 0; k < length; ++k) {
                    equipTable[row][k] = in.readShort();
                }
            }

            in.close();
            System.gc();
        } catch (IOException e) {
            ;
        }

    }

    public static void moveParty(boolean movePlayer) {
        // Outside ghost mode, every queued sprite is stopped and, when movePlayer is true, placed
        // at the cursor. The view then scrolls to the cursor offset by 180 horizontally and by
        // Layout.centerY vertically.
        if(!GameScreen.ghostMode) {
            for(int i = 0; i <= queueSize; i = (byte)(i + 1)) {
                if(movePlayer) {
                    ResourceLoader.sprites[queue[i]].setPosAnim(cursorX, cursorY, facing);
                }

                ResourceLoader.sprites[queue[i]].setStopped(true);
            }

            if(movePlayer) {
                refreshView();
                MapView.setScroll(cursorX - 180, cursorY - Layout.centerY);
            }

            ResourceLoader.sprites[queue[0]].collideId = -1;
        } else {
            // In ghost mode only sprite 0 moves, using facing plus 8 as its animation, and its
            // collideId takes the facing value.
            if(movePlayer) {
                ResourceLoader.sprites[0].setPosAnim(cursorX, cursorY, (byte)(facing + 8));
                refreshView();
                MapView.setScroll(cursorX - 180, cursorY - Layout.centerY);
            }

            ResourceLoader.sprites[0].setStopped(true);
            ResourceLoader.sprites[0].collideId = facing;
        }

    }

    private static void clearSlots() {
        // Every column of all 60 rows becomes -1, leaving the whole inventory empty.
        for(int row = 0; row < 60; ++row) {
            for(int col = 0; col < 16; ++col) {
                slots[row][col] = -1;
            }
        }

    }

    private static void shiftQueue(byte kind) {
        for(byte i = kind; i < 0; ++i) {
            queue[i] = queue[i + 1];
            queue[i + 1] = -1;
        }

    }

    public static void tryLand() {
        clearQueueFlags();
        // Leaves ghost mode only when ActorMover.isStuck reports sprite 0 free; otherwise ghost
        // mode stays on and a message is shown.
        if(!ActorMover.isStuck(ResourceLoader.sprites[0])) {
            GameScreen.ghostMode = false;

            for(int i = 0; i <= queueSize; i = (byte)(i + 1)) {
                if(queue[i] != -1) {
                    ResourceLoader.sprites[0].setAnim((byte)1);
                    ResourceLoader.sprites[queue[i]].setStopped(true);
                }
            }

            refreshView();
            ResourceLoader.sprites[queue[0]].collideId = -1;
        } else {
            GameScreen.ghostMode = true;
            GameHud.showMessage("这里不能降落", 14732264);
        }

    }

    // Quadratic growth over the level plus a bonus for each band of ten levels
    private static short computeStat(int level, int i, int stat) {
        short value = 0;
        // Levels 1 to 10 use tier 0, levels 11 to 20 use tier 1, and so on. The result is
        // (a*(L-1)^2 + b*(L-1) + c) / d with integer division, then the tier bonus is added and
        // the total is truncated to a short. Stats 2 and 3 also add maxHpBonus or maxMpBonus. Any stat
        // other than 0 to 3 yields 0.
        int tier = (level - 1) / 10;
        // A worked case at level 11 with coefficients 1, 10, 100 and 2: (1*100 + 10*10 + 100) / 2
        // = 150, plus skillTable[stat][1].
        int bonus = BattleScreen.skillTable[stat][tier];
        if(stat == 0) {
            value = (short)((BattleScreen.growthB[i][BattleScreen.termSquare] * (level - 1) * (level - 1) + BattleScreen.growthB[i][BattleScreen.termLinear] * (level - 1) + BattleScreen.growthB[i][BattleScreen.termConstant]) / BattleScreen.growthB[i][BattleScreen.termDivisor] + bonus);
        } else if(stat == 1) {
            value = (short)((BattleScreen.growthC[i][BattleScreen.termSquare] * (level - 1) * (level - 1) + BattleScreen.growthC[i][BattleScreen.termLinear] * (level - 1) + BattleScreen.growthC[i][BattleScreen.termConstant]) / BattleScreen.growthC[i][BattleScreen.termDivisor] + bonus);
        } else if(stat == 2) {
            value = (short)((BattleScreen.growthA[i][BattleScreen.termSquare] * (level - 1) * (level - 1) + BattleScreen.growthA[i][BattleScreen.termLinear] * (level - 1) + BattleScreen.growthA[i][BattleScreen.termConstant]) / BattleScreen.growthA[i][BattleScreen.termDivisor] + MenuScreen.maxHpBonus + bonus);
        } else if(stat == 3) {
            value = (short)((BattleScreen.unitTable[i][BattleScreen.termSquare] * (level - 1) * (level - 1) + BattleScreen.unitTable[i][BattleScreen.termLinear] * (level - 1) + BattleScreen.unitTable[i][BattleScreen.termConstant]) / BattleScreen.unitTable[i][BattleScreen.termDivisor] + MenuScreen.maxMpBonus + bonus);
        }

        return value;
    }

    public static void addLevels(int i, int v) {
        // Adds directly, without the 99 cap or levelLimit, then refills HP and MP through
        // refreshStats.
        levels[i] += v;
        refreshStats((byte)i);
    }

    public static void removeSlot(int index) {
        // The menu index is mapped through MenuScreen.findInventorySlot. A count of 1 or less
        // clears the row; otherwise it drops by one. The table is compacted afterwards.
        if(slots[MenuScreen.findInventorySlot(index)][1] <= 1) {
            clearSlot(MenuScreen.findInventorySlot(index), slots);
        } else {
            slots[MenuScreen.findInventorySlot(index)][1]--;
        }

        compactSlots();
    }

    public static void assignSlot(int i, int row) {
        // The part slot comes from the hundreds of the chosen item's id, as in addToSlots.
        int part = slots[row][0] / 100;
        // previous is a fresh array, so putting it into slots does not link an inventory row to
        // the equipped part.
        short[] previous = new short[16];
        // An occupied part sends its old item back to the inventory. The item stacks on the first
        // row with the same id, or goes into the first empty row with count 1, whichever comes
        // first.
        if(slotStats[i][part][0] != -1) {
            System.arraycopy(slotStats[i][part], 0, previous, 0, previous.length);
            boolean pending = true;

            for(int slot = 0; slot < 60; ++slot) {
                if(pending) {
                    if(slots[slot][0] == previous[0]) {
                        ++slots[slot][1];
                        pending = false;
                    } else if(slots[slot][0] == -1) {
                        slots[slot] = previous;
                        slots[slot][1] = 1;
                        pending = false;
                    }
                }
            }
        }

        // row still points at the chosen item here, because returning the old item only bumps a
        // count or fills an empty row; compaction waits until after the copy.
        System.arraycopy(slots[row], 0, slotStats[i][part], 0, slotStats[i][part].length);
        if(slots[row][1] <= 1) {
            clearSlot(row, slots);
        } else {
            slots[row][1]--;
        }

        compactSlots();
        recalcStats(i);
    }

    /**
     * Runs advanceLevel's loop on copies of the level and progress, so nothing changes. It returns
     * how many levels exp would add after the levelLimit clamp, and 0 at level 99.
     */
    public static int previewLevelGain(int unitOffset, int exp) {
        if(levels[unitOffset] < 99) {
            int level = levels[unitOffset];
            int remaining = progress[unitOffset] + exp;

            while(remaining >= getRequiredExp(level)) {
                remaining -= getRequiredExp(level);
                level = (byte)(level + 1);
            }

            if(Effects.levelLimit != -1 && level >= Effects.levelLimit) {
                level = (byte)Effects.levelLimit;
            }

            return level > levels[unitOffset] ? level - levels[unitOffset] : 0;
        }

        return 0;
    }

    public static void setSpirit(int v) {
        spirit = v;
    }

    /**
     * Only a unit that is still inactive is counted, so activating it twice does not raise
     * recipeCount twice.
     */
    public static void activateUnit(int id) {
        for(int unit = 0; unit < unitList.length; ++unit) {
            // Matches by id in column 0, not by row index, because sortUnits reorders the rows.
            if(unitList[unit][0] == id && unitList[unit][1] == 0) {
                unitList[unit][1] = 1;
                ++MenuScreen.recipeCount;
            }
        }

        // Re-sorting puts the newly active unit among the active rows at the front.
        sortUnits();
    }

    /**
     * Rebuilds the unit, then sets HP and MP (stats 2 and 3) to their new maximum, which
     * recalcStats alone never raises.
     */
    private static void refreshStats(int i) {
        recalcStats(i);
        currentStats[i][2] = computedStats[i][2];
        currentStats[i][3] = computedStats[i][3];
    }

    public static void setSkillLabels(int i, int v) {
        // i is the skill index. Cases 3 and default leave labels 0 and 1 as they were, and case 8
        // sets only label 0.
        switch(i) {
            case 0:
                skillLabels[0] = "普通攻击";
                skillLabels[1] = "普通攻击伤害";
                break;
            case 1:
            case 4:
            case 7:
            case 9:
            case 10:
                skillLabels[0] = "单体攻击";
                skillLabels[1] = (new StringBuffer()).append("伤害：").append(getStatValue(i)).append("%").toString();
                break;
            case 2:
            case 6:
                skillLabels[0] = "群攻技能";
                skillLabels[1] = (new StringBuffer()).append("伤害：").append(getStatValue(i)).append("%").toString();
                break;
            case 3:
            default:
                break;
            case 5:
                skillLabels[0] = "单体回复";
                skillLabels[1] = (new StringBuffer()).append(getStatValue(i)).append("%生命").toString();
                break;
            case 8:
                skillLabels[0] = (new StringBuffer()).append("群攻").append(getStatValue(i)).append("%伤害").toString();
        }

        // Label 2 is always rewritten with v as the cost text.
        skillLabels[2] = (new StringBuffer()).append("耗灵：").append(v).toString();
    }

    private static void resetQueue() {
        // The leader is sprite 0, and the default equipment is applied through resetFormation.
        queue[0] = 0;
        resetFormation(true);
    }

    public static boolean trySpendSpirit(int v) {
        // Adds v first and undoes it only for a spend that goes below zero. For example, spirit 5
        // with v = -8 gives -3, which is rolled back to 5, and the method returns false. A gain (v
        // >= 0) always returns true.
        spirit += v;
        boolean spent;
        if(v < 0 && spirit < 0) {
            spirit -= v;
            spent = false;
        } else {
            spent = true;
        }

        return spent;
    }

    public static int getRequiredExp(int level) {
        // Uses BattleScreen.baseStats row 0 as the quadratic coefficients, plus skillTable[4] at
        // column level / 10. For example, with coefficients 2, 10 and 50 at level 3: 2*4 + 10*2 +
        // 50 = 78, plus skillTable[4][0].
        return BattleScreen.baseStats[0][BattleScreen.termSquare] * (level - 1) * (level - 1) + BattleScreen.baseStats[0][BattleScreen.termLinear] * (level - 1) + BattleScreen.baseStats[0][BattleScreen.termConstant] + BattleScreen.skillTable[4][level / 10];
    }
}
