import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The map jobs, played from the title on level 1: the player starts at (132,112),
 * NPCs stand at x 228 (talk), 300 (type 53) and 372 (type 54) on y 112, the chest at (108,208), the pickup at
 * (228,208), events A and B at (324,204) and (396,204), a wall row at y 288..311 with a gap at x 216..263,
 * hazard tiles at x 72..167 on y 384..407 and the monster group at (258,496).
 */
public class MapJobsTest extends GameTest {
	static Sprite player() {
		return ResourceLoader.sprites[0];
	}

	/** Holds a key until the condition holds. */
	static void walk(int code, BooleanSupplier until) throws Exception {
		Launcher.press(code);
		try {
			waitFor(until);
		} finally {
			Launcher.release(code);
		}
		Thread.sleep(150);
	}

	/** True while GameHud's sparks (drawCross colour) are on the screen. */
	static boolean sparks() {
		BufferedImage screen = Launcher.frame();
		for (int y = 0; y < 640; y++) {
			for (int x = 0; x < 360; x++) {
				if ((screen.getRGB(x, y) & 0xffffff) == 15310064) {
					return true;
				}
			}
		}
		return false;
	}

	/** Backs out of a menu with the right soft key. */
	static void closeMenu() throws Exception {
		for (int i = 0; i < 4 && GameScreen.currentScreen == 11; i++) {
			key(-7);
		}
		assertEquals(12, GameScreen.currentScreen);
	}

	/** Saves through the menu's system tab, then continues that save in a new run. */
	void saveAndContinue() throws Exception {
		key(-6);
		key(-3);
		key(-5);
		key(-5);
		key(-5);
		assertNotEquals(-1, GameScreen.saveSlots[0][4]);
		destroy();
		title();
		key(-5);
		key(-2);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
	}

	@Test
	public void walkingScrollsTheViewAndWallsStopThePlayer() throws Exception {
		newGame();
		// Held right, the player slips up past the NPCs' corners and walks on.
		walk(-4, () -> player().posX > 420);
		assertTrue(MapView.getScrollX() > 0);
		hold(50, 2000);
		// The top wall holds the body's top edge 1 px inside row 1, the wall row below 5 px above it.
		assertEquals(33, player().posY);
		hold(56, 4500);
		assertEquals(280, player().posY);
		hold(54, 2000);
		assertEquals(440, player().posX);
		hold(52, 500);
		assertTrue(player().posX < 440);
	}

	@Test
	public void centreOnAnNpcShowsItsTalk() throws Exception {
		newGame();
		walk(-4, () -> player().posX >= 202);
		assertFalse(GameHud.messageActive);
		key(-5);
		assertTrue(GameHud.messageActive);
	}

	@Test
	public void centreOnShopNpcsOpensTheirShops() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 136);
		walk(-4, () -> player().posX >= 300);
		walk(-1, () -> player().posY <= 123);
		key(-5);
		assertEquals(11, GameScreen.currentScreen);
		assertEquals(1, MenuScreen.menuMode);
		assertEquals(53, GameScreen.npcTypes[GameScreen.npcIndex]);
		assertTrue(GameScreen.priceView);
		closeMenu();
		walk(-2, () -> player().posY >= 136);
		walk(-4, () -> player().posX >= 372);
		walk(-1, () -> player().posY <= 123);
		key(-5);
		assertEquals(54, GameScreen.npcTypes[GameScreen.npcIndex]);
		assertTrue(GameScreen.priceView);
	}

	@Test
	public void aChestOpensOnceAndStaysOpenAfterSaveAndContinue() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 208);
		key(-3);
		key(-5);
		key(-5);
		assertEquals(1, PlayerData.getSlotCount(300));
		assertFalse(ResourceLoader.sprites[4].isOnScreen());
		saveAndContinue();
		assertTrue(GameScreen.isFlagged((short) 1));
		assertFalse(ResourceLoader.sprites[4].isOnScreen());
		key(-5);
		assertEquals(1, PlayerData.getSlotCount(300));
	}

	@Test
	public void theSpiritQiPickupSparksAndIsGoneForGood() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 208);
		assertFalse(sparks());
		walk(-4, () -> GameScreen.isFlagged((short) 2));
		assertTrue(sparks());
		assertFalse(ResourceLoader.sprites[5].isOnScreen());
		saveAndContinue();
		assertFalse(ResourceLoader.sprites[5].isOnScreen());
	}

	@Test
	public void anEventFiresOnlyPastItsLevelAndOnce() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 160);
		walk(-4, () -> player().posX >= 396);
		// Event B needs level 5: standing on it does nothing at level 1.
		walk(-2, () -> player().posY >= 204);
		assertEquals(12, GameScreen.currentScreen);
		walk(-3, () -> GameScreen.currentScreen == 15);
		assertTrue(GameScreen.useAltData);
		assertEquals(1, BattleScreen.battleType);
		// Leaving the fight as BattleScreen does when it ends: the player still stands on A, which stays spent.
		GameScreen.setNextScreen(14);
		waitFor(() -> GameScreen.currentScreen == 12);
		Thread.sleep(300);
		assertEquals(12, GameScreen.currentScreen);
	}

	@Test
	public void aHazardTileSparksAndHoldsThePlayer() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 240);
		walk(-4, () -> player().posX >= 240);
		walk(-2, () -> player().posY >= 360);
		walk(-3, () -> player().posX <= 120);
		assertFalse(sparks());
		hold(-2, 600);
		assertTrue(sparks());
		assertEquals(376, player().posY);
	}

	@Test
	public void theFlyingSwordCrossesWallsAndLandsOnlyOnFloor() throws Exception {
		newGame();
		key(57);
		assertTrue(GameScreen.ghostMode);
		assertEquals(9, player().anim);
		walk(-2, () -> player().posY >= 300);
		key(57);
		assertTrue(GameHud.messageActive);
		assertTrue(GameScreen.ghostMode);
		key(-5);
		walk(-2, () -> player().posY >= 340);
		key(57);
		assertFalse(GameScreen.ghostMode);
	}

	@Test
	public void theMonsterGroupStartsABattleThatReturnsToTheMap() throws Exception {
		newGame();
		walk(-2, () -> player().posY >= 240);
		walk(-4, () -> player().posX >= 240);
		walk(-2, () -> GameScreen.currentScreen == 15);
		assertEquals(1, BattleScreen.baseLevel);
		assertFalse(GameScreen.useAltData);
		short x = player().posX;
		// Winning is BattleJobsTest's; the battle ends here as BattleScreen ends a won one.
		GameScreen.setNextScreen(14);
		waitFor(() -> GameScreen.currentScreen == 12);
		assertEquals(null, Midlet.gameThread.stateMachine);
		assertEquals(x, player().posX);
		assertFalse(ResourceLoader.sprites[8].isMoving());
	}

	@Test
	public void mapKeysOpenTheirMenus() throws Exception {
		newGame();
		int[] codes = {-6, -7, 49, 55, 51};
		int[] modes = {0, 1, 5, 7, 6};
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
			assertEquals(11, GameScreen.currentScreen);
			assertEquals(modes[i], MenuScreen.menuMode);
			if (i == 1) {
				assertEquals(54, GameScreen.npcTypes[GameScreen.npcIndex]);
			}
			closeMenu();
		}
	}

	@Test
	public void theStageListLoadsTheChosenStage() throws Exception {
		newGame();
		key(-6);
		key(-3);
		key(-3);
		key(-5);
		key(-2);
		key(-5);
		waitFor(() -> GameScreen.levelId == 2 && GameScreen.currentScreen == 12);
		assertEquals(252, player().posX);
		assertEquals(136, player().posY);
	}
}
