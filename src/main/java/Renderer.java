import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images into one paint call's Graphics, optionally mirrored.
 */
public class Renderer {

	private Graphics g;

	public Renderer(Graphics g) {
		this.g = g;
	}

	/** transform 1 mirrors the image left to right; 0 draws it as it is. */
	public final void drawImage(Image image, int x, int y, int anchor, int transform) {
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
