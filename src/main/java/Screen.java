import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by the ScreenHost, which forwards paints and keys to it.
 */
public interface Screen {

	void paint(Graphics g);

	/** Soft keys arrive as 121 (left) and 122 (right) with isNumpad set. */
	void handleKey(int keyCode, boolean isNumpad);

	void start();

	void stop();
}
