/*
 * Wraps another InputStream and passes the basic stream calls straight through. On top of that it
 * adds helpers that read primitive values least significant byte first. The multi-byte readers
 * pull single bytes from source and throw EOFException if any of them hits the end. readLong and
 * readAll use the looping read(byte[], int, int), which keeps calling source until the request is
 * filled or the stream ends. readUTF instead hands this stream to DataInputStream, so its length
 * prefix is big-endian.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends InputStream {
    protected volatile InputStream source;

    public LittleEndianInputStream(InputStream aSource) {
        source = aSource;
    }

    public LittleEndianInputStream(byte aFixedBuffer[]) {
        this(new ByteArrayInputStream(aFixedBuffer));
    }

    public LittleEndianInputStream(String resourceName) {
        // Loads a class-path resource through String's class. A missing resource leaves source
        // null.
        this("".getClass().getResourceAsStream(resourceName));
    }

    public int read() throws IOException {
        return source.read();
    }

    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads the first byte alone so that an exhausted stream returns -1, then loops on source
     * until len bytes are in or source reports the end. It returns the count gathered, and a
     * request for zero bytes returns 0 without touching source.
     */
    public int read(byte b[], int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int c;

        int n = 0;

        if (len > 0) {
            if ((c = source.read()) < 0) {
                return -1;
            }
            b[off] = (byte)c;
            // n grows by the size of each chunk, so a short chunk simply leads to another call for
            // the remainder.
            for (n = 1; n < len; n += c) {
                if ((c = source.read(b, off + n, len - n)) < 0) {
                    break;
                }
                // let other threads run between reads
                Thread.yield();
            }
        }
        return n;
    }

    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    /**
     * Skips the 8 bytes of a long with a single skip call, which may move fewer.
     */
    public long skipLong() throws IOException {
        return skip(8);
    }
    
    public int available() throws IOException {
        return source.available();
    }

    public void close() throws IOException {
        source.close();
    }

    public synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        source.reset();
    }

    public boolean markSupported() {
        return source.markSupported();
    }
    
    /*
     * Above methods are passed on to source directly.
     *
     * Below methods are conveniences and additions to InputStream
     * such as reading numbers, strings and looping reads.
     */

    public final int skipFully(int skip) throws IOException {
        int done = 0;
        // Repeats skip until the requested count is reached or a skip moves nothing. It returns
        // the number of bytes actually skipped.
        for (int c = 0; done < skip && (c = (int)source.skip(skip - done)) > 0; done += c) {
        }
        return done;
    }

    public final byte[] readAll() throws IOException {
        return readAllBuffered(1024 * 4);
    }

    public final byte[] readAllBuffered(int bufferSize) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte buffer[] = new byte[bufferSize];

        int len = 0;

        // Loops until read returns -1 or 0, then closes this stream, so callers cannot read from
        // it afterwards.
        while ((len = read(buffer, 0, buffer.length)) > 0) {
            bOut.write(buffer, 0, len);
        }
        bOut.close();

        close();

        return bOut.toByteArray();
    }

    public final boolean readBoolean() throws IOException {
        int ch = source.read();

        if (ch < 0) {
            throw new EOFException();
        }
        return (ch != 0);
    }

    public final byte readByte() throws IOException {
        int ch = source.read();

        if (ch < 0) {
            throw new EOFException();
        }
        return (byte)(ch);
    }

    public final int readUnsignedByte() throws IOException {
        int ch = source.read();

        if (ch < 0) {
            throw new EOFException();
        }

        return ch;
    }

    public final short readShort() throws IOException {
        int ch1 = source.read();
        int ch2 = source.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        // Example: bytes 0x34 then 0x12 give 0x1234. The short cast makes 0xFF 0xFF read as -1.
        return (short)((ch1 << 0) | (ch2 << 8));
    }

    public final int readUnsignedShort() throws IOException {
        int ch1 = source.read();
        int ch2 = source.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return ((ch1 << 0) | (ch2 << 8));
    }
    
    public final char readChar() throws IOException {
        int ch1 = source.read();
        int ch2 = source.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        // Unlike the other readers, the first byte here is the high one, so 0x00 then 0x41 give
        // 'A'.
        return (char)((ch2 << 0) | (ch1 << 8));
    }

    public final int readInt() throws IOException {
        int ch1 = source.read();
        int ch2 = source.read();
        int ch3 = source.read();
        int ch4 = source.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Bytes 0x01 0x00 0x00 0x00 give 1. A fourth byte of 0x80 or more yields a negative int.
        return ((ch1 << 0) | (ch2 << 8) | (ch3 << 16) | (ch4 << 24));
    }

    public final long readLong() throws IOException {
        byte bytes[] = new byte[8];
        if (read(bytes, 0, 8) < 8) {
            throw new EOFException();
        }
        // Masking each byte with 0xFF stops sign extension before the byte is shifted into place.
        return ((long)(bytes[0] & 0xFF) << 0) | ((long)(bytes[1] & 0xFF) << 8) |
               ((long)(bytes[2] & 0xFF) << 16) | ((long)(bytes[3] & 0xFF) << 24) |
               ((long)(bytes[4] & 0xFF) << 32) | ((long)(bytes[5] & 0xFF) << 40) |
               ((long)(bytes[6] & 0xFF) << 48) | ((long)(bytes[7] & 0xFF) << 56);
    }

    public final void readChars(char [] dest) throws IOException {
        for (int p = 0; p < dest.length; p++) {
            dest[p] = readChar();
        }
    }

    /**
     * DataInputStream reads a two-byte big-endian length and then modified UTF-8, pulling those
     * bytes through this stream's read methods.
     */
    public final String readUTF() throws IOException {
        return new DataInputStream(this).readUTF();
    }
}
