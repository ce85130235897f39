import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
		assertEquals(1, GameData2.getLevel());
		assertEquals(132, ResourceLoader.sprites[0].posX);
		assertTrue(ResourceLoader.sprites[0].isOnScreen());
	}

	@Test
	public void savedGameContinuesInANewRun() throws Exception {
		newGame();
		hold(-4, 300);
		short x = ResourceLoader.sprites[0].posX;
		assertNotEquals(132, x);
		GameScreen.prepareSave();
		assertTrue(GameScreen.writeSave(""));
		destroy();
		// The new run knows nothing of the first run's place.
		GameData2.cursorX = 0;
		GameScreen.saveSlots[0][4] = -1;
		title();
		key(-5);
		key(-2);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
		assertEquals(x, ResourceLoader.sprites[0].posX);
	}

	@Test
	public void gameThreadEndsWhenTheMidletIsDestroyed() throws Exception {
		title();
		Thread thread = gameThread();
		Midlet.instance.b(true);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
