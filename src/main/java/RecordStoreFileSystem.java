/*
 * Maps a directory tree onto MIDP record stores. The instance made by the public constructor is a
 * template. resolveChild turns the root's entry into the top directory, with key "", and turns
 * each listed subdirectory into a node whose key extends its parent's. A directory keeps its entry
 * names in an index store named from 'd' and its key. A file's bytes live in a store named from
 * 'f' and its path; the stream from onOpenOutput writes them whole when it is closed, and
 * onOpenInput reads them whole.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Files and directories kept in RMS record stores. A file is one record store of
 * 8192 byte records holding its XTEA encrypted contents (prefixed with the plain
 * length); a directory has an index record store with one record per entry name.
 * Record store names are made from a hash of the path below the top directory.
 */
public class RecordStoreFileSystem extends FileNode {
    /**
     * Shared by all nodes; while it is null, files are written and read without encryption.
     */
    private static XteaCipher cipher;

    // path below the top directory, "" for the top directory itself
    private String key;
    // the record store of an opened file
    private RecordStore store;

    /**
     * Template node: its key stays null, so it lists no entries of its own.
     */
    public RecordStoreFileSystem() {
        super(null, "rms");
    }

    private RecordStoreFileSystem(FileNode parent, String name, String key) {
        super(parent, name);
        this.key = key;
    }

    public static final void initCipher(byte key[]) {
        cipher = new XteaCipher(key);
    }

    public static final RecordStore getStore(RecordStoreFileSystem file) {
        return file.store;
    }

    /**
     * Errors on close are ignored and the field is cleared, so a second call does nothing.
     */
    public static final void resetStore(RecordStoreFileSystem file) {
        if (file.store != null) {
            try {
                file.store.closeRecordStore();
            }
            catch (RecordStoreException ex) {
            }
            file.store = null;
        }
    }

    protected FileNode resolveChild(FileNode parent, String name) throws
            FileSystemException {
        if (parent instanceof FileSystemRoot) {
            // the top directory, e.g. "rms" listed by the root, "rms/" in a path
            if (name.equals(getName()) || name.equals(getName() + "/")) {
                // Both the listed name and the same name with a slash resolve to the top
                // directory, which keeps the plain name and the empty key.
                return new RecordStoreFileSystem(parent, getName(), "");
            }
        }
        else if (parent instanceof RecordStoreFileSystem && name.endsWith("/") && parent.hasEntry(name)) {
            // Keys chain the slash-ended names: "saves/" inside the top directory, then "saves/a/"
            // one level deeper.
            return new RecordStoreFileSystem(parent, name, ((RecordStoreFileSystem)parent).key + name);
        }
        return null;
    }

    protected String readName() {
        // Only the top directory is named without its slash, so one is added here to make it read
        // like the other directories.
        if (parent instanceof FileSystemRoot) {
            // top directory
            return name + "/";
        }
        else {
            return name;
        }
    }

    protected void loadEntries() {
        // the template lists nothing itself
        if (key != null) {
            try {
                RecordStore index = RecordStore.openRecordStore(storeName('d', key), false);
                try {
                    RecordEnumeration records = index.enumerateRecords(null, null, false);
                    while (records.hasNextElement()) {
                        // Each index record holds one name in writeString form, which readUTF
                        // reads back.
                        addEntry(new LittleEndianInputStream(records.nextRecord()).readUTF());
                    }
                    records.destroy();
                }
                finally {
                    index.closeRecordStore();
                }
            }
            catch (Exception ex) {
                // no index yet: empty directory
            }
        }
    }

    protected void onCreate(String name) throws FileSystemException {
        try {
            // Creates the index on first use. Only the name is recorded here; the file's own
            // record store first appears when writeFile stores its contents.
            RecordStore index = RecordStore.openRecordStore(storeName('d', key), true);
            try {
                byte record[] = encodeName(name);
                index.addRecord(record, 0, record.length);
            }
            finally {
                index.closeRecordStore();
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 20);
        }
    }

    protected void onDelete(String name) throws FileSystemException {
        // Names not listed in this directory fail with code 4 before anything is deleted.
        if (!hasEntry(name)) {
            throw new FileSystemException(4);
        }
        try {
            if (name.endsWith("/")) {
                // delete the contents first, the emptied index goes with them
                RecordStoreFileSystem directory = new RecordStoreFileSystem(this, name, key + name);
                String names[] = directory.list();
                // Starts at 1 to skip the first listed name, the ".." entry of a node below the
                // root; each delete runs on the subdirectory node.
                for (int i = 1; i < names.length; i++) {
                    directory.delete(names[i]);
                }
                // deleteStore ignores a missing store, so this step holds whether or not emptying
                // the contents already removed the index.
                deleteStore(storeName('d', directory.key));
            }
            else {
                deleteStore(storeName('f', key + name));
            }

            // drop the entry from the index
            RecordStore index = RecordStore.openRecordStore(storeName('d', key), false);
            boolean empty;
            try {
                RecordEnumeration records = index.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    // Every record with this name is deleted, so a duplicate entry leaves no
                    // record behind.
                    int id = records.nextRecordId();
                    if (new LittleEndianInputStream(index.getRecord(id)).readUTF().equals(name)) {
                        index.deleteRecord(id);
                    }
                }
                records.destroy();
                empty = index.getNumRecords() == 0;
            }
            finally {
                index.closeRecordStore();
            }
            // An emptied index is removed so that the directory takes no store; loadEntries then
            // finds no index and lists nothing, which gives the same result.
            if (empty) {
                deleteStore(storeName('d', key));
            }
        }
        catch (FileSystemException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 20);
        }
    }

    protected InputStream onOpenInput(String filename) throws
            FileSystemException {
        if (!hasEntry(filename)) {
            throw new FileSystemException(4);
        }
        // each opened file has its own node holding the record store
        RecordStoreFileSystem file = new RecordStoreFileSystem(this, filename, key + filename);
        try {
            // Opened without creating it, so a name that was created but never written fails here
            // as code 19.
            file.store = RecordStore.openRecordStore(storeName('f', file.key), false);
            // reading to the end closes the record store
            byte data[] = new LittleEndianInputStream(new RecordStoreInputStream(file)).readAll();
            return new ByteArrayInputStream(decode(data));
        }
        catch (Exception ex) {
            // Closes the store if reading stopped early; it does nothing if reading already closed
            // it.
            resetStore(file);
            throw new FileSystemException(ex, 19);
        }
    }

    /**
     * The stream buffers everything in memory and stores nothing until close; the closed flag
     * makes repeated close calls write only once.
     */
    protected OutputStream onOpenOutput(final String filename) throws
            FileSystemException {
        // collect the contents, store them when closed
        return new ByteArrayOutputStream() {
            private boolean closed;

            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    writeFile(filename, toByteArray());
                }
            }
        };
    }

    protected long onGetSize(String filename) throws
            FileSystemException {
        try {
            RecordStore file = RecordStore.openRecordStore(storeName('f', key + filename), false);
            try {
                // the plain length is at the start of the first record
                byte first[] = file.getRecord(file.getNextRecordID() - file.getNumRecords());
                return plainLength(cipher != null ? cipher.decrypt(first) : first);
            }
            finally {
                file.closeRecordStore();
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
    }

    private void writeFile(String filename, byte data[]) throws IOException {
        // plain length first, the cipher pads to 8 byte blocks
        byte plain[] = new byte[data.length + 4];
        // The length bytes go low byte first, the order plainLength reads: 300 bytes give 2C 01 00
        // 00.
        plain[0] = (byte)data.length;
        plain[1] = (byte)(data.length >> 8);
        plain[2] = (byte)(data.length >> 16);
        plain[3] = (byte)(data.length >> 24);
        System.arraycopy(data, 0, plain, 4, data.length);
        byte encrypted[] = cipher != null ? cipher.encrypt(plain) : plain;

        String storeName = storeName('f', key + filename);
        try {
            // replace the old file, record ids start at 1 again
            deleteStore(storeName);
            RecordStore file = RecordStore.openRecordStore(storeName, true);
            try {
                // Splits the encrypted bytes into records of at most 8192 bytes: 20000 bytes
                // become 8192, 8192 and 3616.
                for (int offset = 0; offset < encrypted.length; offset += 8192) {
                    file.addRecord(encrypted, offset, Math.min(8192, encrypted.length - offset));
                }
            }
            finally {
                file.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            // Only record store errors are wrapped as code 20; an IOException from storeName
            // passes through unchanged.
            throw new FileSystemException(ex, 20);
        }
    }

    private static byte[] decode(byte data[]) throws IOException {
        if (data.length < 4) {
            throw new EOFException();
        }
        byte plain[] = cipher != null ? cipher.decrypt(data) : data;
        int length = plainLength(plain);
        // The length is checked against the decrypted size because block padding may leave extra
        // bytes after the contents; a length with the top bit set reads as negative and is
        // rejected.
        if (length < 0 || length > plain.length - 4) {
            throw new EOFException();
        }
        byte contents[] = new byte[length];
        System.arraycopy(plain, 4, contents, 0, length);
        return contents;
    }

    private static int plainLength(byte plain[]) {
        return (plain[0] & 0xff) | ((plain[1] & 0xff) << 8) |
               ((plain[2] & 0xff) << 16) | ((plain[3] & 0xff) << 24);
    }

    /**
     * A missing store counts as already deleted, so callers can delete without checking first.
     */
    private static void deleteStore(String storeName) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException ex) {
        }
    }

    /**
     * Produces the same bytes as an index record: a two-byte big endian length, then the modified
     * UTF-8 text.
     */
    private static byte[] encodeName(String name) throws IOException {
        DataWriter writer = new DataWriter();
        writer.writeString(name);
        return writer.toByteArray();
    }

    /**
     * The kind letter plus 31 of the 32 hex digits of the MD5 hash gives exactly 32 characters.
     * The letter also keeps a directory's index apart from a file with the same path.
     */
    private static String storeName(char kind, String path) throws IOException {
        // record store names are limited to 32 characters
        return kind + HashDigest.encode(new HashDigest(encodeName(path)).digest()).substring(0, 31);
    }
}
