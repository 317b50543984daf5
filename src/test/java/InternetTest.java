/*
 * Writes a gzipped index naming three games, of which the server holds only two, and then opens
 * them through OpenRomChecks inside the MIDlet. That call returns null when the menus closed on
 * the game screen, or else the title of the error dialog. Stopping the server shows which steps
 * need the network. A game that was already downloaded still opens without it, while the index
 * needs the server after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening games from the Internet index through the menus: the index
 * and the games are served by the test web server on this machine.
 */
public class InternetTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		byte[] rom = TestRom.build();
		// demo.gg's line goes on after a backslash and a CRLF
		Files.write(new File(Host.WWW, "index.gz").toPath(),
				gzip("test.sms.gz=Test.sms\ndemo.gg=De\\\r\n  mo.gg\r\nmissing.sms=Missing.sms\n".getBytes("ISO-8859-1")));
		// One game is served gzipped and one plain, so both download forms are covered by the same
		// ROM bytes.
		Files.write(new File(Host.WWW, "test.sms.gz").toPath(), gzip(rom));
		Files.write(new File(Host.WWW, "demo.gg").toPath(), rom);
	}

	@Test
	public void downloadsCachesAndRunsAGame() throws Exception {
		assertNull(Host.call("OpenRomChecks", "open", (Object) new String[] { "Internet", "T-01/", "Test.sms" }));
		assertEquals("Test.sms sms red", Host.call("OpenRomChecks", "running"));
		assertTrue((Boolean) Host.call("OpenRomChecks", "isCached", "Test.gz"));
	}

	@Test
	public void aCachedGameOpensWithTheServerStopped() throws Exception {
		String[] demo = { "Internet", "D-01/", "Demo.gg" };
		assertNull(Host.call("OpenRomChecks", "open", (Object) demo));
		Host.stopServer();
		try {
			assertNull(Host.call("OpenRomChecks", "open", (Object) demo));
			assertEquals("Demo.gg gg", Host.call("OpenRomChecks", "running"));
		} finally {
			// Host keeps the port it was given, so the server comes back on the same port and the
			// MIDlet's index URL still reaches it for later tests.
			Host.startServer();
		}
	}

	@Test
	public void aGameMissingOnTheServerEndsOnTheErrorDialog() throws Exception {
		assertEquals("Error", Host.call("OpenRomChecks", "open", (Object) new String[] { "Internet", "M-01/", "Missing.sms" }));
		assertFalse((Boolean) Host.call("OpenRomChecks", "isCached", "Missing.sms"));
		// Done closes the menus, so the next test starts from the game screen.
		Host.call("Checks", "done");
	}

	@Test
	public void theIndexWithTheServerStoppedEndsOnTheErrorDialog() throws Exception {
		Host.restart(); // the index is downloaded once in a run of the MIDlet
		Host.stopServer();
		try {
			assertEquals("Error", Host.call("OpenRomChecks", "open", (Object) new String[] { "Internet", "T-01/", "Test.sms" }));
			// The error dialog must be closed here, before the finally block runs.
			Host.call("Checks", "done");
		} finally {
			Host.startServer();
		}
	}

	private static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the trailer has to be written before the
		// bytes are read out.
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}
}
