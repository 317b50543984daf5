/**
 * A basic screen for a game.
 */
public abstract class BaseScreen {
  /**
   * One display instance is shared by every screen, and all size, command and scene calls delegate
   * to it.
   */
  protected static final GameView display = GameView.getInstance();

  protected String leftLabel;
  protected String rightLabel;

  public void setSoftKeys(String leftLabel, String rightLabel) {
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
    // Both labels are assigned before the display is notified, so the update happens only after
    // the pair has changed.
    this.display.updateCommands();
  }

  public int getWidth() { return this.display.getWidth(); }

  public int getHeight() { return this.display.getHeight(); }

  public void show() { this.display.setCurrentScene(this); }

  /**
   * The lifecycle and key hooks do nothing by default, so subclasses override only the ones they
   * need.
   */
  protected void onEnter() { }

  protected void onExit() { }

  protected void onKeyPressed(int keyCode) { }

  protected void onKeyReleased(int keyCode) { }

  protected void onKeyRepeated(int keyCode) { }
}
