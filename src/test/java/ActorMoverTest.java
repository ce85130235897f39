import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The collision and ghost-mode rules ActorMover keeps on level 1: walls on the border and on
 * row 12, no-fly tiles (-128) on row 24 from column 2, -2 outside the map. The game sits in its menu, so
 * the map loop leaves the sprites to the test.
 */
public class ActorMoverTest extends GameTest {
	static Sprite player;

	@Before
	public void levelOne() throws Exception {
		newGame();
		key(-6);
		player = ResourceLoader.sprites[0];
		GameScreen.ghostMode = false;
	}

	/** Whether ActorMover stops a player at (x, y) heading dir before its 4-px step. */
	static boolean stops(int x, int y, int dir) {
		player.setPosAnim(x, y, (byte) 0);
		player.collideId = (byte) dir;
		return ActorMover.updateAvoidance(player, 4);
	}

	@Test
	public void wallsStopAStepAheadInEachDirection() {
		assertFalse(stops(60, 37, 0));
		assertTrue(stops(60, 36, 0));
		assertEquals(33, player.posY);
		assertFalse(stops(60, 276, 1));
		assertTrue(stops(60, 277, 1));
		assertEquals(280, player.posY);
		assertFalse(stops(43, 60, 2));
		assertTrue(stops(42, 60, 2));
		assertEquals(39, player.posX);
		assertFalse(stops(436, 60, 3));
		assertTrue(stops(437, 60, 3));
		assertEquals(440, player.posX);
	}

	@Test
	public void walkingDownIntoRowTwelvesGapSlidesOffTheWallBelowEitherSide() {
		assertTrue(stops(220, 277, 1));
		assertEquals(217, player.getLeftEdge());
		assertTrue(stops(255, 277, 1));
		assertEquals(263, player.getHitRight());
	}

	@Test
	public void ghostModePassesAllButTilesOfMinusTwoAndBelow() {
		// Row 24's no-fly tiles let a walker pass and stop a flyer.
		assertFalse(stops(60, 565, 1));
		GameScreen.ghostMode = true;
		assertTrue(stops(60, 565, 1));
		assertEquals(568, player.posY);
		assertFalse(stops(60, 36, 0));
		assertFalse(stops(60, 277, 1));
		assertTrue(stops(60, 12, 0));
		assertEquals(9, player.posY);
	}

	@Test
	public void landingIsRefusedOnWallsAndOverSprites() {
		player.setPosAnim(60, 300, (byte) 0);
		assertTrue(ActorMover.isStuck(player));
		player.setPosAnim(60, 580, (byte) 0);
		assertFalse(ActorMover.isStuck(player));
		player.setPosAnim(228, 112, (byte) 0);
		assertTrue(ActorMover.isStuck(player));
	}

	@Test
	public void theMonsterGroupOnlyBouncesInGhostModeAndStartsABattleOnFoot() {
		Sprite group = ResourceLoader.sprites[8];
		player.setPosAnim(group.posX, group.posY, (byte) 0);
		BattleScreen.baseLevel = 0;
		GameScreen.ghostMode = true;
		ActorMover.avoidAll(player);
		assertEquals(1, Math.abs(group.posX - player.posX));
		assertFalse(GameScreen.hitFlag);
		GameScreen.ghostMode = false;
		ActorMover.avoidAll(player);
		assertTrue(GameScreen.hitFlag);
		assertEquals(1, BattleScreen.baseLevel);
		assertFalse(group.isMoving());
	}

	@Test
	public void eventsFireFromTheirLevelWhileUnusedAndTypeZeroNotInFlight() {
		Sprite eventA = ResourceLoader.sprites[6];
		Sprite eventB = ResourceLoader.sprites[7];
		player.setPosAnim(eventA.posX, eventA.posY, (byte) 0);
		assertEquals(64, ActorMover.checkBlocking(player, eventA));
		GameScreen.ghostMode = true;
		assertEquals(64, ActorMover.checkBlocking(player, eventA));
		GameScreen.markFlagged(eventA.eventFlag);
		assertEquals(-1, ActorMover.checkBlocking(player, eventA));
		player.setPosAnim(eventB.posX, eventB.posY, (byte) 0);
		GameScreen.ghostMode = false;
		assertEquals(-1, ActorMover.checkBlocking(player, eventB));
		PlayerData.setLevel(5);
		assertEquals(64, ActorMover.checkBlocking(player, eventB));
		GameScreen.ghostMode = true;
		assertEquals(-1, ActorMover.checkBlocking(player, eventB));
	}
}
