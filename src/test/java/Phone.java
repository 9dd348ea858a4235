import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet in MicroEmulator inside the test JVM (once a JVM, on empty memory record
 * stores), presses keys as a player would and reads the text the shown canvas draws.
 */
public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static GameMidlet midlet;

	public static GameMidlet start() {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
					"--propertiesjad", "game.jad", "GameMidlet"});
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Starts the MIDlet anew, as after a quit, on the record stores the last run left. */
	public static GameMidlet restart() throws Exception {
		midlet = new GameMidlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return midlet;
	}

	/** Display.setCurrent takes effect on the emulator's own thread, so this waits for it. */
	public static MainCanvas canvas() throws InterruptedException {
		for (int i = 0; i < 200 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof MainCanvas); i++) {
			Thread.sleep(50);
		}
		return (MainCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	public static void press(int... keys) throws Exception {
		Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		pressed.setAccessible(true);
		released.setAccessible(true);
		for (int key : keys) {
			MainCanvas shown = canvas();
			onEventThread(() -> {
				pressed.invoke(shown, key);
				return released.invoke(shown, key);
			});
		}
	}

	/** Paints the shown canvas into g. */
	public static void paint(Graphics g) throws Exception {
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		MainCanvas shown = canvas();
		onEventThread(() -> paint.invoke(shown, g));
	}

	/**
	 * Runs work on the emulator's event thread, where the phone sends keys and paints, and waits
	 * for it: a paint on another thread races the keys' changes, and Java2D fails now and then
	 * when two threads paint at once.
	 */
	private static void onEventThread(Callable<Object> work) throws Exception {
		FutureTask<Object> task = new FutureTask<Object>(work);
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(task);
		task.get(10, TimeUnit.SECONDS);
	}

	/** Starts the MIDlet, picks English on a first start and waits for the main menu. */
	public static GameMidlet mainMenu() throws Exception {
		GameMidlet midlet = start();
		if (screen().startsWith("|English|")) {
			press(SOFT_LEFT);
		}
		waitFor("|New game|");
		return midlet;
	}

	public static MenuScreen menu(GameMidlet midlet) throws Exception {
		Field menu = GameMidlet.class.getDeclaredField("menu");
		menu.setAccessible(true);
		return (MenuScreen) menu.get(midlet);
	}

	/** Team bytes as Team.getData writes them: points and progress, the rest as a new team has it. */
	public static byte[] team(int points, int progress) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(points);
		out.writeByte(progress);
		out.writeByte(0);
		out.write(new byte[]{1, 1, 1, 1});
		out.write(new byte[4 * 9]);
		out.write(new byte[]{1, 0, 0, 0});
		return bytes.toByteArray();
	}

	/** The texts one paint of the shown canvas draws, in order, joined by "|". */
	public static String screen() throws Exception {
		TextGraphics g = new TextGraphics();
		paint(g);
		return g.text.toString();
	}

	/** Waits up to fifteen seconds for the screen to show text, and fails if it does not. */
	public static String waitFor(String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		String shown = screen();
		while (shown.indexOf(text) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shown = screen();
		}
		if (shown.indexOf(text) < 0) {
			throw new AssertionError("no " + text + " in " + shown);
		}
		return shown;
	}

	/** Records drawString calls; the other drawing calls it takes do nothing. */
	static class TextGraphics extends Graphics {
		final StringBuilder text = new StringBuilder("|");
		private Font font = Font.getDefaultFont();

		public void drawString(String s, int x, int y, int anchor) { text.append(s).append('|'); }
		public void setFont(Font font) { this.font = font; }
		public Font getFont() { return font; }
		public void setClip(int x, int y, int w, int h) { }
		public void clipRect(int x, int y, int w, int h) { }
		public void setColor(int rgb) { }
		public int getColor() { return 0; }
		public void fillRect(int x, int y, int w, int h) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void drawImage(Image img, int x, int y, int anchor) { }
		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
	}
}
