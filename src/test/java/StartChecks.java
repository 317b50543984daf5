/**
 * Checks of the start and the settings menus, run inside the MIDlet (see {@link Host}).
 */
public final class StartChecks {

	/**
	 * Opens the settings menu (right soft key), goes down to the item, opens it and
	 * presses the keys (digits; r right, l left), then closes the menus with Done.
	 */
	public static void changeSetting(int item, String keys) throws Exception {
		Checks.openMenu(false);
		for (int i = 0; i < item; i++) {
			// Presses down (-2) once per item, so item 0 stays on the first.
			Checks.menuKey(-2);
		}
		Checks.menuKey(-5);
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			// Other characters are sent as their character code: '2' goes as 50.
			Checks.menuKey(c == 'r' ? -4 : c == 'l' ? -3 : c);
		}
		Checks.done();
	}

	/**
	 * Returns the value of a setting by the name of its label.
	 */
	public static Object setting(String name) {
		if (name.equals("frame skip")) {
			return new Integer(GameScreen.frameSkip);
		} else if (name.equals("key 5")) {
			return new Integer(GameSession.keyMap[25]);
		} else if (name.equals("only known files")) {
			return new Boolean(GameEngine.fileBrowser.isOnlyKnownTypes());
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Saves the screen settings as the MIDlet does at its end, with a source
	 * image of the given size and the given colour ratios, changes both and loads
	 * them again; returns the loaded image size and ratios.
	 */
	public static int[] screenSettingsReloaded(int pixels, int[] ratios) throws Exception {
		GameScreen screen = GameEngine.gameScreen;
		ScaledCanvas canvas = screen.getCanvas();
		int[] source = canvas.getPixels(true);
		int[] before = { ScaledCanvas.getAdjust(0), ScaledCanvas.getAdjust(1), ScaledCanvas.getAdjust(2) };
		// Stops the screen so that the game does not draw while the source pixels are swapped.
		screen.stop();
		try {
			canvas.setSourcePixels(new int[pixels]);
			ScaledCanvas.setAdjust(ratios[0], ratios[1], ratios[2]);
			DataWriter out = new DataWriter();
			canvas.saveState(false, out);
			// The originals are put back before loading, so the returned values can only come from
			// the saved stream.
			canvas.setSourcePixels(source);
			ScaledCanvas.setAdjust(before[0], before[1], before[2]);
			canvas.loadState(false, new LittleEndianInputStream(out.toByteArray()));
			return new int[] { canvas.getPixels(true).length, ScaledCanvas.getAdjust(0), ScaledCanvas.getAdjust(1),
					ScaledCanvas.getAdjust(2) };
		} finally {
			// Restores them again in any case, also after a failure.
			canvas.setSourcePixels(source);
			ScaledCanvas.setAdjust(before[0], before[1], before[2]);
			screen.start();
		}
	}

	/**
	 * Whether Open ROM's file browser, entering c/ from the top, lets the name be
	 * selected with the d-pad; then closes the menus with Done.
	 */
	public static boolean listedInC(String name) throws Exception {
		Checks.openMenu(true);
		Checks.choose(0);
		FileBrowser browser = GameEngine.fileBrowser;
		// Goes up to the top first, so the browser enters c/ from the root whatever folder it was
		// left in.
		while (!"/".equals(browser.getPath())) {
			GameChecks.selectAndFire(browser, "..");
		}
		GameChecks.selectAndFire(browser, "c/");
		boolean listed = GameChecks.select(browser, name);
		Checks.done();
		return listed;
	}
}
