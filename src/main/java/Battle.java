import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One unit as the menus show it: unit slot 0-3 at a screen position, turning through 16 frames
 * of its image strip (32-pixel cells), with eight properties: upgrade flags 0-3 and colour
 * values 4-7 (palette values 0-7), drawn as four colour bands over the image.
 */
public class Battle {

	private Image image;
	private int unit;
	private int x;
	private int y;
	private byte frame;
	private byte[] properties = new byte[8];

	/** The menus' preview belongs to no team and is not played. */
	public Battle(GameMidlet midlet, Team team, boolean playing, int width, int height) {
	}

	/**
	 * Shows unit slot centred on x, y, with no upgrades and the unit's own colours; with
	 * resetFrame it faces the way mode gives, else it keeps its frame.
	 */
	public final void setup(int slot, int x, int y, int level, byte mode, boolean mirrored, int round, boolean resetFrame) {
		unit = slot;
		this.x = x;
		this.y = y;
		image = Resources.loadImage("/unit" + slot + ".png");
		for (int i = 0; i < 4; i++) {
			properties[i] = 0;
			properties[4 + i] = (byte) ((slot + i + 1) % 8);
		}
		if (resetFrame) {
			setMode(mode);
		}
	}

	/** Mode 0-3 turns the unit to face front, right, back or left. */
	public final void setMode(byte mode) {
		frame = (byte) (mode * 4);
	}

	public final void animate() {
		frame = (byte) ((frame + 1) % 16);
	}

	public final byte getFrame() {
		return frame;
	}

	/** Draws the unit's 32-pixel cell with its bottom centre at x + dx, y + dy; leaves the clip on it. */
	public final void draw(Graphics g, Renderer renderer, int dx, int dy, boolean mirrored, int offsetX, int offsetY, boolean colored) {
		int color = g.getColor();
		int left = x + dx - 16;
		int top = y + dy - 32;
		g.setClip(left, top, 32, 32);
		renderer.drawImage(image, left - frame * 32, top, Graphics.LEFT | Graphics.TOP, 0);
		// The bands narrow as the unit turns side-on (frames 4 and 12) and widen again.
		int width = 8 + Math.abs(frame % 8 - 4) * 5;
		for (int i = 0; i < 4; i++) {
			g.setColor(Resources.toColor(properties[4 + i]));
			g.fillRect(x + dx - width / 2, top + 4 + i * 6, width, 5);
		}
		g.setColor(color);
	}

	public final int getUnitIndex() {
		return unit;
	}

	/** Each of the four units is its own type. */
	public final int getUnitType() {
		return unit;
	}

	public final String getName() {
		return Resources.getString(23 + unit);
	}

	public final byte getColorValue(short property) {
		return properties[property];
	}

	public final byte getProperty(int property) {
		return properties[property];
	}

	public final void setProperty(int property, int value) {
		properties[property] = (byte) value;
	}

	public final byte[] getUnitConfig() {
		return properties;
	}
}
