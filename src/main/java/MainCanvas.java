import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/**
 * The host canvas: shows one Screen, sends it every key (the soft keys as 121 and 122) and draws
 * the soft key labels in the band under the screen's 182-pixel area. A held key is sent again on
 * keyRepeated until it is released or resetKeyState forgets it.
 */
public class MainCanvas extends FullCn implements ScreenHost {

	private Screen screen;
	private String leftLabel;
	private String rightLabel;
	private int heldSoftKey;
	private int heldKey;

	public final void setScreen(Screen screen) {
		this.screen = screen;
		repaint();
	}

	public final Screen getScreen() {
		return screen;
	}

	protected final void paint(Graphics g) {
		if (screen == null) {
			return;
		}
		screen.paint(g);
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 182, getWidth(), getHeight() - 182);
		g.setColor(16777215);
		g.setFont(Resources.font);
		if (leftLabel != null) {
			g.drawString(leftLabel, 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightLabel != null) {
			g.drawString(rightLabel, getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			heldSoftKey = keyCode;
		} else {
			heldKey = keyCode;
		}
		sendKey(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		if (keyCode == heldSoftKey || keyCode == heldKey) {
			sendKey(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == heldSoftKey) {
			heldSoftKey = 0;
		}
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	private void sendKey(int keyCode) {
		if (screen == null) {
			return;
		}
		if (keyCode == -6) {
			screen.handleKey(121, true);
		} else if (keyCode == -7) {
			screen.handleKey(122, true);
		} else {
			screen.handleKey(keyCode, false);
		}
	}

	public final void resetKeyState(boolean softKey) {
		if (softKey) {
			heldSoftKey = 0;
		} else {
			heldKey = 0;
		}
	}

	public final void setSoftKeyLabel(String label, boolean left) {
		if (left) {
			leftLabel = label;
		} else {
			rightLabel = label;
		}
	}
}
