import static org.junit.Assert.*;
import org.junit.Test;
public class ScratchTest {
	@Test public void run() throws Exception {
		GameMidlet m = Phone.start();
		Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
		System.out.println("SCREEN " + Phone.waitFor("Rangliste"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Thread.sleep(500);
		GameMidlet m2 = new GameMidlet();
		System.out.println("access " + org.microemu.MIDletBridge.getMIDletAccess(m2));
		org.microemu.MIDletBridge.getMIDletAccess(m2).startApp();
		Thread.sleep(500);
		System.out.println("cur " + org.microemu.MIDletBridge.getCurrentMIDlet() + " " + org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		System.out.println("SCREEN " + Phone.screen());
	}
}
