/*
 * Runs a multi-page menu as static state that update() and paint() read each frame: equipment
 * slots, an item grid for viewing, trading and battle picks, a forge, recipes, a stage list and
 * system options. open(mode) saves the screen to return to, switches to screen 11 and lets init()
 * choose tabs, categories and the first page from menuMode. update() passes input to the topmost
 * open dialog, or else to the handler for state, and pages change through switchState, which
 * resets cursor and row. Grid actions address the highlighted copy as items[(row - 1) * 6 +
 * cursor], so handlers, dialogs and drawing share row, cursor, categoryIndex and subMode.
 */
import com.app.platform.ui.Image;
import com.app.platform.ui.Painter;

public final class MenuScreen {
    /**
     * Upper bound for horizontal cursor moves on the equipment and forge pages. Handlers let
     * cursor grow only while cursor < cursorLimit - 1, so a value of 3 allows cursor 0 to 2.
     * switchState and setForgeStep reset it, which is why callers set it again after they switch.
     */
    public static byte cursorLimit;
    /**
     * Vertical position whose meaning depends on state. On the item page 0 is the category bar and
     * n > 0 is grid row n - 1. On the equipment page 0 is the gear row and 1 the unit slots. On
     * the recipe and stage lists it is the selected entry. On the system page 0 is the option list
     * and 1 an opened option.
     */
    public static int row;
    /**
     * Material ids placed in each forge socket, with -1 for an empty socket. Its length is the
     * socket count of the chosen base and is set when the base is picked. Null means no base, and
     * drawing code that loops over it checks forgeItem first.
     */
    private static int[] gemSlots;
    /**
     * Text ids of the tabs. paint() chooses the state-0 preview page from tabLabels[tabIndex], and
     * updateTabs looks for id 27 to set up the item categories.
     */
    private static int[] tabLabels;
    /**
     * Current page: 0 tab bar, 1 status, 2 equipment, 3 item grid, 4 forge, 5 recipes, 6 stage
     * list, 7 system. update() and paint() both switch on it, and switchState is the path that
     * changes it.
     */
    public static byte state;
    private static int stageCount;
    /**
     * Page-specific sub-step. On the item grid 0 is plain browsing, 2 picks a forge base or
     * material, 3 picks gear for a gear slot and 4 picks a unit for a unit slot. On the recipe
     * page 0 is the list, 1 the quantity picker and 2 the craft confirmation. switchState also
     * reads it and returns early for 2.
     */
    public static int subMode;
    /**
     * Tells whether the popup's item is a record from the GameData active list (true) or a bag id
     * from PlayerData (false); option 28 and quantity mode 0 branch on it.
     */
    private static boolean popupIsEquipment;
    /**
     * Per-socket roll results, parallel to gemSlots, allocated at the start of each forge attempt
     * in updateForgeConfirm.
     */
    private static boolean[] gemSuccess;
    public static Image overlayImage;
    public static Image panelImage;
    public static Image titleImage;
    // The "/u/ui" frame sheet, loaded by GameHud on first use.
    public static Image iconSheet;
    /**
     * Text id of the save panel message. prepareSave picks 60 or 61 depending on whether the
     * current save slot is used, and saveGame replaces it with 62 or 63 from the write result.
     */
    private static int saveMessageId;
    /**
     * Text ids listed by the popup. updatePopup acts on popupOptions[popupCursor], and popupCount
     * caches the length for wrapping and for sizing the box.
     */
    private static int[] popupOptions;
    private static int popupCount;
    private static int popupCursor;
    /**
     * Stat totals from collectStats, for the equipped gear (currentStats) and for the highlighted
     * list entry (selectedStats). drawStatCompare draws its arrows from their difference.
     */
    private static int[] currentStats;
    private static int[] selectedStats;
    /**
     * Forge sub-page: 0 choosing base, sockets and tool, 1 confirming, 2 showing the result.
     * setForgeStep(3) is a reset request that ends at 0 with nothing chosen.
     */
    public static int forgeStep;
    private static int tabCount;
    /**
     * Second currency. drawMoney draws it beside icon 19, and quantity mode 3 exchanges spend it;
     * the quantity dialog uses the same icon 19 when it prices in points.
     */
    public static short points = 200;
    /**
     * Running bonuses that applyItemEffect raises for effect codes 11 and 12, multiplied by the
     * count used.
     */
    public static int maxHpBonus = 0;
    public static int maxMpBonus = 0;
    public static Image tabImage = null;
    private static Image backgroundImage = null;
    public static Image cursorImage = null;
    /**
     * Forge base. It is a bag id when forgeGrade is -1 (category 40 ids have hundreds digit 5),
     * otherwise the idIndex field of a chosen active-list entry; -1 means nothing is chosen.
     */
    private static int forgeItem = -1;
    /**
     * Set to -1 for a bag base, otherwise the posIndex field of the chosen active-list entry.
     * updateForgeConfirm and consumeForgeMaterials choose their path by its sign.
     */
    private static int forgeGrade = -1;
    /**
     * Index of the result rolled by rollForgeResult. The result record id is read from field
     * (resultIndex << 1) + 4 of the base's row, so resultIndex 1 reads field 6.
     */
    private static int resultIndex = -1;
    /**
     * Tool types offered on the forge's second row. Because toolTypes[t] equals t,
     * updateForgeConfirm can index toolCounts with selectedTool directly.
     */
    public static byte[] toolTypes = {0, 1, 2};
    /**
     * Owned count of each tool, lowered by one per attempt; a tool with count 0 cannot be chosen.
     * Tool 2 makes a bag-base attempt and every filled socket succeed, and tool 0 makes a failed
     * attempt consume the materials.
     */
    public static int[] toolCounts = {0, 0, 2};
    private static byte selectedTool = 0;
    /**
     * Cursor saved when leaving a page for the item grid, so returnToForge and returnToEquipment
     * can put it back. In the forge it also records which box is being filled: 0 for the base, n
     * for socket n - 1.
     */
    private static byte savedCursor = 0;
    /**
     * Set when popup option 51 opened the grid to replace something already equipped. drawItemPage
     * then shows comparison panels, and a subMode 4 confirm first hands the old unit to
     * activateRecordEx. returnToEquipment clears it.
     */
    private static boolean compareMode = false;
    public static byte iconColumns = 6;
    /**
     * Horizontal selection. -1 marks that nothing is selected yet (set by init and by
     * switchState(0)); drawItemPanel and drawItemGrid then draw a blank view.
     */
    public static int cursor = -1;
    /**
     * switchState refuses the recipe page while this is 0, unless menuMode is 6. The recipe
     * handlers bound row by it.
     */
    public static int recipeCount = 0;
    /**
     * Visible rows in the stage, recipe and material lists. Half of stageRows and of recipeRows (3
     * and 1) decides when the lists start scrolling.
     */
    private static int stageRows = 7;
    private static int recipeRows = 3;
    private static int materialRows = 5;
    public static int iconSize = 20;
    /**
     * Left margin of the content. In menuMode 0 init centres the seven 28-pixel tabs: (360 - 196)
     * >> 1 = 82, the same value the single-tab modes set directly. Content widths such as 360 -
     * (leftX << 1) therefore come to 196.
     */
    private static int leftX = 0;
    public static int previousScreen = -1;
    public static int menuMode = -1;
    public static int tabIndex = 0;
    public static int categoryIndex = -1;
    public static int slotCursor = 0;
    /**
     * Text ids of the item categories on the category bar. loadItems and loadItemsFrom switch on
     * categories[index], and categoryKinds holds the matching id-type filter for each.
     */
    private static int[] categories = {};
    private static byte[] categoryKinds = {};
    /**
     * Field order in the static initialiser makes this read the empty starting array, so it is 0
     * until setCategories runs.
     */
    private static int categoryCount = MenuScreen.categories.length;
    /**
     * Even spacing between the 36-pixel category labels, computed in setCategories.
     */
    private static int categoryGap = 0;
    /**
     * Frame counter that wraps from 15 to 0. tick >> 3 is 0 for eight frames and 1 for the next
     * eight; this is the phase passed to drawArrows.
     */
    private static byte tick = 0;
    /**
     * When set, the next update() finishes the teardown that close() skipped for battle command 1,
     * and paint() draws a filled screen instead of the menu.
     */
    public static boolean closing = false;
    /**
     * Copies of the rows shown in the grid, at most 60, with itemCount entries in use. Category 26
     * rows carry a leading field before the record fields, so those fields are read at index + 1;
     * loadItemsFrom inserts that field for templates.
     */
    public static short[][] items = new short[60][];
    public static int itemCount = 0;
    private static final int[] statLabels = {};
    private static final byte[] statIds = {};
    /**
     * Rows in the status stat grid: two stats per row, rounded up, so 5 labels would give (5 + 1)
     * >> 1 = 3. The label arrays are empty here, which gives 0 rows.
     */
    private static final int statRows = MenuScreen.statLabels.length + 1 >> 1;
    /**
     * Index of the first grid row drawn. drawItemGrid shows three rows, scrollRow to scrollRow +
     * 2, and updateItemList moves scrollRow to keep row - 1 inside that window.
     */
    private static int scrollRow;
    private static final int[] systemOptions;
    private static boolean saveDone;
    private static short helpScroll;
    private static short helpScrollCount;
    private static short helpVisibleLines;
    /**
     * State of the quantity dialog opened by openQuantity. While quantityOpen is set, the dialog
     * takes all input in update().
     */
    private static boolean quantityOpen;
    /**
     * Quantity dialog action. 0 removes items without payment, 1 spends spirit to add items, 2
     * removes items and passes the positive total to trySpendSpirit, and 3 exchanges items for
     * points. It also indexes quantityTitles.
     */
    private static byte quantityMode;
    private static int maxQuantity;
    private static int quantity;
    private static int unitPrice;
    private static int quantityItem;
    private static int quantityGrade;
    private static int[] quantityTitles;
    /**
     * Overlay flags. update() gives input to the quantity dialog first, then to the slot picker,
     * the use confirmation and the repair dialog, and reaches the page handlers only when none is
     * open. drawCursor hides the page cursor while any of them is open.
     */
    private static boolean popupOpen;
    private static boolean slotPickerOpen;
    public static boolean useConfirmOpen;
    private static boolean repairOpen;
    public static int popupItem;
    private static int popupGrade;
    private static int confirmCursor;
    /**
     * Chooses the repair target. True reads the unit slot unitTable[cursor] (set when the popup
     * comes from the equipment page); false reads the highlighted grid entry.
     */
    private static boolean repairWorn;

    static {
        String[] labels = {"", ""};
        scrollRow = 0;
        // Option text ids of the system page. updateSystem acts on 35 (saving through saveGame),
        // 36 (sound level), 37 (help scrolling) and 38 (leaving to screen 13).
        systemOptions = new int[]{35, 36, 37, 38};
        saveDone = false;
        helpScroll = 0;
        helpScrollCount = 0;
        helpVisibleLines = 0;
        quantityOpen = false;
        quantityMode = -1;
        // Defaults of the quantity dialog. openQuantity overwrites all of them except
        // quantityGrade, which only openQuantityWithGrade sets and a confirm resets to -1.
        maxQuantity = 99;
        quantity = 1;
        unitPrice = 1;
        quantityItem = 1;
        quantityGrade = -1;
        // Title text for each quantityMode from 0 to 3, read by drawQuantityDialog.
        quantityTitles = new int[]{76, 54, 53, 32};
        popupOpen = false;
        slotPickerOpen = false;
        useConfirmOpen = false;
        repairOpen = false;
        popupItem = 0;
        popupGrade = 0;
        confirmCursor = 0;
        repairWorn = false;
    }

    private static void drawToolRow(Painter g) {
        GameHud.drawText(g, ResourceLoader.texts[125], leftX, Layout.centerY - 30, 0, 6);
        for (int t = 0; t < 3; t++) {
            GameHud.drawPanel(g, leftX + t * 65 + 10, Layout.centerY - 23, 40, 40, row == 1 ? t == cursor ? 13599276 : 16768908 : 16768908, 0);
            int column = (t + 22) % iconColumns;
            int line = (t + 22) / iconColumns;
            GameHud.drawImageRegion(g, GameData.tileImage, iconSize * column, iconSize * line, iconSize, iconSize, 0, leftX + t * 65 + 20, Layout.centerY - 13);
            GameHud.drawNumber(g, toolCounts[t], leftX + t * 65 + 35, Layout.centerY, 2, 0);
        }
    }

    /**
     * Chooses what the forge detail panel shows from the cursor. While cursor is -1 it shows an
     * empty panel. In the base box it shows equipment stats for an active-list base or template
     * info otherwise. Cursor n shows the material in socket n - 1, and on the tool row it shows
     * the tool's texts.
     */
    private static void drawForgeDetail(Painter g) {
        if (cursor < 0) {
            GameHud.drawPanel(g, leftX, Layout.centerY + 20, tabCount * 28, 110, 16768908, 0);
        } else if (row == 0) {
            if (cursor == 0) {
                if (forgeGrade > -1) {
                    drawItemPanel(g, leftX, Layout.centerY + 20, -1, forgeItem, forgeGrade, true, false);
                } else {
                    drawItemPanel(g, leftX, Layout.centerY + 20, 5, forgeItem, -1, true, false);
                }
            } else {
                drawItemPanel(g, leftX, Layout.centerY + 20, 6, gemSlots[cursor - 1], -1, true, false);
            }
        } else {
            drawItemPanel(g, leftX, Layout.centerY + 20, -2, toolTypes[cursor], -1, true, false);
        }
    }

    /**
     * Splits an item id into type (hundreds) and index, so id 305 reads
     * PlayerData.comboTable[3][5].
     */
    private static short[] itemData(int id) {
        return PlayerData.comboTable[id / 100][id % 100];
    }

    /**
     * Draws tabs only when there are more than five; init gives seven only to menuMode 0, so
     * single-tab modes show no tab strip. The selected tab is 36 pixels wide and raised 3 pixels,
     * others are 28 wide, so with tabIndex 1 the tabs start at offsets 0, 28 and 64.
     */
    private static void drawTabs(Painter g) {
        if (tabCount > 5) {
            int t = 0;
            int offset = 0;
            while (t < tabCount) {
                drawTab(g, leftX - 4 + offset, (tabIndex == t ? 17 : 20) + 160, tabIndex == t, t, 3085102);
                int width = tabIndex == t ? 36 : 28;
                t++;
                offset = width + offset;
            }
            g.setColor(16768908);
            return;
        }
    }

    /**
     * Draws the selection marker for the current page by repeating each page's layout arithmetic.
     * It draws nothing while an overlay or message is up. Any change to a page's positions has to
     * be made here too.
     */
    private static void drawCursor(Painter g) {
        if (!popupOpen && !slotPickerOpen && !useConfirmOpen && !quantityOpen && !GameHud.messageActive && !repairOpen) {
            switch (state) {
                case 0:
                    drawCursorAt(g, leftX + tabIndex * 28 - 10, 186);
                    break;
                case 2:
                    switch (row) {
                        case 0:
                            // Gear slot cursor: x = (cursor + 1) * 12 + 148 + cursor * 24 gives
                            // 160, 196 and 232. These are five pixels left of the frames
                            // drawGearSlots places at 165, 201 and 237 from x = 150.
                            drawCursorAt(g, (cursor + 1) * 12 + 148 + cursor * 24, 246);
                            break;
                        case 1:
                            {
                                // Uses the same spacing as drawEquipSlots: (360 - 164) / 12 = 16
                                // with leftX 82. Cursor 0 therefore lands at 16 + 82 - 10 = 88,
                                // eight pixels left of the first unit frame at 96.
                                int spacing = (360 - (leftX << 1)) / 12;
                                drawCursorAt(g, spacing * (cursor + 1) + leftX + iconSize * cursor - 10, Layout.centerY - 10);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (row == 0) {
                        // Category bar position. It matches drawCategories, whose labels start at
                        // categoryGap + leftX and repeat every categoryGap + 36 pixels.
                        drawCursorAt(g, categoryGap + leftX + (categoryGap + 36) * categoryIndex - 10, 213);
                        break;
                    }
                    // Grid cell position: 28 pixels per column and per row, with row - 1 -
                    // scrollRow giving the visible row. For example, row 4 with scrollRow 1 draws
                    // on visible row 2.
                    drawCursorAt(g, leftX + cursor * 28, (row - 1 - scrollRow) * 28 + 48 + 45 + 160);
                    break;
                case 4:
                    switch (forgeStep) {
                        case 0:
                            if (row == 0) {
                                switch (cursor) {
                                    case 0:
                                        drawCursorAt(g, leftX + 3, 253);
                                        break;
                                    default:
                                        // Socket cursor: cursor n lands at leftX + 66 + (n - 1) *
                                        // 33, four pixels left of the frames drawForgeSlots places
                                        // at leftX + 70 + 33t.
                                        drawCursorAt(g, leftX + 45 + (cursor - 1) * 33 + 21, 253);
                                        break;
                                }
                                break;
                            }
                            drawCursorAt(g, leftX + cursor * 65 + 5, Layout.centerY - 5);
                            break;
                        case 1:
                            drawCursorAt(g, cursor * 60 + 122, Layout.centerY + 26);
                            break;
                        case 2:
                            drawCursorAt(g, leftX + 13 + cursor * 100, Layout.centerY - 10);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (subMode != 1) {
                        if (subMode == 2) {
                            drawCursorAt(g, confirmCursor * 60 + 122, Layout.centerY + 26);
                            break;
                        }
                        if (recipeCount <= recipeRows >> 1) {
                            drawCursorAt(g, 100, row * 28 + 48 + 16 + 160);
                            break;
                        }
                        if (row >= PlayerData.unitList.length - (recipeRows >> 1)) {
                            int top = PlayerData.unitList.length - recipeRows;
                            drawCursorAt(g, 100, (row - top) * 28 + 48 + 16 + 160);
                            break;
                        }
                        int top = row > recipeRows >> 1 ? row - (recipeRows >> 1) : 0;
                        drawCursorAt(g, 100, (row - top) * 28 + 48 + 16 + 160);
                    }
                    break;
                case 6:
                    {
                        if (stageCount <= stageRows >> 1) {
                            drawCursorAt(g, leftX + 25, row * 28 + 48 + 33 + 160);
                            break;
                        }
                        if (row >= GameScreen.stages.length - (stageRows >> 1)) {
                            int top = GameScreen.stages.length - stageRows;
                            drawCursorAt(g, leftX + 25, (row - top) * 28 + 48 + 33 + 160);
                            break;
                        }
                        int top = row > stageRows >> 1 ? row - (stageRows >> 1) : 0;
                        drawCursorAt(g, leftX + 25, (row - top) * 28 + 48 + 33 + 160);
                        break;
                    }
                case 7:
                    if (row == 0) {
                        // System buttons are 38 pixels apart, starting at centerY - 76 for four
                        // options. The marker is drawn 10 pixels below the top that drawSystem
                        // gives each button.
                        drawCursorAt(g, 123, Layout.centerY - (systemOptions.length >> 1) * 38 + cursor * 38 + 20);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs when the player declines a forge result. Every socket whose flag in gemSuccess is false
     * is passed to PlayerData.removeFromSlots with count 1 over the first 60 bag slots. The base
     * and the sockets that succeeded are not removed here.
     */
    private static void consumeFailedGems() {
        for (int t = 0; t < gemSuccess.length; t++) {
            if (!gemSuccess[t]) {
                PlayerData.removeFromSlots(gemSlots[t], 1, PlayerData.slots, 60);
            }
        }
    }

    /**
     * Opens the grid to pick a replacement for the equipment slot at cursor, and savedCursor keeps
     * the slot for returnToEquipment. subMode is 2 during switchState(3) because switchState
     * returns early for 2, which keeps the list the caller just loaded. Afterwards subMode becomes
     * row + 3 (3 for the gear row, 4 for the unit row), and row 1 puts the selection on the first
     * grid row.
     */
    private static void openReplaceList() {
        savedCursor = (byte) cursor;
        if (itemCount <= 0) {
            GameHud.showMessage("", 14732264);
        } else {
            subMode = 2;
            switchState(3);
        }
        subMode = (byte) (row + 3);
        row = 1;
    }

    /**
     * Per-frame input step. While a message is up nothing moves, tick included. Otherwise the
     * popup is handled first, then at most one of the dialogs or the current page's handler.
     */
    public static void update() {
        // Deferred teardown requested by close() for battle command 1. It does the same cleanup
        // close() does for other commands, plus mode 5 on the game thread's state machine.
        if (closing) {
            Midlet.gameThread.stateMachine.setMode(5);
            backgroundImage = null;
            cursorImage = null;
            tabLabels = null;
            gemSlots = null;
            gemSuccess = null;
            GameScreen.npcIndex = 0;
            GameScreen.setScreen(previousScreen);
            closing = false;
        } else if (!GameHud.messageActive) {
            tick++;
            if (tick > 15) {
                tick = 0;
            }
            updatePopup();
            if (quantityOpen) {
                updateQuantity();
            } else if (slotPickerOpen) {
                updateSlotPicker();
            } else if (useConfirmOpen) {
                updateUseConfirm();
            } else if (repairOpen) {
                updateRepair();
            } else {
                switch (state) {
                    case 0:
                        updateTabs();
                        break;
                    case 1:
                        updateInfo();
                        break;
                    case 2:
                        updateEquipment();
                        break;
                    case 3:
                        updateItemList();
                        break;
                    case 4:
                        updateForge();
                        break;
                    case 5:
                        updateRecipes();
                        break;
                    case 6:
                        updateStageList();
                        break;
                    case 7:
                        updateSystem();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the quantity dialog with the count at 1 and closes the popup. When the call comes from
     * updatePopup, update() goes on to updateQuantity in the same frame, so the keys are cleared
     * first.
     */
    private static void openQuantity(byte dialogMode, int max, int item, int price) {
        popupOpen = false;
        quantityOpen = true;
        MenuScreen.quantityMode = dialogMode;
        quantity = 1;
        MenuScreen.maxQuantity = max;
        MenuScreen.quantityItem = item;
        MenuScreen.unitPrice = price;
        GameScreen.clearKeys();
    }

    /**
     * Same as openQuantity, but marks the entry as an active-list record of the given grade.
     * updateQuantity then takes the GameData paths and resets quantityGrade to -1 after a confirm.
     */
    private static void openQuantityWithGrade(byte dialogMode, int max, int item, int grade, int price) {
        MenuScreen.quantityGrade = grade;
        openQuantity(dialogMode, max, item, price);
    }

    /**
     * Entry point. previousScreen is read before setScreen(11) changes GameScreen.currentScreen,
     * and close() later returns to it.
     */
    public static void open(int mode) {
        GameScreen.audio.play(GameScreen.openSound);
        previousScreen = GameScreen.currentScreen;
        MenuScreen.menuMode = mode;
        GameScreen.setScreen(11);
        init();
    }

    // Fills the item list with the bag entries belonging to the given category.
    private static void loadItems(int index, byte kind) {
        itemCount = 0;
        // Category ids 23 to 25, 29, 30, 40 and 41 keep bag rows whose id's hundreds digit equals
        // kind, so kind 3 keeps ids 300 to 399. Empty bag rows have id -1 and are skipped; this
        // matters because -1 / 100 is 0. Each kept row is copied, so later edits to items leave
        // PlayerData.slots unchanged.
        switch (categories[index]) {
            case 23:
            case 24:
            case 25:
            case 29:
            case 30:
            case 40:
            case 41:
                for (int t = 0; t < PlayerData.slots.length; t++) {
                    if (PlayerData.slots[t][0] > -1 && PlayerData.slots[t][0] / 100 == kind) {
                        items[itemCount] = new short[PlayerData.slots[t].length];
                        System.arraycopy(PlayerData.slots[t], 0, items[itemCount], 0, PlayerData.slots[t].length);
                        itemCount++;
                    }
                }
                break;
            case 26:
                // Category 26 copies the first GameData.activeCount active records whose field 0
                // is above 0; kind is not used here.
                for (int t = 0; t < GameData.activeCount; t++) {
                    if (GameData.active[t][0] > 0) {
                        items[itemCount] = new short[GameData.active[t].length];
                        System.arraycopy(GameData.active[t], 0, items[itemCount], 0, GameData.active[t].length);
                        itemCount++;
                    }
                }
                break;
            case 28:
                // Category 28 keeps every type up to kind, so kind 2 keeps ids 0 to 299.
                for (int t = 0; t < PlayerData.slots.length; t++) {
                    if (PlayerData.slots[t][0] > -1 && PlayerData.slots[t][0] / 100 <= kind) {
                        items[itemCount] = new short[PlayerData.slots[t].length];
                        System.arraycopy(PlayerData.slots[t], 0, items[itemCount], 0, PlayerData.slots[t].length);
                        itemCount++;
                    }
                }
                break;
            case 31:
                // Category 31 keeps every type from kind upward, so kind 5 keeps ids 500 and
                // above.
                for (int t = 0; t < PlayerData.slots.length; t++) {
                    if (PlayerData.slots[t][0] > -1 && PlayerData.slots[t][0] / 100 >= kind) {
                        items[itemCount] = new short[PlayerData.slots[t].length];
                        System.arraycopy(PlayerData.slots[t], 0, items[itemCount], 0, PlayerData.slots[t].length);
                        itemCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the grid from a list of [id, grade] pairs, such as PlayerData.shopStock or
     * PlayerData.storage, instead of from the bag. The copies follow the layouts the grid and
     * handlers read for each category.
     */
    private static void loadItemsFrom(int index, byte kind, short[][] source) {
        itemCount = 0;
        switch (categories[index]) {
            case 26:
                for (int t = 0; t < source.length; t++) {
                    // Pairs with a grade are records. The matching GameData.records row, found by
                    // findTemplate, is copied one place to the right, so its fields sit at index +
                    // 1 like rows of GameData.active.
                    if (source[t][1] != -1) {
                        items[itemCount] = new short[findTemplate(source[t][0], source[t][1]).length + 1];
                        System.arraycopy(findTemplate(source[t][0], source[t][1]), 0, items[itemCount], 1, findTemplate(source[t][0], source[t][1]).length);
                        itemCount++;
                    }
                }
                break;
            case 28:
                for (int t = 0; t < source.length; t++) {
                    // Pairs with grade -1 are bag items. The row becomes [id, 0, comboTable
                    // row...], so field 2 holds comboTable field 0. The info panels draw that
                    // value as the price, and the buying path in updateItemList reads it as unit
                    // price.
                    if (source[t][1] == -1 && source[t][0] / 100 <= kind) {
                        items[itemCount] = new short[itemData(source[t][0]).length + 2];
                        items[itemCount][0] = source[t][0];
                        System.arraycopy(itemData(source[t][0]), 0, items[itemCount], 2, itemData(source[t][0]).length);
                        itemCount++;
                    }
                }
                break;
            case 30:
                for (int t = 0; t < source.length; t++) {
                    // Category 30 keeps only the single type kind, where category 28 kept every
                    // type up to kind.
                    if (source[t][1] == -1 && source[t][0] / 100 == kind) {
                        items[itemCount] = new short[itemData(source[t][0]).length + 2];
                        items[itemCount][0] = source[t][0];
                        System.arraycopy(itemData(source[t][0]), 0, items[itemCount], 2, itemData(source[t][0]).length);
                        itemCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a consumable's effects count times. Row comboTable[3][item % 100] holds (length - 4)
     * >> 1 effect pairs, with the code at 4 + 2t and the amount at 5 + 2t, so a row of length 8
     * has codes at 4 and 6. Codes 9 and 10 raise current stats 2 and 3, codes 11 and 12 raise
     * maxHpBonus and maxMpBonus, other codes are ignored, and PlayerData.recalcStats(0) follows.
     */
    public static void applyItemEffect(int item, int count) {
        int length = PlayerData.comboTable[3][item % 100].length;
        for (int t = 0; t < length - 3 - 1 >> 1; t++) {
            switch (PlayerData.comboTable[3][item % 100][(t << 1) + 3 + 1]) {
                case 9:
                    PlayerData.currentStats[0][2] += PlayerData.comboTable[3][item % 100][(t + 1 << 1) + 2 + 1] * count;
                    break;
                case 10:
                    PlayerData.currentStats[0][3] += PlayerData.comboTable[3][item % 100][(t + 1 << 1) + 2 + 1] * count;
                    break;
                case 11:
                    maxHpBonus += PlayerData.comboTable[3][item % 100][(t + 1 << 1) + 2 + 1] * count;
                    break;
                case 12:
                    maxMpBonus += PlayerData.comboTable[3][item % 100][(t + 1 << 1) + 2 + 1] * count;
                    break;
                default:
                    break;
            }
        }
        PlayerData.recalcStats(0);
    }

    /**
     * Draws text 3 with the level number 24 pixels to its right.
     */
    private static void drawLevel(Painter g, int x, int y) {
        GameHud.drawText(g, ResourceLoader.texts[3], x, y, 3085102, 17);
        drawValue(g, PlayerData.getLevel(), x + 24, y, 0);
    }

    /**
     * Draws the unit slot strip. Slots below GameData.cacheSize show a frame and, if filled, the
     * unit's icon; slots from cacheSize up to slotCount show the lock image. With leftX 82 the
     * width is 196 and the spacing 196 / 12 = 16, and slot s's frame sits at x + 6 + 16(s + 1) +
     * 20s - 8, so slot 0 is at 96 and slot 1 at 132.
     */
    private static void drawEquipSlots(Painter g, int x, int y, int selected) {
        GameHud.drawPanel(g, x, y, 360 - (leftX << 1), 60, 16768908, 0);
        drawLabel(g, ResourceLoader.texts[26], 160, y + 5, 0, 3, 40, 16777112, 0);
        int spacing = (360 - (leftX << 1)) / 12;
        int left = x + 6;
        for (int slot = 0; slot < GameData.slotCount; slot++) {
            if (slot < GameData.cacheSize) {
                GameHud.drawFrame(g, (slot + 1) * spacing + left + iconSize * slot - 8, y + 26, iconSize + 4, iconSize + 4, selected == slot ? 6 : 2);
                if (GameData.unitTable[slot] != null && GameData.unitTable[slot][GameData.idIndex] != -1) {
                    int column = GameData.unitTable[slot][GameData.iconIndex] % iconColumns;
                    int line = GameData.unitTable[slot][GameData.iconIndex] / iconColumns;
                    GameHud.drawImageRegion(g, GameData.tileImage, iconSize * column, iconSize * line, iconSize, iconSize, 0, (slot + 1) * spacing + left + iconSize * slot - 6, y + 28);
                }
            } else {
                GameHud.drawFrame(g, (slot + 1) * spacing + left + iconSize * slot - 8, y + 26, iconSize + 4, iconSize + 4, selected == slot ? 6 : 2);
                GameHud.drawImage(g, ResourceLoader.lockImage, 0, (slot + 1) * spacing + left + iconSize * slot - 3, y + 31, 0);
            }
        }
    }

    /**
     * Draws a number with optional glyphs cut from fixed image regions. Style 1 puts the 5 by 7
     * region at x 65 before the number, style 2 puts the region at x 70 after it, style 3 does
     * both, style 4 uses a larger region with size-3 digits, and any other style draws the bare
     * number. drawNumber's return value is taken as a digit count at 5 pixels each, so value 25 in
     * style 2 puts the suffix at x + 11.
     */
    public static void drawValue(Painter g, int value, int x, int y, int style) {
        int top = y + 3;
        switch (style) {
            case 1:
                {
                    GameHud.drawImageRegion(g, ResourceLoader.extraImages[2], 65, 0, 5, 7, 0, x, top);
                    GameHud.drawNumber(g, value, x + 6, top, 2, 0);
                    break;
                }
            case 2:
                {
                    int digits = GameHud.drawNumber(g, value, x, top, 2, 0);
                    GameHud.drawImageRegion(g, ResourceLoader.extraImages[2], 70, 0, 5, 7, 0, x + 1 + digits * 5, top);
                    break;
                }
            case 3:
                {
                    GameHud.drawImageRegion(g, ResourceLoader.extraImages[2], 65, 0, 5, 7, 0, x, top);
                    int digits = GameHud.drawNumber(g, value, x + 6, top, 2, 0);
                    GameHud.drawImageRegion(g, ResourceLoader.extraImages[2], 70, 0, 5, 7, 0, x + 7 + digits * 5, top);
                    break;
                }
            case 4:
                {
                    GameHud.drawImageRegion(g, ResourceLoader.extraImages[3], 150, 0, 15, 23, 0, x, top);
                    GameHud.drawNumber(g, value, x + 17, top, 3, 0);
                    break;
                }
            default:
                {
                    GameHud.drawNumber(g, value, x, top, 2, 0);
                    break;
                }
        }
    }

    /**
     * Lists a record's stats in two columns of 17-pixel rows, with the name at the left of row 0.
     * Because column starts at 1, entry t lands in column (t + 1) % 2 and row (t + 1) >> 1: t = 0
     * goes right of the name, t = 1 to the left of row 1, t = 2 to its right. The first
     * GameData.codes.length entries are base stats, and the count read at countIndex adds packed
     * attribute entries after them.
     */
    private static void drawEquipStats(Painter g, int x, int y, int kind, int grade, byte flags) {
        GameHud.drawDualRect(g, x + 15, y + 5, 75, 1, 4808238, 16777112);
        GameHud.drawText(g, GameData.pending[kind], x + 19, y + 6, 0, 0);
        int extra = BattleScreen.lookupStat(kind, grade, GameData.countIndex, flags);
        int column = 1;
        for (int t = 0; t < GameData.codes.length + extra; t++) {
            if (t < GameData.codes.length) {
                GameHud.drawDualRect(g, column % 2 * 95 + (x + 15), (t + 1 >> 1) * 17 + (y + 5), 75, 1, 4808238,
                        t == 0 ? 16777112 : 6783557);
                if (GameScreen.priceView && t == 0) {
                    GameHud.drawText(g, ResourceLoader.texts[65], column % 2 * 95 + (x + 19), (t + 1 >> 1) * 17 + y + 6, t == 0 ? 0 : 16187347, 0);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[GameData.codeLabels[t]], column % 2 * 95 + (x + 19), (t + 1 >> 1) * 17 + y + 6,
                            t == 0 ? 0 : 16187347, 0);
                }
                // The slot1Index stat is shown as an element label. When prices are being shown it
                // is replaced by the price field, halved at npc type 53.
                if (GameData.codes[t] == GameData.slot1Index) {
                    if (GameScreen.priceView) {
                        int price = BattleScreen.lookupStat(kind, grade, GameData.priceField, (byte) 0);
                        if (GameScreen.npcTypes[GameScreen.npcIndex] == 53) {
                            price >>= 1;
                        }
                        int priceX = x + 16 + 36;
                        GameHud.drawNumber(g, price, column % 2 * 95 + priceX, (t + 1 >> 1) * 17 + (y + 8), 2, 0);
                    } else {
                        drawElementLabel(g, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6), BattleScreen.lookupStat(kind, grade, GameData.slot1Index, flags),
                                3085102, 0);
                    }
                } else {
                    GameHud.drawNumber(g, BattleScreen.lookupStat(kind, grade, GameData.codes[t], flags), column % 2 * 95 + (x + 16 + 36), (t + 1 >> 1) * 17 + (y + 8), 2,
                            0);
                }
                column++;
            } else {
                // Extra entries come from lastIndex onward. Each packed value is split by
                // GameData.toShortHigh into the attribute type and by GameData.toByte into its
                // amount for drawAttribute.
                int attribute = BattleScreen.lookupStat(kind, grade, GameData.lastIndex + (t - GameData.codes.length), flags);
                drawAttribute(g, x + 15 + column % 2 * 95, y + 6 + (t + 1 >> 1) * 17, GameData.toShortHigh(attribute), GameData.toByte(attribute), 2);
                column++;
            }
        }
    }

    /**
     * Maps element values 1 to 5 to label texts, with 3 and 5 sharing one; any other value draws
     * nothing.
     */
    private static void drawElementLabel(Painter g, int x, int y, int element, int color, int anchor) {
        switch (element) {
            case 1:
                GameHud.drawText(g, ResourceLoader.texts[91], x, y, color, anchor);
                break;
            case 2:
                GameHud.drawText(g, ResourceLoader.texts[86], x, y, color, anchor);
                break;
            case 3:
            case 5:
                GameHud.drawText(g, ResourceLoader.texts[88], x, y, color, anchor);
                break;
            case 4:
                GameHud.drawText(g, ResourceLoader.texts[87], x, y, color, anchor);
                break;
            default:
                break;
        }
    }

    /**
     * Compares a candidate record (kind, grade) with the one it would replace (oldKind, oldGrade).
     * Each base stat shows an arrow region (x 14 when higher, 36 when equal, 25 when lower) and
     * the absolute difference, so new 30 against old 25 draws region 14 and 5. Only the panel is
     * drawn when oldKind, kind or grade is -1, such as for an empty slot.
     */
    private static void drawEquipCompare(Painter g, int kind, int grade, int oldKind, int oldGrade, int x, int y) {
        GameHud.drawPanel(g, x, y, 196, 110, 16768908, 0);
        if (oldKind != -1 && kind != -1 && grade != -1) {
            drawLabel(g, GameData.pending[kind], x + 15, y + 5, 0, 0, 75, 16777112, 4808238);
            int extra = BattleScreen.lookupStat(kind, grade, GameData.countIndex, (byte) 0);
            int column = 1;
            for (int t = 0; t < GameData.codes.length + extra; t++) {
                if (t < GameData.codes.length) {
                    drawLabel(g, ResourceLoader.texts[GameData.codeLabels[t]], column % 2 * 95 + (x + 15), (t + 1 >> 1) * 17 + (y + 5),
                            t != 0 ? 16187347 : 0, 0, 75, t != 0 ? 6783557 : 16777112, 4808238);
                    if (GameData.codes[t] == GameData.slot1Index) {
                        drawElementLabel(g, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6), BattleScreen.lookupStat(kind, grade, GameData.slot1Index, (byte) 0),
                                3085102, 0);
                    } else if (BattleScreen.lookupStat(kind, grade, GameData.codes[t], (byte) 0) > BattleScreen.lookupStat(oldKind, oldGrade, GameData.codes[t], (byte) 0)) {
                        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6));
                        GameHud.drawNumber(g, BattleScreen.lookupStat(kind, grade, GameData.codes[t], (byte) 0) - BattleScreen.lookupStat(oldKind, oldGrade, GameData.codes[t], (byte) 0),
                                x + 15 + 36 + column % 2 * 95 + 14, (t + 1 >> 1) * 17 + (y + 8), 2, 0);
                    } else if (BattleScreen.lookupStat(kind, grade, GameData.codes[t], (byte) 0) == BattleScreen.lookupStat(oldKind, oldGrade, GameData.codes[t], (byte) 0)) {
                        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 36, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6));
                        GameHud.drawNumber(g, 0, x + 15 + 36 + column % 2 * 95 + 14, (t + 1 >> 1) * 17 + (y + 8), 2, 0);
                    } else {
                        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 25, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6));
                        GameHud.drawNumber(g, BattleScreen.lookupStat(oldKind, oldGrade, GameData.codes[t], (byte) 0) - BattleScreen.lookupStat(kind, grade, GameData.codes[t], (byte) 0),
                                x + 15 + 36 + column % 2 * 95 + 14, (t + 1 >> 1) * 17 + (y + 8), 2, 0);
                    }
                    column++;
                } else {
                    // Each extra attribute of the candidate is looked up among the old record's
                    // extras by type. A match shows the difference with the same arrows. No match
                    // by the last old entry shows the full amount as a gain, and an old record
                    // with no extras shows every extra as a gain.
                    int attribute = BattleScreen.lookupStat(kind, grade, GameData.lastIndex + (t - GameData.codes.length), (byte) 0);
                    int oldExtra = BattleScreen.lookupStat(oldKind, oldGrade, GameData.countIndex, (byte) 0);
                    if (oldExtra > 0) {
                        for (int u = 0; u < oldExtra; u++) {
                            int oldAttribute = BattleScreen.lookupStat(oldKind, oldGrade, GameData.lastIndex + u, (byte) 0);
                            if (GameData.toShortHigh(oldAttribute) == GameData.toShortHigh(attribute)) {
                                if (GameData.toByte(attribute) > GameData.toByte(oldAttribute)) {
                                    int diff = GameData.toByte(attribute) - GameData.toByte(oldAttribute);
                                    drawAttribute(g, x + 15 + column % 2 * 95, y + 6 + (t + 1 >> 1) * 17, GameData.toShortHigh(attribute), (short) diff, 14);
                                    GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36),
                                            (t + 1 >> 1) * 17 + (y + 6));
                                    break;
                                }
                                if (GameData.toByte(attribute) == GameData.toByte(oldAttribute)) {
                                    drawAttribute(g, column % 2 * 95 + (x + 15), (t + 1 >> 1) * 17 + (y + 6), GameData.toShortHigh(attribute), 0, 14);
                                    GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 36, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36),
                                            (t + 1 >> 1) * 17 + (y + 6));
                                    break;
                                }
                                int diff = GameData.toByte(oldAttribute) - GameData.toByte(attribute);
                                drawAttribute(g, x + 15 + column % 2 * 95, y + 6 + (t + 1 >> 1) * 17, GameData.toShortHigh(attribute), (short) diff, 14);
                                GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 25, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36),
                                        (t + 1 >> 1) * 17 + (y + 6));
                                break;
                            }
                            if (u == BattleScreen.lookupStat(oldKind, oldGrade, GameData.countIndex, (byte) 0) - 1) {
                                byte value = GameData.toByte(attribute);
                                drawAttribute(g, x + 15 + column % 2 * 95, y + 6 + (t + 1 >> 1) * 17, GameData.toShortHigh(attribute), value, 14);
                                GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36),
                                        (t + 1 >> 1) * 17 + (y + 6));
                                break;
                            }
                        }
                    } else {
                        byte value = GameData.toByte(BattleScreen.lookupStat(kind, grade, GameData.lastIndex + (t - GameData.codes.length), (byte) 0));
                        drawAttribute(g, x + 15 + column % 2 * 95, y + 6 + (t + 1 >> 1) * 17, GameData.toShortHigh(attribute), value, 14);
                        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, column % 2 * 95 + (x + 15 + 36), (t + 1 >> 1) * 17 + (y + 6));
                    }
                    column++;
                }
            }
        }
    }

    /**
     * Draws the item detail panel (110 pixels tall when full, 40 otherwise) and fills it by type:
     * -2 tool texts, -1 record stats, 0 to 2 gear, 3 consumable, 4 accessory, 5 forge base, 6
     * forge material. Nothing is drawn while the slot picker is open, and only the empty panel
     * while cursor is -1.
     */
    private static void drawItemPanel(Painter g, int x, int y, int type, int id, int grade, boolean full, boolean compact) {
        if (!slotPickerOpen) {
            if (full) {
                GameHud.drawPanel(g, x, y, 196, 110, 16768908, 0);
            } else {
                GameHud.drawPanel(g, x, y, 196, 40, 16768908, 0);
            }
            if (cursor != -1) {
                switch (type) {
                    case -2:
                        // Tool text ids are id + 42 and id + 98. They are not drawn during forge
                        // step 1.
                        if (id >= 0 && forgeStep != 1) {
                            GameHud.drawText(g, ResourceLoader.texts[id + 42], 180, y + 55 - 25, 16711680, 3);
                            GameHud.drawText(g, ResourceLoader.texts[id + 98], 180, y + 55, 16711680, 3);
                        }
                        break;
                    case -1:
                        if (grade >= 0 & id >= 0) {
                            // Passes flags -1 to drawEquipStats while GameData.stats is set and 0
                            // otherwise; drawEquipStats hands them on to BattleScreen.lookupStat.
                            drawEquipStats(g, x, y, id, grade, GameData.stats == null ? (byte) 0 : (byte) -1);
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                        drawGearInfo(g, x, y, id);
                        break;
                    case 3:
                        drawConsumableInfo(g, x, y, id, full, compact);
                        break;
                    case 4:
                        drawAccessoryInfo(g, x, y, id);
                        break;
                    case 5:
                        // A negative id means the base box is still empty, so prompt texts 126 to
                        // 128 are shown instead of info.
                        if (id < 0) {
                            GameHud.drawText(g, ResourceLoader.texts[126], 180, y + 35, 16711680, 3);
                            GameHud.drawText(g, ResourceLoader.texts[127], 180, y + 55, 16711680, 3);
                            GameHud.drawText(g, ResourceLoader.texts[128], 180, y + 75, 16711680, 3);
                            break;
                        }
                        drawTemplateInfo(g, x, y, id);
                        break;
                    case 6:
                        if (id < 0) {
                            GameHud.drawText(g, ResourceLoader.texts[129], 180, y + 45, 16711680, 3);
                            GameHud.drawText(g, ResourceLoader.texts[130], 180, y + 65, 16711680, 3);
                            break;
                        }
                        drawMaterialInfo(g, x, y, id);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Button of the system page. When selected it uses frame style 3 and a highlighted text
     * colour, with the text centred in width.
     */
    private static void drawOptionButton(Painter g, int x, int y, int width, int textId, boolean selected) {
        GameHud.drawFrame(g, x - 3, y, width + 6, 20, selected ? 3 : 2);
        GameHud.drawText(g, ResourceLoader.texts[textId], x + (width >> 1), y + 11, selected ? 16776960 : 14212532, 3);
    }

    /**
     * Consumable details. The header row holds the name and, when prices are shown, field 0 as the
     * price: doubled for battle command 3 and halved at npc type 53, so 40 shows as 80 or 20.
     * Unless compact, a second row uses field 2 to choose texts 114 and 90 with field 3, or text
     * 104 when field 2 is -1. Effects follow two per row, from the pairs described at
     * applyItemEffect.
     */
    private static void drawConsumableInfo(Painter g, int x, int y, int id, boolean withHeader, boolean compact) {
        int offset = 0;
        int index = id % 100;
        int length = PlayerData.comboTable[3][index].length;
        if (withHeader) {
            drawLabel(g, PlayerData.secondaryEntries[3][index], x + 15, y + 5 + 0, 3085102, 0, 75, 16777112, 4808238);
            if (GameScreen.priceView) {
                drawLabel(g, ResourceLoader.texts[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
                int price = PlayerData.comboTable[3][index][0];
                if (BattleScreen.pendingCommand == 3) {
                    price <<= 1;
                } else if (GameScreen.npcTypes[GameScreen.npcIndex] == 53) {
                    price >>= 1;
                }
                GameHud.drawNumber(g, price, x + 36 + 110, y + 0 + 8, 2, 0);
            }
            offset = 17;
        }
        if (!compact) {
            if (PlayerData.comboTable[3][index][2] != -1) {
                drawLabel(g, ResourceLoader.texts[114], x + 15, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                drawLabel(g, ResourceLoader.texts[90], x + 110, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                GameHud.drawNumber(g, PlayerData.comboTable[3][index][3], x + 36 + 110, y + offset + 8, 2, 0);
            } else {
                drawLabel(g, ResourceLoader.texts[104], x + 15, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
            }
        } else {
            // Compact mode drops the second row. The header's 17 minus 17 leaves offset 0, and the
            // first effect adds 17 back, so effects start right under the header instead of at 34.
            offset -= 17;
        }
        for (int t = 0; t < length - 3 - 1 >> 1; t++) {
            if (t % 2 == 0) {
                offset += 17;
            }
            switch (PlayerData.comboTable[3][index][(t << 1) + 3 + 1]) {
                // Codes 11 and 12 put the value 12 pixels further right than the other codes.
                case 7:
                    drawLabel(g, ResourceLoader.texts[115], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                    drawValue(g, PlayerData.comboTable[3][index][(t + 1 << 1) + 2 + 1], x + 24 + t % 2 * 95 + 20, y + offset + 6, 1);
                    break;
                case 9:
                    drawLabel(g, ResourceLoader.texts[92], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                    drawValue(g, PlayerData.comboTable[3][index][(t + 1 << 1) + 2 + 1], x + 24 + t % 2 * 95 + 20, y + offset + 6, 1);
                    break;
                case 10:
                    drawLabel(g, ResourceLoader.texts[93], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                    drawValue(g, PlayerData.comboTable[3][index][(t + 1 << 1) + 2 + 1], x + 24 + t % 2 * 95 + 20, y + offset + 6, 1);
                    break;
                case 11:
                    drawLabel(g, ResourceLoader.texts[94], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                    drawValue(g, PlayerData.comboTable[3][index][(t + 1 << 1) + 2 + 1], x + 36 + t % 2 * 95 + 20, y + offset + 6, 1);
                    break;
                case 12:
                    drawLabel(g, ResourceLoader.texts[95], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                    drawValue(g, PlayerData.comboTable[3][index][(t + 1 << 1) + 2 + 1], x + 36 + t % 2 * 95 + 20, y + offset + 6, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a tab image only the label is drawn. With one, the selected tab uses the 36 by 18
     * region at the top and the others the 28 by 15 region from y 19, matching the widths drawTabs
     * steps by.
     */
    private static void drawTab(Painter g, int x, int y, boolean selected, int index, int color) {
        if (tabImage == null) {
            GameHud.drawText(g, ResourceLoader.texts[tabLabels[index]], x + 14, y + 8, color, 3);
        } else if (selected) {
            GameHud.drawImageRegion(g, tabImage, 0, 0, 36, 18, 0, x, y);
            GameHud.drawText(g, ResourceLoader.texts[tabLabels[index]], x + 19, y + 9, color, 3);
        } else {
            GameHud.drawImageRegion(g, tabImage, 0, 19, 28, 15, 0, x, y);
            GameHud.drawText(g, ResourceLoader.texts[tabLabels[index]], x + 14, y + 8, color, 3);
        }
    }

    /**
     * Draws a bordered box of the given width with text inside. The clip is reset first because
     * drawCursorAt narrows it to the cursor image, which would otherwise cut later labels. Align 0
     * places the text at x + 4 and align 3 centres it; other values, as drawMaterialRow passes
     * with null text, draw only the box.
     */
    private static void drawLabel(Painter g, short[] text, int x, int y, int textColor, int align, int width, int fill, int border) {
        GameHud.resetClip(g);
        GameHud.drawDualRect(g, x, y, width, 1, border, fill);
        switch (align) {
            case 0:
                GameHud.drawText(g, text, x + 4, y + 1, textColor, 0);
                break;
            case 3:
                GameHud.drawText(g, text, x + (width >> 1), y + 7, textColor, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the action popup for an item. The options are text ids handled by updatePopup, item
     * and grade are remembered for the actions, and keys are cleared before the popup reads input.
     */
    private static void openPopup(int[] options, boolean equipment, int item, int grade) {
        popupOpen = true;
        popupCursor = 0;
        MenuScreen.popupOptions = options;
        popupCount = MenuScreen.popupOptions.length;
        MenuScreen.popupIsEquipment = equipment;
        MenuScreen.popupItem = item;
        MenuScreen.popupGrade = grade;
        GameScreen.clearKeys();
    }

    /**
     * Installs the category bar; the gap spreads the spare width evenly. Five categories with
     * leftX 82 give (360 - 180 - 164) / 6 = 2, and one category gives (360 - 36 - 164) / 2 = 80.
     * categoryIndex returns to the first category.
     */
    private static void setCategories(int[] ids, byte[] kinds) {
        categories = new int[ids.length];
        categoryKinds = new byte[kinds.length];
        System.arraycopy(ids, 0, categories, 0, ids.length);
        System.arraycopy(kinds, 0, categoryKinds, 0, kinds.length);
        categoryCount = categories.length;
        categoryGap = (360 - categoryCount * 36 - (leftX << 1)) / (categoryCount + 1);
        categoryIndex = 0;
    }

    /**
     * Stage list input. 131072 or 65568 hands row to GameScreen.enterStage, and 33024 moves down
     * as far as stageCount - 1. 16388 moves up and at the top returns to the tab bar, which 262144
     * does from any row.
     */
    private static void updateStageList() {
        if (GameScreen.isKeyPressed(262144)) {
            switchState(0);
        } else if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
            GameScreen.enterStage(row);
        } else if (GameScreen.isKeyPressed(33024)) {
            if (row < stageCount - 1) {
                row++;
            }
        } else if (GameScreen.isKeyPressed(16388)) {
            if (row > 0) {
                row--;
            } else if (row == 0) {
                switchState(0);
            }
        }
    }

    /**
     * Recipe page with three sub-steps held in subMode. A recipe row PlayerData.summonTable[r] is
     * [product, material, need, material, need, ...], so a row of length 5 has (5 - 1) >> 1 = 2
     * materials; r comes from PlayerData.unitList[row][0].
     */
    private static void updateRecipes() {
        switch (subMode) {
            case 1:
                if (GameScreen.isKeyPressed(262144)) {
                    subMode = 0;
                    quantity = 1;
                    break;
                }
                // Confirming the count consumes need * quantity of each material, provided
                // canCraft still passes for that quantity. It then moves to the confirmation with
                // its cursor on the first choice.
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    if (canCraft(row)) {
                        short recipe = PlayerData.unitList[row][0];
                        for (int t = 0; t < PlayerData.summonTable[recipe].length - 1 >> 1; t++) {
                            PlayerData.removeFromSlots(PlayerData.summonTable[recipe][(t << 1) + 1], PlayerData.summonTable[recipe][(t << 1) + 2] * quantity, PlayerData.slots, PlayerData.slots.length);
                        }
                        GameHud.showMessage("", 14732264);
                        confirmCursor = 0;
                        subMode = 2;
                        break;
                    }
                    GameHud.showMessage("", 14732264);
                    break;
                }
                // The count runs from 1 to 9 and does not wrap, unlike the quantity dialog's
                // count.
                if (GameScreen.isKeyPressed(8256)) {
                    if (quantity < 9) {
                        quantity++;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(4112) && quantity > 1) {
                    quantity--;
                }
                break;
            case 2:
                // Choice 0 uses the product at once. A product whose field 4 is 7 adds field 5 *
                // quantity through PlayerData.addProgress (30 * 2 = 60). Any other product goes
                // through the use confirmation, which adds it to the bag if that is cancelled.
                // Choice 1 puts quantity of the product in the bag.
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    if (confirmCursor == 0) {
                        short product = PlayerData.summonTable[PlayerData.unitList[row][0]][0];
                        if (PlayerData.comboTable[product / 100][product % 100][4] == 7) {
                            PlayerData.addProgress(0, PlayerData.comboTable[product / 100][product % 100][5] * quantity);
                            GameHud.showValueMessage("", 65280, PlayerData.comboTable[product / 100][product % 100][5] * quantity);
                            subMode = 0;
                            quantity = 1;
                            break;
                        }
                        openUseConfirm(product);
                        break;
                    }
                    PlayerData.addToSlots(PlayerData.summonTable[PlayerData.unitList[row][0]][0], quantity, PlayerData.slots, 60);
                    quantity = 1;
                    subMode = 0;
                    break;
                }
                // 12368 equals 8256 | 4112, the codes used elsewhere to raise and lower cursor, so
                // either one flips confirmCursor between 0 and 1.
                if (GameScreen.isKeyPressed(12368)) {
                    confirmCursor = confirmCursor == 0 ? 1 : 0;
                }
                break;
            default:
                if (GameScreen.isKeyPressed(262144)) {
                    // Mode 6 opens straight on this page, so leaving closes the menu instead of
                    // going to a tab bar.
                    if (menuMode == 6) {
                        close();
                        break;
                    }
                    switchState(0);
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    // An empty list ignores confirm. A recipe short of materials for one unit
                    // shows a message instead of the quantity step.
                    if (recipeCount > 0) {
                        if (canCraft(row)) {
                            subMode = 1;
                            quantity = 1;
                            break;
                        }
                        GameHud.showMessage("", 14732264);
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(33024)) {
                    if (row < recipeCount - 1) {
                        row++;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(16388)) {
                    if (row > 0) {
                        row--;
                        break;
                    }
                    if (row == 0 && menuMode != 6) {
                        switchState(0);
                    }
                }
                break;
        }
    }

    /**
     * Tab bar input. 131072, 65568 or 33024 enters the page whose state number is tabIndex + 1,
     * which relies on the tab order in init matching the state numbers. For tab 0 that is state 1,
     * which switchState refuses, so nothing happens.
     */
    private static void updateTabs() {
        if (GameScreen.isKeyPressed(262144)) {
            close();
            System.out.println("66666");
            ResourceLoader.playTrack(ResourceLoader.trackId);
        } else if (GameScreen.isKeyPressed(33024) | GameScreen.isKeyPressed(65568) | GameScreen.isKeyPressed(131072)) {
            switchState(tabIndex + 1);
        } else if (GameScreen.isKeyPressed(8256)) {
            // Moves right with wrap: the post-increment tests the old index and then keeps the
            // incremented one. With 7 tabs, index 6 tests 6 >= 6 and becomes 0, and index 2
            // becomes 3. Landing on the items tab (label 27) sets its five categories so its
            // preview has them.
            tabIndex = tabIndex++ >= tabCount - 1 ? 0 : tabIndex;
            if (tabLabels[tabIndex] == 27) {
                setCategories(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
            }
        } else if (GameScreen.isKeyPressed(4112)) {
            // Moves left with wrap in the same way: index 0 becomes tabCount - 1, and any other
            // index goes down by one.
            tabIndex = tabIndex-- <= 0 ? tabCount - 1 : tabIndex;
            if (tabLabels[tabIndex] == 27) {
                setCategories(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
            }
        }
    }

    /**
     * The status page has no controls of its own; 16388 or 262144 returns to the tab bar.
     */
    private static void updateInfo() {
        if (GameScreen.isKeyPressed(16388) | GameScreen.isKeyPressed(262144)) {
            switchState(0);
        }
    }

    /**
     * Equipment input. Row 0 holds the three gear slots (cursorLimit 3). Row 1 holds the unit
     * slots and is bounded on the right by GameData.cacheSize - 1, so locked slots cannot be
     * selected.
     */
    private static void updateEquipment() {
        switch (row) {
            case 0:
                if (GameScreen.isKeyPressed(262144) | GameScreen.isKeyPressed(16388)) {
                    switchState(0);
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    // A filled gear slot opens the popup. An empty one lists bag items of the
                    // slot's own type, using category cursor + 23 with kind cursor, so slot 1
                    // lists ids 100 to 199.
                    if (PlayerData.slotStats[0][cursor][0] != -1) {
                        openPopup(new int[]{51, 52, 17}, false, PlayerData.slotStats[0][cursor][0], -1);
                        break;
                    }
                    setCategories(new int[]{cursor + 23}, new byte[]{(byte) cursor});
                    loadItems(categoryIndex, (byte) cursor);
                    if (itemCount <= 0) {
                        GameHud.showMessage("", 14732264);
                        break;
                    }
                    openReplaceList();
                    break;
                }
                if (GameScreen.isKeyPressed(8256)) {
                    if (cursor < cursorLimit - 1) {
                        cursor++;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(4112)) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(33024)) {
                    // Moving to the unit row resets cursor and widens cursorLimit to slotCount.
                    row++;
                    cursor = 0;
                    cursorLimit = GameData.slotCount;
                }
                break;
            case 1:
                if (GameScreen.isKeyPressed(262144)) {
                    switchState(0);
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    // A unit slot counts as empty only when both its id and position fields are
                    // -1, and then the active list is offered. A filled slot opens the popup with
                    // the repair option, and repairWorn makes the repair dialog read this slot.
                    if (GameData.unitTable[cursor][GameData.idIndex] == -1 && GameData.unitTable[cursor][GameData.posIndex] == -1) {
                        setCategories(new int[]{26}, new byte[]{0});
                        loadItems(categoryIndex, (byte) cursor);
                        if (itemCount <= 0) {
                            GameHud.showMessage("", 14732264);
                            break;
                        }
                        openReplaceList();
                        break;
                    }
                    openPopup(new int[]{51, 52, 111, 17}, true, GameData.unitTable[cursor][GameData.idIndex], GameData.unitTable[cursor][GameData.posIndex]);
                    repairWorn = true;
                    break;
                }
                if (GameScreen.isKeyPressed(8256)) {
                    if (cursor < GameData.cacheSize - 1) {
                        cursor++;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(4112)) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(16388)) {
                    // Moving back restores the gear row's limit of 3.
                    row--;
                    cursor = 0;
                    cursorLimit = 3;
                }
                break;
            default:
                break;
        }
    }

    // The selected list entry is items[(row - 1) * 6 + cursor]; row 0 is the category bar.
    private static void updateItemList() {
        pageSwitch: switch (row) {
            case 0:
                // Row 0 is the category bar, and 262144 or 16388 leaves it. With subMode 0 the
                // player goes to the tab bar in mode 0 or through close() in other modes; any
                // other subMode goes back through returnToForge.
                if (GameScreen.isKeyPressed(262144) | GameScreen.isKeyPressed(16388)) {
                    switch (subMode) {
                        case 0:
                            if (menuMode == 0) {
                                switchState(0);
                                break;
                            }
                            close();
                            break;
                        default:
                            returnToForge();
                            break;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568) | GameScreen.isKeyPressed(33024)) {
                    row++;
                    scrollRow = 0;
                    cursor = 0;
                    break;
                }
                // Changing category reloads the grid. At npc type 54 the list is built from shop
                // stock instead of the bag.
                if (GameScreen.isKeyPressed(8256)) {
                    if (categoryIndex < categoryCount - 1 && categoryCount > 1) {
                        categoryIndex++;
                        if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                            loadItemsFrom(categoryIndex, categoryKinds[categoryIndex], PlayerData.shopStock);
                            break;
                        }
                        loadItems(categoryIndex, categoryKinds[categoryIndex]);
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(4112) && categoryIndex > 0 && categoryCount > 1) {
                    categoryIndex--;
                    if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                        loadItemsFrom(categoryIndex, categoryKinds[categoryIndex], PlayerData.shopStock);
                        break;
                    }
                    loadItems(categoryIndex, categoryKinds[categoryIndex]);
                }
                break;
            default:
                // Inside the grid, 262144 leaves the page when there is no category bar to return
                // to (one category, and a mode other than 0). Mode 7 goes back to the forge. Other
                // modes call close() and then set selectedSkill to -1, so close() still sees the
                // previous value. With a bar, subMode decides where to go back.
                if (GameScreen.isKeyPressed(262144)) {
                    if (categories.length <= 1 && menuMode != 0) {
                        if (menuMode == 7) {
                            returnToForge();
                            break;
                        }
                        close();
                        BattleScreen.selectedSkill = -1;
                        break;
                    }
                    switch (subMode) {
                        case 0:
                            row = 0;
                            break;
                        case 3:
                            returnToEquipment(0);
                            break;
                        case 4:
                            returnToEquipment(1);
                            break;
                        default:
                            returnToForge();
                            break;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    // Confirm acts only on a cell that holds an entry; for row 2, cursor 3 the
                    // index (row - 1) * 6 + cursor is 9.
                    if (itemCount - 1 >= (row - 1) * 6 + cursor) {
                        switch (subMode) {
                            case 2:
                                // Picking forge input. A socket (savedCursor > 0) takes the item
                                // id into socket savedCursor - 1. The base box instead sets the
                                // base and a fresh socket array.
                                if (savedCursor > 0) {
                                    gemSlots[savedCursor - 1] = items[(row - 1) * 6 + cursor][0];
                                } else {
                                    switch (categories[categoryIndex]) {
                                        case 26:
                                            // An active-list base needs its maxHpIndex field above
                                            // its curHpIndex field, and the difference is the
                                            // number of new sockets: 5 and 2 give 3. A full base
                                            // shows a message, and break pageSwitch leaves the
                                            // list open.
                                            if (items[(row - 1) * 6 + cursor][GameData.maxHpIndex + 1] > items[(row - 1) * 6 + cursor][GameData.curHpIndex + 1]) {
                                                forgeItem = items[(row - 1) * 6 + cursor][GameData.idIndex + 1];
                                                forgeGrade = items[(row - 1) * 6 + cursor][GameData.posIndex + 1];
                                                gemSlots = new int[items[(row - 1) * 6 + cursor][GameData.maxHpIndex + 1]
                                                        - items[(row - 1) * 6 + cursor][GameData.curHpIndex + 1]];
                                                break;
                                            }
                                            GameHud.showMessage("\u63d2\u69fd\u5df2\u6ee1,\u65e0\u6cd5\u70bc\u9020", 14732264);
                                            break pageSwitch;
                                        case 40:
                                            // A bag base takes its socket count from field 2 of
                                            // its row.
                                            forgeItem = items[(row - 1) * 6 + cursor][0];
                                            forgeGrade = -1;
                                            gemSlots = new int[PlayerData.comboTable[forgeItem / 100][forgeItem % 100][2]];
                                            break;
                                        default:
                                            break;
                                    }
                                    for (int t = 0; t < gemSlots.length; t++) {
                                        gemSlots[t] = -1;
                                    }
                                }
                                // switchState(4) resets cursor and sets cursorLimit to 1, so the
                                // socket limit and cursor are set after it.
                                switchState(4);
                                cursorLimit = (byte) (gemSlots.length + 1);
                                cursor = savedCursor;
                                subMode = 0;
                                break;
                            case 3:
                                // Gear whose field 2 is above the player's level is refused. Field
                                // 2 is the value drawGearInfo shows under text 57.
                                if (PlayerData.getLevel() < PlayerData.comboTable[items[(row - 1) * 6 + cursor][0] / 100][items[(row - 1) * 6 + cursor][0] % 100][2]) {
                                    GameHud.showMessage("", 14732264);
                                    break;
                                }
                                // findInventorySlot maps the grid copy back to the first bag slot
                                // holding the same id before PlayerData.assignSlot(0, ...) is
                                // called.
                                PlayerData.assignSlot(0, findInventorySlot((row - 1) * 6 + cursor));
                                returnToEquipment(0);
                                if (compareMode) {}
                                GameHud.showMessage("", 14732264);
                                break;
                            case 4:
                                // When an existing unit is being replaced, its record is first
                                // handed to GameData.activateRecordEx with its id, position, count
                                // 1 and levelIndex value, plus whether that equals its speedIndex
                                // field. Then the chosen entry is loaded into slot savedCursor and
                                // removed from the active list.
                                if (compareMode) {
                                    GameData.activateRecordEx(GameData.unitTable[savedCursor][GameData.idIndex], GameData.unitTable[savedCursor][GameData.posIndex], 1, GameData.unitTable[savedCursor][GameData.levelIndex],
                                            GameData.unitTable[savedCursor][GameData.levelIndex] == GameData.unitTable[savedCursor][GameData.speedIndex]);
                                }
                                GameData.loadSlots(savedCursor, (row - 1) * 6 + cursor, items);
                                GameData.removeActive(items[(row - 1) * 6 + cursor][GameData.idIndex + 1], items[(row - 1) * 6 + cursor][GameData.posIndex + 1], 1,
                                        items[(row - 1) * 6 + cursor][GameData.levelIndex + 1]);
                                returnToEquipment(1);
                                if (compareMode) {}
                                GameHud.showMessage("", 14732264);
                                break;
                            default:
                                // Plain browsing. The action depends on the category and on
                                // menuMode: 0 opens a popup, 1 and 4 open the quantity dialog, 2
                                // makes a battle selection and 5 starts an exchange.
                                switch (categories[categoryIndex]) {
                                    case 26:
                                        // Records picked here are grid entries, so the repair
                                        // option must read the grid entry rather than a unit slot.
                                        repairWorn = false;
                                        switch (menuMode) {
                                            case 0:
                                                openPopup(new int[]{28, 111, 76, 17}, true, items[(row - 1) * 6 + cursor][GameData.idIndex + 1],
                                                        items[(row - 1) * 6 + cursor][GameData.posIndex + 1]);
                                                break;
                                            case 1:
                                                // At npc type 54 the entry is bought, at most 9 at a
                                                // time, at its price field. Elsewhere it is sold, up
                                                // to field 0 units, at half price, so a price of 120
                                                // gives 60 a unit.
                                                if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                                                    openQuantityWithGrade((byte) 1, 9, items[(row - 1) * 6 + cursor][GameData.idIndex + 1],
                                                            items[(row - 1) * 6 + cursor][GameData.posIndex + 1],
                                                            items[(row - 1) * 6 + cursor][GameData.priceField + 1]);
                                                    break;
                                                }
                                                openQuantityWithGrade((byte) 2, items[(row - 1) * 6 + cursor][0], items[(row - 1) * 6 + cursor][GameData.idIndex + 1],
                                                        items[(row - 1) * 6 + cursor][GameData.posIndex + 1],
                                                        items[(row - 1) * 6 + cursor][GameData.priceField + 1] >> 1);
                                                break;
                                            case 2:
                                                openPopup(new int[]{}, true, items[(row - 1) * 6 + cursor][GameData.idIndex + 1],
                                                        items[(row - 1) * 6 + cursor][GameData.posIndex + 1]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 28:
                                        // Bag items follow the same pattern, with field 1 as the
                                        // count and field 2 as the price.
                                        switch (menuMode) {
                                            case 0:
                                                openPopup(new int[]{28, 76, 17}, false, items[(row - 1) * 6 + cursor][0], -1);
                                                break;
                                            case 1:
                                            case 4:
                                                if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                                                    openQuantity((byte) 1, 9, items[(row - 1) * 6 + cursor][0], items[(row - 1) * 6 + cursor][2]);
                                                    break;
                                                }
                                                openQuantity((byte) 2, items[(row - 1) * 6 + cursor][1], items[(row - 1) * 6 + cursor][0],
                                                        items[(row - 1) * 6 + cursor][2] >> 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 29:
                                        // In mode 2 the item becomes BattleScreen.selectedSkill
                                        // and the menu closes; close() then acts on it for battle
                                        // commands 2 and 4.
                                        if (menuMode == 2) {
                                            BattleScreen.selectedSkill = items[(row - 1) * 6 + cursor][0];
                                            close();
                                            break;
                                        }
                                        if (menuMode == 0) {
                                            openPopup(new int[]{76, 17}, false, items[(row - 1) * 6 + cursor][0], -1);
                                            break;
                                        }
                                        openQuantity((byte) 2, items[(row - 1) * 6 + cursor][1], items[(row - 1) * 6 + cursor][0],
                                                items[(row - 1) * 6 + cursor][2] >> 1);
                                        break;
                                    case 30:
                                        switch (menuMode) {
                                            case 0:
                                                {
                                                    short id = items[(row - 1) * 6 + cursor][0];
                                                    // The popup offers option 32 (points exchange) only
                                                    // for items whose field 2 is not -1, the same field
                                                    // drawConsumableInfo tests.
                                                    if (PlayerData.comboTable[id / 100][id % 100][2] == -1) {
                                                        openPopup(new int[]{56, 76, 17}, false, items[(row - 1) * 6 + cursor][0], -1);
                                                        break;
                                                    }
                                                    openPopup(new int[]{56, 32, 76, 17}, false, items[(row - 1) * 6 + cursor][0], -1);
                                                    break;
                                                }
                                            case 1:
                                            case 4:
                                                {
                                                    // Selling is the default. Npc type 54 or battle
                                                    // command 3 turns it into buying, and command 3 also
                                                    // doubles the price, matching the doubled price
                                                    // drawConsumableInfo shows.
                                                    if (GameScreen.npcTypes[GameScreen.npcIndex] != 54 && BattleScreen.pendingCommand != 3) {
                                                        openQuantity((byte) 2, items[(row - 1) * 6 + cursor][1], items[(row - 1) * 6 + cursor][0],
                                                                items[(row - 1) * 6 + cursor][2] >> 1);
                                                        break;
                                                    }
                                                    int price = items[(row - 1) * 6 + cursor][2];
                                                    openQuantity((byte) 1, 9, items[(row - 1) * 6 + cursor][0], BattleScreen.pendingCommand == 3 ? price << 1 : price);
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    short id = items[(row - 1) * 6 + cursor][0];
                                                    // In a battle pick, items whose field 4 is 7 are
                                                    // refused with a message; any other item closes the
                                                    // menu with the item selected.
                                                    if (PlayerData.comboTable[id / 100][id % 100][4] == 7) {
                                                        GameHud.showMessage("", 65280);
                                                        break;
                                                    }
                                                    BattleScreen.selectedSkill = items[(row - 1) * 6 + cursor][0];
                                                    close();
                                                    break;
                                                }
                                            case 5:
                                                {
                                                    short id = items[(row - 1) * 6 + cursor][0];
                                                    // Exchange dialog: field 3 of the item's row is the
                                                    // points cost per unit.
                                                    openQuantity((byte) 3, items[(row - 1) * 6 + cursor][1], id, PlayerData.comboTable[id / 100][id % 100][3]);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    case 31:
                                        if (menuMode == 0) {
                                            openPopup(new int[]{76, 17}, false, items[(row - 1) * 6 + cursor][0], -1);
                                            break;
                                        }
                                        openQuantity((byte) 2, items[(row - 1) * 6 + cursor][1], items[(row - 1) * 6 + cursor][0],
                                                items[(row - 1) * 6 + cursor][2] >> 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                }
                // Horizontal moves stay within the six columns and refresh selectedStats while
                // gear is being replaced.
                if (GameScreen.isKeyPressed(8256)) {
                    if (cursor < 5) {
                        cursor++;
                    }
                    if (hasCompareTarget()) {
                        selectedStats = collectStats(items[(row - 1) * 6 + cursor]);
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(4112)) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    if (hasCompareTarget()) {
                        selectedStats = collectStats(items[(row - 1) * 6 + cursor]);
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(16388)) {
                    // With a single category there is no bar above row 1, so the cursor stays on
                    // row 1.
                    if (row > 0 && (row != 1 || categoryCount != 1)) {
                        row--;
                    }
                    // Scrolling up keeps row - 1 inside the window: from scrollRow 1, reaching row
                    // 1 gives 0 < 1, and scrollRow becomes 0.
                    if (row > 0 && row - 1 < scrollRow) {
                        scrollRow--;
                    }
                    if (hasCompareTarget()) {
                        selectedStats = collectStats(items[(row - 1) * 6 + cursor]);
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(33024)) {
                    // Rows are capped at 10, which is ten rows of six cells for the 60 entries
                    // items holds. The window scrolls once row - 1 reaches scrollRow + 3, for
                    // example at row 4 from scrollRow 0.
                    if (row < 10) {
                        row++;
                    }
                    if (scrollRow + 3 <= row - 1) {
                        scrollRow++;
                    }
                    if (hasCompareTarget()) {
                        selectedStats = collectStats(items[(row - 1) * 6 + cursor]);
                    }
                }
                break;
        }
    }

    /**
     * Dispatches forge input by step; steps other than 0 to 2 ignore input.
     */
    private static void updateForge() {
        switch (forgeStep) {
            case 0:
                updateForgeSetup();
                break;
            case 1:
                updateForgeConfirm();
                break;
            case 2:
                updateForgeResult();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the grid to pick a forge base (cursor 0) or a socket material. A message appears when
     * both the current list and the bag lack the wanted type: hundreds digit 5 for bases, 6 for
     * materials. switchState returns early for subMode 2, before its row reset, so the row set
     * here stays: 0 on the category bar for bases, which have two categories, and 1 in the grid
     * for materials.
     */
    private static void openForgeMaterials() {
        if (cursor == 0) {
            if (itemCount <= 0 && !hasItemsOfType((short) 5)) {
                GameHud.showMessage("", 14732264);
            } else {
                subMode = 2;
                row = 0;
                switchState(3);
            }
        } else if (itemCount <= 0 && !hasItemsOfType((short) 6)) {
            GameHud.showMessage("", 14732264);
        } else {
            subMode = 2;
            row = 1;
            switchState(3);
        }
    }

    /**
     * Removes entries whose id field is -1 from the used part of items, keeping the order, then
     * clears the freed tail with PlayerData.clearSlot. Entries A, -1, B become A, B and a cleared
     * third entry, with itemCount 2. A separate array holds the survivors, so no entry is
     * overwritten before it is copied.
     */
    private static void compactItems() {
        short[][] kept = new short[itemCount][];
        int count = 0;
        for (int t = 0; t < itemCount; t++) {
            if (items[t][0] != -1) {
                kept[count] = new short[items[t].length];
                System.arraycopy(items[t], 0, kept[count], 0, items[t].length);
                count++;
            }
        }
        for (int t = 0; t < itemCount; t++) {
            if (t < count) {
                System.arraycopy(kept[t], 0, items[t], 0, kept[t].length);
            } else {
                PlayerData.clearSlot(t, items);
            }
        }
        itemCount = count;
    }

    /**
     * Returns from the grid to forge step 0 with the socket cursor restored. cursorLimit is set
     * again after switchState, which would have left it at 1.
     */
    private static void returnToForge() {
        switchState(4);
        subMode = 0;
        cursor = savedCursor;
        if (gemSlots != null) {
            cursorLimit = (byte) (gemSlots.length + 1);
        }
    }

    /**
     * Forge setup input. 262144 drops the base and leaves, closing the menu in mode 7, where the
     * forge is the only page.
     */
    private static void updateForgeSetup() {
        if (GameScreen.isKeyPressed(262144)) {
            if (menuMode == 7) {
                close();
            } else {
                switchState(0);
            }
            forgeItem = -1;
            savedCursor = 0;
            forgeGrade = -1;
        } else if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
            switch (row) {
                case 0:
                    if (cursor == 0) {
                        // The base box offers categories 40 (bag type 5) and 26 (active list). A
                        // socket offers category 41 (type 6); each material already socketed is
                        // passed to removeFromSlots against the copies in items, and entries left
                        // with id -1 are compacted away.
                        setCategories(new int[]{40, 26}, new byte[]{5, 0});
                        loadItems(categoryIndex, (byte) 5);
                    } else {
                        setCategories(new int[]{41}, new byte[]{6});
                        loadItems(categoryIndex, (byte) 6);
                        if (gemSlots != null) {
                            for (int t = 0; t < gemSlots.length; t++) {
                                if (gemSlots[t] != -1) {
                                    PlayerData.removeFromSlots(gemSlots[t], 1, items, itemCount);
                                }
                            }
                        }
                        compactItems();
                    }
                    savedCursor = (byte) cursor;
                    openForgeMaterials();
                    break;
                case 1:
                    if (toolCounts[cursor] <= 0) {
                        GameHud.showMessage("", 16711680);
                        break;
                    }
                    // A tool can start an attempt only with a base chosen and either some socket
                    // filled or forgeItem of at least 100. Bag bases from category 40 (ids 500 and
                    // up) always meet the second test.
                    if (toolCounts[cursor] > 0 && (!noGemsSelected() || forgeItem >= 100) && forgeItem >= 0) {
                        selectedTool = toolTypes[cursor];
                        forgeStep = 1;
                        cursor = 0;
                        break;
                    }
                    GameHud.showMessage("", 16711680);
                    break;
                default:
                    break;
            }
        } else if (GameScreen.isKeyPressed(33024)) {
            if (row < 1) {
                row++;
            }
            // Entering the tool row limits the cursor to the three tools.
            cursorLimit = (byte) toolTypes.length;
            cursor = 0;
        } else if (GameScreen.isKeyPressed(16388)) {
            if (row > 0) {
                row--;
                // Going back up restores the limit of socket count plus base box, or just the base
                // box when nothing is chosen.
                if (forgeItem != -1) {
                    cursorLimit = (byte) (gemSlots.length + 1);
                } else {
                    cursorLimit = 1;
                }
                cursor = 0;
            } else if (row == 0 && menuMode != 7) {
                switchState(0);
                forgeItem = -1;
                savedCursor = 0;
                forgeGrade = -1;
            }
        } else if (GameScreen.isKeyPressed(4112)) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (GameScreen.isKeyPressed(8256) && cursor < cursorLimit - 1) {
            cursor++;
        }
    }

    /**
     * Resolves a forge attempt. Choice 0 spends one of the chosen tool and rolls. Choice 1, or
     * 262144, goes back to setup on the tool row.
     */
    private static void updateForgeConfirm() {
        if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
            switch (cursor) {
                case 0:
                    gemSuccess = new boolean[gemSlots.length];
                    toolCounts[selectedTool]--;
                    // Bag base: tool 2 succeeds outright. Otherwise the attempt succeeds when a
                    // roll from randomInRange(0, 100) is at most field 3 of
                    // comboTable[5][forgeItem % 100], the value drawTemplateInfo shows beside text
                    // 97. On failure tool 0 also consumes the base and materials, and
                    // setForgeStep(3) clears the forge.
                    if (forgeGrade < 0) {
                        if (selectedTool == 2) {
                            rollForgeResult(forgeItem);
                            GameHud.showMessage("", 14732264);
                            setForgeStep(2);
                            break;
                        }
                        if (MathUtil.randomInRange(0, 100) <= PlayerData.comboTable[5][forgeItem % 100][3]) {
                            rollForgeResult(forgeItem);
                            GameHud.showMessage("", 14732264);
                            setForgeStep(2);
                            break;
                        }
                        GameHud.showMessage("", 14732264);
                        if (selectedTool == 0) {
                            consumeForgeMaterials();
                        }
                        setForgeStep(3);
                        break;
                    }
                    // Active-list base: each filled socket rolls on its own, and the attempt fails
                    // only when no socket succeeds. Successful sockets' bonuses are applied to the
                    // base before the result is shown.
                    rollGems();
                    if (noGemSucceeded()) {
                        GameHud.showMessage("", 14732264);
                        if (selectedTool == 0) {
                            consumeGems();
                        }
                        setForgeStep(3);
                        break;
                    }
                    applyGemBonuses(forgeItem, forgeGrade);
                    GameHud.showMessage("", 14732264);
                    setForgeStep(2);
                    break;
                case 1:
                    // setForgeStep(0) sets cursor to -1 and cursorLimit to 1, so both are set
                    // again afterwards for the tool row.
                    setForgeStep(0);
                    cursor = 0;
                    cursorLimit = (byte) toolTypes.length;
                    break;
                default:
                    break;
            }
        } else if (GameScreen.isKeyPressed(262144)) {
            setForgeStep(0);
            cursor = 0;
            cursorLimit = (byte) toolTypes.length;
        } else if (GameScreen.isKeyPressed(8256)) {
            if (cursor == 0) {
                cursor++;
            }
        } else if (GameScreen.isKeyPressed(4112) && cursor == 1) {
            cursor--;
        }
    }

    /**
     * Result step. Choice 0 keeps the result: the record in GameData.stats, if set, is passed to
     * tickRecord, the base and materials are consumed, and the result is added through
     * activateRecord. That result is either the stats record or, for a bag base, the record at
     * field (resultIndex << 1) + 4 with grade 0. Choice 1 consumes only the failed materials. Both
     * choices end in finishForge.
     */
    private static void updateForgeResult() {
        if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
            if (cursor == 0) {
                if (GameData.stats != null) {
                    GameData.tickRecord(GameData.stats);
                }
                consumeForgeMaterials();
                if (GameData.stats != null) {
                    GameData.activateRecord(GameData.stats[GameData.idIndex], GameData.stats[GameData.posIndex], 1);
                } else {
                    GameData.activateRecord(PlayerData.comboTable[forgeItem / 100][forgeItem % 100][(resultIndex << 1) + 3 + 1], 0, 1);
                }
            } else {
                consumeFailedGems();
            }
            finishForge();
        } else if (GameScreen.isKeyPressed(8256)) {
            if (cursor == 0) {
                cursor++;
            }
        } else if (GameScreen.isKeyPressed(4112) && cursor == 1) {
            cursor--;
        }
    }

    /**
     * Rolls every socket. An empty socket fails and tool 2 makes a filled one succeed. Otherwise a
     * socket succeeds when field 2 of its comboTable[6] row is above the roll, so 30 succeeds on
     * rolls 0 to 29. gemSuccess must already have the length of gemSlots.
     */
    private static void rollGems() {
        for (int t = 0; t < gemSlots.length; t++) {
            if (gemSlots[t] != -1) {
                if (selectedTool == 2) {
                    gemSuccess[t] = true;
                    continue;
                }
                if (PlayerData.comboTable[6][gemSlots[t] % 100][2] > MathUtil.randomInRange(0, 100)) {
                    gemSuccess[t] = true;
                    continue;
                }
            }
            gemSuccess[t] = false;
        }
    }

    /**
     * Removes the base, from the bag for a bag base or by kind and grade from the active list,
     * then passes every socket's material to removeFromSlots with count 1.
     */
    private static void consumeForgeMaterials() {
        if (forgeGrade < 0) {
            PlayerData.removeFromSlots(forgeItem, 1, PlayerData.slots, 60);
        } else {
            GameData.removeActiveByKind(forgeItem, forgeGrade, 1);
        }
        for (int t = 0; t < gemSlots.length; t++) {
            PlayerData.removeFromSlots(gemSlots[t], 1, PlayerData.slots, 60);
        }
    }

    /**
     * Passes every socket's material to removeFromSlots but keeps the base; used when an
     * active-list attempt fails with tool 0.
     */
    private static void consumeGems() {
        for (int t = 0; t < gemSlots.length; t++) {
            PlayerData.removeFromSlots(gemSlots[t], 1, PlayerData.slots, 60);
        }
    }

    /**
     * Sets the single category for a battle pick from BattleScreen.pendingCommand: 1 active
     * records, 2 type 4 items, 4 type 3 items. Other commands keep the current categories.
     */
    private static void loadBattleCategories() {
        switch (BattleScreen.pendingCommand) {
            case 1:
                setCategories(new int[]{26}, new byte[]{-1});
                break;
            case 2:
                setCategories(new int[]{29}, new byte[]{4});
                break;
            case 4:
                setCategories(new int[]{30}, new byte[]{3});
                break;
            default:
                break;
        }
    }

    /**
     * Prepares help scrolling over GameText.textTableMain with six visible lines. There are lines
     * - 5 scroll positions, so 10 lines give positions 0 to 4. A text of 5 lines or fewer gets one
     * position that shows all its lines.
     */
    private static void openHelp() {
        GameScreen.helpText = GameText.textTableMain;
        helpScroll = 0;
        GameScreen.helpExtra = GameScreen.helpText.length - 6 + 1;
        if (GameScreen.helpExtra > 0) {
            helpScrollCount = (short) GameScreen.helpExtra;
            helpVisibleLines = 6;
        } else {
            helpScrollCount = 1;
            helpVisibleLines = (short) GameScreen.helpText.length;
        }
    }

    /**
     * Swaps the popup for the slot picker; updateSlotPicker reopens the popup on 262144.
     */
    private static void openSlotPicker() {
        slotPickerOpen = true;
        popupOpen = false;
        slotCursor = 0;
    }

    /**
     * Chooses a unit slot for the popup's record, wrapping within GameData.cacheSize. 196640
     * equals 131072 | 65568, the two codes other handlers test separately for choosing. If the
     * slot already holds a unit, that unit is handed to activateRecordEx first. The grid entry is
     * then loaded into the slot and removed from the active list, and the grid is rebuilt.
     */
    private static void updateSlotPicker() {
        if (!GameHud.messageActive) {
            if (GameScreen.isKeyPressed(262144)) {
                slotPickerOpen = false;
                popupOpen = true;
            } else if (GameScreen.isKeyPressed(4112)) {
                slotCursor--;
                if (slotCursor < 0) {
                    slotCursor = GameData.cacheSize - 1;
                }
            } else if (GameScreen.isKeyPressed(8256)) {
                slotCursor++;
                if (slotCursor > GameData.cacheSize - 1) {
                    slotCursor = 0;
                }
            } else if (GameScreen.isKeyPressed(196640)) {
                slotPickerOpen = false;
                if (GameData.unitTable[slotCursor][GameData.idIndex] != -1) {
                    GameData.activateRecordEx(GameData.unitTable[slotCursor][GameData.idIndex], GameData.unitTable[slotCursor][GameData.posIndex], 1, GameData.unitTable[slotCursor][GameData.levelIndex],
                            GameData.unitTable[slotCursor][GameData.levelIndex] == GameData.unitTable[slotCursor][GameData.speedIndex]);
                }
                GameData.loadSlots(slotCursor, (row - 1) * 6 + cursor, items);
                GameData.removeActive(popupItem, popupGrade, 1, items[(row - 1) * 6 + cursor][GameData.levelIndex + 1]);
                loadItems(categoryIndex, categoryKinds[categoryIndex]);
            }
        }
    }

    /**
     * Picks the text shown before saving by whether field 4 of the current save slot is -1. It
     * also clears saveDone, so updateSystem waits for the save input.
     */
    private static void prepareSave() {
        if (GameScreen.saveSlots[GameScreen.saveSlot][4] != -1) {
            saveMessageId = 61;
        } else {
            saveMessageId = 60;
        }
        saveDone = false;
    }

    /**
     * Quantity dialog input. The count wraps within 1 to maxQuantity: lowering from 1 gives
     * maxQuantity, and raising from maxQuantity gives 1. 262144 closes the dialog and returns to
     * the popup only for mode 0, the mode the popup opens.
     */
    private static void updateQuantity() {
        if (!GameHud.messageActive) {
            if (GameScreen.isKeyPressed(262144)) {
                quantityOpen = false;
                if (quantityMode == 0) {
                    popupOpen = true;
                }
            } else if (GameScreen.isKeyPressed(4112)) {
                quantity--;
                if (quantity < 1) {
                    quantity = maxQuantity;
                }
            } else if (GameScreen.isKeyPressed(8256)) {
                quantity++;
                if (quantity > maxQuantity) {
                    quantity = 1;
                }
            } else if (GameScreen.isKeyPressed(196640)) {
                quantityOpen = false;
                switch (quantityMode) {
                    // Mode 2 removes quantity units: records by kind and grade, bag items by id
                    // followed by compactSlots. It then passes unitPrice * quantity to
                    // PlayerData.trySpendSpirit as a positive amount, while buying and repairs
                    // pass the negated cost.
                    case 2:
                        {
                            if (quantityGrade >= 0) {
                                GameData.removeActiveByKind(quantityItem, quantityGrade, quantity);
                            } else {
                                PlayerData.removeFromSlots(quantityItem, quantity, PlayerData.slots, PlayerData.slots.length);
                                PlayerData.compactSlots();
                            }
                            PlayerData.trySpendSpirit(unitPrice * quantity);
                            loadItems(categoryIndex, categoryKinds[categoryIndex]);
                        }
                        break;
                    case 0:
                        // Mode 0 removes the units without payment, choosing the record or bag
                        // path by popupIsEquipment.
                        if (popupIsEquipment) {
                            GameData.removeActiveByKind(popupItem, popupGrade, quantity);
                        } else {
                            PlayerData.removeFromSlots(popupItem, quantity, PlayerData.slots, PlayerData.slots.length);
                            PlayerData.compactSlots();
                        }
                        loadItems(categoryIndex, categoryKinds[categoryIndex]);
                        break;
                    case 1:
                        // Mode 1 checks the full cost against getSpirit before spending and
                        // adding; 3 units at 40 need 120.
                        if (unitPrice * quantity <= PlayerData.getSpirit()) {
                            PlayerData.trySpendSpirit(-(unitPrice * quantity));
                            if (quantityGrade >= 0) {
                                GameData.activateRecord(quantityItem, quantityGrade, quantity);
                            } else {
                                PlayerData.addToSlots(quantityItem, quantity, PlayerData.slots, 60);
                                PlayerData.compactSlots();
                            }
                            GameHud.showMessage("", 16776960);
                            break;
                        }
                        GameHud.showMessage("", 16711680);
                        break;
                    case 3:
                        {
                            // Mode 3 spends field 3 * quantity points, adds quantity of the item
                            // named by field 2 and removes as many of the original. With field 3
                            // at 5, three units cost 15 points.
                            if (points < PlayerData.comboTable[quantityItem / 100][quantityItem % 100][3] * quantity) {
                                GameHud.showMessage("", 14732264);
                                break;
                            }
                            points -= PlayerData.comboTable[quantityItem / 100][quantityItem % 100][3] * quantity;
                            PlayerData.addToSlots(PlayerData.comboTable[quantityItem / 100][quantityItem % 100][2], quantity, PlayerData.slots, PlayerData.slots.length);
                            PlayerData.removeFromSlots(quantityItem, quantity, PlayerData.slots, PlayerData.slots.length);
                            PlayerData.compactSlots();
                            // Mode 5 shows a two-line message and rebuilds the list with
                            // loadHerbs, the loader that mode uses.
                            if (menuMode == 5) {
                                GameHud.showTwoLineMessage("", 16711680, "\u836f\u8349\u5df2\u8f6c\u5165\u80cc\u5305",
                                        65280);
                            } else {
                                GameHud.showMessage("", 14732264);
                            }
                            if (menuMode == 5) {
                                loadHerbs();
                            } else {
                                loadItems(categoryIndex, categoryKinds[categoryIndex]);
                            }
                            quantity = 1;
                            break;
                        }
                    default:
                        break;
                }
                // Reset after every confirm, so a later dialog without a grade is not treated as a
                // record.
                quantityGrade = -1;
            }
        }
    }

    /**
     * True when no socket succeeded, which includes the case of no sockets at all.
     */
    private static boolean noGemSucceeded() {
        for (int t = 0; t < gemSuccess.length; t++) {
            if (gemSuccess[t]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True while gear is being replaced (subMode 3) and the cursor is on a cell that holds an
     * entry; this is when selectedStats gets refreshed.
     */
    private static boolean hasCompareTarget() {
        return itemCount > (row - 1) * 6 + cursor && row > 0 && subMode == 3;
    }

    /**
     * Use confirmation for a consumable from the popup or from crafting (subMode 2). With neither
     * choice pressed it returns before quantity is reset. Cancelling reopens the popup, or for
     * crafting puts the crafted quantity in the bag. Confirming applies the effects once, or
     * quantity times for crafting; for a bag item it also removes the item and rebuilds the type 3
     * list.
     */
    private static void updateUseConfirm() {
        if (!GameScreen.isKeyPressed(65568) && !GameScreen.isKeyPressed(131072)) {
            if (!GameScreen.isKeyPressed(262144)) {
                return;
            }
            useConfirmOpen = false;
            if (subMode != 2) {
                popupOpen = true;
            } else {
                popupOpen = false;
                subMode = 0;
                PlayerData.addToSlots(PlayerData.summonTable[PlayerData.unitList[row][0]][0], quantity, PlayerData.slots, 60);
            }
        } else {
            applyItemEffect(popupItem, subMode != 2 ? 1 : quantity);
            if (subMode != 2) {
                PlayerData.removeSlot((row - 1) * 6 + cursor);
                loadItems(categoryIndex, (byte) 3);
            } else {
                subMode = 0;
            }
            GameHud.showMessage("", 14732264);
            popupOpen = false;
            useConfirmOpen = false;
        }
        quantity = 1;
    }

    /**
     * Exchange list for mode 5: type 3 bag rows whose field 4 is not -1.
     */
    private static void loadHerbs() {
        itemCount = 0;
        for (int t = 0; t < PlayerData.slots.length; t++) {
            if (PlayerData.slots[t][0] > -1 && PlayerData.slots[t][0] / 100 == 3 && PlayerData.slots[t][4] != -1) {
                items[itemCount] = new short[PlayerData.slots[t].length];
                System.arraycopy(PlayerData.slots[t], 0, items[itemCount], 0, PlayerData.slots[t].length);
                itemCount++;
            }
        }
    }

    /**
     * System page input. In row 0 confirm opens the chosen option as row 1, preparing the save
     * text or help text first. 16388 at the top option, or 262144, returns to the tab bar.
     */
    private static void updateSystem() {
        switch (row) {
            case 0:
                if (GameScreen.isKeyPressed(262144)) {
                    switchState(0);
                    break;
                }
                if (GameScreen.isKeyPressed(131072) | GameScreen.isKeyPressed(65568)) {
                    switch (systemOptions[cursor]) {
                        case 35:
                            prepareSave();
                            break;
                        case 37:
                            openHelp();
                            break;
                        default:
                            break;
                    }
                    row = 1;
                    break;
                }
                if (GameScreen.isKeyPressed(33024)) {
                    if (cursor < systemOptions.length - 1) {
                        cursor++;
                    }
                    break;
                }
                if (GameScreen.isKeyPressed(16388)) {
                    if (cursor > 0) {
                        cursor--;
                        break;
                    }
                    if (cursor == 0) {
                        switchState(0);
                    }
                }
                break;
            case 1:
                if (GameScreen.isKeyPressed(262144)) {
                    row = 0;
                }
                // Row 1 runs the opened option's handler every frame, and 262144 above returns to
                // row 0 for any option.
                switch (systemOptions[cursor]) {
                    case 35:
                        // After a save, any key closes the result. Before it, 196640 writes to
                        // GameScreen.saveSlot.
                        if (saveDone) {
                            if (GameScreen.anyKeyPressed()) {
                                row = 0;
                            }
                            break;
                        }
                        if (GameScreen.isKeyPressed(196640)) {
                            saveGame((byte) GameScreen.saveSlot);
                        }
                        break;
                    case 36:
                        if (GameScreen.isKeyPressed(8256)) {
                            // The sound level runs from 0 to 8, matching the eight bars drawVolume
                            // fills, and the track is restarted after each change.
                            if (ResourceLoader.soundMode < 8) {
                                ResourceLoader.soundMode++;
                                ResourceLoader.playTrack(ResourceLoader.trackId);
                            }
                            break;
                        }
                        if (GameScreen.isKeyPressed(4112)) {
                            if (ResourceLoader.soundMode > 0) {
                                ResourceLoader.soundMode--;
                                ResourceLoader.playTrack(ResourceLoader.trackId);
                            }
                            break;
                        }
                        if (GameScreen.isKeyPressed(196640)) {
                            row = 0;
                        }
                        break;
                    case 37:
                        // Help scrolls while the key is held, between 0 and helpScrollCount - 1.
                        if (GameScreen.isKeyRepeated(16388)) {
                            if (helpScroll > 0) {
                                helpScroll--;
                            }
                            break;
                        }
                        if (GameScreen.isKeyRepeated(33024)) {
                            if (helpScroll < helpScrollCount - 1) {
                                helpScroll++;
                            }
                            break;
                        }
                        if (GameScreen.isKeyPressed(196640)) {
                            row = 0;
                        }
                        break;
                    case 38:
                        if (GameScreen.isKeyPressed(196640)) {
                            // Leaving sets screen 13 as the next screen before close() restores
                            // previousScreen.
                            GameScreen.setNextScreen(13);
                            close();
                            GameScreen.audio.play(GameScreen.openSound);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the shared state for a new session and sets up pages by menuMode. Mode 0 has seven
     * tabs and starts on the tab bar. Modes 1, 2, 4 and 5 open straight on the item grid with
     * their categories, mode 6 opens the recipe page and mode 7 the forge, while mode 3 calls only
     * prepareSave.
     */
    private static void init() {
        itemCount = 0;
        tick = 0;
        popupOpen = false;
        quantityOpen = false;
        GameHud.messageActive = false;
        tabIndex = 0;
        categoryIndex = -1;
        slotCursor = 0;
        scrollRow = 0;
        stageCount = GameScreen.getStageCount();
        state = 0;
        cursor = -1;
        row = 0;
        subMode = 0;
        backgroundImage = ResourceLoader.loadImage("/u/menubg");
        tabImage = ResourceLoader.loadImage("");
        cursorImage = ResourceLoader.loadImage("");
        switch (menuMode) {
            case 0:
                panelImage = ResourceLoader.loadImage("");
                tabLabels = new int[]{0, 28, 27, 39, 49, 33, 34};
                tabCount = tabLabels.length;
                // (360 - 7 * 28) >> 1 = 82 centres the seven tabs.
                leftX = 360 - tabCount * 28 >> 1;
                break;
            case 1:
                tabLabels = new int[]{27};
                tabCount = tabLabels.length;
                leftX = 82;
                // Trading categories depend on the npc: type 54 gets three, type 53 five.
                if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                    setCategories(new int[]{30, 28, 26}, new byte[]{3, 2, 0});
                } else if (GameScreen.npcTypes[GameScreen.npcIndex] == 53) {
                    setCategories(new int[]{30, 28, 29, 31, 26}, new byte[]{3, 2, 4, 5, 0});
                }
                switchState(3);
                break;
            case 2:
                leftX = 82;
                tabLabels = new int[]{27};
                tabCount = tabLabels.length;
                loadBattleCategories();
                switchState(3);
                break;
            case 3:
                prepareSave();
                break;
            case 4:
                leftX = 82;
                tabLabels = new int[]{27};
                tabCount = tabLabels.length;
                setCategories(new int[]{30}, new byte[]{3});
                switchState(3);
                break;
            case 5:
                tabLabels = new int[]{27};
                tabCount = tabLabels.length;
                leftX = 82;
                setCategories(new int[]{30}, new byte[]{3});
                switchState(3);
                break;
            case 6:
                tabLabels = new int[]{49};
                tabCount = tabLabels.length;
                leftX = 82;
                switchState(5);
                cursor = 0;
                break;
            case 7:
                tabLabels = new int[]{39};
                tabCount = tabLabels.length;
                leftX = 82;
                switchState(4);
                cursor = 0;
                break;
            default:
                break;
        }
        // Single-tab modes start in the grid at row 1, overriding the row 0 that switchState left.
        // The recipe and forge modes start at row 0, which is their first entry and the forge's
        // base row.
        if (tabLabels.length <= 1) {
            row = 1;
        }
        if (menuMode == 6 || menuMode == 7) {
            row = 0;
        }
    }

    /**
     * Opens the use confirmation for item and closes the popup; drawUseConfirm previews the
     * effects from popupItem.
     */
    private static void openUseConfirm(int item) {
        useConfirmOpen = true;
        popupOpen = false;
        MenuScreen.popupItem = item;
    }

    /**
     * Rank name from level / 10, clamped to the last name: level 47 with four names gives 4, which
     * is clamped to 3.
     */
    private static void drawRank(Painter g, int x, int y) {
        GameHud.drawText(g, ResourceLoader.texts[2], x, y, 0, 3);
        GameHud.drawText(g, PlayerData.rankNames[PlayerData.getLevel() / 10 > PlayerData.rankNames.length - 1 ? PlayerData.rankNames.length - 1 : PlayerData.getLevel() / 10], x + 48, y, 0, 3);
    }

    /**
     * Draws the three gear slots. Each has label text 23 + slot and a frame highlighted when slot
     * equals selected. An empty slot shows text 67; a filled one shows the icon from field 1 of
     * the item's row in comboTable[slot].
     */
    private static void drawGearSlots(Painter g, int x, int y, int selected) {
        GameHud.drawPanel(g, x + 2, y, 120, 62, 16768908, 0);
        for (int slot = 0; slot < 3; slot++) {
            short id = PlayerData.slotStats[0][slot][0];
            drawLabel(g, ResourceLoader.texts[slot + 23], slot * 24 + ((slot + 1) * 12 + x), y + 12, 3085102, 3, 28, 16777112, 0);
            GameHud.drawFrame(g, (slot + 1) * 12 + x + slot * 24 + 3, y + 32, 24, 24, selected == slot ? 6 : 2);
            if (id == -1) {
                GameHud.drawText(g, ResourceLoader.texts[67], (slot + 1) * 12 + x + slot * 24 + 3 + 12, y + 32 + 12, selected == slot ? 14732264 : 16776960,
                        3);
            } else {
                int column = PlayerData.comboTable[slot][id % 100][1] % iconColumns;
                int line = PlayerData.comboTable[slot][id % 100][1] / iconColumns;
                GameHud.drawImageRegion(g, GameData.tileImage, iconSize * column, iconSize * line, iconSize, iconSize, 0, (slot + 1) * 12 + x + slot * 24 + 5, y + 34);
            }
        }
    }

    /**
     * Labels an attribute type and draws its value offset pixels further right. Types 0 to 4 and
     * 256 to 8192 have texts; type 3 uses value style 1 and the rest style 2. Unknown types draw
     * nothing.
     */
    private static void drawAttribute(Painter g, int x, int y, int type, int value, int offset) {
        switch (type) {
            case 0:
                drawLabel(g, ResourceLoader.texts[8], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 1:
                drawLabel(g, ResourceLoader.texts[9], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 2:
                drawLabel(g, ResourceLoader.texts[89], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 3:
                drawLabel(g, ResourceLoader.texts[12], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 1);
                break;
            case 4:
                drawLabel(g, ResourceLoader.texts[10], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 256:
                drawLabel(g, ResourceLoader.texts[79], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 512:
                drawLabel(g, ResourceLoader.texts[80], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 1024:
                drawLabel(g, ResourceLoader.texts[81], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 2048:
                drawLabel(g, ResourceLoader.texts[82], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 4096:
                drawLabel(g, ResourceLoader.texts[83], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            case 8192:
                drawLabel(g, ResourceLoader.texts[84], x, y, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, value, x + 36 + offset, y, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Totals a gear entry's stat bonuses into 13 stat slots. Field 5 names a stat and field 6 adds
     * to it, then field 7 % 10 pairs from field 8 add more, so field 7 of 12 adds the pairs at 8-9
     * and 10-11. An entry with id -1 gives all zeros.
     */
    private static int[] collectStats(short[] entry) {
        int[] stats = new int[13];
        if (entry[0] > -1) {
            stats[entry[5]] += entry[6];
            for (int t = 0; t < entry[7] % 10; t++) {
                stats[entry[(t << 1) + 8]] += entry[(t << 1) + 9];
            }
            return stats;
        }
        return stats;
    }

    /**
     * Linear search of GameData.records for the row with this id and position; it returns null
     * when none matches.
     */
    private static short[] findTemplate(short kind, short grade) {
        for (int t = 0; t < GameData.records.length; t++) {
            if (GameData.records[t][GameData.idIndex] == kind && GameData.records[t][GameData.posIndex] == grade) {
                return GameData.records[t];
            }
        }
        return null;
    }

    /**
     * Number of sockets whose roll succeeded in the last attempt.
     */
    public static short countSucceededGems() {
        int count = 0;
        for (int t = 0; t < gemSuccess.length; t++) {
            if (gemSuccess[t]) {
                count++;
            }
        }
        return (short) count;
    }

    /**
     * Clears the forge after a result and returns to the tab bar, or stays on the forge in mode 7.
     * setForgeStep(0) sets cursor to -1, so mode 7 sets it back to 0 afterwards.
     */
    private static void finishForge() {
        forgeItem = -1;
        forgeGrade = -1;
        gemSlots = null;
        cursorLimit = 1;
        row = 0;
        if (menuMode != 7) {
            switchState(0);
        } else {
            switchState(4);
        }
        setForgeStep(0);
        if (menuMode == 7) {
            cursor = 0;
        }
    }

    /**
     * Draws the frame. The background and tabs come first, then the page for state (state 0
     * previews the highlighted tab's page by its label id). The overlays follow in a fixed order,
     * with the cursor and messages last so they sit on top.
     */
    public static void paint(Painter g) {
        if (closing) {
            GameHud.fillScreen(g, 0);
            GameHud.drawText(g, "", 180, Layout.centerY, 3, 16777215);
        } else {
            GameHud.resetClip(g);
            GameHud.drawImage(g, backgroundImage, 0, 180, Layout.centerY, 3);
            GameHud.drawBackdrop(g, true, true);
            drawTabs(g);
            switch (state) {
                case 0:
                    switch (tabLabels[tabIndex]) {
                        case 0:
                            drawStatus(g);
                            break;
                        case 27:
                            drawItems(g);
                            break;
                        case 28:
                            drawEquipment(g);
                            break;
                        case 33:
                            drawStageList(g);
                            break;
                        case 34:
                            drawSystem(g);
                            break;
                        case 39:
                            drawForge(g);
                            break;
                        case 49:
                            drawRecipes(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    drawStatus(g);
                    break;
                case 2:
                    drawEquipment(g);
                    break;
                case 3:
                    drawItems(g);
                    break;
                case 4:
                    drawForge(g);
                    break;
                case 5:
                    drawRecipes(g);
                    break;
                case 6:
                    drawStageList(g);
                    break;
                case 7:
                    drawSystem(g);
                    break;
                default:
                    break;
            }
            drawPopup(g);
            drawQuantityDialog(g);
            drawSlotPicker(g);
            drawUseConfirm(g);
            drawRepairDialog(g);
            drawCursor(g);
            GameHud.updateMessage(g);
        }
    }

    /**
     * Draws three rows of six 28-pixel cells, where cell t shows items[scrollRow * 6 + t]. The
     * highlight test uses row - 1 - scrollRow; on the category bar (row 0) it uses -1 instead,
     * which gives a negative index, so no cell is lit. Contents appear only once cursor and
     * categoryIndex are both set.
     */
    private static void drawItemGrid(Painter g, int x, int y) {
        for (int t = 0; t < 18; t++) {
            int cellX = t % 6 * 28 + x + 2;
            int cellY = t / 6 * 28 + y + 2;
            GameHud.drawFrame(g, cellX, cellY, 24, 24, ((row == 0 ? -1 : row - 1) - scrollRow) * 6 + cursor == t ? 3 : 2);
            if (itemCount > scrollRow * 6 + t && MenuScreen.cursor >= 0 && categoryIndex >= 0) {
                if (categories[categoryIndex] == 26) {
                    GameHud.drawImageRegion(g, GameData.tileImage, items[scrollRow * 6 + t][GameData.iconIndex + 1] % iconColumns * iconSize, items[scrollRow * 6 + t][GameData.iconIndex + 1] / iconColumns * iconSize, iconSize, iconSize, 0,
                            cellX + 2, cellY + 2);
                    // Counts are hidden at npc type 54, where entries come from shop stock and
                    // loadItemsFrom leaves the count field 0.
                    if (GameScreen.npcTypes[GameScreen.npcIndex] != 54) {
                        GameHud.drawNumber(g, items[scrollRow * 6 + t][0], cellX + 24, cellY + 24, 2, 40);
                    }
                } else {
                    short id = items[scrollRow * 6 + t][0];
                    int column = PlayerData.comboTable[id / 100][id % 100][1] % iconColumns;
                    GameHud.drawImageRegion(g, GameData.tileImage, iconSize * column, PlayerData.comboTable[id / 100][id % 100][1] / iconColumns * iconSize, iconSize, iconSize, 0, cellX + 2, cellY + 2);
                    if (BattleScreen.pendingCommand != 3 && GameScreen.npcTypes[GameScreen.npcIndex] != 54) {
                        GameHud.drawNumber(g, items[scrollRow * 6 + t][1], cellX + 24, cellY + 24, 2, 40);
                    }
                }
            }
        }
        // Ten scroll steps, one for each grid row under the row cap of 10.
        GameHud.drawScrollBar(g, x + 168 + 6, y + 2, 76, 10, row == 0 ? 0 : row - 1, 16777112, 13599276);
    }

    /**
     * Draws the stat comparison for gear id. For each of the columnCount stats listed in
     * PlayerData.icons for the id's type, it draws an arrow region (14 higher, 25 lower, 36 equal)
     * and the absolute difference between selectedStats and currentStats. A negative id draws only
     * the panel.
     */
    private static void drawStatCompare(Painter g, int id, int x, int y) {
        GameHud.drawPanel(g, x, y, 196, 110, 16768908, 0);
        if (id >= 0) {
            drawLabel(g, PlayerData.secondaryEntries[id / 100][id % 100], x + 15, y + 5, 0, 0, 75, 16777112, 4808238);
            for (int t = 0; t < PlayerData.columnCount; t++) {
                drawLabel(g, ResourceLoader.texts[PlayerData.takeoutSlots[PlayerData.icons[id / 100][t]]], t % 2 * 95 + (x + 15), (t >> 1) * 17 + (y + 22), 0, 0, 75,
                        6783557, 4808238);
                byte stat = PlayerData.icons[id / 100][t];
                if (selectedStats[stat] > currentStats[stat]) {
                    GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 14, 0, 11, 11, 0, x + 15 + t % 2 * 95 + 36, (t >> 1) * 17 + (y + 23));
                    drawValue(g, selectedStats[stat] - currentStats[stat], x + 15 + t % 2 * 95 + 36 + 14, y + 23 + (t >> 1) * 17, valueStyle(stat));
                } else if (selectedStats[stat] < currentStats[stat]) {
                    GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 25, 0, 11, 11, 0, x + 15 + t % 2 * 95 + 36, (t >> 1) * 17 + (y + 23));
                    drawValue(g, currentStats[stat] - selectedStats[stat], x + 15 + t % 2 * 95 + 36 + 14, y + 23 + (t >> 1) * 17, valueStyle(stat));
                } else {
                    GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 36, 0, 11, 11, 0, x + 15 + t % 2 * 95 + 36, (t >> 1) * 17 + (y + 23));
                    drawValue(g, 0, x + 15 + t % 2 * 95 + 36 + 14, y + 23 + (t >> 1) * 17, valueStyle(stat));
                }
            }
        }
    }

    /**
     * Popup input. 33024 and 16388 move the choice with wrap, so 33024 on the third of three
     * options goes to the first, and confirm acts on the chosen text id. Options 51 and 52 come
     * only from the equipment page, where row and cursor name a slot; options that read items come
     * from the grid, where (row - 1) * 6 + cursor names the entry.
     */
    private static void updatePopup() {
        if (popupOpen) {
            if (!GameScreen.isKeyPressed(65568) && !GameScreen.isKeyPressed(131072)) {
                if (GameScreen.isKeyPressed(262144)) {
                    popupOpen = false;
                } else if (GameScreen.isKeyPressed(33024)) {
                    popupCursor = ++popupCursor <= popupCount - 1 ? popupCursor : 0;
                } else if (GameScreen.isKeyPressed(16388)) {
                    popupCursor = popupCursor - 1 < 0 ? popupCount - 1 : popupCursor - 1;
                } else if (!GameScreen.isKeyPressed(4112)) {
                    GameScreen.isKeyPressed(8256);
                }
            } else {
                switch (popupOptions[popupCursor]) {
                    case 17:
                        popupOpen = false;
                        break;
                    case 28:
                        // Option 28 equips. Records go through the slot picker. Bag gear gets the
                        // same level check as subMode 3, is assigned, and the list is rebuilt.
                        if (popupIsEquipment) {
                            openSlotPicker();
                            break;
                        }
                        if (PlayerData.getLevel() < PlayerData.comboTable[items[(row - 1) * 6 + MenuScreen.cursor][0] / 100][items[(row - 1) * 6 + MenuScreen.cursor][0] % 100][2]) {
                            GameHud.showMessage("", 14732264);
                            break;
                        }
                        PlayerData.assignSlot(0, findInventorySlot((row - 1) * 6 + MenuScreen.cursor));
                        loadItems(categoryIndex, (byte) 2);
                        popupOpen = false;
                        GameHud.showMessage("", 14732264);
                        break;
                    case 32:
                        {
                            short id = items[(row - 1) * 6 + MenuScreen.cursor][0];
                            openQuantity((byte) 3, items[(row - 1) * 6 + MenuScreen.cursor][1], id, PlayerData.comboTable[id / 100][id % 100][3]);
                            break;
                        }
                    // Option 51 replaces an equipped item by opening the grid with compareMode
                    // set. For gear, openReplaceList has just stored the slot in savedCursor,
                    // which collectStats then reads, and the first entry's stats fill
                    // selectedStats.
                    case 51:
                        switch (row) {
                            case 0:
                                setCategories(new int[]{MenuScreen.cursor + 23}, new byte[]{(byte) MenuScreen.cursor});
                                loadItems(categoryIndex, (byte) MenuScreen.cursor);
                                if (itemCount <= 0) {
                                    GameHud.showMessage("", 14732264);
                                    break;
                                }
                                openReplaceList();
                                compareMode = true;
                                popupOpen = false;
                                currentStats = collectStats(PlayerData.slotStats[0][savedCursor]);
                                selectedStats = collectStats(items[0]);
                                break;
                            case 1:
                                setCategories(new int[]{26}, new byte[]{0});
                                loadItems(categoryIndex, (byte) MenuScreen.cursor);
                                if (itemCount <= 0) {
                                    GameHud.showMessage("", 14732264);
                                    break;
                                }
                                openReplaceList();
                                compareMode = true;
                                popupOpen = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Option 52 unequips. For gear, one unit goes back to the bag through
                    // addToSlots and all the slot's fields become -1 before stats are
                    // recalculated; for a unit, the record goes to activateRecordEx and its slot
                    // is cleared. Exceptions thrown here are ignored, and the message is still
                    // shown.
                    case 52:
                        {
                            int slot = MenuScreen.cursor;
                            try {
                                switch (row) {
                                    case 0:
                                        {
                                            PlayerData.addToSlots(PlayerData.slotStats[0][slot][0], 1, PlayerData.slots, 60);
                                            for (int t = 0; t < PlayerData.slotStats[0][slot].length; t++) {
                                                PlayerData.slotStats[0][slot][t] = -1;
                                            }
                                            PlayerData.recalcStats(0);
                                            break;
                                        }
                                    case 1:
                                        {
                                            GameData.activateRecordEx(GameData.unitTable[slot][GameData.idIndex], GameData.unitTable[slot][GameData.posIndex], 1, GameData.unitTable[slot][GameData.levelIndex],
                                                    GameData.unitTable[slot][GameData.levelIndex] == GameData.unitTable[slot][GameData.speedIndex]);
                                            GameData.clearSlot(slot);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            } catch (Exception ignored) {}
                            popupOpen = false;
                            GameHud.showMessage("", 14732264);
                            break;
                        }
                    // Option 56 uses an item. An item whose field 4 is 7 adds field 5 to progress
                    // and removes one unit at once; any other item goes to the use confirmation.
                    case 56:
                        {
                            short id = items[(row - 1) * 6 + MenuScreen.cursor][0];
                            if (PlayerData.comboTable[id / 100][id % 100][4] == 7) {
                                PlayerData.addProgress(0, PlayerData.comboTable[id / 100][id % 100][5]);
                                PlayerData.removeFromSlots(id, 1, PlayerData.slots, PlayerData.slots.length);
                                GameHud.showValueMessage("", 65280, PlayerData.comboTable[id / 100][id % 100][5]);
                                PlayerData.compactSlots();
                                loadItems(categoryIndex, categoryKinds[categoryIndex]);
                                popupOpen = false;
                                break;
                            }
                            openUseConfirm(popupItem);
                            break;
                        }
                    // Option 76 opens quantity mode 0, capped by the entry's count: field 0 for
                    // records, field 1 for bag items.
                    case 76:
                        if (popupIsEquipment) {
                            openQuantity((byte) 0, items[(row - 1) * 6 + MenuScreen.cursor][0], items[(row - 1) * 6 + MenuScreen.cursor][0], 0);
                            break;
                        }
                        openQuantity((byte) 0, items[(row - 1) * 6 + MenuScreen.cursor][1], items[(row - 1) * 6 + MenuScreen.cursor][0], 0);
                        break;
                    case 111:
                        repairOpen = true;
                        popupOpen = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Marks the save as done first, so updateSystem switches to waiting for any key, then prepares
     * and writes the save. Slots 0 and 1 set message 62 or 63 from the write result; other slots
     * keep the earlier message.
     */
    private static void saveGame(byte slot) {
        saveDone = true;
        GameScreen.prepareSave();
        switch (slot) {
            case 0:
                if (GameScreen.writeSave("")) {
                    saveMessageId = 62;
                    break;
                }
                saveMessageId = 63;
                break;
            case 1:
                if (GameScreen.writeSave("")) {
                    saveMessageId = 62;
                    break;
                }
                saveMessageId = 63;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the seven-row stage window in three cases. With at most three stages it draws rows
     * from the top; near the end it draws the last seven rows of GameScreen.stages; otherwise the
     * window starts three rows above row. Rows at or past stageCount show text 67, and drawCursor
     * uses the same cases.
     */
    private static void drawStageList(Painter g) {
        int start = 0;
        GameHud.drawPanel(g, leftX + 7, 208, 180, 240, 16768908, 0);
        if (stageCount <= stageRows >> 1) {
            for (; start < stageRows; start++) {
                GameHud.drawFrame(g, leftX + 30, start * 28 + 48 + 23 + 160, 120, 18, cursor == -1 || row != start ? 2 : 3);
                if (start < stageCount) {
                    GameHud.drawText(g, PlayerData.stageNames[start], 172, start * 28 + 80 + 160, cursor == -1 ? 16776960 : row == start ? 16776960 : 14212532, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 172, start * 28 + 80 + 160, 3085102, 3);
                }
            }
        } else if (row >= GameScreen.stages.length - (stageRows >> 1)) {
            int top = GameScreen.stages.length - stageRows;
            for (int t = top; t < GameScreen.stages.length; t++) {
                GameHud.drawFrame(g, leftX + 30, (t - top) * 28 + 48 + 23 + 160, 120, 18, cursor == -1 || row != t ? 2 : 3);
                if (t < stageCount) {
                    GameHud.drawText(g, PlayerData.stageNames[t], 172, (t - top) * 28 + 80 + 160,
                            cursor == -1 ? 16776960 : row == t ? 16776960 : 14212532, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 172, (t - top) * 28 + 80 + 160, 3085102, 3);
                }
            }
        } else {
            if (row > stageRows >> 1) {
                start = row - (stageRows >> 1);
            }
            for (int t = start; t < stageRows + start; t++) {
                GameHud.drawFrame(g, leftX + 30, (t - start) * 28 + 48 + 23 + 160, 120, 18, cursor == -1 || row != t ? 2 : 3);
                if (t < stageCount) {
                    GameHud.drawText(g, PlayerData.stageNames[t], 172, (t - start) * 28 + 80 + 160,
                            cursor == -1 ? 16776960 : row == t ? 16776960 : 14212532, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 172, (t - start) * 28 + 80 + 160, 3085102, 3);
                }
            }
        }
        GameHud.drawScrollBar(g, leftX + 160, 232, stageRows * 28 - 12, PlayerData.stageNames.length, row, 16777112, 13599276);
    }

    /**
     * Recipe list with the same three window cases as drawStageList, but with a three-row window
     * and PlayerData.unitList for scrolling. Names come from each recipe's product, and rows past
     * recipeCount show text 67.
     */
    private static void drawRecipeList(Painter g, int x, int y) {
        GameHud.drawPanel(g, x, y, 360 - (x << 1), recipeRows * 28 + 5, 16768908, 0);
        if (recipeCount <= recipeRows >> 1) {
            for (int t = 0; t < recipeRows; t++) {
                short recipe = PlayerData.unitList[t][0];
                GameHud.drawFrame(g, 108, t * 28 + y + 5, 120, 18, cursor == -1 || row != t ? 2 : 3);
                if (t < recipeCount) {
                    GameHud.drawText(g, PlayerData.secondaryEntries[PlayerData.summonTable[recipe][0] / 100][PlayerData.summonTable[recipe][0] % 100], 168, t * 28 + (y + 15),
                            cursor == -1 || row != t ? 16776960 : 14732264, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 168, t * 28 + (y + 15), 16776960, 3);
                }
            }
        } else if (row >= PlayerData.unitList.length - (recipeRows >> 1)) {
            int top = PlayerData.unitList.length - recipeRows;
            for (int t = top; t < recipeRows + top; t++) {
                short recipe = PlayerData.unitList[t][0];
                GameHud.drawFrame(g, 108, (t - top) * 28 + y + 5, 120, 18, cursor == -1 || row != t ? 2 : 3);
                if (t < recipeCount) {
                    GameHud.drawText(g, PlayerData.secondaryEntries[PlayerData.summonTable[recipe][0] / 100][PlayerData.summonTable[recipe][0] % 100], 168, (t - top) * 28 + (y + 15),
                            cursor == -1 || row != t ? 16776960 : 14732264, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 168, (t - top) * 28 + (y + 15), 16776960, 3);
                }
            }
        } else {
            int top;
            if (row <= recipeRows >> 1) {
                top = 0;
            } else {
                top = row - (recipeRows >> 1);
            }
            for (int t = top; t < recipeRows + top; t++) {
                short recipe = PlayerData.unitList[t][0];
                GameHud.drawFrame(g, 108, (t - top) * 28 + y + 5, 120, 18, cursor == -1 || row != t ? 2 : 3);
                if (t < recipeCount) {
                    GameHud.drawText(g, PlayerData.secondaryEntries[PlayerData.summonTable[recipe][0] / 100][PlayerData.summonTable[recipe][0] % 100], 168, (t - top) * 28 + (y + 15),
                            cursor == -1 || row != t ? 16776960 : 14732264, 3);
                } else {
                    GameHud.drawText(g, ResourceLoader.texts[67], 168, (t - top) * 28 + (y + 15), 16776960, 3);
                }
            }
        }
        GameHud.drawScrollBar(g, 250, y + 5, recipeRows * 28 - 12, PlayerData.summonTable.length, row, 16777112, 13599276);
    }

    /**
     * Category labels are 36 pixels wide and placed categoryGap + 36 apart from x; the selected
     * one uses the highlight colours.
     */
    private static void drawCategories(Painter g, int selected, int x, int y) {
        for (int t = 0; t < categoryCount; t++) {
            if (t == selected) {
                drawLabel(g, ResourceLoader.texts[categories[t]], x + (categoryGap + 36) * t, y, 16187347, 3, 36, 6783557, 4808238);
            } else {
                drawLabel(g, ResourceLoader.texts[categories[t]], x + (categoryGap + 36) * t, y, 0, 3, 36, 16777112, 4808238);
            }
        }
    }

    /**
     * Leaves the menu, acting on BattleScreen.pendingCommand. Command 1 only sets closing, so
     * update() finishes next frame. Commands 2 and 4 change battle state and mode only when an
     * item was selected. Command 6 sets currentScreen to 10 and calls loadScene(1, true), and
     * unlisted commands restart the music track. All but command 1 then share the teardown and
     * return to previousScreen.
     */
    private static void close() {
        if (menuMode == 0) {
            GameScreen.audio.play(GameScreen.closeSound);
        }
        panelImage = null;
        GameScreen.priceView = false;
        switch (BattleScreen.pendingCommand) {
            case 1:
                closing = true;
                return;
            case 2:
                if (BattleScreen.selectedSkill != -1) {
                    BattleScreen.battleState = 0;
                    Midlet.gameThread.stateMachine.setMode(2);
                }
                break;
            case 3:
                break;
            case 4:
                if (BattleScreen.selectedSkill != -1) {
                    BattleScreen.battleState = -1;
                    Midlet.gameThread.stateMachine.setMode(0);
                }
                break;
            case 6:
                GameScreen.currentScreen = 10;
                GameScreen.loadScene(1, true);
                break;
            default:
                System.out.println("5555");
                ResourceLoader.playTrack(ResourceLoader.trackId);
                break;
        }
        backgroundImage = null;
        cursorImage = null;
        tabLabels = null;
        gemSlots = null;
        gemSuccess = null;
        GameScreen.npcIndex = 0;
        GameScreen.setScreen(previousScreen);
    }

    /**
     * Equipment page: the gear row and unit strip, plus the detail panel for the slot under the
     * cursor, with gear details in row 0 and record stats in row 1. Exceptions while drawing unit
     * details are ignored.
     */
    private static void drawEquipment(Painter g) {
        GameHud.drawBackdrop(g, true, true);
        drawPanelBackground(g);
        switch (row) {
            case 0:
                drawGearSlots(g, 150, 204, MenuScreen.cursor);
                drawEquipSlots(g, leftX, Layout.centerY - 45, -1);
                if (MenuScreen.cursor == -1) {
                    drawItemPanel(g, leftX, Layout.centerY + 22, 0, 0, 0, true, false);
                    break;
                }
                // The type passed is the gear id's hundreds digit. An empty slot (-1) gives type
                // 0, and drawGearInfo skips negative ids.
                drawItemPanel(g, leftX, Layout.centerY + 22, PlayerData.slotStats[0][MenuScreen.cursor][0] / 100, PlayerData.slotStats[0][MenuScreen.cursor][0], 0, true, false);
                break;
            case 1:
                {
                    int slot = MenuScreen.cursor;
                    drawGearSlots(g, 150, 204, -1);
                    drawEquipSlots(g, leftX, Layout.centerY - 45, slot);
                    try {
                        if (slot == -1) {
                            drawItemPanel(g, leftX, Layout.centerY + 22, 0, 0, 0, true, false);
                            break;
                        }
                        if (GameData.unitTable[slot] != null) {
                            drawItemPanel(g, leftX, Layout.centerY + 22, -1, GameData.unitTable[slot][GameData.idIndex], GameData.unitTable[slot][GameData.posIndex], true, false);
                            break;
                        }
                        GameHud.drawPanel(g, leftX, Layout.centerY + 22, tabCount * 28, 107, 16768908, 0);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }
            default:
                break;
        }
    }

    private static void drawCursorAt(Painter g, int x, int y) {
        // The names of the cursor, tab and panel images are hidden (blank), so they load as null: the
        // selection then shows only in the frames and colours.
        if (cursorImage == null) {
            return;
        }
        // The clip is left set to the cursor rectangle; drawLabel and paint() reset it before
        // further drawing.
        GameHud.setClip(g, x, y, cursorImage.getWidth(), cursorImage.getHeight());
        GameHud.drawImage(g, cursorImage, 0, x, y, 0);
    }

    /**
     * Material details from comboTable[type][index]: the name, the price or text 41, then (length
     * - 1) >> 1 entries, two per row. Entry 0 shows field 2, the success value rollGems uses.
     * Entry t > 0 shows the attribute pair at 2t + 1 and 2t + 2, the same pairs applyGemBonuses
     * applies.
     */
    private static void drawMaterialInfo(Painter g, int x, int y, int id) {
        int type = id / 100;
        int index = id % 100;
        int length = PlayerData.comboTable[type][index].length;
        drawLabel(g, PlayerData.secondaryEntries[type][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
        if (GameScreen.priceView) {
            drawLabel(g, ResourceLoader.texts[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
            int price = PlayerData.comboTable[type][index][0];
            GameHud.drawNumber(g, GameScreen.npcTypes[GameScreen.npcIndex] == 53 ? price >> 1 : price, x + 36 + 110, y + 0 + 8, 2, 0);
        } else {
            drawLabel(g, ResourceLoader.texts[41], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
        }
        int offset = 0;
        for (int t = 0; t < length - 1 >> 1; t++) {
            if (t % 2 == 0) {
                offset += 17;
            }
            if (t == 0) {
                drawLabel(g, ResourceLoader.texts[97], x + 15, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, PlayerData.comboTable[type][index][t + 1 + 1], x + 48 + t % 2 * 95 + 17, y + offset + 6, 2);
            } else {
                drawAttribute(g, t % 2 * 95 + x + 15, y + offset + 5, PlayerData.comboTable[type][index][(t << 1) + 1], PlayerData.comboTable[type][index][(t << 1) + 1 + 1],
                        3);
            }
        }
    }

    /**
     * Status page: money, character and attributes.
     */
    private static void drawStatus(Painter g) {
        GameHud.drawBackdrop(g, false, true);
        drawMoney(g);
        drawCharacter(g);
        drawAttributes(g);
    }

    /**
     * Forge base details. Row 0 shows field 2 (the socket count a category 40 base gets) and field
     * 3 (the success value updateForgeConfirm rolls against), and row 1 is a heading. Rows from 2
     * list the possible results: entry t reads its record from field 2t and its weight from field
     * 2t + 1, the fields rollForgeResult reads. A row of length 8 gives 4 rows, two of them
     * results.
     */
    private static void drawTemplateInfo(Painter g, int x, int y, int id) {
        int type = id / 100;
        int index = id % 100;
        int length = PlayerData.comboTable[type][index].length;
        drawLabel(g, PlayerData.secondaryEntries[type][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
        if (GameScreen.priceView) {
            drawLabel(g, ResourceLoader.texts[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
            int price = PlayerData.comboTable[type][index][0];
            GameHud.drawNumber(g, GameScreen.npcTypes[GameScreen.npcIndex] == 53 ? price >> 1 : price, x + 36 + 110, y + 0 + 8, 2, 0);
        } else {
            GameHud.resetClip(g);
            GameHud.drawDualRect(g, x + 110, y + 5 + 0, 75, 1, 4808238, 16777112);
            GameHud.drawText(g, ResourceLoader.texts[40], x + 114 + 24, y + 6 + 0, 0, 0);
            GameHud.drawText(g, ResourceLoader.texts[78], x + 114 + 12, y + 6 + 0, 0, 0);
            // Without prices, text 40 is shown with the value in PlayerData.extraShorts[index].
            GameHud.drawNumber(g, PlayerData.extraShorts[index], x + 114, y + 8 + 0, 2, 0);
        }
        int offset = 0;
        for (int t = 0; t < (length - 1 >> 1) + 1; t++) {
            offset += 17;
            if (t == 0) {
                drawLabel(g, ResourceLoader.texts[96], x + 15, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                GameHud.drawNumber(g, PlayerData.comboTable[type][index][t + 1 + 1], x + 36 + t % 2 * 95 + 20, y + offset + 8, 2, 0);
                drawLabel(g, ResourceLoader.texts[97], x + 110, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, PlayerData.comboTable[type][index][t + 2 + 1], x + 36 + 125, y + offset + 5, 2);
            } else if (t == 1) {
                drawLabel(g, ResourceLoader.texts[123], x + 15, y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
            } else {
                drawLabel(g, GameData.pending[PlayerData.comboTable[type][index][(t - 1 << 1) + 1 + 1]], x + 15, y + 5 + offset, 16187347, 0,
                        GameData.pending[PlayerData.comboTable[type][index][(t - 1 << 1) + 1 + 1]].length * 12 + 60, 6783557, 4808238);
                drawValue(g, PlayerData.comboTable[type][index][(t - 1 << 1) + 2 + 1],
                        GameData.pending[PlayerData.comboTable[type][index][(t - 1 << 1) + 1 + 1]].length * 12 + x + 24, y + offset + 5, 2);
                int label = 0;
                // The element label comes from the result record's slot1Index field, mapped as in
                // drawElementLabel.
                switch (GameData.records[PlayerData.comboTable[type][index][(t - 1 << 1) + 1 + 1]][GameData.slot1Index]) {
                    case 1:
                        label = 91;
                        break;
                    case 2:
                        label = 86;
                        break;
                    case 3:
                    case 5:
                        label = 88;
                        break;
                    case 4:
                        label = 87;
                        break;
                    default:
                        break;
                }
                GameHud.drawText(g, ResourceLoader.texts[label], GameData.pending[PlayerData.comboTable[type][index][(t - 1 << 1) + 1 + 1]].length * 12 + x + 45, y + 6 + offset,
                        16187347, 0);
            }
        }
    }

    /**
     * Status page attributes: bars, experience, resistances and a two-column stat grid of statRows
     * rows. The loop breaks after the left cell of the last row, so an odd count leaves the right
     * cell empty.
     */
    private static void drawAttributes(Painter g) {
        GameHud.drawPlayerBars(g, 175, 240, 0, 80, false);
        GameHud.drawText(g, ResourceLoader.texts[7], leftX, Layout.centerY - 32, 3085102, 0);
        GameHud.drawExperience(g, leftX + 42, Layout.centerY - 25, 0);
        drawResistances(g);
        GameHud.drawPanel(g, leftX, Layout.centerY - 20, tabCount * 28, 55, 16768908, 0);
        for (int t = 0; t < statRows; t++) {
            drawLabel(g, ResourceLoader.texts[statLabels[t << 1]], 110, Layout.centerY + (t + 1) * 16 - 31, 16187347, 0, 60, 6783557, 4808238);
            drawValue(g, PlayerData.computedStats[0][statIds[t << 1]], 149, Layout.centerY + (t + 1) * 16 - 31, valueStyle(statIds[t << 1]));
            if (t == statRows - 1) {
                break;
            }
            drawLabel(g, ResourceLoader.texts[statLabels[(t << 1) + 1]], 190, Layout.centerY + (t + 1) * 16 - 31, 16187347, 0, 60, 6783557, 4808238);
            drawValue(g, PlayerData.computedStats[0][statIds[(t << 1) + 1]], 229, Layout.centerY + (t + 1) * 16 - 31, valueStyle(statIds[(t << 1) + 1]));
        }
    }

    /**
     * Accessory details: fields 2 to length - 1, labelled by PlayerData.accessoryLabels in two
     * columns. Zero or negative values are skipped but still take up their place.
     */
    private static void drawAccessoryInfo(Painter g, int x, int y, int id) {
        int type = id / 100;
        int index = id % 100;
        int count = PlayerData.comboTable[type][index].length - 1 - 1;
        drawLabel(g, PlayerData.secondaryEntries[type][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
        if (GameScreen.priceView) {
            drawLabel(g, ResourceLoader.texts[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
            int price = PlayerData.comboTable[type][index][0];
            GameHud.drawNumber(g, GameScreen.npcTypes[GameScreen.npcIndex] == 53 ? price >> 1 : price, x + 36 + 110, y + 0 + 8, 2, 0);
        }
        int offset = 0;
        for (int t = 0; t < count; t++) {
            if (t % 2 == 0) {
                offset += 17;
            }
            if (PlayerData.comboTable[type][index][t + 2] > 0) {
                drawLabel(g, ResourceLoader.texts[PlayerData.accessoryLabels[t]], t % 2 * 95 + (x + 15), y + 5 + offset, 16187347, 0, 75, 6783557, 4808238);
                drawValue(g, PlayerData.comboTable[type][index][t + 2], x + 36 + t % 2 * 95 + 18, y + offset + 6, 2);
            }
        }
    }

    /**
     * Applies every successful socket's attribute pairs to the record (kind, grade). A material
     * row of length 7 has (7 - 3) >> 1 = 2 pairs, at fields 3-4 and 5-6, and each pair is passed
     * to GameData.applyModifier.
     */
    private static void applyGemBonuses(int kind, int grade) {
        for (int t = 0; t < gemSlots.length; t++) {
            if (gemSuccess[t]) {
                for (int u = 0; u < PlayerData.comboTable[gemSlots[t] / 100][gemSlots[t] % 100].length - 2 - 1 >> 1; u++) {
                    GameData.applyModifier(kind, grade, PlayerData.comboTable[gemSlots[t] / 100][gemSlots[t] % 100][(u << 1) + 2 + 1],
                            PlayerData.comboTable[gemSlots[t] / 100][gemSlots[t] % 100][(u << 1) + 3 + 1]);
                }
            }
        }
    }

    /**
     * Draws the resistance panel, one label per PlayerData.resistanceLabels entry, 18 pixels
     * apart.
     */
    private static void drawResistances(Painter g) {
        GameHud.drawPanel(g, leftX, Layout.centerY + 40, tabCount * 28, 80, 16768908, 0);
        drawLabel(g, ResourceLoader.texts[14], leftX + 15, Layout.centerY + 45, 3085102, 0, 60, 16777112, 4808238);
        for (int t = 0; t < PlayerData.resistanceLabels.length; t++) {
            drawLabel(g, ResourceLoader.texts[PlayerData.resistanceLabels[t]], leftX + 15, t * 18 + (Layout.centerY + 63), 16187347, 0, 60, 6783557, 4808238);
        }
    }

    /**
     * Gear details: the price when shown, field 2 under text 57, the requirement from fields 3 and
     * 4, then field 5 % 10 bonus pairs from field 6, two per row. Bonus types mapped to 10 or 11
     * use drawValue style 2, and others are plain numbers.
     */
    private static void drawGearInfo(Painter g, int x, int y, int id) {
        if (id >= 0) {
            int type = id / 100;
            int index = id % 100;
            short bonusCount = PlayerData.comboTable[type][index][5];
            drawLabel(g, PlayerData.secondaryEntries[type][index], x + 15, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
            if (GameScreen.priceView) {
                drawLabel(g, ResourceLoader.texts[65], x + 110, y + 5 + 0, 0, 0, 75, 16777112, 4808238);
                int price = PlayerData.comboTable[type][index][0];
                GameHud.drawNumber(g, GameScreen.npcTypes[GameScreen.npcIndex] == 53 ? price >> 1 : price, x + 110 + 36, y + 8 + 0, 2, 0);
            }
            drawLabel(g, ResourceLoader.texts[57], x + 15, y + 5 + 17, 16187347, 0, 75, 6783557, 4808238);
            GameHud.drawNumber(g, PlayerData.comboTable[type][index][2], x + 18 + 60, y + 8 + 17, 2, 0);
            if (bonusCount > 0) {
                drawGearRequirement(g, x + 95 + 15, y + 17 + 5, id);
                int offset = 34;
                for (int t = 0; t < bonusCount % 10; t++) {
                    drawLabel(g, ResourceLoader.texts[PlayerData.takeoutSlots[PlayerData.comboTable[type][index][(t << 1) + 6]]], t % 2 * 95 + x + 15, y + 5 + offset, 16187347, 0, 75,
                            6783557, 4808238);
                    if (PlayerData.takeoutSlots[PlayerData.comboTable[type][index][(t << 1) + 6]] != 11 && PlayerData.takeoutSlots[PlayerData.comboTable[type][index][(t << 1) + 6]] != 10) {
                        GameHud.drawNumber(g, PlayerData.comboTable[type][index][(t << 1) + 7], x + 18 + t % 2 * 95 + 36, y + 8 + offset, 2, 0);
                    } else {
                        drawValue(g, PlayerData.comboTable[type][index][(t << 1) + 7], x + 18 + t % 2 * 95 + 36, y + 5 + offset, 2);
                    }
                    offset = (t + 1) % 2 == 0 ? offset + 17 : offset;
                }
            } else {
                drawGearRequirement(g, x + 95 + 15, y + 17 + 5, id);
            }
        }
    }

    /**
     * Changes page and resets its cursor fields. State 1 is always refused, and state 5 is refused
     * while recipeCount is 0 unless menuMode is 6. Every accepted switch ends with row 0, except a
     * switch to the item grid with subMode 2, which returns early without loading items so the
     * caller's list and row stay.
     */
    private static void switchState(int next) {
        if (next != 1 && (next != 5 || recipeCount > 0 || menuMode == 6)) {
            state = (byte) next;
            stateSwitch: switch (next) {
                case 0:
                    cursor = -1;
                    categoryIndex = -1;
                    break;
                case 1:
                    cursor = 0;
                    break;
                case 2:
                    cursor = 0;
                    cursorLimit = 3;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    quantity = 1;
                    cursorLimit = 1;
                    cursor = 0;
                    break;
                // The item grid (state 3 and any unlisted value) starts at the first category and
                // loads it for browsing. Mode 1 loads from shop stock at npc type 54 or from the
                // bag, mode 2 by battle command, mode 4 from storage and mode 5 with loadHerbs.
                // Mode 0 and battle command 4 load type 3 bag items.
                default:
                    scrollRow = 0;
                    categoryIndex = 0;
                    cursor = 0;
                    switch (subMode) {
                        case 0:
                            modeSwitch: switch (menuMode) {
                                case 0:
                                    cursorLimit = 5;
                                    break;
                                case 1:
                                    if (GameScreen.npcTypes[GameScreen.npcIndex] == 54) {
                                        loadItemsFrom(categoryIndex, (byte) 3, PlayerData.shopStock);
                                        // break stateSwitch leaves both switches but still reaches
                                        // row = 0 below.
                                        break stateSwitch;
                                    }
                                    loadItems(categoryIndex, (byte) 3);
                                    break stateSwitch;
                                case 2:
                                    cursorLimit = 1;
                                    switch (BattleScreen.pendingCommand) {
                                        case 1:
                                            loadItems(categoryIndex, (byte) -1);
                                            break;
                                        case 2:
                                            loadItems(categoryIndex, (byte) 4);
                                            break;
                                        case 4:
                                            break modeSwitch;
                                        default:
                                            break;
                                    }
                                    break stateSwitch;
                                case 4:
                                    loadItemsFrom(categoryIndex, (byte) 3, PlayerData.storage);
                                    break stateSwitch;
                                case 5:
                                    loadHerbs();
                                    break stateSwitch;
                                default:
                                    break stateSwitch;
                            }
                            loadItems(categoryIndex, (byte) 3);
                            break;
                        case 2:
                            return;
                        default:
                            break;
                    }
                    break;
            }
            row = 0;
        }
    }

    private static void drawItems(Painter g) {
        drawItemPage(g);
    }

    /**
     * Draws the gear requirement: the attribute label for field 3 and the value in field 4.
     */
    private static void drawGearRequirement(Painter g, int x, int y, int id) {
        int type = id / 100;
        int index = id % 100;
        short attribute = PlayerData.comboTable[type][index][3];
        drawLabel(g, ResourceLoader.texts[PlayerData.takeoutSlots[attribute]], x, y, 16187347, 0, 75, 6783557, 4808238);
        GameHud.drawNumber(g, PlayerData.comboTable[type][index][4], x + 36 + 3, y + 3, 2, 0);
    }

    /**
     * True when any bag row has an id with this hundreds digit. Empty rows (id -1) are skipped,
     * since -1 / 100 would otherwise match type 0.
     */
    private static boolean hasItemsOfType(short type) {
        boolean found = false;
        for (int t = 0; t < PlayerData.slots.length; t++) {
            if (PlayerData.slots[t][0] > -1 && PlayerData.slots[t][0] / 100 == type) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Picks a result for a bag base by weight. Results sit as (record, weight) pairs from field 4,
     * and the weights are summed until they reach a roll from randomInRange(0, 100). Weights 60,
     * 30 and 10 with a roll of 75 stop at the second result, since 60 + 30 = 90. The sockets are
     * then rolled and the successful ones applied to the chosen record with grade 0. When the
     * total never reaches the roll, the loop ends without choosing a result.
     */
    private static void rollForgeResult(int id) {
        int roll = MathUtil.randomInRange(0, 100);
        int length = PlayerData.comboTable[id / 100][id % 100].length;
        int total = 0;
        for (int t = 0; t < length - 3 - 1 >> 1; t++) {
            total += PlayerData.comboTable[id / 100][id % 100][(t << 1) + 4 + 1];
            if (total >= roll) {
                rollGems();
                resultIndex = t;
                applyGemBonuses(PlayerData.comboTable[id / 100][id % 100][(t << 1) + 3 + 1], 0);
                break;
            }
        }
    }

    /**
     * Item page: money, categories and grid, then a panel below. While something is being replaced
     * it is a comparison (stat arrows for gear, record arrows for units); otherwise it is the
     * detail panel of the highlighted entry.
     */
    private static void drawItemPage(Painter g) {
        GameHud.drawBackdrop(g, true, true);
        drawMoney(g);
        drawCategories(g, categoryIndex, categoryGap + leftX, 208);
        drawItemGrid(g, leftX + 5, 238);
        if (compareMode) {
            switch (subMode) {
                case 3:
                    drawStatCompare(g, row > 0 && itemCount > (row - 1) * 6 + cursor ? items[(row - 1) * 6 + cursor][0] : -1, leftX, Layout.centerY + 15);
                    break;
                case 4:
                    if (row > 0 && itemCount > (row - 1) * 6 + cursor) {
                        drawEquipCompare(g, items[(row - 1) * 6 + cursor][GameData.idIndex + 1], items[(row - 1) * 6 + cursor][GameData.posIndex + 1], GameData.unitTable[savedCursor][GameData.idIndex],
                                GameData.unitTable[savedCursor][GameData.posIndex], leftX, Layout.centerY + 20);
                        break;
                    }
                    GameHud.drawPanel(g, leftX, Layout.centerY + 20, 196, 110, 16768908, 0);
                    break;
                default:
                    break;
            }
        } else if (row > 0 && itemCount > (row - 1) * 6 + cursor) {
            if (categories[categoryIndex] == 26) {
                short kind = items[(row - 1) * 6 + cursor][GameData.idIndex + 1];
                short grade = items[(row - 1) * 6 + cursor][GameData.posIndex + 1];
                drawItemPanel(g, leftX, Layout.centerY + 15, -1, kind, grade, true, false);
            } else {
                short id = items[(row - 1) * 6 + cursor][0];
                drawItemPanel(g, leftX, Layout.centerY + 15, id / 100, id, 0, true, false);
            }
        } else {
            GameHud.drawPanel(g, leftX, Layout.centerY + 15, 196, 110, 16768908, 0);
        }
    }

    /**
     * Material table for a recipe: header texts, then for each material its name from the type 3
     * names, need * quantity, and the bag count from PlayerData.getSlotCount.
     */
    private static void drawMaterials(Painter g, int x, int y, int recipeIndex) {
        GameHud.drawPanel(g, x, y, 360 - (x << 1), materialRows * 16 + 15, 16768908, 0);
        if (cursor != -1) {
            drawMaterialRow(g, x + 10, y + 7, 16777112);
            GameHud.drawText(g, ResourceLoader.texts[47], 200, y + 15, 3085102, 3);
            GameHud.drawText(g, ResourceLoader.texts[31], x + 41, y + 15, 3085102, 3);
            GameHud.drawText(g, ResourceLoader.texts[48], 360 - x - 37, y + 15, 3085102, 3);
            short recipe = PlayerData.unitList[recipeIndex][0];
            for (int t = 0; t < PlayerData.summonTable[recipe].length - 1 >> 1; t++) {
                drawMaterialRow(g, x + 10, y + 7 + (t + 1) * 16, 6783557);
                GameHud.drawText(g, PlayerData.secondaryEntries[3][PlayerData.summonTable[recipe][(t << 1) + 1] % 100], x + 41, (t + 1) * 16 + y + 15, 16776960, 3);
                short needed = PlayerData.summonTable[recipe][(t << 1) + 2];
                GameHud.drawNumber(g, quantity * needed, 200, (t + 1) * 16 + y + 14, 2, 3);
                GameHud.drawNumber(g, PlayerData.getSlotCount(PlayerData.summonTable[recipe][(t << 1) + 1]), 360 - x - 37, (t + 1) * 16 + y + 14, 2, 3);
            }
        }
    }

    /**
     * True when there is no socket array or every socket is empty (negative).
     */
    private static boolean noGemsSelected() {
        if (gemSlots != null) {
            for (int t = 0; t < gemSlots.length; t++) {
                if (gemSlots[t] >= 0) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Sets the forge step with cursor 0. Step 0 also clears GameData.stats and sets cursor to -1,
     * so the detail panel starts blank. Step 3 is not kept: it stores 0 and clears the base, the
     * sockets and row.
     */
    private static void setForgeStep(int step) {
        forgeStep = (byte) step;
        cursor = 0;
        switch (step) {
            case 0:
                GameData.stats = null;
                cursorLimit = 1;
                cursor = -1;
                break;
            case 3:
                forgeStep = 0;
                forgeItem = -1;
                forgeGrade = -1;
                gemSlots = null;
                cursorLimit = 1;
                row = 0;
                break;
            default:
                break;
        }
    }

    /**
     * System page: the option buttons in row 0, or the opened option's panel in row 1.
     */
    private static void drawSystem(Painter g) {
        switch (row) {
            case 0:
                for (int t = 0; t < systemOptions.length; t++) {
                    drawOptionButton(g, 135, Layout.centerY - (systemOptions.length >> 1) * 38 + t * 38 + 10, 90, systemOptions[t], t == cursor);
                }
                break;
            case 1:
                switch (systemOptions[cursor]) {
                    case 35:
                        GameHud.drawBackdrop(g, true, true);
                        GameHud.drawPanel(g, 100, Layout.centerY - 30, 160, 60, 16768908, 0);
                        GameHud.drawText(g, ResourceLoader.texts[saveMessageId], 180, Layout.centerY, 0, 3);
                        break;
                    case 36:
                        GameHud.drawBackdrop(g, true, false);
                        drawVolume(g);
                        break;
                    case 37:
                        GameHud.drawBackdrop(g, true, true);
                        drawHelp(g);
                        break;
                    case 38:
                        GameHud.drawBackdrop(g, true, true);
                        GameHud.drawPanel(g, 100, Layout.centerY - 30, 160, 60, 16768908, 0);
                        GameHud.drawText(g, ResourceLoader.texts[58], 180, Layout.centerY, 0, 3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Crafting quantity box, with arrows phased by tick.
     */
    private static void drawQuantityPicker(Painter g, int x, int y, int count) {
        GameHud.drawDualRect(g, x, y, 120, 50, 4808238, 12962199);
        GameHud.drawText(g, ResourceLoader.texts[101], 180, y + 12, 3085102, 3);
        GameHud.drawArrows(g, 150, y + 28, 60, tick >> 3, false);
        GameHud.drawNumber(g, count, 180, y + 30, 2, 17);
    }

    /**
     * Returns from the grid to the equipment row it came from and ends the comparison. Cursor and
     * the row's limit are restored after switchState(2) has reset them.
     */
    private static void returnToEquipment(int area) {
        switchState(2);
        cursor = savedCursor;
        subMode = 0;
        row = (byte) area;
        compareMode = false;
        switch (area) {
            case 0:
                cursorLimit = 3;
                break;
            case 1:
                cursorLimit = GameData.slotCount;
                break;
            default:
                break;
        }
    }

    /**
     * Draws helpVisibleLines lines from helpScroll, 24 pixels apart, with a scroll bar of
     * helpScrollCount positions.
     */
    private static void drawHelp(Painter g) {
        GameHud.drawScrollBar(g, 249, Layout.hudWidth + 23, 154, helpScrollCount, helpScroll, 16777112, 13599276);
        for (int t = 0; t < helpVisibleLines; t++) {
            GameHud.drawText(g, GameScreen.helpText[helpScroll + t], 172, t * 24 + (Layout.hudWidth + 30), 17, 0);
        }
    }

    /**
     * Two empty boxes, 60 and 100 pixels wide, forming one row of the material table; align -1
     * makes drawLabel skip the text.
     */
    private static void drawMaterialRow(Painter g, int x, int y, int fill) {
        drawLabel(g, null, x, y, 16187347, -1, 60, fill, 4808238);
        drawLabel(g, null, x + 75, y, 16187347, -1, 100, fill, 4808238);
    }

    /**
     * Eight bars whose heights grow by 2, from 2 to 16, while their bottoms stay at centerY + 17
     * (bar t starts at (7 - t) * 2 + centerY + 1). Bars below soundMode are filled, so level 3
     * fills three bars.
     */
    public static void drawVolume(Painter g) {
        GameHud.drawPanel(g, 110, Layout.centerY - 30, 140, 60, 16768908, 0);
        GameHud.drawText(g, ResourceLoader.texts[36], 180, Layout.centerY - 2, 3085102, 33);
        for (int t = 0; t < 8; t++) {
            GameHud.fillRectColor(g, t * 10 + 140, (7 - t) * 2 + (Layout.centerY + 1), 9, (t + 1) * 2, t < ResourceLoader.soundMode ? 4228834 : 0);
        }
        GameHud.drawArrows(g, 130, Layout.centerY, 100, tick >> 3, false);
    }

    /**
     * Repair costs 2 per missing point, where missing is the speedIndex field minus the levelIndex
     * field, so 30 and 22 cost 16. Without enough spirit a message is shown. Otherwise the cost is
     * passed as a negative amount and the level field is set to the speedIndex field: on the unit
     * slot when repairWorn is set, or on the grid entry and its active-list row otherwise.
     */
    private static void updateRepair() {
        if (!GameScreen.isKeyPressed(65568) && !GameScreen.isKeyPressed(131072)) {
            if (GameScreen.isKeyPressed(262144)) {
                repairOpen = false;
                repairWorn = false;
            }
        } else {
            if (repairWorn) {
                int missing = GameData.unitTable[cursor][GameData.speedIndex] - GameData.unitTable[cursor][GameData.levelIndex];
                if (PlayerData.getSpirit() < missing * 2) {
                    GameHud.showMessage("", 16711680);
                } else {
                    PlayerData.trySpendSpirit(-(missing * 2));
                    GameData.unitTable[cursor][GameData.levelIndex] = GameData.unitTable[cursor][GameData.speedIndex];
                    if (missing > 0) {
                        GameHud.showMessage("", 16711680);
                    }
                }
            } else {
                int missing = items[(row - 1) * 6 + cursor][GameData.speedIndex + 1] - items[(row - 1) * 6 + cursor][GameData.levelIndex + 1];
                if (PlayerData.getSpirit() < missing * 2) {
                    GameHud.showMessage("", 16711680);
                } else {
                    PlayerData.trySpendSpirit(-(missing * 2));
                    items[(row - 1) * 6 + cursor][GameData.levelIndex + 1] = items[(row - 1) * 6 + cursor][GameData.speedIndex + 1];
                    // The artifact list copies the owned entries in order, so the entry has the same index.
                    GameData.active[(row - 1) * 6 + cursor][GameData.levelIndex + 1] = items[(row - 1) * 6 + cursor][GameData.speedIndex + 1];
                    if (missing > 0) {
                        GameHud.showMessage("", 16711680);
                    }
                }
            }
            repairOpen = false;
            repairWorn = false;
        }
    }

    /**
     * Quantity dialog: the title for quantityMode, and the count with arrows when more than one
     * unit is possible. Modes other than 0 also show the total unitPrice * quantity beside icon 19
     * for points (mode 3) or icon 20; drawMoney places those two icons beside points and spirit.
     */
    private static void drawQuantityDialog(Painter g) {
        if (quantityOpen) {
            GameHud.drawFrame(g, 130, Layout.centerY - 30, 100, quantityMode == 0 ? 60 : 80, 2);
            GameHud.drawText(g, ResourceLoader.texts[quantityTitles[quantityMode]], 180, Layout.centerY - 20, 3085102, 24);
            GameHud.drawText(g, ResourceLoader.texts[64], 180, Layout.centerY - 20, 3085102, 20);
            GameHud.drawNumber(g, quantity, 180, Layout.centerY, 2, 17);
            if (maxQuantity > 1) {
                GameHud.drawArrows(g, 160, Layout.centerY, 40, tick >> 3, false);
            }
            if (quantityMode != 0) {
                GameHud.drawPanel(g, 140, Layout.centerY + 20, 80, 20, 16768908, 0);
                if (quantityMode == 3) {
                    GameHud.drawImageRegion(g, GameData.tileImage, 19 % iconColumns * iconSize, iconSize * 3, iconSize, iconSize, 0, 145, Layout.centerY + 20);
                } else {
                    GameHud.drawImageRegion(g, GameData.tileImage, 20 % iconColumns * iconSize, iconSize * 3, iconSize, iconSize, 0, 145, Layout.centerY + 20);
                }
                GameHud.drawNumber(g, unitPrice * quantity, 172, Layout.centerY + 26, 2, 0);
            }
        }
    }

    /**
     * Centred popup with popupCount options 32 pixels apart: three options give a box 121 pixels
     * tall starting at centerY - 63. Exceptions while drawing are ignored.
     */
    private static void drawPopup(Painter g) {
        try {
            if (popupOpen) {
                GameHud.resetClip(g);
                GameHud.drawDualRect(g, 130, Layout.centerY - (popupCount * 32 + 30 >> 1), 100, popupCount * 32 + 25, 4808238, 16777121);
                for (int t = 0; t < popupCount; t++) {
                    drawLabel(g, ResourceLoader.texts[popupOptions[t]], 150, t * 32 + (Layout.centerY - (popupCount * 32 + 30 >> 1) + 20), popupCursor == t ? 16776960 : 3085102,
                            3, 60, popupCursor == t ? 6783557 : 16768908, 4808238);
                }
                drawCursorAt(g, 140, Layout.centerY - (popupCount * 32 + 30 >> 1) + 25 + popupCursor * 32);
                return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * True when the bag holds need * quantity of every material of the recipe at unitList[index];
     * with quantity 3 and need 2, a material needs 6.
     */
    private static boolean canCraft(int index) {
        short recipe = PlayerData.unitList[index][0];
        for (int t = 0; t < PlayerData.summonTable[recipe].length - 1 >> 1; t++) {
            if (PlayerData.summonTable[recipe][(t << 1) + 2] * quantity > PlayerData.getSlotCount(PlayerData.summonTable[recipe][(t << 1) + 1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * First of the 60 bag slots holding the same id as the grid entry at index; 0 when none
     * matches.
     */
    public static int findInventorySlot(int index) {
        for (int slot = 0; slot < 60; slot++) {
            if (PlayerData.slots[slot][0] == items[index][0]) {
                return slot;
            }
        }
        return 0;
    }

    /**
     * Slot picker: the unit strip with the candidate slot highlighted, and a comparison of the
     * popup's record with that slot's unit. Exceptions from the comparison are ignored.
     */
    private static void drawSlotPicker(Painter g) {
        if (slotPickerOpen) {
            int slot = MenuScreen.slotCursor;
            drawEquipSlots(g, leftX, Layout.centerY - 35, slot);
            try {
                drawEquipCompare(g, popupItem, popupGrade, GameData.unitTable[slot][GameData.idIndex], GameData.unitTable[slot][GameData.posIndex], leftX, Layout.centerY + 28);
            } catch (Exception ignored) {}
            drawCursorAt(g, (360 - leftX) / 12 * (slot + 1) + leftX + (iconSize - 7) * slot - 16, Layout.centerY);
        }
    }

    /**
     * Stats 4 and 6 draw with drawValue style 2, others plain.
     */
    private static int valueStyle(int stat) {
        int style;
        switch (stat) {
            case 4:
            case 6:
                style = 2;
                break;
            default:
                style = 0;
                break;
        }
        return style;
    }

    /**
     * Repair dialog: durability before and after (after is full, speedIndex over speedIndex) and
     * the cost (speed - level) << 1. That is the same 2 per point that updateRepair charges.
     */
    private static void drawRepairDialog(Painter g) {
        if (repairOpen) {
            GameHud.resetClip(g);
            GameHud.drawDualRect(g, 125, Layout.centerY - 60, 110, 120, 4808238, 12962199);
            drawLabel(g, ResourceLoader.texts[111], 160, Layout.centerY - 58, 0, 3, 40, 16777112, 4808238);
            GameHud.drawText(g, ResourceLoader.texts[68], 180, Layout.centerY - 33, 0, 3);
            if (repairWorn) {
                GameHud.drawDurability(g, 130, Layout.centerY - 22, GameData.unitTable[cursor][GameData.levelIndex], GameData.unitTable[cursor][GameData.speedIndex], 80);
            } else {
                GameHud.drawDurability(g, 130, Layout.centerY - 22, items[(row - 1) * 6 + cursor][GameData.levelIndex + 1], items[(row - 1) * 6 + cursor][GameData.speedIndex + 1], 80);
            }
            GameHud.drawText(g, ResourceLoader.texts[112], 180, Layout.centerY + 2, 0, 3);
            if (repairWorn) {
                GameHud.drawDurability(g, 130, Layout.centerY + 15, GameData.unitTable[cursor][GameData.speedIndex], GameData.unitTable[cursor][GameData.speedIndex], 80);
            } else {
                GameHud.drawDurability(g, 130, Layout.centerY + 15, items[(row - 1) * 6 + cursor][GameData.speedIndex + 1], items[(row - 1) * 6 + cursor][GameData.speedIndex + 1], 80);
            }
            GameHud.drawText(g, ResourceLoader.texts[113], 160, Layout.centerY + 45, 0, 3);
            if (repairWorn) {
                GameHud.drawNumber(g, GameData.unitTable[cursor][GameData.speedIndex] - GameData.unitTable[cursor][GameData.levelIndex] << 1, 200, Layout.centerY + 48, 2, 33);
            } else {
                GameHud.drawNumber(g, items[(row - 1) * 6 + cursor][GameData.speedIndex + 1] - items[(row - 1) * 6 + cursor][GameData.levelIndex + 1] << 1, 200, Layout.centerY + 48, 2, 33);
            }
        }
    }

    /**
     * Previews a consumable's effect on stats 2 and 3 and their maximums, using applyItemEffect's
     * effect codes and, in subMode 2, the crafted quantity. Raises to the maximums are scaled by
     * GameScreen.statFactor.
     */
    public static void drawUseConfirm(Painter g) {
        if (useConfirmOpen) {
            GameHud.drawDualRect(g, 105, Layout.centerY - 50, 150, 120, 4808238, 12960908);
            int hp = PlayerData.currentStats[0][2];
            int mp = PlayerData.currentStats[0][3];
            int maxHp = PlayerData.computedStats[0][2];
            int maxMp = PlayerData.computedStats[0][3];
            GameHud.drawText(g, ResourceLoader.texts[68], 180, Layout.centerY - 40, 3085102, 3);
            GameHud.drawPlayerBars(g, 130, Layout.centerY - 27, 0, 80, false);
            int length = PlayerData.comboTable[3][popupItem % 100].length;
            for (int t = 0; t < length - 3 - 1 >> 1; t++) {
                switch (PlayerData.comboTable[3][popupItem % 100][(t << 1) + 3 + 1]) {
                    case 9:
                        {
                            short amount = PlayerData.comboTable[3][popupItem % 100][(t + 1 << 1) + 2 + 1];
                            hp = (subMode != 2 ? 1 : quantity) * amount + hp;
                            break;
                        }
                    case 10:
                        {
                            short amount = PlayerData.comboTable[3][popupItem % 100][(t + 1 << 1) + 2 + 1];
                            mp = (subMode != 2 ? 1 : quantity) * amount + mp;
                            break;
                        }
                    case 11:
                        {
                            short amount = PlayerData.comboTable[3][popupItem % 100][(t + 1 << 1) + 2 + 1];
                            maxHp = (subMode != 2 ? 1 : quantity) * amount * GameScreen.statFactor + maxHp;
                            break;
                        }
                    case 12:
                        {
                            short amount = PlayerData.comboTable[3][popupItem % 100][(t + 1 << 1) + 2 + 1];
                            maxMp = (subMode != 2 ? 1 : quantity) * amount * GameScreen.statFactor + maxMp;
                            break;
                        }
                    default:
                        break;
                }
            }
            if (GameScreen.inBattle) {
                GameHud.drawText(g, ResourceLoader.texts[132], 180, Layout.centerY + 17, 3085102, 3);
            } else {
                GameHud.drawText(g, ResourceLoader.texts[69], 180, Layout.centerY + 17, 3085102, 3);
            }
            GameHud.drawGauge(g, 130, Layout.centerY + 30, hp, maxHp, 80, 0);
            GameHud.drawGauge(g, 130, Layout.centerY + 30, mp, maxMp, 80, 1);
            return;
        }
    }

    /**
     * Draws spirit beside icon 20 and points beside icon 19 at the bottom of the screen.
     */
    private static void drawMoney(Painter g) {
        GameHud.drawImageRegion(g, GameData.tileImage, 20 % iconColumns * iconSize, iconSize * 3, iconSize, iconSize, 0, 125, 454);
        GameHud.drawNumber(g, PlayerData.getSpirit(), 165, 467, 2, 33);
        GameHud.drawImageRegion(g, GameData.tileImage, 19 % iconColumns * iconSize, iconSize * 3, iconSize, iconSize, 0, 185, 454);
        GameHud.drawNumber(g, points, 220, 467, 2, 33);
    }

    /**
     * Draws the panel image when it is loaded; close() releases it.
     */
    private static void drawPanelBackground(Painter g) {
        if (panelImage == null) {
            return;
        }
        GameHud.drawImage(g, panelImage, 0, leftX, 195, 0);
    }

    private static void drawCharacter(Painter g) {
        drawPanelBackground(g);
        drawRank(g, 178, 230);
        drawLevel(g, 178, 208);
    }

    /**
     * Forge page by step. The result step marks failed sockets with the lock image and shows the
     * two result choices. For a bag base it also shows the result's text, and its comparison sets
     * the rolled record against the record in field 4, the first listed result.
     */
    private static void drawForge(Painter g) {
        switch (forgeStep) {
            case 0:
                drawForgeSlots(g);
                drawForgeDetail(g);
                drawToolRow(g);
                break;
            case 1:
                drawForgeSlots(g);
                drawForgeDetail(g);
                drawForgeConfirm(g);
                break;
            case 2:
                drawForgeSlots(g);
                if (forgeItem != -1) {
                    for (int t = 0; t < gemSlots.length; t++) {
                        // Lock images mark filled sockets (id above 0) whose roll failed;
                        // consumeFailedGems removes those if the result is declined.
                        if (!gemSuccess[t] && gemSlots[t] > 0) {
                            GameHud.drawImage(g, ResourceLoader.lockImage, 0, t * 33 + 90 + 36, 79, 0);
                        }
                    }
                }
                if (forgeItem > 100) {
                    for (int t = 0; t < 2; t++) {
                        GameHud.drawPanel(g, leftX + 15 + t * 100, Layout.centerY - 33, 70, 30, 16768908, 0);
                        GameHud.drawText(g, ResourceLoader.texts[16 - t], leftX + 50 + t * 100, Layout.centerY - 18, cursor == t ? 16776960 : 3085102, 3);
                    }
                    GameHud.drawText(g, ResourceLoader.texts[120], leftX + 10, Layout.centerY + 2, 0, 0);
                    GameHud.drawText(g, GameData.pending[PlayerData.comboTable[forgeItem / 100][forgeItem % 100][4]], leftX + 22, Layout.centerY + 2, 16711680, 0);
                    GameHud.drawText(g, ResourceLoader.texts[121], leftX + 22 + GameData.pending[PlayerData.comboTable[forgeItem / 100][forgeItem % 100][4]].length * 12, Layout.centerY + 2, 0, 0);
                } else {
                    for (int t = 0; t < 2; t++) {
                        GameHud.drawPanel(g, leftX + 15 + t * 100, Layout.centerY - 25, 70, 30, 16768908, 0);
                        GameHud.drawText(g, ResourceLoader.texts[16 - t], leftX + 50 + t * 100, Layout.centerY - 10, cursor == t ? 16776960 : 3085102, 3);
                    }
                }
                if (forgeGrade < 0) {
                    drawEquipCompare(g, PlayerData.comboTable[forgeItem / 100][forgeItem % 100][(resultIndex << 1) + 3 + 1], 0, PlayerData.comboTable[forgeItem / 100][forgeItem % 100][4], 0, leftX, Layout.centerY + 20);
                    break;
                }
                drawItemPanel(g, leftX, Layout.centerY + 22, -1, forgeItem, forgeGrade, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * Recipe page: the list, a compact detail of the selected recipe's product, its materials and
     * the box for the current sub-step.
     */
    private static void drawRecipes(Painter g) {
        drawRecipeList(g, leftX, 208);
        drawItemPanel(g, leftX, Layout.centerY - 10, 3, PlayerData.summonTable[PlayerData.unitList[row][0]][0], 0, false, true);
        drawMaterials(g, leftX, Layout.centerY + 38, row);
        switch (subMode) {
            case 1:
                drawQuantityPicker(g, 120, 232, quantity);
                break;
            case 2:
                drawCraftConfirm(g);
                break;
            default:
                break;
        }
    }

    /**
     * Craft confirmation: the product name, the quantity and two choices, with confirmCursor
     * highlighted.
     */
    private static void drawCraftConfirm(Painter g) {
        short product = PlayerData.summonTable[PlayerData.unitList[row][0]][0];
        GameHud.drawDualRect(g, 120, Layout.centerY - 50, 120, 90, 4808238, 12962199);
        GameHud.drawText(g, ResourceLoader.texts[122], 180, Layout.centerY - 28, 3085102, 33);
        GameHud.drawText(g, PlayerData.secondaryEntries[product / 100][product % 100], 180, Layout.centerY - 14, 16711680, 3);
        GameHud.drawText(g, ResourceLoader.texts[64], 155, Layout.centerY, 0, 0);
        GameHud.drawNumber(g, quantity, 190, Layout.centerY + 2, 2, 0);
        for (int t = 0; t < 2; t++) {
            if (confirmCursor == t) {
                drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 16187347, 3, 37, 6783557, 4808238);
            } else {
                drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 0, 3, 37, 16777112, 4808238);
            }
        }
    }

    /**
     * Forge confirmation. A bag base also shows field 5, the first result's weight in
     * rollForgeResult, with text 118 and the name of the record in field 4.
     */
    private static void drawForgeConfirm(Painter g) {
        if (forgeItem > 100) {
            short templateIndex = PlayerData.comboTable[forgeItem / 100][forgeItem % 100][4];
            GameHud.drawPanel(g, 115, Layout.centerY - 50, 130, 90, 16768908, 0);
            drawValue(g, PlayerData.comboTable[forgeItem / 100][forgeItem % 100][5], 180 - (ResourceLoader.texts[118].length * 12 >> 1) - 10, Layout.centerY - 20, 2);
            GameHud.drawText(g, ResourceLoader.texts[118], 188, Layout.centerY - 14, 0, 3);
            GameHud.drawText(g, GameData.pending[templateIndex], 180, Layout.centerY + 6, 16711680, 3);
            GameHud.drawText(g, ResourceLoader.texts[102], 180, Layout.centerY - 28, 3085102, 33);
            for (int t = 0; t < 2; t++) {
                if (cursor == t) {
                    drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 16187347, 3, 37, 6783557, 4808238);
                } else {
                    drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 0, 3, 37, 16777112, 4808238);
                }
            }
            return;
        }
        GameHud.drawPanel(g, 120, Layout.centerY - 25, 120, 70, 16768908, 0);
        GameHud.drawText(g, ResourceLoader.texts[102], 180, Layout.centerY + 7, 3085102, 33);
        for (int t = 0; t < 2; t++) {
            if (cursor == t) {
                drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 16187347, 3, 37, 6783557, 4808238);
            } else {
                drawLabel(g, ResourceLoader.texts[t + 16], t * 60 + 130, Layout.centerY + 20, 0, 3, 37, 16777112, 4808238);
            }
        }
    }

    /**
     * Draws the base box and the socket panel. The base icon comes from the records row for an
     * active-list base or from comboTable[5] for a bag base. Sockets sit 33 pixels apart from
     * leftX + 70 and show text 67 when empty, or their material's icon. Here frame style 2 marks
     * the selected box, the reverse of the grid.
     */
    private static void drawForgeSlots(Painter g) {
        drawLabel(g, ResourceLoader.texts[40], leftX, 202, 0, 3, 48, 16777112, 4808238);
        GameHud.drawPanel(g, leftX, 221, 48, 48, 16768908, 0);
        GameHud.drawFrame(g, leftX + 12, 233, 24, 24, row == 0 ? cursor == 0 ? 2 : 3 : 3);
        if (forgeItem < 0) {
            GameHud.drawText(g, ResourceLoader.texts[67], leftX + 24, 245, 3085102, 3);
        } else {
            short icon;
            if (forgeGrade > -1) {
                icon = GameData.records[forgeItem][GameData.iconIndex];
            } else {
                icon = PlayerData.comboTable[5][forgeItem % 100][1];
            }
            int sx = icon % iconColumns * iconSize;
            int line = icon / iconColumns;
            GameHud.drawImageRegion(g, GameData.tileImage, sx, iconSize * line, iconSize, iconSize, 0, leftX + 14, 234);
        }
        drawLabel(g, ResourceLoader.texts[41], leftX + 42 + 20, 202, 0, 3, 140, 16777112, 4808238);
        GameHud.drawPanel(g, leftX + 62, 221, 140, 48, 16768908, 0);
        if (forgeItem != -1) {
            for (int t = 0; t < gemSlots.length; t++) {
                GameHud.drawFrame(g, leftX + 42 + t * 33 + 28, 234, 24, 24, row == 0 ? cursor - 1 == t ? 2 : 3 : 3);
                if (gemSlots[t] < 0) {
                    GameHud.drawText(g, ResourceLoader.texts[67], leftX + 42 + t * 33 + 40, 246, 16776960, 3);
                } else {
                    short icon = PlayerData.comboTable[6][gemSlots[t] % 100][1];
                    int sx = icon % iconColumns * iconSize;
                    int line = icon / iconColumns;
                    GameHud.drawImageRegion(g, GameData.tileImage, sx, iconSize * line, iconSize, iconSize, 0, leftX + 42 + t * 33 + 30, 236);
                }
            }
            return;
        }
    }
}
