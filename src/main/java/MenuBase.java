/*
 * Base for the modal menus that ScreenManager slides around. Each instance holds a fixed-capacity
 * item array, a selection index and soft-key labels. render composes a cached rounded backdrop, a
 * cached title strip and a content buffer, which is filled by the progress bar, the busy animation
 * or the subclass paint. The static fields (manager, font, labels, backdrop) are shared by every
 * menu, and manager and font are set by ScreenManager's constructor, so menus render only after
 * one exists. animTicks counts rendered frames and drives both the busy animation and horizontal
 * text scrolling; key input and state changes reset it to zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class MenuBase
{
  /**
   * Evaluated once when the class initialises, so GameView must already return an instance. Size
   * class 0, 1 or 2 picks 14, 16 or 18 pixels, and any other value throws. This size is also the
   * margin, title height and soft-key bar height used throughout.
   */
  protected static final int fontSize = new int[] { 14, 16, 18 }[GameView.getInstance().getScreenSizeClass()];
  
  // 8x8 rounded corner tile used to build the backdrop frame
  private static final int[] bgPixels = {
    0, 0, 0, 0, 0, 0, 0x101010, 0x101010,
    0, 0, 0, 0, 0x101010, 0x101010, 0x808080, 0x808080,
    0, 0, 0, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080,
    0, 0, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0, 0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080,
    0x101010, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080 };
  
  /**
   * Menu to return to on Back. ScreenManager sets it when sliding to a submenu, and a null parent
   * hides the left soft key.
   */
  protected MenuBase parent;
  protected static ScreenManager manager;
  protected static Font2 font;
  protected static String backLabel = "Back";
  protected static String doneLabel = "Done";
  /**
   * Shared by every menu and built only at the size of the first render after it was cleared;
   * reset clears it, so the next render rebuilds it.
   */
  protected static PixelBuffer backdropCache;
  protected String title;
  protected String leftLabel;
  protected String rightLabel;
  protected MenuItem[] items;
  protected int itemCount;
  protected int selectedIndex;
  protected PixelBuffer titleImage;
  protected PixelBuffer contentImage;
  /**
   * Frames rendered since the last reset; render adds one per call, and updateScroll and the busy
   * animation read it.
   */
  protected int animTicks;
  protected int scrollOffset;
  /**
   * While busy or showingProgress is set, render skips paint and ScreenManager ignores keys.
   */
  protected boolean busy;
  protected boolean showingProgress;
  private int progressMax;
  private int progressValue;
  
  protected MenuBase(String title)
  {
    this(title, 6);
  }
  
  protected MenuBase(String title, int count)
  {
    this(title, count, backLabel, doneLabel);
  }
  
  /**
   * setTitle and allocateItems run here, so onInit is called from inside this constructor, before
   * a subclass's own field initialisers have run.
   */
  protected MenuBase(String title, int count, String leftText, String rightText)
  {
    setTitle(title);
    allocateItems(count);
    leftLabel = leftText;
    rightLabel = rightText;
  }
  
  /**
   * Clearing the static backdrop forces it to be rebuilt for every menu on the next render, not
   * only for this one.
   */
  protected synchronized void reset()
  {
    backdropCache = null;
    
    titleImage = null;
    contentImage = null;
    
    scrollOffset = 0;animTicks = (scrollOffset = 0);
  }
  
  public static final void setLabels(String backText, String doneText)
  {
    backLabel = backText;
    doneLabel = doneText;
  }
  
  public final void setSoftKeys(String leftText, String rightText)
  {
    leftLabel = leftText;
    rightLabel = rightText;
  }
  
  
  public final void setTitle(String title)
  {
    this.title = title;
    titleImage = null;
  }
  

  public final String getTitle()
  {
    return title;
  }
  

  /**
   * Keeps the old capacity but discards all items and the selection.
   */
  public final void clearItems()
  {
    allocateItems(items.length);
  }
  

  public final void setItemEnabled(int index, boolean enabled)
  {
    getItem(index).enabled = enabled;
  }
  

  public final void setItemMenu(int index, MenuBase menu)
  {
    setItemTag(index, menu);
  }
  

  public final void setItemOption(int index, EventHandler option)
  {
    setItemTag(index, option);
  }
  

  /**
   * Tags are readable only on menus whose isInteractive returns true. The base version returns
   * false, so a subclass must override it.
   */
  public final Object getItemTag(int index)
  {
    if (!isInteractive()) {
      throw new IllegalStateException();
    }
    return getItem(index).tag;
  }
  

  private final void setItemTag(int index, Object value)
  {
    if (!isInteractive()) {
      throw new IllegalStateException();
    }
    getItem(index).tag = value;
  }
  


  public final String getItemLabel(int index)
  {
    return getItem(index).label;
  }
  

  /**
   * Packs the selection of each level into four bits, with the outermost menu in the highest bits.
   * A parent at index 2 and a child at index 3 give (2 << 4) | 3 = 35. Indices above 15 keep only
   * their low four bits.
   */
  public final int getDepthCode()
  {
    return ((parent != null ? parent.getDepthCode() : 0) << 4 | selectedIndex & 0xF);
  }
  

  /**
   * Only indices below itemCount are valid, not the whole array capacity.
   */
  public final MenuItem getItem(int index)
  {
    if ((index < 0) || (index >= itemCount)) {
      throw new IllegalArgumentException();
    }
    return items[index];
  }
  
  public final void showBusy()
  {
    busy = true;
  }
  
  public final void hideBusy()
  {
    // Restarts the animation so content shown after the busy state starts scrolling from the left.
    animTicks = (scrollOffset = 0);
    busy = false;
  }
  
  public final void showProgress(int max, int value)
  {
    progressMax = max;
    progressValue = value;
    showingProgress = true;
  }
  
  public final void hideProgress()
  {
    animTicks = (scrollOffset = 0);
    showingProgress = false;
  }
  

  /**
   * Base menus report false, which makes the tag accessors throw IllegalStateException.
   */
  protected boolean isInteractive()
  {
    return false;
  }
  

  protected void onInit() {}
  

  protected void resetAnim()
  {
    animTicks = (scrollOffset = 0);
  }
  
  /**
   * Releases this menu's cached images; render recreates them when it next needs them.
   */
  protected void detach()
  {
    titleImage = null;
    contentImage = null;
  }
  
  protected abstract void paint(PixelBuffer buffer);
  
  protected abstract boolean handleKey(int keyCode);
  
  /**
   * Clears the count and selection, then calls the onInit hook so a subclass can add its items
   * again.
   */
  protected final void allocateItems(int count)
  {
    items = null;
    items = new MenuItem[count];
    selectedIndex = 0;itemCount = (selectedIndex = 0);
    onInit();
  }
  
  /**
   * Items past the capacity given to allocateItems are dropped without error.
   */
  protected final void addItem(MenuItem item) {
    if (itemCount < items.length)
      items[(itemCount++)] = item;
  }
  
  // Number keys select one of the first nine items directly and act as "fire"
  protected final int navigateKey(int key) {
    // With four items, keys 22 to 25 are accepted. Key 24 selects index 2 and returns 5, so the
    // caller treats it as fire. Keys outside the range are returned unchanged.
    if ((key >= 22) && (key <= 22 + (itemCount > 9 ? 9 : itemCount) - 1)) {
      selectedIndex = (key - 22);
      key = 5;
    }
    return key;
  }
  
  protected final void nextItem() {
    // Wraps from the last item to index 0; previousItem wraps the other way.
    if (++selectedIndex == itemCount) selectedIndex = 0;
  }
  
  protected final void previousItem() {
    if (--selectedIndex < 0) selectedIndex = (itemCount - 1);
  }
  
  /**
   * The replacement inherits this menu's parent, so Back from it skips this menu. It becomes
   * active at once, with no slide.
   */
  protected final void replaceWith(MenuBase menu) {
    menu.parent = parent;
    manager.setActive(menu);
  }
  

  protected final void updateScroll(String text, int width)
  {
    // Scrolling starts after 75 frames and advances 2 pixels a frame until the text's overflow is
    // shown. It then holds until animTicks - 75 exceeds 4 * scrollOffset + 75 and restarts. For
    // text 40 pixels wider than width, the offset stops at 40 and restarts after frame 310.
    if (animTicks > 75) {
      if (scrollOffset < font.stringWidth(text) - width) {
        scrollOffset += 2;
      }
      if (animTicks - 75 > 8 * scrollOffset / 2 + 75) {
        animTicks = (scrollOffset = 0);
      }
    }
  }
  
  protected final static void drawButton(PixelBuffer buf, int x, int y, int w, int h)
  {
    buf.drawFrame(false, false, x, y, w, h, 
      Palette.colors[12], Palette.colors[13], Palette.colors[14], Palette.colors[15]);
  }
  


  protected final static void drawLabelBox(PixelBuffer buf, boolean inset, boolean squareCorners, int x, int y, int w, int h, int topColor, int bottomColor, int lightColor, int darkColor, int fontColor, String text)
  {
    // Text is centred on x + w/2 and vertically by half the spare height. The shared font keeps
    // the new colour after the call.
    buf.drawFrame(inset, squareCorners, x, y, w, h, topColor, bottomColor, lightColor, darkColor);
    font.color = fontColor;
    font.drawString(buf, x + (w >> 1), y + (h - font.getHeight() >> 1), 1, text);
  }
  


  protected final static void drawIconBox(PixelBuffer buf, boolean inset, boolean squareCorners, int x, int y, int w, int h, int topColor, int bottomColor, int lightColor, int darkColor, int fontColor, byte[] icon)
  {
    buf.drawFrame(inset, squareCorners, x, y, w, h, topColor, bottomColor, lightColor, darkColor);
    font.color = fontColor;
    font.drawIcon(buf, x + (w >> 1), y + (h - font.getHeight() >> 1), 1, icon);
  }
  

  protected final static void drawTextBox(PixelBuffer buf, int x, int y, int size, String text)
  {
    drawLabelBox(buf, true, false, x, y, size, size, Palette.colors[16], Palette.colors[17], Palette.colors[18], Palette.colors[19], Palette.colors[20], text);
  }
  

  protected final static void drawScrollBar(PixelBuffer buf, int x, int y, int trackLength, int itemCount, int offset)
  {
    int thumbPos;
    // When the items fit at six pixels each, the thumb gets an equal share of the track; otherwise
    // a fixed six-pixel thumb travels over the remaining length. With a 60-pixel track and 8
    // items, the thumb is 7 and offset 3 puts it at 22. With 20 items, the thumb is 6 and offset
    // 10 puts it at 27.
    int thumbLength; if (itemCount <= trackLength / 6) {
      thumbLength = trackLength / itemCount;
      thumbPos = offset * trackLength / itemCount;
    }
    else {
      thumbLength = 6;
      thumbPos = offset * (trackLength - thumbLength) / itemCount;
    }
    

    buf.drawFrame(true, false, x, y, 6, trackLength, 
      Palette.colors[27], Palette.colors[28], Palette.colors[29], Palette.colors[30]);
    buf.drawFrame(true, false, x, y + thumbPos, 6, thumbLength, 
      Palette.colors[31], Palette.colors[32], Palette.colors[33], Palette.colors[34]);
  }
  
  protected final static void drawProgress(PixelBuffer buf, int min, int max, int value, int x, int y, int w, int h, int fontColor)
  {
    // The percentage is taken in integers first, so the bar moves in whole-percent steps over w -
    // 4 pixels plus a four-pixel minimum. With w 104, range 0 to 10 and value 5, the width is 100
    // * 50 / 100 + 4 = 54.
    int barWidth = (w - 4) * ((value - min) * 100 / (max - min)) / 100 + 4;
    

    // At the minimum value the width is exactly 4, so no bar is drawn, only the outlined box with
    // the number.
    if (barWidth > 4) {
      buf.drawFrame(true, false, x, y, barWidth, h, 
        Palette.colors[42], Palette.colors[43], Palette.colors[44], Palette.colors[45]);
    }
    drawLabelBox(buf, true, false, x, y, w, h, 0, 0, Palette.colors[44], Palette.colors[44], fontColor, String.valueOf(value));
  }
  
  final void render(Graphics graphics, int x, int y, int w, int h)
  {
    // The frame fills w by h, and the title and content sit inside a margin of half fontSize on
    // every side. With w 200 and fontSize 16, the content is 184 wide and drawn 8 pixels in.
    int contentWidth = w - fontSize;
    int contentHeight = h - fontSize;
    

    if (backdropCache == null) {
      buildBackdrop(w, h, Palette.colors[2], Palette.colors[3]);
    }
    
    backdropCache.draw(graphics, x, y, true);
    x += (w - contentWidth >> 1);
    y += (h - contentHeight >> 1);
    
    if (title != null) {
      // The title strip is drawn once and reused until setTitle or detach clears it.
      if (titleImage == null) {
        titleImage = new PixelBuffer(contentWidth, fontSize);
        titleImage.fill(Palette.colors[2]);
        drawLabelBox(titleImage, false, false, 0, 0, titleImage.width, titleImage.height, Palette.colors[4], Palette.colors[5], Palette.colors[6], Palette.colors[7], Palette.colors[8], title);
      }
      
      titleImage.draw(graphics, x, y, true);
      y += fontSize;
      contentHeight -= fontSize;
    }
    
    // Rebuilt when its height no longer matches, for example when a title appears or goes away.
    if ((contentImage == null) || (contentImage.height != contentHeight)) {
      contentImage = new PixelBuffer(contentWidth, contentHeight);
      contentImage.fill(Palette.colors[2]);
    }
    
    if (showingProgress) {
      // The content buffer persists between calls, so it is filled first to clear the previous
      // frame.
      contentImage.fill(Palette.colors[2]);
      drawProgress(contentImage, 0, progressMax, progressValue, 0, 0, contentImage.width, fontSize << 1, Palette.colors[46]);
    }
    else if (busy) {
      contentImage.fill(Palette.colors[2]);
      
      // Busy indicator: four boxes orbiting the centre on an ellipse
      float radiusX = (contentImage.width >> 1) - fontSize;
      float radiusY = (contentImage.height >> 1) - fontSize;
      // Three degrees per frame, so one revolution takes 120 frames; the four boxes are a quarter
      // turn apart.
      float baseAngle = (float)Math.toRadians(3 * animTicks % 360);
      float angle0 = (float)(baseAngle + 0.0D);
      float angle1 = (float)(baseAngle + 1.5707963267948966D);
      float angle2 = (float)(baseAngle + Math.PI);
      float angle3 = (float)(baseAngle + 4.71238898038469D);
      

      // Subtracting fontSize before halving makes each offset place a box's top-left corner so
      // that the box itself is centred on the ellipse.
      int centerX = contentImage.width - fontSize >> 1;
      int centerY = contentImage.height - fontSize >> 1;
      

      int dx0 = (int)(radiusX * Math.cos(angle0));
      int dy0 = (int)(radiusY * Math.sin(angle0));
      
      int dx1 = (int)(radiusX * Math.cos(angle1));
      int dy1 = (int)(radiusY * Math.sin(angle1));
      
      int dx2 = (int)(radiusX * Math.cos(angle2));
      int dy2 = (int)(radiusY * Math.sin(angle2));
      
      int dx3 = (int)(radiusX * Math.cos(angle3));
      int dy3 = (int)(radiusY * Math.sin(angle3));
      
      drawTextBox(contentImage, centerX + dx0, centerY + dy0, fontSize, "");
      drawTextBox(contentImage, centerX + dx1, centerY + dy1, fontSize, "");
      drawTextBox(contentImage, centerX + dx2, centerY + dy2, fontSize, "");
      drawTextBox(contentImage, centerX + dx3, centerY + dy3, fontSize, "");
    }
    else {
      paint(contentImage);
    }
    
    contentImage.draw(graphics, x, y, true);
    animTicks += 1;
  }
  
  /**
   * Any key restarts scrolling and animation before the subclass handles it. The return value
   * tells ScreenManager whether to act on the selected item.
   */
  final boolean onKey(int key)
  {
    animTicks = (scrollOffset = 0);
    return handleKey(key);
  }
  
  private void buildBackdrop(int w, int h, int backgroundColor, int frameColor)
  {
    // The corner tile is drawn unrotated at the top-left and rotated 90, 180 and 270 degrees at
    // the other corners. Two overlapping rectangles then fill the middle, and four lines outline
    // the straight edges.
    Image tile = Image.createRGBImage(bgPixels, 8, 8, false);
    Image mem = Image.createImage(w, h);
    Graphics gc = mem.getGraphics();
    

    gc.drawRegion(tile, 0, 0, 8, 8, Sprite.TRANS_NONE, 0, 0, 0);
    gc.drawRegion(tile, 0, 0, 8, 8, Sprite.TRANS_ROT90, w - 8, 0, 0);
    gc.drawRegion(tile, 0, 0, 8, 8, Sprite.TRANS_ROT180, w - 8, h - 8, 0);
    gc.drawRegion(tile, 0, 0, 8, 8, Sprite.TRANS_ROT270, 0, h - 8, 0);
    gc.setColor(8421504);
    gc.fillRect(8, 0, w - 16, h);
    gc.fillRect(0, 8, w, h - 16);
    gc.setColor(1052688);
    gc.drawLine(8, 0, w - 8 - 1, 0);
    gc.drawLine(w - 1, 8, w - 1, h - 8 - 1);
    gc.drawLine(w - 8 - 1, h - 1, 8, h - 1);
    gc.drawLine(0, h - 8 - 1, 0, 8);
    

    // Reading the image back lets the colours be compared as the image stored them.
    int[] pixels = new int[w * h];
    mem.getRGB(pixels, 0, w, 0, 0, w, h);
    

    // Recolour the outline and the fill with the theme colours, clear the rest
    int outlineColor = pixels[7];
    // Reference colours are sampled from column 7 of the first two rows, inside the top-left
    // corner tile. Every pixel matching neither becomes 0.
    int insideColor = pixels[(w + 7)];
    

    for (int i = pixels.length; --i >= 0;) {
      int color = pixels[i];
      pixels[i] = (color == outlineColor ? frameColor : 
        color == insideColor ? backgroundColor : 0);
    }
    

    backdropCache = new PixelBuffer(pixels, w, h);
    // Clears the centre, where render draws the title and content images, leaving only a border of
    // half fontSize.
    backdropCache.fillRect(fontSize >> 1, fontSize >> 1, w - fontSize, h - fontSize, 0);
  }
}
