import java.io.File;
import java.lang.reflect.Field;

/**
 * Opens ROMs through the primary menu's "Open ROM" file browser, as a person
 * would, and tells whether the opened game runs; run inside the MIDlet (see {@link Host}).
 */
public final class OpenRomChecks {

	/** Puts test.sms, zipped.sms in game.sms.gz and test.gg in games.pak into c/. */
	public static void putRoms(String rootC) throws Exception {
		byte[] rom = TestRom.build();
		FileSystemChecks.save(new File(rootC, "test.sms"), rom);
		FileSystemChecks.save(new File(rootC, "game.sms.gz"), FileSystemChecks.gzip("zipped.sms", rom));
		FileSystemChecks.save(new File(rootC, "games.pak"),
				FileSystemChecks.pak(new String[] { "readme.txt", "test.gg" }, new byte[][] { "hi".getBytes(), rom }));
	}

	/**
	 * Left soft key, "Open ROM", up the browser's folders until the path's, then
	 * into the given names, the last one a ROM, with the d-pad. Returns the error
	 * dialog's title, or null when the menus closed on the game screen.
	 */
	public static String open(String[] path) throws Exception {
		Checks.openMenu(true);
		Checks.choose(0);
		FileBrowser browser = (FileBrowser) MenuBase.manager.getCurrentMenu();
		String folder = "/";
		// Builds the folders of the path: { "Internet", "T-01/", "Test.sms" } gives
		// "/Internet/T-01/".
		for (int i = 0; i < path.length - 1; i++) {
			folder += path[i].endsWith("/") ? path[i] : path[i] + "/";
		}
		// Goes up until the browser is in one of those folders or at the top.
		while (!folder.startsWith(browser.getPath())) {
			step("..", false);
		}
		String at = "/";
		String title = null;
		for (int i = 0; i < path.length && title == null; i++) {
			at += path[i].endsWith("/") ? path[i] : path[i] + "/";
			// Folders the browser is already in are not entered again: at "/Internet/", the step
			// into Internet is skipped. The last name is always fired. The loop ends at the first
			// error dialog.
			if (i == path.length - 1 || at.length() > browser.getPath().length()) {
				title = step(path[i], i == path.length - 1);
			}
		}
		if (title == null) {
			// Opened without an error, so waits for the game canvas.
			Checks.waitFor(GameEngine.gameScreen.getCanvas());
		}
		return title;
	}

	/** Selects a name and presses fire; returns the error dialog's title, or null. */
	private static String step(String name, boolean file) throws Exception {
		FileBrowser browser = (FileBrowser) MenuBase.manager.getCurrentMenu();
		String from = browser.getPath();
		if (!GameChecks.select(browser, name)) {
			throw new AssertionError(name + " not listed in " + from);
		}
		Checks.menuKey(-5);
		// Polls up to 100 × 50 ms, about 5 s.
		for (int i = 0; i < 100; i++) {
			MenuBase menu = MenuBase.manager.getCurrentMenu();
			// A text scroller that shows up is taken as the error dialog.
			if (menu instanceof TextScroller) {
				Checks.waitIdle();
				return menu.getTitle();
			}
			// A file has opened when no menu is left, a folder when the browser's path has
			// changed.
			if (file ? menu == null : !browser.getPath().equals(from)) {
				return null;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " did not open in " + from);
	}

	/**
	 * The selected name of a file list that has files added and its only-known-types
	 * setting set to what it was, before the list is drawn.
	 */
	public static String selectedAfterAddingFiles(String[] names) throws Exception {
		FileList list = new FileList("files");
		list.setExtensions(new String[] { ".sms" }, null);
		list.addFiles(names);
		list.setOnlyKnownTypes(list.isOnlyKnownTypes());
		return list.getSelectedName();
	}

	/** Whether the Internet cache directory holds the file. */
	public static boolean isCached(String name) throws Exception {
		return GameEngine.getFileRoot().getChild(Strings.get(100)).hasEntry(name);
	}

	/**
	 * Describes the running game once its code has filled the name table:
	 * "name sms|gg" and " red" when a pixel of the left half shows colour 1 as red.
	 */
	public static String running() throws Exception {
		Field field = SmsCore.class.getDeclaredField("vram");
		field.setAccessible(true);
		byte[] vram = (byte[]) field.get(null);
		String red = "";
		// Polls up to 60 × 50 ms, about 3 s, until the name table's first entry is 1 and, in SMS
		// mode only, a red pixel is seen. Game Gear ROMs do not wait for red.
		for (int i = 0; i < 60 && (vram[0x3800] != 1 || SmsCore.smsMode && red.length() == 0); i++) {
			Thread.sleep(50);
			int pixel = leftPixel();
			// Red means a red byte above 0x80 and green and blue bits below 0x4040: 0xFF0000
			// counts, 0xFFFFFF does not.
			red = (pixel >> 16 & 0xFF) > 0x80 && (pixel & 0xFFFF) < 0x4040 ? " red" : "";
		}
		return vram[0x3800] != 1 ? "not running" : GameSession.gameName + (SmsCore.smsMode ? " sms" : " gg") + red;
	}

	private static int leftPixel() {
		ScaledCanvas canvas = GameEngine.gameScreen.getCanvas();
		for (int y = 60; y < 140; y++) {
			for (int x = 64; x < 120; x++) {
				if (canvas.rowVisible[y] && canvas.colVisible[x]) {
					return canvas.pixelMap[canvas.rowMap[y] + canvas.colMap[x]];
				}
			}
		}
		return -1;
	}
}
