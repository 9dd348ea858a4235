/*
 * Drives the game by key presses and compares the shown screen text, one screen as its lines
 * joined by bars. The tests run in name order and share one team: the points and levels won in the
 * second test are the 75 points and 15% progress the third test reads. The fourth test leaves a
 * battle and restarts. The fifth loads a team near full progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleFlowTest {

	/**
	 * Number keys arrive as their character codes, the keys the battle screen names as won, lost
	 * and leave.
	 */
	private static final int WON = '1', LOST = '3', LEAVE = '0';

	@Test
	public void aModeHelpAndLockedMaps() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("|Mode|Campaign|One map|Help|Select|Back|", Phone.screen());
		Phone.press(Phone.UP, Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Help|Campaign: your team|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.FIRE, Phone.RIGHT);
		// A new team unlocks 1 + 0 * 3 / 100 = 1 unit and one map, so the next unit is shown as
		// Locked and Select does nothing.
		assertEquals("|Choose unit|Soldier|Locked|Back|", Phone.waitFor("Soldier"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Choose unit|"));
		Thread.sleep(2500);
		Phone.press(Phone.LEFT);
		Phone.waitFor("Scout|Select");
		Thread.sleep(2500);
		Phone.press(Phone.FIRE);
		assertEquals("|Choose map|Day|Night|Desert|Select|Back|", Phone.screen());
		Phone.press(Phone.LEFT);
		// Moving left from the first map wraps to the last, which is still locked.
		assertEquals("|Choose map|Day|Night|Islands|Locked|Back|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.screen().startsWith("|Choose map|Day|Night|Islands|"));
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void bWonBattleAddsPointsProgressAndARecord() throws Exception {
		Phone.mainMenu();
		// Campaign, Scout, Desert at night, two units, hard.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals("|Quantity|1|Select|Back|", Phone.screen());
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals("|Difficulty|Normal|Hard|Select|Back|", Phone.screen());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("|Desert / Night|Scout 1|Quantity: 2|Hard|1: won  3: lost  0: leave|", Phone.screen());
		// In order: map 0, variant 1 (night), unit slot 0, level 1, quantity 2, team slot 0, hard,
		// new game, not one map, round 0.
		assertArrayEquals(new byte[]{0, 1, 0, 1, 2, 0, 1, 1, 0, 0}, Phone.start().getBattleArgs());

		// (map 1) * 2 units * 20 when hard = 40 points, 5 bonus a level; 45 / 5 = 9 progress.
		Phone.press(WON);
		assertEquals("|Units|Scout 1|45|OK|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals("|Results|Battle won!|40 points|5 bonus|New record!|OK|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals("|Team|Unit|Units (1)|Progress|Help|Select|Back|", Phone.screen());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("|Progress|Points|45|Progress|9%|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		// The ranking shows a map's three variant rows, map * 3 + variant; only Desert at night
		// holds the 45 just scored.
		assertEquals("|Ranking|Desert|Day|-|0|Night|Scout|45|One map|-|0|Back|", Phone.screen());
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.screen().startsWith("|Ranking|Forest|Day|-|0|"));
		Phone.press(Phone.SOFT_RIGHT);

		// The same battle on normal at level 2 scores 20 + 10, below the record of 45.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, WON, Phone.FIRE);
		// Level 2 gives a 2 * 5 bonus; 30 more points make 75 and 30 / 5 = 6 more progress, 15 in
		// all, as the next test expects.
		assertEquals("|Results|Battle won!|20 points|10 bonus|OK|", Phone.screen());
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void cLostBattleGivesNothing() throws Exception {
		Phone.mainMenu();
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, LOST);
		// A lost battle earns no points, bonus or record.
		assertEquals("|Units|Scout 3|0|OK|", Phone.screen());
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("|Progress|Points|75|Progress|15%|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void dLeftBattleIsContinuedAfterARestart() throws Exception {
		Phone.mainMenu();
		// One map: one entry, no image, quantity 1-2.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals("|Choose map|Single battle|Desert|Select|Back|", Phone.screen());
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
		assertEquals("|Quantity|1|Select|Back|", Phone.screen());
		Phone.press(Phone.LEFT, Phone.FIRE, Phone.FIRE);
		String battle = "|Desert / One map|Scout 3|Quantity: 2|Normal|1: won  3: lost  0: leave|";
		assertEquals(battle, Phone.screen());
		// Leaving stores the battle's arguments, so the main menu gains Continue, which plays the
		// same battle again.
		Phone.press(LEAVE);
		assertEquals("|Continue|New game|Ranking|Options|Help|Info|Select|Exit|", Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals(battle, Phone.screen());
		Phone.press(LEAVE, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		// The saved battle outlives a restart because it is kept in a record store.
		Phone.restart();
		assertTrue(Phone.screen().startsWith("|Continue|New game|"));
		Phone.press(Phone.FIRE);
		assertEquals(battle, Phone.screen());
		// A battle that ends deletes the saved one, so Continue is gone from the main menu.
		Phone.press(LOST, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertTrue(Phone.screen().startsWith("|New game|"));
	}

	@Test
	public void eProgressReaching100ShowsTheClosingScreenAndUnlocksAll() throws Exception {
		// With progress 95, 1 + 285 / 100 = 3 maps are open.
		Phone.menu(Phone.mainMenu()).loadTeam(Phone.team(0, 95));
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT);
		assertEquals("|Choose map|Day|Night|Forest|Select|Back|", Phone.screen());
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.screen().startsWith("|Choose map|Day|Night|Mountains|Select|"));
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, WON, Phone.FIRE, Phone.FIRE);
		assertEquals("|Results|Well done! Your team|has reached 100%.|OK|", Phone.screen());
		Phone.press(Phone.FIRE);
		// 35 points add 35 / 5 = 7 progress, held at 100, and 1 + 100 * 3 / 100 = 4 unlocks every
		// unit.
		assertEquals("|Progress|Points|35|Progress|100%|Back|", Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("|Team|Unit|Units (4)|Progress|Help|Select|Back|", Phone.screen());
	}
}
