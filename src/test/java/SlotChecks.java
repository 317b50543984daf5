import java.lang.reflect.Field;

/**
 * Checks of the save states, run inside the MIDlet (see {@link Host}): the Load
 * and Save state items of the primary menu, the slot carousel, the slot files.
 */
public final class SlotChecks {

	/** Opens Load state (1) or Save state (2) of the primary menu; returns slot 1's label. */
	public static String openSlots(int item) throws Exception {
		Checks.openMenu(true);
		Checks.choose(item);
		// Item 0 is slot 1.
		return MenuBase.manager.getCurrentMenu().getItemLabel(0);
	}

	/** Fires on the selected slot; returns true if the game screen came back. */
	public static boolean fire() throws Exception {
		Checks.menuKey(-5);
		// A refused load leaves the slot carousel open.
		if (MenuBase.manager.getCurrentMenu() instanceof SlotStore) {
			return false;
		}
		GameChecks.awaitRunning();
		return true;
	}

	/** Presses a key in the slot carousel; returns slot 1's label after it. */
	public static String slotKey(int code) throws Exception {
		Checks.menuKey(code);
		return MenuBase.manager.getCurrentMenu().getItemLabel(0);
	}

	/** Closes the menus with Done and waits for the game to run. */
	public static void done() throws Exception {
		Checks.done();
		GameChecks.awaitRunning();
	}

	/** The label of an empty slot. */
	public static String emptyLabel() {
		return Strings.getFormat(4);
	}

	/** A copy of the canvas's pixel map once the game has drawn a few frames. */
	public static int[] picture() throws Exception {
		// Lets the game draw a few frames, then copies the map so that later frames cannot change
		// the result.
		Thread.sleep(400);
		for (int i = 0; i < 100; i++) {
			int[] map = GameChecks.canvas().pixelMap;
			if (map != null) {
				return (int[]) map.clone();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no picture");
	}

	static String slotName(int slot) {
		return GameSession.saveName + Strings.get(81) + slot;
	}

	/** Writes the version code into the first two bytes of the slot's file. */
	public static void setSlotVersion(int slot, int version) throws Exception {
		byte[] data = GameEngine.getFileRoot().openInput(slotName(slot)).readAll();
		// The version code is stored high byte first.
		data[0] = (byte) (version >> 8);
		data[1] = (byte) version;
		DataWriter out = GameEngine.getFileRoot().openOutput(slotName(slot));
		out.write(data);
		out.close();
	}

	public static int versionCode() {
		return GameEngine.getVersionCode();
	}

	/** Reads the slot as Load state does: null if refused or missing. */
	public static byte[] readSlot(int slot) throws Exception {
		// The slot store is a private field of the MIDlet, so it is read through reflection.
		Field slots = SmsEmulator.class.getDeclaredField("slots");
		slots.setAccessible(true);
		return ((SlotStore) slots.get(GameEngine.instance)).readSlot(slot);
	}

	/** Writes a file with the given name into the directory of the saved states. */
	public static void writeFile(String name) throws Exception {
		DataWriter out = GameEngine.getFileRoot().openOutput(name);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
	}

	public static boolean hasFile(String name) throws Exception {
		return GameEngine.getFileRoot().hasEntry(name);
	}

	public static boolean hasSlot(int slot) throws Exception {
		return hasFile(slotName(slot));
	}

	/**
	 * Settings menu, Delete all saved states, then OK (left soft key) or Cancel
	 * (right soft key) in its message; closes the menus.
	 */
	public static void deleteAll(boolean ok) throws Exception {
		Checks.openMenu(false);
		GameChecks.chooseLabel(30);
		// The left soft key (-6) is OK, and the right soft key (-7) is Cancel.
		Checks.menuKey(ok ? -6 : -7);
		done();
	}
}
