/**
 * A fixed-capacity ring of key, argument and listener triples, drained by a low-priority Worker
 * thread. push stores under the queue lock and drops the event when the ring is full. run takes
 * one event per pass while the worker is running, calls the handler, passes the result to the
 * listener, then sleeps through worker.sleep(200). Exceptions are passed back to the handler as
 * key -1 and Errors as key -2. dispatch calls the handler directly on the caller's thread instead.
 */
public class EventQueue implements Runnable
{
	private EventHandler handler;
	private int capacity;
	private int writeIndex;
	private int readIndex;
	private int[] keys;
	private Object[] args;
	private EventHandler[] listeners;
	private Worker worker;
	/**
	 * This is true while run is inside a handler call; post ignores events during that time, while
	 * push still accepts them.
	 */
	private volatile boolean handling;
	
	public EventQueue(EventHandler eventHandler)
	{
		this(4, eventHandler);
	}
	
	public EventQueue(int size, EventHandler eventHandler)
	{
		// A capacity below 1 or a null handler is rejected, so the modulo below is never by zero.
		if ((size < 1) || (eventHandler == null))
			throw new IllegalArgumentException();
		handler = eventHandler;
		capacity = size;
		keys = new int[size];
		args = new Object[size];
		listeners = new EventHandler[size];
		worker = new Worker(this, Thread.MIN_PRIORITY);
	}
	
	public void start()
	{
		worker.start();
	}
	
	public void stop()
	{
		worker.stop(true);
	}
	
	public void restart()
	{
		worker.restart();
	}
	
	public void shutdown()
	{
		worker.markStopped();
		worker.terminate(true);
	}
	
	public void clear()
	{
		synchronized (this)
		{
			readIndex = 0;
			writeIndex = 0;
		}
	}
	
	public void push(int key, Object arg)
	{
		push(key, arg, null);
	}
	
	public void push(int key, Object arg, EventHandler listener)
	{
		synchronized (this)
		{
			// writeIndex - readIndex is the number of pending events. Example: with capacity 4,
			// write 6 and read 2, the ring is full and the event is dropped.
			if (writeIndex - readIndex < capacity)
			{
				keys[(writeIndex % capacity)] = key;
				args[(writeIndex % capacity)] = arg;
				listeners[(writeIndex % capacity)] = listener;
				writeIndex += 1;
			}
		}
	}
	
	public void post(int key)
	{
		post(key, null, null);
	}
	
	public void post(int key, Object arg)
	{
		post(key, arg, null);
	}
	
	public void post(int key, Object arg, EventHandler listener)
	{
		if (!handling)
			push(key, arg, listener);
	}
	
	public Object dispatch(int key, Object arg)
	{
		if (!worker.isRunning())
			throw new IllegalStateException();
		try
		{
			try
			{
				return handler.handle(key, arg);
			}
			catch (Exception e)
			{
				// An Exception is reported as key -1 and an Error as key -2, and null is returned
				// for both. If the handler throws while reporting, the stack trace is printed.
				handler.handle(-1, e);
				return null;
			}
			catch (Error e)
			{
				handler.handle(-2, e);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}
	
	public void run()
	{
		try
		{
			while (worker.isRunning())
			{
				// Emptiness is checked outside the lock; the slot is then read and consumed under
				// the lock.
				if (readIndex < writeIndex)
				{
					int key;
					Object arg;
					EventHandler listener;
					synchronized (this)
					{
						int slot = readIndex % capacity;
						key = keys[slot];
						arg = args[slot];
						listener = listeners[slot];
						readIndex += 1;
					}
					handling = true;
					try
					{
						Object result = handler.handle(key, arg);
						// The listener receives the handler's result, not the original argument.
						if (listener != null)
							listener.handle(key, result);
					}
					catch (Exception e)
					{
						handler.handle(-1, e);
					}
					catch (Error e)
					{
						handler.handle(-2, e);
					}
					handling = false;
				}
				worker.sleep(200L);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
