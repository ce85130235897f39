import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the menu's jobs: the bag's stacks, money checks, the forge and gem rolls at their
 * edges, durability and the repair cost.
 */
public class MenuRulesTest extends GameTest {
	@Before
	@After
	public void leftovers() throws Exception {
		new MenuJobsTest().leftovers();
	}

	static void keys(int... codes) throws Exception {
		MenuJobsTest.keys(codes);
	}

	static int bag(int id) {
		return PlayerData.getSlotCount(id);
	}

	/** Key 7 on the map: the bag's first material, the bag's first gem, fire tool `tool`, yes. */
	static void forge(int tool) throws Exception {
		keys(55, -5, -5, -5, -4, -5, -5, -2);
		forgeWith(tool);
	}

	/** Key 7: the first owned artifact (second category of the main slot), a gem, fire tool `tool`, yes. */
	static void socket(int tool) throws Exception {
		keys(55, -5, -4, -5, -5, -4, -5, -5, -2);
		forgeWith(tool);
	}

	static void forgeWith(int tool) throws Exception {
		for (int i = 0; i < tool; i++) {
			key(-4);
		}
		keys(-5, -5);
		MenuJobsTest.ok();
		if (MenuScreen.forgeStep == 2) {
			key(-5);
		}
		key(-7);
		assertEquals(12, GameScreen.currentScreen);
	}

	@Test
	public void bagStacksByIdAndAnEmptiedRowIsFreedThenPacked() throws Exception {
		newGame();
		int first = PlayerData.addToSlots(300, 2, PlayerData.slots, 60);
		assertEquals(first, PlayerData.addToSlots(300, 3, PlayerData.slots, 60));
		assertEquals(first + 1, PlayerData.addToSlots(303, 1, PlayerData.slots, 60));
		PlayerData.removeFromSlots(300, 4, PlayerData.slots, 60);
		assertEquals(1, bag(300));
		PlayerData.removeFromSlots(300, 2, PlayerData.slots, 60);
		assertEquals(-1, PlayerData.slots[first][0]);
		PlayerData.compactSlots();
		assertEquals(303, PlayerData.slots[first][0]);
		// Wearing a part sends the worn one back onto its own stack.
		PlayerData.addToSlots(0, 1, PlayerData.slots, 60);
		PlayerData.addToSlots(1, 1, PlayerData.slots, 60);
		PlayerData.assignSlot(0, first + 2);
		assertEquals(1, PlayerData.slotStats[0][0][0]);
		assertEquals(2, bag(0));
		assertEquals(0, bag(1));
	}

	@Test
	public void spendingMoreThanIsOwnedIsRefusedAndKeepsTheMoney() throws Exception {
		newGame();
		PlayerData.setSpirit(30);
		assertFalse(PlayerData.trySpendSpirit(-31));
		assertEquals(30, PlayerData.getSpirit());
		assertTrue(PlayerData.trySpendSpirit(-30));
		assertEquals(0, PlayerData.getSpirit());
	}

	@Test
	public void forgeSucceedsUpToItsChanceAndFailingWithTool0DestroysMaterialAndGem() throws Exception {
		newGame();
		PlayerData.addToSlots(500, 2, PlayerData.slots, 60);
		PlayerData.addToSlots(600, 2, PlayerData.slots, 60);
		MenuScreen.toolCounts[0] = 2;
		MenuJobsTest.roll(50);
		forge(0);
		assertEquals(1, GameData.activeCount);
		assertEquals(1, bag(500));
		MenuJobsTest.roll(51);
		forge(0);
		assertEquals(1, GameData.activeCount);
		assertEquals(0, bag(500));
		assertEquals(0, bag(600));
		assertEquals(0, MenuScreen.toolCounts[0]);
	}

	@Test
	public void failingWithTool1KeepsBothAndTool2PicksTheTemplateByWeight() throws Exception {
		newGame();
		PlayerData.addToSlots(500, 3, PlayerData.slots, 60);
		PlayerData.addToSlots(600, 3, PlayerData.slots, 60);
		MenuScreen.toolCounts[1] = 1;
		MenuJobsTest.roll(100);
		forge(1);
		assertEquals(0, GameData.activeCount);
		assertEquals(3, bag(500));
		assertEquals(3, bag(600));
		// Weights 60 and 40: rolls up to 60 give record 0, above it record 1.
		MenuJobsTest.roll(60);
		forge(2);
		MenuJobsTest.roll(61);
		forge(2);
		assertEquals(2, GameData.activeCount);
		assertEquals(0, GameData.active[0][GameData.idIndex + 1]);
		assertEquals(1, GameData.active[1][GameData.idIndex + 1]);
		assertEquals(1, bag(500));
	}

	@Test
	public void gemTakesBelowItsChanceAndAllFailingWithTool0LosesTheGemOnly() throws Exception {
		newGame();
		GameData.activateRecord(1, 0, 1);
		PlayerData.addToSlots(500, 1, PlayerData.slots, 60);
		PlayerData.addToSlots(600, 2, PlayerData.slots, 60);
		MenuScreen.toolCounts[0] = 2;
		MenuJobsTest.roll(69);
		socket(0);
		assertEquals(1, GameData.active[0][GameData.curHpIndex + 1]);
		MenuJobsTest.roll(70);
		socket(0);
		assertEquals(0, bag(600));
		assertEquals(1, GameData.activeCount);
		assertEquals(1, GameData.active[0][GameData.curHpIndex + 1]);
	}

	@Test
	public void repairShortOfMoneyIsRefusedAWornDownArtifactNoLongerStacksAndTheListRepairsIt() throws Exception {
		newGame();
		GameData.activateRecord(0, 0, 2);
		keys(-6, -4, -5, -2, -5, -5);
		MenuJobsTest.ok();
		GameData.unitTable[0][GameData.levelIndex] -= 6;
		PlayerData.setSpirit(11);
		keys(-5, -2, -2, -5, -5);
		MenuJobsTest.ok();
		assertEquals(11, PlayerData.getSpirit());
		assertEquals(14, GameData.unitTable[0][GameData.levelIndex]);
		keys(-5, -2, -5);
		MenuJobsTest.ok();
		assertEquals(2, GameData.activeCount);
		assertEquals(14, GameData.active[1][GameData.levelIndex + 1]);
		// A new copy stacks on the full entry only.
		GameData.activateRecord(0, 0, 1);
		assertEquals(2, GameData.active[0][0]);
		assertEquals(1, GameData.active[1][0]);
		// Repaired from the item page's artifact list (its second entry), the owned artifact itself is mended.
		PlayerData.setSpirit(12);
		keys(-7, -7, -6, -4, -4, -5, -4, -4, -4, -4, -5, -4, -5, -2, -5, -5);
		MenuJobsTest.ok();
		assertEquals(0, PlayerData.getSpirit());
		assertEquals(20, GameData.active[1][GameData.levelIndex + 1]);
	}
}
