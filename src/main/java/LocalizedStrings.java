import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The LocalizedString class encapsulates localized resources in a standard properties file.
 */
public class LocalizedStrings {
  private Hashtable entries; // Hashtable containing properties
  /**
   * Kept across readLine calls: a CR ends a line at once, and the LF of a CRLF arrives on the next
   * call, which must skip it rather than return an empty line.
   */
  private boolean lastWasCR; // whether the last line ended with a CR

  /**
   * Constructs an instance of a LocalizedStrings object using a strings file
   * 
   * @param inputStream
   *          reference to an inputStream
   * @throws IOException
   *           if the strings file can not be read
   */
  public LocalizedStrings(InputStream inputStream) throws IOException {
    // No stream given?
    if (inputStream == null) throw new NullPointerException();
    // Load the properties file:
    load(new InputStreamReader(inputStream));
    // The stream is closed once loading succeeds, so callers must not read from it afterwards.
    inputStream.close();
  }

  /**
   * Get the size of the resources
   * 
   * @return size of the resource file
   */
  public int size() {
    return entries.size();
  }

  /**
   * Gets the resource keys
   * 
   * @return a enumeration of keys
   */
  public Enumeration keys() {
    return entries.keys();
  }

  /**
   * Gets the resource values
   * 
   * @return a enumeration of values
   */
  public Enumeration values() {
    return entries.elements();
  }

  /**
   * Gets a string for a given property key
   * 
   * @param key
   *          the property lookup key
   * @return the localized value that was loaded; null if not found
   */
  public String getString(String key) {
    // With no arguments every placeholder in the value comes out as ???; a missing key returns
    // null.
    return formatString(key, null, null);
  }

  /**
   * Gets a string from a resource keys and formats the name with the array passed in
   * 
   * @param name
   *          the name of the resource string to format
   * @param args
   *          or null of there are no formatting strings
   * @param defaultString
   *          the value returned if the resource string is not found
   * @return the resources string with the parameter strings from the args list inserted, the method may return
   *         <code>???</code> if there is an insufficient amount of parameters in the array or a null value.
   */
  public String formatString(String name, Object[] args, String defaultString) {
    StringBuffer output = new StringBuffer();
    String property = (String) entries.get(name);
    if (property == null) return defaultString;
    // Only the outermost brace pair counts: "{{0}}" yields the tag "{0}", which is not a number
    // and becomes ???. For "a{0}b" with args {"X"} the result is "aXb".
    int placeholderCount = 0;
    int lastPlaceHolder = -1;
    int lastLiteral = 0;

    int length = property.length();
    for (int i = 0; i < length; i++) {
      // Process the opening tag
      if (property.charAt(i) == '{') {
        placeholderCount++;
        // Add all the unformatted literal characters before this point:
        if (placeholderCount == 1) {
          lastPlaceHolder = i;
          output.append(property.substring(lastLiteral, i));
          lastLiteral = i;
        }
      }
      // Process the closing tag
      if (property.charAt(i) == '}') {
        // Get the parameter and insert it:
        if (placeholderCount == 1) {
          String tag = property.substring(lastPlaceHolder + 1, i);
          output.append(resolvePlaceholder(tag, args));
          lastPlaceHolder = -1;
          lastLiteral = i + 1;
        }
        placeholderCount--;
      }
    }

    // Add the rest of the property; an unclosed placeholder is resolved up to the end
    if (placeholderCount > 0) {
      // Example: "a{1" with args {"x", "y"} gives "ay".
      output.append(resolvePlaceholder(property.substring(lastPlaceHolder + 1), args));
    } else {
      output.append(property.substring(lastLiteral));
    }

    // Return the result as a string
    return output.toString();
  }

  /**
   * Converts a String that is in Binary format into an integer. The format is "0x[0,1]+".
   * 
   * @param s
   *          String to parse
   * @exception NumberFormatException
   *              if the String does not contain a parsable integer
   * @return the int value represented by the specified binary string
   */
  public static int parseBinary(String s) {
    s = s.trim();
    if (s.startsWith("0x") && (s.length() >= 3)) {
      return parseDigits(s, 1);
    }
    throw new NumberFormatException();
  }

  /**
   * Converts a String that is in hexadecimal format into an integer. The format is "0x[0-9,A-F]+".
   * 
   * @param s
   *          String to parse.
   * @exception NumberFormatException
   *              if the String does not contain a parsable integer.
   * @return the int value represented by the specified hexadecimal string.
   */
  public static int parseHex(String s) {
    s = s.trim();
    // At most eight hex digits, enough for all 32 bits.
    if (s.startsWith("0x") && (s.length() >= 3) && (s.length() <= 10)) {
      return parseDigits(s, 4);
    }
    throw new NumberFormatException();
  }

  /**
   * Converts a String that is in decimal format into an integer. The format is "[0-9]+".
   * 
   * @param s
   *          String to parse
   * @exception NumberFormatException
   *              if the String does not contain a parsable integer
   * @return the int value represented by the specified decimal string
   */
  public static int parseDecimal(String s) {
    return Integer.parseInt(s.trim(), 10);
  }

  /**
   * Converts a String that is in hexadecimal or binary format into an integer
   * 
   * @param s
   *          String to parse.
   * @param bits
   *          the number of bits that are read from each character of the specified string
   * @return the int value represented by the specified string
   */
  private static int parseDigits(String s, int bits) {
    // bits selects the radix: 1 gives 2, 2 gives 4, 3 gives 8, 4 gives 16.
    int radix = new int[] { 2, 4, 8, 16 }[bits - 1];
    int value = 0;
    // Digits are read from the last character back to index 2, skipping "0x"; each fills the next
    // bits-wide slot, so "0x1F" gives 15 | 1 << 4 = 31.
    for (int i = s.length() - 1, j = 0; i >= 2; i--, j += bits) {
      int digit = Character.digit(s.charAt(i), radix);
      if (digit < 0) throw new NumberFormatException(s);
      value |= digit << j;
    }
    return value;
  }

  /**
   * Loads the specified .properties file
   */
  private synchronized void load(InputStreamReader in) throws IOException {
    // Each load starts with a fresh table; a repeated key keeps the last value read.
    entries = new Hashtable();

    // Read the properties:
    int length;
    String line, key, element, nextLine;
    while ((line = readLine(in)) != null) {
      if (line.length() > 0) {
        // Find start of key
        length = line.length();
        int keyStart;
        for (keyStart = 0; keyStart < length; keyStart++)
          if ("\t\r\n\f ".indexOf(line.charAt(keyStart)) == -1) break;

        // Blank line?
        if (keyStart == length) {
          continue;
        }

        // Is this a comment?
        if ((line.charAt(keyStart) == '#') || (line.charAt(keyStart) == '!')) {
          // Only a '#' or '!' that is the first non-blank character marks a comment.
          continue;
        }

        // Join continuation lines:
        while (hasLineContinuation(line)) {
          // The trailing backslash is dropped and the next line joins with its leading whitespace
          // removed; at end of stream it joins as empty.
          nextLine = readLine(in);
          if (nextLine == null) nextLine = "";
          line = new String(new StringBuffer().append(line.substring(0, length - 1))
              .append(sweepIncludingSpaces(nextLine, nextLine.length())).toString());
          length = line.length();
        }

        // Grab the key
        int i;
        // A backslash skips the next character, so an escaped '=', ':' or space stays in the key.
        for (i = keyStart; i < length; i++) {
          if (line.charAt(i) == '\\') {
            i++;
          } else if ("=: \t\r\n\f".indexOf(line.charAt(i)) != -1) {
            break;
          }
        }
        // Now find the end of the white space and any delimeters:
        int valueStart;
        for (valueStart = i; valueStart < length; valueStart++) {
          if ("\t\r\n\f ".indexOf(line.charAt(valueStart)) == -1) break;
        }
        // At most one '=' or ':' is consumed, with whitespace on both sides, so "k = = v" gives
        // the value "= v".
        if (valueStart < length)
          if ("=:".indexOf(line.charAt(valueStart)) != -1) valueStart++;
        for (; valueStart < length; valueStart++) {
          if ("\t\r\n\f ".indexOf(line.charAt(valueStart)) == -1) break;
        }

        key = line.substring(keyStart, i);
        // A key that runs to the end of the line gets an empty value.
        element = (i < length) ? line.substring(valueStart, length) : "";

        // Remove any escaping in the key and property values:
        key = unescape(key);
        element = unescape(element);

        // Add them to the hashtable:
        entries.put(key, element);
      }
    }
  }

  /**
   * Reads the complete textline
   * 
   * @return the complete line string, or null at the end of the stream
   */
  private String readLine(InputStreamReader in) throws IOException {
    int intChar;
    StringBuffer buf = new StringBuffer("");
    while ((intChar = in.read()) != -1) {
      // the LF of a CRLF ends no further line
      boolean afterCR = lastWasCR;
      lastWasCR = (char) intChar == '\r';
      if (afterCR && (char) intChar == '\n') continue;
      if (((char) intChar == '\r') || ((char) intChar == '\n')) {
        return buf.toString();
      }
      buf.append((char) intChar);
    }
    // A last line without a line break is still returned; null comes only when nothing was read.
    if (buf.length() > 0) {
      return buf.toString();
    } else {
      return null;
    }
  }

  /**
   * Checks to see if this line goes onto the next
   * 
   * @return true if the line ends with an odd number of backslashes
   */
  private boolean hasLineContinuation(String line) {
    int slashCount = 0;
    // Counts the run of trailing backslashes: two are one escaped backslash, three are an escaped
    // one plus a continuation.
    for (int i = line.length() - 1; (i >= 0) && (line.charAt(i--) == '\\'); slashCount++)
      ;
    return (slashCount % 2 == 1);
  }

  /**
   * Removes the whitespace until a non-whitespace character is found
   * 
   * @return the stripped string
   */
  private String sweepIncludingSpaces(String line, int length) {
    int non_ws;
    for (non_ws = 0; (non_ws < length); non_ws++) {
      if ("\t\r\n\f ".indexOf(line.charAt(non_ws)) == -1) break;
    }
    return line.substring(non_ws, length);
  }

  /**
   * Resolves the backslash escapes (tab, carriage return, newline, form feed and four-digit unicode escapes) in a key
   * or value of the loaded properties file. Any other escaped character stands for itself.
   * 
   * @param unicode
   *          the string to unescape
   * @return the unescaped string, or <code>???</code> if a unicode escape is malformed
   */
  private String unescape(String unicode) {
    int length = unicode.length();
    StringBuffer unescaped = new StringBuffer(length);

    for (int i = 0; i < length;) {
      char uchar = unicode.charAt(i++);

      if (uchar == '\\') {
        uchar = unicode.charAt(i++);

        if (uchar == 'u') {
          int value = 0;

          // Exactly four digits are read; one cut off by the end becomes '?', which hits the
          // default case.
          for (int j = 0; j < 4; j++) {
            // a cut off escape is malformed too
            uchar = i < length ? unicode.charAt(i++) : '?';

            switch (uchar) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              value = (value << 4) + uchar - '0';
              break;

            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
              value = (value << 4) + 10 + uchar - 'A';
              break;

            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
              value = (value << 4) + 10 + uchar - 'a';
              break;

            default:
              // A malformed unicode escape replaces the whole key or value, not just the escape.
              return "???";
            }
          }

          // Four hex digits always fit in a char; the digits 0041 give 'A'.
          unescaped.append((char) value);

          continue;
        } else {
          if (uchar == 't')
            uchar = '\t';
          else if (uchar == 'r')
            uchar = '\r';
          else if (uchar == 'n')
            uchar = '\n';
          else if (uchar == 'f') uchar = '\f';
        }
      }

      unescaped.append(uchar);
    }

    return unescaped.toString();
  }

  /**
   * Finds a placeholder and inserts a argument
   * 
   * @return the string
   */
  private String resolvePlaceholder(String placeholder, Object[] args) {
    try {
      // The tag must be a plain decimal index: a non-number, a negative or too large index, null
      // args or a null element all give ???.
      int index = Integer.parseInt(placeholder);
      if ((args != null) && (index >= 0) && (index < args.length))
        if (args[index] != null) return args[index].toString();
    } catch (NumberFormatException e) {
    }
    return "???";
  }
}
