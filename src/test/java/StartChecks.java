/**
 * Checks of the start and the settings menus, run inside the MIDlet (see {@link Host}).
 */
public final class StartChecks {

	/** Right soft key, item 2 (frame skip), right key three times, Done. */
	public static int raiseFrameSkip() throws Exception {
		Checks.openMenu(false);
		Checks.choose(1);
		for (int i = 0; i < 3; i++) {
			Checks.menuKey(-4);
		}
		Checks.done();
		return GameScreen.savedCount;
	}

	public static int frameSkip() {
		return GameScreen.savedCount;
	}
}
