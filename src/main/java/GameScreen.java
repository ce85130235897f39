import com.PayCanvas;
import com.SmsPay;
import com.a.a.e.o;
import com.a.a.l.f;
import com.app.platform.ui.Painter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's canvas and main loop. Screens: 10 loading a stage, 11 MenuScreen, 12 map, 13 title,
 * 14 leaving a battle (then the map), 15 battle. Key bits: 1 << n for digit n, 0x1000 LEFT,
 * 0x2000 RIGHT, 0x4000 UP, 0x8000 DOWN, 0x10000 FIRE, 0x20000 left soft key, 0x40000 right soft key.
 * A save slot is the record store store+slot: record 1 the five-short summary saveSlots[slot]
 * (level, levelId, hours, minutes, slot; -1 at [4] when empty), record 2 the game state in the
 * order of state().
 */
public class GameScreen extends SmsPay implements Runnable
{
	public static int currentScreen = 0;
	private static int nextScreen = -1;
	public static boolean newGame;
	public static boolean loadRequested;
	public static byte[] stages = {1, 2};
	public static int levelId;
	public static int sceneId;
	public static int[] npcTypes;
	public static int npcIndex = 0;
	public static boolean priceView;
	public static Audio audio = new Audio();
	public static int openSound = 2;
	public static int closeSound = 3;
	public static String[] helpText;
	public static int helpExtra;
	public static int saveSlot = 0;
	public static short[][] saveSlots = new short[2][5];
	private static byte[] saveData;
	private static short[] saveSummary;
	public static long playTime;
	public static byte[] flagBytes = new byte[100];
	public static long[] startTimes;
	public static long[] endTimes;
	public static long[] lastTimes;
	public static boolean ghostMode;
	public static boolean formationReset;
	public static boolean hitFlag;
	private static int action = -1;
	private static int touched = -1;
	private static int touchedKind;
	private static int event = -1;
	public static boolean useAltData;
	public static boolean inBattle;
	public static int statFactor = 1;
	// The instant kill and the revive are offered and must be bought; nothing turns these off.
	public static boolean flagSet = true;
	public static boolean autoMode = true;
	private static int purchase;
	private static boolean paying;
	public static boolean inputReady;
	public static boolean confirmed;
	private static int heldKeys;
	private static int newKeys;
	private static int keys;
	private static int heldFrames;
	private static boolean tapped;
	// Bits of the key codes -1 to -7: UP, DOWN, LEFT, RIGHT, FIRE, left and right soft key.
	private static final int[] keyBits = {16384, 32768, 4096, 8192, 65536, 131072, 262144};
	private static int page = 0;
	// Rows of GameText.textTableMain on pages 0-2: the portrait notice, the intro, the key guide.
	private static final int[][] pageLines = {{0, 2}, {2, 18}, {19, 38}};
	private static int titleRow = 0;
	private static int tip;
	private static int stageRow;
	private static boolean tipShown;
	private static DataInputStream in;
	private static DataOutputStream out;
	public BattleScreen stateMachine;
	public Overlay overlay;

	/**
	 * A new screen (Midlet.ad after Midlet.b) starts over at the portrait notice.
	 */
	public GameScreen() {
		currentScreen = 0;
		nextScreen = -1;
		page = 0;
		titleRow = 0;
		paying = false;
		// A fight the last screen left unfinished does not make the next random one scripted.
		useAltData = false;
		m(true);
	}

	public void run() {
		ResourceLoader.loadDataTables();
		ResourceLoader.loadUiImages();
		PlayerData.initStats();
		BattleScreen.loadBattleData("b");
		PlayerData.loadTables("t");
		PlayerData.loadSkillList("s");
		BattleScreen.loadStrings("h");
		for (int slot = 0; slot < 2; slot++) {
			saveSlots[slot] = new short[] {-1, -1, -1, -1, -1};
			try {
				f store = f.c("" + slot, false);
				DataInputStream summary = new DataInputStream(new ByteArrayInputStream(store.bk(1)));
				for (int i = 0; i < 5; i++) {
					saveSlots[slot][i] = summary.readShort();
				}
				store.ft();
			} catch (Exception ex) {}
		}
		currentScreen = 13;
		while (Midlet.gameThread == this) {
			long start = System.currentTimeMillis();
			latchKeys();
			if (!paying) {
				update();
			}
			cd();
			ce();
			long delta = System.currentTimeMillis() - start;
			if (delta < 60) {
				pause((int) (60 - delta));
			}
			if (currentScreen != 13) {
				playTime += System.currentTimeMillis() - start;
			}
		}
		ResourceLoader.stopIfPlaying();
	}

	private void update() {
		if (nextScreen != -1) {
			currentScreen = nextScreen;
			nextScreen = -1;
			if (currentScreen == 13 || currentScreen == 14) {
				if (stateMachine != null) {
					stateMachine.release();
					stateMachine = null;
					inBattle = false;
					useAltData = false;
				}
				if (currentScreen == 13) {
					GameHud.messageActive = false;
					ghostMode = false;
					ResourceLoader.shutdown();
					page = -1;
				} else {
					currentScreen = 12;
				}
			}
		}
		switch (currentScreen) {
			case 10:
				// The loading tip is painted once before the stage loads.
				if (tipShown) {
					tipShown = false;
					loadScene(stages[stageRow], true);
					currentScreen = 12;
				}
				break;
			case 11:
				// The two-line panel (ripened herbs) waits for its own key, as on the map.
				if (!GameHud.panelActive) {
					MenuScreen.update();
				}
				break;
			case 12:
				updateMap();
				break;
			case 13:
				updateTitle();
				break;
			case 15:
				overlay.frames++;
				stateMachine.update();
				break;
			default:
				break;
		}
	}

	/**
	 * Pages: 0 the portrait notice, 1 the intro (then a new game starts), 2 the key guide, 3 about.
	 */
	private void updateTitle() {
		if (page >= 0) {
			if (anyKeyPressed()) {
				if (page == 1) {
					GameData.reload();
					PlayerData.setLevel(1);
					newGame = true;
					loadRequested = false;
					PlayerData.startGame();
					enterStage(0);
				}
				page = -1;
			}
		} else if (isKeyPressed(16388)) {
			titleRow = (titleRow + 5) % 6;
		} else if (isKeyPressed(33024)) {
			titleRow = (titleRow + 1) % 6;
		} else if (titleRow == 1 && isKeyPressed(12368)) {
			saveSlot = 1 - saveSlot;
		} else if (isKeyPressed(196640)) {
			switch (titleRow) {
				case 0:
					page = 1;
					break;
				case 1:
					if (saveSlots[saveSlot][4] != -1) {
						try {
							f store = f.c("" + saveSlot, false);
							in = new DataInputStream(new ByteArrayInputStream(store.bk(2)));
							store.ft();
							newGame = false;
							loadRequested = true;
							state(0);
							PlayerData.startGame();
							state(1);
							in = null;
							loadScene(levelId, false);
							currentScreen = 12;
						} catch (IOException ex) {
							in = null;
						}
					}
					break;
				case 2:
					if (ResourceLoader.soundMode == 0) {
						ResourceLoader.soundMode = 4;
						ResourceLoader.playTrack(ResourceLoader.trackId);
					} else {
						ResourceLoader.stopIfPlaying();
						ResourceLoader.soundMode = 0;
					}
					break;
				case 5:
					Midlet.instance.b(true);
					break;
				default:
					page = titleRow - 1;
					break;
			}
		}
	}

	private void updateMap() {
		if (GameHud.messageActive || GameHud.panelActive) {
			return;
		}
		Sprite hero = ResourceLoader.sprites[0];
		// Arrows or 2/8/4/6 move sprite 0 while held; dir is its collideId (0 up, 1 down, 2 left, 3 right).
		int held = heldKeys | keys;
		int dir = (held & 16388) != 0 ? 0 : (held & 33024) != 0 ? 1 : (held & 4112) != 0 ? 2 : (held & 8256) != 0 ? 3 : -1;
		if (dir != -1) {
			PlayerData.facing = (byte) dir;
		}
		hero.collideId = (byte) dir;
		int anim = PlayerData.facing + (ghostMode ? 8 : dir != -1 ? 4 : 0);
		if (!hero.isAnim((byte) anim)) {
			hero.setAnim((byte) anim);
		}
		touched = -1;
		event = -1;
		// ActorMover looks ahead: it stops the player at a wall or sprite less than a step away
		// (the slides snap the edge to 1-5 px inside its cell), and only an unstopped player steps.
		if (!ActorMover.updateAvoidance(hero, 4) && dir != -1) {
			hero.moveX(dir == 2 ? -4 : dir == 3 ? 4 : 0);
			hero.moveY(dir == 0 ? -4 : dir == 1 ? 4 : 0);
		}
		ActorMover.avoidAll(hero);
		MapView.followActor(hero);
		if (action == 7) {
			action = -1;
			hitFlag = false;
			startBattle();
		} else if (event != -1) {
			Sprite trigger = ResourceLoader.sprites[event];
			markFlagged(trigger.eventFlag);
			useAltData = true;
			BattleScreen.partySize = 1;
			BattleScreen.battleType = trigger.typeId;
			startBattle();
		} else if (isKeyPressed(65568) && touched != -1) {
			Sprite other = ResourceLoader.sprites[touched];
			if (touchedKind == 32) {
				markFlagged(other.getFlagId());
				other.setStopped(false);
				PlayerData.addToSlots(other.itemGroup * 100 + other.itemEntry, other.itemCount, PlayerData.slots, 60);
			} else if (npcTypes[touched] == 53 || npcTypes[touched] == 54) {
				npcIndex = touched;
				priceView = true;
				MenuScreen.open(1);
			} else {
				// A talking NPC teaches the recipe its typeId names; a recipe already known is not counted again.
				PlayerData.activateUnit(other.typeId);
				GameHud.showMessage(GameText.getTip(npcTypes[touched]), 14732264);
			}
		} else if (isKeyPressed(131072)) {
			MenuScreen.open(0);
		} else if (isKeyPressed(262144)) {
			// The right soft key opens the stage's own shop (its type-54 NPC) from anywhere.
			for (int i = 0; i < npcTypes.length; i++) {
				if (npcTypes[i] == 54) {
					npcIndex = i;
					priceView = true;
					MenuScreen.open(1);
					break;
				}
			}
		} else if (isKeyPressed(2)) {
			MenuScreen.open(5);
		} else if (isKeyPressed(8)) {
			MenuScreen.open(6);
		} else if (isKeyPressed(128)) {
			MenuScreen.open(7);
		} else if (isKeyPressed(512)) {
			if (ghostMode) {
				PlayerData.tryLand();
			} else {
				PlayerData.beginMove();
			}
		}
	}

	private void startBattle() {
		inBattle = true;
		overlay = new Overlay();
		stateMachine = new BattleScreen();
		stateMachine.enter();
		currentScreen = 15;
	}

	public void a(o g) {
		paying = false;
		switch (currentScreen) {
			case 10:
				GameHud.fillScreen(g, 0);
				GameHud.drawText(g, GameText.getTip(tip), 180, Layout.centerY, 3, 16777215);
				tipShown = true;
				break;
			case 11:
				MenuScreen.paint(g);
				GameHud.updatePanel(g);
				break;
			case 12:
				MapView.paintView(g, MapView.getScrollX(), MapView.getScrollY());
				GameHud.renderScene(g);
				GameHud.updateEffects(g);
				GameHud.updateMessage(g);
				GameHud.updatePanel(g);
				break;
			case 13:
				GameHud.fillScreen(g, 0);
				GameHud.updateSparks(g);
				if (page < 0) {
					drawLines(g, GameText.textTableFooter, 1, 3);
					for (int i = 0; i < 6; i++) {
						// Lit: the chosen row. Dimmed: continue without a save in the slot, music while off.
						boolean off = i == 1 && saveSlots[saveSlot][4] == -1 || i == 2 && ResourceLoader.soundMode == 0;
						GameHud.drawBox(g, 130, 230 + i * 50, 100, 40, i == titleRow ? 6 : off ? 3 : 2);
						GameHud.drawNumber(g, i + 1, 180, 250 + i * 50, 3, 3);
					}
					GameHud.drawNumber(g, saveSlot + 1, 240, 300, 2, 6);
				} else if (page < 3) {
					drawLines(g, GameText.textTableMain, pageLines[page][0], pageLines[page][1]);
				} else {
					drawLines(g, GameText.textTableFooter, 0, GameText.textTableFooter.length);
				}
				GameHud.drawBackdrop(g, true, true);
				break;
			case 15:
				stateMachine.paint(g);
				GameHud.updateMessage(g);
				GameHud.updatePanel(g);
				break;
			default:
				GameHud.fillScreen(g, 0);
				break;
		}
	}

	private static void drawLines(Painter g, String[] lines, int first, int end) {
		for (int i = first; i < end; i++) {
			GameHud.drawText(g, lines[i], 180, 40 + (i - first) * GameText.lineHeight, 17, 16777215);
		}
	}

	/**
	 * PayCanvas's answer: 1 grants what spendResource asked for, 0 and 2 grant nothing.
	 */
	public void onPayResult(int result) {
		if (result == 1) {
			switch (purchase) {
				case -7:
					stateMachine.startUnitFlee();
					break;
				case -2:
					stateMachine.releaseBattleMenu();
					break;
				case -6:
					PlayerData.trySpendSpirit(1000);
					break;
				case -12:
					for (int i = 0; i < MenuScreen.toolCounts.length; i++) {
						MenuScreen.toolCounts[i] += 5;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A purchase request: -6 spirit stones, -12 fire stones, -7 the instant kill, -2 the revive.
	 * Once bought, PayCanvas keeps it in its record store (alreadyBought).
	 */
	public static void spendResource(int id, boolean alreadyBought) {
		purchase = id;
		paying = true;
		PayCanvas pay = new PayCanvas(Midlet.instance, Midlet.gameThread, "", "", "", "pay", 360, 640, false, false);
		// PayCanvas's own price and colours; the two codes end its message and must not be empty.
		pay.configure(alreadyBought, -id, "", "", 4, 9554873, 0, '|', "0", "" + -id, false, null);
		Midlet.appHost.b(pay);
	}

	public static void setScreen(int screen) {
		currentScreen = screen;
	}

	public static void setNextScreen(int screen) {
		nextScreen = screen;
	}

	public static int getStageCount() {
		return stages.length;
	}

	public static void enterStage(int row) {
		stageRow = row;
		tip = MathUtil.randomInRange(0, 20);
		setNextScreen(10);
	}

	/**
	 * Loads level id now; start puts the party on the level's own start (the 0x10 entry), otherwise
	 * at PlayerData.cursorX/cursorY.
	 */
	public static void loadScene(int id, boolean start) {
		if (ResourceLoader.sprites != null) {
			if (ghostMode) {
				PlayerData.endMove();
			}
			ResourceLoader.releaseLevel();
			ResourceLoader.unloadAll();
		}
		levelId = id;
		sceneId = id;
		ResourceLoader.loadWorld();
		for (int i = 0; start && i < ResourceLoader.spriteTypes.length; i++) {
			if ((ResourceLoader.frameParts[i][1] & 0x10) != 0) {
				PlayerData.cursorX = ResourceLoader.spritePairs[i][0];
				PlayerData.cursorY = ResourceLoader.spritePairs[i][1];
				PlayerData.facing = 1;
			}
		}
		ResourceLoader.rebuildSprites();
		ResourceLoader.loadMap();
		// GameHud.updateEffects plays sequence 1 of spareSprite as a spark lands on the HUD's top part.
		ResourceLoader.spareSprite = ResourceLoader.hudTop;
		npcTypes = new int[ResourceLoader.spriteCount];
		for (int i = 0; i < npcTypes.length; i++) {
			npcTypes[i] = ResourceLoader.sprites[i].getAttackDamage();
		}
		PlayerData.moveParty(true);
		ResourceLoader.playTrack(ResourceLoader.trackId);
	}

	private static synchronized void key(int bit, boolean down) {
		if (down) {
			heldKeys |= bit;
			newKeys |= bit;
		} else {
			heldKeys &= ~bit;
		}
	}

	private static synchronized void latchKeys() {
		keys = newKeys;
		newKeys = 0;
		heldFrames = heldKeys != 0 ? heldFrames + 1 : 0;
	}

	private static int keyBit(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << keyCode - 48;
		}
		return keyCode <= -1 && keyCode >= -7 ? keyBits[-keyCode - 1] : 0;
	}

	public void r(int keyCode) {
		key(keyBit(keyCode), true);
	}

	public void s(int keyCode) {
		key(keyBit(keyCode), false);
	}

	public void c(int x, int y) {
		tapped = true;
	}

	/**
	 * A press is taken by the check that sees it, so an open menu popup and the page under it do
	 * not both act on one key (MenuScreen.updatePopup checks LEFT/RIGHT only to take them).
	 */
	public static boolean isKeyPressed(int mask) {
		boolean pressed = (keys & mask) != 0;
		keys &= ~mask;
		return pressed;
	}

	/**
	 * A key held for more than four frames repeats every frame.
	 */
	public static boolean isKeyRepeated(int mask) {
		return ((keys | (heldFrames > 4 ? heldKeys : 0)) & mask) != 0;
	}

	public static boolean anyKeyPressed() {
		return keys != 0;
	}

	public static void clearKeys() {
		keys = 0;
	}

	public static void resetInput() {
		keys = 0;
		newKeys = 0;
		tapped = false;
	}

	/**
	 * Takes this frame's keys; inputReady and confirmed then tell whether a key (not a tap) did it
	 * and whether it was a confirm key.
	 */
	public static boolean consumeInput() {
		if (keys == 0) {
			return false;
		}
		inputReady = true;
		confirmed = (keys & 196640) != 0;
		keys = 0;
		return true;
	}

	public static boolean wasTapped() {
		if (!tapped) {
			return false;
		}
		tapped = false;
		inputReady = false;
		return true;
	}

	/**
	 * Hit-stop: holds the game thread for ms milliseconds.
	 */
	public void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {}
	}

	public static void queueAction(int id) {
		action = id;
	}

	/**
	 * What the player touches this frame: an event (64) fires at once, an NPC (8) or chest (32)
	 * waits for the centre key.
	 */
	public static void setTouched(int idx, int kind) {
		if (kind == 64) {
			event = idx;
		} else {
			touched = idx;
			touchedKind = kind;
		}
	}

	public static int getLevel() {
		return PlayerData.getLevel();
	}

	/**
	 * An event runs while its flag is not set yet.
	 */
	public static boolean canUse(byte id) {
		return !isFlagged(id);
	}

	/**
	 * One-off things already done, one bit per id in flagBytes: chests opened, pickups collected,
	 * events run.
	 */
	public static boolean isFlagged(short id) {
		return id >= 0 && (flagBytes[id >> 3] & 1 << (id & 7)) != 0;
	}

	public static void markFlagged(int id) {
		flagBytes[id >> 3] |= 1 << (id & 7);
	}

	/**
	 * The reward step has been up for four frames, so a held key does not skip it.
	 */
	public static boolean isReady() {
		return Midlet.gameThread.overlay.frames > 4;
	}

	/**
	 * After 40 frames the victory screen moves on by itself.
	 */
	public static boolean isIdle() {
		return Midlet.gameThread.overlay.frames > 40;
	}

	public static void drawOverlay(Painter g) {
		Midlet.gameThread.overlay.draw(g);
	}

	public static void addExp(byte unit, int exp) {
		PlayerData.addProgress(unit, exp);
		Midlet.gameThread.overlay.show(exp, null);
	}

	public static void showLevel(byte unit, byte level) {
		Midlet.gameThread.overlay.show(level, null);
	}

	public static void showSkill(byte unit, byte skill) {
		Midlet.gameThread.overlay.show(skill, ResourceLoader.texts[PlayerData.skillIds[skill]]);
	}

	public static void giveReward(int money) {
		PlayerData.trySpendSpirit(money);
		Midlet.gameThread.overlay.show(money, null);
	}

	/**
	 * Puts count of item id in the bag; a reward step (quiet false) also shows it.
	 */
	public static void addItem(int id, int count, boolean quiet) {
		PlayerData.addToSlots(id, count, PlayerData.slots, 60);
		if (!quiet) {
			Midlet.gameThread.overlay.show(id, null);
		}
	}

	/**
	 * Gathers the summary and the state of the game for writeSave.
	 */
	public static void prepareSave() {
		PlayerData.cursorX = ResourceLoader.sprites[0].posX;
		PlayerData.cursorY = ResourceLoader.sprites[0].posY;
		saveSummary = new short[] {PlayerData.getLevel(), (short) levelId, (short) (playTime / 3600000), (short) (playTime / 60000 % 60), (short) saveSlot};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		try {
			state(0);
			state(1);
		} catch (IOException ex) {}
		out = null;
		saveData = bytes.toByteArray();
	}

	public static boolean writeSave(String store) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream summary = new DataOutputStream(bytes);
			for (int i = 0; i < 5; i++) {
				summary.writeShort(saveSummary[i]);
			}
			f records = f.c(store + saveSlot, true);
			if (records.fu() < 2) {
				records.f(bytes.toByteArray(), 0, bytes.size());
				records.f(saveData, 0, saveData.length);
			} else {
				records.a(1, bytes.toByteArray(), 0, bytes.size());
				records.a(2, saveData, 0, saveData.length);
			}
			records.ft();
			saveSlots[saveSlot] = saveSummary;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static long value(long v) throws IOException {
		if (in != null) {
			return in.readLong();
		}
		out.writeLong(v);
		return v;
	}

	private static void values(short[][] rows) throws IOException {
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = (short) value(rows[i][j]);
			}
		}
	}

	/**
	 * Rows of their own lengths (artifacts, forged records): the row count and each row's length
	 * come first, and a load gives new rows.
	 */
	private static short[][] rows(short[][] rows) throws IOException {
		if (in != null) {
			rows = new short[in.readInt()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new short[in.readInt()];
			}
		} else {
			out.writeInt(rows.length);
			for (int i = 0; i < rows.length; i++) {
				out.writeInt(rows[i].length);
			}
		}
		values(rows);
		return rows;
	}

	private static void values(long[] row) throws IOException {
		for (int i = 0; i < row.length; i++) {
			row[i] = value(row[i]);
		}
	}

	/**
	 * Reads (in) or writes (out) the saved state. Part 1 comes after PlayerData.startGame on a load,
	 * because startGame rebuilds the unit list and the records (forging adds to them) from /d/i.hy.
	 */
	private static void state(int part) throws IOException {
		if (part == 1) {
			values(PlayerData.unitList);
			GameData.records = rows(GameData.records);
			MenuScreen.recipeCount = (int) value(MenuScreen.recipeCount);
			return;
		}
		if (in != null) {
			flagBytes = new byte[100];
			startTimes = new long[20];
			endTimes = new long[20];
			lastTimes = new long[20];
		}
		levelId = (int) value(levelId);
		PlayerData.cursorX = (int) value(PlayerData.cursorX);
		PlayerData.cursorY = (int) value(PlayerData.cursorY);
		PlayerData.facing = (byte) value(PlayerData.facing);
		PlayerData.levels[0] = (byte) value(PlayerData.levels[0]);
		PlayerData.progress[0] = (int) value(PlayerData.progress[0]);
		PlayerData.setSpirit((int) value(PlayerData.getSpirit()));
		Effects.levelLimit = (int) value(Effects.levelLimit);
		playTime = value(playTime);
		for (int i = 0; i < flagBytes.length; i++) {
			flagBytes[i] = (byte) value(flagBytes[i]);
		}
		values(startTimes);
		values(endTimes);
		values(lastTimes);
		values(PlayerData.currentStats);
		values(PlayerData.slots);
		values(PlayerData.slotStats[0]);
		GameData.unitTable = rows(GameData.unitTable);
		GameData.active = rows(GameData.active);
		GameData.activeCount = (int) value(GameData.activeCount);
		MenuScreen.points = (short) value(MenuScreen.points);
		MenuScreen.maxHpBonus = (int) value(MenuScreen.maxHpBonus);
		MenuScreen.maxMpBonus = (int) value(MenuScreen.maxMpBonus);
		for (int i = 0; i < MenuScreen.toolCounts.length; i++) {
			MenuScreen.toolCounts[i] = (int) value(MenuScreen.toolCounts[i]);
		}
	}
}
