/*
 * Tests Team directly, without the emulator: how upgrade bytes are applied and kept through
 * getData and setData, what upgrades cost, and what progress unlocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeamRulesTest {

	@Test
	public void aNewFlagIsThatUpgradeElseTheColoursAreBought() {
		Team team = new Team(null, null, 0);
		team.applyUpgrade(2, new byte[]{0, 1, 0, 0, 5, 5, 5, 5});
		assertTrue(team.isUpgradeOwned(2, 1));
		assertFalse(team.isUpgradeOwned(2, 0));
		assertFalse(team.isUpgradeOwned(2, 4));
		assertFalse(team.isUpgradeOwned(1, 1));
		// The same flag bytes a second time bring nothing new, so the colours are bought and
		// upgrade 4 of type 2 counts as owned.
		team.applyUpgrade(2, new byte[]{0, 1, 0, 0, 7, 6, 5, 4});
		assertTrue(team.isUpgradeOwned(2, 4));
		// A later flag purchase keeps the bought colours.
		team.applyUpgrade(2, new byte[]{1, 1, 0, 0, 0, 0, 0, 0});
		Team copy = new Team(null, null, 0);
		copy.setData(team.getData());
		assertArrayEquals(team.getData(), copy.getData());
		assertTrue(copy.isUpgradeOwned(2, 0));
		// Ten header bytes as Phone.team writes them, then 9 bytes per unit type, so type 2 starts
		// at 28 and its colours are bytes 32 to 35.
		assertArrayEquals(new byte[]{7, 6, 5, 4}, java.util.Arrays.copyOfRange(copy.getData(), 10 + 18 + 4, 10 + 18 + 8));
	}

	@Test
	public void costsRiseWithTheUnitType() {
		Team team = new Team(null, null, 0);
		assertEquals(100, team.getUpgradeCost(0, 0));
		assertEquals(375, team.getUpgradeCost(1, 3));
		assertEquals(125, team.getUpgradeCost(3, 4));
	}

	@Test
	public void progressUnlocksMapsAndUnits() throws Exception {
		Team team = new Team(null, null, 0);
		assertEquals(1, team.getUnlockedMaps());
		// Progress 33 still gives one slot while 34 unlocks a second map and unit, so the step
		// lies between them.
		team.setData(Phone.team(0, 33));
		assertEquals(1, team.getSlotCount());
		team.setData(Phone.team(0, 34));
		assertEquals(2, team.getUnlockedMaps());
		assertEquals(2, team.getUnitCount());
		team.setData(Phone.team(0, 100));
		assertEquals(4, team.getSlotCount());
		assertEquals(4, team.getUnitCount());
	}
}
