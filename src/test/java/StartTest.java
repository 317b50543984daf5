/*
 * Tests launch the program through Host and drive it with Host.call, naming a checks class, a
 * method and its arguments, to check startup, settings, file listing and the data pak. Host.start
 * runs once before all the tests. The restart and data pak tests stop the host and start it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	/**
	 * Applies the key presses to a menu item, then reads the named setting back.
	 */
	private static Object changed(int item, String keys, String setting) throws Exception {
		Host.call("StartChecks", "changeSetting", item, keys);
		return Host.call("StartChecks", "setting", setting);
	}

	@Test
	public void startsToTheGameScreen() throws Exception {
		assertTrue((Boolean) Host.call("Checks", "isStarted"));
	}

	@Test
	public void controlsMenuMapsAPhoneKeyToButtons() throws Exception {
		// key 5 is button 1 (16); pressing it in the controls menu lists its buttons, 6 checks button 2 (32)
		assertEquals(16 | 32, changed(5, "56", "key 5"));
		// The same keys again leave only 16, so the first change carries into the second call.
		assertEquals(16, changed(5, "56", "key 5"));
	}

	@Test
	public void showAllFilesListsFilesOfOtherTypes() throws Exception {
		File notes = new File(Host.ROOT_C, "0notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		try {
			// Each round changes item 9 once and checks the listing of the text file against the
			// value read back.
			for (int i = 0; i < 2; i++) {
				boolean onlyRoms = (Boolean) changed(9, "", "only known files");
				assertEquals(!onlyRoms, Host.call("StartChecks", "listedInC", notes.getName()));
			}
		} finally {
			notes.delete();
		}
	}

	@Test
	public void settingsAreKeptOverARestart() throws Exception {
		int skip = (Integer) Host.call("StartChecks", "setting", "frame skip");
		// With a frame skip of 2, three presses of r give 5.
		assertEquals(skip + 3, changed(1, "rrr", "frame skip"));
		Host.exit();
		Host.start();
		assertEquals(skip + 3, Host.call("StartChecks", "setting", "frame skip"));
		// Three presses of l lower the value by the same three steps.
		changed(1, "lll", "frame skip");
	}

	/** A source image of 128 by 256 pixels; colour ratios of the same total as the defaults. */
	@Test
	public void theScreenSettingsAreLoadedAsSaved() throws Exception {
		assertArrayEquals(new int[] { 32768, 110, 90, 100 },
				(int[]) Host.call("StartChecks", "screenSettingsReloaded", 32768, new int[] { 110, 90, 100 }));
	}

	@Test
	public void aChangedDataPakIsRefused() throws Exception {
		File changed = new File(Host.HOME, "changed");
		changed.mkdirs();
		byte[] pak = Files.readAllBytes(new File("target/classes/data.pak").toPath());
		// Flips the lowest bit of the middle byte, so the copy differs from the built pak by one
		// bit.
		pak[pak.length / 2] ^= 1;
		Files.write(new File(changed, "data.pak").toPath(), pak);
		Host.stop();
		try {
			// The changed folder comes first on the class path, so its data.pak is found before
			// the one in target/classes.
			assertNull(Host.launch(changed.getPath() + File.pathSeparator + "target/classes", Host.startServer()));
		} finally {
			Host.start();
		}
	}
}
