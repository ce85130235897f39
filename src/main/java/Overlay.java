import com.app.platform.ui.Painter;

/**
 * The popup over a won battle (GameScreen.drawOverlay): one reward step at a time, its value or,
 * for a new skill, its label. frames counts the battle frames since the step began, which
 * GameScreen.isReady and isIdle read.
 */
public final class Overlay {
	public int value;
	public short[] label;
	public int frames;

	public void show(int value, short[] label) {
		this.value = value;
		this.label = label;
		frames = 0;
	}

	public void draw(Painter g) {
		GameHud.drawBox(g, 100, Layout.centerY - 30, 160, 60, 0);
		if (label != null) {
			GameHud.drawText(g, label, 180, Layout.centerY, 16777215, 3);
		} else {
			GameHud.drawNumber(g, value, 180, Layout.centerY, 3, 3);
		}
	}

	public void dispose() {
		label = null;
	}
}
