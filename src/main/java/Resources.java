import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared fonts, images and texts: the string table of the chosen language and the text lists,
 * both bundled as UTF-8 text files, one entry a line.
 */
public class Resources {

	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Image headerImage = loadImage("/header.png");
	public static final Image progressBarImage = loadImage("/progressBar.png");
	/** Arguments handed to format. */
	public static final String[] args = new String[3];
	public static final String[] languageCodes = {"en", "de", "fr", "it", "es"};
	/** Each language's own name, then the left and right soft key labels of the language list. */
	public static final String[][] languages = {
			{"English", "Select", "Exit"},
			{"Deutsch", "Wählen", "Ende"},
			{"Français", "Choisir", "Quitter"},
			{"Italiano", "Scegli", "Esci"},
			{"Español", "Elegir", "Salir"}
	};
	/** RGB of the palette values 0-7. */
	private static final int[] palette = {0x000000, 0xFFFFFF, 0xC83C28, 0x3CA03C, 0x3C64C8, 0xE6C828, 0x8C8C8C, 0x643C1E};

	/** The chosen language's strings, indexed by id. */
	private static String[] strings;

	/** Loads the string table of language code, such as "en". */
	public static void loadStrings(String code) {
		strings = readLines("/lang_" + code + ".txt");
	}

	public static String getString(int id) {
		return strings[id];
	}

	public static String getMapName(int map) {
		return getString(19 + map);
	}

	/** Variant v of a map is labelled by string 35 + v; variant 2 is the one-map battle. */
	public static String getVariantName(int variant) {
		return getString(35 + variant);
	}

	/** Text list 0-3 in language slot, or list 6, the same in every language. */
	public static String[] getTextList(int list, int slot) {
		String path = "/text" + list;
		if (list != 6) {
			path = path + "_" + languageCodes[slot];
		}
		return readLines(path + ".txt");
	}

	/** Null when the image is not bundled. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces {0}, {1} and {2} in pattern by the matching args. */
	public static String format(String pattern, String[] args) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '{' && i + 2 < pattern.length() && pattern.charAt(i + 2) == '}') {
				result.append(args[pattern.charAt(i + 1) - '0']);
				i += 2;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	public static String[] splitWords(String text) {
		return split(text, ' ');
	}

	public static int toColor(int value) {
		return palette[value];
	}

	/** id -1 clears the label on that side. */
	public static void setSoftKey(ScreenHost host, int id, boolean left) {
		host.setSoftKeyLabel(id == -1 ? null : getString(id), left);
	}

	/** Column 1 or 2 of language row: the language list's soft key labels in that language. */
	public static void setMenuSoftKey(ScreenHost host, int row, int column, boolean left) {
		host.setSoftKeyLabel(languages[row][column], left);
	}

	private static String[] readLines(String path) {
		StringBuffer text = new StringBuffer();
		try {
			InputStream in = Resources.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				if (c != '\r') {
					text.append((char) c);
				}
			}
			reader.close();
		} catch (Exception e) {
			return new String[0];
		}
		// A final line break ends the last line; it starts no empty one.
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.setLength(text.length() - 1);
		}
		return split(text.toString(), '\n');
	}

	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
