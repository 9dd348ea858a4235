import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player's team: points, progress 0-100 and what it unlocks (maps and unit slots), each
 * unit's level, owned upgrades and colours, the order of the team's units, and the last
 * battle's map, variant and result. Kept as bytes through getData and setData.
 */
public class Team {

	/** Cost of upgrades 0-3 and of the colours for unit type 0; type t pays (t + 2) / 2 times as much. */
	private static final int[] COSTS = {100, 150, 200, 250, 50};

	private GameMidlet midlet;
	private MenuScreen menu;
	private int points;
	private int progress;
	/** Maps and unit slots unlocked, 1-4, following progress. */
	private int unlocked;
	private byte selectedSlot;
	private byte[] levels = {1, 1, 1, 1};
	/** Per unit type: upgrade flags 0-3 and colour values 4-7, as Battle.getUnitConfig gives them. */
	private byte[][] configs = new byte[4][8];
	private boolean[] colorsOwned = new boolean[4];
	/** The team's units in battle order. */
	private byte[] order = {0};
	/** The unit marked on the units and swap screens, an index into order. */
	private int selection;
	private byte mapIndex;
	private byte mapVariant;
	private int[] resultPoints = new int[4];
	private int[] resultBonus = new int[4];
	private boolean[] resultRecord = new boolean[4];
	private int resultSlot = -1;
	private String[] names = new String[4];

	/** A new team: one unit and one map, no points. */
	public Team(GameMidlet midlet, MenuScreen menu, int profile) {
		this.midlet = midlet;
		this.menu = menu;
		refresh();
	}

	/** Loads the units' names in the current language. */
	public final void loadUnits() {
		for (int i = 0; i < names.length; i++) {
			names[i] = Resources.getString(23 + i);
		}
	}

	/** Unlocks follow progress; newly unlocked units join the end of the team. */
	public final void refresh() {
		unlocked = 1 + progress * 3 / 100;
		if (order.length < unlocked) {
			byte[] grown = new byte[unlocked];
			System.arraycopy(order, 0, grown, 0, order.length);
			for (int i = order.length; i < unlocked; i++) {
				grown[i] = (byte) i;
			}
			order = grown;
		}
	}

	public final void release() {
		midlet = null;
		menu = null;
		names = null;
	}

	public final byte[] getData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(points);
			out.writeByte(progress);
			out.writeByte(selectedSlot);
			out.write(levels);
			for (int i = 0; i < 4; i++) {
				out.write(configs[i]);
				out.writeBoolean(colorsOwned[i]);
			}
			out.writeByte(order.length);
			out.write(order);
			out.writeByte(mapIndex);
			out.writeByte(mapVariant);
		} catch (Exception ignored) {
		}
		return bytes.toByteArray();
	}

	public final void setData(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			points = in.readInt();
			progress = in.readByte();
			selectedSlot = in.readByte();
			in.readFully(levels);
			for (int i = 0; i < 4; i++) {
				in.readFully(configs[i]);
				colorsOwned[i] = in.readBoolean();
			}
			order = new byte[in.readByte()];
			in.readFully(order);
			mapIndex = in.readByte();
			mapVariant = in.readByte();
		} catch (Exception ignored) {
		}
		selection = 0;
		refresh();
	}

	public final int getPoints() {
		return points;
	}

	public final void setPoints(int points) {
		this.points = points;
	}

	public final int getProgress() {
		return progress;
	}

	public final byte getUnlockedMaps() {
		return (byte) unlocked;
	}

	public final int getSlotCount() {
		return unlocked;
	}

	public final byte getSelectedSlot() {
		return selectedSlot;
	}

	public final void selectSlot(byte slot) {
		selectedSlot = slot;
	}

	public final byte getUnitLevel(int slot) {
		return levels[slot];
	}

	public final byte getMapIndex() {
		return mapIndex;
	}

	public final byte getMapVariant() {
		return mapVariant;
	}

	// ============================================================
	//  Upgrades
	// ============================================================

	public final String getUpgradeName(int upgrade) {
		return Resources.getString(62 + upgrade);
	}

	public final String[] getUpgradeDescription(int type, int upgrade) {
		return Resources.splitWords(Resources.getString(71 + upgrade));
	}

	public final int getUpgradeCost(int type, int upgrade) {
		return COSTS[upgrade] * (type + 2) / 2;
	}

	/** Upgrades 0-3 by their flags; upgrade 4 once colours were bought. */
	public final boolean isUpgradeOwned(int type, int upgrade) {
		return upgrade < 4 ? configs[type][upgrade] == 1 : colorsOwned[type];
	}

	/**
	 * Takes a purchase from the preview's config: a flag the type did not own is that upgrade;
	 * with no new flag the colours were bought, and config's colour values are kept.
	 */
	public final void applyUpgrade(int type, byte[] config) {
		boolean newFlag = false;
		for (int i = 0; i < 4; i++) {
			if (config[i] == 1 && configs[type][i] == 0) {
				configs[type][i] = 1;
				newFlag = true;
			}
		}
		if (!newFlag) {
			System.arraycopy(config, 4, configs[type], 4, 4);
			colorsOwned[type] = true;
		}
	}

	// ============================================================
	//  The team's units, screens 12-14
	// ============================================================

	public final int getUnitCount() {
		return order.length;
	}

	public final void moveSelection(boolean left) {
		selection = (selection + (left ? order.length - 1 : 1)) % order.length;
	}

	/** Swaps the marked unit with the one after it; the mark moves with the unit. */
	public final void applySwap() {
		int next = (selection + 1) % order.length;
		byte unit = order[selection];
		order[selection] = order[next];
		order[next] = unit;
		selection = next;
	}

	/**
	 * One row a unit, name and level; the marked row has the arrow, or with result the unit that
	 * fought, with the points it won.
	 */
	public final void drawUnits(Graphics g, Renderer renderer, boolean result, int x, int rowHeight) {
		for (int i = 0; i < order.length; i++) {
			int y = 50 + i * (rowHeight + 4);
			boolean marked = result ? order[i] == resultSlot : i == selection;
			if (marked) {
				renderer.drawImage(menu.getArrowImage(), x + 8, y, Graphics.LEFT | Graphics.TOP, 0);
			}
			g.setColor(15451397);
			g.drawString(names[order[i]] + " " + levels[order[i]], x + 24, y, Graphics.LEFT | Graphics.TOP);
			if (result && marked) {
				g.drawString(Integer.toString(resultPoints[resultSlot] + resultBonus[resultSlot]), x + 148, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	/** The team's order with the marked unit and the one it swaps with highlighted. */
	public final void drawSwap(Graphics g, int x) {
		int next = (selection + 1) % order.length;
		for (int i = 0; i < order.length; i++) {
			int y = 50 + i * 20;
			if (i == selection || i == next) {
				g.setColor(0);
				g.fillRoundRect(x + 20, y - 2, 116, 19, 3, 3);
			}
			g.setColor(15451397);
			g.drawString(names[order[i]], x + 78, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// ============================================================
	//  Battle results
	// ============================================================

	/**
	 * Works out the result of the battle the midlet last played with unit slot: a won battle
	 * earns (map + 1) * quantity * 10 points, twice that when hard, and a bonus of 5 per level
	 * of the unit; it is a record when the total beats the ranking of its map and variant.
	 */
	public final void prepareResult(int slot, boolean won) {
		byte[] args = midlet.getBattleArgs();
		mapIndex = args[0];
		mapVariant = args[1];
		resultSlot = slot;
		resultPoints[slot] = won ? (args[0] + 1) * args[4] * (args[6] == 1 ? 20 : 10) : 0;
		resultBonus[slot] = won ? levels[slot] * 5 : 0;
		resultRecord[slot] = won && resultPoints[slot] + resultBonus[slot]
				> Integer.parseInt(midlet.getRankingRow(mapIndex, mapVariant)[0]);
	}

	public final int getResultPoints(int slot) {
		return resultPoints[slot];
	}

	public final int getResultBonus(int slot) {
		return resultBonus[slot];
	}

	public final boolean isResultRecord(int slot) {
		return resultRecord[slot];
	}

	/**
	 * Adds the result to the team: the points, a fifth of them as progress (at most 100), a
	 * level for the unit, and a record into the ranking.
	 */
	public final void applyResult(int slot) {
		int total = resultPoints[slot] + resultBonus[slot];
		points += total;
		progress = Math.min(100, progress + total / 5);
		if (levels[slot] < 9) {
			levels[slot]++;
		}
		if (resultRecord[slot]) {
			midlet.setRankingRow(mapIndex, mapVariant, total, names[slot]);
		}
		refresh();
	}
}
