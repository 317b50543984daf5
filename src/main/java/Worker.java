/**
 * A class used for creating threads in the application.
 * Keeps a single thread internally, except when it's re-issued.
 */
public final class Worker {

	/**
	 * The task which is being run by this worker.
	 */
	private Runnable task;

	/**
	 * The thread that runs the task.
	 */
	private Thread thread;

	/**
	 * The priority for the new thread.
	 */
	private int priority;

	/**
	 * The time last recorded by {@link #isRunning} on the worker's own thread; {@link #sleep} counts from it.
	 */
	private long lastTime;

	/**
	 * Whether the thread should keep running.
	 */
	private volatile boolean running;

	/**
	 * Constructs a new worker based on the given task and the normal priority.
	 *
	 * @param task the {@link Runnable} to run in the new thread
	 */
	public Worker(Runnable task) {
		this(task, Thread.NORM_PRIORITY);
	}

	/**
	 * Constructs a new worker based on the given task and priority. The thread is not started until the
	 * method {@link #start} is called.
	 */
	public Worker(Runnable task, int priority) {
		this.task = task;
		this.priority = priority;
	}

	/**
	 * Starts the thread associated with the task.
	 * If the thread has already been started, it does not do it again.
	 */
	public synchronized void start() {
		// After stop without terminate, the thread is still set and start does nothing; restart is
		// needed instead.
		if (thread == null) {
			thread = new Thread(task);
			thread.setPriority(priority);
			// running is set before the thread starts so that its first isRunning returns true.
			running = true;
			thread.start();
		}
	}

	/**
	 * Asks the thread to stop and waits for it to finish.
	 *
	 * @param terminateImmediately not used
	 * @see #terminate
	 * @see #isRunning
	 */
	public synchronized void stop(boolean terminateImmediately) {
		// the task may clear the field through markStopped meanwhile
		Thread thread = this.thread;
		if (thread != null && running) {
			// Wait for the thread to finish execution; then continue
			running = false;
			try {
				// An interrupted join returns while the thread may still be running.
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Starts a new thread for the task. The previous thread must have been stopped first.
	 */
	public synchronized void restart() {
		if (thread != null && !running) {
			thread = null;
			start();
		}
	}

	/**
	 * Stops the thread and detaches it from the worker.
	 * The thread may be {@link #start started} again.
	 *
	 * @see #start
	 * @see #stop
	 */
	public synchronized void terminate(boolean terminateImmediately) {
		stop(terminateImmediately);
		thread = null;
	}

	/**
	 * Marks this worker as being stopped.
	 * This has an effect only when invoked from the worker's own thread.
	 */
	public void markStopped() {
		// This is not synchronized because stop holds the lock while joining, and the task may
		// call this during that join.
		if (Thread.currentThread() == thread) {
			running = false;
			thread = null;
		}
	}

	/**
	 * Returns true if the thread associated with the task is set to running, and false otherwise.
	 * When called from the worker's own thread, it also records the current time for {@link #sleep}.
	 *
	 * @return a boolean value
	 * @see #markStopped
	 */
	public boolean isRunning() {
		if (Thread.currentThread() == thread) {
			lastTime = System.currentTimeMillis();
		}
		return running;
	}

	/**
	 * Sleeps the current thread for what is left of <code>delay</code> milliseconds since the time
	 * last recorded by {@link #isRunning}, but at least 1 millisecond.
	 *
	 * @param delay the amount of time to sleep, in milliseconds
	 * @return the time already used plus the time slept, in milliseconds
	 */
	public long sleep(long delay) {
		// Example: delay 40 with 15 ms used since isRunning sleeps 25 and returns 40; with 50 ms
		// used it sleeps 1 and returns 51.
		long timeUsed = System.currentTimeMillis() - lastTime;

		delay -= timeUsed;

		if (delay < 1)
			delay = 1;

		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}

		return timeUsed + delay;
	}

}
