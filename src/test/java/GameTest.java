import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base of the game's tests: the game as the phone starts it (Launcher creates Midlet and calls ad()),
 * keys pressed on the shown canvas, a fresh record store folder per test class.
 */
public abstract class GameTest {
	@BeforeClass
	public static void recordStoreFolder() throws Exception {
		System.setProperty("rms.dir", Files.createTempDirectory("rms").toString());
	}

	@After
	public void destroy() throws Exception {
		Thread thread = gameThread();
		if (Midlet.instance != null) {
			Midlet.instance.b(true);
		}
		if (thread != null) {
			thread.join(5000);
		}
	}

	/** The thread running GameScreen.run, or null. */
	static Thread gameThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run")) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void key(int code) throws Exception {
		hold(code, 0);
	}

	static void hold(int code, int millis) throws Exception {
		Launcher.press(code);
		Thread.sleep(millis);
		Launcher.release(code);
		Thread.sleep(200);
	}

	static void title() throws Exception {
		Launcher.start("Midlet");
		waitFor(() -> GameScreen.currentScreen == 13);
	}

	static void newGame() throws Exception {
		title();
		key(-5);
		key(-5);
		key(-5);
		waitFor(() -> GameScreen.currentScreen == 12);
	}
}
