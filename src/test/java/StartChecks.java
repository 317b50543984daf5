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
			Checks.menuKey(-2);
		}
		Checks.menuKey(-5);
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			Checks.menuKey(c == 'r' ? -4 : c == 'l' ? -3 : c);
		}
		Checks.done();
	}

	/**
	 * Returns the value of a setting by the name of its label.
	 */
	public static Object setting(String name) {
		if (name.equals("frame skip")) {
			return new Integer(GameScreen.savedCount);
		} else if (name.equals("key 5")) {
			return new Integer(GameSession.keyMap[25]);
		} else if (name.equals("only known files")) {
			return new Boolean(GameEngine.profile.isOnlyKnownTypes());
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Whether Open ROM's file browser, entering c/ from the top, lets the name be
	 * selected with the d-pad; then closes the menus with Done.
	 */
	public static boolean listedInC(String name) throws Exception {
		Checks.openMenu(true);
		Checks.choose(0);
		FileBrowser browser = GameEngine.profile;
		while (!"/".equals(browser.getPath())) {
			GameChecks.selectAndFire(browser, "..");
		}
		GameChecks.selectAndFire(browser, "c/");
		boolean listed = GameChecks.select(browser, name);
		Checks.done();
		return listed;
	}
}
