import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The battle jobs as played: a fight starts on the level-1 map (its roaming monster group, or event
 * trigger A, a scripted fight that may be lost), the leader's gauge fills and its command menu
 * (cross: centre skills, left talismans, right shop, down potions, up twice the instant kill) takes
 * the keys.
 */
public class BattleJobsTest extends GameTest {
	static BattleScreen battle() {
		return Midlet.gameThread.stateMachine;
	}

	static void walk(int code, java.util.function.BooleanSupplier there) throws Exception {
		Launcher.press(code);
		for (int i = 0; i < 3000 && !there.getAsBoolean() && GameScreen.currentScreen == 12; i++) {
			Thread.sleep(5);
		}
		Launcher.release(code);
		Thread.sleep(100);
	}

	/** Down through the wall's gap into the monster group. */
	static void meetMonsters() throws Exception {
		Sprite hero = ResourceLoader.sprites[0];
		walk(-4, () -> hero.posX >= 240);
		walk(-2, () -> false);
		assertEquals(15, GameScreen.currentScreen);
	}

	/** A monster group's touch, as the map reports it (the roaming-group test walks into it). */
	static void fight() throws Exception {
		GameScreen.queueAction(7);
		waitFor(() -> GameScreen.currentScreen == 15);
	}

	/** Onto event trigger A. */
	static void meetEventA() throws Exception {
		Sprite hero = ResourceLoader.sprites[0];
		walk(-2, () -> hero.posY >= 160);
		walk(-4, () -> hero.posX >= 324);
		walk(-2, () -> false);
		assertEquals(15, GameScreen.currentScreen);
	}

	/** Waits until the leader's full gauge has opened the command menu. */
	static void menu() throws Exception {
		waitFor(() -> BattleScreen.battleState == -100 && BattleScreen.fightState[0] == BattleScreen.fightState[1] && !GameHud.messageActive);
	}

	/** Waits until the leader's turn is over (its gauge starts again). */
	static void turnOver() throws Exception {
		waitFor(() -> GameScreen.currentScreen != 15 || BattleScreen.fightState[0] < BattleScreen.fightState[1]);
	}

	/** Waits for a message and closes it once its box has opened (four frames). */
	static void dismiss() throws Exception {
		waitFor(() -> GameHud.messageActive);
		Thread.sleep(400);
		key(-5);
		waitFor(() -> !GameHud.messageActive);
	}

	static boolean enemyShown(int i) {
		return BattleScreen.actors[battle().unitCount + i].isMoving();
	}

	@Test
	public void roamingGroupStartsABattleAndTheLeaderGetsTheMenu() throws Exception {
		newGame();
		meetMonsters();
		assertFalse(GameScreen.useAltData);
		assertTrue(battle().enemyCount >= 2);
		int start = BattleScreen.fightState[0];
		menu();
		assertTrue(BattleScreen.fightState[0] > start);
	}

	@Test
	public void scriptedFightStartsWithItsHeroAndRefusesFlight() throws Exception {
		newGame();
		meetEventA();
		assertTrue(GameScreen.useAltData);
		assertEquals(1, battle().enemyCount);
		menu();
		key(-7);
		waitFor(() -> GameHud.messageActive);
		assertEquals(15, GameScreen.currentScreen);
		assertEquals(BattleScreen.fightState[1], BattleScreen.fightState[0]);
	}

	@Test
	public void fleeingARandomFightIsARoll() throws Exception {
		newGame();
		fight();
		menu();
		key(-7);
		// Either the party got away (the map) or the turn is lost.
		turnOver();
		assertTrue(GameScreen.currentScreen == 12 || GameScreen.currentScreen == 15 && GameHud.messageActive);
	}

	@Test
	public void attackHitsOneEnemyAndAllEnemiesSkillHitsEveryGroup() throws Exception {
		newGame();
		fight();
		// A hero strong enough to fell any monster with one hit.
		PlayerData.computedStats[0][0] = 500;
		// Skill 0 hits the first enemy only: it falls, the last one stands.
		menu();
		key(-5);
		key(-5);
		key(-5);
		turnOver();
		assertFalse(enemyShown(0));
		assertTrue(enemyShown(battle().enemyCount - 1));
		// Skill 1 (all enemies, statTable[1][1] % of the maximum MP) wins the fight; a win gives back a third.
		menu();
		int max = PlayerData.computedStats[0][3];
		PlayerData.currentStats[0][3] = 20;
		key(-5);
		key(-2);
		key(-5);
		key(-5);
		waitFor(() -> battle().fightEnded);
		assertEquals(20 - max * PlayerData.statTable[1][1] / 100 + max / 3, PlayerData.currentStats[0][3]);
	}

	@Test
	public void unlearnedSkillAndTooLittleMpAreRefused() throws Exception {
		newGame();
		fight();
		menu();
		key(-5);
		key(-2);
		key(-2);
		key(-5);
		dismiss();
		PlayerData.currentStats[0][3] = 0;
		key(-1);
		key(-5);
		dismiss();
		assertEquals(BattleScreen.fightState[1], BattleScreen.fightState[0]);
		assertEquals(-100, BattleScreen.battleState);
	}

	@Test
	public void potionIsUsedThroughTheBagAndExpPillsAreRefused() throws Exception {
		newGame();
		fight();
		PlayerData.addToSlots(300, 1, PlayerData.slots, 60);
		PlayerData.addToSlots(302, 1, PlayerData.slots, 60);
		menu();
		PlayerData.currentStats[0][2] = 50;
		key(-2);
		key(-5);
		assertEquals(11, GameScreen.currentScreen);
		key(-4);
		key(-5);
		dismiss();
		assertEquals(11, GameScreen.currentScreen);
		key(-3);
		key(-5);
		assertEquals(15, GameScreen.currentScreen);
		key(-5);
		waitFor(() -> PlayerData.currentStats[0][2] > 50);
		assertEquals(0, PlayerData.getSlotCount(300));
		assertEquals(1, PlayerData.getSlotCount(302));
		turnOver();
	}

	@Test
	public void battleShopSellsAtDoublePrice() throws Exception {
		newGame();
		fight();
		PlayerData.setSpirit(100);
		int potions = PlayerData.getSlotCount(300);
		menu();
		key(-4);
		key(-5);
		assertEquals(11, GameScreen.currentScreen);
		assertTrue(GameScreen.priceView);
		key(-5);
		key(-5);
		dismiss();
		assertEquals(100 - 2 * PlayerData.comboTable[3][0][0], PlayerData.getSpirit());
		assertEquals(potions + 1, PlayerData.getSlotCount(300));
		key(-7);
		waitFor(() -> GameScreen.currentScreen == 15);
	}

	@Test
	public void wornArtifactsAttackAndGuardAsHelpers() throws Exception {
		newGame();
		// Record 1 (kind 3: asks attack or guard) in slot 0, record 0 (kind 2: strikes by itself) in slot 1.
		GameData.copyToCache(1, 0, 0);
		GameData.copyToCache(0, 0, 1);
		fight();
		assertEquals(3, battle().unitCount);
		int[] f = BattleScreen.fightState;
		boolean attacked = false;
		int guardHp = -1;
		short hp = 0;
		for (int i = 0; i < 1200 && !(attacked && guardHp != -1 && f[6] == 0) && GameScreen.currentScreen == 15; i++) {
			if (f[4] >= f[5] && guardHp == -1) {
				// Helper 1's menu: down, confirm = guard: its shield fills, its main gauge is out.
				key(-2);
				key(-5);
				assertEquals(f[7], f[6]);
				assertEquals(-1, f[4]);
				guardHp = GameData.unitTable[0][GameData.healthIndex];
				hp = PlayerData.currentStats[0][2];
			} else if (f[8] >= f[9] || f[4] >= f[5]) {
				// A helper has picked an enemy (helper 2 by itself, helper 1 after "attack"); confirm lets it strike.
				attacked |= f[8] >= f[9];
				key(-5);
				key(-5);
			} else if (f[0] == f[1] && BattleScreen.battleState == -100 && !GameHud.messageActive) {
				key(-5);
				key(-5);
				key(-5);
			}
			Thread.sleep(20);
		}
		// The next hit on the party empties the full shield (defense 20 covers a monster's attack); nobody loses HP.
		assertTrue(attacked);
		assertEquals(0, f[6]);
		assertEquals(guardHp, GameData.unitTable[0][GameData.healthIndex]);
		assertEquals(hp, PlayerData.currentStats[0][2]);
	}

	@Test
	public void victoryShowsExpLevelSkillMoneyAndDropThenTheMap() throws Exception {
		newGame();
		// Level 2, 10 exp short of level 3 (skill 2 is learned at 3); the scripted hero gives 50 exp,
		// 30 money and item 300.
		PlayerData.setLevel(2);
		PlayerData.progress[0] = PlayerData.getRequiredExp(2) - 10;
		meetEventA();
		PlayerData.computedStats[0][0] = 300;
		menu();
		key(-5);
		key(-5);
		key(-5);
		waitFor(() -> battle().fightEnded && !GameHud.messageActive);
		Overlay overlay = Midlet.gameThread.overlay;
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < 200 && GameScreen.currentScreen == 15; i++) {
			// A new skill shows its label; the test notes it as minus the skill. 0: the victory banner.
			int value = overlay.label != null ? -overlay.value : overlay.value;
			if (overlay.frames > 4 && value != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != value)) {
				shown.add(value);
				key(-5);
			}
			Thread.sleep(50);
		}
		assertEquals(12, GameScreen.currentScreen);
		assertEquals(List.of(50, 3, -2, 30, 300), shown);
		assertEquals(3, PlayerData.getLevel());
		assertEquals(30, PlayerData.getSpirit());
		assertEquals(1, PlayerData.getSlotCount(300));
	}

	@Test
	public void lostScriptedFightGoesBackToTheMapHealed() throws Exception {
		newGame();
		meetEventA();
		menu();
		PlayerData.currentStats[0][2] = 1;
		for (int i = 0; i < 600 && GameScreen.currentScreen == 15; i++) {
			if (GameHud.messageActive) {
				key(-5);
			} else if (BattleScreen.battleState == -100 && BattleScreen.fightState[0] == BattleScreen.fightState[1]) {
				key(-5);
				key(-5);
				key(-5);
			}
			Thread.sleep(50);
		}
		assertEquals(12, GameScreen.currentScreen);
		assertEquals(PlayerData.computedStats[0][2], PlayerData.currentStats[0][2]);
	}
}
