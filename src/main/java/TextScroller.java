/**
 * A scrolling text area made of optional titles and wrapped paragraphs.
 * Key code 2 scrolls down one row, key code 1 scrolls up one row.
 */
public class TextScroller extends MenuBase {

    /**
     * Set to false when text has been added and the rows must be counted again.
     */
    private boolean initialized;

    /**
     * The total number of wrapped rows.
     */
    private int totalRows;
    /**
     * The number of visible rows.
     */
    private int visibleRows;
    /**
     * The scroll offset, measured in rows.
     */
    private int topRow;
    /**
     * 1 centers each row horizontally; any non-zero value centers text that needs no scrolling vertically.
     */
    private int alignment;

    /**
     * Creates a blank, aligned menu.
     * This menu can be further expanded via {@link #setTitledText}.
     */
    public TextScroller(String title, int alignment) {
        super(title, 256);
        this.alignment = alignment;
    }

    /**
     * Creates a centered window with the specified text. The text must not be <code>null</code>.
     *
     * @see #setText
     */
    public TextScroller(String title, String text) {
        this(title, 1);
        setText(text);
    }

    /**
     * Adds text without a title to the menu.
     * This function is equivalent with calling <code>setTitledText(null, s)</code>.
     *
     * @param s the text to add
     */
    public void setText(String s) {
        setTitledText(null, s);
    }

    /**
     * Wraps the text around the current font's width and appends it to the menu.
     * The title is an optional description for the text.
     *
     * @throws NullPointerException if both title and text are null
     */
    public void setTitledText(String title, String text) {
        if (title == null && text == null) {
            throw new NullPointerException();
        }
        // A null text becomes an empty wrapper, so an item may hold only a title. The wrap width
        // is set later, in paint.
        TextWrapper wrapper = new TextWrapper(font, text != null ? text : "");
        addItem(new MenuItem(title, wrapper));
        initialized = false;
    }

    protected void onInit() {
        // Each init scrolls back to the top.
        topRow = 0;
    }

    protected void paint(PixelBuffer buf) {
        if (itemCount > 0) {
            // fontSize must exceed 4, or the row count below divides by zero. Example: fontSize 20
            // gives rows 16 pixels high, so a 160-pixel buffer shows 10.
            int lineHeight = fontSize - 4;
            int width = buf.width;

            visibleRows = buf.height / lineHeight;

            if (!initialized) {
                // countRows also sets the wrap width of every item, so the last call here fixes
                // the lines that getRows returns.
                totalRows = countRows(buf.width);

                if (totalRows > visibleRows)
                // The text has to be scrolled: leave room for the scroll bar.
                {
                    // Rewrapping 6 pixels narrower can add lines, so the total is counted again.
                    totalRows = countRows(buf.width - 6);
                }

                initialized = true;
                animTicks = 0; // Force full redraw.
            }

            if (animTicks == 0) {
                // Fill the screen.
                buf.fill(Palette.colors[2]);

                boolean movable = totalRows > visibleRows;
                if (movable) {
                    // Leave some room for the scroll bar.
                    width = buf.width - 6;
                    // There is one scroll position per possible top row. Example: 25 rows with 10
                    // visible give 16 positions, topRow 0 to 15.
                    drawScrollBar(buf, width, 0,
                            buf.height, totalRows - visibleRows + 1,
                            topRow);
                }

                // This returns visibleRows entries; entries past the last row are null and skipped
                // below.
                String rows[] = getRows(topRow,
                        topRow + visibleRows - 1);

                int rowY;
                if (alignment == 0 || movable) {
                    rowY = 0;
                } else
                // center the text vertically
                {
                    // Example: height 160 with 5 rows of 16 gives rowY 40.
                    rowY = ((buf.height - (totalRows * lineHeight)) >> 1);
                }

                // This centers the font inside the row: a row of 16 and a font of 12 give 2.
                int yOffset = (lineHeight - font.getHeight()) >> 1;

                for (int i = 0; i < rows.length; i++) {
                    String s = rows[i];
                    if (s == null) {
                        continue;
                    }
                    int rowWidth = font.stringWidth(s);
                    if (s.startsWith("\t"))
                    // This is a title row.
                    {
                        s = s.substring(1, s.length());
                        if (alignment == 1) {
                            drawLabelBox(buf, false, false,
                                    (width - rowWidth - lineHeight) >> 1, rowY,
                                    rowWidth + (lineHeight >> 1), lineHeight,
                                    Palette.colors[49],
                                    Palette.colors[50],
                                    Palette.colors[51],
                                    Palette.colors[52],
                                    Palette.colors[53], s);
                        } else {
                            drawLabelBox(buf, false, false, 0, rowY, width, lineHeight,
                                    Palette.colors[49],
                                    Palette.colors[50],
                                    Palette.colors[51],
                                    Palette.colors[52],
                                    Palette.colors[53], s);
                        }
                        rowY += lineHeight;
                    } else
                    // This is a paragraph line.
                    {
                        font.color = Palette.colors[9];
                        if (alignment == 1) {
                            font.drawString(buf, (width - rowWidth) >> 1,
                                    rowY + yOffset,
                                    0, (width - rowWidth) >> 1, rowY,
                                    width, lineHeight, s);
                        } else {
                            font.drawString(buf, 0, rowY + yOffset, 0, 0,
                                    rowY, width, lineHeight, s);
                        }
                        rowY += lineHeight;
                    }
                }
            }
        }
    }

    /**
     * Counts the total number of rows needed to display the text, given the
     * available size for each row. Each item wrapper is set up for the given
     * max row size as a side effect.
     *
     * @param rowSize the width available for a row
     * @return a value greater or equal to zero
     */
    private int countRows(int rowSize) {
        int total = 0;
        for (int i = 0; i < itemCount; i++) {
            MenuItem item = items[i];

            if (item.label != null) {
                total++; // Title
            }

            ((TextWrapper) item.value).setWidth(rowSize);
            total += ((TextWrapper) item.value).getLineCount();
        }
        return total;
    }

    /**
     * Returns the rows with the indexes <code>[ firstRow..lastRow ]</code> out of all wrapped lines.
     * Title rows are prefixed with a tab.
     *
     * @return the rows; entries past the last existing row are null
     */
    private String[] getRows(int firstRow, int lastRow) {
        String rows[] = new String[lastRow - firstRow + 1];

        int i = 0, j = 0;

        // Iterates through all the rows in order to identify all the needed
        // rows.
        for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
            MenuItem item = items[itemIdx];
            TextWrapper wrapper = (TextWrapper) item.value;
            // Iterate through the lines in the wrapper.
            for (j = (item.label != null ? -1 : 0); j < wrapper.getLineCount(); j++) {
                // Did we find the rows yet?
                if (i >= firstRow && i <= lastRow) {
                    // A j of -1 stands for the title row of a titled item.
                    rows[i - firstRow] = (j < 0 ? ("\t" + item.label) : wrapper
                            .getLine(j));
                }
                i++; // Advance line index.
            }
        }
        return rows;
    }

    protected boolean handleKey(int keyCode) {
        // visibleRows stays 0 until the first paint, so keys do nothing before that.
        if (itemCount > 0 && visibleRows > 0) {
            if (keyCode == 2) {
                // topRow stays between 0 and totalRows - visibleRows.
                if (topRow + visibleRows < totalRows) {
                    topRow++;
                }
            } else if (keyCode == 1) {
                if (topRow > 0) {
                    topRow--;
                }
            }
        }
        // The key is never consumed.
        return false;
    }

}
