/*
 * Connects an emulator core to a file browser, save slots and two soft-key menus, and keeps their
 * settings in static fields of SmsCore, GameScreen and GameSession. At start, initialize builds
 * the core and the browser's roots. loadScreens then reads the settings file, shared part first
 * and then this class's part, and shows the game; beforeDestroy writes the file in the same order.
 * Each build of the settings menu fills its lists from the current static values, and onMenuClosed
 * copies them back through applySettings. The controls menu edits one key's button mask at a time
 * through controlKey and controlList, and applyControls folds each edit into GameSession.keyMap.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * The MIDlet: starts the emulator with its file browser, save slots and
 * settings, and builds the menus of the two soft keys.
 */
public class SmsEmulator extends GameEngine {

	/**
	 * The joypad bits of the controls menu's buttons, in its order.
	 */
	private static final int[] BUTTONS = { 1, 2, 4, 8, 16, 32, 256 };

	/**
	 * Reused for every load or save; createSubmenu retitles and reloads it before it is shown.
	 */
	private SlotStore slots;
	/**
	 * Set by createSubmenu (true only for item 2) and read by onItemChosen to decide whether
	 * choosing a slot writes a snapshot or loads one.
	 */
	private boolean savingSlots;
	private MenuBase deleteMessage;
	/**
	 * Kept after the menu is built so applySettings can read what the user chose; sensorMenu stays
	 * null when the device has no sensor support.
	 */
	private CheckList screenMenu, videoMenu, soundMenu, sensorMenu, displayMenu, languageMenu, controlList;
	private RangeList frameSkipMenu, instrumentMenu;
	/**
	 * The position of the "files" item in the settings menu; it moves when the sensor item is left
	 * out, so it is recorded while the menu is built.
	 */
	private int filesItem;
	/**
	 * One-based key number: its mask lives at keyMap[controlKey - 1].
	 */
	private int controlKey;

	/**
	 * Installs the JAR's data pak into the application directory.
	 */
	protected void installDataPak() throws IOException {
		// The resource is read whole into memory and written as one block.
		DataWriter out = getFileRoot().openOutput(Strings.get(95));
		out.write(new LittleEndianInputStream(Strings.get(89)).readAll());
		out.close();
	}

	/**
	 * Creates the emulator, the file browser's roots and the save slots.
	 */
	protected void initialize() throws Exception {
		gameScreen = new SmsCore();
		// The directory must exist before configure is handed its child node.
		getFileRoot().create(Strings.get(100));
		AlphabetIndexNode.configure(getAppProperty("Index-URL"), Strings.get(99), getFileRoot().getChild(Strings.get(100)));
		// The gzip and pak extensions come from the node classes' own lists, so the browser
		// filters on the same names those nodes accept.
		fileBrowser.setRoots(new String[] { ".gg", ".sms", GzipNode.EXTENSIONS[0], PakNode.EXTENSIONS[0] }, null, true,
				Strings.get(88), new FileNode[] { new FileConnectionSystem(), new AlphabetIndexNode(), new GzipNode(), new PakNode() });
		slots = new SlotStore();
	}

	/**
	 * Restores the saved settings over the defaults and shows the game screen.
	 */
	protected void loadScreens() {
		ScaledCanvas.setEnabled(true);
		GameView.getInstance().setFullScreenMode(true);
		try {
			// A missing or short file throws into the catch below; any field assigned before the
			// failure keeps its read value, and the rest keep their defaults.
			LittleEndianInputStream in = getFileRoot().openInput(Strings.get(86));
			restoreState(true, in);
			restoreState(false, in);
			in.close();
		} catch (Exception e) {
			// no saved settings yet: the defaults stay
		}
		showGame();
	}

	protected void beforeDestroy() throws Exception {
		// Shared part first and this class's part second, the order loadScreens reads them in.
		DataWriter out = getFileRoot().openOutput(Strings.get(86));
		saveState(true, out);
		saveState(false, out);
		out.close();
		((GameSession) gameScreen).unload();
	}

	protected void releaseResources() {
		slots = null;
		deleteMessage = null;
		gameScreen = null;
	}

	/**
	 * The fields carry no tags, so this order must match restoreState field for field. Programs
	 * and notes go out as single bytes; the menu limits them to 0..127 and 0..64. Each key mask is
	 * a little-endian 16-bit value, and the largest mask, the sum of BUTTONS, is 319.
	 */
	protected void saveState(boolean shared, DataWriter out) throws IOException {
		super.saveState(shared, out);
		if (!shared) {
			out.writeBoolean(SmsCore.maskLeftColumn);
			out.writeBoolean(SmsCore.ggFullView);
			out.writeBoolean(SmsCore.collisionCheck);
			out.writeBoolean(GameSession.pointerMode);
			out.writeBoolean(SmsCore.tone0Enabled);
			out.writeBoolean(SmsCore.tone1Enabled);
			out.writeBoolean(SmsCore.tone2Enabled);
			out.writeBoolean(SmsCore.noiseEnabled);
			out.write(SmsCore.tone0Program);
			out.write(SmsCore.tone1Program);
			out.write(SmsCore.tone2Program);
			out.write(SmsCore.noiseNote);
			out.write(SmsCore.pitchTolerance);
			for (int i = 0; i < GameSession.keyMap.length; i++) {
				out.writeShortLE(GameSession.keyMap[i]);
			}
		}
	}

	/**
	 * Mirrors saveState; readUnsignedShort reads back what writeShortLE wrote, as FileSystemTest
	 * checks with 0xBEEF.
	 */
	protected void restoreState(boolean shared, LittleEndianInputStream in) throws IOException {
		super.restoreState(shared, in);
		if (!shared) {
			SmsCore.maskLeftColumn = in.readBoolean();
			SmsCore.ggFullView = in.readBoolean();
			SmsCore.collisionCheck = in.readBoolean();
			GameSession.pointerMode = in.readBoolean();
			SmsCore.tone0Enabled = in.readBoolean();
			SmsCore.tone1Enabled = in.readBoolean();
			SmsCore.tone2Enabled = in.readBoolean();
			SmsCore.noiseEnabled = in.readBoolean();
			SmsCore.tone0Program = in.read();
			SmsCore.tone1Program = in.read();
			SmsCore.tone2Program = in.read();
			SmsCore.noiseNote = in.read();
			SmsCore.pitchTolerance = in.read();
			for (int i = 0; i < GameSession.keyMap.length; i++) {
				GameSession.keyMap[i] = in.readUnsignedShort();
			}
		}
	}

	/**
	 * The left soft key's menu: open ROM, load state, save state, reset, exit.
	 */
	protected MenuBase createPrimaryMenu() {
		// Load, save and reset are enabled only with a ROM loaded. Among the options, the browser
		// opens for item 0, and the slot items 1 and 2 carry this so createSubmenu supplies their
		// menu.
		boolean loaded = ((GameSession) gameScreen).isLoaded();
		return ScreenManager.createChoice(Strings.getFormat(13), formats(14, 5), new boolean[] { true, loaded, loaded, loaded, true },
				new Object[] { fileBrowser, this, this, null, null });
	}

	/**
	 * The right soft key's menu of settings.
	 */
	protected MenuBase createSecondaryMenu() {
		GameView view = GameView.getInstance();
		// Every list starts from the current values, so the menu opens showing the live settings,
		// and applySettings reads them back by the same indexes.
		screenMenu = ScreenManager.createSelect(null, formats(154, 5), null, gameScreen.getCanvas().getMenuState(), null);
		// Four ints per row, beginning with the current value; instrumentMenu below has five such
		// rows.
		frameSkipMenu = ScreenManager.createTable(null, formats(21, 1), null, new int[] { GameScreen.frameSkip, 0, 9, 1 });
		// The first check stands for videoStandard 1; applySettings maps it back to 1 or 0.
		videoMenu = ScreenManager.createCheckList(null, formats(32, 5), null, new boolean[] { GameScreen.videoStandard == 1,
				SmsCore.maskLeftColumn, SmsCore.ggFullView, SmsCore.collisionCheck, GameSession.pointerMode });
		soundMenu = ScreenManager.createCheckList(null, formats(37, 5), null, new boolean[] { GameScreen.musicOn,
				SmsCore.tone0Enabled, SmsCore.tone1Enabled, SmsCore.tone2Enabled, SmsCore.noiseEnabled });
		instrumentMenu = ScreenManager.createTable(null, new String[] { Strings.getFormat(42), Strings.getFormat(46),
				Strings.getFormat(47), Strings.getFormat(48), Strings.getFormat(49) }, null, new int[] {
				SmsCore.tone0Program, 0, 127, 1, SmsCore.tone1Program, 0, 127, 1, SmsCore.tone2Program, 0, 127, 1,
				SmsCore.noiseNote, 0, 127, 1, SmsCore.pitchTolerance, 0, 64, 1 });
		ScrollingMenu controls = new ScrollingMenu(null);
		controls.setText(Strings.getFormat(50));
		displayMenu = ScreenManager.createCheckList(null, formats(60, 3), null, new boolean[] { view.isFullScreen(),
				view.isBacklightEnabled(), ScaledCanvas.isEnabled() });
		Vector names = new Vector();
		// Languages are counted until getLocaleCode returns null; each name is format i with its
		// first three characters dropped.
		for (int i = 0; Strings.getLocaleCode(i) != null; i++) {
			names.addElement(Strings.getFormat(i).substring(3));
		}
		String[] languages = new String[names.size()];
		names.copyInto(languages);
		languageMenu = ScreenManager.createSelect(null, languages, null, currentLanguage, null);
		deleteMessage = createMessage(Strings.getFormat(63));
		TextScroller about = new TextScroller(null, Strings.formatWith(64, new Object[] { appName, getAppProperty("MIDlet-Version") }));

		// Labels and options grow side by side, so an item's index is the same in both arrays.
		Vector labels = new Vector();
		Vector options = new Vector();
		addItem(labels, options, Strings.getFormat(20), screenMenu);
		addItem(labels, options, Strings.getFormat(21), frameSkipMenu);
		addItem(labels, options, Strings.getFormat(22), videoMenu);
		addItem(labels, options, Strings.getFormat(23), soundMenu);
		addItem(labels, options, Strings.getFormat(24), instrumentMenu);
		addItem(labels, options, Strings.getFormat(25), controls);
		// Cleared so that, without sensor support, applySettings does not read a list from an
		// earlier build.
		sensorMenu = null;
		if (hasSensorSupport()) {
			sensorMenu = ScreenManager.createCheckList(null, formats(58, 2), null, new boolean[] { tiltEnabled, orientationEnabled });
			addItem(labels, options, Strings.getFormat(26), sensorMenu);
		}
		addItem(labels, options, Strings.getFormat(27), displayMenu);
		addItem(labels, options, Strings.getFormat(28), languageMenu);
		// Taken before the item is added, so it is that item's index: 9 with the sensor item (0..8
		// before it), 8 without.
		filesItem = labels.size();
		// No option: choosing it reaches onItemChosen, which toggles the filter.
		addItem(labels, options, filesLabel(), null);
		addItem(labels, options, Strings.getFormat(30), deleteMessage);
		addItem(labels, options, Strings.getFormat(31), about);
		String[] labelArray = new String[labels.size()];
		Object[] optionArray = new Object[options.size()];
		labels.copyInto(labelArray);
		options.copyInto(optionArray);
		return ScreenManager.createChoice(Strings.getFormat(19), labelArray, null, optionArray);
	}

	/**
	 * Opens the save slots for the load (1) or save (2) item of the primary menu.
	 */
	protected MenuBase createSubmenu(MenuBase menu, int item) throws Exception {
		// Item 2 saves; item 1 loads.
		savingSlots = item == 2;
		slots.setTitle(menu.getItemLabel(item));
		// Reloaded each time so the list reflects slots written or purged since the last visit.
		slots.reload();
		return slots;
	}

	/**
	 * Acts on an item chosen in a menu: a ROM, a slot, reset, exit or "show all files".
	 */
	protected void onItemChosen(MenuBase menu, int item) throws Exception {
		GameSession session = (GameSession) gameScreen;
		if (menu == fileBrowser) {
			try {
				// If open throws, the finally block still clears the busy state, and the menus
				// stay open because close is skipped.
				session.open(fileBrowser.getSelectedType(), fileBrowser.openSelected(), fileBrowser.getSelectedName());
			} finally {
				// the browser shows itself busy from the choice until the game is loaded
				fileBrowser.hideBusy();
			}
			screenManager.close();
		} else if (menu == slots) {
			if (savingSlots) {
				slots.writeSlot(item, session.saveSnapshot());
			} else {
				byte[] data = slots.readSlot(item);
				// An empty slot gives null: nothing is loaded and the slot list stays open.
				if (data == null) {
					return;
				}
				session.loadSnapshot(data);
			}
			screenManager.close();
		} else if (menu == primaryMenu) {
			// Item 3 restarts the game; any other primary item that reaches here ends the
			// application.
			if (item == 3) {
				session.restart();
				screenManager.close();
			} else {
				destroyApp(true);
				notifyDestroyed();
			}
		} else if (menu == secondaryMenu && item == filesItem) {
			// Toggles the filter and relabels the item in place, so the menu need not be rebuilt.
			fileBrowser.setOnlyKnownTypes(!fileBrowser.isOnlyKnownTypes());
			menu.getItem(item).label = filesLabel();
		}
	}

	/**
	 * The left soft key of the delete message: deletes all saved states.
	 */
	protected void onLeftSoftKey(MenuBase menu) throws Exception {
		// For any other menu, the left soft key only goes back.
		if (menu == deleteMessage) {
			slots.purgeSlots();
		}
		screenManager.goBack();
	}

	/**
	 * The right soft key of the delete message: cancels.
	 */
	protected void onRightSoftKey(MenuBase menu) throws Exception {
		screenManager.goBack();
	}

	/**
	 * The menu closed: applies the settings and goes back to the game.
	 */
	protected void onMenuClosed(MenuBase menu) throws Exception {
		// Cleared after use, so the settings are applied once per build of the settings menu.
		if (secondaryMenu != null) {
			applySettings();
			secondaryMenu = null;
		}
		// Saves a key edit still pending when the menus close.
		applyControls();
		showGame();
		gameScreen.start();
	}

	/**
	 * Shows the game screen, with the menus' names on the soft keys when not in full screen
	 * and no key held from before the menu.
	 */
	private void showGame() {
		gameScreen.getCanvas().setSoftKeys(Strings.getFormat(13), Strings.getFormat(19));
		// Drops keys held when the menu opened, so the game does not see them as still down.
		gameScreen.getCanvas().clearKeys();
		gameScreen.getCanvas().show();
	}

	/**
	 * The buttons of the key pressed in the controls menu.
	 */
	protected MenuBase createKeyMenu(int key) throws Exception {
		// Saves the previous key's edit before controlList is replaced for this key.
		applyControls();
		controlKey = key;
		boolean[] checked = new boolean[BUTTONS.length];
		for (int i = 0; i < BUTTONS.length; i++) {
			// For example, keyMap[key - 1] = 5 has bits 1 and 4, which check items 0 and 2.
			checked[i] = (GameSession.keyMap[key - 1] & BUTTONS[i]) != 0;
		}
		return controlList = ScreenManager.createCheckList(null, formats(51, BUTTONS.length), null, checked);
	}

	private void applyControls() {
		if (controlList != null) {
			int bits = 0;
			for (int i = 0; i < BUTTONS.length; i++) {
				if (controlList.isChecked(i)) {
					bits |= BUTTONS[i];
				}
			}
			// Replaces the key's whole mask; with nothing checked it becomes 0.
			GameSession.keyMap[controlKey - 1] = bits;
			controlList = null;
		}
	}

	/**
	 * The indexes here must match the boolean arrays built in createSecondaryMenu.
	 */
	private void applySettings() {
		GameView view = GameView.getInstance();
		view.setFullScreenMode(displayMenu.isChecked(0));
		view.setBacklightEnabled(displayMenu.isChecked(1));
		ScaledCanvas.setEnabled(displayMenu.isChecked(2));
		gameScreen.getCanvas().setMenuState(screenMenu.getSelectedIndex(), true);
		GameScreen.frameSkip = frameSkipMenu.getValue(0);
		GameScreen.videoStandard = videoMenu.isChecked(0) ? 1 : 0;
		SmsCore.maskLeftColumn = videoMenu.isChecked(1);
		SmsCore.ggFullView = videoMenu.isChecked(2);
		SmsCore.collisionCheck = videoMenu.isChecked(3);
		GameSession.pointerMode = videoMenu.isChecked(4);
		GameScreen.musicOn = soundMenu.isChecked(0);
		SmsCore.tone0Enabled = soundMenu.isChecked(1);
		SmsCore.tone1Enabled = soundMenu.isChecked(2);
		SmsCore.tone2Enabled = soundMenu.isChecked(3);
		SmsCore.noiseEnabled = soundMenu.isChecked(4);
		SmsCore.tone0Program = instrumentMenu.getValue(0);
		SmsCore.tone1Program = instrumentMenu.getValue(1);
		SmsCore.tone2Program = instrumentMenu.getValue(2);
		SmsCore.noiseNote = instrumentMenu.getValue(3);
		SmsCore.pitchTolerance = instrumentMenu.getValue(4);
		// Present only when the device reported sensor support at menu build.
		if (sensorMenu != null) {
			tiltEnabled = sensorMenu.isChecked(0);
			orientationEnabled = sensorMenu.isChecked(1);
		}
		switchLanguage(languageMenu.getSelectedIndex());
	}

	private String filesLabel() {
		// Format 29 is filled with format 6 or format 7, depending on the browser's filter.
		return Strings.formatFormat(29, Strings.getFormat(fileBrowser.isOnlyKnownTypes() ? 6 : 7));
	}

	private static void addItem(Vector labels, Vector options, String label, Object option) {
		labels.addElement(label);
		options.addElement(option);
	}

	/**
	 * Consecutive formats: formats(14, 5) returns formats 14 through 18.
	 */
	private static String[] formats(int first, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = Strings.getFormat(first + i);
		}
		return texts;
	}
}
