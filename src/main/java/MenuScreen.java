/*
 * Runs every menu screen of the game as one state machine keyed by the byte field state. setState
 * switches screens, preparing titles, item lists and per-screen data; handleKey turns key presses
 * into state changes or into calls on the midlet, Team and Battle objects. A 100 ms timer drives
 * tick, which advances the splash sequence, grows the main panel, plays the unit slide animation
 * and clears popups. paint reads the fields the other two write, drawing the shared background,
 * title and items before per-state extras. Nothing reacts until start runs, and destroy saves the
 * team data and drops every reference.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles all menu screens with a switch-based renderer.
 */
public class MenuScreen implements Screen {

	// ============================================================
	//  Layout
	// ============================================================

	private short maxPanelHeight = 139;
	/**
	 * Target for the bottom bar slide: tick raises slideOffset by 3 per tick until it reaches this
	 * value, and drawBackground draws the bottom bar that many pixels higher.
	 */
	private short slideTarget = 0;
	/**
	 * Vertical step between item rows in drawItems, also used to place the highlight bar; set to
	 * 17 in the constructor.
	 */
	private byte rowHeight;
	private int panelWidth;
	private int highlightWidth;
	private int highlightHeight;
	/**
	 * Added only to the highlight bar in drawItems; with the value 2 it cancels that bar's -2, so
	 * the bar's top meets the text's top.
	 */
	private int highlightOffset;
	/**
	 * barHeight and barOffset size and shift the selection band of the language list drawn by
	 * drawMenuItems.
	 */
	private int barHeight;
	private int barOffset;
	/**
	 * Left edge of the centred panel, computed once in the constructor as (screen width - 156) /
	 * 2; a 176-pixel wide screen gives 10.
	 */
	private int panelMarginX;

	// ============================================================
	//  Menu item data
	// ============================================================

	/** Current visible menu items */
	private String[] items = null;
	/** Description words of the selected upgrade */
	private String[] descriptionWords = null;
	/** Wrapped text lines for the scrollable list screens */
	private String[] subItems = null;
	/** Three table rows shown in state 26 */
	private String[][] tableRows = null;

	// ============================================================
	//  Core references
	// ============================================================

	private GameMidlet midlet;
	private ScreenHost host;
	private Team team = null;
	/**
	 * Created by startTimer and cancelled then cleared by stopTimer, so a non-null value means
	 * ticks are running.
	 */
	private Timer timer;
	/**
	 * Unit preview drawn and animated on several screens; created once in the constructor and
	 * reconfigured with setup whenever the shown slot changes.
	 */
	private Battle battle = null;
	/**
	 * Rebuilt on every paint around the Graphics being drawn, so it only matches that paint call.
	 */
	private Renderer renderer = null;

	// ============================================================
	//  Text fields
	// ============================================================

	private String title = null;
	/**
	 * Message overlaid on the upgrade screen. While it is non-null, keys in state 16 are ignored,
	 * and tick clears it once stateTicks reaches 15.
	 */
	private String popupText = null;

	// ============================================================
	//  Images
	// ============================================================

	private Image brandImage;
	private Image backgroundImage;
	private Image logoImage;
	private Image modsImage;
	private Image arrowImage;
	private Image menuBarTopImage;
	private Image menuBarBottomImage;
	/**
	 * Preview of the chosen map, loaded from /map<index>_<variant>.png. The old image is always
	 * dropped and gc requested before a new one is loaded, so two previews are never held at once.
	 */
	private Image mapImage;

	// ============================================================
	//  Numeric state fields
	// ============================================================

	private int panelHeight;
	private int slideOffset;
	/**
	 * Current screen id; only setState assigns it, and only after the new screen's data is ready.
	 */
	private byte state;
	/** Selected item index within the current items[] array */
	private byte selected;
	/**
	 * Ticks since the last setState, or since a purchase attempt on the upgrade screen; drives the
	 * splash delays and the popup timeout.
	 */
	private byte stateTicks;
	/** Team slot selected (0-3) in the team formation UI */
	private byte slot;
	/** Phase of team-formation animation: 0-3 */
	private byte phase;
	/** Animation pixel offset */
	private byte animOffset;
	/**
	 * Direction of the slot slide, -1 or 1, taken from the key pressed; it also picks the frame
	 * that ends phase 1 and the sign of animOffset.
	 */
	private byte animDir;
	/** Battle quantity */
	private byte quantity;
	/** Selected map index (0-3) */
	private byte mapIndex;
	/** Selected map variant */
	private byte mapVariant;
	/** Pending index for states 14 and 18 */
	private byte pendingIndex;
	/** Row of the colour picker on the upgrade screen (0-3) */
	private byte colorRow;
	/** Number of unlocked maps, read from the team in setState(5) */
	private byte unlockedMaps;

	// ============================================================
	//  Boolean flags
	// ============================================================

	private boolean active;
	/**
	 * Passed in by openUnitScreen; decides whether confirming state 14 goes to result screen 18 or
	 * straight back to 10.
	 */
	private boolean canUpgrade;
	/**
	 * Set when the second entry of state 5 is chosen, or in state 13 when the variant name equals
	 * string 12. It cuts the map list to one entry, hides the map image and limits quantity to
	 * 1-2.
	 */
	private boolean singleMap;
	/**
	 * Holds team.isUpgradeOwned for the current unit type and upgrade; a purchase is tried, and
	 * its soft key shown, only while this is false.
	 */
	private boolean upgradeOwned;
	/**
	 * Decides whether the main menu lists string 1 as its first entry.
	 */
	private boolean hasSave;
	/**
	 * Raised by handleKey around the colour property change, so a paint arriving meanwhile returns
	 * without drawing.
	 */
	private boolean busy;

	// ============================================================
	//  Constructor
	// ============================================================

	/**
	 * @param midlet        parent MIDlet
	 * @param host          screen-stack host
	 * @param hasSave       whether a saved game exists
	 * @param startOnTeam   if true, start at the initial selection screen instead of the main menu
	 */
	public MenuScreen(GameMidlet midlet, ScreenHost host, boolean hasSave, boolean startOnTeam) {
		this.hasSave = hasSave;
		this.midlet = midlet;
		this.host = host;

		rowHeight = 17;
		panelWidth = 156;
		highlightWidth = 116;
		highlightHeight = 19;
		highlightOffset = 2;
		barHeight = 18;
		barOffset = 2;
		// Example: with a 176-pixel wide host, (176 - 156) / 2 = 10.
		panelMarginX = (getScreenWidth() - panelWidth) / 2;

		// The language list in state 31 is drawn without the panel, so its height starts at 0; the
		// main menu instead starts full height, so its items are shown and usable at once.
		if (startOnTeam) {
			panelHeight = 0;
			setState((byte) 31);
		} else {
			panelHeight = maxPanelHeight;
			setState((byte) 3);
		}

		brandImage = Resources.loadImage("/brand.png");
		backgroundImage = Resources.loadImage("/bg.png");
		logoImage = Resources.loadImage("/logo.png");
		modsImage = Resources.loadImage("/mods.png");
		arrowImage = Resources.loadImage("/rightArrow.png");
		menuBarTopImage = Resources.loadImage("/menuBarTop.png");
		menuBarBottomImage = Resources.loadImage("/menuBarBottom.png");

		// A Team is built only when the midlet reports an active slot; otherwise team stays null
		// until createTeam runs after a language is chosen in state 31.
		if (this.midlet.getActiveSlot() != -1) {
			team = new Team(this.midlet, this, this.midlet.getProfileIndex());
			team.loadUnits();
			team.refresh();
		}

		busy = false;
		// The preview Battle is sized to the host screen and kept for the whole life of this
		// screen.
		battle = new Battle(this.midlet, null, false, getScreenWidth(), getScreenHeight());
	}

	// ============================================================
	//  Called by other screens
	// ============================================================

	public final void openMainMenu(boolean hasSave) {
		// hasSave must be set before setState, because getItemsForState builds the main menu list
		// from it; full panel height makes the list appear without the grow animation.
		this.hasSave = hasSave;
		panelHeight = maxPanelHeight;
		setState((byte) 3);
	}

	/**
	 * Needs a team, which exists only after the constructor found an active slot or createTeam
	 * ran.
	 */
	public final void loadTeam(byte[] data) {
		team.setData(data);
	}

	/**
	 * pendingIndex and canUpgrade must be set before setState(14), which passes both to
	 * team.prepareResult.
	 */
	public final void openUnitScreen(byte index, boolean canUpgrade) {
		this.canUpgrade = canUpgrade;
		pendingIndex = index;
		hasSave = false;
		setState((byte) 14);
	}

	public final Image getArrowImage() {
		return arrowImage;
	}

	/**
	 * The timer is stopped and pending repaints flushed before fields are cleared, so no tick or
	 * paint runs against cleared references.
	 */
	public final void destroy() {
		stopTimer();
		flushRepaints();
		active = false;
		timer = null;
		items = null;
		descriptionWords = null;
		backgroundImage = null;
		brandImage = null;
		menuBarTopImage = null;
		menuBarBottomImage = null;
		logoImage = null;
		modsImage = null;
		title = null;
		popupText = null;
		subItems = null;
		battle = null;
		renderer = null;
		arrowImage = null;
		// Team data is saved through the midlet before the team is released, and before midlet
		// itself is cleared below.
		if (team != null) {
			midlet.saveTeamData(team.getData());
			team.release();
			team = null;
		}
		midlet = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Needs a team; before an active slot exists or createTeam has run, team is null.
	 */
	public final byte[] getTeamData() {
		return team.getData();
	}

	// ============================================================
	//  Rendering
	// ============================================================

	public final void paint(Graphics g) {
		// busy is set while handleKey changes a battle colour property; painting is skipped for
		// that short window.
		if (busy) {
			return;
		}
		try {
			g.setClip(0, 0, 176, 182);
			// The language list uses its own white layout and skips the panel, title and soft key
			// logic below.
			if (state == 31) {
				drawMenuItems(g);
				return;
			}
			// A new Renderer wraps this frame's Graphics, so per-state code below draws images
			// through the current target.
			renderer = new Renderer(g);
			drawBackground(g, renderer);
			g.setFont(Resources.font);
			drawTitle(g, 30);

			// The item list top depends on the screen: 123 in the unit menu leaves room for the
			// preview, 70 on the map screen sits under the map name, and the main menu shows items
			// only once the panel has finished growing.
			switch (state) {
				case 11:
					drawItems(g, 123);
					break;
				case 20:
					break;
				case 3:
					if (panelHeight == maxPanelHeight) {
						drawItems(g, 57);
					}
					break;
				case 7:
					drawItems(g, 70);
					break;
				default:
					drawItems(g, 58);
					break;
			}

			// Soft keys
			updateSoftKeys(g);

			switch (state) {
				case 6:
				case 17:
					g.drawString(battle.getName(), getScreenWidth() >> 1, 135, Graphics.HCENTER | Graphics.TOP);
					// String 102 is drawn when the previewed unit index is not below the team's
					// slot count; updateSoftKeys hides the confirm key in the same case.
					if (battle.getUnitIndex() >= team.getSlotCount()) {
						g.drawString(Resources.getString(102), getScreenWidth() >> 1, 118, Graphics.HCENTER | Graphics.TOP);
					}
					// animOffset moves the preview sideways while a slot change slides it out and
					// back in.
					battle.draw(g, renderer, animOffset, 10, false, 0, 0, true);
					// Battle.draw may leave a narrower clip, so the full screen clip is restored
					// before the arrows are drawn.
					g.setClip(0, 0, getScreenWidth(), getScreenHeight());
					g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
					renderer.drawImage(arrowImage, panelMarginX + 5, 90, Graphics.LEFT | Graphics.TOP, 1);
					renderer.drawImage(arrowImage, getScreenWidth() - panelMarginX - 5, 90, Graphics.RIGHT | Graphics.TOP, 0);
					break;
				case 7:
					g.drawString(Resources.getMapName(mapIndex), getScreenWidth() >> 1, 50, Graphics.HCENTER | Graphics.TOP);
					if (!singleMap) {
						g.drawImage(mapImage, getScreenWidth() / 2, 124, Graphics.HCENTER | Graphics.TOP);
					}
					if (mapIndex >= unlockedMaps) {
						g.drawString(Resources.getString(102), getScreenWidth() >> 1, 105, Graphics.HCENTER | Graphics.TOP);
					}
					renderer.drawImage(arrowImage, panelMarginX + 5, 60, Graphics.LEFT | Graphics.TOP, 1);
					renderer.drawImage(arrowImage, getScreenWidth() - panelMarginX - 5, 60, Graphics.RIGHT | Graphics.TOP, 0);
					break;
				case 8:
					// Shows the quantity as selected + 1, so the first option reads 1; handleKey
					// stores the same value in quantity on confirm.
					g.drawString(Integer.toString(selected + 1), getScreenWidth() >> 1, 60, Graphics.HCENTER | Graphics.TOP);
					renderer.drawImage(arrowImage, panelMarginX + 5, 60, Graphics.LEFT | Graphics.TOP, 1);
					renderer.drawImage(arrowImage, getScreenWidth() - panelMarginX - 5, 60, Graphics.RIGHT | Graphics.TOP, 0);
					break;
				case 11:
					battle.draw(g, renderer, 0, 5, false, 0, 0, true);
					g.setClip(0, 0, getScreenWidth(), getScreenHeight());
					g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
					g.setFont(Resources.boldFont);
					Resources.args[0] = Resources.getString(44);
					g.drawString(Resources.format("{0}:", Resources.args), getScreenWidth() >> 1, 49, Graphics.HCENTER | Graphics.TOP);
					g.setFont(Resources.font);
					g.drawString(battle.getName(), getScreenWidth() >> 1, 65, Graphics.HCENTER | Graphics.TOP);
					break;
				case 12:
					team.drawUnits(g, renderer, false, panelMarginX, 16);
					break;
				case 13:
					team.drawSwap(g, panelMarginX);
					break;
				case 14:
					team.drawUnits(g, renderer, true, panelMarginX, 16);
					break;
				case 15:
					g.drawString(Resources.getString(60), getScreenWidth() >> 1, 50, Graphics.HCENTER | Graphics.TOP);
					g.drawString(Integer.toString(team.getPoints()), getScreenWidth() >> 1, 66, Graphics.HCENTER | Graphics.TOP);
					g.drawString(Resources.getString(61), getScreenWidth() >> 1, 90, Graphics.HCENTER | Graphics.TOP);
					// The clip width is the team progress in pixels over a 100-pixel outline;
					// progress 40 shows the first 40 pixels of the bar image and the label 40%.
					g.setClip((getScreenWidth() - Resources.progressBarImage.getWidth()) / 2, 110, team.getProgress(), 8);
					g.drawImage(Resources.progressBarImage, getScreenWidth() / 2, 110, Graphics.HCENTER | Graphics.TOP);
					g.setClip(0, 0, getScreenWidth(), getScreenHeight());
					g.setColor(15451397);
					g.drawRect((getScreenWidth() - Resources.progressBarImage.getWidth()) / 2, 110, 100, 8);
					Resources.args[0] = Integer.toString(team.getProgress());
					g.drawString(Resources.format("{0}%", Resources.args), getScreenWidth() >> 1, 120, Graphics.HCENTER | Graphics.TOP);
					break;
				case 16:
					g.drawString(team.getUpgradeName(selected).toUpperCase(), panelMarginX + 54, 50, Graphics.LEFT | Graphics.TOP);
					// Upgrades 0-3 show a 32x32 icon cut from modsImage by shifting the strip
					// left: upgrade 2 draws the image 64 pixels left of the clip, showing its
					// third cell.
					if (selected < 4) {
						g.setClip(panelMarginX + 10, 54, 32, 32);
						g.drawImage(modsImage, panelMarginX + 10 - selected * 32, 54, Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, getScreenWidth(), getScreenHeight());
						g.setColor(16777215);
						g.drawRect(panelMarginX + 9, 53, 34, 34);
						g.setColor(11447993);
						g.drawRect(panelMarginX + 8, 52, 36, 36);
						g.setColor(15451397);
						int row = 0;
						int lineW = 0;
						// Words flow into lines at most 85 pixels wide with 3 pixels between words
						// and 15 pixels between rows. Widths 40, 30 and 20 give x 0 and 43 on row
						// 0; the third word would end at 96, so it starts row 1 at x 0.
						for (int i = 0; i < descriptionWords.length; i++) {
							byte wordW = (byte) g.getFont().stringWidth(descriptionWords[i]);
							if (wordW + lineW > 85) {
								row++;
								lineW = 0;
							}
							g.drawString(descriptionWords[i], panelMarginX + 54 + lineW, 67 + row * 15, Graphics.LEFT | Graphics.TOP);
							lineW += wordW + 3;
						}
					} else {
						// Upgrade 4 is a colour picker: a dark bar marks row colorRow at 68 +
						// colorRow * 16, and four swatches show battle colour values 4-7, the same
						// indices the fire key cycles in handleKey.
						g.setColor(0);
						g.fillRoundRect(panelMarginX + 36, 68 + colorRow * 16, 105, 16, 3, 3);
						g.setColor(15451397);
						g.drawString(Resources.getString(79), panelMarginX + 40, 66, Graphics.LEFT | Graphics.TOP);
						g.setColor(Resources.toColor(battle.getColorValue((short) 4)));
						g.fillRect(getScreenWidth() - panelMarginX - 35, 72, 15, 5);
						g.setColor(16777215);
						g.drawRect(getScreenWidth() - panelMarginX - 35, 72, 15, 5);
						g.setColor(15451397);
						g.drawString(Resources.getString(80), 50, 82, Graphics.LEFT | Graphics.TOP);
						g.setColor(Resources.toColor(battle.getColorValue((short) 5)));
						g.fillRect(getScreenWidth() - panelMarginX - 35, 88, 15, 5);
						g.setColor(16777215);
						g.drawRect(getScreenWidth() - panelMarginX - 35, 88, 15, 5);
						g.setColor(15451397);
						g.drawString(Resources.getString(81), 50, 98, Graphics.LEFT | Graphics.TOP);
						g.setColor(Resources.toColor(battle.getColorValue((short) 6)));
						g.fillRect(getScreenWidth() - panelMarginX - 35, 104, 15, 5);
						g.setColor(16777215);
						g.drawRect(getScreenWidth() - panelMarginX - 35, 104, 15, 5);
						g.setColor(15451397);
						g.drawString(Resources.getString(82), 50, 114, Graphics.LEFT | Graphics.TOP);
						g.setColor(Resources.toColor(battle.getColorValue((short) 7)));
						g.fillRect(getScreenWidth() - panelMarginX - 35, 120, 15, 5);
						g.setColor(16777215);
						g.drawRect(getScreenWidth() - panelMarginX - 35, 120, 15, 5);
						g.setColor(15451397);
						battle.draw(g, renderer, 62, 5, false, 0, 0, true);
						g.setClip(0, 0, getScreenWidth(), getScreenHeight());
						g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
					}
					Resources.args[0] = Resources.getString(67);
					Resources.args[1] = Integer.toString(team.getUpgradeCost(battle.getUnitType(), selected));
					Resources.args[2] = Resources.getString(69);
					// The cost line is drawn only while the upgrade is not owned for the current
					// slot.
					if (!team.isUpgradeOwned(slot, selected)) {
						g.drawString(Resources.format("{0} {1} {2}", Resources.args), getScreenWidth() >> 1, 142, Graphics.HCENTER | Graphics.TOP);
					}
					// The popup overlays the whole panel area, so the upgrade details stay hidden
					// until tick clears it.
					if (popupText != null) {
						g.setColor(3561112);
						g.fillRect(panelMarginX, 24, panelWidth, maxPanelHeight);
						g.setColor(15451397);
						g.drawRect(panelMarginX, 24, panelWidth, maxPanelHeight);
						g.drawString(popupText, getScreenWidth() >> 1, 85, Graphics.HCENTER | Graphics.TOP);
					}
					renderer.drawImage(arrowImage, 2, 80, Graphics.LEFT | Graphics.TOP, 1);
					renderer.drawImage(arrowImage, getScreenWidth() - 2, 80, Graphics.RIGHT | Graphics.TOP, 0);
					break;
				case 18:
					g.drawString(Resources.getString(70), getScreenWidth() >> 1, 60, Graphics.HCENTER | Graphics.TOP);
					// The result screen reads points, bonus and a record flag for pendingIndex,
					// prepared when setState(14) called team.prepareResult.
					Resources.args[0] = Integer.toString(team.getResultPoints(pendingIndex));
					Resources.args[1] = Resources.getString(69);
					g.drawString(Resources.format("{0} {1}", Resources.args), getScreenWidth() >> 1, 80, Graphics.HCENTER | Graphics.TOP);
					Resources.args[0] = Integer.toString(team.getResultBonus(pendingIndex));
					Resources.args[1] = Resources.getString(83);
					g.drawString(Resources.format("{0} {1}", Resources.args), getScreenWidth() >> 1, 100, Graphics.HCENTER | Graphics.TOP);
					if (team.isResultRecord(pendingIndex)) {
						g.drawString(Resources.getString(84), getScreenWidth() >> 1, 120, Graphics.HCENTER | Graphics.TOP);
					}
					break;
				case 24:
					// Checkbox state
					int cx = getScreenWidth() - panelMarginX - 44;
					g.drawRect(cx, 63, 8, 7);
					if (midlet.isSoundOn()) {
						g.drawLine(cx + 2, 67, cx + 3, 65);
						g.drawLine(cx + 3, 68, cx + 6, 61);
					}
					break;
				case 26:
					// Arrows, name and table
					renderer.drawImage(arrowImage, panelMarginX + 5, 47, Graphics.LEFT | Graphics.TOP, 1);
					renderer.drawImage(arrowImage, getScreenWidth() - panelMarginX - 5, 47, Graphics.RIGHT | Graphics.TOP, 0);
					g.drawString(Resources.getMapName(selected), getScreenWidth() >> 1, 47, Graphics.HCENTER | Graphics.TOP);
					// Each ranking row pairs label string 35 + i with two values; row i starts at
					// y 64 + 30 * i, so three rows fill y 64 to 140.
					for (int i = 0; i < tableRows.length; i++) {
						g.drawString(Resources.getString(35 + i), panelMarginX + 15, 64 + i * 30, Graphics.LEFT | Graphics.TOP);
						g.drawString(tableRows[i][1], panelMarginX + 25, 80 + i * 30, Graphics.LEFT | Graphics.TOP);
						g.drawString(tableRows[i][0], getScreenWidth() - panelMarginX - 25, 80 + i * 30, Graphics.RIGHT | Graphics.TOP);
					}
					break;
				case 20:
				case 21:
				case 22:
				case 23:
				case 28:
				case 29:
					// Scrollable text lists
					for (int i = selected; i <= Math.min(subItems.length - 1, selected + 5); i++) {
						g.drawString(subItems[i], panelMarginX + 10, 50 + (i - selected) * 16, Graphics.LEFT | Graphics.TOP);
					}
					// Scroll bar
					int steps = Math.max(1, subItems.length - 5);
					int barH = Math.max(1, 120 / steps);
					int barX = getScreenWidth() - panelMarginX - 6;
					g.drawLine(barX, 30, barX, 30 + steps * barH);
					g.fillRect(barX - 1, 30 + selected * barH, 3, barH);
					break;

				default:
					break;
			}
		} catch (Exception e) {
			return;
		}
	}

	public final void drawTitle(Graphics g, int y) {
		if (title != null) {
			g.setColor(15451397);
			g.drawString(title, getScreenWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// ============================================================
	//  Input
	// ============================================================

	/**
	 * Key press handler. 121 and FIRE confirm, 122 and 0 go back.
	 * When isNumpad is set, no game action is looked up.
	 */
	public final void handleKey(int keyCode, boolean isNumpad) {
		// Keys are ignored until start runs and after stop, since both set active.
		if (!active) {
			return;
		}
		try {
			int ga = 0;
			// Numpad codes skip the game-action lookup, so ga stays 0 and only raw key codes (121
			// confirm, 122 or 0 back) can match below.
			if (!isNumpad) {
				try {
					ga = ((FullCn) host).getGameAction(keyCode);
				} catch (Throwable ignored) {
				}
			}

			// Navigate with up/down
			if (ga == Canvas.UP) {
				moveUpItem();
			} else if (ga == Canvas.DOWN) {
				moveDownItem();
			} else if (isNumpad) {
				host.resetKeyState(true);
				host.resetKeyState(false);
			}

			switch (state) {

				case 3:
					// Keys do nothing while the panel is still growing; the early return also
					// skips the repaint at the end.
					if (panelHeight != maxPanelHeight) {
						return;
					}
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// Entries are matched by label, not index, because the list gains string 1
						// at the top only when hasSave is set, which shifts every other position.
						if (items[selected].equals(Resources.getString(1))) {
							// Continue saved game
							host.resetKeyState(true);
							host.resetKeyState(false);
							midlet.continueGame();
							break;
						}
						if (items[selected].equals(Resources.getString(2))) {
							setState((byte) 4);
							break;
						}
						if (items[selected].equals(Resources.getString(3))) {
							setState((byte) 26);
							break;
						}
						if (items[selected].equals(Resources.getString(4))) {
							setState((byte) 24);
							break;
						}
						if (items[selected].equals(Resources.getString(5))) {
							setState((byte) 19);
							break;
						}
						if (items[selected].equals(Resources.getString(110))) {
							setState((byte) 28);
						}
						break;
					}
					if (keyCode == 122 || keyCode == 0) {
						setState((byte) 29);
					}
					break;

				case 4:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						if (items[selected].equals(Resources.getString(6))) {
							setState((byte) 5);
						} else if (items[selected].equals(Resources.getString(7))) {
							setState((byte) 10);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 3);
					}
					break;

				case 5:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						if (items[selected].equals(Resources.getString(5))) {
							setState((byte) 22);
						} else if (selected == 1) {
							singleMap = true;
							setState((byte) 6);
						} else {
							singleMap = false;
							setState((byte) 6);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 4);
					}
					break;

				case 6:
				case 17:
					// Team formation
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// Confirm does nothing when the shown slot is not below the team's slot
						// count, or while the slide still shows the previous unit.
						if (slot >= team.getSlotCount() || phase != 0) {
							return;
						}
						if (state == 6) {
							setState((byte) 7);
						} else {
							team.selectSlot(slot);
							setState((byte) 11);
							battle.setMode((byte) 0);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						if (state == 6) {
							setState((byte) 5);
						} else {
							setState((byte) 11);
							battle.setMode((byte) 0);
						}
					} else if (ga == Canvas.LEFT && phase == 0) {
						slot = (byte) (slot - 1);
						if (slot < 0) {
							slot = 3;
						}
						phase = 1;
						animDir = 1;
					} else if (ga == Canvas.RIGHT && phase == 0) {
						slot = (byte) (slot + 1);
						if (slot >= 4) {
							slot = 0;
						}
						phase = 1;
						animDir = -1;
					}
					break;

				case 7:
					// Map selection
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// singleMap always uses variant 2; otherwise the variant is the
						// highlighted list entry.
						if (singleMap) {
							mapVariant = 2;
						} else {
							mapVariant = selected;
						}
						// Moving on needs a map index below unlockedMaps, the count read in
						// setState(5); the soft key is hidden otherwise.
						if (mapIndex < unlockedMaps) {
							setState((byte) 8);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 6);
					} else if (ga == Canvas.LEFT) {
						mapIndex = (byte) (mapIndex - 1);
						if (mapIndex < 0) {
							mapIndex = 3;
						}
						selected = 0;
						mapVariant = 0;
						mapImage = null;
						Runtime.getRuntime().gc();
						mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
					} else if (ga == Canvas.RIGHT) {
						mapIndex++;
						if (mapIndex >= 4) {
							mapIndex = 0;
						}
						selected = 0;
						mapVariant = 0;
						mapImage = null;
						Runtime.getRuntime().gc();
						mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
					}
					break;

				case 8:
					// Quantity selection
					if (keyCode == 121 || ga == Canvas.FIRE) {
						quantity = (byte) (selected + 1);
						setState((byte) 9);
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 7);
					} else if (ga == Canvas.LEFT) {
						selected = (byte) (selected - 1);
						if (selected < 0) {
							if (singleMap) {
								selected = 1;
							} else {
								selected = 3;
							}
						}
					} else if (ga == Canvas.RIGHT) {
						selected = (byte) (selected + 1);
						if (singleMap) {
							if (selected >= 2) {
								selected = 0;
							}
						} else if (selected >= 4) {
							selected = 0;
						}
					}
					break;

				case 9:
					// Start the game
					if (keyCode == 121 || ga == Canvas.FIRE) {
						host.resetKeyState(true);
						host.resetKeyState(false);
						// The seventh argument is true when the highlighted entry is string 14,
						// the second option of state 9.
						midlet.startGame(mapIndex, mapVariant, slot, team.getUnitLevel(slot),
								quantity, slot, items[selected].equals(Resources.getString(14)), true, singleMap, (byte) 0);
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 8);
					}
					break;

				case 10:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// startsWith is needed because this entry's label has the unit count
						// appended, as built in getItemsForState.
						if (items[selected].startsWith(Resources.getString(16))) {
							setState((byte) 12);
						} else if (items[selected].equals(Resources.getString(17))) {
							setState((byte) 15);
						} else if (items[selected].equals(Resources.getString(15))) {
							setState((byte) 11);
						} else if (items[selected].equals(Resources.getString(5))) {
							setState((byte) 23);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 4);
					}
					break;

				case 11:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						if (items[selected].equals(Resources.getString(41))) {
							setState((byte) 16);
						} else if (items[selected].equals(Resources.getString(27))) {
							setState((byte) 17);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 10);
					}
					break;

				case 12:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						setState((byte) 13);
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 10);
					} else if (ga == Canvas.LEFT || ga == Canvas.RIGHT) {
						// Left moves the team selection one way and right the other; moveSelection
						// receives true for left.
						team.moveSelection(ga == Canvas.LEFT);
					}
					break;

				case 13:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						team.applySwap();
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 12);
					}
					break;

				case 14:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						if (canUpgrade) {
							setState((byte) 18);
						} else {
							setState((byte) 10);
						}
					}
					break;

				case 15:
					if (keyCode == 122 || keyCode == 0) {
						setState((byte) 10);
					}
					break;

				case 16:
					// Upgrade screen
					if (popupText != null) {
						return;
					}
					// Only key code 121 buys here, because FIRE is taken below to cycle colour
					// values when the colour picker is shown.
					if (keyCode == 121) {
						if (!upgradeOwned) {
							// Purchase order: set battle property selected to 1 for upgrades 0-3,
							// apply the unit config, subtract the cost, then show string 78; a
							// shortfall shows string 77 instead.
							if (team.getPoints() >= team.getUpgradeCost(battle.getUnitType(), selected)) {
								if (selected < 4) {
									battle.setProperty(selected, 1);
								}
								team.applyUpgrade(battle.getUnitType(), battle.getUnitConfig());
								team.setPoints(team.getPoints() - team.getUpgradeCost(battle.getUnitType(), selected));
								popupText = Resources.getString(78);
								descriptionWords = team.getUpgradeDescription(battle.getUnitType(), selected);
							} else {
								popupText = Resources.getString(77);
							}
							// Resetting stateTicks starts the popup's 15-tick timeout in tick.
							stateTicks = 0;
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 11);
					} else if (ga == Canvas.LEFT) {
						selected = (byte) (selected - 1);
						if (selected < 0) {
							selected = 4;
						}
						descriptionWords = team.getUpgradeDescription(battle.getUnitType(), selected);
						colorRow = 0;
					} else if (ga == Canvas.RIGHT) {
						selected = (byte) (selected + 1);
						if (selected >= 5) {
							selected = 0;
						}
						descriptionWords = team.getUpgradeDescription(battle.getUnitType(), selected);
						colorRow = 0;
					} else if (ga == Canvas.UP) {
						colorRow = (byte) (colorRow - 1);
						if (colorRow < 0) {
							colorRow = 3;
						}
					} else if (ga == Canvas.DOWN) {
						colorRow = (byte) (colorRow + 1);
						if (colorRow >= 4) {
							colorRow = 0;
						}
					} else if (ga == Canvas.FIRE && selected >= 4) {
						byte value = battle.getProperty(selected + colorRow);
						byte newValue = (byte) (value + 1);
						if (newValue > 7) {
							newValue = 0;
						}
						busy = true;
						battle.setProperty(selected + colorRow, newValue);
						busy = false;
					}
					// Recomputed after every key so the purchase soft key and the next purchase
					// attempt match the current upgrade.
					upgradeOwned = team.isUpgradeOwned(battle.getUnitType(), selected);
					break;

				case 18:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// Progress is sampled before applyResult, so screen 30 opens only on the
						// result that takes progress from below 100 to exactly 100.
						boolean notFull = team.getProgress() < 100;
						team.applyResult(pendingIndex);
						if (team.getProgress() == 100 && notFull) {
							setState((byte) 30);
						} else {
							setState((byte) 10);
						}
					}
					break;

				case 19:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						if (items[selected].equals(Resources.getString(91))) {
							setState((byte) 20);
						} else {
							setState((byte) 21);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 3);
						break;
					}
					break;

				case 20:
				case 21:
				case 22:
				case 23:
				case 28:
					// Sub-list navigation
					if (keyCode == 122 || keyCode == 0) {
						if (state == 20 || state == 21) {
							setState((byte) 19);
						}
						if (state == 28) {
							setState((byte) 3);
						} else if (state == 22) {
							setState((byte) 5);
						} else if (state == 23) {
							setState((byte) 10);
						}
						subItems = null;
					} else if (ga == Canvas.DOWN) {
						// Scrolling stops when selected reaches length - 6, so the last six lines
						// fill the view; with 10 lines the range is 0-4.
						if (selected + 1 < subItems.length - 5) {
							selected = (byte) (selected + 1);
						}
					} else if (ga == Canvas.UP && selected - 1 >= 0) {
						selected = (byte) (selected - 1);
					}
					break;

				case 24:
					// Options menu
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// The sound option toggles the midlet flag and then starts or stops music
						// to match the new value.
						if (items[selected].equals(Resources.getString(85))) {
							midlet.setSoundOn(!midlet.isSoundOn());
							if (midlet.isSoundOn()) {
								midlet.playMusic(0);
							} else {
								midlet.stopMusic(0);
							}
						} else if (items[selected].equals(Resources.getString(87))) {
							setState((byte) 25);
						} else if (items[selected].equals(Resources.getString(99))) {
							setState((byte) 27);
						}
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 3);
					}
					break;

				case 25:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						// The saved team data is deleted and a fresh Team with profile 0 replaces
						// the current one, then the options screen returns.
						midlet.deleteTeamData();
						team = new Team(midlet, this, 0);
						setState((byte) 24);
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 24);
					}
					break;

				case 26:
					if (keyCode == 122 || keyCode == 0) {
						tableRows = null;
						setState((byte) 3);
					} else if (ga == Canvas.LEFT) {
						selected = (byte) (selected - 1);
						if (selected < 0) {
							selected = 3;
						}
						tableRows = new String[3][];
						for (int i = 0; i < tableRows.length; i++) {
							tableRows[i] = midlet.getRankingRow(selected, i);
						}
					} else if (ga == Canvas.RIGHT) {
						selected = (byte) (selected + 1);
						if (selected >= 4) {
							selected = 0;
						}
						tableRows = new String[3][];
						for (int i = 0; i < tableRows.length; i++) {
							tableRows[i] = midlet.getRankingRow(selected, i);
						}
					}
					break;

				case 27:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						midlet.clearSavedGame();
						setState((byte) 24);
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 24);
					}
					break;

				case 29:
					// Only key code 121 quits; up and down scroll the confirmation text like the
					// other text screens.
					if (keyCode == 121) {
						midlet.quit();
					} else if (keyCode == 122 || keyCode == 0) {
						setState((byte) 3);
					} else if (ga == Canvas.DOWN) {
						if (selected + 1 < subItems.length - 5) {
							selected = (byte) (selected + 1);
						}
					} else if (ga == Canvas.UP && selected - 1 >= 0) {
						selected = (byte) (selected - 1);
					}
					break;

				case 30:
					if (keyCode == 121 || ga == Canvas.FIRE) {
						setState((byte) 15);
					}
					break;

				// The chosen row picks an entry of Resources.languageCodes; the team and midlet
				// are then set up and the splash sequence starts at state 1.
				case 31:
					// Initial selection screen
					if (keyCode == 121 || ga == Canvas.FIRE) {
						midlet.setLanguage(Resources.languageCodes[selected]);
						createTeam();
						midlet.initialize();
						setState((byte) 1);
					} else if (keyCode == 122 || keyCode == 0) {
						midlet.quit();
					}
					break;

				default:
					break;
			}
		} catch (Exception ignored) {
		}
		// Every handled key ends in a repaint; returns inside the switch skip it.
		requestRepaint();
	}

	// ============================================================
	//  Lifecycle
	// ============================================================

	public final void start() {
		// active is set before the timer starts, so the first tick and any key already see the
		// screen as running.
		active = true;
		startTimer();
	}

	public final void stop() {
		// midlet is cleared by destroy, so it is checked before music is stopped.
		if (midlet != null) {
			midlet.stopMusic(0);
		}
		stopTimer();
		active = false;
	}

	// ============================================================
	//  Thin delegates to host
	// ============================================================

	public final void requestRepaint() {
		((FullCn) this.host).repaint();
	}

	/**
	 * Forces pending repaints to run at once; tick uses it to paint each frame straight away.
	 */
	public final void flushRepaints() {
		((FullCn) this.host).serviceRepaints();
	}

	/**
	 * The host must be both the FullCn used for repaints and game actions and a Displayable for
	 * these sizes; either cast fails otherwise.
	 */
	public final int getScreenWidth() {
		return ((Displayable) this.host).getWidth();
	}

	public final int getScreenHeight() {
		return ((Displayable) this.host).getHeight();
	}

	public final boolean isActive() { return active; }

	public final void onSelectionChanged(int item) { }

	// ============================================================
	//  Private helpers
	// ============================================================

	/**
	 * Draws the items[] list on a white screen with a highlight bar.
	 */
	private void drawMenuItems(Graphics g) {
		// The band for row n starts at y 22 + 17 * n and is 18 pixels tall; row 1 gives y 39,
		// under text drawn from y 38.
		g.setColor(16777215);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(255);
		g.fillRect(0, barOffset + 20 + selected * 17, getScreenWidth(), barHeight);
		g.setFont(Resources.font);
		for (int i = 0; i < items.length; i++) {
			if (i == selected) {
				g.setColor(16777215);
				g.drawLine(20, barOffset + 27 + i * 17, 30, barOffset + 27 + i * 17);
				g.drawLine(getScreenWidth() - 20, barOffset + 27 + i * 17, getScreenWidth() - 30, barOffset + 27 + i * 17);
			} else {
				g.setColor(0);
			}
			g.drawString(items[i], getScreenWidth() / 2, 21 + i * 17, Graphics.HCENTER | Graphics.TOP);
		}
		// The same soft key call is made for both sides with true and false, passing the
		// highlighted row.
		Resources.setMenuSoftKey(host, selected, 1, true);
		Resources.setMenuSoftKey(host, selected, 2, false);
	}

	/**
	 * Draws the background: background image, menu bars, and state-specific panel.
	 */
	private void drawBackground(Graphics g, Renderer renderer) {
		g.setColor(3561112);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		// Splash states 0 and 1 skip the background image and the menu bars.
		if (state != 1 && state != 0) {
			g.drawImage(backgroundImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(menuBarTopImage, getScreenWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(menuBarBottomImage, getScreenWidth() / 2, getScreenHeight() - slideOffset, Graphics.HCENTER | Graphics.BOTTOM);
		}
		// States 0 and 1 show one band of brandImage through a clip: state 0 shows its top 54
		// pixel rows, while state 1 draws the image 58 pixels higher so its 58-pixel clip shows
		// rows 58-115.
		switch (state) {
			case 0:
				g.setColor(16777215);
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				g.setClip((getScreenWidth() - brandImage.getWidth()) / 2,
						(getScreenHeight() - 54) / 2, brandImage.getWidth(), 54);
				g.drawImage(brandImage, (getScreenWidth() - brandImage.getWidth()) / 2,
						(getScreenHeight() - 54) / 2, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, getScreenWidth(), getScreenHeight());
				return;
			case 1:
				g.setColor(2301728);
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				g.setClip((getScreenWidth() - brandImage.getWidth()) / 2,
						(getScreenHeight() - 58) / 2, brandImage.getWidth(), 58);
				g.drawImage(brandImage, (getScreenWidth() - brandImage.getWidth()) / 2,
						(getScreenHeight() - 58) / 2 - 58, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, getScreenWidth(), getScreenHeight());
				return;
			case 2:
				g.drawImage(logoImage, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			// The main menu panel uses the growing panelHeight; every other screen uses the full
			// maxPanelHeight.
			case 3:
				// Main menu: sliding panel height with header image
				g.setColor(3561112);
				g.fillRect(panelMarginX, 21, panelWidth, panelHeight);
				g.setColor(15451397);
				g.drawRect(panelMarginX, 21, panelWidth, panelHeight);
				g.drawImage(Resources.headerImage, getScreenWidth() / 2, 20, Graphics.HCENTER | Graphics.TOP);
				return;
			default:
				// Sub-screens: fixed maxPanelHeight
				g.setColor(3561112);
				g.fillRect(panelMarginX, 21, panelWidth, maxPanelHeight);
				g.setColor(15451397);
				g.drawRect(panelMarginX, 21, panelWidth, maxPanelHeight);
				return;
		}
	}

	/** Set left/right soft key labels on the host. */
	public final void setSoftKeys(int left, int right) {
		// -1 is passed where no key should offer that action, such as confirm on a locked map or
		// unit.
		Resources.setSoftKey(this.host, left, true);
		Resources.setSoftKey(this.host, right, false);
	}

	/**
	 * Update soft key labels based on current state.
	 */
	private void updateSoftKeys(Graphics g) {
		// Splash states 0-2 keep whatever soft keys are already set.
		if (state <= 2) {
			return;
		}
		switch (state) {
			case 3:
				if (panelHeight == maxPanelHeight) {
					setSoftKeys(8, 9);
				}
				break;
			case 6:
			case 17:
				if (battle.getUnitIndex() < team.getSlotCount()) {
					setSoftKeys(8, 10);
				} else {
					setSoftKeys(-1, 10);
				}
				break;
			case 7:
				if (mapIndex < unlockedMaps) {
					setSoftKeys(8, 10);
				} else {
					setSoftKeys(-1, 10);
				}
				break;
			case 12:
				setSoftKeys(49, 10);
				break;
			case 13:
				setSoftKeys(46, 10);
				break;
			case 14:
			case 18:
			case 30:
				setSoftKeys(55, -1);
				break;
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 28:
				setSoftKeys(-1, 10);
				break;
			case 16:
				if (popupText != null) {
					break;
				}
				if (!upgradeOwned) {
					setSoftKeys(76, 10);
				} else {
					setSoftKeys(-1, 10);
				}
				break;
			case 29:
				setSoftKeys(55, 10);
				break;
			default:
				setSoftKeys(8, 10);
				break;
		}
	}

	/**
	 * Draws the items[] array vertically with a highlight bar.
	 */
	private void drawItems(Graphics g, int menuTop) {
		// Screens whose getItemsForState entry is null draw no list.
		if (items == null) {
			return;
		}
		// Screens 25, 27, 29 and 30 show their items as plain text with no highlight bar.
		if (state != 25 && state != 27 && state != 29 && state != 30) {
			g.setColor(0);
			// With list top 57 and selected 2, the bar top is 2 + 57 - 2 + 34 = 91, the same y as
			// the third row's text.
			g.fillRoundRect((getScreenWidth() - highlightWidth) / 2,
					highlightOffset + menuTop - 2 + selected * rowHeight, highlightWidth, highlightHeight, 3, 3);
			g.setColor(15451397);
		}
		for (int i = 0; i < items.length; i++) {
			// The options screen draws its items left-aligned, leaving the panel's right side for
			// the sound checkbox.
			if (state == 24) {
				g.drawString(items[i], panelMarginX + 34, menuTop + i * rowHeight, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(items[i], getScreenWidth() >> 1, menuTop + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Animation tick, called every ~100ms on the display's event thread, as a java.util.Timer hands
	 * it on.
	 */
	private void tick() {
		try {
			// stateTicks counts ticks of the 100 ms timer; each setState resets it.
			stateTicks++;
			switch (state) {
				// The splash runs 1 to 0 to 2 to 3, 30 ticks (about 3 seconds) each; state 2
				// zeroes panelHeight so the main menu panel grows in.
				case 0:
					if (stateTicks >= 30) {
						setState((byte) 2);
					}
					break;
				case 1:
					if (stateTicks >= 30) {
						setState((byte) 0);
					}
					break;
				case 2:
					if (stateTicks >= 30) {
						panelHeight = 0;
						setState((byte) 3);
					}
					break;
				case 3:
					// The panel grows 20 pixels per tick and is clamped: 0, 20, ..., 120, then 139
					// on the seventh tick, when items and keys become active.
					if (panelHeight < maxPanelHeight) {
						panelHeight += 20;
						if (panelHeight > maxPanelHeight) {
							panelHeight = maxPanelHeight;
						}
					}
					if (slideOffset < slideTarget) {
						slideOffset += 3;
						if (slideOffset > slideTarget) {
							slideOffset = slideTarget;
						}
					}
					break;
				case 6:
				case 17:
					// Phase 1 animates the preview until frame 4 for a right move or 12 for a left
					// one; phase 2 slides it out, and phase 3 slides the new unit in.
					if (phase < 2) {
						battle.animate();
						if (phase == 1) {
							if (animDir == -1 && battle.getFrame() == 4) {
								phase = 2;
							} else if (animDir == 1 && battle.getFrame() == 12) {
								phase = 2;
							}
						}
					} else {
						if (phase == 2) {
							animOffset = (byte) (animOffset + animDir * 4);
							// With animDir -1 the offset goes 0, -4, ... -48 in 12 ticks; the new
							// slot is set up and the offset jumps to 44, then counts down by 4 to
							// 0 in 11 ticks, returning to phase 0.
							if (animOffset == animDir * 48) {
								battle.setup(slot, getScreenWidth() >> 1, getScreenHeight() >> 1,
										team.getUnitLevel(slot), (byte) 0, false, 0, false);
								phase = 3;
								animOffset = (byte) (animDir * -44);
							}
						} else if (phase == 3) {
							animOffset = (byte) (animOffset + animDir * 4);
							if (animOffset == 0) {
								phase = 0;
							}
						}
					}
					break;
				case 16:
					// The popup closes on the fifteenth tick after the purchase attempt reset
					// stateTicks.
					if (popupText != null && stateTicks == 15) {
						popupText = null;
					}
					break;
				default:
					break;
			}
		} catch (Exception ignored) {
		}
		// Each tick repaints and flushes at once, so animation frames are drawn at the timer's
		// rate.
		requestRepaint();
		flushRepaints();
	}

	private void startTimer() {
		final Display display = Display.getDisplay(midlet);
		timer = new Timer();
		// The Timer's own thread hands tick to the display's event thread, first after 100 ms and
		// then every 100 ms, so a tick never runs alongside a key event or a paint.
		timer.schedule(new TimerTask() {
			public final void run() {
				display.callSerially(new Runnable() {
					public final void run() {
						tick();
					}
				});
			}
		}, 100L, 100L);
	}

	private void stopTimer() {
		// Safe to call twice: destroy and stop both call it, and the null check skips a second
		// cancel.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void setState(byte newState) {
		// Key state is reset only on a real change, so a press that switched screens does not
		// carry over into the new one.
		if (newState != state) {
			host.resetKeyState(true);
			host.resetKeyState(false);
		}
		switch (newState) {
			case 3:
				title = null;
				break;
			case 4:
				title = Resources.getString(30);
				break;
			case 5:
				unlockedMaps = team.getUnlockedMaps();
				title = Resources.getString(31);
				break;
			case 6:
			case 17:
				title = Resources.getString(27);
				animOffset = 0;
				phase = 0;
				// state still holds the old screen here because it is assigned last; slot 0 is
				// reset and previewed only when entering 6 from 5, not on return from 7.
				if (newState == 6 && state == 5) {
					slot = 0;
					battle.setup(slot, getScreenWidth() >> 1, getScreenHeight() >> 1,
							team.getUnitLevel(slot), (byte) 0, false, 0, true);
				}
				break;
			case 7:
				mapVariant = 0;
				mapIndex = 0;
				mapImage = null;
				Runtime.getRuntime().gc();
				mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
				title = Resources.getString(32);
				break;
			case 8:
				title = Resources.getString(28);
				break;
			case 9:
				title = Resources.getString(29);
				break;
			case 10:
				title = Resources.getString(47);
				team.loadUnits();
				team.refresh();
				break;
			case 11:
				title = Resources.getString(15);
				// The unit menu always previews the team's selected slot, so the preview is
				// rebuilt on each entry.
				slot = team.getSelectedSlot();
				battle.setup(slot, getScreenWidth() >> 1, getScreenHeight() >> 1,
						team.getUnitLevel(slot), (byte) 0, false, 0, true);
				break;
			case 12:
				title = Resources.getString(48);
				break;
			case 13:
				title = Resources.getString(53);
				mapIndex = team.getMapIndex();
				mapVariant = team.getMapVariant();
				mapImage = null;
				Runtime.getRuntime().gc();
				mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
				// The swap screen derives singleMap from the team's stored variant by comparing
				// its name with string 12.
				singleMap = Resources.getString(12).equals(Resources.getVariantName(mapVariant));
				break;
			case 14:
				team.prepareResult(pendingIndex, canUpgrade);
				title = Resources.getString(48);
				break;
			case 15:
				title = Resources.getString(17);
				break;
			case 16:
				title = Resources.getString(41);
				upgradeOwned = team.isUpgradeOwned(battle.getUnitType(), selected);
				descriptionWords = team.getUpgradeDescription(battle.getUnitType(), selected);
				break;
			case 18:
				title = Resources.getString(18);
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 28:
				// No break: text screens load their lines, then fall into the state 19 code that
				// picks the title.
				loadStateItems(newState);
			case 19:
				if (newState == 28) {
					title = Resources.getString(110);
				} else if (newState == 21) {
					title = Resources.getString(92);
				} else {
					title = Resources.getString(5);
				}
				break;
			case 24:
				title = Resources.getString(4);
				break;
			case 26:
				title = Resources.getString(3);
				// The ranking screen starts on map 0; selected is reset to 0 below, matching this
				// table.
				tableRows = new String[3][];
				for (int i = 0; i < tableRows.length; i++) {
					tableRows[i] = midlet.getRankingRow(0, i);
				}
				break;
			case 29:
				title = Resources.getString(9);
				loadStateItems(newState);
				break;
			case 30:
				title = Resources.getString(18);
				break;
			default:
				break;
		}
		// The item list is built after the switch so it sees fields set just above or by the
		// caller, such as singleMap for state 7 and hasSave for state 3.
		items = getItemsForState(newState);
		stateTicks = 0;
		selected = 0;
		state = newState;
	}

	/**
	 * Returns the menu items array for the given state.
	 */
	private String[] getItemsForState(int state) {
		// Lists are rebuilt on each call from Resources strings, so labels reflect the current
		// language.
		switch (state) {
			case 3:
				// With a save, string 1 becomes the first of six entries; without one, the list
				// has five.
				if (hasSave) {
					return new String[]{
							Resources.getString(1), Resources.getString(2), Resources.getString(3),
							Resources.getString(4), Resources.getString(5), Resources.getString(110)
					};
				} else {
					return new String[]{
							Resources.getString(2), Resources.getString(3),
							Resources.getString(4), Resources.getString(5), Resources.getString(110)
					};
				}
			case 4:
				return new String[]{Resources.getString(6), Resources.getString(7)};
			case 5:
				return new String[]{Resources.getString(11), Resources.getString(12), Resources.getString(5)};
			case 7:
				if (singleMap) {
					return new String[]{Resources.getString(57)};
				} else {
					return new String[]{Resources.getString(35), Resources.getString(36)};
				}
			case 9:
				return new String[]{Resources.getString(13), Resources.getString(14)};
			case 10:
				Resources.args[0] = Resources.getString(16);
				Resources.args[1] = Integer.toString(team.getUnitCount());
				return new String[]{
						Resources.getString(15),
						Resources.format("{0} ({1})", Resources.args),
						Resources.getString(17),
						Resources.getString(5)
				};
			case 11:
				return new String[]{Resources.getString(41), Resources.getString(27)};
			case 19:
				return new String[]{Resources.getString(91), Resources.getString(92)};
			case 24:
				return new String[]{Resources.getString(85), Resources.getString(87), Resources.getString(99)};
			case 25:
				return new String[]{Resources.getString(88), Resources.getString(89), Resources.getString(90)};
			case 27:
				return new String[]{Resources.getString(96), Resources.getString(97), Resources.getString(98)};
			case 30:
				return new String[]{Resources.getString(108), Resources.getString(109)};
			case 31:
				return new String[]{
						Resources.languages[0][0], Resources.languages[1][0],
						Resources.languages[2][0], Resources.languages[3][0], Resources.languages[4][0]
				};
			// Every other state gets null, which disables drawItems and the shared up/down
			// handling.
			default:
				return null;
		}
	}

	/** Move selection up. */
	private void moveUpItem() {
		// Wraps from the first entry to the last.
		if (items != null) {
			selected = (byte) (selected - 1);
			if (selected < 0) {
				selected = (byte) (items.length - 1);
			}
		}
		// On the map screen the highlighted row is also the variant, so the preview is reloaded;
		// variant 2 loads no image.
		if (state == 7) {
			mapVariant = selected;
			mapImage = null;
			Runtime.getRuntime().gc();
			if (mapVariant != 2) {
				mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
			}
		}
	}

	/** Move selection down. */
	private void moveDownItem() {
		// Wraps from the last entry to the first.
		if (items != null) {
			selected = (byte) (selected + 1);
			if (selected >= items.length) {
				selected = 0;
			}
		}
		if (state == 7) {
			mapVariant = selected;
			mapImage = null;
			Runtime.getRuntime().gc();
			if (mapVariant != 2) {
				mapImage = Resources.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
			}
		}
	}

	/**
	 * Creates the Team object and loads it.
	 */
	private void createTeam() {
		// Uses the midlet's current profile index, then loads units and refreshes like the
		// constructor does.
		team = new Team(midlet, this, midlet.getProfileIndex());
		team.loadUnits();
		team.refresh();
	}

	/**
	 * Loads data into subItems[] for states 20, 21, 22, 23, 28, 29.
	 */
	private void loadStateItems(int state) {
		switch (state) {
			case 20:
				// Each text screen picks a text list from Resources by number and active slot,
				// splits its first entry into words and wraps them; state 21 uses its list as
				// lines without wrapping.
				subItems = wrapText(Resources.splitWords(Resources.getTextList(2, midlet.getActiveSlot())[0]));
				return;
			case 21:
				subItems = Resources.getTextList(3, midlet.getActiveSlot());
				return;
			case 22:
				subItems = wrapText(Resources.splitWords(Resources.getTextList(0, midlet.getActiveSlot())[0]));
				return;
			case 28:
				String[] parts = Resources.splitWords(Resources.getTextList(6, 0)[0]);
				parts[2] = midlet.getInfoText();
				subItems = wrapText(parts);
				Runtime.getRuntime().gc();
				return;
			case 29:
				subItems = wrapText(Resources.splitWords(Resources.getString(107)));
				return;
			default:
				// Any other state, including 23, uses text list 1.
				subItems = wrapText(Resources.splitWords(Resources.getTextList(1, midlet.getActiveSlot())[0]));
				return;
		}
	}

	/**
	 * Word-wraps the words[] array to fit the panel width, splitting on "\n" tokens.
	 */
	private String[] wrapText(String[] words) {
		Vector elements = new Vector(50, 50);
		// Lines may be 130 pixels wide, the 156-pixel panel less 26.
		int maxWidth = panelWidth - 26;
		String current = words[0];
		for (int i = 1; i < words.length; i++) {
			// A token equal to backslash followed by n ends the current line and starts an empty
			// one.
			if (words[i].equals("\\n")) {
				elements.addElement(current);
				current = "";
			} else if (Resources.font.stringWidth(current + " " + words[i]) > maxWidth) {
				elements.addElement(current);
				current = words[i];
			} else {
				// After a forced break the line is empty, so the next word is added without a
				// leading space.
				if (current.length() > 0) {
					current = current + " ";
				}
				current = current + words[i];
			}
		}
		// The last line being built is always added, so at least one line is returned; words must
		// hold at least one entry.
		elements.addElement(current);
		String[] result = new String[elements.size()];
		elements.copyInto(result);
		return result;
	}

}
