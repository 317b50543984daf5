/*
 * Shows menus as a modal overlay on a darkened snapshot of the screen. onEnter captures the
 * snapshot and starts a worker thread that runs run, which ticks about every 10 ms under this
 * object's lock. Each tick eases positions along the current 500 ms slide, swaps in the incoming
 * menu when the slide ends, and draws the current menu, the incoming menu and the soft-key bar.
 * Key presses in the idle state either start slides through setState or post events to the host
 * EventQueue. Calls from other threads wait for the idle state before changing it, and the closing
 * slide ends by stopping the worker, sending the last menu to the host and releasing the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenManager extends BaseScreen implements Runnable
{
  /**
   * Full-screen mode as last seen by run; a change triggers a new snapshot.
   */
  private boolean lastFullScreen;
  /**
   * Starts at -1 so the first tick only flushes; the opening slide is set up on the next one.
   */
  private int frameCount;
  private EventQueue host;
  /**
   * Countdown for the current 500 ms slide; tick reads its remaining time.
   */
  private Stopwatch transition;
  private Worker worker;
  private Graphics graphics;
  /**
   * Darkened snapshot of the screen below. It is kept across onExit, so isOpen stays true and
   * re-entry reuses it.
   */
  private Image background;
  private PixelBuffer softKeyBar;
  
  /**
   * Sets MenuBase's shared manager and font, so the most recently constructed manager is the one
   * all menus report to. For the width, a char height of 8 gives a margin of 2 * ((8 - 4) / 2 + 1)
   * * 8 = 48, so a 240-wide screen gets a 192-wide menu. The height is eight font rows.
   */
  public ScreenManager(EventQueue host, Font2 font) {
    this.host = host;
    worker = new Worker(this);
    transition = new Stopwatch();
    
    MenuBase.manager = this;
    MenuBase.font = font;
    
    menuWidth = (getWidth() - 2 * ((font.getCharHeight() - 4) / 2 + 1) * font.getCharHeight());
    menuHeight = (8 * MenuBase.fontSize);
    
    frameCount = -1;
  }
  

  public void show()
  {
    super.show();
  }
  
  public void showMenu(MenuBase menu)
  {
    // While the overlay is open, this waits in 10 ms steps for the idle state, then slides to the
    // given menu, or closes when it is null. Calling during the closing slide throws. Before
    // opening, the menu is only remembered and is shown by the opening slide.
    if (isOpen()) {
      if (state == 3) {
        throw new IllegalStateException();
      }
      while (state != 2) try {
          Thread.sleep(10L);
        } catch (Exception e) {}
      setNextMenu(menu);
      setState(menu != null ? 6 : 3);

    }
    else
    {

      pendingMenu = menu;
    }
  }
  

  public void goBack()
  {
    // Requires the current menu to have a parent. When open, it waits for idle and starts the
    // backward slide; otherwise the parent becomes the menu shown on opening.
    if (currentMenu.parent == null) {
      throw new IllegalStateException();
    }
    if (isOpen()) {
      if (state == 3) {
        throw new IllegalStateException();
      }
      while (state != 2) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {}
      }
      setState(5);
    }
    else
    {
      pendingMenu = currentMenu.parent;
    }
  }
  

  public MenuBase getCurrentMenu()
  {
    return currentMenu;
  }
  

  public EventQueue getHost()
  {
    return host;
  }
  
  private boolean isOpen() {
    // The retained background counts as open even while the worker is stopped after onExit.
    return (worker.isRunning()) || (background != null);
  }
  
  public void close() {
    showMenu(null);
  }
  
  public final void showCurrentBusy() {
    currentMenu.showBusy();
  }
  
  public final void hideCurrentBusy() {
    currentMenu.hideBusy();
  }
  
  public final void showCurrentProgress(int max, int value) {
    currentMenu.showProgress(max, value);
  }
  
  public final void hideCurrentProgress() {
    currentMenu.hideProgress();
  }
  
  public final void showDialog(String title, String text) {
    // An open overlay switches to the dialog at once, with no slide. The parent is cleared
    // afterwards, so Back cannot leave the dialog.
    TextScroller dialog = new TextScroller(title, text);
    if (isOpen()) {
      setActive(dialog);
    } else {
      pendingMenu = dialog;
    }
    dialog.parent = null;
  }
  

  protected final void onEnter()
  {
    // Only an entry without a retained background captures and darkens the screen. frameCount is
    // then reset to 0 if positive, so the next tick restarts the opening slide. The checkerboard's
    // second colour is 0 when the display lacks alpha support.
    graphics = display.getGraphicsContext();
    

    if (background == null) {
      background = display.snapshot();
      

      // Darken the captured screen with a checkerboard overlay
      int width = background.getWidth();
      int height = background.getHeight();
      int color = Palette.colors[1];
      int[] tile = PixelBuffer.createCheckerboard(16, 16, color, display.hasAlphaSupport() ? color : 0);
      

      // 16-pixel tiles cover the whole snapshot; the last row and column may reach past its edge.
      for (int y = 0; y < height; y += 16) {
        for (int x = 0; x < width; x += 16) {
          PixelBuffer.drawRGB(background.getGraphics(), tile, 0, 16, x, y, 16, 16, true);
        }
      }
      softKeyBar = new PixelBuffer(getWidth(), MenuBase.fontSize);
      if (frameCount > 0) {
        frameCount = 0;
      }
    }
    
    worker.start();
    transition.resume();
  }
  

  protected final void onExit()
  {
    // Resetting the menus also clears the shared backdrop. The background is kept for the next
    // onEnter.
    worker.terminate(true);
    transition.pause();
    

    if (currentMenu != null) {
      currentMenu.reset();
    }
    if (nextMenu != null) {
      nextMenu.reset();
    }
    graphics = null;
  }
  

  public final void run()
  {
    try
    {
      // Runs on the worker thread started by onEnter and loops until the worker stops.
      lastFullScreen = display.isFullScreen();
      

      while (worker.isRunning()) {
        if (display.isFullScreen() != lastFullScreen) {
          // On a full-screen change, a new snapshot is taken and the old darkened background is
          // drawn over it, centred vertically.
          lastFullScreen = display.isFullScreen();
          Image image = display.snapshot();
          image.getGraphics().drawImage(background, 0, image.getHeight() - background.getHeight() >> 1, 0);
          background = image;
        }
        
        // setActive, setNextMenu and setState take the same lock, so a frame never sees a
        // half-made state change.
        synchronized (this) {
          tick();
        }
        worker.sleep(10L);
      }
      
      // With state 0, as after the closing slide, the host receives the last menu and all overlay
      // images are released, so isOpen turns false.
      if (state == 0) {
        host.push(1004, currentMenu);
        setActive(null);
        background = null;
        softKeyBar = null;
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }
  

  private void tick()
  {
    if (frameCount == 0) {
      // The origin centres the menu, lifted by half the soft-key bar height in full-screen mode;
      // state 1 starts the opening slide.
      originX = (getWidth() - menuWidth >> 1);
      originY = (getHeight() - menuHeight - (display.isFullScreen() ? MenuBase.fontSize : 0) >> 1);
      setState(1);
    }
    
    if (frameCount >= 0) {
      if ((state != 0) && (state != 2)) {
        // Elapsed time comes from the countdown; the closing slide eases in and the others ease
        // out. At 250 ms, ease-out covers sin(π/4) ≈ 0.71 of the distance and ease-in 1 − cos(π/4)
        // ≈ 0.29.
        int elapsed = 500 - (int)transition.remainingTime();
        boolean reverse = state == 3;
        
        curX = (startX + easeOffset(reverse, deltaX, elapsed, 500));
        curY = (startY + easeOffset(reverse, deltaY, elapsed, 500));
        curScroll = (startScroll + easeOffset(reverse, deltaScroll, elapsed, 500));
        

        // When the slide ends, the incoming menu becomes current, with no left soft key if it has
        // no parent. The closing slide ends in state 0 and every other slide in the idle state 2.
        if (transition.isExpired()) {
          if (nextMenu != null) {
            currentMenu.detach();
            currentMenu = nextMenu;
            nextMenu = null;
            setSoftKeys(currentMenu.parent == null ? null : currentMenu.leftLabel, currentMenu.rightLabel);
          }
          setState(state == 3 ? 0 : 2);
          System.gc();
        }
      }
      drawFrame();
    }
    display.flushGraphics();
    frameCount += 1;
  }
  
  private void drawFrame() {
    Graphics g = graphics;
    // The translation is reset so the snapshot and menus are drawn in screen coordinates.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.drawImage(background, 0, 0, 0);
    
    if (state != 0) {
      currentMenu.render(g, curX, curY, menuWidth, menuHeight);
      
      if (nextMenu != null) {
        // The incoming menu is drawn at a fixed offset from the outgoing one, so both move
        // together.
        nextMenu.render(g, curX + slideX, curY + slideY, menuWidth, menuHeight);
      }
      if ((display.isFullScreen()) && (lastFullScreen)) {
        int halfWidth = getWidth() >> 1;
        int pressedTextColor = Palette.colors[26];
        int pressedTopColor = Palette.colors[12];
        int pressedBottomColor = Palette.colors[13];
        int pressedLightColor = Palette.colors[14];
        int pressedDarkColor = Palette.colors[15];
        int keyTextColor = Palette.colors[25];
        int keyTopColor = Palette.colors[21];
        int keyBottomColor = Palette.colors[22];
        int keyLightColor = Palette.colors[23];
        int keyDarkColor = Palette.colors[24];
        

        // The left key is drawn pressed during the backward slide and the right key during the
        // closing slide. An empty label is shown where there is no parent or label.
        if (state == 5) {
          MenuBase.drawLabelBox(softKeyBar, true, false, 0, 0, halfWidth, MenuBase.fontSize, pressedTopColor, pressedBottomColor, pressedLightColor, pressedDarkColor, pressedTextColor, currentMenu.leftLabel);
        }
        else {
          MenuBase.drawLabelBox(softKeyBar, true, false, 0, 0, halfWidth, MenuBase.fontSize, keyTopColor, keyBottomColor, keyLightColor, keyDarkColor, keyTextColor, (currentMenu.parent == null) || (currentMenu.leftLabel == null) ? "" : currentMenu.leftLabel);
        }
        
        if (state == 3) {
          MenuBase.drawLabelBox(softKeyBar, true, false, halfWidth, 0, halfWidth, MenuBase.fontSize, pressedTopColor, pressedBottomColor, pressedLightColor, pressedDarkColor, pressedTextColor, currentMenu.rightLabel);
        }
        else {
          MenuBase.drawLabelBox(softKeyBar, true, false, halfWidth, 0, halfWidth, MenuBase.fontSize, keyTopColor, keyBottomColor, keyLightColor, keyDarkColor, keyTextColor, currentMenu.rightLabel == null ? "" : currentMenu.rightLabel);
        }
        
        softKeyBar.draw(g, 0, curScroll, true);
      }
    }
  }
  

  protected final void onKeyPressed(int key)
  {
    // Keys act only in the idle state and only while the current menu is neither busy nor showing
    // progress. For keys 6 and 7, a label equal to the shared Back or Done text navigates or
    // closes here, and any other label is posted to the host as event 1002 or 1003.
    if ((state == 2) && (!currentMenu.busy) && (!currentMenu.showingProgress)) {
      if ((key == 6) && (currentMenu.leftLabel != null)) {
        if (currentMenu.leftLabel.equals(MenuBase.backLabel)) {
          if (currentMenu.parent != null) {
            setState(5);
          }
        }
        else
          host.post(1002, currentMenu);
      } else if ((key == 7) && (currentMenu.rightLabel != null)) {
        if (currentMenu.rightLabel.equals(MenuBase.doneLabel)) {
          setState(3);
        }
        else
          host.post(1003, currentMenu);
      } else if (currentMenu.onKey(key)) {
        Object value = currentMenu.items[currentMenu.selectedIndex].tag;
        if (value != null) {
          if ((value instanceof MenuBase)) {
            setState(4);
          }
          else if ((value instanceof EventHandler)) {
            Object[] args = { currentMenu, new Integer(currentMenu.selectedIndex) };
            showMenu((MenuBase)host.dispatch(1000, args));
          }
        }
        else
        {
          Object[] args = { currentMenu, new Integer(currentMenu.selectedIndex) };
          host.post(1001, args);
        }
      }
    }
  }
  

  protected final void onKeyRepeated(int key)
  {
    onKeyPressed(key);
  }
  


  // Sine easing over a quarter period; reverse eases in instead of out
  final int easeOffset(boolean reverse, int amount, int elapsed, int duration)
  {
    // The angle runs from 0 to π/2 over the duration. The reverse branch equals amount * (1 − cos
    // angle), so it starts slowly and speeds up.
    double angle = 1.5707963267948966D * elapsed / duration;
    if (reverse) {
      return (int)(amount * (1.0D - Math.sin(1.5707963267948966D + angle)));
    }
    return (int)(amount * Math.sin(angle));
  }
  

  /**
   * The menu shown, the menu sliding in, and the menu waiting to be shown by the next opening
   * slide.
   */
  private MenuBase currentMenu;
  private MenuBase nextMenu;
  private MenuBase pendingMenu;
  int originX;
  int originY;
  int menuWidth;
  int menuHeight;
  /**
   * State set by setState: 0 stops the worker, 1 rises from below, 2 rests at the origin, 3 leaves
   * upward, 4 and 6 bring a next menu in from the right, and 5 brings the parent in from the left.
   */
  private int state;
  /**
   * start and delta fields define the current slide, cur fields are recomputed each tick, and
   * slide fields offset the incoming menu.
   */
  private int startX;
  private int deltaX;
  private int curX;
  private int slideX;
  private int startY;
  private int deltaY;
  private int curY;
  private int slideY;
  private int startScroll;
  private int deltaScroll;
  private int curScroll;
  final synchronized void setActive(MenuBase menu)
  {
    // The old menu's images are released, and the soft keys update at once, with no left key for a
    // root menu.
    if (currentMenu != null) {
      currentMenu.detach();
    }
    
    currentMenu = menu;
    
    if (currentMenu != null) {
      currentMenu.resetAnim();
      setSoftKeys(currentMenu.parent == null ? null : currentMenu.leftLabel, currentMenu.rightLabel);
    }
  }
  

  final synchronized void setNextMenu(MenuBase menu)
  {
    // A next menu that is being replaced releases its images first.
    if (nextMenu != null) {
      nextMenu.detach();
    }
    nextMenu = menu;
    if (nextMenu != null) {
      nextMenu.resetAnim();
    }
  }
  
  private synchronized void setState(int state) {
    int width = getWidth();
    int height = getHeight();
    this.state = state;
    
    switch (state) {
    case 0: 
      worker.markStopped();
      break;
    case 1: 
      // Opening: pendingMenu becomes current and rises from the bottom edge to the origin, while
      // the soft-key bar rises by fontSize into view.
      setActive(pendingMenu);
      pendingMenu = null;
      startSlide(originX, height, originX, originY, height, height - MenuBase.fontSize, 500);
      break;
    case 2: 
      // Snaps exactly to the origin, so rounding in easeOffset leaves no offset.
      curX = originX;
      curY = originY;
      break;
    case 3: 
      // Closing: the menu leaves through the top and the soft-key bar drops off the bottom.
      startSlide(originX, originY, originX, -menuHeight, height - MenuBase.fontSize, height, 500);
      break;
    case 4: 
      // Uses the selected item's tag as the next menu and continues into the forward slide below.
      setNextMenu((MenuBase)currentMenu.items[currentMenu.selectedIndex].tag);
      // falls through
    case 6: 
      nextMenu.parent = currentMenu;
      // The outgoing menu moves left to -menuWidth and down a quarter height. Because originX is
      // half the spare width, the incoming menu at slideX ends at -menuWidth + width - originX =
      // originX, and at originY vertically.
      startSlide(originX, originY, -menuWidth, originY + (menuHeight >> 2), height - MenuBase.fontSize, height - MenuBase.fontSize, 500);
      slideX = (width - originX);
      slideY = (-(menuHeight >> 2));
      break;
    case 5: 
      // Mirrors the forward slide: the outgoing menu exits right and up, and the parent arrives
      // from the left at the origin.
      setNextMenu(currentMenu.parent);
      startSlide(originX, originY, width, originY - (menuHeight >> 2), height - MenuBase.fontSize, height - MenuBase.fontSize, 500);
      slideX = (-(width - originX));
      slideY = (menuHeight >> 2);
      break;
    default:
      break;
    }
  }
  

  private void startSlide(int startX, int startY, int endX, int endY, int startScroll, int endScroll, int duration)
  {
    // Stores the start and distance per axis and restarts the countdown; tick derives each frame's
    // position from these values.
    this.startX = startX;
    this.startY = startY;
    deltaX = (endX - startX);
    deltaY = (endY - startY);
    
    this.startScroll = startScroll;
    deltaScroll = (endScroll - startScroll);
    
    transition.startCountdown(duration);
  }
  

  public static final CheckList createChoice(String title, String[] labels, boolean[] enabled, Object[] options)
  {
    return buildMenu(0, title, labels, enabled, null, 0, options);
  }
  

  public static final CheckList createCheckList(String title, String[] labels, boolean[] enabled, boolean[] checked)
  {
    return buildMenu(1, title, labels, enabled, checked, 0, null);
  }
  

  public static final CheckList createSelect(String title, String[] labels, boolean[] enabled, int selected, Object[] options)
  {
    return buildMenu(2, title, labels, enabled, null, selected, options);
  }
  

  private static final CheckList buildMenu(int type, String title, String[] labels, boolean[] enabled, boolean[] checked, int selected, Object[] options)
  {
    // Type 0, 1 or 2 is passed to CheckList. Checked states apply only to type 1, and a selection
    // only to type 2 within range. Enabled flags and options are ignored unless their length
    // matches labels, and options that are neither MenuBase nor EventHandler are skipped.
    if (labels == null) {
      throw new IllegalArgumentException();
    }
    CheckList list = new CheckList(title, type);
    list.addItems(labels);
    if ((type == 1) && (checked != null) && (checked.length == labels.length)) {
      list.setAllChecked(checked);
    }
    else if ((type == 2) && (selected >= 0) && (selected < labels.length)) {
      list.select(selected);
    }
    if ((enabled != null) && (enabled.length == labels.length)) {
      for (int i = 0; i < enabled.length; i++) {
        list.setItemEnabled(i, enabled[i]);
      }
    }
    if ((options != null) && (options.length == labels.length)) {
      for (int i = 0; i < options.length; i++) {
        if (options[i] != null) {
          if ((options[i] instanceof MenuBase)) {
            MenuBase submenu = (MenuBase)options[i];
            list.setItemMenu(i, submenu);
            // An untitled submenu takes its item's label as its title.
            if (submenu.getTitle() == null) {
              submenu.setTitle(list.getItemLabel(i));
            }
          }
          else if ((options[i] instanceof EventHandler)) {
            list.setItemOption(i, (EventHandler)options[i]);
          }
        }
      }
    }
    return list;
  }
  




  public static final RangeList createTable(String title, String[] labels, boolean[] enabled, int[] cells)
  {
    // cells needs four entries per label. Because the length is shifted, 9 cells with 2 labels
    // also passes and the extra cell is ignored.
    if ((labels == null) || (cells == null) || (cells.length >> 2 != labels.length)) {
      throw new IllegalArgumentException();
    }
    RangeList table = new RangeList(title);
    for (int i = 0; i < labels.length; i++) {
      // Row 1 reads cells 4 to 7, passing the second and third cells before the first and fourth.
      int j = i << 2;
      table.addRange(labels[i], cells[(j + 1)], cells[(j + 2)], cells[(j + 0)], cells[(j + 3)]);
    }
    if ((enabled != null) && (enabled.length == labels.length)) {
      for (int i = 0; i < enabled.length; i++) {
        table.setItemEnabled(i, enabled[i]);
      }
    }
    return table;
  }
}
