/*
 * Stand-in for the gameplay, which this project does not hold: it shows the values the battle
 * was started with; key 1 ends it won, key 3 lost, and key 0 leaves it to be continued later.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameplayScreen implements Screen {

	private GameMidlet midlet;
	private MainCanvas host;
	private byte[] args;

	public GameplayScreen(GameMidlet midlet, MainCanvas host, byte[] args) {
		this.midlet = midlet;
		this.host = host;
		this.args = args;
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, host.getWidth(), host.getHeight());
		g.setColor(16777215);
		g.setFont(Resources.font);
		String[] lines = {
				Resources.getMapName(args[0]) + " / " + Resources.getVariantName(args[1]),
				Resources.getString(23 + args[2]) + " " + args[3],
				Resources.getString(28) + ": " + args[4],
				Resources.getString(args[6] == 1 ? 14 : 13),
				"1: won  3: lost  0: leave"
		};
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 4, 20 + i * 20, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void handleKey(int keyCode, boolean isNumpad) {
		if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3) {
			midlet.endBattle(keyCode == Canvas.KEY_NUM1);
		} else if (keyCode == Canvas.KEY_NUM0) {
			midlet.leaveBattle();
		}
	}

	public void start() {
		host.setSoftKeyLabel(null, true);
		host.setSoftKeyLabel(null, false);
	}

	public void stop() {
	}
}
