/**
 * The canvas that shows one Screen and draws its soft key labels.
 */
public interface ScreenHost {

	/** Forgets the held soft key (true) or the held other key (false), so it is not repeated. */
	void resetKeyState(boolean softKey);

	/** null: no label on that side. */
	void setSoftKeyLabel(String label, boolean left);
}
