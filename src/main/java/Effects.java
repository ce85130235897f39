/**
 * Level state kept between frames of the map: the level cap on experience (levelLimit, -1 = none),
 * and the map's pending action and monster contact, which reset clears when a level is released.
 * release drops the released level's NPC table.
 */
public final class Effects {
	public static int levelLimit = -1;

	public static void reset() {
		GameScreen.hitFlag = false;
		GameScreen.queueAction(-1);
	}

	public static void release() {
		GameScreen.npcTypes = null;
	}
}
