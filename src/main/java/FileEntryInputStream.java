import java.io.IOException;

/**
 * Wrapped input stream to free file connections
 */
class FileEntryInputStream extends LittleEndianInputStream {
    private String fileName;
    private final FileConnectionSystem directory;

    public FileEntryInputStream(FileConnectionSystem aDirectory, String filename) throws IOException {
        // The connection is opened for this file here and released only by close().
        super(FileConnectionSystem.connectionOf(aDirectory, filename).openInputStream());
        directory = aDirectory;
        // freeing back to the connection
        fileName = filename;
    }

    /**
     * The stream must be closed to free the connection held by the directory. fileName is cleared
     * afterwards, so a second close passes null.
     */
    public void close() throws IOException {
        // close the stream
        super.close();

        // call for local connection close
        FileConnectionSystem.closeConnectionOf(directory, fileName);

        // current file entry free
        fileName = null;
    }
}
