/*
 * Opens a tagged ROM under the name slots.sms, saves into the first slot through the primary menu,
 * and then checks loading, a refused version, the Clear key and Delete all. SlotChecks counts
 * slots from 0, so index 0 is the slot labelled first. When fire returns false, the slot store is
 * still the open menu, which is how a refused load shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save states: Save state and Load state of the primary menu, slots of
 * another version, deleting one slot and all of them. Each test runs a ROM of its
 * own, so that its slots start empty.
 */
public class SlotTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	private static void open(int tag) throws Exception {
		Host.call("GameChecks", "open", 1, TestRom.build(tag), "slots.sms");
		// Waiting until the left area is red makes sure the game runs before keys are sent to it.
		assertArrayEquals(new int[] { GameChecks.RED },
				(int[]) Host.call("GameChecks", "awaitColours", 0, 0, 99, 191, GameChecks.RED));
	}

	private static void moveSprite() throws Exception {
		// Holding right twice, with no left, keeps the sprite moving right for 200 ms.
		Host.call("GameChecks", "hold", -4, -4, 200);
	}

	/** Saves into slot 1: Save state, fire on the first slot. */
	private static void save() throws Exception {
		Host.call("SlotChecks", "openSlots", 2);
		assertTrue(fire());
	}

	private static boolean fire() throws Exception {
		return (Boolean) Host.call("SlotChecks", "fire");
	}

	private static int[] picture() throws Exception {
		return (int[]) Host.call("SlotChecks", "picture");
	}

	private static int spriteX() throws Exception {
		return (Integer) Host.call("GameChecks", "spriteX");
	}

	@Test
	public void loadingASavedStateBringsTheGameBack() throws Exception {
		open(21);
		moveSprite();
		int[] saved = picture();
		save();
		moveSprite();
		// The later picture has to differ, or the comparison after loading would prove nothing.
		assertFalse("the sprite moved on", java.util.Arrays.equals(saved, picture()));
		Host.call("SlotChecks", "openSlots", 1);
		assertTrue(fire());
		assertArrayEquals("the picture after loading", saved, picture());
		// A second picture equal to the saved one shows that the game stays at the loaded state.
		assertArrayEquals("a later picture", saved, picture());
	}

	@Test
	public void aSlotOfAnotherVersionIsRefused() throws Exception {
		open(22);
		save();
		moveSprite();
		int x = spriteX();
		int version = (Integer) Host.call("SlotChecks", "versionCode");
		// The version sits big-endian in the first two bytes, and adding 0x10 changes a digit
		// above the edition.
		Host.call("SlotChecks", "setSlotVersion", 0, version + 0x10);
		// A refused slot is labelled as empty.
		assertEquals(Host.call("SlotChecks", "emptyLabel"), Host.call("SlotChecks", "openSlots", 1));
		assertFalse("loading closed the menus", fire());
		Host.call("SlotChecks", "done");
		// The sprite is still where it was after moving, so the older saved position was not
		// loaded.
		assertEquals("the sprite after loading", x, spriteX());
		// the last digit (the edition) does not count
		Host.call("SlotChecks", "setSlotVersion", 0, version ^ 0x1);
		// XOR with 1 changes only the lowest digit, for example version 0x0120 becomes 0x0121, and
		// the slot is still read.
		assertNotNull(Host.call("SlotChecks", "readSlot", 0));
	}

	/** The Clear key (device key -8) deletes the selected slot. */
	@Test
	public void theClearKeyDeletesTheSelectedSlot() throws Exception {
		open(23);
		save();
		Object empty = Host.call("SlotChecks", "emptyLabel");
		assertNotEquals(empty, Host.call("SlotChecks", "openSlots", 1));
		// After the Clear key, the first slot shows the empty label at once.
		assertEquals(empty, Host.call("SlotChecks", "slotKey", -8));
		Host.call("SlotChecks", "done");
		assertFalse((Boolean) Host.call("SlotChecks", "hasSlot", 0));
		assertNull(Host.call("SlotChecks", "readSlot", 0));
	}

	@Test
	public void deleteAllSavedStatesDeletesTheSlotsOfAllGamesOnlyOnOk() throws Exception {
		open(24);
		save();
		// One file looks like another game's slot and one like its cartridge RAM. Both go into the
		// directory that holds the states.
		Host.call("SlotChecks", "writeFile", "7e57.s2");
		Host.call("SlotChecks", "writeFile", "7e57.sav");
		// False picks Cancel with the right soft key.
		Host.call("SlotChecks", "deleteAll", false);
		assertTrue("kept on Cancel", (Boolean) Host.call("SlotChecks", "hasSlot", 0));
		Host.call("SlotChecks", "deleteAll", true);
		assertFalse((Boolean) Host.call("SlotChecks", "hasSlot", 0));
		assertFalse("another game's slot", (Boolean) Host.call("SlotChecks", "hasFile", "7e57.s2"));
		// Delete all removes slot files only, so the .sav file stays.
		assertTrue("a cartridge RAM file", (Boolean) Host.call("SlotChecks", "hasFile", "7e57.sav"));
	}
}
