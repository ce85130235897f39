/*
 * Tests that play the game from its title screen, using GameTest's launcher and key helpers, and
 * check what the title, a new game, a save and the end of the game thread leave behind. The save
 * test keeps copies of the tables before writing the save. It then ends the run and resets the
 * in-memory state. Finally it continues the save in a new run, so every asserted value has to come
 * back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start, title, new game, save and continue, and the end of the game thread.
 */
public class GameScreenTest extends GameTest {
	@Test
	public void startsOnTheTitle() throws Exception {
		title();
		assertSame(Midlet.gameThread, Launcher.current());
	}

	@Test
	public void newGameReachesTheMapWithThePlayer() throws Exception {
		newGame();
		assertEquals(1, GameScreen.levelId);
		assertEquals(1, PlayerData.getLevel());
		assertEquals(132, ResourceLoader.sprites[0].posX);
		assertTrue(ResourceLoader.sprites[0].isOnScreen());
	}

	@Test
	public void savedGameContinuesInANewRun() throws Exception {
		newGame();
		// Walking right for 300 ms moves the player off the start x of 132, so the later position
		// check can tell a restored save from a fresh start.
		hold(-4, 300);
		short x = ResourceLoader.sprites[0].posX;
		assertNotEquals(132, x);
		// Two artifacts forged with a gem socketed (each a record of its own), the first one worn.
		for (int i = 0; i < 2; i++) {
			MenuJobsTest.give(500, 1);
			MenuJobsTest.give(600, 1);
			MenuRulesTest.forge(2);
		}
		MenuJobsTest.keys(-6, -4, -5, -2, -5, -5);
		MenuJobsTest.ok();
		MapJobsTest.closeMenu();
		MenuJobsTest.give(301, 2);
		PlayerData.setSpirit(70);
		// Each row is cloned, because the tables keep changing after this point and the kept copy
		// must hold their values at save time.
		short[][][] kept = {GameData.unitTable, GameData.active, GameData.records, PlayerData.slots};
		kept = Arrays.stream(kept).map(rows -> Arrays.stream(rows).map(short[]::clone).toArray(short[][]::new))
				.toArray(short[][][]::new);
		assertEquals(5, GameData.records.length);
		assertEquals(1, GameData.activeCount);
		GameScreen.prepareSave();
		assertTrue(GameScreen.writeSave(""));
		// Ends the game thread the same way the @After method does, before the state is cleared.
		destroy();
		// The new run knows nothing of the first run's place, artifacts and points.
		PlayerData.cursorX = 0;
		GameData.reload();
		MenuScreen.points = 0;
		GameScreen.saveSlots[0][4] = -1;
		title();
		// Centre, down, centre chooses the title's second entry, where newGame presses centre
		// three times for a new game.
		key(-5);
		key(-2);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
		assertEquals(x, ResourceLoader.sprites[0].posX);
		assertArrayEquals(kept, new short[][][] {GameData.unitTable, GameData.active, GameData.records, PlayerData.slots});
		assertEquals(1, GameData.activeCount);
		assertEquals(70, PlayerData.getSpirit());
		assertEquals(200, MenuScreen.points);
	}

	@Test
	public void gameThreadEndsWhenTheMidletIsDestroyed() throws Exception {
		title();
		Thread thread = gameThread();
		// The thread is given at most 2 seconds to end.
		Midlet.instance.b(true);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
