/*
 * Checks that each DataWriter field reads back through LittleEndianInputStream, and that reading
 * past the end throws EOFException. The other two tests start the MIDlet host and run
 * FileSystemChecks inside it by class and method name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;

import org.junit.Test;

/**
 * The program's files: records written by DataWriter and files in the record
 * stores.
 */
public class FileSystemTest {

	@Test
	public void aWrittenRecordReadsBackFieldByField() throws Exception {
		DataWriter out = new DataWriter();
		out.writeInt(-123456789);
		out.writeLong(0x0123456789ABCDEFL);
		out.writeLong(-2L);
		// -2 reads back signed through readShort, while 0xBEEF reads back as 48879 through
		// readUnsignedShort.
		out.writeShortLE(-2);
		out.writeShortLE(0xBEEF);
		// readChar is the reader that matches writeShortBE.
		out.writeShortBE(0x1234);
		out.writeString("Zo\u00eb \u20ac5");
		out.writeChars(new char[] { 'h', '\u00e9' });
		out.writeBoolean(true);
		out.writeBoolean(false);
		// 0xFE comes back from readByte as the signed byte -2.
		out.writeByte(0xFE);
		out.write(new byte[] { 7, 8 }, 0, 2);
		LittleEndianInputStream in = new LittleEndianInputStream(out.toByteArray());
		assertEquals(-123456789, in.readInt());
		assertEquals(0x0123456789ABCDEFL, in.readLong());
		assertEquals(-2L, in.readLong());
		assertEquals(-2, in.readShort());
		assertEquals(0xBEEF, in.readUnsignedShort());
		assertEquals(0x1234, in.readChar());
		assertEquals("Zo\u00eb \u20ac5", in.readUTF());
		char[] chars = new char[2];
		in.readChars(chars);
		assertArrayEquals(new char[] { 'h', '\u00e9' }, chars);
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		assertEquals((byte) 0xFE, in.readByte());
		assertEquals(7, in.readUnsignedByte());
		assertEquals(8, in.read());
		// The record is used up, so readInt must throw EOFException.
		try {
			in.readInt();
			throw new AssertionError("read past the end");
		} catch (EOFException e) {
			// the record ends here
		}
	}

	@Test
	public void aFileLargerThanARecordIsStoredEncryptedAndDeleted() throws Exception {
		// Each test starts the host before it calls into the MIDlet.
		Host.start();
		Host.call("FileSystemChecks", "storeLargeFile");
	}

	@Test
	public void rewritingAFileReplacesItAndAMissingFileFails() throws Exception {
		Host.start();
		Host.call("FileSystemChecks", "rewriteAndMiss");
	}
}
