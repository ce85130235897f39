/**
 * Effects of the map's hazard tiles (collision codes 9 and up), which ActorMover reports while the
 * player pushes against one, flying or not.
 */
public final class GameEffects {
	/**
	 * Sparks around the player, one per step of the tile's code: code 9 gives 9.
	 */
	public static void spawn(byte tile) {
		GameHud.spawnEffect(tile, ResourceLoader.sprites[0]);
	}
}
