/*
 * Checks the options screen: the sound switch and the music player it controls, resetting the
 * saved team, and deleting a saved battle, each also across a restart on the record stores the
 * last run left. Methods run in name order, a to c, on one MIDlet; each ends by quitting or on the
 * main menu, which the next one starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

	@Test
	public void aSoundTogglesTheMusicAndIsKept() throws Exception {
		GameMidlet midlet = Phone.mainMenu();
		// A non-null player means sound starts on.
		assertNotNull(player(midlet));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("|Options|Sound|Reset team|Delete saved battle|Select|Back|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertFalse(midlet.isSoundOn());
		assertNull(player(midlet));
		Phone.press(Phone.FIRE);
		assertTrue(midlet.isSoundOn());
		assertNotNull(player(midlet));
		// The third FIRE turns sound off again, then Back, Back and OK quit, so the restart reads
		// the saved setting.
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		midlet = Phone.restart();
		assertFalse(midlet.isSoundOn());
		assertNull(player(midlet));
	}

	@Test
	public void bResetTeamStartsAFreshOne() throws Exception {
		Phone.menu(Phone.start()).loadTeam(Phone.team(500, 40));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("|Options|Reset the team?|Points and upgrades|will be lost.|Select|Back|", Phone.screen());
		// Two Backs leave the question unanswered; Team lists two units because the loaded
		// progress of 40 unlocks the second.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Team|Unit|Units (2)|"));

		// Quitting saves the team; reset deletes it and the team screens show a new one.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.restart();
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("team"));
		// This time the last FIRE answers the question, which removes the team record store.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("team"));
		assertTrue(Phone.screen().startsWith("|Options|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Team|Unit|Units (1)|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void cDeleteSavedBattle() throws Exception {
		Phone.start();
		// The seven FIRE presses accept each screen from the main menu into a battle, and '0'
		// equals Canvas.KEY_NUM0, which GameplayScreen takes as leaving the battle to be
		// continued.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, '0');
		assertTrue(Phone.screen().startsWith("|Continue|"));
		// With Continue listed first, three DOWN presses reach Options; UP wraps to its last
		// entry.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("|Options|Delete the saved battle?|It can no longer|be continued.|Select|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.restart();
		assertTrue(Phone.screen().startsWith("|Continue|"));
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.FIRE);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("battle"));
		// The menu still lists Continue until the next start; it finds no battle and drops the entry.
		Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|New game|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.restart();
		assertTrue(Phone.screen().startsWith("|New game|"));
	}

	/**
	 * Reads GameMidlet's private player field by reflection, so the test can see whether a player
	 * exists.
	 */
	private static Object player(GameMidlet midlet) throws Exception {
		Field player = GameMidlet.class.getDeclaredField("player");
		player.setAccessible(true);
		return player.get(midlet);
	}
}
