import java.io.InputStream;

/**
 * A file system entry for handling unpackaged GZip handling
 */
public class GzipNode extends FileNode {
    // gz indicates GZip (used to detect GZip content)
    public final static String[] EXTENSIONS = new String[] {".gz"};

    public GzipNode() {
    }

    /**
     * Presents a gzip file as a directory holding one entry: the file name stored in the gzip
     * header. That name is read byte by byte, one char per byte, right after the fixed 10-byte
     * header.
     */
    private GzipNode(FileNode parent, String name) throws FileSystemException {
        super(parent, name);

        // expose gzip file containing entry as a directory
        try {
            // open the gzip file from the parent
            InputStream input = parent.openInput(name);
            try {
                StringBuffer entryName = new StringBuffer();

                // skip header (min 10 bytes)
                input.skip(10);

                // read first entries file name
                int nextChar;

                // Stops at the zero terminator, or at end of stream where read() gives -1.
                while ((nextChar = input.read()) > 0x00) {
                    entryName.append((char)nextChar);
                }
                // return only entry file name
                addEntry(entryName.toString());
            }
            finally {
                // The parent stream is closed even when the header cannot be read.
                input.close();
            }
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 18);
        }
    }

    protected FileNode resolveChild(FileNode parent, String name) throws
            FileSystemException {
        if (endsWithAny(EXTENSIONS, name)) {
            return new GzipNode(parent, name);
        }
        else {
            return null;
        }
    }

    protected String readName() {
        return name + "/";
    }

    protected InputStream onOpenInput(String filename) throws
            FileSystemException {
        try {
            // There is only one entry, so filename is not checked and the whole parent file is
            // inflated.
            return new InflateInputStream(parent.openInput(name));
        }
        catch (Exception ex) {
            throw new FileSystemException(ex, 19);
        }
    }

    /**
     * Reports the compressed size, not the length of the inflated data.
     */
    protected long onGetSize(String filename) throws
            FileSystemException {
        // use the size of the gz file itself
        return parent.getSize(name);
    }
}
