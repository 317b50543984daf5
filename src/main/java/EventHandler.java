/**
 * A callback that takes an integer key and an argument and returns a result, and it may throw any
 * Throwable.
 */
public abstract interface EventHandler
{
	public abstract Object handle(int key, Object arg)
			throws Throwable;
}
