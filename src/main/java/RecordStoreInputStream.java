import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

/**
 * Streams the records of a record store in ID order, one record buffered at a time.
 */
public class RecordStoreInputStream extends InputStream {
    private final RecordStoreFileSystem file;
    private int nextRecordIndex;
    private byte buffer[];
    private int bufferPos;

    public RecordStoreInputStream(RecordStoreFileSystem file) throws IOException {
        this.file = file;
        
        try {
            // start after the records that are not part of the stream data
            nextRecordIndex =
                    (RecordStoreFileSystem.getStore(file).getNextRecordID() -
                     RecordStoreFileSystem.getStore(file).getNumRecords()) +
                    0;

            // first buffered record
            loadNextRecord();
        }
        catch (RecordStoreException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    private void loadNextRecord() throws IOException {
        try {
            // Post-increment keeps nextRecordIndex one past the buffered record. A missing ID ends
            // the stream.
            buffer = RecordStoreFileSystem.getStore(file).getRecord(nextRecordIndex++);
            bufferPos = 0;
        }
        catch (InvalidRecordIDException ex) {
            // end of stream
            buffer = null;
        }
        catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    public int available() throws IOException {
        if (buffer == null) {
            // end of stream
            return 0;
        }
        try {
            int nextRecordId = RecordStoreFileSystem.getStore(file).getNextRecordID();
            int lastRecordSize = RecordStoreFileSystem.getStore(file).getRecordSize(nextRecordId - 1);
            // Counts 8192 bytes per remaining record. With next ID 10, nextRecordIndex 8, last
            // size 500 and bufferPos 100, the result is 2*8192 + 500 - 100 = 16784.
            int bytesLeft = (nextRecordId - nextRecordIndex - 0) * 8192;

            return (bytesLeft + lastRecordSize - bufferPos);
        }
        catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an <code>int</code> in the range <code>0</code> to
     * <code>255</code>. If no byte is available because the end of the
     * stream has been reached, the value <code>-1</code> is returned.
     *
     * @return  the next byte of data, or <code>-1</code> if the end of the
     *          stream is reached.
     * @exception  IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
        if (buffer != null) {
            // more buffered data
            if (bufferPos == buffer.length) {
                // The buffered record is used up, so the next one is loaded. If there is none,
                // buffer becomes null.
                loadNextRecord();
            }

            // end of stream detection
            if (buffer == null) {
                return -1;
            }
            return (0xff & buffer[bufferPos++]);
        }

        // must be end of stream.
        return -1;
    }

    /**
     * Copies straight from the record buffer and crosses record boundaries. Returns -1 only when
     * no byte is left at the start.
     */
    public int read(byte data[], int offset, int length) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        else if (offset < 0 || length < 0 || length > data.length - offset) {
            throw new IndexOutOfBoundsException();
        }

        int i = 0;

        if (length > 0) {
            int c;

            if ((c = read()) < 0) {
                return -1;
            }
            data[offset] = (byte)c;
            i = 1;

            while (i < length) {
                if (buffer != null && bufferPos == buffer.length) {
                    loadNextRecord();
                }
                if (buffer == null) {
                    return i;
                }
                data[offset + i] = buffer[bufferPos++];
                i++;
            }
        }
        return i;
    }

    /**
     * Resets the store's indexes. Clearing buffer makes every later read return -1.
     */
    public void close() throws IOException {
        // reset store indexes.
        RecordStoreFileSystem.resetStore(file);
        
        // flag stream closure
        buffer = null;
    }
}
