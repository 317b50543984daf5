/*
 * Runs the application lifecycle on top of the startup check. The constructor loads the string
 * table and compares a resource digest with a stored value, aborting on mismatch. onVerified then
 * draws a notice, starts the accelerometer, builds the file root, event queue, screen manager and
 * file browser, and calls subclass hooks in a fixed order before starting the game screen. Pause,
 * resume and destroy stop and restart those parts, and destroy clears the shared static
 * references. Queued events arrive through handle, and accelerometer readings are turned into
 * canvas rotation and panning. State is saved and restored as one ordered stream, and files are
 * reached through a lazily built root over record-store and pak backends.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameEngine extends StartupScreen implements EventHandler
{
   public static int releaseVersion;
   public static int buildVersion;
   public static String appName;
   public static String edition;
   /**
    * The single live engine, set by the constructor and cleared in onDestroy.
    */
   protected static GameEngine instance = null;
   protected static GameScreen gameScreen;
   protected static EventQueue eventQueue;
   protected static ScreenManager screenManager;
   protected static Font2 font;
   protected static FileBrowser fileBrowser;
   protected MenuBase primaryMenu;
   protected MenuBase secondaryMenu;
   protected static boolean tiltEnabled;
   protected static boolean orientationEnabled;
   protected int currentLanguage;
   /**
    * Cached working directory returned by getFileRoot; cleared on destroy so the next call
    * rebuilds it.
    */
   private static FileNode fileRoot; 

   public GameEngine()
   {
      instance = this;

      RecordStoreFileSystem.initCipher(new HashDigest(getCipherSeed().getBytes()).digest());

      try
      {
         // The string table must be loaded first, because every later Strings lookup in this
         // constructor depends on it.
         Strings.load(new LittleEndianInputStream("/defines"));
      }
      catch (final Exception exception)
      {
         // abort the app
         throw new RuntimeException(exception.getMessage());
      }

      releaseVersion = Strings.getInt(106);
      appName = Strings.get(107);
      buildVersion = 0;
      edition = "demo";

      currentLanguage = -1;
      try
      {
         // compare the digest of the resource with the stored value
         final LittleEndianInputStream inputstream = new LittleEndianInputStream(Strings.get(89));
         // The whole resource is hashed and its encoded digest is compared with the stored string;
         // any mismatch or read error raises an exception, which is rethrown unchecked so
         // construction fails.
         if (!HashDigest.encode(new HashDigest(inputstream.readAll()).digest()).equals(Strings.get(110)))
         {
            throw new Exception();
         }
      }
      catch (final Exception exception1)
      {
         // abort the app
         throw new RuntimeException(exception1.getMessage());
      }
   }

   protected final void onVerified() throws Exception
   {
      // get the view instance
      final GameView view = GameView.getInstance();
      // get the graphics context
      final Graphics g2d = view.getGraphicsContext();
      // set the rgb color white
      g2d.setColor( 0xffffff );
      // small bold system font
      g2d.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ));
      // print the message to the screen
      g2d.drawString(Strings.get(111), 10, view.getHeight() - 10, Graphics.BOTTOM | Graphics.LEFT);
      // done with rendering so flush the screen
      view.flushGraphics();

      if (hasSensorSupport())
      {
         // activate the accelerometer
         AccelerometerReader.start(this);
      }

      // data directory missing
      if (!getFileRoot().hasEntry(Strings.get(95)))
      {
         // The data directory entry is checked on the combined file root, and the install hook
         // runs only when it is absent.
         installDataPak();
      }

      // create the event manager
      eventQueue = new EventQueue(this);
      // start the event listener
      eventQueue.start();

      // create the messaging overlay
      screenManager = new ScreenManager(eventQueue, getFont());
      // create filebrowser
      fileBrowser = new FileBrowser(null);
      // subclass initialization
      initialize();
      // load the start language
      loadLanguages();
      // initialize the screens
      loadScreens();
      // start the game screen
      gameScreen.start();
   }

   protected final void onPause() throws Exception
   {
      if (hasSensorSupport())
      {
         // stop the reader
         AccelerometerReader.stop();
      }

      // The game screen is stopped only if the game canvas was the scene in front when pausing.
      if (GameView.getInstance().getPausedScene() == GameScreen.canvas)
      {
         // stop the game screen
         gameScreen.stop();
      }

      onPausing();

      // stop the event listener
      eventQueue.stop();
   }

   protected final void onResume() throws Exception
   {
      if (hasSensorSupport())
      {
         // start the reader
         AccelerometerReader.start(this);
      }

      // restart the event listener
      eventQueue.restart();
      onResuming();

      if (GameView.getInstance().getCurrentScene() == GameScreen.canvas)
      {
         // start the game screen back again
         gameScreen.start();
      }
   }

   protected final void onDestroy() throws Exception
   {
      if (hasSensorSupport())
      {
         // stop the reader
         AccelerometerReader.stop();
      }

      // stop the game screen
      gameScreen.stop();
      // release any resources before shutting down
      beforeDestroy();
      // stop the event manager and dispose objects
      eventQueue.shutdown();
      // release any resources not disposed
      releaseResources();

      // null out many references we made
      Strings.clear();
      primaryMenu = null;
      secondaryMenu = null;
      fileRoot = null;
      fileBrowser = null;
      screenManager = null;
      font = null;

      // null out the event manager
      eventQueue = null;
      // null out the instance
      instance = null;

      // garbage collector time... we want the memory reclaimed!
      System.gc();
   }

   public final void onEvent(int orientation, int gestures, int magnitude)
   {
      // Option bit 4 is cleared while orientation tracking is on and set while it is off; bit 2
      // does the same for tilt.
      int flags = ScaledCanvas.current.getOptions();
      int oldFlags = flags;

      if (orientationEnabled)
      {
         int mode;

         // Orientation 0 maps to rotation 0, 2 to 1 and 3 to 2; any other value keeps the current
         // rotation, so nothing changes.
         if (orientation == 0)
         {
            mode = 0;
         }
         else
         {
            if (orientation == 2)
            {
               mode = 1;
            }
            else
            {
               if (orientation == 3)
               {
                  mode = 2;
               }
               else
               {
                  mode = ScaledCanvas.getRotation();
               }
            }
         }

         if (mode != ScaledCanvas.getRotation())
         {
            ScaledCanvas.setRotation(mode, false);
         }

         flags &= ~4;
      }
      else
      {
         flags |= 4;
      }

      if (tiltEnabled)
      {
         int len = 30;
         int rx;
         int ry;

         // In rotations 1 and 2 the tilt axes are swapped, and in rotation 1 also negated, so
         // panning follows the rotated screen.
         switch (ScaledCanvas.getRotation())
         {
            case 1:
               {
                  rx = -AccelerometerReader.tiltY;
                  ry = -AccelerometerReader.tiltX;
                  break;
               }

            case 2:
               {
                  rx = AccelerometerReader.tiltY;
                  ry = AccelerometerReader.tiltX;
                  break;
               }

            default:
               {
                  rx = AccelerometerReader.tiltX;
                  ry = AccelerometerReader.tiltY;
                  break;
               }
         }

         // Clamps each tilt to the range -30 to 30 before scaling.
         rx = rx <= len ? (rx < -len ? -len : rx) : len;
         ry = ry <= len ? (ry < -len ? -len : ry) : len;

         // scale panning knobs from center
         rx = 50 + 50 * rx / len;
         ry = 50 + 50 * ry / len;

         if (rx != ScaledCanvas.getPanX())
         {
            // pan left or right
            ScaledCanvas.setPanX(rx, false);
         }

         if (ry != ScaledCanvas.getPanY())
         {
            // pan up or down
            ScaledCanvas.setPanY(ry, false);
         }

         flags &= ~2;
      }
      else
      {
         flags |= 2;
      }

      // The canvas options are written only when a bit actually changed.
      if (flags != oldFlags)
      {
         // update the flags
         ScaledCanvas.current.setOptions(flags);
      }
   }

   public final static EventQueue getEventQueue()
   {
      return eventQueue;
   }

   public Object handle(int event, Object param) throws Exception
   {
      switch (event)
      {
         // Both error events carry a Throwable; the dialog shows its message, or the class name
         // when the message is null.
         case -2:
         case -1:
         {
            // get the exception that was thrown
            Throwable throwable = (Throwable)param;

            if (throwable.getMessage() != null)
            {
               screenManager.showDialog(Strings.getFormat(5), throwable.getMessage());
            }
            else
            {
               screenManager.showDialog(Strings.getFormat(5), throwable.getClass().getName());
            }
            screenManager.show();
            break;
         }

         case 1000:
         {
            // Menu events carry an Object array holding the menu and an Integer item index.
            MenuBase menu = (MenuBase)((Object[])param)[0];
            int item = ((Integer)((Object[])param)[1]).intValue();

            return createSubmenu(menu, item);
         }

         case 1001:
         {
            MenuBase menu = (MenuBase)((Object[])param)[0];
            int item = ((Integer)((Object[])param)[1]).intValue();
            onItemChosen(menu, item);
            break;
         }

         case 1002:
         {
            onLeftSoftKey((MenuBase)param);
            break;
         }

         case 1003:
         {
            onRightSoftKey((MenuBase)param);
            break;
         }

         case 1004:
         {
            onMenuClosed((MenuBase)param);
            break;
         }

         case 1100:
         {
            // The key-menu event carries the key code as an Integer, and the built menu is
            // returned to the poster.
            return createKeyMenu(((Integer)param).intValue());
         }

         case 2001:
         {
            // Opening a menu stops the game screen and then clears the queue, so events queued
            // before the menu opened are dropped.
            gameScreen.stop();
            screenManager.showMenu((primaryMenu = createPrimaryMenu()));
            screenManager.show();

            eventQueue.clear();
            break;
         }

         case 2002:
         {
            gameScreen.stop();
            screenManager.showMenu((secondaryMenu = createSecondaryMenu()));
            screenManager.show();

            eventQueue.clear();
            break;
         }
      }

      // Events without a case, and cases that only act, return null.
      return null;
   }

   protected void installDataPak() throws IOException
   {
   }

   protected void initialize() throws Exception
   {
   }

   protected void onPausing() throws Exception
   {
   }

   protected void onResuming() throws Exception
   {
   }

   protected void beforeDestroy() throws Exception
   {
   }

   protected void onLanguageLoaded()
   {
   }

   protected boolean shouldRepaint( Graphics g2d, int width, int height )
   {
      return true;
   }

   protected void clearScreen( Graphics g2d, int width, int height )
   {
      // Fills the whole area with black after resetting the clip, so an earlier clip cannot leave
      // parts uncleared.
      g2d.setColor( 0 );
      g2d.setClip( 0, 0, width, height );
      g2d.fillRect( 0, 0, width, height );
   }

   protected void createSecondaryStateHook()
   {
   }

   protected abstract MenuBase createSubmenu(MenuBase menu, int item) throws Exception;

   protected abstract void onItemChosen(MenuBase menu, int item) throws Exception;

   protected abstract void onLeftSoftKey(MenuBase menu) throws Exception;

   protected abstract void onRightSoftKey(MenuBase menu) throws Exception;

   protected abstract void onMenuClosed(MenuBase menu) throws Exception;

   protected abstract MenuBase createKeyMenu(int key) throws Exception;

   protected abstract MenuBase createSecondaryMenu();

   protected abstract MenuBase createPrimaryMenu();

   protected abstract void releaseResources();

   protected abstract void loadScreens();

   public final static FileNode getFileRoot() throws FileSystemException
   {
      if (fileRoot == null)
      {
         // The root is case-insensitive and asks the record-store backend before the pak backend.
         fileRoot =
            FileNode.createRoot(false, Strings.get(88),
               new FileNode[]
                  {
                     new RecordStoreFileSystem(),
                     new PakNode()
                  }
            );

         // The cache is narrowed to a fixed directory and then to a subdirectory inside it; create
         // does nothing if the subdirectory already exists.
         fileRoot = fileRoot.navigate(Strings.get(91));
         fileRoot.create(Strings.get(92));
         fileRoot = fileRoot.getChild(Strings.get(92));
      }

      return fileRoot;
   }

   public final static FileNode getDataDir() throws FileSystemException
   {
      return getFileRoot().getChild((Strings.get(95)));
   }

   public final static LittleEndianInputStream openDataFile(String name) throws FileSystemException
   {
      return getDataDir().openInput(name);
   }

   public final static byte[] readFileBytes(String name)
   {
      try
      {
         // An IOException while opening or reading yields null instead of propagating.
         return getFileRoot().openInput(name).readAll();
      }
      catch (IOException ex)
      {
         return null;
      }
   }

   public final static byte[] downloadUrl(String url, boolean progressbar) throws IOException
   {
      HttpConnection httpConnection = null;
      InputStream inputstream = null;
      ByteArrayOutputStream outputstream = new ByteArrayOutputStream();

      try
      {
         httpConnection = (HttpConnection)Connector.open(url);
         // Any status other than 200 fails before the body is read.
         if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
            throw new IOException(Strings.getFormat(177));

         inputstream = httpConnection.openInputStream();
         // The progress path is taken only when the server reports a positive length and a
         // progress bar is wanted; otherwise the body is copied one byte at a time until end of
         // stream.
         int length = (int)httpConnection.getLength();

         if (length > 0 && progressbar)
         {
            // read in chunks of a hundredth of the length, at least one byte
            final byte[] bytes =
               new byte[Math.max(1, length / 100)];

            int index = 0;
            int read;

            while (length > 0)
            {
               read = inputstream.read(bytes);
               // A stream ending before the announced length is reached fails instead of returning
               // a short array.
               if (read < 0)
                  throw new EOFException();
               outputstream.write(bytes, 0, read);

               // Progress is reported before index is advanced, so each update shows the amount
               // read before the current chunk; yield lets the screen repaint.
               screenManager.showCurrentProgress(100, index / bytes.length);
               Thread.yield();

               index += read;
               length -= read;
            }

            screenManager.hideCurrentProgress();
         }
         else
         {
            int read;

            while ((read = inputstream.read()) >= 0)
               outputstream.write(read);
         }
      }
      finally
      {
         // Each close failure is ignored, so a failed close cannot hide the result or an earlier
         // exception.
         try { outputstream.close(); } catch (IOException ex) {}
         if (inputstream != null)
            try { inputstream.close(); } catch (IOException ex) {}
         if (httpConnection != null)
            try { httpConnection.close(); } catch (IOException ex) {}
      }

      return outputstream.toByteArray();
   }

   protected final Font2 getFont() throws IOException
   {
      if (font == null)
      {
         int sizeClass = GameView.getInstance().getScreenSizeClass();

         // Screen size class 2 loads the font resource with argument 8, class 1 the one with 6,
         // and any other class the one with 4; the font is loaded once and cached.
         if (sizeClass == 2)
            font = new Font2(openDataFile(Strings.get(96)), 8);
         else if (sizeClass == 1)
            font = new Font2(openDataFile(Strings.get(97)), 6);
         else
            font = new Font2(openDataFile(Strings.get(98)), 4);
      }

      return font;
   }

   protected final void loadLanguages()
   {
      try
      {
         // The default language's format file is loaded first and its index recorded; the device
         // locale is then applied only if it has a matching entry.
         Strings.loadFormats(openDataFile(Strings.get(109) + Strings.get(78)));
         currentLanguage = Strings.findIndex(Strings.get(109));

         onLanguageLoaded();

         int request = Strings.findIndex(Strings.currentLocale());

         if (request != -1)
            switchLanguage(request);
      }
      catch (final Exception exception1)
      {
         // abort the app
         throw new RuntimeException(exception1.getMessage());
      }
   }

   protected final void switchLanguage( int language )
   {
      try
      {
         // Switching to the language already loaded does nothing, so no file is read and the hook
         // is not called.
         if (language != currentLanguage)
         {
            Strings.loadFormats(openDataFile(Strings.getLocaleCode(language) + Strings.get(78)));
            currentLanguage = language;
            onLanguageLoaded();
         }
      }
      catch (final Exception exception)
      {
         // abort the app
         throw new RuntimeException(exception.getMessage());
      }
   }

   protected final static boolean isAccelerometerRunning()
   {
      return hasSensorSupport() && AccelerometerReader.isRunning();
   }

   protected final MenuBase createMessage( String text )
   {
      TextScroller scroller;
      scroller = new TextScroller(null, text);
      scroller.setSoftKeys(Strings.getFormat(12), Strings.getFormat(11));

      return scroller;
   }

   public final static int getVersionCode()
   {
      // Packs four 4-bit fields; release 2, major 1, minor 3 and build 5 give 0x2135, so each
      // field must stay below 16 or it spills into the next.
      return (releaseVersion << 12) | ( majorVersion << 8) | (minorVersion << 4) | buildVersion;
   }

   public final static boolean matchesVersion( int version, boolean release, boolean major, boolean minor, boolean build )
   {
      int current = getVersionCode();

      // Only the fields whose flag is set are compared; with all flags false any version matches.
      if (build && ((current & 0xf) != (version & 0xf)))
         return false;

      if (minor && ((current & 0xf0) != (version & 0xf0)))
         return false;

      if (major && ((current & 0xf00) != (version & 0xf00)))
         return false;

      if (release && ((current & 0xf000) != (version & 0xf000)))
         return false;

      return true;
   }

   protected void saveState(boolean shared, DataWriter out) throws IOException
   {
      // restoreState reads exactly these fields in this order, so the two methods must change
      // together.
      if (shared)
      {
         // save palette
         Palette.saveColors(out);
         // save the file browser's path
         try
         {
            out.writeString(fileBrowser.getPath());
         }
         catch (IllegalStateException ex)
         {
            // A browser with no valid path stores an empty string, which restoreState skips.
            out.writeString("");
         }

         // save filebrowser viewmode
         out.writeBoolean(fileBrowser.isOnlyKnownTypes());
         // save current language
         out.write(currentLanguage);
      }
      else
      {
         // save tilt state
         out.writeBoolean(tiltEnabled);
         // save orientation state
         out.writeBoolean(orientationEnabled);
      }

      // The canvas state is written before the game screen state, in both the shared and the
      // non-shared case.
      gameScreen.getCanvas().saveState(shared, out);
      gameScreen.saveState(shared, out);
   }

   protected void restoreState(boolean shared, LittleEndianInputStream in) throws IOException
   {
      if (shared)
      {
         // restore palette
         Palette.readColors(in);
         // restore the file browser's path
         String path = in.readUTF();
         // An empty saved path leaves the browser's current path unchanged.
         if (path.length() > 0)
         {
            fileBrowser.setPath(path);
         }

         // restore viewmode
         fileBrowser.setOnlyKnownTypes(in.readBoolean());
         // restore current language
         switchLanguage(in.read());
      }
      else
      {
         // restore tilt state
         tiltEnabled = in.readBoolean();
         // restore orientation state
         orientationEnabled = in.readBoolean();
      }

      gameScreen.getCanvas().loadState(shared, in);
      gameScreen.loadState(shared, in);
   }
}
