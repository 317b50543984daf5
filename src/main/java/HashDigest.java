/*
 * Computes the 16-byte MD5 hash of one byte array and renders bytes as lowercase hex text.
 */
import java.security.MessageDigest;

/**
 * MD5 digest of a byte array, computed by the platform's MessageDigest.
 */
public class HashDigest
{
   private final byte[] data;

   public HashDigest(byte[] data)
   {
      super();
      this.data = data;
   }

   public final byte[] digest()
   {
      try
      {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         byte[] hash = new byte[16];

         md5.update(data, 0, data.length);
         md5.digest(hash, 0, hash.length);

         return hash;
      }
      catch (Exception ex)
      {
         // A missing MD5 algorithm or a digest failure comes out as an unchecked RuntimeException
         // carrying the cause's text.
         throw new RuntimeException(ex.toString());
      }
   }

   public static String encode(byte[] bytes)
   {
      StringBuffer text = new StringBuffer(bytes.length * 2);

      for (int i = 0; i < bytes.length; i++)
      {
         // The mask undoes sign extension: byte 0xA7 (-89) gives index 10 and then 7, so the text
         // is "a7".
         text.append("0123456789abcdef".charAt((bytes[i] >> 4) & 0x0F));
         text.append("0123456789abcdef".charAt(bytes[i] & 0x0F));
      }

      return text.toString();
   }
}
