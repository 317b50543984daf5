import java.io.IOException;

/**
 * The session of the loaded game: its save name, its title, the key map that
 * turns the canvas's key states into joypad bits, and the thumbnail of the
 * last frame for the save slots.
 */
public abstract class GameSession extends GameScreen {

	/**
	 * The name under which the game's cartridge RAM and save slots are stored.
	 */
	public static String saveName = "";

	/**
	 * The file name of the loaded game.
	 */
	public static String gameName = "";

	/**
	 * When set, the joypad pans the picture as a pointer.
	 */
	public static boolean pointerMode;

	/**
	 * Joypad bits for each key code (index key code - 1): 1 up, 2 down, 4 left,
	 * 8 right, 16 button 1, 32 button 2, 256 pause/start.
	 */
	public static final int[] keyMap = new int[KeyMapper.getKeyCount()];

	/**
	 * The thumbnail of the last frame; sized to fit the slot carousel.
	 */
	private static PixelBuffer thumbnail;

	static {
		// Some keys set two direction bits: 5 is up and left, 9 up and right, 6 down and left, 10
		// down and right.
		keyMap[0] = keyMap[22] = 1;
		keyMap[1] = keyMap[28] = 2;
		keyMap[2] = keyMap[24] = 4;
		keyMap[3] = keyMap[26] = 8;
		keyMap[21] = 5;
		keyMap[23] = 9;
		keyMap[27] = 6;
		keyMap[29] = 10;
		keyMap[4] = keyMap[25] = keyMap[11] = 16;
		keyMap[19] = keyMap[20] = keyMap[12] = 32;
		keyMap[18] = 256;
	}

	protected GameSession(int w, int h) {
		super(w, h);
	}

	/**
	 * Returns the thumbnail buffer of the last frame.
	 */
	public static PixelBuffer getThumbnail() {
		if (thumbnail == null) {
			// Made only once, so later changes of the menu size do not resize it. E.g. menu height
			// 200 and font size 20 give 120 high by 160 wide.
			int h = MenuBase.manager.menuHeight - 4 * MenuBase.fontSize;
			thumbnail = new PixelBuffer(h * 4 / 3, h);
		}
		return thumbnail;
	}

	/**
	 * Reads the joypad bits of the keys held on the canvas.
	 */
	protected static int readKeys() {
		int keys = 0;
		canvas.keyDirty = false;
		for (int i = 0; i < keyMap.length; i++) {
			if (canvas.keyStates[i] == 1 || canvas.keyStates[i] == 3) {
				// The bits of all held keys are ORed, so keys that share a bit count once.
				keys |= keyMap[i];
			}
		}
		return keys;
	}

	protected void draw() {
		canvas.refreshIfDirty();
	}

	/**
	 * Returns true while a game is loaded.
	 */
	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Unloads the current game, then loads a game of the given type from the
	 * stream; it runs from the next {@link #start}.
	 */
	public final void open(int type, LittleEndianInputStream in, String name) throws IOException {
		// The old game's onUnload runs before the new entry is read. loaded is set only after
		// readEntry returns, so a failing read leaves no game loaded and gameName unchanged.
		unload();
		readEntry(type, in);
		gameName = name;
		loaded = true;
		reload(0);
	}

	/**
	 * Resets the loaded game.
	 */
	public final void restart() {
		reload(0);
	}

	/**
	 * Unloads the current game, if any.
	 */
	public final void unload() throws IOException {
		if (loaded) {
			// loaded is cleared first, so a failing onUnload still leaves the session unloaded,
			// and a second call does not run onUnload again.
			loaded = false;
			onUnload();
		}
	}

	/**
	 * Returns the state of the loaded game.
	 */
	public final byte[] saveSnapshot() throws IOException {
		return writeSnapshot();
	}

	/**
	 * Restores a state returned by {@link #saveSnapshot}.
	 */
	public final void loadSnapshot(byte[] data) throws IOException {
		readSnapshot(data);
	}

	protected abstract void readEntry(int fileType, LittleEndianInputStream stream) throws IOException;

	protected abstract void onUnload() throws IOException;

	protected abstract byte[] writeSnapshot() throws IOException;

	protected abstract void readSnapshot(byte[] b) throws IOException;
}
