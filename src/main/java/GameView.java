import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The one canvas of the application. It shows the current scene, routes the
 * keys to it and shows the scene's left and right labels as the soft key commands
 * when it is not in full screen mode.
 */
public final class GameView extends GameCanvas implements CommandListener {

	private static GameView instance;

	private BaseScreen currentScene;
	private BaseScreen pausedScene;
	private Command leftCommand;
	private Command rightCommand;
	private boolean fullScreen;
	private boolean backlight;

	private GameView() {
		// false: key events still reach keyPressed, keyReleased and keyRepeated.
		super(false);
		setCommandListener(this);
	}

	/**
	 * Synchronized so that concurrent first calls make only one view.
	 */
	public static synchronized GameView getInstance() {
		if (instance == null) {
			instance = new GameView();
		}
		return instance;
	}

	/**
	 * Makes the scene current and shows this view.
	 */
	public void setCurrentScene(BaseScreen scene) {
		// Setting the current scene again skips onExit and onEnter, but still updates the commands
		// and shows the view.
		if (scene != currentScene) {
			if (currentScene != null) {
				currentScene.onExit();
			}
			currentScene = scene;
			scene.onEnter();
		}
		updateCommands();
		showDisplayable(this);
	}

	public BaseScreen getCurrentScene() {
		return currentScene;
	}

	/**
	 * Returns the scene that was current when this view was last hidden.
	 */
	public BaseScreen getPausedScene() {
		return pausedScene;
	}

	protected void hideNotify() {
		// Kept so that the scene can be shown again after another displayable has covered the
		// view.
		pausedScene = currentScene;
	}

	protected void keyPressed(int code) {
		int key = KeyMapper.getKeyCode(this, code);
		// Key codes of 0 or less are ignored, and so is every key while no scene is current.
		if (key > 0 && currentScene != null) {
			currentScene.onKeyPressed(key);
		}
	}

	protected void keyReleased(int code) {
		int key = KeyMapper.getKeyCode(this, code);
		if (key > 0 && currentScene != null) {
			currentScene.onKeyReleased(key);
		}
	}

	protected void keyRepeated(int code) {
		int key = KeyMapper.getKeyCode(this, code);
		if (key > 0 && currentScene != null) {
			currentScene.onKeyRepeated(key);
		}
	}

	/**
	 * Shows the current scene's left and right labels as the left and right soft key commands.
	 */
	public synchronized void updateCommands() {
		// The old commands are removed before the new ones are added, so labels never pile up. In
		// full screen mode none are added.
		if (leftCommand != null) {
			removeCommand(leftCommand);
		}
		if (rightCommand != null) {
			removeCommand(rightCommand);
		}
		leftCommand = rightCommand = null;
		if (!fullScreen && currentScene != null) {
			if (currentScene.leftLabel != null) {
				addCommand(leftCommand = new Command(currentScene.leftLabel, Command.BACK, 1));
			}
			if (currentScene.rightLabel != null) {
				addCommand(rightCommand = new Command(currentScene.rightLabel, Command.OK, 1));
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (currentScene != null) {
			if (c == leftCommand) {
				// The soft key commands reach the scene as presses of keys 6 (left) and 7 (right),
				// with no release.
				currentScene.onKeyPressed(6);
			} else if (c == rightCommand) {
				currentScene.onKeyPressed(7);
			}
		}
	}

	public Graphics getGraphicsContext() {
		return getGraphics();
	}

	/**
	 * Shows the off-screen buffer without waiting for the display, so that a scene
	 * may flush while it holds its own lock (ScreenManager does) and a key event is
	 * waiting for that lock.
	 */
	public void flushGraphics() {
		repaint();
	}

	/**
	 * Returns an image of the screen.
	 */
	public Image snapshot() {
		Image image = Image.createImage(getWidth(), getHeight());
		paint(image.getGraphics());
		return image;
	}

	public boolean hasAlphaSupport() {
		// Two levels are only opaque and transparent, so blending needs more than two.
		return display().numAlphaLevels() > 2;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreenMode(boolean mode) {
		// The field is set before updateCommands, which reads it.
		fullScreen = mode;
		super.setFullScreenMode(mode);
		updateCommands();
	}

	public boolean isBacklightEnabled() {
		return backlight;
	}

	public void setBacklightEnabled(boolean enabled) {
		backlight = enabled;
		// Integer.MAX_VALUE keeps the backlight on as long as the host allows, and 0 stops it.
		display().flashBacklight(enabled ? Integer.MAX_VALUE : 0);
	}

	public void showDisplayable(Displayable d) {
		display().setCurrent(d);
	}

	/**
	 * Returns 0 for a small screen, 1 for a medium and 2 for a large one.
	 */
	public int getScreenSizeClass() {
		int size = Math.min(getWidth(), getHeight());
		// E.g. 176x208 gives class 1 and 240x320 gives class 2.
		return size < 176 ? 0 : size < 240 ? 1 : 2;
	}

	private Display display() {
		return Display.getDisplay(GameEngine.instance);
	}
}
