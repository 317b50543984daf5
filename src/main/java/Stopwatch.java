/**
 * A countdown timer that can be paused and resumed.
 */
public class Stopwatch {

	/**
	 * The point in time when the countdown ends, measured in milliseconds since January 1, 1970.
	 */
	private long endTime;

	/**
	 * The time when the timer was last suspended. 0 if the timer is active.
	 */
	private long pausedAt;

	/**
	 * Starts the timer by counting down the given amount of time.
	 *
	 * @param timeLeft the time remaining, in milliseconds
	 */
	public void startCountdown(long timeLeft) {
		endTime = System.currentTimeMillis() + timeLeft;
		// pausedAt 0 means not paused, so 0 is never a pause time.
		pausedAt = 0L;
	}

	/**
	 * Pauses the timer.
	 */
	public void pause() {
		// Pausing again while paused restarts the pause from now, so the earlier paused span
		// counts as elapsed.
		pausedAt = System.currentTimeMillis();
	}

	/**
	 * Resumes the timer, if it's paused. The paused time is added to the countdown.
	 */
	public void resume() {
		if (isPaused()) {
			if (pausedAt < endTime) {
				// Example: end at 1000, paused at 400 and resumed at 700 moves the end to 1300. A
				// pause after the end leaves the timer expired.
				endTime += System.currentTimeMillis() - pausedAt;
			}
			pausedAt = 0L;
		}
	}

	/**
	 * Returns whether the timer is paused.
	 */
	public boolean isPaused() {
		return pausedAt != 0L;
	}

	/**
	 * Returns whether the timer has expired. While paused, the pause time is used as the current time.
	 */
	public boolean isExpired() {
		return (isPaused() ? pausedAt : System.currentTimeMillis()) >= endTime;
	}

	/**
	 * Returns the amount of time remaining in the countdown, never less than 0.
	 */
	public long remainingTime() {
		long val = endTime - (isPaused() ? pausedAt : System.currentTimeMillis());
		return (val < 0L ? 0L : val);
	}

}
