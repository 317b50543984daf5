/*
 * Translates device key codes into the game's key numbers 1 to 30, whose names are in KEY_NAMES; 0
 * means unmapped. Digit, '#' and '*' keys map directly. Other keys go through Canvas game actions,
 * then through a per-platform table chosen once in the static initializer, then through a shared
 * table of numeric codes. Results for codes in the byte range are cached.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper
{
	/**
	 * Entry 0 is null so that each key number indexes its own name; getKeyCount leaves it out.
	 */
	private static final String[] KEY_NAMES =
			{null, "D-Pad UP", "D-Pad DOWN", "D-Pad LEFT", "D-Pad RIGHT", "D-Pad PRESS", "Left soft key", "Right soft key",
					"Clear key", "Back key", "Begin call", "End call", "Gaming key A", "Gaming key B", "Volume+", "Volume-", "Browser key",
					"Play key", "Camera key", "Key [#]", "Key [*]", "Key [0]", "Key [1]", "Key [2]", "Key [3]", "Key [4]", "Key [5]",
					"Key [6]", "Key [7]", "Key [8]", "Key [9]"};
	private static int platform;
	private static byte[] cache;

	public static int getKeyCount()
	{
		return KEY_NAMES.length - 1;
	}

	public static int getKeyCode(Canvas canvas, int code)
	{
		if (code >= -128 && code <= 127)
		{
			int index = code + 128;
			// A cached 0 means "not yet mapped", so a key that maps to 0 is looked up again on
			// every call. Mapped values of 30 or less fit in a byte.
			if (cache[index] == 0)
				cache[index] = ((byte) mapKey(canvas, code));
			return cache[index];
		}
		return mapKey(canvas, code);
	}

	public static boolean isNavigationKey(int code)
	{
		return code >= 1 && code <= 5;
	}

	public static String getKeyName(int key)
	{
		if (key >= 0 && key < KEY_NAMES.length)
			return KEY_NAMES[key];
		return null;
	}

	private static int mapKey(Canvas canvas, int code)
	{
		switch (code)
		{
			case Canvas.KEY_POUND:
				return 19;
			case Canvas.KEY_STAR:
				return 20;
			case Canvas.KEY_NUM0:
				return 21;
			case Canvas.KEY_NUM1:
				return 22;
			case Canvas.KEY_NUM2:
				return 23;
			case Canvas.KEY_NUM3:
				return 24;
			case Canvas.KEY_NUM4:
				return 25;
			case Canvas.KEY_NUM5:
				return 26;
			case Canvas.KEY_NUM6:
				return 27;
			case Canvas.KEY_NUM7:
				return 28;
			case Canvas.KEY_NUM8:
				return 29;
			case Canvas.KEY_NUM9:
				return 30;
			default:
				// getGameAction may throw for some codes; that is treated as no game action.
				int action = 0;
				try
				{
					action = canvas.getGameAction(code);
				}
				catch (Exception e)
				{
				}
				switch (action)
				{
					case Canvas.UP:
						return 1;
					case Canvas.DOWN:
						return 2;
					case Canvas.LEFT:
						return 3;
					case Canvas.RIGHT:
						return 4;
					case Canvas.FIRE:
						// FIRE reported for codes -6, -7, -10, -1 or -4 is ignored, and those
						// codes fall through to the tables below; for example, -6 becomes 6.
						if (code != -6 && code != -7 && code != -10 && code != -1 && code != -4)
							return 5;
				}
				// Platform tables are consulted before the shared table, so they override it; for
				// example, -10 gives 16 on platform 1 instead of 10.
				switch (platform)
				{
					case 1:
						switch (code)
						{
							case -14:
								return 13;
							case -13:
								return 12;
							case -37:
								return 15;
							case -36:
								return 14;
							case -20:
							case -10:
								return 16;
							case -23:
								return 17;
							case -11:
								return 9;
						}
						break;
					case 2:
						switch (code)
						{
							case -14:
								return 15;
							case -13:
								return 14;
							case -26:
								return 5;
						}
						break;
				}
				switch (code)
				{
					case -16:
					case -12:
					case -8:
					case -204:
						return 8;
					case 57346:
					case -22:
					case -7:
					case -4:
					case 22:
					case 106:
					case 113:
					case -203:
						return 7;
					case 57345:
					case -21:
					case -6:
					case -1:
					case 21:
					case 105:
					case 112:
					case -202:
						return 6;
					case -11:
					case -10:
					case -200:
						return 10;
					case -26:
					case -25:
					case -24:
					case -20:
						return 18;
				}
				// Codes not found in any table map to 0.
				return 0;
		}
	}

	static
	{
		cache = new byte[256];
		platform = 0;
		// Platform 1 is chosen from a vendor name in the platform property. Platform 2 is chosen
		// only if that test fails and a vendor-specific class can be loaded.
		String info = System.getProperty("microedition.platform");
		if (info != null)
		{
			if (info.toLowerCase().indexOf("sonyericsson") >= 0)
				platform = 1;
			else
				try
				{
					Class.forName("com.siemens.mp.util.TimeZone");
					platform = 2;
				}
				catch (ClassNotFoundException e)
				{
				}
		}
	}
}
