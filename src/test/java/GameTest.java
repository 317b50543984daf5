import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Running a game: the test ROM's picture, keys, view size, cartridge
 * RAM, music, keys across a menu, reset, pause and tilt. Each test runs a ROM of
 * its own (its own tag), so that its cartridge RAM starts empty.
 */
public class GameTest {

	/**
	 * The ROM written by writeRom. It is deleted after each test so that c/ does not keep it for
	 * later tests.
	 */
	private File romFile;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@After
	public void removeRom() {
		if (romFile != null) {
			romFile.delete();
		}
	}

	/** Writes the ROM with the given tag as c/name for the file browser. */
	private String writeRom(String name, int tag) throws Exception {
		romFile = new File(Host.ROOT_C, name);
		Files.write(romFile.toPath(), TestRom.build(tag));
		return name;
	}

	/**
	 * Opens the ROM with the given tag under the name test.sms, then waits until the left part of
	 * the picture is red, which happens only once the game draws.
	 */
	private static void open(int tag) throws Exception {
		Host.call("GameChecks", "open", 1, TestRom.build(tag), "test.sms");
		awaitColours(0, 0, 99, 191, GameChecks.RED);
	}

	/**
	 * Passes only when the rectangle, ends included, shows the one colour rgb. awaitColours
	 * returns the colours it found there.
	 */
	private static void awaitColours(int x0, int line0, int x1, int line1, int rgb) throws Exception {
		int[] colours = (int[]) Host.call("GameChecks", "awaitColours", x0, line0, x1, line1, rgb);
		assertArrayEquals("colours of " + x0 + "," + line0 + ".." + x1 + "," + line1, new int[] { rgb }, colours);
	}

	private static int spriteX() throws Exception {
		return (Integer) Host.call("GameChecks", "spriteX");
	}

	@Test
	public void theRomShowsItsPicture() throws Exception {
		Host.call("GameChecks", "openByMenu", writeRom("0picture.sms", 1));
		awaitColours(0, 0, 127, 90, GameChecks.RED);
		awaitColours(0, 99, 127, 191, GameChecks.RED);
		awaitColours(0, 91, 99, 98, GameChecks.RED);
		awaitColours(108, 91, 127, 98, GameChecks.RED);
		awaitColours(100, 91, 107, 98, GameChecks.WHITE);
		// colour 2: the first start counted in the cartridge RAM, red level 1
		awaitColours(128, 0, 255, 191, 0x400000);
	}

	@Test
	public void theSpriteMovesRightWhileRightIsHeld() throws Exception {
		open(2);
		int x = spriteX();
		// Holds right (-4) for 300 ms. Both key arguments name the same key.
		Host.call("GameChecks", "hold", -4, -4, 300);
		assertTrue("sprite at " + x + " then " + spriteX(), spriteX() > x);
	}

	/**
	 * Presses a key in the game and reads the screen values 100 ms later. Index 0 is compared as
	 * the zoom, 1 as the rotation and 2 as the contrast.
	 */
	private static int[] screenAfter(int key) throws Exception {
		Host.call("Checks", "press", key);
		Thread.sleep(100);
		return (int[]) Host.call("GameChecks", "screen");
	}

	@Test
	public void screenModesActOnThePictureThroughTheDpad() throws Exception {
		open(9);
		int[] before = (int[]) Host.call("GameChecks", "screen");
		try {
			// zoom, pan, rotation: up zooms in, fire turns the picture, which is still drawn
			Host.call("StartChecks", "changeSetting", 0, "2");
			assertTrue(screenAfter(-1)[0] > before[0]);
			// Fire turns the picture to rotation 1, and after three fires it is back at 0.
			assertEquals(1, screenAfter(-5)[1]);
			awaitColours(0, 0, 99, 90, GameChecks.RED);
			screenAfter(-5);
			assertEquals(0, screenAfter(-5)[1]);
			// colours: right raises the contrast of the picture, fire resets it
			Host.call("StartChecks", "changeSetting", 0, "5");
			// Four presses here and one more below give five steps, from 100 to 105.
			for (int i = 1; i < 5; i++) {
				screenAfter(-4);
			}
			assertEquals(105, screenAfter(-4)[2]);
			// The tinted rectangle must still be a single colour, but no longer pure red.
			int[] tinted = (int[]) Host.call("GameChecks", "awaitColours", 0, 0, 99, 90, GameChecks.RED);
			assertTrue(tinted.length == 1 && tinted[0] != GameChecks.RED);
			assertEquals(100, screenAfter(-5)[2]);
			awaitColours(0, 0, 99, 90, GameChecks.RED);
		} finally {
			Host.call("StartChecks", "changeSetting", 0, "1");
		}
	}

	@Test
	public void bothMappersAreDetectedAndSwitchBanks() throws Exception {
		// colour 2 shows the first byte of the bank at 0x8000: bank 5 is SMS colour 5
		Host.call("GameChecks", "open", 1, TestRom.buildBanked(true), "sega.sms");
		// Both images must reach bank 5's colour, so each mapper must have switched the bank at
		// 0x8000.
		awaitColours(128, 0, 255, 191, 0x404000);
		Host.call("GameChecks", "open", 1, TestRom.buildBanked(false), "other.sms");
		awaitColours(128, 0, 255, 191, 0x404000);
	}

	/** A 16K image; a 32K image whose last byte is the opcode that the mapper scan looks for. */
	@Test
	public void romImagesOfOtherSizesRun() throws Exception {
		// Only the first 0x4000 bytes (16K) of the default test ROM.
		Host.call("GameChecks", "open", 1, Arrays.copyOf(TestRom.build(), 0x4000), "16k.sms");
		awaitColours(0, 0, 99, 191, GameChecks.RED);
		byte[] rom = TestRom.build(13);
		// 0x7FFF is the last byte of a 32K (0x8000 byte) image.
		rom[0x7FFF] = 0x32;
		Host.call("GameChecks", "open", 1, rom, "32k.sms");
		awaitColours(0, 0, 99, 191, GameChecks.RED);
	}

	/** A rectangle below the picture, and one of no height. */
	@Test
	public void aRectangleOutsideThePictureOrOfNoHeightPaintsNothing() {
		PixelBuffer buffer = new PixelBuffer(8, 8);
		buffer.fillRect(0, 9, 4, 4, 1);
		buffer.fillRect(0, 2, 4, 0, 1);
		assertArrayEquals(new int[64], buffer.pixels);
	}

	@Test
	public void rightAndLeftHeldTogetherCancelOut() throws Exception {
		open(3);
		int x = spriteX();
		// Left (-3) and right (-4) held together for 300 ms must leave the sprite where it was.
		Host.call("GameChecks", "hold", -3, -4, 300);
		assertEquals(x, spriteX());
	}

	@Test
	public void aGameGearRomHasThe160By144View() throws Exception {
		// Opened as .gg through the menu, the ROM gets the Game Gear view. The same bytes opened
		// as test.sms get 256 by 192, so the view follows the file name.
		Host.call("GameChecks", "openByMenu", writeRom("0view.gg", 4));
		assertArrayEquals(new int[] { 160, 144 }, (int[]) Host.call("GameChecks", "viewSize"));
		open(4);
		assertArrayEquals(new int[] { 256, 192 }, (int[]) Host.call("GameChecks", "viewSize"));
	}

	@Test
	public void cartridgeRamIsBackWhenTheRomIsOpenedAgain() throws Exception {
		String name = writeRom("0count.sms", 5);
		// Colour 2 counts the starts kept in cartridge RAM: red level 1 (0x400000) on the first
		// opening, level 2 (0x800000) on the second opening with the same name.
		Host.call("GameChecks", "openByMenu", name);
		awaitColours(128, 0, 255, 191, 0x400000);
		Host.call("GameChecks", "openByMenu", name);
		awaitColours(128, 0, 255, 191, 0x800000);
	}

	@Test
	public void cartridgeRamIsSavedWhenTheMidletCloses() throws Exception {
		open(6);
		awaitColours(128, 0, 255, 191, 0x400000);
		// The count reaches 2 only if destroyApp wrote the cartridge RAM out before the restart.
		Host.restart();
		open(6);
		awaitColours(128, 0, 255, 191, 0x800000);
	}

	/**
	 * Music on through the Sound menu with the MIDI device stand-in: tone 1 off, the
	 * ROM's tone gives no event on its channel 2; turned on, it plays.
	 */
	@Test
	public void aToneBecomesMidiEventsOnlyWhileItsChannelIsOn() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The MIDI device prints its calls to System.out. The output is captured here, and
		// System.out is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			Host.call("GameChecks", "setSetting", 23, 1, false);
			Host.call("GameChecks", "setSetting", 23, 0, true);
			Host.call("GameChecks", "open", 1, TestRom.build(7), "music.sms");
			awaitColours(0, 0, 99, 191, GameChecks.RED);
			// Gives the ROM time to play its tone before the output is read.
			Thread.sleep(300);
			String channelOff = printed.toString();
			Host.call("GameChecks", "setSetting", 23, 1, true);
			Thread.sleep(300);
			// Keeps only what was printed after channel 2 was turned on.
			String channelOn = printed.toString().substring(channelOff.length());
			// MIDI status bytes count channels from 0: 146 is 0x90 + 2, a note on; 130 is 0x80 +
			// 2, a note off; 178 is 0xB0 + 2, a control change, where controller 7 is the channel
			// volume. Note 69 is A4.
			assertTrue(channelOff, channelOff.contains("setProgram(2, -1, 90)"));
			assertFalse(channelOff, channelOff.contains("shortMidiEvent(146,") || channelOff.contains("shortMidiEvent(178, 7,"));
			int noteOn = channelOn.indexOf("shortMidiEvent(146, 69, 127)");
			assertTrue("note on, channel 2, A4 (440 Hz): " + channelOn, noteOn >= 0);
			int noteOff = channelOn.indexOf("shortMidiEvent(130,");
			assertTrue("note off before note on", noteOff >= 0 && noteOff < noteOn);
			// attenuation 4 (8 dB): MIDI volume 50
			assertTrue("channel 2 volume", channelOn.contains("shortMidiEvent(178, 7, 50)"));
		} finally {
			System.setOut(out);
			Host.call("GameChecks", "setSetting", 23, 0, false);
		}
	}

	@Test
	public void aKeyReleasedInAMenuIsNotHeldAfterIt() throws Exception {
		open(10);
		// A key pressed before the menu opens and released while the menu shows must not keep the
		// sprite moving after the menu closes.
		Host.call("GameChecks", "holdIntoMenu", -4);
		int x = spriteX();
		Thread.sleep(300);
		assertEquals(x, spriteX());
	}

	@Test
	public void resetInTheMenuStartsTheGameAgain() throws Exception {
		open(11);
		awaitColours(128, 0, 255, 191, 0x400000);
		Host.call("GameChecks", "reset");
		// Reset counts as another start, so the count in colour 2 goes from 1 to 2.
		awaitColours(128, 0, 255, 191, 0x800000);
	}

	/** From the first press after the MIDlet starts: no key pressed before it. */
	@Test
	public void thePauseKeyRunsThePauseInterrupt() throws Exception {
		// Restarted so that no key has been pressed since the MIDlet started.
		Host.restart();
		open(8);
		// (int) '#' is 35, MIDP's key code for the pound key.
		Host.call("Checks", "hold", (int) '#', 200L);
		awaitColours(0, 0, 99, 191, GameChecks.BLUE);
	}

	@Test
	public void tiltPansThePictureOnlyWhenTurnedOn() throws Exception {
		// With tilt off, this acceleration must leave the pan at 50. Turned on, it must move the
		// pan to 100.
		System.setProperty("sensor.acceleration", "1000,0,1000");
		try {
			Thread.sleep(600);
			assertEquals(50, Host.call("GameChecks", "awaitPanX", 50));
			Host.call("GameChecks", "setTilt", true);
			assertEquals(100, Host.call("GameChecks", "awaitPanX", 100));
		} finally {
			// Clears the property and waits for the pan to return to 50 before tilt is turned off,
			// so later tests start from that pan.
			System.clearProperty("sensor.acceleration");
			Host.call("GameChecks", "awaitPanX", 50);
			Host.call("GameChecks", "setTilt", false);
		}
	}
}
