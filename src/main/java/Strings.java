import java.io.IOException;

/**
 * Tables of strings loaded from packed resources.
 * <p>
 * Strings may contain placeholders of the form <code>{</code>index<code>}</code>, which are replaced
 * by the argument with that index.
 */
public class Strings {
    private static String[] strings;
    private static String[] formatStrings;
    private static int formatCount;

    /**
     * The stream holds a byte with the character count, the low bytes of all characters, then
     * their high bytes. An unsigned short string count follows, then each string as bytes indexing
     * the character table. The stream is closed even when reading fails.
     */
    private static String[] readStrings(
            LittleEndianInputStream in) throws IOException {
        try {
            char[] chars = new char[in.read()];
            int i;
            for (i = 0; i < chars.length; i++) {
                chars[i] = (char) in.readUnsignedByte();
            }
            for (i = 0; i < chars.length; i++) {
                chars[i] |= (char) (in.readUnsignedByte() << 8);
            }

            String[] list = new String[in.readUnsignedShort()];
            StringBuffer b = new StringBuffer();
            int j;
            for (i = 0; i < list.length; i++) {
                // Each byte indexes the character table; the high bit ends the string.
                do {
                    j = in.readUnsignedByte();
                    // Only the low 7 bits index the table, so at most 128 characters are
                    // reachable. Every string has at least one character.
                    b.append(chars[j & 127]);
                } while ((j & 128) == 0);
                list[i] = b.toString();
                // The buffer is emptied and reused for the next string.
                b.delete(0, b.length());
            }

            return list;
        }
        finally {
            in.close();
        }
    }

    /**
     * Loads the main string table and closes the stream.
     *
     * @throws IOException
     */
    public static final void load(LittleEndianInputStream in)
            throws IOException {
        // Dropping the old table first lets it be collected during the read. If the read throws,
        // the table stays null and get throws IllegalStateException.
        strings = null;
        strings = readStrings(in);
    }



    /**
     * Returns a string of the main table.
     *
     * @param index the index of the string in the array
     * @return the string
     * @throws IllegalStateException if the table is not loaded
     * @throws IllegalArgumentException if the index is out of range
     * @see #strings
     */
    public static final String get(int index) {
        if (strings == null) {
            throw new IllegalStateException();
        }
        if (index < 0 || index >= strings.length) {
            throw new IllegalArgumentException();
        }
        return strings[index];
    }

    /**
     * Formats the string at <code>index</code> of the main table with the parameter <code>arg</code>,
     * which is substituted at {0}.
     *
     * @param index the index of the string in the array
     * @param arg   the argument to apply for substitutions
     * @see #get
     */
    public static final String format(int index, Object arg) {
        return formatPattern(strings, index, new Object[]{arg});
    }

    /**
     * Returns the int value of a string of the main table.
     *
     * @throws NumberFormatException if the string is not a number
     */
    public static final int getInt(int index) {
        return Integer.parseInt(get(index));
    }

    /**
     * Loads the second string table and counts its leading entries that start with
     * two lowercase letters followed by '$'.
     *
     * @throws IOException
     */
    public static final void loadFormats(LittleEndianInputStream in) throws IOException {
        formatStrings = null;
        formatStrings = readStrings(in);
        char dollar = "$".charAt(0);
        String s;
        char c1, c2, c3;
        // Counting stops at the first entry that is not a locale header. Example: "en$..",
        // "de$..", "Title" gives formatCount 2. Every entry examined needs at least three
        // characters, or charAt throws.
        for (formatCount = 0; formatCount < formatStrings.length; ) {
            s = formatStrings[formatCount];
            c1 = s.charAt(0);
            c2 = s.charAt(1);
            c3 = s.charAt(2);
            if (c1 < 'a' || c1 > 'z' || c2 < 'a' || c2 > 'z' || c3 != dollar) {
                break;
            }
            formatCount++;
        }
    }

    /**
     * Returns the first two letters of the device locale, in lower case.
     *
     * @see #getLocaleCode
     */
    public static final String currentLocale() {
        // This should be a two-letter value; none without the property
        String locale = System.getProperty("microedition.locale");
        // Example: "en-US" gives "en". A value shorter than two characters makes substring throw.
        return locale != null ? locale.toLowerCase().substring(0, 2) : "";
    }

    /**
     * Returns the index of the first leading entry of the second table that starts with
     * <code>s</code> followed by '$'.
     *
     * @param s the two-letter code
     * @return the index, or -1 if the index is not found
     */
    public static final int findIndex(String s) {
        if (formatCount > 0) {
            // Example: "de" is matched as the prefix "de$".
            s += "$"; // The $ marks the beginning of the format itself.
            for (int i = 0; i < formatCount; i++) {
                if (getFormat(i).startsWith(s)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the two-letter code of a leading entry of the second table.
     *
     * @param localeIndex the index of the entry
     * @return the two-letter code, or null if the index is out of range
     */
    public static final String getLocaleCode(int localeIndex) {
        if (localeIndex < 0 || localeIndex >= formatCount) {
            return null;
        }
        return getFormat(localeIndex).substring(0, 2);
    }

    /**
     * Returns the string of the second table at the given index.
     *
     * @throws IllegalStateException if the table is not loaded
     * @throws IllegalArgumentException if the index is out of range
     */
    public static final String getFormat(int index) {
        if (formatStrings == null) {
            throw new IllegalStateException();
        }
        if (index < 0 || index >= formatStrings.length) {
            throw new IllegalArgumentException();
        }
        return formatStrings[index];
    }

    /**
     * Formats the string at <code>index</code> of the second table with the parameter <code>arg</code>,
     * which is substituted at {0}.
     *
     * @param index the index of the string in the array
     * @param arg   the argument to apply for substitutions
     * @see #getFormat
     */
    public static final String formatFormat(int index, Object arg) {
        return formatPattern(formatStrings, index, new Object[]{arg});
    }

    /**
     * Formats the string at <code>index</code> of the second table with the given arguments.
     */
    public static final String formatWith(int index, Object[] args) {
        return formatPattern(formatStrings, index, args);
    }

    /**
     * Formats an indexed string with the given parameters.
     * Only the outermost braces are substituted; an unclosed brace takes the rest of the string.
     */
    private static String formatPattern(String[] strings, int index,
                                        Object[] params) {
        if (strings == null) {
            throw new IllegalStateException();
        }
        if (index < 0 || index >= strings.length) {
            throw new IllegalArgumentException();
        }

        StringBuffer b = new StringBuffer();
        String s = strings[index];
        int len = s.length();
        int braceCount = 0;
        int braceOpenIndex = -1;
        // unnested is where the plain text not yet copied starts.
        int unnested = 0;

        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '{') {
                // Only the brace that raises the count to 1 opens a placeholder; inner braces stay
                // inside the argument text.
                if (++braceCount == 1) {
                    braceOpenIndex = i;
                    b.append(s.substring(unnested, i));
                    unnested = i;
                }
            }
            // Example: "a{0}b" with "X" gives "aXb". "{{0}}" passes "{0}" to formatArgument, which
            // gives "???".
            if (s.charAt(i) == '}') {
                if (braceCount == 1) {
                    b.append(formatArgument(s.substring(braceOpenIndex + 1, i), params));
                    braceOpenIndex = -1;
                    unnested = i + 1;
                }
                // A '}' with no open brace drives the count negative, so a later '{' does not
                // reach 1 and is copied as plain text.
                braceCount--;
            }
        }

        if (braceCount > 0) {
            // Example: "a{0" with "X" gives "aX".
            b.append(formatArgument(s.substring(braceOpenIndex + 1), params));
        } else {
            b.append(s.substring(unnested));
        }

        return b.toString();
    }

    /**
     * Returns the argument whose index is written in <code>number</code>,
     * or "???" if there is no such argument.
     */
    private static String formatArgument(String number, Object[] params) {
        try {
            int index = Integer.parseInt(number);
            // Missing params, an index out of range, a null argument or a non-number all give
            // "???".
            if (params != null && index >= 0 && index < params.length
                    && params[index] != null) {
                return params[index].toString();
            }
        } catch (NumberFormatException e) {
        }
        return "???";
    }

    /**
     * Frees both string tables.
     */
    public static void clear() {
        formatStrings = null;
        strings = null;
        // With formatCount 0, findIndex returns -1 and getLocaleCode returns null.
        formatCount = 0;
    }

}
