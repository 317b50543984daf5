import java.util.Vector;

/**
 * Checks of a running game, run inside the MIDlet (see {@link Host}): they open
 * ROMs, press keys and read the picture from the canvas's pixel map.
 */
public final class GameChecks {

	/** The test ROM's colours in the canvas's RGB: SMS colour c has red (c & 3) << 22, green, blue. */
	public static final int RED = 0xC00000, WHITE = 0xC0C0C0, BLUE = 0x0000C0;

	static GameSession session() {
		return (GameSession) GameEngine.gameScreen;
	}

	static ScaledCanvas canvas() {
		return GameEngine.gameScreen.getCanvas();
	}

	/**
	 * Opens c/name with Open ROM: goes to the folder c/ through ".." and "c/"
	 * (entering it again lists it again), selects the file with the down key, fires.
	 */
	public static void openByMenu(String name) throws Exception {
		Checks.openMenu(true);
		Checks.choose(0);
		FileBrowser browser = GameEngine.fileBrowser;
		// At most six moves: "c/" from the root, ".." from anywhere else. Entering c/ again
		// relists it.
		for (int i = 0; i < 6 && !("/c/".equals(browser.getPath()) && has(browser, name)); i++) {
			selectAndFire(browser, "/".equals(browser.getPath()) ? "c/" : "..");
		}
		selectAndFire(browser, name);
		awaitRunning();
	}

	/** Waits until the game screen is shown and its worker runs. */
	public static void awaitRunning() throws Exception {
		Checks.waitFor(canvas());
		for (int i = 0; i < 100 && !GameScreen.worker.isRunning(); i++) {
			Thread.sleep(50);
		}
	}

	private static boolean has(MenuBase menu, String label) {
		for (int i = 0; i < menu.itemCount; i++) {
			if (menu.items[i].label.equals(label)) {
				return true;
			}
		}
		return false;
	}

	/** Moves the browser's selection down to the name; false if it is not listed. */
	static boolean select(FileBrowser browser, String name) throws Exception {
		// itemCount + 1 presses are enough to pass every item once.
		for (int i = 0; i <= browser.itemCount && !name.equals(browser.getSelectedName()); i++) {
			Checks.menuKey(-2);
		}
		return name.equals(browser.getSelectedName());
	}

	static void selectAndFire(FileBrowser browser, String name) throws Exception {
		if (!select(browser, name)) {
			throw new AssertionError("not listed: " + name + " in " + browser.getPath());
		}
		Checks.menuKey(-5);
	}

	/** Opens a ROM as the file browser does (type 0 .gg, 1 .sms) and runs it. */
	public static void open(int type, byte[] rom, String name) throws Exception {
		GameScreen screen = GameEngine.gameScreen;
		// The worker is stopped while the ROM is replaced and started only after the canvas is
		// shown.
		screen.stop();
		session().open(type, new LittleEndianInputStream(rom), name);
		canvas().show();
		screen.start();
	}

	/** The canvas's zoom, rotation and contrast. */
	public static int[] screen() {
		return new int[] { ScaledCanvas.getZoom(), ScaledCanvas.getRotation(), ScaledCanvas.getAdjust(0) };
	}

	/** The view size of the canvas: width, height. */
	public static int[] viewSize() {
		return new int[] { ScaledCanvas.viewWidth, ScaledCanvas.viewHeight };
	}

	/**
	 * The distinct RGB colours of the visible source pixels in x0..x1, line0..line1
	 * of the picture, once they are the given colour or after 3 s.
	 */
	public static int[] awaitColours(int x0, int line0, int x1, int line1, int rgb) throws Exception {
		int[] colours = null;
		for (int i = 0; i < 150; i++) {
			colours = colours(x0, line0, x1, line1);
			if (colours.length == 1 && colours[0] == rgb) {
				break;
			}
			Thread.sleep(20);
		}
		return colours;
	}

	/** The distinct RGB colours of the visible source pixels in x0..x1, line0..line1 of the picture. */
	public static int[] colours(int x0, int line0, int x1, int line1) throws Exception {
		ScaledCanvas c = canvas();
		for (int tries = 0; tries < 200; tries++) {
			// The maps are taken once into locals because the canvas may replace them at any time.
			// A mismatch throws below and is tried again, up to 200 × 20 ms.
			int[] map = c.pixelMap, rows = c.rowMap, cols = c.colMap;
			boolean[] rowVisible = c.rowVisible, colVisible = c.colVisible;
			if (map != null && rows != null && cols != null && rowVisible != null && colVisible != null) {
				try {
					Vector seen = new Vector();
					for (int line = line0; line <= line1; line++) {
						for (int x = x0; rowVisible[line] && x <= x1; x++) {
							// The high byte is masked off, leaving RGB.
							Integer rgb = colVisible[x] ? new Integer(map[rows[line] + cols[x]] & 0xFFFFFF) : null;
							if (rgb != null && !seen.contains(rgb)) {
								seen.addElement(rgb);
							}
						}
					}
					int[] colours = new int[seen.size()];
					for (int i = 0; i < colours.length; i++) {
						colours[i] = ((Integer) seen.elementAt(i)).intValue();
					}
					return colours;
				} catch (ArrayIndexOutOfBoundsException e) {
					// the maps were being rebuilt
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no picture");
	}

	/** The first visible white column on the sprite's lines, or -1. */
	public static int spriteX() throws Exception {
		for (int x = 0; x < 256; x++) {
			int[] colours = colours(x, 91, x, 98);
			for (int i = 0; i < colours.length; i++) {
				if (colours[i] == WHITE) {
					return x;
				}
			}
		}
		return -1;
	}

	/** Holds one or two device keys for the given time. */
	public static void hold(int code, int code2, int millis) throws Exception {
		GameView view = GameView.getInstance();
		view.keyPressed(code);
		view.keyPressed(code2);
		Thread.sleep(millis);
		view.keyReleased(code);
		view.keyReleased(code2);
		Thread.sleep(200);
	}

	/** Chooses the item of the current menu whose label is the given format string. */
	static void chooseLabel(int format) throws Exception {
		MenuBase menu = MenuBase.manager.getCurrentMenu();
		String label = Strings.getFormat(format);
		int index = 0;
		while (!menu.getItemLabel(index).equals(label)) {
			index++;
		}
		// Digit keys reach only indices 0 to 8. Later items are reached with the up key, then
		// fired.
		if (index < 9) {
			Checks.choose(index);
		} else {
			while (menu.selectedIndex != index) {
				Checks.menuKey(-1);
			}
			Checks.menuKey(-5);
		}
	}

	/** Sets a check box of a check list in the settings menu, then closes the menus. */
	public static void setSetting(int menuFormat, int item, boolean on) throws Exception {
		Checks.openMenu(false);
		chooseLabel(menuFormat);
		CheckList list = (CheckList) MenuBase.manager.getCurrentMenu();
		if (list.isChecked(item) != on) {
			Checks.choose(item);
		}
		Checks.done();
		awaitRunning();
	}

	/**
	 * Holds a device key on the game screen, opens the game menu, releases the key
	 * in the menu and closes the menu with Done.
	 */
	public static void holdIntoMenu(int code) throws Exception {
		GameView view = GameView.getInstance();
		// The key is released only inside the menu, so Done shows whether the game still sees it
		// held.
		view.keyPressed(code);
		Thread.sleep(200);
		Checks.openMenu(true);
		view.keyReleased(code);
		Checks.done();
		awaitRunning();
	}

	/** Chooses Reset in the game menu. */
	public static void reset() throws Exception {
		Checks.openMenu(true);
		Checks.choose(3);
		awaitRunning();
	}

	/** Sets the tilt setting in the Sensors menu. */
	public static void setTilt(boolean on) throws Exception {
		setSetting(26, 0, on);
	}

	/** The horizontal pan once it is the given value or after 3 s. */
	public static int awaitPanX(int value) throws Exception {
		for (int i = 0; i < 150 && ScaledCanvas.getPanX() != value; i++) {
			Thread.sleep(20);
		}
		return ScaledCanvas.getPanX();
	}
}
