import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that scales a source image with zoom, pan, rotation,
 * color adjustment and key-driven menus.
 *
 * @see KeyMapper
 */
public final class ScaledCanvas extends BaseScreen {
    /**
     * Flags marking which source columns and rows produce a new output pixel.
     * They point to the nearest or the filtered tables, depending on the
     * smoothing mode.
     */
    public boolean[] colVisible, rowVisible;

    /**
     * Internal map to translate between data offsets.
     * Similar to colVisible and rowVisible.
     */
    public int[] colMap, rowMap;

    /**
     * The pixel buffer matching colMap and rowMap: the scaled output
     * buffer, or the source pixels in the smoothing modes.
     */
    public int[] pixelMap;

    /**
     * The buffer width.
     *
     * @see #setBufferSize
     */
    static int bufWidth;

    /**
     * The buffer height.
     *
     * @see #setBufferSize
     */
    static int bufHeight;

    /**
     * The width of the original image.
     *
     * @see #setViewSize
     */
    static int viewWidth;

    /**
     * The height of the original image.
     *
     * @see #setViewSize
     */
    static int viewHeight;

    /**
     * The screen width.
     */
    private static int screenWidth;

    /**
     * The screen height.
     */
    private static int screenHeight;

    /**
     * Horizontal drawing offset of the scaled image.
     */
    private static int offsetX;

    /**
     * Vertical drawing offset of the scaled image.
     */
    private static int offsetY;

    /**
     * Current width of the scaled image.
     */
    private static int drawWidth;

    /**
     * Current height of the scaled image.
     */
    private static int drawHeight;

    /**
     * Internal lower zoom limit.
     */
    private static int minZoom;

    /**
     * Internal upper zoom limit.
     */
    private static int maxZoom;

    /**
     * The source pixels before color adjustment.
     */
    private static int[] sourcePixels;

    /**
     * The color-adjusted pixels.
     */
    private static int[] tintedPixels;

    /**
     * Column flags for nearest and filtered rendering.
     */
    private static boolean[] colFlagsNearest, colFlagsFiltered;

    /**
     * Row flags for nearest and filtered rendering.
     */
    private static boolean[] rowFlagsNearest, rowFlagsFiltered;

    /**
     * Column maps for nearest and filtered rendering.
     */
    private static int[] colMapNearest, colMapFiltered;

    /**
     * Row maps for nearest and filtered rendering.
     */
    private static int[] rowMapNearest, rowMapFiltered;

    /**
     * The scaled output buffer.
     */
    private static int[] pixels;

    /**
     * The source buffer for rendering.
     */
    private static int[] unscaledPixels;


    /**
     * Whether the label overlay and the menus are enabled.
     */
    private static boolean enabled;

    /**
     * The label rendering buffer.
     */
    private static PixelBuffer buffer;

    /**
     * Image drawn behind the label.
     */
    private static Image bufferImage;

    /**
     * The graphics object.
     */
    protected static Graphics graphics;

    /**
     * The font's height.
     */
    private static int fontHeight;

    /**
     * The label's base width.
     */
    private static int labelBaseWidth;

    /**
     * The label's last width.
     */
    private static int labelWidth;

    /**
     * The message expiration time.
     */
    private static long messageEndTime;

    /**
     * The used font.
     */
    protected static Font2 font;

    /**
     * The background color. A zero alpha byte draws a gradient
     * with a frame around the image instead.
     */
    private static int bgColor;

    /**
     * The label's text color.
     */
    private static int labelColor;

    /**
     * Current keep-aspect-ratio state.
     */
    private static boolean keepAspect;

    /**
     * Current panning.
     */
    private static int panXPercent, panYPercent;

    /**
     * Current rotation mode.
     */
    private static int rotation;

    /**
     * Current internal zoom.
     */
    private static int zoomPercent;

    /**
     * Current smooth mode.
     */
    private static int smoothMode;

    /**
     * Current menu mode.
     */
    private static int menuState;

    /**
     * Enabled menu options.
     */
    private static int optionFlags;

    /**
     * Contrast, saturation and brightness ratios.
     */
    private static int[] colorAdjust = new int[3];

    /**
     * Selected color adjustment.
     */
    private static int selectedAdjust;

    /**
     * The current screen refresh state.
     */
    private static boolean dirty;

    /**
     * The current instance.
     */
    protected static ScaledCanvas current;

    /**
     * Maps a key to its menu action (1 to 5) for each rotation.
     */
    private static final int[][] ROTATION_TABLE = {
            {0, 1, 2, 3, 4, 5},
            {0, 3, 4, 2, 1, 5},
            {0, 4, 3, 1, 2, 5}
    };

    /**
     * String buffer for percent texts.
     */
    private static final byte[] digitBuf = new byte[2];

    /**
     * Number of tracked keys.
     */
    public static final int KEY_COUNT = KeyMapper.getKeyCount();

    /**
     * Indicates that there is a key action.
     */
    public boolean keyDirty;

    /**
     * State of each key: 1 pressed, 2 released, 3 repeated.
     */
    public int[] keyStates = new int[KEY_COUNT];

    /**
     * Creates a full screen canvas. Automatically centers the image.
     *
     * @param width Full image width.
     * @param height Full image height.
     */
    protected ScaledCanvas(int width, int height) {
        // Set first, because initDefaults reads the screen size through current.
        current = this;
        setViewSize(width, height);
        initDefaults();
    }

    /**
     * Internal method to initialize default states.
     */
    public static final void initDefaults() {
        /******************************** Defaults ********************************/
        optionFlags = 1<<0 | 1<<1 | 1<<2 | 1<<3 | 1<<4 | 1<<5;
        bgColor = 0x808080;
        labelColor = 0xFF8080FF;
        setAdjust(100, 100, 100);
        keepAspect = false;
        panXPercent = 50;
        panYPercent = 50;
        rotation = 0;
        smoothMode = 0;

        // Computes the zoom limits before the zoom is set.
        refreshLayout();

        // Internal zoom 100 means the scaled width equals the screen width. The second
        // refreshLayout clamps it against the limits just computed and rebuilds the tables.
        // maxZoom does not change between the two calls, so the rescale in computeZoomLimits keeps
        // the value.
        zoomPercent = 100;

        refreshLayout();
        // The tables just built are dropped again; the dirty flag makes refreshIfDirty rebuild
        // them.
        current.releaseBuffers();
        dirty = true;
    }

    protected final void onEnter() {
        dirty = true;
    }

    /**
     * Sets the font face.
     *
     * @param f The image font, or <tt>null</tt> to disable the label.
     */
    public final void setFont(Font2 f) {
        // A null font only turns the label off. The previous font and buffers stay, so
        // setEnabled(true) still works if a font was set earlier.
        if (f == null) {
            enabled = false;
        } else {
            font = f;
            fontHeight = font.getHeight();
            // Clearing the field first leaves the old buffer unreferenced here before the new one
            // is allocated.
            buffer = null;
            buffer = new PixelBuffer(screenWidth, fontHeight);
            bufferImage = null;
            bufferImage = Image.createImage(screenWidth, fontHeight);
            // The left part, three digits wide, is reserved for the counter, and messages start
            // after it.
            labelBaseWidth = font.stringWidth("000");
        }
    }

    /**
     * Displays a message next to the percent counter for two seconds.
     *
     * @param text Desired text to show.
     */
    public final void showLabel(String text) {
        if (enabled) {
            labelWidth = labelBaseWidth + this.font.stringWidth(text);

            // Clamped because the label buffer is screenWidth wide.
            if (labelWidth > screenWidth) {
                labelWidth = screenWidth;
            }

            this.font.color = labelColor;
            // Clears only the message area to 0, which is fully transparent, so the
            // alpha-processed drawRGB in paintFrame shows the background there.
            buffer.fillRect(labelBaseWidth, 0, screenWidth - labelBaseWidth, fontHeight, 0);
            this.font.drawString(buffer, labelBaseWidth, 0, 0, text);
            // paintFrame shows the message part until this time passes.
            messageEndTime = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * Automatically sets required variables to make sure the image
     * is centered on the screen. Also reallocates various buffers.
     */
    private static void refreshLayout() {
        screenWidth = current.getWidth();
        screenHeight = current.getHeight();
        graphics = display.getGraphicsContext();

        // Order matters. The draw size needs the clamped zoom, and the offsets and maps need the
        // draw size. buildFilterMasks reads the nearest flags and, in mode 2, replaces the nearest
        // maps.
        computeZoomLimits();
        computeDrawSize();
        computeOffsets();
        buildFilterMasks(smoothMode);
    }

    /**
     * Recomputes the layout and repaints the background only if the state
     * is dirty. Returns <tt>true</tt> on repainting.
     */
    public final boolean refreshIfDirty() {
        if (dirty) {
            dirty = false;

            // A screen size change also re-creates the label buffers, which are screenWidth wide.
            if (screenWidth != getWidth() || screenHeight != getHeight()) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                graphics = display.getGraphicsContext();
                // the label buffers take the new width
                if (font != null) setFont(font);
            }

            // Same order as refreshLayout. paintBackground comes last because it needs the offsets
            // and the draw size.
            computeZoomLimits();
            computeDrawSize();
            computeOffsets();
            buildFilterMasks(smoothMode);
            paintBackground();
            
             // Smoothing modes expose the source-sized tables, so callers write source pixels and
             // paintFrame resamples them into pixels. Mode 0 exposes the output buffer directly.
             if (smoothMode != 0) {
                 colVisible = colFlagsFiltered;
                 rowVisible = rowFlagsFiltered;
                 colMap = colMapFiltered;
                 rowMap = rowMapFiltered;
                 pixelMap = unscaledPixels;
             } else {
                 colVisible = colFlagsNearest;
                 rowVisible = rowFlagsNearest;
                 colMap = colMapNearest;
                 rowMap = rowMapNearest;
                 pixelMap = pixels;
             }
             
             System.gc();
             return true;
        }

        return false;
    }

    /**
     * Internal method for computing zoom range.
     */
    private static void computeZoomLimits() {
        int oldMax = maxZoom;

        if (rotation == 0) {
            // Internal zoom is a percent of the screen width, or of the screen height when
            // rotated. maxZoom is where the image reaches full source size and minZoom where it
            // reaches half, both rounded to the nearest unit. Example: viewWidth 240 and
            // screenWidth 176 give maxZoom (240000/176 + 5)/10 = 136 and minZoom (120000/176 +
            // 5)/10 = 68.
            minZoom = ((viewWidth>>1) * 1000 / screenWidth + 5) / 10;
            maxZoom = ((viewWidth>>0) * 1000 / screenWidth + 5) / 10;
        } else {
            minZoom = ((viewWidth>>1) * 1000 / screenHeight + 5) / 10;
            maxZoom = ((viewWidth>>0) * 1000 / screenHeight + 5) / 10;
        }

        if (oldMax > 0) { // Not initial run?
            // Rescales the zoom so that the user percent from toPercent stays the same when the
            // limits change. Example: oldMax 136, zoom 100, new maxZoom 200 gives (200*100*10/136
            // + 5)/10 = 147. Both 100 of 136 and 147 of 200 show as 74 percent.
            zoomPercent = (maxZoom * zoomPercent * 10 / oldMax + 5) / 10;
        }

        if (zoomPercent < minZoom) {
            zoomPercent = minZoom;
        }

        if (zoomPercent > maxZoom) {
            zoomPercent = maxZoom;
        }
    }

    /**
     * Internal method for calculating drawing size.
     */
    private static void computeDrawSize() {
        if (smoothMode == 2) { // Fit screen?
            int width = (rotation == 0) ? viewWidth : viewHeight;
            int height = (rotation == 0) ? viewHeight : viewWidth;

            // Fits the screen axis whose size is closer to the source size on that axis. The other
            // axis follows the source ratio, or the full screen with keepAspect, and both are then
            // clamped to the screen.
            if (Math.abs(screenWidth - width) < Math.abs(screenHeight - height)) {
                drawWidth = screenWidth;
                drawHeight = (keepAspect) ? screenHeight : drawWidth * height / width;
            } else {
                drawHeight = screenHeight;
                drawWidth = (keepAspect) ? screenWidth : drawHeight * width / height;
            }

            drawWidth = Math.min(drawWidth, screenWidth);
            drawHeight = Math.min(drawHeight, screenHeight);

            // Mode 2 is kept only when it enlarges the area. Otherwise it falls back to mode 0 at
            // internal zoom 100 and recomputes once, which ends because smoothMode is now 0.
            // Example: a 240x320 source on a 176x208 screen fits the width (64 < 112), giving
            // 176x234, clamped to 176x208. Since 36608 <= 76800, it drops to mode 0.
            if (drawWidth * drawHeight <= width * height) { // Not larger than the source?
                smoothMode = 0;
                zoomPercent = 100;
                computeDrawSize();
            }
        } else if (rotation == 0) {
            // Width is the internal zoom as a percent of the screen width. Height follows the
            // source ratio, or with keepAspect the same percent of the screen height. Example:
            // screenWidth 176 at zoom 136 gives 239.
            drawWidth = screenWidth * zoomPercent / 100;
            drawHeight = (keepAspect) ? screenHeight * zoomPercent / 100 : drawWidth * viewHeight / viewWidth;
            // Clamped between half and full source size, so modes 0 and 1 only ever shrink the
            // image, by at most half.
            drawWidth = Math.max(Math.min(drawWidth, viewWidth), viewWidth >> 1);
            drawHeight = Math.max(Math.min(drawHeight, viewHeight), viewHeight >> 1);
        } else {
            // Rotated, source columns become screen rows, so the zoom drives the height and the
            // clamps swap source width and height.
            drawHeight = screenHeight * zoomPercent / 100;
            drawWidth = (keepAspect) ? screenWidth * zoomPercent / 100 : drawHeight * viewHeight / viewWidth;
            drawWidth = Math.max(Math.min(drawWidth, viewHeight), viewHeight >> 1);
            drawHeight = Math.max(Math.min(drawHeight, viewWidth), viewWidth >> 1);
        }

        // Both sizes are rounded up to even, e.g. 239 becomes 240.
        if ((drawWidth & 1) != 0) {
            drawWidth++;
        }

        if ((drawHeight & 1) != 0) {
            drawHeight++;
        }

        pixels = null;
        pixels = new int[drawWidth * drawHeight];
    }

    /**
     * Internal method for calculating offsets to keep the image centered.
     */
    private static void computeOffsets() {
        colFlagsNearest = null;
        colFlagsNearest = new boolean[bufWidth];
        rowFlagsNearest = null;
        rowFlagsNearest = new boolean[bufHeight];
        colMapNearest = null;
        colMapNearest = new int[bufWidth];
        rowMapNearest = null;
        rowMapNearest = new int[bufHeight];

        int colVisibleStart, rowVisibleStart, colVisibleEnd, rowVisibleEnd;
        int colStartOffset, rowStartOffset;
        int colEndOffset, rowEndOffset;

        // The source image sits centered in the buffer, and the tables are indexed by buffer
        // position. Example: bufWidth 256 and viewWidth 240 put source columns at 8 to 247, with
        // colEndOffset 248.
        rowStartOffset = rowVisibleStart = (bufHeight - viewHeight) >> 1;
        rowEndOffset = rowVisibleEnd = bufHeight - rowStartOffset;
        colStartOffset = colVisibleStart = (bufWidth - viewWidth) >> 1;
        colEndOffset = colVisibleEnd = bufWidth - colStartOffset;

        // The default offsets center the image. An axis larger than the screen is positioned by
        // its pan instead.
        offsetX = (screenWidth - drawWidth) >> 1;
        offsetY = (screenHeight - drawHeight) >> 1;

        if (rotation == 0) {
            if (drawWidth > screenWidth) {
                // edgeX is the number of scaled pixels cut off at the left. It is converted back
                // to source columns to limit which columns get flags. Example: drawWidth 240,
                // screenWidth 176, pan 50 give edgeX 32. Visible source columns then run from
                // start + 32 to start + 208, and offsetX is -32.
                int edgeX = (drawWidth - screenWidth) * panXPercent / 100;

                colVisibleStart += viewWidth * edgeX / drawWidth;
                edgeX += screenWidth;
                colVisibleEnd = colStartOffset + viewWidth * edgeX / drawWidth;
                offsetX = (screenWidth - drawWidth) * panXPercent / 100;
            }

            if (drawHeight > screenHeight) {
                int edgeY = (drawHeight - screenHeight) * panYPercent / 100;

                rowVisibleStart += viewHeight * edgeY / drawHeight;
                edgeY += screenHeight;
                rowVisibleEnd = rowStartOffset + viewHeight * edgeY / drawHeight;
                offsetY = (screenHeight - drawHeight) * panYPercent / 100;
            }

            for (int i = colStartOffset; i < colEndOffset; i++) {
                // Maps a source column to its output column. rowMapNearest holds output row times
                // drawWidth, so adding both gives the index in pixels. Example: with viewWidth 240
                // and drawWidth 176, column 3 goes to 3*176/240 = 2.
                colMapNearest[i] = (i - colStartOffset) * drawWidth / viewWidth;
            }

            for (int i = rowStartOffset; i < rowEndOffset; i++) {
                rowMapNearest[i] = (i - rowStartOffset) * drawHeight / viewHeight * drawWidth;
            }
        } else if (rotation == 1) {
            // Rotated, the source's row axis runs across the screen, so panYPercent moves the
            // image horizontally.
            if (drawWidth > screenWidth) {
                int edgeY = (drawWidth - screenWidth) * panYPercent / 100;

                rowVisibleStart += viewHeight * edgeY / drawWidth;
                edgeY += screenWidth;
                rowVisibleEnd = rowStartOffset + viewHeight * edgeY / drawWidth;
                // Source rows run right to left here, so the horizontal pan is reversed.
                offsetX = (screenWidth - drawWidth) * (100 - panYPercent) / 100;
            }

            if (drawHeight > screenHeight) {
                int edgeX = (drawHeight - screenHeight) * panXPercent / 100;

                colVisibleStart += viewWidth * edgeX / drawHeight;
                edgeX += screenHeight;
                colVisibleEnd = colStartOffset + viewWidth * edgeX / drawHeight;
                offsetY = (screenHeight - drawHeight) * panXPercent / 100;
            }

            for (int i = colStartOffset; i < colEndOffset; i++) {
                // Source columns become output rows (times drawWidth), and source rows become
                // output columns, mirrored so that the last source row lands in column 0.
                colMapNearest[i] = (i - colStartOffset) * drawHeight / viewWidth * drawWidth;
            }

            for (int i = rowStartOffset; i < rowEndOffset; i++) {
                rowMapNearest[i] = (viewHeight - 1 - (i - rowStartOffset)) * drawWidth / viewHeight;
            }
        } else if (rotation == 2) {
            if (drawWidth > screenWidth) {
                int edgeY = (drawWidth - screenWidth) * panYPercent / 100;

                rowVisibleStart += viewHeight * edgeY / drawWidth;
                edgeY += screenWidth;
                rowVisibleEnd = rowStartOffset + viewHeight * edgeY / drawWidth;
                offsetX = (screenWidth - drawWidth) * panYPercent / 100;
            }

            if (drawHeight > screenHeight) {
                int edgeX = (drawHeight - screenHeight) * panXPercent / 100;

                colVisibleStart += viewWidth * edgeX / drawHeight;
                edgeX += screenHeight;
                colVisibleEnd = colStartOffset + viewWidth * edgeX / drawHeight;
                // Source columns run bottom to top here, so the vertical pan is reversed.
                offsetY = (screenHeight - drawHeight) * (100 - panXPercent) / 100;
            }

            for (int i = colStartOffset; i < colEndOffset; i++) {
                // Rotation 2 mirrors source columns into output rows, with the last source column
                // at row 0. Source rows map straight to output columns.
                colMapNearest[i] = (viewWidth - 1 - (i - colStartOffset)) * drawHeight / viewWidth * drawWidth;
            }

            for (int i = rowStartOffset; i < rowEndOffset; i++) {
                rowMapNearest[i] = (i - rowStartOffset) * drawWidth / viewHeight;
            }
        }

        // Flags the last source column of each output column, where the next column maps
        // elsewhere. The final visible column is always flagged, and i + 1 is never read at colEnd
        // - 1. Example: map 0,0,1,2,2 gives flags false, true, true, false, true.
        int colEnd = Math.min(colVisibleEnd + 1, colEndOffset);

        for (int i = colVisibleStart; i < colEnd; i++) {
            colFlagsNearest[i] = i == colEnd - 1 || colMapNearest[i] != colMapNearest[i + 1];
        }

        int rowEnd = Math.min(rowVisibleEnd + 1, rowEndOffset);

        for (int i = rowVisibleStart; i < rowEnd; i++) {
            rowFlagsNearest[i] = i == rowEnd - 1 || rowMapNearest[i] != rowMapNearest[i + 1];
        }
    }

    /**
     * Internal method for computing filter masks in the vicinity of the image.
     */
    private static void buildFilterMasks(int mode) {
        if (mode != 0) {
            // Reallocates the filtered tables together with the source buffer when its size no
            // longer matches the view.
            if (unscaledPixels == null || unscaledPixels.length != viewWidth * viewHeight) {
                unscaledPixels = new int[viewWidth * viewHeight];
                colFlagsFiltered = new boolean[bufWidth];
                rowFlagsFiltered = new boolean[bufHeight];
                colMapFiltered = new int[bufWidth];
                rowMapFiltered = new int[bufHeight];
            }

            // Uses the same centering as computeOffsets. The filtered maps are identity maps, so
            // unscaledPixels is laid out at view size with no margin.
            int rowOffset = bufHeight - viewHeight >> 1;
            int colOffset = bufWidth - viewWidth >> 1;

            for (int i = 0; i < viewWidth; i++) {
                colMapFiltered[colOffset + i] = i;
                // Mode 1 needs a source column when it or the next one is flagged, because
                // resampleBlend reads both; every other mode flags all columns. The i == viewWidth
                // - 1 test comes before the i + 1 read so the read stays inside the table. This
                // needs computeOffsets to have run first.
                colFlagsFiltered[colOffset + i] = (mode != 1 || i == viewWidth - 1 ||
                        colFlagsNearest[colOffset + i] || colFlagsNearest[colOffset + i + 1]);
            }

            for (int i = 0; i < viewHeight; i++) {
                rowMapFiltered[rowOffset + i] = i * viewWidth;
                rowFlagsFiltered[rowOffset + i] = (mode != 1 || i == viewHeight - 1 ||
                        rowFlagsNearest[rowOffset + i] || rowFlagsNearest[rowOffset + i + 1]);
            }

            // Mode 2 replaces the nearest maps with one entry per output column and row, as
            // resampleRows expects. Their lengths give the output size.
            if (mode == 2) {
                colMapNearest = null;
                rowMapNearest = null;

                if (rotation == 0) {
                    colMapNearest = new int[drawWidth];
                    rowMapNearest = new int[drawHeight];

                    for (int i = 0; i < colMapNearest.length; i++) {
                        colMapNearest[i] = i;
                    }

                    for (int i = 0; i < rowMapNearest.length; i++) {
                        rowMapNearest[i] = i * drawWidth;
                    }
                } else {
                    colMapNearest = new int[drawHeight];
                    rowMapNearest = new int[drawWidth];

                    // Rotation 1 sends source column i to output row i and source row i to output
                    // column drawWidth - 1 - i.
                    if (rotation == 1) {
                        for (int i = 0; i < colMapNearest.length; i++) {
                            colMapNearest[i] = i * drawWidth;
                        }

                        for (int i = 0; i < rowMapNearest.length; i++) {
                            rowMapNearest[i] = drawWidth - 1 - i;
                        }
                    } else if (rotation == 2) {
                        for (int i = 0; i < colMapNearest.length; i++) {
                            colMapNearest[i] = (drawHeight - 1 - i) * drawWidth;
                        }

                        for (int i = 0; i < rowMapNearest.length; i++) {
                            rowMapNearest[i] = i;
                        }
                    }
                }
            }
        } else {
            // Mode 0 uses only the nearest tables, so the filtered ones are dropped.
            unscaledPixels = null;
            colFlagsFiltered = null;
            rowFlagsFiltered = null;
            colMapFiltered = null;
            rowMapFiltered = null;
        }
    }

    /**
     * Internal method for painting all background items (except the filtered image).
     */
    private static void paintBackground() {
        Graphics g = graphics;

        g.setClip(0, 0, screenWidth, screenHeight);

        // The shift is arithmetic, so only an alpha byte of 0 gives 0.
        if (bgColor >> 24 == 0) { // No alpha byte: gradient with a frame.
            if (rotation == 0) {
                int middle = screenHeight >> 1;
                
                for (int i = 0; i < screenHeight; i++) {
                    // Gray is 255 at the middle and 0 at the edges. Example: screenHeight 208
                    // gives middle 104, so row 0 gets 0 and row 104 gets 255.
                    g.setGrayScale(255 - Math.abs(i - middle) * 255 / middle);
                    g.drawLine(0, i, screenWidth, i);
                }
            } else {
                int middle = screenWidth >> 1;
                
                for (int i = 0; i < screenWidth; i++) {
                    g.setGrayScale(255 - Math.abs(i - middle) * 255 / middle);
                    g.drawLine(i, 0, i, screenHeight);
                }
            }

            g.setColor(bgColor);
            // The fill extends one pixel past the image, and the four lines two pixels out leave
            // the corners open, giving a rounded frame.
            g.fillRect(offsetX - 1, offsetY - 1, drawWidth + 2, drawHeight + 2);
            g.drawLine(offsetX - 1, offsetY - 2, offsetX + drawWidth, offsetY - 2);
            g.drawLine(offsetX - 2, offsetY - 1, offsetX - 2, offsetY + drawHeight);
            g.drawLine(offsetX - 1, offsetY + drawHeight + 1, offsetX + drawWidth, offsetY + drawHeight + 1);
            g.drawLine(offsetX + drawWidth + 1, offsetY - 1, offsetX + drawWidth + 1, offsetY + drawHeight);
        } else {
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (enabled) {
            // bufferImage is redrawn here and is drawn first in paintFrame, behind the label.
            display.paint(bufferImage.getGraphics());
        }

        // Later drawing is clipped at the bottom edge of the image or of the screen, whichever is
        // higher.
        g.setClip(0, 0, screenWidth, Math.min(offsetY + drawHeight, screenHeight));
    }

    /**
     * Draws the scaled image and the two-digit counter, then flushes the screen.
     *
     * @param number Number to show; values above 99 show 99.
     * @param digitColor Color of the counter.
     */
    public final void paintFrame(int number, int digitColor) {
        // While dirty, the tables may not match the current layout, so resampling waits until
        // refreshIfDirty has rebuilt them.
        if (smoothMode != 0 && !dirty) {
            if (smoothMode == 1) {
                resampleBlend();
            } else {
                resampleRows();
            }
        }

        Graphics g = graphics;

        if (enabled) {
            g.drawImage(bufferImage, 0, 0, 0);
            // The image is drawn opaque; only the label buffer is drawn with alpha.
            PixelBuffer.drawRGB(g, pixels, 0, drawWidth, offsetX, offsetY, drawWidth, drawHeight, false);

            // Only two digits fit the counter, so values over 99 show 99.
            if (number > 99) {
                digitBuf[0] = '9';
                digitBuf[1] = '9';
            } else {
                digitBuf[0] = (byte) (number / 10 + '0');
                digitBuf[1] = (byte) (number % 10 + '0');
            }

            font.color = digitColor;
            font.drawChars(buffer, 0, 0, digitBuf);

            // While the message is live, the label is drawn out to labelWidth; otherwise only the
            // counter part is drawn.
            if (System.currentTimeMillis() < messageEndTime) {
                g.drawRGB(buffer.pixels, 0, screenWidth, 0, 0, labelWidth, fontHeight, true);
            } else {
                g.drawRGB(buffer.pixels, 0, screenWidth, 0, 0, labelBaseWidth, fontHeight, true);
            }
        } else {
            PixelBuffer.drawRGB(g, pixels, 0, drawWidth, offsetX, offsetY, drawWidth, drawHeight, false);
            g.setColor(digitColor);
            // Without the label, a 4x4 square in the counter color is drawn instead of the digits.
            g.fillRect(2, 2, 4, 4);
        }

        display.flushGraphics();
    }

    /**
     * Internal method for resampling the source into the output buffer,
     * blending neighbour pixels where columns fall between two sources.
     */
    private static void resampleRows() {
        int[] src = unscaledPixels;
        int[] dst = pixels;
        int[] colMapNearest = ScaledCanvas.colMapNearest;
        int[] rowMapNearest = ScaledCanvas.rowMapNearest;
        int width = viewWidth;
        int height = viewHeight;
        int dstWidth = colMapNearest.length;
        int dstHeight = rowMapNearest.length;
        // Steps through the source like a line drawing. stepRow is the whole-row step, and
        // correctRow is the remainder carried in rowError. Example: height 240 to dstHeight 320
        // gives stepRow 0 and correctRow 240. Output rows take source rows 0, 0, 1, 2, so every 3
        // source rows fill 4 output rows.
        int stepRow = height / dstHeight * width;
        int correctRow = height % dstHeight;
        int rowError = 0;
        int srcRow = 0;
        // The -1 makes sure the first output row is always computed from the source.
        int prevRow = -1;
        int stepCol = width / dstWidth;
        int correctCol = width % dstWidth;
        // When enlarging, the last output column is written after the loop without blending, so
        // src[srcPos + 1] is never read past the row end.
        int lastCol = (dstWidth > width) ? dstWidth - 1 : dstWidth;
        // Blending starts once colError nears dstWidth, that is, when the output column lies
        // between two source columns. Example: width 240 to dstWidth 320 gives blendFrom 320 - 120
        // = 200. The errors run 0, 240, 160, 80, so one column in four averages src[srcPos] and
        // src[srcPos + 1].
        int blendFrom = (dstWidth > width) ? dstWidth - 3 * (dstWidth - width) / 2 : dstWidth + (dstWidth - width);

        for (int i = 0; i < dstHeight; i++) {
            int dstPos = rowMapNearest[i];

            if (srcRow == prevRow) {
                // Same source row as before: copy the previous output row.
                int prevPos = rowMapNearest[i - 1];

                for (int j = 0; j < dstWidth; j++) {
                    dst[dstPos + colMapNearest[j]] = dst[prevPos + colMapNearest[j]];
                }
            } else {
                int colError = 0;
                int srcPos = srcRow;

                for (int j = 0; j < lastCol; j++) {
                    if (colError >= blendFrom) {
                        int left = src[srcPos];
                        int right = src[srcPos + 1];

                        // Averages two pixels per channel without overflow. The xor keeps the
                        // differing bits, and the 0xFEFEFE mask drops each channel's low bit so
                        // the shift cannot carry into the next channel. The and then adds back the
                        // shared bits. Example: 0x0000FF and 0x000001 give 0x7F + 0x01 = 0x80. The
                        // alpha byte comes only from left & right.
                        dst[dstPos + colMapNearest[j]] = (((left ^ right) & 0xFEFEFE) >> 1) + (left & right);
                    } else {
                        dst[dstPos + colMapNearest[j]] = src[srcPos];
                    }

                    srcPos += stepCol;
                    colError += correctCol;

                    if (colError >= dstWidth) {
                        colError -= dstWidth;
                        srcPos++;
                    }
                }

                if (lastCol != dstWidth) {
                    dst[dstPos + colMapNearest[lastCol]] = src[srcPos];
                }

                prevRow = srcRow;
            }

            srcRow += stepRow;
            rowError += correctRow;

            if (rowError >= dstHeight) {
                rowError -= dstHeight;
                srcRow += width;
            }
        }
    }

    /**
     * Internal method for filtering the image by averaging each 2x2 block of
     * source pixels.
     */
    private static void resampleBlend() {
        int[] src = unscaledPixels;
        int[] dst = pixels;
        int mask1 = 0xFEFEFE;
        int left, right, topAvg, bottomAvg;
        int topPos, bottomPos, lastCol, lastRow, i, j;
        int width = viewWidth;
        // Setup the mappings and constants.
        boolean[] colFlags = colFlagsNearest;
        boolean[] rowFlags = rowFlagsNearest;
        int[] colRemap = colMapNearest;
        int[] rowRemap = rowMapNearest;
        // Flags and maps are indexed by buffer position while src is indexed by view position, so
        // source positions subtract the offsets.
        int rowOffset = bufHeight - viewHeight >> 1;
        int colOffset = bufWidth - viewWidth >> 1;

        lastRow = rowOffset + viewHeight - 1;

        // Stops before the last row, which has no row beneath and is handled below. topPos and
        // bottomPos advance one source column per buffer column, whether or not that column is
        // flagged.
        for (j = rowOffset; j < lastRow; j++) {
            if (rowFlags[j]) {
                topPos = (j - rowOffset) * width;
                bottomPos = topPos + width;
                lastCol = colOffset + width - 1;

                for (i = colOffset; i < lastCol; i++) {
                    if (colFlags[i]) {
                        left = src[topPos];
                        topPos++;
                        right = src[topPos];
                        // Uses the same per-channel average as resampleRows. The 2x2 result is the
                        // average of the top pair and the bottom pair, and each step rounds down.
                        topAvg = (((left ^ right) & mask1) >> 1) + (left & right);
                        left = src[bottomPos];
                        bottomPos++;
                        right = src[bottomPos];
                        bottomAvg = (((left ^ right) & mask1) >> 1) + (left & right);
                        dst[rowRemap[j] + colRemap[i]] = (((topAvg ^ bottomAvg) & mask1) >> 1) + (topAvg & bottomAvg);
                    } else {
                        topPos++;
                        bottomPos++;
                    }
                }

                // The last column has no right neighbour, so it averages only vertically.
                if (colFlags[i]) {
                    topAvg = src[topPos];
                    bottomAvg = src[bottomPos];
                    dst[rowRemap[j] + colRemap[i]] = (((topAvg ^ bottomAvg) & mask1) >> 1) + (topAvg & bottomAvg);
                }
            }
        }

        // The last row has no row below it.
        if (rowFlags[j]) {
            topPos = (j - rowOffset) * width;
            bottomPos = topPos + width;
            lastCol = colOffset + width - 1;

            for (i = colOffset; i < lastCol; i++) {
                if (colFlags[i]) {
                    left = src[topPos];
                    topPos++;
                    right = src[topPos];
                    dst[rowRemap[j] + colRemap[i]] = (((left ^ right) & mask1) >> 1) + (left & right);
                } else {
                    topPos++;
                    bottomPos++;
                }
            }

            if (colFlags[i]) {
                dst[rowRemap[j] + colRemap[i]] = src[topPos];
            }
        }
    }

    /**
     * Rebuilds the filtered tables with every flag set and exposes them,
     * especially for editing the source data.
     */
    public final void selectUnscaledMaps() {
        buildFilterMasks(-1);
        colVisible = colFlagsFiltered;
        rowVisible = rowFlagsFiltered;
        colMap = colMapFiltered;
        rowMap = rowMapFiltered;
        pixelMap = unscaledPixels;
    }

    /**
     * Resamples the source pixels into the given buffer and sets the dirty state.
     *
     * @param buf Target buffer.
     */
    public final void renderTo(PixelBuffer buf) {
        PixelBuffer.resample(unscaledPixels, viewWidth, viewHeight, buf.pixels, buf.width, buf.height);
        // Setting dirty makes the next refreshIfDirty rebuild the tables and repaint the
        // background.
        dirty = true;
    }

    public final void clearKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            keyStates[i] = 0;
        }

        // keyDirty is set so the cleared state is picked up like any key action.
        keyDirty = true;
    }

    /**
     * Handles the "keyPressed" event: drives the menu, sends the soft key
     * commands or records the key state.
     *
     * @param keyCode Trapped game's keycode.
     */
    protected final void onKeyPressed(int keyCode) {
        // While a menu is open, the navigation keys drive it and are not recorded as key states.
        if (menuState > 0 && KeyMapper.isNavigationKey(keyCode)) {
            handleKey(false, keyCode);
        } else if (keyCode == 6) {
            GameEngine.getEventQueue().post(2001);
        } else if (keyCode == 7) {
            GameEngine.getEventQueue().post(2002);
        } else {
            // keyCode 1 maps to index 0, so codes run from 1 to KEY_COUNT.
            keyStates[keyCode - 1] = 1;
            keyDirty = true;
        }
    }

    /**
     * Bind the "keyReleased" event to the game's keyCode.
     *
     * @param keyCode Trapped game's keycode.
     */
    protected final void onKeyReleased(int keyCode) {
        // Releases of navigation keys used by a menu are not recorded, matching onKeyPressed.
        if (menuState <= 0 || !KeyMapper.isNavigationKey(keyCode)) {
            keyStates[keyCode - 1] = 2;
            keyDirty = true;
        }
    }

    /**
     * Bind the "keyRepeated" event to the game's keyCode.
     *
     * @param keyCode Trapped game's keycode.
     */
    protected final void onKeyRepeated(int keyCode) {
        if (menuState > 0 && KeyMapper.isNavigationKey(keyCode)) {
            handleKey(true, keyCode);
        } else {
            keyStates[keyCode - 1] = 3;
            keyDirty = true;
        }
    }

    /**
     * Handles keypresses for internal menu handling.
     *
     * @param repeat Indicates if the key is repeated.
     * @param keyCode Current keyCode.
     */
    private static void handleKey(boolean repeat, int keyCode) {
        // Remaps the key by rotation so the direction keys follow the turned image. keyCode
        // indexes the row directly and must be 0 to 5. Example: in rotation 1, key 1 acts as
        // action 3.
        int key = ROTATION_TABLE[rotation][keyCode];
        // Held keys move five units at a time.
        int step = (repeat) ? 5 : 1;

        switch (menuState) {
            case 1: // Zoom, horizontal pan and rotation.
            if (key == 1) {
                if ((optionFlags & 1<<0) != 0) {
                    setZoom(getZoom() + step, true);
                }
            } else if (key == 2) {
                if ((optionFlags & 1<<0) != 0) {
                    setZoom(getZoom() - step, true);
                }
            } else if (key == 3) {
                if ((optionFlags & 1<<1) != 0) {
                    setPanX(panXPercent - step, true);
                }
            } else if (key == 4) {
                if ((optionFlags & 1<<1) != 0) {
                    setPanX(panXPercent + step, true);
                }
            } else if (key == 5) {
                if ((optionFlags & 1<<2) != 0) {
                    setRotation(rotation + 1, true);
                }
            }
            return;
            case 2: // Zoom, aspect, smoothing and rotation.
            if (key == 1) {
                if ((optionFlags & 1<<0) != 0) {
                    setZoom(getZoom() + step, true);
                }
            } else if (key == 2) {
                if ((optionFlags & 1<<0) != 0) {
                    setZoom(getZoom() - step, true);
                }
            } else if (key == 3) {
                if ((optionFlags & 1<<3) != 0) {
                    setKeepAspect(!keepAspect, true);
                }
            } else if (key == 4) {
                // Key 4 toggles mode 1; from mode 2 it goes to mode 1.
                int value = (smoothMode == 1) ? 0 : 1;

                if ((optionFlags & 1<<4) != 0) {
                    setSmoothMode(value, true);
                }
            } else if (key == 5) {
                if ((optionFlags & 1<<2) != 0) {
                    setRotation(rotation + 1, true);
                }
            }
            return;
            case 3: // Panning.
            if ((optionFlags & 1<<1) != 0) {
                if (key == 1) {
                    setPanY(panYPercent - step, true);
                } else if (key == 2) {
                    setPanY(panYPercent + step, true);
                } else if (key == 3) {
                    setPanX(panXPercent - step, true);
                } else if (key == 4) {
                    setPanX(panXPercent + step, true);
                } else if (key == 5) {
                    // Key 5 recenters both axes without a message.
                    setPanY(50, false);
                    setPanX(50, false);
                }
            }
            return;
            case 4: // Adjusting colors.
            step = (repeat) ? 4 : 1;

            if ((optionFlags & 1<<5) != 0) {
                if (key == 1) {
                    // Keys 1 and 2 cycle the selected adjustment through 0 to 2 with wrap-around
                    // and only show it; the pixels are not reprocessed.
                    if (--selectedAdjust < 0) {
                        selectedAdjust = 2;
                    }

                    showAdjustLabel();
                    return;
                } else if (key == 2) {
                    if (++selectedAdjust > 2) {
                        selectedAdjust = 0;
                    }

                    showAdjustLabel();
                    return;
                } else if (key == 3) {
                    // Clamped to 50..150, like setAdjust.
                    if ((colorAdjust[selectedAdjust] -= step) < 50) {
                        colorAdjust[selectedAdjust] = 50;
                    }
                } else if (key == 4) {
                    if ((colorAdjust[selectedAdjust] += step) > 150) {
                        colorAdjust[selectedAdjust] = 150;
                    }
                } else if (key == 5) {
                    colorAdjust[selectedAdjust] = 100;
                }

                showAdjustLabel();
                // Every value change reprocesses the whole source image.
                applyAdjust();
            }
        }
    }

    /**
     * Shows the selected color adjustment.
     */
    private static void showAdjustLabel() {
        // Formats 165 to 167 follow the order of colorAdjust: contrast, saturation, brightness.
        showMessage(true, Strings.formatFormat(165 + selectedAdjust, String.valueOf(colorAdjust[selectedAdjust])));
    }

    /**
     * Sets the size of the source image and a buffer of the same size.
     *
     * @param width View width.
     * @param height View height.
     *
     * @throws IllegalArgumentException If the view width is smaller than 128.
     */
    public final void setViewSize(int width, int height) {
        if (width < 128) {
            throw new IllegalArgumentException();
        }

        viewHeight = height;
        viewWidth = width;
        // Resets the buffer to the view size, clearing any earlier margin, so setBufferSize must
        // come after this call.
        setBufferSize(width, height);
    }

    /**
     * Sets the image buffer size. The buffer must not be smaller than
     * the view size.
     *
     * @param width Buffer width.
     * @param height Buffer height.
     *
     * @throws IllegalArgumentException If the desired buffer
     * dimensions are smaller than the view size.
     */
    public void setBufferSize(int width, int height) {
        // computeOffsets splits the margin evenly around the view.
        if (width < viewWidth || height < viewHeight) {
            throw new IllegalArgumentException();
        }

        bufHeight = height;
        bufWidth = width;
        dirty = true;
    }

    /**
     * Sets the menu state, skipping menus whose options are all disabled.
     *
     * @param value Desired menu state.
     * @param notify Indicates if the user is shown the change.
     *
     * @see #getOptions
     */
    public void setMenuState(int value, boolean notify) {
        // value % 5 gives 0 to 4 for non-negative values, and 0 while the overlay is disabled.
        // Menus whose options are all off are skipped to the next one, and menu 4 without its
        // option falls back to 0. Example: with only option 5 enabled, value 1 skips menus 1, 2
        // and 3 and keeps 4.
        menuState = enabled? (value % 5) : 0;

        if (menuState == 1 && (optionFlags & (1<<0 | 1<<1 | 1<<2)) == 0) {
            menuState++;
        }

        if (menuState == 2 && (optionFlags & (1<<0 | 1<<2 | 1<<3 | 1<<4)) == 0) {
            menuState++;
        }

        if (menuState == 3 && (optionFlags & 1<<1) == 0) {
            menuState++;
        }

        if (menuState == 4 && (optionFlags & 1<<5) == 0) {
            menuState = 0;
        }

        dirty = true;
        // Format 154 + menuState names the menu.
        showMessage(notify, Strings.formatFormat(153, Strings.getFormat(154 + menuState)));
    }

    /**
     * Returns the current menu state.
     *
     * @return The current menu state.
     */
    public int getMenuState() {
        return menuState;
    }

    /**
     * Sets the enabled menu items.
     * <tt>0</tt> menu mode becomes automatically selected if all available
     * options are disabled.
     *
     * @param value Enabled menu items in the form of <tt>1<<0 | 1<<1 | 1<<2 ..</tt>
     *
     * @see #getMenuState
     */
    public void setOptions(int value) {
        optionFlags = value;
        // Re-applies the menu so that a menu emptied by the new options is skipped.
        setMenuState(menuState, false);
    }

    /**
     * Returns the enabled menu items.
     *
     * @return Menu items in the form of <tt>1<<0 | 1<<1 | 1<<2</tt>.
     *
     * @see #setOptions
     */
    public int getOptions() {
        return optionFlags;
    }

    /**
     * Sets the source RGB pixels and applies the color adjustment.
     *
     * @param pixels Full RGB buffer, or <tt>null</tt> for unloading.
     */
    public final void setSourcePixels(int[] pixels) {
        // null unloads both buffers and skips applyAdjust, which needs at least one pixel.
        tintedPixels = null;
        sourcePixels = pixels;

        if (pixels != null) {
            // Has the same length as the source; the source array itself is never written.
            tintedPixels = new int[sourcePixels.length];
            applyAdjust();
        }
    }

    /**
     * Returns the source RGB buffer.
     *
     * @return The source (if <tt>raw</tt> is <tt>true</tt>), or the current
     * RGB buffer (otherwise). Returns <tt>null</tt> if nothing was allocated.
     */
    public final int[] getPixels(boolean raw) {
        return (raw)? sourcePixels : tintedPixels;
    }

    /**
     * Sets the color adjustment ratios. Each ratio is clamped to
     * <tt>50</tt>..<tt>150</tt>.
     *
     * @param contrast Contrast ratio.
     * @param saturation Saturation ratio.
     * @param brightness Brightness ratio.
     */
    public final static void setAdjust(int contrast, int saturation, int brightness) {
        int brightness2 = (brightness < 50)? 50 : (brightness > 150)? 150 : brightness;
        int contrast2 = (contrast < 50)? 50 : (contrast > 150)? 150 : contrast;
        int saturation2 = (saturation < 50)? 50 : (saturation > 150)? 150 : saturation;

        // Compares the clamped values, so an unchanged setting does not reprocess the image.
        // Reprocessing waits until both buffers exist.
        if (colorAdjust[0] != contrast2 || colorAdjust[1] != saturation2 || colorAdjust[2] != brightness2) {
            colorAdjust[0] = contrast2;
            colorAdjust[1] = saturation2;
            colorAdjust[2] = brightness2;

            if (sourcePixels != null && tintedPixels != null) {
                applyAdjust();
            }
        }
    }

    /**
     * Gets the current color adjustment.
     *
     * @param channel Index from <tt>0</tt> to <tt>2</tt>.
     * @return Current adjusted value.
     */
    public final static int getAdjust(int channel) {
        if (channel >= 0 && channel < colorAdjust.length) {
            return colorAdjust[channel];
        }

        throw new IllegalArgumentException();
    }

    /**
     * Applies contrast, saturation and brightness to the source pixels.
     */
    private static void applyAdjust() {
        int gray, red, green, blue;
        int avgR = 0, avgG = 0, avgB = 0;

        // The channel sums fit in an int for up to 8,421,504 pixels at 255 each.
        for (int i = 0; i < sourcePixels.length; i++) {
            avgR += (sourcePixels[i] >> 16) & 0xFF;
            avgG += (sourcePixels[i] >> 8) & 0xFF;
            avgB += (sourcePixels[i] >> 0) & 0xFF;
        }

        // An empty source makes these divisions throw ArithmeticException.
        avgR /= sourcePixels.length;
        avgG /= sourcePixels.length;
        avgB /= sourcePixels.length;

        for (int i = 0; i < sourcePixels.length; i++) {
            int alpha = sourcePixels[i] >> 24 & 0xFF;
            int red2 = sourcePixels[i] >> 16 & 0xFF;
            int green2 = sourcePixels[i] >> 8 & 0xFF;
            int blue2 = sourcePixels[i] & 0xFF;
            // Contrast scales each channel's distance from the image mean. Example: red 200, mean
            // 100, contrast 150 gives 100 + 100*150/100 = 250.
            red = avgR + ((red2 - avgR) * colorAdjust[0]) / 100;
            green = avgG + ((green2 - avgG) * colorAdjust[0]) / 100;
            blue = avgB + ((blue2 - avgB) * colorAdjust[0]) / 100;
            // The luma weights 77, 151 and 28 add up to 256, so the shift by 8 divides by their
            // sum.
            gray = (77 * red + 151 * green + 28 * blue) >> 8;
            // Saturation scales the distance from that gray, and brightness then scales the
            // result.
            red = gray + ((red - gray) * colorAdjust[1]) / 100;
            green = gray + ((green - gray) * colorAdjust[1]) / 100;
            blue = gray + ((blue - gray) * colorAdjust[1]) / 100;
            red2 = red * colorAdjust[2] / 100;
            green2 = green * colorAdjust[2] / 100;
            blue2 = blue * colorAdjust[2] / 100;

            // Intermediate values may leave 0..255; they are clamped only once, here.
            if (red2 > 255) {
                red2 = 255;
            }

            if (red2 < 0) {
                red2 = 0;
            }

            if (green2 > 255) {
                green2 = 255;
            }

            if (green2 < 0) {
                green2 = 0;
            }

            if (blue2 > 255) {
                blue2 = 255;
            }

            if (blue2 < 0) {
                blue2 = 0;
            }

            // Alpha is carried over unchanged.
            tintedPixels[i] = alpha << 24 | red2 << 16 | green2 << 8 | blue2;
        }
    }

    /**
     * Enables or disables the label overlay and the menus.
     *
     * @param enable Desired state.
     * @throws IllegalStateException Trying to enable with no
     * specified font.
     */
    public final static void setEnabled(boolean enable) {
        // Enabling needs a font. Disabling closes any menu and forces a repaint.
        if (font == null && enable) {
            throw new IllegalStateException();
        }

        enabled = enable;

        if (!enable) {
            menuState = 0;
            dirty = true;
        }
    }

    /**
     * Gets whether the label overlay and the menus are enabled.
     *
     * @return Current state.
     */
    public final static boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the aspect ratio matching state.
     *
     * @param state Desired aspect ratio state.
     * @param notify Indicates if the user is shown the change.
     */
    public final static void setKeepAspect(boolean state, boolean notify) {
        keepAspect = state;
        dirty = true;
        showMessage(notify, Strings.formatFormat(161, Strings.getFormat(keepAspect? 7 : 6)));
    }

    /**
     * Gets the aspect ratio matching state.
     *
     * @return Current aspect ratio matching state.
     */
    public final static boolean isKeepAspect() {
        return keepAspect;
    }

    /**
     * Pans the image horizontally. Pan is clamped to <tt>0</tt>..<tt>100</tt>.
     *
     * @param percent Desired percent.
     * @param notify Indicates if the user is shown the change.
     */
    public final static void setPanX(int percent, boolean notify) {
        panXPercent = percent < 0? 0 : percent > 100? 100 : percent;
        dirty = true;
        showMessage(notify, Strings.formatFormat(163, String.valueOf(panXPercent)));
    }

    /**
     * Returns the horizontal ratio of pan.
     *
     * @return Current pan percent.
     */
    public final static int getPanX() {
        return panXPercent;
    }

    /**
     * Pans the image vertically. Pan is clamped to <tt>0</tt>..<tt>100</tt>.
     *
     * @param percent Desired percent.
     * @param notify Indicates if the user is shown the change.
     */
    public final static void setPanY(int percent, boolean notify) {
        panYPercent = percent < 0? 0 : percent > 100? 100 : percent;
        dirty = true;
        showMessage(notify, Strings.formatFormat(164, String.valueOf(panYPercent)));
    }

    /**
     * Returns the vertical ratio of pan.
     *
     * @return Current pan percent.
     */
    public final static int getPanY() {
        return panYPercent;
    }

    /**
     * Returns the minimum zoom allowed.
     *
     * @return Minimum percent allowed.
     *
     * @see #getMaxZoom
     */
    public final static int getMinZoom() {
        return toPercent(minZoom);
    }

    /**
     * Returns the maximum zoom allowed.
     *
     * @return Maximum percent allowed.
     *
     * @see #getMinZoom
     */
    public final static int getMaxZoom() {
        return toPercent(maxZoom);
    }

    /**
     * Sets the current zoom ratio.
     *
     * @param percent Desired zoom ratio.
     * @param notify Indicates if program alerts the user about changes.
     */
    public final static void setZoom(int percent, boolean notify) {
        // Takes a user percent, converts it to the internal scale and clamps it to the limits.
        int zoom = fromPercent(percent);

        zoomPercent = (zoom < minZoom)? minZoom : (zoom > maxZoom)? maxZoom : zoom;
        dirty = true;
        showMessage(notify, Strings.formatFormat(159, String.valueOf(getZoom())));
    }

    /**
     * Returns the current zoom ratio.
     *
     * @return Current zoom ratio.
     * @see #getMinZoom
     * @see #getMaxZoom
     */
    public final static int getZoom() {
        return toPercent(zoomPercent);
    }

    /**
     * Sets the rotation mode.
     *
     * @param value Rotation mode; taken modulo <tt>3</tt>.
     * @param notify Indicates if the user is shown the change.
     */
    public final static void setRotation(int value, boolean notify) {
        rotation = value % 3;
        dirty = true;
        showMessage(notify, Strings.formatFormat(160, Strings.getFormat(43 + rotation)));
    }

    /**
     * Gets the current rotation mode.
     *
     * @return Rotation mode: <tt>0</tt>, <tt>1</tt> or <tt>2</tt>.
     */
    public final static int getRotation() {
        return rotation;
    }

    /**
     * Sets the smoothing mode.
     *
     * @param value Currently available modes are: <tt>0</tt>, <tt>1</tt> and <tt>2</tt>.
     * @param notify Indicates if the user is shown the change.
     */
    public final static void setSmoothMode(int value, boolean notify) {
        smoothMode = value % 3;
        dirty = true;
        // The message uses format 7 only for mode 1.
        showMessage(notify, Strings.formatFormat(162, Strings.getFormat((smoothMode == 1)? 7 : 6)));
    }

    /**
     * Gets the smoothing mode.
     *
     * @return Current mode.
     */
    public final static int getSmoothMode() {
        return smoothMode;
    }

    /**
     * Deallocates image buffers and forces garbage collection.
     */
    public final void releaseBuffers() {
        // Clears the exposed tables too, so colMap, rowMap and pixelMap stay null until
        // refreshIfDirty or selectUnscaledMaps sets them again.
        pixelMap = null;
        rowVisible = null;
        colVisible = null;
        colMap = null;
        rowMap = null;
        pixels = null;
        rowFlagsNearest = null;
        colFlagsNearest = null;
        rowMapNearest = null;
        colMapNearest = null;
        unscaledPixels = null;
        rowMapFiltered = null;
        colMapFiltered = null;
        rowFlagsFiltered = null;
        colFlagsFiltered = null;
        System.gc();
    }

    /**
     * Converts internal zoom value to user percent value.
     *
     * @param value Internal value.
     * @return Calculated backwards.
     */
    private static final int toPercent(int value) {
        // The user percent is relative to maxZoom, so maxZoom always shows as 100. The factor 10
        // and the +5 round to the nearest percent. Example: with maxZoom 136, internal 68 gives
        // (68000/136 + 5)/10 = 50.
        return (10 * value * 100 / maxZoom + 5) / 10;
    }

    /**
     * Converts user zoom value to internal value.
     *
     * @param percent User zoom percent.
     * @return Internal value.
     */
    private static final int fromPercent(int percent) {
        // Inverse of toPercent, with the same rounding. Example: with maxZoom 136, 50 percent
        // gives (10*50*136/100 + 5)/10 = 68.
        return (10 * percent * maxZoom / 100 + 5) / 10;
    }

    /**
     * Displays the modified feature's name.
     *
     * @param notify Indicates setting value.
     * @param text Modified value's name.
     */
    private static final void showMessage(boolean notify, String text) {
        if (notify && current != null) {
            current.showLabel(text);
        }
    }

    /**
     * Saves the screen state: the backlight and enabled flags when
     * <tt>flagsOnly</tt> is <tt>true</tt>, otherwise the source pixels
     * and the view settings.
     *
     * @param flagsOnly Indicates if to save only the flags.
     * @param out Target writer.
     */
    protected final void saveState(boolean flagsOnly, DataWriter out) throws IOException {
        if (flagsOnly) {
            out.writeBoolean(display.isBacklightEnabled());
            out.writeBoolean(isEnabled());
        } else {
            int[] source = getPixels(true);

            // The pixel count comes first, then the packed pixels and the three adjustments. A
            // count of 0 means no image, and nothing follows it.
            if (source != null) {
                out.writeInt(source.length);
                out.write(PixelBuffer.packToBytes(source, true));
                out.write(getAdjust(0));
                out.write(getAdjust(1));
                out.write(getAdjust(2));
            } else {
                out.writeInt(0);
            }

            out.writeBoolean(display.isFullScreen());
            out.writeBoolean(isKeepAspect());
            // Each setting is written with write and read back with one read in loadState, in this
            // order. All values here are between 0 and 150.
            out.write(getZoom());
            out.write(getPanX());
            out.write(getPanY());
            out.write(getRotation());
            out.write(getSmoothMode());
        }
    }

    /**
     * Restores the screen state.
     *
     * @param flagsOnly Indicates if to load only the flags, or the pixels
     * and the view settings.
     * @param in Source stream.
     */
    protected final void loadState(boolean flagsOnly, LittleEndianInputStream in) throws IOException {
        if (flagsOnly) {
            display.setBacklightEnabled(in.readBoolean());
            setEnabled(in.readBoolean());
        } else {
            // Four bytes per pixel. Example: 76,800 pixels take 307,200 bytes.
            byte[] data = new byte[in.readInt() << 2];

            if (data.length != 0) {
                in.read(data);
                setSourcePixels(PixelBuffer.unpackFromBytes(data, true));
                setAdjust(in.read(), in.read(), in.read());
            }

            // Must read in the order that saveState writes.
            display.setFullScreenMode(in.readBoolean());
            setKeepAspect(in.readBoolean(), false);
            // getZoom wrote a user percent, and setZoom clamps it against the current limits.
            setZoom(in.read(), false);
            setPanX(in.read(), false);
            setPanY(in.read(), false);
            setRotation(in.read(), false);
            setSmoothMode(in.read(), false);
        }
    }
}
