/*
 * Plays through the team screens in English: a new team's menu, choosing a unit, buying upgrades
 * and colours, reordering units, and keeping it all over a restart. Methods run in name order and
 * build on each other: b loads a team with 300 points and progress 40, c reorders the two units
 * that unlocks, and d checks what the earlier ones left. points and pixel read what the text alone
 * does not show: the saved team bytes and one pixel of a real paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamTest {

	/**
	 * Two units, as the progress of 40 loaded in b gives.
	 */
	private static final String TEAM_MENU = "|Team|Unit|Units (2)|Progress|Help|Select|Back|";

	@Test
	public void aNewTeamHasOneUnitAndNoProgress() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("|Team|Unit|Units (1)|Progress|Help|Select|Back|", Phone.screen());
		// UP wraps from the first entry to the last, Help.
		Phone.press(Phone.UP, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Help|Unit: look at your units,"));
		Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals("|Progress|Points|0|Progress|0%|Back|", Phone.screen());
		// Choose unit: the second unit is locked and cannot be taken.
		Phone.press(Phone.SOFT_RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("|Choose unit|Scout|Select|Back|", Phone.screen());
		Phone.press(Phone.RIGHT);
		// A locked unit shows Locked where Select was, and neither FIRE nor the left soft key
		// takes it, so the screen stays on Soldier.
		assertEquals("|Choose unit|Soldier|Locked|Back|", Phone.waitFor("Soldier"));
		Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
		assertTrue(Phone.screen().startsWith("|Choose unit|Soldier|"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|Unit|Upgrades|Choose unit|Selected unit:|Scout|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void bChosenUnitBuysUpgradesAndColours() throws Exception {
		Phone.menu(Phone.mainMenu()).loadTeam(Phone.team(300, 40));
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(TEAM_MENU, Phone.screen());
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT);
		Phone.waitFor("Soldier");
		Thread.sleep(2500);
		// Progress 40 has unlocked Soldier, so FIRE now selects it.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Unit|Upgrades|Choose unit|Selected unit:|Soldier|"));

		// Armour costs 150 for this unit: bought, the popup closes by itself, then it is owned.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen(), Phone.screen().startsWith("|Upgrades|ARMOUR|Thicker|armour|keeps|the|unit|alive|longer.|Cost: 150 points|Buy|Back|"));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.screen().endsWith("|Bought!|Buy|Back|"));
		assertEquals("|Upgrades|ARMOUR|Thicker|armour|keeps|the|unit|alive|longer.|Back|", Phone.waitFor("longer.|Back|"));
		// Once owned, the screen no longer offers Buy, so this press spends nothing: 300 − 150
		// still leaves 150.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(150, points());

		// Speed costs 225: too few points, nothing changes.
		Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
		assertTrue(Phone.screen(), Phone.screen().endsWith("|Not enough points|Buy|Back|"));
		Phone.waitFor("Cost: 225 points|Buy|Back|");
		assertEquals(150, points());

		// Colours: the second row cycles from its colour 3 to 4, the swatch follows, and buying keeps it.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		assertEquals(0x3CA03C, pixel(135, 90));
		Phone.press(Phone.FIRE);
		assertEquals(0x3C64C8, pixel(135, 90));
		Phone.press(Phone.SOFT_LEFT);
		byte[] team = Phone.menu(Phone.start()).getTeamData();
		// Colours cost 75 here: 150 − 75 = 75. The type 1 block starts at byte 19, so byte 24 is
		// its second colour, now 4, and byte 27 reads 1 once colours are bought.
		assertEquals(75, points());
		assertEquals(4, team[10 + 9 + 5]);
		assertEquals(1, team[10 + 9 + 8]);
		Phone.waitFor("Flag|Back|");
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void cUnitsAreReorderedAsTheSwapScreenShows() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("|Units|Scout 1|Soldier 1|Order|Back|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals("|Swap units|Scout|Soldier|Swap|Back|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals("|Swap units|Soldier|Scout|Swap|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("|Units|Soldier 1|Scout 1|Order|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(TEAM_MENU, Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void dTeamIsKeptOverARestart() throws Exception {
		Phone.mainMenu();
		// Back and OK quit, which saves the team, before the restart.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.restart();
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(TEAM_MENU, Phone.screen());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("|Units|Soldier 1|Scout 1|Order|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("|Progress|Points|75|Progress|40%|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.FIRE, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Upgrades|ARMOUR|Thicker|armour|keeps|the|unit|alive|longer.|Back|"));
	}

	private static int points() throws Exception {
		byte[] team = Phone.menu(Phone.start()).getTeamData();
		// Rebuilds the big-endian int that Phone.team writes with writeInt; masking with 255 keeps
		// the lower bytes' sign from spreading, so bytes 0, 0, 0, −106 give 150.
		return (team[0] << 24) | ((team[1] & 255) << 16) | ((team[2] & 255) << 8) | (team[3] & 255);
	}

	/** RGB at x, y of one paint of the shown canvas. */
	private static int pixel(int x, int y) throws Exception {
		// 176 by 220 pixels; getRGB returns ARGB, so the mask drops the alpha.
		Image frame = Image.createImage(176, 220);
		Phone.paint(frame.getGraphics());
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
