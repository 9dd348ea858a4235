import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: builds the host canvas and the menu, plays the music, starts battles, and keeps the
 * settings, the team, the saved battle and the ranking in record stores, one record each.
 */
public class GameMidlet extends MIDlet {

	private MainCanvas host;
	private MenuScreen menu;
	/** Index of the chosen language in Resources.languageCodes, -1 before the first choice. */
	private int activeSlot = -1;
	private boolean soundOn = true;
	private Player player;
	/**
	 * The battle being played, as startGame received it: map, variant, unit slot, level,
	 * quantity, slot, hard, new game, one map, round.
	 */
	private byte[] battleArgs;
	/** Best points and who scored them, row map * 3 + variant. */
	private int[] rankingPoints = new int[12];
	private String[] rankingNames = new String[12];

	protected void startApp() {
		// After pauseApp the shown screen only starts again.
		if (host != null) {
			host.getScreen().start();
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("settings")));
			String code = in.readUTF();
			soundOn = in.readBoolean();
			activeSlot = indexOf(code);
			Resources.loadStrings(code);
		} catch (Exception e) {
			// No language chosen yet.
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord("ranking")));
			for (int i = 0; i < rankingPoints.length; i++) {
				rankingPoints[i] = in.readInt();
				rankingNames[i] = in.readUTF();
			}
		} catch (Exception e) {
			for (int i = 0; i < rankingPoints.length; i++) {
				rankingPoints[i] = 0;
				rankingNames[i] = "-";
			}
		}
		host = new MainCanvas();
		menu = new MenuScreen(this, host, readRecord("battle") != null, activeSlot == -1);
		byte[] team = readRecord("team");
		if (team != null && activeSlot != -1) {
			menu.loadTeam(team);
		}
		Display.getDisplay(this).setCurrent(host);
		host.setScreen(menu);
		if (activeSlot != -1) {
			initialize();
		}
		menu.start();
	}

	protected void pauseApp() {
		host.getScreen().stop();
	}

	protected void destroyApp(boolean unconditional) {
		stopMusic(0);
		if (menu != null) {
			menu.destroy();
			menu = null;
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public final int getActiveSlot() {
		return activeSlot;
	}

	/** One team is kept. */
	public final int getProfileIndex() {
		return 0;
	}

	public final void setLanguage(String code) {
		activeSlot = indexOf(code);
		Resources.loadStrings(code);
		saveSettings();
	}

	/** Starts what runs once a language is known: the music, when sound is on. */
	public final void initialize() {
		if (soundOn) {
			playMusic(0);
		}
	}

	public final boolean isSoundOn() {
		return soundOn;
	}

	public final void setSoundOn(boolean on) {
		soundOn = on;
		saveSettings();
	}

	public final void playMusic(int tune) {
		stopMusic(tune);
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/music" + tune + ".mid"), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Exception ignored) {
		}
	}

	public final void stopMusic(int tune) {
		if (player != null) {
			try {
				player.close();
			} catch (Exception ignored) {
			}
			player = null;
		}
	}

	public final void saveTeamData(byte[] data) {
		writeRecord("team", data);
	}

	public final void deleteTeamData() {
		deleteStore("team");
	}

	/** [0] the best points of map variant row, [1] who scored them. */
	public final String[] getRankingRow(int map, int row) {
		return new String[]{Integer.toString(rankingPoints[map * 3 + row]), rankingNames[map * 3 + row]};
	}

	public final void setRankingRow(int map, int row, int points, String name) {
		rankingPoints[map * 3 + row] = points;
		rankingNames[map * 3 + row] = name;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < rankingPoints.length; i++) {
				out.writeInt(rankingPoints[i]);
				out.writeUTF(rankingNames[i]);
			}
			writeRecord("ranking", bytes.toByteArray());
		} catch (Exception ignored) {
		}
	}

	public final void startGame(int map, int variant, int slot, int level, int quantity, int teamSlot,
			boolean hard, boolean newGame, boolean singleMap, int round) {
		play(new byte[]{(byte) map, (byte) variant, (byte) slot, (byte) level, (byte) quantity, (byte) teamSlot,
				(byte) (hard ? 1 : 0), (byte) (newGame ? 1 : 0), (byte) (singleMap ? 1 : 0), (byte) round});
	}

	/**
	 * Starts the saved battle again with the values it was left with; once it was deleted, the
	 * main menu comes back without Continue.
	 */
	public final void continueGame() {
		byte[] saved = readRecord("battle");
		if (saved == null) {
			menu.openMainMenu(false);
		} else {
			play(saved);
		}
	}

	public final void clearSavedGame() {
		deleteStore("battle");
	}

	public final byte[] getBattleArgs() {
		return battleArgs;
	}

	/** Called by the gameplay when the battle ends; a battle that ends is no longer saved. */
	public final void endBattle(boolean won) {
		clearSavedGame();
		menu.openUnitScreen(battleArgs[2], won);
		showMenu();
	}

	/** Called by the gameplay when the player leaves the battle: it is saved to continue later. */
	public final void leaveBattle() {
		writeRecord("battle", battleArgs);
		menu.openMainMenu(true);
		showMenu();
	}

	/** The MIDlet-Version property, shown on the info screen. */
	public final String getInfoText() {
		return getAppProperty("MIDlet-Version");
	}

	private void play(byte[] args) {
		battleArgs = args;
		menu.stop();
		Screen game = new GameplayScreen(this, host, args);
		host.setScreen(game);
		game.start();
	}

	private void showMenu() {
		host.setScreen(menu);
		menu.start();
		initialize();
	}

	private void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(Resources.languageCodes[activeSlot]);
			out.writeBoolean(soundOn);
			writeRecord("settings", bytes.toByteArray());
		} catch (Exception ignored) {
		}
	}

	private static int indexOf(String code) {
		for (int i = 0; i < Resources.languageCodes.length; i++) {
			if (Resources.languageCodes[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	/** The store's one record, or null when there is none. */
	private static byte[] readRecord(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeRecord(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	private static void deleteStore(String store) {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception ignored) {
		}
	}
}
