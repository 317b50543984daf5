/*
 * Runs inside the MIDlet to check the record-store file system and builds archive bytes for other
 * checks. storeLargeFile writes a file too big for one record, checks that it reads back and is
 * listed, that the new stores hold three records with none of the plain text, and that deleting it
 * removes those stores again. rewriteAndMiss checks that a shorter write replaces a longer file
 * and that opening a deleted file fails with code 4. gzip and pak produce archive bytes, and save
 * writes them to a host file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Checks of the file system nodes, run inside the MIDlet (see {@link Host}), and
 * the archives that the checks make.
 */
public final class FileSystemChecks {

	/** A file of 20000 bytes (three records) in the application directory. */
	public static void storeLargeFile() throws Exception {
		FileNode dir = GameEngine.getFileRoot();
		byte[] data = text(20000);
		// Store names before the write, so only stores the write created are inspected; the
		// comparison at the end also shows that delete removed them.
		List<String> before = Arrays.asList(RecordStore.listRecordStores());
		write(dir, "large.bin", data);
		assertArrayEquals(data, dir.openInput("large.bin").readAll());
		assertTrue(Arrays.asList(dir.list()).contains("large.bin"));

		int records = 0;
		for (String name : RecordStore.listRecordStores()) {
			if (!before.contains(name)) {
				RecordStore store = RecordStore.openRecordStore(name, false);
				for (int id = 1; id <= store.getNumRecords(); id++, records++) {
					// ISO-8859-1 turns each byte into one char, so the raw record can be searched
					// for the text that text() repeats.
					String raw = new String(store.getRecord(id), "ISO-8859-1");
					assertFalse("plain bytes stored", raw.contains("plain text"));
				}
				store.closeRecordStore();
			}
		}
		// 20000 bytes take three records here.
		assertEquals(3, records);

		dir.delete("large.bin");
		assertFalse(Arrays.asList(dir.list()).contains("large.bin"));
		assertEquals(before, Arrays.asList(RecordStore.listRecordStores()));
	}

	/** A shorter file written over a longer one; a file that is not there. */
	public static void rewriteAndMiss() throws Exception {
		FileNode dir = GameEngine.getFileRoot();
		write(dir, "rewritten.bin", text(9000));
		// Reading back exactly 10 bytes shows that no tail of the 9000-byte file survives.
		write(dir, "rewritten.bin", text(10));
		assertArrayEquals(text(10), dir.openInput("rewritten.bin").readAll());
		dir.delete("rewritten.bin");
		try {
			dir.openInput("rewritten.bin");
			throw new AssertionError("opened a deleted file");
		} catch (FileSystemException e) {
			assertEquals(4, e.getErrorCode());
		}
	}

	/** A gzip file with the entry's name in its header, as gzip writes it. */
	static byte[] gzip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(zipped);
		out.write(data);
		out.close();
		// GZIPOutputStream writes a 10-byte header with no name. The name goes in right after that
		// header, ends with a zero byte, and is flagged by FLG bit 3 at offset 3; the trailer
		// covers only the data, so it still holds.
		byte[] plain = zipped.toByteArray();
		ByteArrayOutputStream named = new ByteArrayOutputStream();
		named.write(plain, 0, 10);
		named.write(name.getBytes("ISO-8859-1"));
		named.write(0);
		named.write(plain, 10, plain.length - 10);
		byte[] bytes = named.toByteArray();
		bytes[3] |= 8; // FNAME
		return bytes;
	}

	/** A pak in PakNode's format; the header and the first entry masked, the others deflated. */
	static byte[] pak(String[] names, byte[][] entries) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataWriter header = new DataWriter();
		// Entry count as a little-endian short, then each name with the offset of its block in the
		// body. For example, a masked first entry of 5 bytes takes 4 + 5 bytes, so the second
		// offset is 9.
		header.writeShortLE(names.length);
		for (int i = 0; i < names.length; i++) {
			header.writeString(names[i]);
			header.writeInt(body.size());
			block(body, entries[i], i == 0);
		}
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		// The header is always masked and comes before the body it indexes.
		block(pak, header.toByteArray(), true);
		body.writeTo(pak);
		return pak.toByteArray();
	}

	private static void block(OutputStream out, byte[] data, boolean masked) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (masked) {
			for (byte b : data) {
				// Masks with the low byte of the length: 300 bytes give 300 & 0xFF = 44.
				bytes.write(b ^ data.length);
			}
		} else {
			// nowrap = true writes raw deflate data with no zlib header or checksum, at level 9.
			DeflaterOutputStream deflate = new DeflaterOutputStream(bytes, new Deflater(9, true));
			deflate.write(data);
			deflate.close();
		}
		DataWriter w = new DataWriter(out);
		// Bit 24 marks a masked block, so a block must stay under 1 << 24 bytes.
		w.writeInt(bytes.size() | (masked ? 1 << 24 : 0));
		bytes.writeTo(w);
	}

	static void save(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	private static void write(FileNode dir, String name, byte[] data) throws Exception {
		DataWriter out = dir.openOutput(name);
		out.write(data);
		out.close();
	}

	private static byte[] text(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// The pattern is 26 bytes long and "plain text" ends at index 14, so text(10) does not
			// contain that phrase while text(20000) does.
			bytes[i] = (byte) "the plain text of a file, ".charAt(i % 26);
		}
		return bytes;
	}
}
