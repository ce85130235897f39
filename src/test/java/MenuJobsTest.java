import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The menu's jobs (screen 11), played with keys: the main menu (left soft key), the shops, and the
 * map keys 1 (herbs), 3 (alchemy) and 7 (forging). Items a chest, a fight or another job would give
 * are put in the bag first.
 */
public class MenuJobsTest extends GameTest {
	@Before
	@After
	public void leftovers() throws Exception {
		// A run that ends on a message, in a fight or with fixed rolls would leave them to the next.
		GameHud.messageActive = false;
		GameHud.panelActive = false;
		BattleScreen.pendingCommand = -1;
		random(new Random());
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	/** Answers the open message or panel; it takes a key only once its opening frames are over. */
	static void ok() throws Exception {
		for (int i = 0; i < 10 && (GameHud.messageActive || GameHud.panelActive); i++) {
			key(-5);
		}
		assertFalse(GameHud.messageActive || GameHud.panelActive);
	}

	static void give(int id, int count) {
		PlayerData.addToSlots(id, count, PlayerData.slots, 60);
	}

	static int bag(int id) {
		return PlayerData.getSlotCount(id);
	}

	static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void random(Random random) throws Exception {
		Field field = MathUtil.class.getDeclaredField("random");
		field.setAccessible(true);
		field.set(null, random);
	}

	/** From now on every roll draws value: randomInRange(0, 100) gives value. */
	static void roll(int value) throws Exception {
		random(new Random() {
			@Override
			public int nextInt() {
				return value;
			}
		});
	}

	/** Whether the screen shows the green up arrow of the compare panels (/u/c, the 11x11 cell at x 14). */
	static boolean showsUpArrow() throws Exception {
		int green = ImageIO.read(MenuJobsTest.class.getResource("/u/c.png")).getRGB(19, 3);
		BufferedImage screen = Launcher.frame();
		for (int y = 320; y < 460; y++) {
			for (int x = 82; x < 278; x++) {
				if (screen.getRGB(x, y) == green) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void menuOpensOnTheStatusPageAndCloses() throws Exception {
		newGame();
		key(-6);
		assertEquals(11, GameScreen.currentScreen);
		key(-5);
		// The status page has no state of its own: it is the first tab's page.
		assertEquals(0, MenuScreen.state);
		assertEquals(0, MenuScreen.tabIndex);
		key(-7);
		assertEquals(12, GameScreen.currentScreen);
		assertTrue(gameThread().isAlive());
	}

	@Test
	public void gearIsRemovedWornAndReplacedWithTheCompareArrows() throws Exception {
		newGame();
		int attack = PlayerData.computedStats[0][0];
		keys(-6, -4, -5, -5, -2, -5);
		ok();
		assertEquals(-1, PlayerData.slotStats[0][0][0]);
		assertEquals(1, bag(0));
		assertEquals(attack - 5, PlayerData.computedStats[0][0]);
		keys(-5, -5);
		ok();
		assertEquals(0, PlayerData.slotStats[0][0][0]);
		assertEquals(attack, PlayerData.computedStats[0][0]);
		give(1, 1);
		PlayerData.setLevel(3);
		keys(-5, -5);
		assertTrue(showsUpArrow());
		key(-5);
		ok();
		assertEquals(1, PlayerData.slotStats[0][0][0]);
		assertEquals(1, bag(0));
		assertEquals(0, bag(1));
	}

	@Test
	public void artifactIsWornComparedRepairedAndRemoved() throws Exception {
		newGame();
		GameData.activateRecord(0, 0, 1);
		GameData.activateRecord(1, 0, 1);
		PlayerData.setSpirit(100);
		keys(-6, -4, -5, -2, -5, -5);
		ok();
		assertEquals(0, GameData.unitTable[0][GameData.idIndex]);
		keys(-5, -5);
		assertTrue(showsUpArrow());
		key(-5);
		ok();
		assertEquals(1, GameData.unitTable[0][GameData.idIndex]);
		assertEquals(0, GameData.active[0][GameData.idIndex + 1]);
		GameData.unitTable[0][GameData.levelIndex] -= 5;
		keys(-5, -2, -2, -5, -5);
		ok();
		assertEquals(90, PlayerData.getSpirit());
		assertEquals(GameData.unitTable[0][GameData.speedIndex], GameData.unitTable[0][GameData.levelIndex]);
		keys(-5, -2, -5);
		ok();
		assertEquals(-1, GameData.unitTable[0][GameData.idIndex]);
		assertEquals(2, GameData.activeCount);
	}

	@Test
	public void artifactFromTheBagGoesIntoThePickedSlot() throws Exception {
		newGame();
		GameData.activateRecord(2, 0, 1);
		// Items page, artifacts (the last category), the first one: wear, slot 2.
		keys(-6, -4, -4, -5, -4, -4, -4, -4, -5, -5, -5, -4, -5);
		assertEquals(2, GameData.unitTable[1][GameData.idIndex]);
		assertEquals(0, GameData.activeCount);
	}

	@Test
	public void inventoryIsBrowsedUsedAndDiscarded() throws Exception {
		newGame();
		give(300, 3);
		give(302, 1);
		PlayerData.currentStats[0][2] = 40;
		keys(-6, -4, -4, -5);
		assertEquals(2, MenuScreen.itemCount);
		key(-4);
		assertEquals(0, MenuScreen.itemCount);
		keys(-3, -5, -5, -5, -5);
		ok();
		assertEquals(90, PlayerData.currentStats[0][2]);
		keys(-4, -5, -5);
		ok();
		assertEquals(2, PlayerData.getLevel());
		assertEquals(0, bag(302));
		keys(-3, -5, -2, -5, -4, -5);
		assertEquals(0, bag(300));
	}

	@Test
	public void forgingTakesMaterialGemAndFireTool() throws Exception {
		newGame();
		give(500, 1);
		give(600, 1);
		roll(0);
		keys(55, -5, -5, -5);
		keys(-4, -5, -5);
		keys(-2, -4, -4, -5, -5);
		ok();
		key(-5);
		assertEquals(0, bag(500));
		assertEquals(0, bag(600));
		assertEquals(1, MenuScreen.toolCounts[2]);
		assertEquals(1, GameData.activeCount);
		assertEquals(0, GameData.active[0][GameData.idIndex + 1]);
		assertEquals(1, GameData.active[0][GameData.curHpIndex + 1]);
	}

	@Test
	public void gemIsSocketedIntoAnOwnedArtifact() throws Exception {
		newGame();
		GameData.activateRecord(1, 0, 1);
		give(600, 1);
		// The main slot's list opens only while the bag holds a forging material.
		give(500, 1);
		keys(55, -5, -4, -5, -5);
		keys(-4, -5, -5);
		keys(-2, -4, -4, -5, -5);
		ok();
		key(-5);
		assertEquals(0, bag(600));
		assertEquals(1, bag(500));
		assertEquals(1, GameData.activeCount);
		assertEquals(1, GameData.active[0][GameData.curHpIndex + 1]);
		assertEquals(120 + 12, GameData.active[0][GameData.maxHealthIndex + 1]);
	}

	@Test
	public void alchemyCraftsTheRecipeTheNpcTeachesToUseNowOrKeep() throws Exception {
		newGame();
		give(303, 6);
		PlayerData.currentStats[0][2] = 10;
		// The talking NPC teaches recipe 0: two of herb 303 make pill 300.
		MapJobsTest.walk(-4, () -> MapJobsTest.player().posX >= 202);
		key(-5);
		ok();
		keys(51, -5, -4, -5);
		ok();
		assertEquals(2, bag(303));
		keys(-5, -5);
		ok();
		assertEquals(110, PlayerData.currentStats[0][2]);
		keys(-5, -5);
		ok();
		keys(-4, -5);
		assertEquals(1, bag(300));
		assertEquals(0, bag(303));
		// The main menu's alchemy tab, refused while no recipe is known, opens too.
		MapJobsTest.closeMenu();
		keys(-6, -4, -4, -4, -4, -5);
		assertEquals(5, MenuScreen.state);
	}

	@Test
	public void herbsRipenForPoints() throws Exception {
		newGame();
		give(303, 6);
		keys(49, -5, -4, -4, -5);
		assertTrue(GameHud.panelActive);
		ok();
		assertEquals(200 - 3 * 5, MenuScreen.points);
		assertEquals(3, bag(303));
		assertEquals(3, bag(300));
	}

	@Test
	public void shopSellsForTheMoneyAndRefusesTooLittle() throws Exception {
		newGame();
		PlayerData.setSpirit(40);
		keys(-7, -5, -4, -5);
		ok();
		assertEquals(0, PlayerData.getSpirit());
		assertEquals(2, bag(300));
		keys(-5, -5);
		assertTrue(GameHud.messageActive);
		assertEquals(0xFF0000, field(GameHud.class, "messageColor"));
		assertEquals(2, bag(300));
	}

	@Test
	public void typeFiftyThreeBuysTheBagAtHalfPrice() throws Exception {
		newGame();
		give(300, 3);
		// Right below the type-53 NPC (cell 12,4), then up against it.
		ResourceLoader.sprites[0].posX = 300;
		ResourceLoader.sprites[0].posY = 144;
		hold(-1, 300);
		keys(-5, -5, -4, -5);
		assertEquals(2 * 10, PlayerData.getSpirit());
		assertEquals(1, bag(300));
	}

	@Test
	public void saveGoesIntoTheSlotWithEmptyAndUsedPrompts() throws Exception {
		newGame();
		GameScreen.saveSlots[0][4] = -1;
		keys(-6, -3, -5, -5);
		assertEquals(60, field(MenuScreen.class, "saveMessageId"));
		key(-5);
		assertEquals(62, field(MenuScreen.class, "saveMessageId"));
		assertEquals(0, GameScreen.saveSlots[0][4]);
		keys(-5, -5);
		assertEquals(61, field(MenuScreen.class, "saveMessageId"));
	}

	@Test
	public void volumeStepsReplayTheMusicAndHelpScrolls() throws Exception {
		newGame();
		keys(-6, -3, -5, -2, -5, -4, -4);
		assertEquals(2, ResourceLoader.soundMode);
		assertEquals(400, ResourceLoader.player.getState());
		keys(-3, -3);
		assertEquals(0, ResourceLoader.soundMode);
		assertEquals(null, ResourceLoader.player);
		keys(-5, -2, -5);
		hold(-2, 600);
		assertTrue((short) field(MenuScreen.class, "helpScroll") > 1);
		hold(-1, 600);
		assertEquals((short) 0, field(MenuScreen.class, "helpScroll"));
	}

	@Test
	public void exitReturnsToTheTitle() throws Exception {
		newGame();
		keys(-6, -3, -5, -2, -2, -2, -5, -5);
		waitFor(() -> GameScreen.currentScreen == 13);
	}
}
