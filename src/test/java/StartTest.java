import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void startsToTheGameScreen() throws Exception {
		assertTrue((Boolean) Host.call("Checks", "isStarted"));
	}

	@Test
	public void settingsAreKeptOverARestart() throws Exception {
		int skip = (Integer) Host.call("StartChecks", "raiseFrameSkip");
		assertEquals(3, skip);
		Host.restart();
		assertEquals(3, Host.call("StartChecks", "frameSkip"));
	}
}
