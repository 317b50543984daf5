import javax.microedition.lcdui.Graphics;

/**
 * A software pixel buffer.
 */
public class PixelBuffer {
  /** The pixel buffer. */
  public int[] pixels;
  
  /** The pixel buffer row offsets. */
  public int[] rowOffsets;                 
  
  /** The pixel buffer width. */
  public int width;                        
  
  /** The pixel buffer height. */
  public int height;                       
  
  /** Current pixel buffer clip. */
  private int clipLeft, clipRight, clipTop, clipBottom;            

  /**
   * Creates a pixel buffer.
   * 
   * @param width
   *          the pixel buffer width.
   * @param height
   *          the pixel buffer height.
   */
  public PixelBuffer(int width, int height) {
    // The new array starts all zero.
    initialize(new int[width * height], width, height);
  }

  /**
   * Creates a pixel buffer.
   * 
   * @param pixels
   *          the pixel buffer.
   * @param width
   *          the pixel buffer width.
   * @param height
   *          the pixel buffer height.
   */
  public PixelBuffer(int[] pixels, int width, int height) {
    // The array must hold exactly width * height pixels, row by row.
    if ((width * height) != pixels.length)
      throw new IllegalArgumentException();
    initialize(pixels, width, height);
  }

  /**
   * Initializes the pixel buffer.
   * 
   * @param pixels
   *          the pixel buffer.
   * @param width
   *          the pixel buffer width.
   * @param height
   *          the pixel buffer height.
   */
  private void initialize(int[] pixels, int width, int height) {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    // Must follow the width and height assignments, since setClip clamps against them; the clip
    // starts as the whole buffer.
    setClip(0, 0, width, height);
    // Initialize pixel buffer row offsets:
    rowOffsets = new int[height];
    // rowOffsets[y] is the index of the first pixel of row y, so (x, y) lives at rowOffsets[y] +
    // x.
    for (int y = 0; y < height; y++)
      rowOffsets[y] = y * width;
  }

  /**
   * Sets the pixel buffer's clip rectangle.
   * 
   * @param left
   *          a window coordinate for the left-side position.
   * @param top
   *          a window coordinate for the top-side position.
   * @param width
   *          the width of the pixel buffer clip.
   * @param height
   *          the height of the pixel buffer clip.
   */
  public void setClip(int left, int top, int width, int height) {
    // Right and bottom are stored inclusive and clamped to the buffer: with a 100-wide buffer,
    // setClip(-10, 0, 50, h) gives columns 0 through 39.
    if ((width <= 0) || (height <= 0)) throw new IllegalArgumentException();
    clipLeft = Math.max(left, 0);
    clipRight = Math.min(this.width, left + width) - 1;
    clipTop = Math.max(top, 0);
    clipBottom = Math.min(this.height, top + height) - 1;
  }

  /**
   * Fills the pixel buffer with pixel data.
   * 
   * @param pixel
   *          the pixel data.
   */
  public void fill(int pixel) {
    // Writes every pixel, ignoring the clip.
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = pixel;
  }

  /**
   * Draws pixel buffer to an <code>Graphics</code> object.
   * 
   * @param g
   *          the <code>Graphics</code> object.
   * @param left
   *          a window coordinate for the left-side position.
   * @param top
   *          a window coordinate for the top-side position.
   * @param processAlpha
   *          <code>true</code> to process alpha, and <code>false</code> to ignore it.
   */
  public void draw(Graphics g, int left, int top, boolean processAlpha) {
    // Render the pixel buffer.
    drawRGB(g, pixels, 0, width, left, top, width, height, processAlpha);
  }

  /**
   * Draws RGB data clipped to the clip rectangle of the <code>Graphics</code> object, as some hosts (MicroEmulator)
   * refuse to draw pixels outside the target.
   */
  public static void drawRGB(Graphics g, int[] rgb, int offset, int scanLength, int left, int top, int width,
      int height, boolean processAlpha) {
    // The drawn area is the intersection of the target rectangle and the graphics clip, in window
    // coordinates.
    int startLeft = Math.max(left, g.getClipX());
    int startTop = Math.max(top, g.getClipY());
    int endLeft = Math.min(left + width, g.getClipX() + g.getClipWidth());
    int endTop = Math.min(top + height, g.getClipY() + g.getClipHeight());
    // Nothing is drawn when the intersection is empty. Otherwise the source offset skips the cut
    // rows and columns: left = -3, top = -2 with the clip at 0, 0 starts at offset + 2 *
    // scanLength + 3.
    if (endLeft > startLeft && endTop > startTop)
      g.drawRGB(rgb, offset + (startTop - top) * scanLength + startLeft - left, scanLength, startLeft, startTop,
          endLeft - startLeft, endTop - startTop, processAlpha);
  }

  /**
   * Draws a straight line with color data set from (x,y) to (x + length - 1, y).
   * 
   * @param left
   *          a window coordinate for the left-side or top-side start position.
   * @param top
   *          a window coordinate for the left-side or top-side start position.
   * @param length
   *          the length or height of the line to draw.
   * @param pixel
   *          the line's color data.
   */
  public void drawHLine(int left, int top, int length, int pixel) {
    // Clip line vertically.
    if ((top < clipTop) || (top > clipBottom)) return;
    // Clip line horizontally.
    int start = Math.max(left, clipLeft);
    // end is inclusive; a length of zero or less leaves end before start, so nothing is drawn.
    int end = Math.min(left + length - 1, clipRight);
    for (int x = start; x <= end; x++)
      pixels[rowOffsets[top] + x] = pixel;
  }

  /**
   * Draws a vertical line with color data set from (x,y) to (x, y + height - 1).
   * 
   * @param left
   *          a window coordinate for the left-side or top-side start position.
   * @param top
   *          a window coordinate for the left-side or top-side start position.
   * @param height
   *          the length or height of the line to draw.
   * @param pixel
   *          the line's color data.
   */
  public void drawVLine(int left, int top, int height, int pixel) {
    // Clip line horizontally.
    if ((left < clipLeft) || (left > clipRight)) return;
    // Clip line vertically.
    int start = Math.max(top, clipTop);
    int end = Math.min(top + height - 1, clipBottom);
    for (int y = start; y <= end; y++)
      pixels[rowOffsets[y] + left] = pixel;
  }

  /**
   * Draws a rectangle
   * 
   * @param left
   *          the x value the defines the left-side of the rectangle
   * @param top
   *          the y value that defines the top-side of the rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param pixel
   *          the pixel data
   */
  public void drawRect(int left, int top, int width, int height, int pixel) {
    // Corner pixels are written twice; a width or height of 1 still draws a single line.
    drawHLine(left, top, width, pixel);
    drawVLine(left, top, height, pixel);
    drawHLine(left, top + height - 1, width, pixel);
    drawVLine(left + width - 1, top, height, pixel);
  }

  /**
   * Fills a rectangle
   * 
   * @param left
   *          the x value the defines the left-side of the rectangle
   * @param top
   *          the y value that defines the top-side of the rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param pixel
   *          the pixel data
   */
  public void fillRect(int left, int top, int width, int height, int pixel) {
    int startLeft = Math.max(left, clipLeft);
    int endLeft = Math.min(left + width - 1, clipRight);
    int startTop = Math.max(top, clipTop);
    int endTop = Math.min(top + height - 1, clipBottom);
    int clippedWidth = endLeft - startLeft + 1;
    // Returns on an empty clipped rectangle, so no row outside the buffer is touched. Only the
    // first row is written pixel by pixel; later rows are copied from it.
    if (clippedWidth <= 0 || endTop < startTop) return;
    // Get the pixel buffer index of the first row of the rectangle.
    int startIndex = rowOffsets[startTop] + startLeft;
    // Fill the first row.
    drawHLine(startLeft, startTop, clippedWidth, pixel);
    // Fill the next row using an block-based array copy.
    for (int y = startTop + 1; y <= endTop; y++)
      System.arraycopy(pixels, startIndex, pixels, rowOffsets[y] + startLeft, clippedWidth);
  }

  /**
   * Fills a rectangle with wireframes.
   * 
   * @param left
   *          the x value the defines the left-side of the rectangle
   * @param top
   *          the y value that defines the top-side of the rectangle
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param pixel
   *          the pixel data
   */
  public void fillFramed(int left, int top, int width, int height, int pixel) {
    // The four corner pixels are left untouched, giving a rectangle with cut corners.
    fillRect(left + 1, top + 1, width - 2, height - 2, pixel);
    drawHLine(left + 1, top, width - 2, pixel);
    drawVLine(left, top + 1, height - 2, pixel);
    drawHLine(left + 1, top + height - 1, width - 2, pixel);
    drawVLine(left + width - 1, top + 1, height - 2, pixel);
  }

  /**
   * Draws this image into another pixel buffer. The first pixel is placed at offset position (x, y) of the other pixel
   * buffer.
   * 
   * @param left
   *          a window coordinate for the left-side position.
   * @param top
   *          a window coordinate for the top-side position.
   * @param pixelBuffer
   *          the pixel buffer.
   */
  public void drawImage(int left, int top, PixelBuffer pixelBuffer) {
    // Source pixels replace the target ones; alpha is copied, not blended.
    drawPixels(left, top, pixelBuffer.pixels, pixelBuffer.width, pixelBuffer.height);
  }

  /**
   * Draws an array of pixels.
   * 
   * @param left
   *          a window coordinate for the left-side position.
   * @param top
   *          a window coordinate for the top-side position.
   * @param pixels
   *          the pixel data.
   * @param width
   *          the pixel data width.
   * @param height
   *          the pixel data height.
   */
  public void drawPixels(int left, int top, int[] pixels, int width, int height) {
    // Clip image.
    int startLeft = Math.max(left, clipLeft);
    // The source row stride is width and the source must hold width * height pixels; rows outside
    // the clip fall outside the loop bounds.
    int endLeft = Math.min(left + width - 1, clipRight);
    int startTop = Math.max(top, clipTop);
    int endTop = Math.min(top + height - 1, clipBottom);
    int clippedWidth = endLeft - startLeft + 1;
    if (clippedWidth <= 0) return;
    // Columns cut off on the left are skipped inside each source row.
    int pixelBufferOffset = startLeft - left;
    // Fill each row using an block-based array copy.
    for (int y = startTop; y <= endTop; y++)
      System.arraycopy(pixels, (y - top) * width + pixelBufferOffset, this.pixels, rowOffsets[y] + startLeft,
          clippedWidth);
  }

  /**
   * Draws a frame.
   * 
   * @param isPressed
   *          <code>true</code> if the button is pressed, and <code>false</code> otherwise.
   * @param squareCorners
   *          <code>true</code> to draw square corners, and <code>false</code> to leave out the corner pixels.
   * @param left
   *          a window coordinate for the left-side position.
   * @param top
   *          a window coordinate for the top-side position.
   * @param width
   *          a window coordinate for the width.
   * @param height
   *          a window coordinate for the height.
   * @param topFillPixel
   *          the fill of the top half, or 0 for none.
   * @param bottomFillPixel
   *          the fill of the bottom half, or 0 for none.
   * @param topEdgePixel
   *          the top and left edges, or 0 for none.
   * @param bottomEdgePixel
   *          the bottom and right edges, or 0 for none.
   */
  public void drawFrame(boolean isPressed, boolean squareCorners, int left, int top, int width, int height,
      int topFillPixel, int bottomFillPixel, int topEdgePixel, int bottomEdgePixel) {
    // A pressed frame is inset by one pixel on every side.
    if (isPressed) {
      ++left;
      ++top;
      width -= 2;
      height -= 2;
    }
    // An odd height gives the extra row to the bottom half: height 7 fills 3 rows on top and 4
    // below.
    int halfHeight = height >> 1;
    if (squareCorners) {
      // A value of 0 means none, so fully transparent black can't be drawn as a fill or edge.
      // Edges come after the fills and overwrite them.
      if (topFillPixel != 0) fillRect(left, top, width, halfHeight, topFillPixel);
      if (bottomFillPixel != 0) fillRect(left, top + halfHeight, width, height - halfHeight, bottomFillPixel);
      if (topEdgePixel != 0) {
        drawHLine(left, top, width, topEdgePixel);
        drawVLine(left, top, height, topEdgePixel);
      }
      if (bottomEdgePixel != 0) {
        drawHLine(left, top + height - 1, width, bottomEdgePixel);
        drawVLine(left + width - 1, top, height, bottomEdgePixel);
      }
    } else {
      // Without square corners the fills and edges skip the corner pixels.
      if (topFillPixel != 0) fillFramed(left, top, width, halfHeight, topFillPixel);
      if (bottomFillPixel != 0) fillFramed(left, top + halfHeight, width, height - halfHeight, bottomFillPixel);
      if (topEdgePixel != 0) {
        drawHLine(left + 1, top, width - 2, topEdgePixel);
        drawVLine(left, top + 1, height - 2, topEdgePixel);
      }
      if (bottomEdgePixel != 0) {
        drawHLine(left + 1, top + height - 1, width - 2, bottomEdgePixel);
        drawVLine(left + width - 1, top + 1, height - 2, bottomEdgePixel);
      }
    }
  }

  /**
   * Converts a pixel array into another pixel array with the specified size. Resampling is bi-linear, using
   * fixed-point weights.<br>
   * NOTE: The last row and the last column of the destination array are not written.
   * 
   * @param sourceArray
   *          The pixel data of the source image
   * @param sourceWidth
   *          The width of the source image
   * @param sourceHeight
   *          The height of the source image
   * @param destinationArray
   *          The pixel array to put the resampled data into [can be null]
   * @param destinationWidth
   *          The width of the destination image.
   * @param destinationHeight
   *          The height of the destination image.
   * @return The resampled image pixel data
   */
  public static final int[] resample(int[] sourceArray, int sourceWidth, int sourceHeight, int[] destinationArray,
      int destinationWidth, int destinationHeight) {
    // Each weight pair sums to 1024. Two weights times a channel value, summed over four pixels,
    // stays at most 255 << 20; above 11 bits this would overflow an int.
    final int interpLength = 10; // fixed-point bits of the interpolation weights
    final int interpMult = 1 << interpLength;
    // Two weights are multiplied, so the channel sum is shifted down by twice the weight bits.
    final int divLength = interpLength * 2;

    // Create the destination array.
    if (destinationArray == null) destinationArray = new int[destinationWidth * destinationHeight];

    // Pre-evaluate the scaled dimensions.
    int sourceX;
    // Scaling by size minus one maps destination index size - 1 onto the last source index; the
    // loops stop before it, so the last row and column are not written.
    int destinationWidthAdjusted = destinationWidth - 1;
    int destinationHeightAdjusted = destinationHeight - 1;
    int sourceWidthAdjusted = sourceWidth - 1;
    int sourceHeightAdjusted = sourceHeight - 1;

    int i, sourceY;
    for (i = 0; i < destinationHeightAdjusted; i++) {
      // Calculate the corresponding fractional pixel locations.
      sourceY = (i * sourceHeightAdjusted / destinationHeightAdjusted);
      // Keeps sourceY + 1 inside the source for the next-row read below. The weight shifts i *
      // sourceHeightAdjusted left by 10, so that product must stay under 2^21.
      if (sourceY == sourceHeightAdjusted) sourceY = sourceHeightAdjusted - 1;
      // Calculate the weight values of the 4-pixel average.
      int verticalWeight2 = ((i * sourceHeightAdjusted) << interpLength) / destinationHeightAdjusted - (sourceY
          << interpLength);
      int verticalWeight1 = interpMult - verticalWeight2;

      int k;
      // Example: source width 5, destination width 9, k = 3: sourceX = 12 / 8 = 1 and the weight
      // is (12 << 10) / 8 - 1024 = 512, halfway between columns 1 and 2.
      for (k = 0; k < destinationWidthAdjusted; k++) {
        // Calculate the corresponding fractional pixel locations.
        sourceX = k * sourceWidthAdjusted / destinationWidthAdjusted;
        if (sourceX == sourceWidthAdjusted) sourceX = sourceWidthAdjusted - 1;
        // Calculate the weight values of the 4-pixel average.
        int horizontalWeight2 = ((k * sourceWidthAdjusted) << interpLength) / destinationWidthAdjusted - (sourceX
            << interpLength);
        int horizontalWeight1 = interpMult - horizontalWeight2;

        // Calculate the index offsets to the four averaged pixels.
        int sourceYOffset = sourceY * sourceWidth;
        int nextSourceYOffset = (sourceY + 1) * sourceWidth;

        // Fetch the four pixels to be averaged.
        int topLeftPixel = sourceArray[sourceYOffset + sourceX];
        int topRightPixel = sourceArray[sourceYOffset + sourceX + 1];
        int bottomLeftPixel = sourceArray[nextSourceYOffset + sourceX];
        int bottomRightPixel = sourceArray[nextSourceYOffset + sourceX + 1];

        // Compute the average pixel using bilinear interpolation.
        destinationArray[i * destinationWidth + k] = 0xff000000
        // Red channel
            | (0xff & (horizontalWeight1 * verticalWeight1 * ((topLeftPixel >> 16) & 0xff)
                + horizontalWeight2 * verticalWeight1 * ((topRightPixel >> 16) & 0xff)
                + horizontalWeight1 * verticalWeight2 * ((bottomLeftPixel >> 16) & 0xff)
                + horizontalWeight2 * verticalWeight2 * ((bottomRightPixel >> 16) & 0xff)) >> divLength) << 16
            // Green channel
            | (0xff & (horizontalWeight1 * verticalWeight1 * ((topLeftPixel >> 8) & 0xff)
                + horizontalWeight2 * verticalWeight1 * ((topRightPixel >> 8) & 0xff)
                + horizontalWeight1 * verticalWeight2 * ((bottomLeftPixel >> 8) & 0xff)
                + horizontalWeight2 * verticalWeight2 * ((bottomRightPixel >> 8) & 0xff)) >> divLength) << 8
            // Blue channel
            | (0xff & (horizontalWeight1 * verticalWeight1 * (topLeftPixel & 0xff)
                + horizontalWeight2 * verticalWeight1 * (topRightPixel & 0xff)
                + horizontalWeight1 * verticalWeight2 * (bottomLeftPixel & 0xff)
                + horizontalWeight2 * verticalWeight2 * (bottomRightPixel & 0xff)) >> divLength);
      }
    }
    // Every written pixel is opaque; source alpha is ignored.
    return destinationArray;
  }

  /**
   * Creates a checkerboard image.
   * 
   * @param width
   *          The width to use for the checkerboard
   * @param height
   *          The height to use for the checkerboard
   * @param onPixel
   *          The pixel color to use for the color
   * @param offPixel
   *          The pixel color to use for the offColor
   * @return The checkerboard pixel data.
   */
  public static final int[] createCheckerboard(int width, int height, int onPixel, int offPixel) {
    // Create an pixel array with the given dimensions.
    int[] pixelArray = new int[width * height];
    // Fill it with pixel data.
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        pixelArray[y * width + x] = (((x & 1) != (y & 1)) ? onPixel : offPixel);
    // Pixel (0, 0) holds offPixel; cells whose x and y differ in parity hold onPixel.
    return pixelArray;
  }

  /**
   * Converts an array of pixels to an array of bytes, least significant byte first.
   * 
   * @param pixelArray
   *          The pixel data.
   * @param hasTransparency
   *          <code>true</code> if the pixel has transparency defined, and <code>false</code> otherwise.
   * @return The packed pixel array.
   */
  public static final byte[] packToBytes(int[] pixelArray, boolean hasTransparency) {
    int pixel;
    // Three or four bytes per pixel.
    int multiplier = hasTransparency ? 4 : 3;

    byte[] pixelBytes = new byte[pixelArray.length * multiplier];
    // Convert the pixels to bytes.
    for (int pixelIndex = 0, bytesIndex = 0; pixelIndex < pixelArray.length; pixelIndex++) {
      // Get the pixel argb value.
      pixel = pixelArray[pixelIndex];
      // Least significant byte first: 0xAARRGGBB becomes BB, GG, RR and, with transparency, AA;
      // without it alpha is dropped.
      for (int i = 0; i < multiplier; i++) {
        // Add one byte of the pixel.
        pixelBytes[bytesIndex++] = (byte) (pixel & 0xFF);
        pixel = pixel >>> 8;
      }
    }
    return pixelBytes;
  }

  /**
   * Converts an array of bytes back to array of pixels.
   * 
   * @param bytes
   *          The byte array
   * @param hasTransparency
   *          <code>true</code> if each pixel has four bytes including alpha, and <code>false</code> if it has three
   *          bytes and is made opaque.
   * @return The pixel data.
   */
  public static final int[] unpackFromBytes(byte[] bytes, boolean hasTransparency) {
    // Three-byte pixels start from an opaque alpha; four-byte pixels take alpha from their last
    // byte.
    int pixel;
    // Three or four bytes per pixel.
    int[] pixels = new int[bytes.length / (hasTransparency ? 4 : 3)];
    // Convert the bytes to ARGB pixel values.
    for (int bytesIndex = 0, pixelIndex = 0, maxShift = hasTransparency ? 24 : 16; bytesIndex < bytes.length;) {
      // Get the pixel value.
      pixel = hasTransparency ? 0 : (-1 & 0xFF000000);
      int i = 0;
      // Reads bytes at shifts 0 up to maxShift: four bytes with alpha, three without.
      do {
        pixel |= (bytes[bytesIndex++] & 0xFF) << i;
        i += 8;
      } while (i <= maxShift);
      pixels[pixelIndex++] = pixel;
    }
    return pixels;
  }
}
