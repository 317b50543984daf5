import java.lang.reflect.Field;

/**
 * Test code that runs inside the MIDlet's class loader (see {@link Host}): it
 * drives the running MIDlet through its keys, as a person would, and reads its state.
 */
public final class Checks {

	public static boolean isStarted() {
		return GameEngine.instance != null && GameEngine.gameScreen != null
				&& GameView.getInstance().getCurrentScene() == GameEngine.gameScreen.getCanvas();
	}

	public static void destroy() {
		GameEngine.instance.destroyApp(true);
	}

	/** Chooses Exit in the game menu and waits until the MIDlet is gone. */
	public static void exit() throws Exception {
		openMenu(true);
		press('5');
		// Waits at most 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && GameEngine.instance != null; i++) {
			Thread.sleep(50);
		}
		if (GameEngine.instance != null) {
			throw new AssertionError("Exit did not end the MIDlet");
		}
	}

	/** Presses and releases a device key code (soft keys -6, -7; d-pad -1..-5; digits '0'..'9'). */
	public static void press(int code) throws Exception {
		GameView view = GameView.getInstance();
		view.keyPressed(code);
		view.keyReleased(code);
	}

	/** Holds a device key down for the given time. */
	public static void hold(int code, long millis) throws Exception {
		GameView view = GameView.getInstance();
		view.keyPressed(code);
		Thread.sleep(millis);
		view.keyReleased(code);
	}

	/** Presses a key of the menu and waits until the menus are still again. */
	public static void menuKey(int code) throws Exception {
		press(code);
		Thread.sleep(100);
		waitIdle();
	}

	/** Opens the primary (left soft key) or secondary (right soft key) menu. */
	public static MenuBase openMenu(boolean primary) throws Exception {
		// Key -6 is the left soft key, -7 the right.
		menuKey(primary ? -6 : -7);
		return MenuBase.manager.getCurrentMenu();
	}

	/** Chooses item index (0-8) of the current menu with its number key. */
	public static void choose(int index) throws Exception {
		// Index 0 is key '1'. Only indices 0 to 8 have a digit key.
		menuKey('1' + index);
	}

	/** Closes the menus with Done and waits for the game screen. */
	public static void done() throws Exception {
		menuKey(-7);
		waitFor(GameEngine.gameScreen.getCanvas());
	}

	/** Waits until the menus are not moving and the event queue is idle. */
	public static void waitIdle() throws Exception {
		// The manager's state field is private, so it is read by reflection.
		Field state = ScreenManager.class.getDeclaredField("state");
		state.setAccessible(true);
		for (int i = 0; i < 200; i++) {
			int s = state.getInt(MenuBase.manager);
			MenuBase menu = MenuBase.manager.getCurrentMenu();
			// States 0 and 2 count as still. The state is read again after 250 ms, so one passing
			// through them does not count.
			if ((s == 0 || s == 2) && (menu == null || !menu.busy && !menu.showingProgress)) {
				Thread.sleep(250);
				if (state.getInt(MenuBase.manager) == s) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the menus did not settle");
	}

	/** Waits until the given scene is the current one. */
	public static void waitFor(BaseScreen scene) throws Exception {
		// At most 5 s.
		for (int i = 0; i < 100 && GameView.getInstance().getCurrentScene() != scene; i++) {
			Thread.sleep(50);
		}
		if (GameView.getInstance().getCurrentScene() != scene) {
			throw new AssertionError("not shown: " + scene);
		}
	}
}
