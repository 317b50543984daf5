/**
 * XTEA-like block cipher (Block Cipher Modes Of Operation not used).
 */
public class XteaCipher {

  /** Encryption key. */
  private int key[];

  /**
   * Constructs an Xtea Cipher object with a key of {@code array} used for encryption/decryption of data.
   * 
   * @param array
   *        The encryption key.
   */
  public XteaCipher(byte array[]) {
    key = new int[4];

    if (array == null) throw new RuntimeException();
    if (array.length < 16) throw new RuntimeException();

    // Partition the access key into integers so it can be used to
    // encrypt/decrypt in XTEA cipher.
    int i = 0;
    // The first 16 bytes form four key words, least significant byte first; any further bytes are
    // ignored.
    for (int j = 0; j < 4; j++)
      key[j] = (array[i++] & 0xff) | ((array[i++] & 0xff) << 8) | ((array[i++] & 0xff) << 16)
          | ((array[i++] & 0xff) << 24);
  }

  /**
   * Encrypts a byte array of data using the XTEA algorithm.
   * 
   * @param array
   *        A byte array of unencrypted binary data.
   * 
   * @return A byte array of encrypted binary data.
   */
  public byte[] encrypt(byte array[]) {
    return process(array, true);
  }

  /**
   * Decrypts a byte array of data using the XTEA algorithm.
   * 
   * @param array
   *        A byte array of encrypted binary data.
   * 
   * @return A byte array of unencrypted binary data.
   */
  public byte[] decrypt(byte array[]) {
    return process(array, false);
  }

  /**
   * Encrypts or decrypts a byte array of data using the XTEA algorithm.
   * 
   * @param data
   *        A byte array of data.
   * @param isEncrypting
   *        If isEncrypting == true, data is encrypted; otherwise, data is decrypted.
   * 
   * @return A byte array of data, padded with zeros to a multiple of 8 bytes.
   */
  private byte[] process(byte data[], boolean isEncrypting) {
    // Divide block into integers so it can be used with XTEA encryption.
    int j = 0;
    int k = 0;
    int l = 24;
    // Rounds up to whole 8-byte blocks; the tail is padded with zeros that decrypt does not
    // remove, and empty input gives empty output.
    int blockCount = data.length / 8 + (data.length % 8 != 0 ? 1 : 0);
    int blocks[] = new int[blockCount * 2];
    for (j = 0; j < data.length; j++) {
      // Data bytes go in most significant first, the reverse of the key byte order.
      blocks[k] |= (data[j] & 0xff) << l;

      if (l == 0) {
        l = 24;
        k++;
        if (k < blocks.length) blocks[k] = 0;
      } else {
        l -= 8;
      }
    }

    if (k < blocks.length - 1) blocks[k + 1] = 0;

    // Encrypt or decrypt each 64-bit block.
    for (int i = 0; i < blocks.length; i += 2) {
      // Number of rounds to encrypt/decrypt = 32
      int count = 32;
      int x = -957401312;
      int y = blocks[i];
      int z = blocks[i + 1];

      if (isEncrypting) {
        int sum = 0;
        while (count-- > 0) {
          sum -= 0x61c88647;
          y += ((z << 4) + key[0] ^ z) + (sum ^ z >>> 5) + key[1];
          z += ((y << 4) + key[2] ^ y) + (sum ^ y >>> 5) + key[3];
        }
      } else {
        // Decryption undoes the rounds in reverse: z before y, with x stepping up where the
        // encryption sum stepped down. Both branches must run the same 32 rounds.
        while (count-- > 0) {
          z -= ((y << 4) + key[2] ^ y) + (x ^ y >>> 5) + key[3];
          y -= ((z << 4) + key[0] ^ z) + (x ^ z >>> 5) + key[1];
          x += 0x61c88647;
        }
      }

      blocks[i] = y;
      blocks[i + 1] = z;
    }

    byte[] b = new byte[blocks.length * 4];

    j = 0;
    for (int index = 0; index < blocks.length; index++) {
      // Output is written most significant byte first, matching how the input was packed.
      b[j++] = (byte) ((blocks[index] >> 24) & 255);
      b[j++] = (byte) ((blocks[index] >> 16) & 255);
      b[j++] = (byte) ((blocks[index] >> 8) & 255);
      b[j++] = (byte) ((blocks[index] >> 0) & 255);
    }

    return b;
  }
}
