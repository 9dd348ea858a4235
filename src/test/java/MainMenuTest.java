/*
 * Drives the main menu in English through Phone: each entry opens its screen and Back returns,
 * help texts scroll down and back, and Back on the menu asks before quitting. Methods run in name
 * order on the single MIDlet Phone starts once, so the test that quits is named to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	@Test
	public void entriesOpenTheirScreensAndBackReturns() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.FIRE);
		assertEquals("|New game|Battle|Team|Select|Back|", Phone.screen());
		// Back puts the cursor on the top entry again, so one DOWN reaches Ranking and two reach
		// Options.
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Ranking|Desert|Day|-|0|Night|-|0|One map|-|0|Back|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Options|Sound|Reset team|Delete saved battle|"));
		// UP from the top entry wraps to the last one, Info.
		Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Info|Game version 1.0.0|"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|New game|"));
	}

	@Test
	public void helpTextsScrollAndGoBack() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("|Help|How to play|Controls|Select|Back|", Phone.screen());
		Phone.press(Phone.FIRE);
		String top = Phone.screen();
		assertTrue(top.startsWith("|Help|Lead your team through|"));
		Phone.press(Phone.DOWN);
		String scrolled = Phone.screen();
		assertFalse(scrolled.contains("Lead your team through"));
		Phone.press(Phone.UP);
		// Scrolling up after one step down must redraw exactly the first view.
		assertEquals(top, Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Controls|Up / Down: choose|Left / Right: change|"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|Help|How to play|"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|New game|"));
	}

	@Test
	public void zBackAsksBeforeQuitting() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("|Exit|Do you really want to quit|the game?|OK|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|New game|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		// Display changes land on the emulator's thread, so the check waits before asserting that
		// no MainCanvas is shown any more.
		Thread.sleep(300);
		assertFalse(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof MainCanvas);
	}
}
