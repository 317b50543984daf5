import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;

/**
 * Game screen class.
 */
public abstract class GameScreen implements Runnable {

	/**
	 * The most recently created screen.
	 */
	protected static GameScreen instance;

	/**
	 * The scaled canvas that is used by the game.
	 */
	protected static ScaledCanvas canvas;

	/**
	 * The worker that runs this screen.
	 */
	protected static Worker worker;

	/**
	 * When true, the worker runs the game update; otherwise it shows the idle screen.
	 * Cleared by {@link #fail}.
	 */
	protected boolean loaded;
	/**
	 * A label that is shown on the canvas the next time the game update runs; set to null once shown.
	 */
	protected String pendingName;

	/**
	 * Byte value kept in the saved state.
	 */
	public static int videoStandard;

	/**
	 * Byte value kept in the saved state.
	 */
	public static int frameSkip;

	/**
	 * When set and MIDI is available, {@link #onBeforeUpdate} and {@link #onAfterUpdate} are called
	 * around the game update.
	 */
	public static boolean musicOn;

	/**
	 * Flag kept in the shared part of the saved state.
	 */
	public static boolean soundOn;

	/**
	 * The MIDI interface.
	 */
	protected static MIDIControl midi;

	/**
	 * Constructs a new screen for the game.
	 *
	 * @param w width of the view
	 * @param h height of the view
	 */
	protected GameScreen(int w, int h) {
		// The static fields are replaced by each new screen, so only the latest one owns the
		// canvas and worker.
		instance = this;

		// Create the main screen for the game.
		canvas = new ScaledCanvas(w, h);
		canvas.setFont(GameEngine.font);

		// The worker runs this screen's run method and does not start until start is called.
		worker = new Worker(this, Thread.MIN_PRIORITY);

		initMidi();
		if (hasMidi()) {
			// This is called from the constructor, before fields set in subclass constructors are
			// initialized.
			onMidiReady();
		}
	}

	/**
	 * Returns the current canvas on which the screen is drawing itself.
	 *
	 * @return canvas
	 */
	public final ScaledCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Stops the worker, updates the pending label if the game is running and restarts the worker,
	 * in that order.
	 */
	public final void reload(int loadMethod) {
		// The worker must be stopped before onReload runs, so that it does not race with update on
		// the worker thread. restart only starts a new thread after this stop.
		worker.stop(true);

		if (loaded) {
			pendingName = onReload(loadMethod);
		}

		worker.restart();
	}

	/**
	 * Starts the worker unless it is already running. If the game is running, it repaints itself first.
	 */
	public final void start() {
		try {
			if (!worker.isRunning()) {
				if (loaded) {
					onStart();
					// Painting before the worker starts shows the current frame at once.
					draw();
				}

				worker.start();
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * Stops and detaches the worker if it is running; if the game is running, {@link #onStop} is called.
	 */
	public final void stop() {
		try {
			if (worker.isRunning()) {
				// terminate also clears the thread, so a later start creates a new one.
				worker.terminate(true);

				if (loaded) {
					onStop();
				}
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * The entry point for the thread. Runs the game update, or the idle screen while the game is not running.
	 */
	public final void run() {
		try {
			System.gc();

			canvas.refreshIfDirty();

			if (loaded) {
				try {
					if (musicOn && hasMidi()) {
						onBeforeUpdate();
					}

					// Show the pending label once.
					if (pendingName != null) {
						canvas.showLabel(pendingName);
						pendingName = null;
					}

					update();
				} catch (Exception e) {
					// fail throws a RuntimeException. The finally block still calls onAfterUpdate,
					// then the outer catch marks the worker stopped and dispatches the error.
					fail(new Exception(Strings.getFormat(176)));
				} catch (OutOfMemoryError e) {
					// OutOfMemoryError is not an Exception, so it needs its own catch.
					e.printStackTrace();
					fail(new Exception(Strings.getFormat(174)));
				} finally {
					if (musicOn && hasMidi()) {
						onAfterUpdate();
					}
				}
			} else {
				GameView view = GameView.getInstance();
				int w = view.getWidth();
				int h = view.getHeight();
				Graphics g = view.getGraphicsContext();
				if (GameEngine.instance.shouldRepaint(g, w, h)) {
					// Draw while the worker keeps running.
					while (worker.isRunning()) {
						GameEngine.instance.clearScreen(g, w, h);
	
						view.flushGraphics();
	
						// Suspend its thread for 25FPS.
						worker.sleep(40L);
					}

					GameEngine.instance.onIdle();
				}
			}
		} catch (Exception e) {
			// This runs on the worker's own thread, so the thread is cleared and start may create
			// a new one.
			worker.markStopped();
			GameEngine.getEventQueue().dispatch(-1, e);
		} finally {
			// This runs on every exit, including the error paths.
			canvas.releaseBuffers();
		}
	}

	/**
	 * Called by {@link #reload} while the worker is stopped; returns the label to show when it
	 * restarts. By default it keeps the current pending name.
	 */
	protected String onReload(int loadMethod) {
		return pendingName;
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	protected void onPause() {
	}

	protected abstract void update() throws Exception;

	/**
	 * Creates the {@link #midi} property; it stays null if MIDI is not available.
	 */
	private final void initMidi() {
		try {
			Player p = Manager.createPlayer("device://midi");
			p.prefetch();
			// The player is prefetched before its control is requested.
			midi = (MIDIControl) p.getControl("javax.microedition.media.control.MIDIControl");
		} catch (Exception e) {
			midi = null;
		}
	}

	/**
	 * <code>True</code> if a MIDI control is available.
	 */
	public final static boolean hasMidi() {
		return midi != null;
	}

	/**
	 * Invoked from the constructor when a MIDI control is available.
	 */
	protected void onMidiReady() {
	}

	protected void onBeforeUpdate() {
	}

	protected void onAfterUpdate() {
	}

	/**
	 * Halts the game and throws a runtime exception with the message of the given one.
	 *
	 * @param e exception that caused the termination of the game
	 */
	public final void fail(Exception e) {
		onPause();
		// With loaded false, the next run shows the idle screen instead of the game.
		loaded = false;
		throw new RuntimeException(e.getMessage());
	}

	/**
	 * Paints the current frame.
	 */
	protected abstract void draw();

	/**
	 * Saves the state of the game to the given writer.
	 *
	 * @param shared selects which part of the state is written
	 * @exception IOException
	 */
	protected void saveState(boolean shared, DataWriter dw) throws IOException {
		// saveState and loadState must keep the same fields in the same order.
		if (shared) {
			dw.writeBoolean(soundOn);
		} else {
			dw.write(videoStandard);
			dw.write(frameSkip);
			dw.writeBoolean(musicOn);
		}
	}

	/**
	 * Reads the state of the game from the input stream.
	 * 
	 * @param shared selects which part of the state is read
	 * @exception IOException
	 */
	protected void loadState(boolean shared, LittleEndianInputStream sr) throws IOException {
		if (shared) {
			soundOn = sr.readBoolean();
		} else {
			videoStandard = sr.read();
			frameSkip = sr.read();
			musicOn = sr.readBoolean();
		}
	}

}
