import static org.junit.Assert.assertEquals;

import com.PayCanvas;
import com.a.a.l.f;
import com.a.a.q.c;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The four purchase requests open PayCanvas: back grants nothing, send fails on this machine
 * (error screen, then back); only the test's own allowSends lets a purchase be paid.
 */
public class PurchaseTest extends GameTest {
	@Before
	public void freshRecordStores() throws Exception {
		recordStoreFolder();
	}

	static int payState() throws Exception {
		Field state = PayCanvas.class.getDeclaredField("state");
		state.setAccessible(true);
		return Launcher.current() instanceof PayCanvas ? state.getInt(Launcher.current()) : -1;
	}

	static int battleMode() throws Exception {
		Field mode = BattleScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return mode.getInt(Midlet.gameThread.stateMachine);
	}

	static void waitForPay(int state) throws Exception {
		waitFor(() -> {
			try {
				return payState() == state;
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void waitForBattle(int mode) throws Exception {
		waitFor(() -> {
			try {
				return battleMode() == mode;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** A message of GameHud's own path, dismissed with the confirm key once it has opened. */
	static void confirmMessage(String text) throws Exception {
		GameHud.showMessage(text, 16711680);
		Thread.sleep(400);
		key(-5);
	}

	/** The prompt is open; send (-6) fails into the error screen; back (-7) returns to the game. */
	static void prompt(boolean send) throws Exception {
		waitForPay(0);
		if (send) {
			key(-6);
			waitForPay(2);
		}
		key(-7);
		waitFor(() -> Launcher.current() == Midlet.gameThread);
		Thread.sleep(300);
	}

	static void battle() throws Exception {
		newGame();
		GameScreen.queueAction(7);
		waitForBattle(1);
	}

	/** Command 5 (above 1) of the battle menu. */
	static void instantKill() throws Exception {
		key(-1);
		key(-1);
		key(-5);
	}

	/** The leader at 1 HP attacks; an enemy's answer ends in the defeat message, then confirm. */
	static void lose() throws Exception {
		PlayerData.currentStats[0][2] = 1;
		key(-5);
		key(-5);
		key(-5);
		waitForBattle(12);
		Thread.sleep(400);
		key(-5);
	}

	@Test
	public void spiritStonesGrantNothingUnpaid() throws Exception {
		newGame();
		confirmMessage("灵石不足");
		prompt(false);
		confirmMessage("灵石不足");
		prompt(true);
		assertEquals(0, PlayerData.getSpirit());
		assertEquals(12, GameScreen.currentScreen);
	}

	@Test
	public void fireStonesGrantNothingUnpaid() throws Exception {
		newGame();
		confirmMessage("火石不足");
		prompt(false);
		confirmMessage("火石不足");
		prompt(true);
		assertEquals(2, MenuScreen.toolCounts[2]);
	}

	@Test
	public void instantKillUnpaidLeavesTheBattleMenu() throws Exception {
		battle();
		instantKill();
		prompt(false);
		instantKill();
		prompt(true);
		assertEquals(1, battleMode());
	}

	@Test
	public void reviveUnpaidIsGameOver() throws Exception {
		battle();
		lose();
		prompt(true);
		waitFor(() -> GameScreen.currentScreen == 13);
		assertEquals(0, PlayerData.getSlotCount(407));
	}

	@Test
	public void paidPurchaseIsGrantedOnceAndKept() throws Exception {
		List<String> sent = new ArrayList<>();
		c.allowSends(sent);
		try {
			newGame();
			confirmMessage("灵石不足");
			waitForPay(0);
			key(-6);
			waitForPay(6);
			key(-6);
			waitForPay(3);
			key(-6);
			waitFor(() -> Launcher.current() == Midlet.gameThread);
			assertEquals(1000, PlayerData.getSpirit());
			assertEquals(2, sent.size());
			f store = f.c("pay", false);
			assertEquals(1, store.bk(7)[0]);
			store.ft();
			// Asked again, the kept purchase is already bought: back grants nothing more.
			confirmMessage("灵石不足");
			waitForPay(5);
			key(-7);
			waitFor(() -> Launcher.current() == Midlet.gameThread);
			assertEquals(1000, PlayerData.getSpirit());
			assertEquals(2, sent.size());
		} finally {
			c.allowSends(null);
		}
	}
}
