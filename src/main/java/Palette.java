import java.io.IOException;

/**
 * The color palette used for rendering. Colors are 32-bit ARGB values.
 */
public class Palette {
    /**
     * There is one color per name; indexes 0 to 77 use main-table strings 0 to 77 as names.
     */
    public static final int[] colors = new int[78];

    static {
        // Strings.get throws IllegalStateException until the main table is loaded, so it must be
        // loaded before this class is first used.
        loadColors(null, true);
    }

    /**
     * Sets the colors of the palette from the values that the given strings hold for the color names.
     * Colors without a value get a default depending on their name.
     *
     * @param strings the strings from which the colors are picked, or null for the defaults
     * @param keepAlpha if false, every non-zero color is made opaque
     */
    public static void loadColors(LocalizedStrings strings, boolean keepAlpha) {
        int i;
        for (i = 0; i <= 77; i++) {
            String s = Strings.get(i);
            String value = (strings != null ? strings.getString(s) : null);
            if (value != null) {
                // Try with different formats.
                try {
                    // Hex is tried first, then binary, then decimal. A value none of them accepts
                    // becomes 0.
                    colors[i] = LocalizedStrings.parseHex(value);
                } catch (NumberFormatException e) {
                    try {
                        colors[i] = LocalizedStrings.parseBinary(value);
                    } catch (NumberFormatException e2) {
                        try {
                            colors[i] = LocalizedStrings.parseDecimal(value);
                        } catch (NumberFormatException e3) {
                            colors[i] = 0;
                        }
                    }
                }
            } else {
                // Load a default color depending on the color name.
                if (s.indexOf(".bg") >= 0) {
                    // Backgrounds default to translucent white.
                    colors[i] = 0xe0ffffff;
                } else {
                    if (s.indexOf(".fr") >= 0) {
                        // Frames default to grey.
                        colors[i] = 0xffa0a0a0;
                    } else {
                        // Index 1 defaults to translucent black, every other color to opaque
                        // black.
                        colors[i] = (i == 1 ? 0x60000000
                                : 0xff000000);
                    }
                }
            }
            // Don't alter a null value at this point.
            if (colors[i] != 0 && !keepAlpha) {
                // Example: 0xe0ffffff becomes 0xffffffff.
                colors[i] |= 0xff000000;
            }
        }
        // Refresh the current menu so that it uses the new colors.
        if (MenuBase.manager != null
                && MenuBase.manager.getCurrentMenu() != null) {
            MenuBase.manager.getCurrentMenu().reset();
        }
    }

    /**
     * Writes the palette to the given stream.
     *
     * @throws IOException
     */
    public static void saveColors(DataWriter out) throws IOException {
        for (int i = 0; i <= 77; i++) {
            // saveColors and readColors must keep the same count and order, 78 ints.
            out.writeInt(colors[i]);
        }
    }

    public static void readColors(LittleEndianInputStream in) throws IOException {
        for (int i = 0; i <= 77; i++) {
            colors[i] = in.readInt();
        }
    }

}
