/*
 * Serializes primitive values and strings into a wrapped output stream, by default an in-memory
 * buffer whose bytes toByteArray returns. Multi-byte numbers are built from single-byte writes
 * with the low byte first, while chars go high byte first. Every write passes straight through to
 * the target.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing the values that LittleEndianInputStream reads back:
 * numbers in little endian order, chars in big endian order (readChar) and
 * strings in the java.io DataOutput UTF format (readUTF).
 */
public class DataWriter extends OutputStream
{
   private final OutputStream target;

   public DataWriter()
   {
      // collect the bytes for toByteArray()
      this(new ByteArrayOutputStream());
   }

   public DataWriter(OutputStream stream)
   {
      super();
      target = stream;
   }

   /**
    * Works only for a writer made with the no-argument constructor; any other target fails this
    * cast with a ClassCastException.
    */
   public final byte[] toByteArray()
   {
      return ((ByteArrayOutputStream)target).toByteArray();
   }

   public void write(int value) throws IOException
   {
      target.write(value);
   }

   public void write(byte[] data, int offset, int length) throws IOException
   {
      target.write(data, offset, length);
   }

   public void flush() throws IOException
   {
      target.flush();
   }

   public void close() throws IOException
   {
      target.close();
   }

   public final void writeBoolean(boolean value) throws IOException
   {
      target.write(value ? 1 : 0);
   }

   public final void writeByte(int value) throws IOException
   {
      target.write(value);
   }

   /**
    * OutputStream.write keeps only the low 8 bits, so 0x1234 is written as the bytes 34 12.
    */
   public final void writeShortLE(int value) throws IOException
   {
      target.write(value);
      target.write(value >> 8);
   }

   public final void writeShortBE(int value) throws IOException
   {
      target.write(value >> 8);
      target.write(value);
   }

   public final void writeInt(int value) throws IOException
   {
      // The low half goes first: 0x12345678 is written as 78 56 34 12.
      writeShortLE(value);
      writeShortLE(value >> 16);
   }

   /**
    * The low 32 bits go first, each half in the same little endian byte order.
    */
   public final void writeLong(long value) throws IOException
   {
      writeInt((int)value);
      writeInt((int)(value >> 32));
   }

   public final void writeChars(char[] chars) throws IOException
   {
      for (int i = 0; i < chars.length; i++)
         writeShortBE(chars[i]);
   }

   public final void writeString(String value) throws IOException
   {
      // writeUTF writes a two-byte big endian length and then the modified UTF-8 bytes, through
      // this writer to the target.
      new DataOutputStream(this).writeUTF(value);
   }
}
