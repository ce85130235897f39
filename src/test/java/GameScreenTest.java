import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game as the phone starts it: Launcher creates Midlet and calls ad(), keys go to the shown canvas.
 */
public class GameScreenTest {
	@BeforeClass
	public static void recordStoreFolder() throws Exception {
		System.setProperty("rms.dir", Files.createTempDirectory("rms").toString());
	}

	@After
	public void destroy() throws Exception {
		Thread thread = Midlet.gameThreadHandle;
		if (Midlet.instance != null) {
			Midlet.instance.b(true);
		}
		if (thread != null) {
			thread.join(5000);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void key(int code) throws Exception {
		Launcher.press(code);
		Launcher.release(code);
		Thread.sleep(200);
	}

	private static void newGame() throws Exception {
		Launcher.start("Midlet");
		waitFor(() -> GameScreen.currentScreen == 13);
		key(-5);
		key(-5);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
	}

	@Test
	public void startsOnTheTitle() throws Exception {
		Launcher.start("Midlet");
		waitFor(() -> GameScreen.currentScreen == 13);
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
		Launcher.press(-4);
		Thread.sleep(300);
		Launcher.release(-4);
		Thread.sleep(200);
		short x = ResourceLoader.sprites[0].posX;
		assertNotEquals(132, x);
		GameScreen.prepareSave();
		assertTrue(GameScreen.writeSave(""));
		destroy();
		// The new run knows nothing of the first run's place.
		GameData2.cursorX = 0;
		GameScreen.saveSlots[0][4] = -1;
		Launcher.start("Midlet");
		waitFor(() -> GameScreen.currentScreen == 13);
		key(-5);
		key(-2);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
		assertEquals(x, ResourceLoader.sprites[0].posX);
	}

	@Test
	public void gameThreadEndsWhenTheMidletIsDestroyed() throws Exception {
		Launcher.start("Midlet");
		waitFor(() -> GameScreen.currentScreen == 13);
		Thread thread = Midlet.gameThreadHandle;
		Midlet.instance.b(true);
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
