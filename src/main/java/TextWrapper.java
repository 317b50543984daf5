/**
 * Word-wraps a string into lines whose measured width fits a pixel limit. Breaks are computed
 * eagerly, by the constructor and by setWidth when the width changes, and are stored as end
 * offsets. getLine cuts the text between consecutive offsets and trims it. At most 256 lines are
 * kept, and any text past them is dropped. The default width of 65535 in practice breaks only at
 * control characters.
 */
public class TextWrapper {
    private Font2 fontMetrics;
    private String text;
    private int maxWidth;
    private int[] lineEnds;    // End offsets for each wrapped line
    private int scanPos;       // Current scan position

    public TextWrapper(Font2 fontMetrics, String text) {
        this(fontMetrics, text, 65535);
    }

    public TextWrapper(Font2 fontMetrics, String text, int maxWidth) {
        if (fontMetrics == null || text == null) {
            throw new NullPointerException();
        }
        // The width must fit the widest character, so the splitting loop in nextBreak can always
        // place at least one character on a line.
        if (maxWidth < fontMetrics.getMaxCharWidth()) {
            throw new IllegalArgumentException();
        }
        this.maxWidth = maxWidth;
        this.text = text;
        this.fontMetrics = fontMetrics;
        computeBreaks();
    }

    public int getLineCount() {
        return lineEnds.length;
    }

    public String getLine(int index) {
        if (index < 0 || index >= lineEnds.length) {
            throw new IndexOutOfBoundsException();
        }
        // Trimming removes a space or line break that ends a line, but keeps punctuation
        // separators such as a hyphen.
        return index == 0
            ? text.substring(0, lineEnds[0]).trim()
            : text.substring(lineEnds[index - 1], lineEnds[index]).trim();
    }

    public void setWidth(int width) {
        if (width < fontMetrics.getMaxCharWidth()) {
            throw new IllegalArgumentException();
        }
        if (maxWidth != width) {
            maxWidth = width;
            computeBreaks();
        }
    }

    private void computeBreaks() {
        int lineCount;
        int breakPos;
        int[] tempEnds = new int[256];
        final int maxLines = 256;

        lineCount = 0;
        resetScan();
        while (lineCount < maxLines) {
            breakPos = nextBreak();
            if (breakPos < 0) {
                break;
            }
            tempEnds[lineCount++] = breakPos;
        }
        lineEnds = new int[lineCount];
        System.arraycopy(tempEnds, 0, lineEnds, 0, lineCount);
    }

    private void resetScan() {
        scanPos = 0;
    }

    // Adds words to the current line while they fit; a single word wider than the line is split.
    private int nextBreak() {
        // Grows the line one word at a time, each word ending at a separator, and scanPos marks
        // the end of the longest prefix that fits, just past its separator. Example, where "ab cd"
        // fits but "ab cd ef" does not: words end at 2 and 5, scanPos becomes 6, the third word
        // overflows and 6 is returned. The next call returns 8. A control character ends the line
        // right after it.
        int textLen;
        int segmentStart;
        int segmentEnd;
        int segmentWidth;

        textLen = text.length();
        if (scanPos >= textLen) {
            return -1;
        }
        segmentStart = scanPos;
        segmentEnd = scanPos;
        while (true) {
            while (segmentEnd < textLen && isWordChar(text.charAt(segmentEnd))) {
                segmentEnd++;
            }
            segmentWidth = fontMetrics.measure(text, segmentStart, segmentEnd);
            if (scanPos == segmentStart && segmentWidth > maxWidth) {
                while (fontMetrics.measure(text, segmentStart, --segmentEnd) > maxWidth);
                // A word wider than the whole line is cut after its last character that fits, and
                // no separator is consumed.
                scanPos = segmentEnd;
                return segmentEnd;
            } else {
                if (segmentWidth <= maxWidth) {
                    scanPos = segmentEnd + 1;
                }
                if (segmentWidth > maxWidth
                    || segmentEnd >= textLen
                    || text.charAt(segmentEnd) < 32) {
                    // After the last word fits, scanPos is one past the end, so it is capped at
                    // the text length.
                    return scanPos < textLen ? scanPos : textLen;
                } else {
                    segmentEnd++;
                }
            }
        }
    }

    private boolean isWordChar(char c) {
        return c > 32 && c != '-' && c != '/' && c != ',' && c != '.';
    }
}
