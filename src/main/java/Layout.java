/**
 * Mutable static screen sizes; Sprite.isOnScreen reads mapHeight as visible height.
 */
public final class Layout {
    public static short hudWidth = 218;
    public static short centerY = 320;
    public static int mapHeight = 640;
    public static short mapWidth = 560;
}
