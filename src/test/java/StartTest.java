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

	private static Object changed(int item, String keys, String setting) throws Exception {
		Host.call("StartChecks", "changeSetting", item, keys);
		return Host.call("StartChecks", "setting", setting);
	}

	@Test
	public void startsToTheGameScreen() throws Exception {
		assertTrue((Boolean) Host.call("Checks", "isStarted"));
	}

	@Test
	public void screenModeMenuSetsTheCanvasMenuState() throws Exception {
		assertEquals(3, changed(0, "4", "screen mode"));
		assertEquals(0, changed(0, "1", "screen mode"));
	}

	@Test
	public void videoMenuTogglesNtsc() throws Exception {
		boolean ntsc = (Boolean) Host.call("StartChecks", "setting", "ntsc");
		assertEquals(!ntsc, changed(2, "1", "ntsc"));
		assertEquals(ntsc, changed(2, "1", "ntsc"));
	}

	@Test
	public void soundMenuTogglesAChannel() throws Exception {
		assertEquals(false, changed(3, "2", "tone 1"));
		assertEquals(true, changed(3, "2", "tone 1"));
	}

	@Test
	public void instrumentsMenuChangesAProgram() throws Exception {
		int program = (Integer) Host.call("StartChecks", "setting", "tone 1 program");
		assertEquals(program + 2, changed(4, "rr", "tone 1 program"));
		assertEquals(program, changed(4, "ll", "tone 1 program"));
	}

	@Test
	public void controlsMenuMapsAPhoneKeyToButtons() throws Exception {
		// key 5 is button 1 (16); pressing it in the controls menu lists its buttons, 6 checks button 2 (32)
		assertEquals(16 | 32, changed(5, "56", "key 5"));
		assertEquals(16, changed(5, "56", "key 5"));
	}

	@Test
	public void sensorsMenuTogglesOrientation() throws Exception {
		assertEquals(true, changed(6, "2", "orientation"));
		assertEquals(false, changed(6, "2", "orientation"));
	}

	@Test
	public void displayMenuTogglesTheOverlayLabel() throws Exception {
		assertEquals(false, changed(7, "3", "overlay label"));
		assertEquals(true, changed(7, "3", "overlay label"));
	}

	@Test
	public void showAllFilesToggles() throws Exception {
		assertEquals(true, changed(9, "", "only known files"));
		assertEquals(false, changed(9, "", "only known files"));
	}

	@Test
	public void settingsAreKeptOverARestart() throws Exception {
		int skip = (Integer) Host.call("StartChecks", "setting", "frame skip");
		assertEquals(skip + 3, changed(1, "rrr", "frame skip"));
		Host.restart();
		assertEquals(skip + 3, Host.call("StartChecks", "setting", "frame skip"));
		changed(1, "lll", "frame skip");
	}

	@Test
	public void aChangedDataPakIsRefused() throws Exception {
		File changed = new File(Host.HOME, "changed");
		changed.mkdirs();
		byte[] pak = Files.readAllBytes(new File("target/classes/data.pak").toPath());
		pak[pak.length / 2] ^= 1;
		Files.write(new File(changed, "data.pak").toPath(), pak);
		Host.stop();
		try {
			assertNull(Host.launch(changed.getPath() + File.pathSeparator + "target/classes", Host.startServer()));
		} finally {
			Host.start();
		}
	}
}
