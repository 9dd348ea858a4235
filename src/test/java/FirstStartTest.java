import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FirstStartTest {

	@Test
	public void languageListSplashMainMenuAndLaterStart() throws Exception {
		Phone.start();
		assertEquals("|English|Deutsch|Français|Italiano|Español|Select|Exit|", Phone.screen());
		Phone.press(Phone.UP);
		assertTrue(Phone.screen().endsWith("|Elegir|Salir|"));
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertTrue(Phone.screen().endsWith("|Wählen|Ende|"));

		// Back on the language list quits; the next start asks again.
		Phone.press(Phone.SOFT_RIGHT);
		Thread.sleep(300);
		assertFalse(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof MainCanvas);
		Phone.restart();
		assertTrue(Phone.screen().startsWith("|English|"));

		// Deutsch: the splash shows no menu for about nine seconds, then the main menu grows in.
		long chosen = System.currentTimeMillis();
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertFalse(Phone.screen().contains("Neues Spiel"));
		Thread.sleep(3500);
		assertFalse(Phone.screen().contains("Neues Spiel"));
		assertEquals("|Neues Spiel|Rangliste|Optionen|Hilfe|Info|Wählen|Ende|", Phone.waitFor("Neues Spiel"));
		assertTrue(System.currentTimeMillis() - chosen >= 9000);

		// A later start opens the main menu in the saved language at once.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.restart();
		assertEquals("|Neues Spiel|Rangliste|Optionen|Hilfe|Info|Wählen|Ende|", Phone.screen());
	}
}
