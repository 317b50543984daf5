/*
 * Puts three ROMs into c/ once for the class: a plain one, one inside a gzip file and one inside a
 * pak file. Each is then opened through the file browser, and the game that runs is checked. For a
 * container, the last path name is the entry inside it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening ROMs from the device's files through the menus.
 */
public class OpenRomTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.call("OpenRomChecks", "putRoms", Host.ROOT_C.getPath());
	}

	@Test
	public void opensARomPlainGzippedAndPacked() throws Exception {
		// Null means the menus closed on the game screen rather than on an error dialog.
		assertNull(Host.call("OpenRomChecks", "open", (Object) new String[] { "c/", "test.sms" }));
		assertEquals("test.sms sms red", Host.call("OpenRomChecks", "running"));
		assertNull(Host.call("OpenRomChecks", "open", (Object) new String[] { "c/", "game.sms.gz", "zipped.sms" }));
		assertEquals("zipped.sms sms red", Host.call("OpenRomChecks", "running"));
		assertNull(Host.call("OpenRomChecks", "open", (Object) new String[] { "c/", "games.pak", "test.gg" }));
		assertEquals("test.gg gg", Host.call("OpenRomChecks", "running"));
	}

	/** ROMs are listed before other files. */
	@Test
	public void filesAddedBeforeASettingIsSetAgainAreOrdered() throws Exception {
		// notes.txt is added first, yet game.sms ends up selected.
		assertEquals("game.sms",
				Host.call("OpenRomChecks", "selectedAfterAddingFiles", (Object) new String[] { "notes.txt", "game.sms" }));
	}
}
