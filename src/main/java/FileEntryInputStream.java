import java.io.IOException;

/**
 * Wrapped input stream to free file connections
 */
class FileEntryInputStream extends LittleEndianInputStream {
    private String fileName;
    private final FileConnectionSystem connector;

    public FileEntryInputStream(FileConnectionSystem aConnector, String filename) throws IOException {
        super(FileConnectionSystem.connectionOf(aConnector, filename).openInputStream());
        connector = aConnector;
        // freeing back to the connection
        fileName = filename;
    }

    public void close() throws IOException {
        // close the stream
        super.close();

        // call for local connection close
        FileConnectionSystem.closeConnectionOf(connector, fileName);

        // current file entry free
        fileName = null;
    }
}
