import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the battle jobs rest on: the level curve and its cap, the damage of a hit (attack squared
 * over attack plus defense), targeting (the own side, fallen enemies), a guard's shield, and the order
 * the gauges give.
 */
public class BattleRulesTest extends GameTest {
	static int[] f() {
		return BattleScreen.fightState;
	}

	static boolean leaderReady() {
		return GameScreen.currentScreen == 15 && BattleScreen.battleState == -100 && f()[0] == f()[1] && !GameHud.messageActive;
	}

	/** The leader strikes the first enemy with skill 0. */
	static void attack() throws Exception {
		key(-5);
		key(-5);
		key(-5);
	}

	@Test
	public void levelsFollowTheExpCurveUpToTheCap() throws Exception {
		newGame();
		int first = PlayerData.getRequiredExp(1);
		int second = PlayerData.getRequiredExp(2);
		short[] curve = BattleScreen.baseStats[0];
		assertEquals(curve[0] + curve[1] + curve[2] + BattleScreen.skillTable[4][0], second);
		// Two levels in one gain; the rest stays as progress, and HP is refilled to the new maximum.
		PlayerData.currentStats[0][2] = 1;
		assertEquals(2, PlayerData.previewLevelGain(0, first + second + 5));
		PlayerData.addProgress(0, first + second + 5);
		assertEquals(3, PlayerData.getLevel());
		assertEquals(5, PlayerData.getProgress(0));
		assertEquals(PlayerData.computedStats[0][2], PlayerData.currentStats[0][2]);
		// The cap holds the level, also in the preview the victory screen counts with.
		Effects.levelLimit = 4;
		assertEquals(1, PlayerData.previewLevelGain(0, 10000));
		PlayerData.addProgress(0, 10000);
		assertEquals(4, PlayerData.getLevel());
	}

	@Test
	public void aWonFightAtTheCapGivesNoExpButMoney() throws Exception {
		newGame();
		Effects.levelLimit = 1;
		int progress = PlayerData.getProgress(0);
		GameScreen.queueAction(7);
		waitFor(BattleRulesTest::leaderReady);
		PlayerData.computedStats[0][0] = 500;
		// Skill 1 hits every enemy.
		key(-5);
		key(-2);
		key(-5);
		key(-5);
		for (int i = 0; i < 100 && GameScreen.currentScreen == 15; i++) {
			key(-5);
		}
		assertEquals(12, GameScreen.currentScreen);
		assertEquals(1, PlayerData.getLevel());
		assertEquals(progress, PlayerData.getProgress(0));
		assertTrue(PlayerData.getSpirit() > 0);
	}

	@Test
	public void enemyHitCostsAttackSquaredOverAttackPlusDefense() throws Exception {
		newGame();
		GameScreen.queueAction(7);
		// A weak leader, so the fight lasts; monster leaders (level 1) and their members (record 2) attack.
		PlayerData.computedStats[0][0] = 8;
		int[] attacks = {BattleScreen.growthB[1][2] / BattleScreen.growthB[1][3], GameData.records[2][GameData.attackIndex]};
		for (int defense : new int[] {PlayerData.computedStats[0][1], 0}) {
			PlayerData.computedStats[0][1] = (short) defense;
			List<Integer> allowed = new ArrayList<>();
			for (int attack : attacks) {
				int base = attack * attack / (attack + defense);
				// +-10 %, a crit 1.2 times.
				for (int hit : new int[] {base, base * 12 / 10}) {
					for (int d = hit * 90 / 100; d <= hit * 110 / 100; d++) {
						allowed.add(d);
					}
				}
			}
			for (int hits = 0; hits < 2;) {
				short hp = PlayerData.currentStats[0][2];
				waitFor(() -> PlayerData.currentStats[0][2] != hp || leaderReady());
				if (leaderReady()) {
					attack();
				} else {
					int lost = hp - PlayerData.currentStats[0][2];
					assertTrue(lost + " not in " + allowed, allowed.contains(lost));
					hits++;
				}
				PlayerData.currentStats[0][2] = 100;
			}
		}
	}

	@Test
	public void skillsOnTheOwnSideCostTheirMpAndEndTheTurn() throws Exception {
		newGame();
		GameScreen.queueAction(7);
		// No skill of the data aims at the own side: skill 1 is turned to self (-1), then to all allies (-2).
		for (short aim : new short[] {-1, -2}) {
			PlayerData.statTable[1][0] = aim;
			waitFor(BattleRulesTest::leaderReady);
			short mp = PlayerData.currentStats[0][3];
			key(-5);
			key(-2);
			key(-5);
			assertEquals(aim, BattleScreen.battleState);
			key(-5);
			waitFor(() -> f()[0] < f()[1]);
			assertEquals(mp - PlayerData.computedStats[0][3] * PlayerData.statTable[1][1] / 100, PlayerData.currentStats[0][3]);
		}
	}

	@Test
	public void singleAttacksPassOverFallenEnemiesAndTheirMembers() throws Exception {
		newGame();
		GameScreen.queueAction(7);
		waitFor(BattleRulesTest::leaderReady);
		BattleScreen battle = Midlet.gameThread.stateMachine;
		PlayerData.computedStats[0][0] = 500;
		// Each skill-0 hit fells one more group (its leader and members) until the fight is won.
		for (int i = 0; i < BattleScreen.enemyIds.length; i++) {
			int before = standing(battle);
			waitFor(BattleRulesTest::leaderReady);
			attack();
			waitFor(() -> battle.fightEnded || f()[0] < f()[1]);
			assertTrue(standing(battle) < before);
		}
		assertTrue(battle.fightEnded);
	}

	@Test
	public void aRandomFightOfThreeGroupsPlacesEveryMemberInItsOwnGroup() throws Exception {
		newGame();
		// The first roll draws 1, the rest 0: three groups, each monster 8 (enemyPool[0]) and its member.
		MenuJobsTest.random(new java.util.Random() {
			int rolls;

			@Override
			public int nextInt() {
				return rolls++ == 0 ? 1 : 0;
			}
		});
		try {
			GameScreen.queueAction(7);
			waitFor(BattleRulesTest::leaderReady);
		} finally {
			MenuJobsTest.random(new java.util.Random());
		}
		BattleScreen battle = Midlet.gameThread.stateMachine;
		assertEquals(3, BattleScreen.enemyIds.length);
		assertEquals(6, battle.enemyCount);
		assertEquals(battle.enemyCount, standing(battle));
	}

	@Test
	public void poisonThatFellsALeaderFellsItsMemberAndADrainWearsDownAMember() throws Exception {
		newGame();
		// Rolls of 0: two groups of monster 8, each a leader and its member (record 2, 80 HP).
		MenuJobsTest.roll(0);
		GameScreen.queueAction(7);
		waitFor(() -> GameScreen.currentScreen == 15);
		Thread.sleep(300);
		MenuJobsTest.random(new java.util.Random());
		BattleScreen battle = Midlet.gameThread.stateMachine;
		int[][] stats = (int[][]) field("unitStats").get(battle);
		int[][] timers = (int[][]) field("dotTimers").get(battle);
		// Leader 0 at 1 HP, one tick before a poison pulse; member 3 one tick before a 7 percent drain.
		stats[0][2] = 1;
		timers[0][0] = 6;
		timers[0][1] = 21;
		timers[3][4] = 7;
		timers[3][5] = 9;
		waitFor(() -> !BattleScreen.actors[battle.unitCount + 1].isMoving() && timers[3][5] < 9);
		assertEquals(0, stats[1][GameData.healthIndex]);
		assertEquals(80 - 80 * 7 / 100, stats[3][GameData.healthIndex]);
	}

	static java.lang.reflect.Field field(String name) throws Exception {
		java.lang.reflect.Field field = BattleScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Enemies whose actor is still shown. */
	static int standing(BattleScreen battle) {
		int count = 0;
		for (int i = 0; i < battle.enemyCount; i++) {
			count += BattleScreen.actors[battle.unitCount + i].isMoving() ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aShieldTooWeakForTheHitBreaksAndItsHelperLeaves() throws Exception {
		newGame();
		// A guarding artifact with 1 HP and no defense.
		GameData.copyToCache(1, 0, 0);
		GameData.unitTable[0][GameData.healthIndex] = 1;
		GameData.unitTable[0][GameData.defenseIndex] = 0;
		GameScreen.queueAction(7);
		waitFor(() -> GameScreen.currentScreen == 15);
		boolean guarding = false;
		for (int i = 0; i < 600 && GameData.unitTable[0][GameData.idIndex] != -1; i++) {
			if (!guarding && f()[4] >= f()[5]) {
				key(-2);
				key(-5);
				guarding = true;
			} else if (leaderReady()) {
				attack();
			}
			Thread.sleep(20);
		}
		assertTrue(guarding);
		assertEquals(-1, GameData.unitTable[0][GameData.healthIndex]);
		assertEquals(-1, f()[6]);
		assertFalse(BattleScreen.actors[1].isMoving());
	}

	@Test
	public void theFasterLeaderGoesFirstAndHoldsTheFightUntilItActs() throws Exception {
		newGame();
		// Event trigger A: a scripted fight against one hero, speed 40 against the leader's 60.
		Sprite hero = ResourceLoader.sprites[0];
		BattleJobsTest.walk(-2, () -> hero.posY >= 160);
		BattleJobsTest.walk(-4, () -> hero.posX >= 324);
		BattleJobsTest.walk(-2, () -> false);
		PlayerData.computedStats[0][4] = 0;
		waitFor(BattleRulesTest::leaderReady);
		short full = PlayerData.computedStats[0][2];
		assertEquals(full, PlayerData.currentStats[0][2]);
		Thread.sleep(1000);
		assertEquals(full, PlayerData.currentStats[0][2]);
		assertTrue(leaderReady());
		// Once the leader has acted, the hero's fuller gauge comes before the leader's next turn.
		attack();
		waitFor(() -> f()[0] < f()[1]);
		waitFor(BattleRulesTest::leaderReady);
		assertTrue(PlayerData.currentStats[0][2] < full);
	}
}
