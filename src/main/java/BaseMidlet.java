import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: turns the host's life cycle calls into the
 * application's hooks. The first start runs {@link #onStart}, a later resume
 * {@link #onResume}; a pause runs {@link #onPause}, the end {@link #onDestroy}.
 */
public abstract class BaseMidlet extends MIDlet {

	/**
	 * The major and minor numbers of the MIDlet-Version attribute.
	 */
	public static int majorVersion, minorVersion;

	private boolean started;

	protected BaseMidlet() {
		// Parses e.g. "1.2.3" to major 1 and minor 2, while "3" sets only the major. Both stay 0
		// when the attribute is absent.
		String version = getAppProperty("MIDlet-Version");
		if (version != null) {
			int dot = version.indexOf('.');
			majorVersion = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
			if (dot >= 0) {
				int end = version.indexOf('.', dot + 1);
				minorVersion = Integer.parseInt(end < 0 ? version.substring(dot + 1) : version.substring(dot + 1, end));
			}
		}
	}

	protected final void startApp() {
		try {
			// The host calls startApp again after every pause, so this flag tells the first start
			// from a resume.
			if (started) {
				onResume();
			} else {
				started = true;
				onStart();
			}
		} catch (Exception e) {
			// A failing start or resume ends the application; a failing pause or destroy is only
			// printed.
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	protected final void pauseApp() {
		try {
			onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		try {
			onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if the device has the sensor API (JSR-256).
	 */
	public static boolean hasSensorSupport() {
		return System.getProperty("microedition.sensor.version") != null;
	}

	/**
	 * Returns the text from which the key of the stored files' cipher is made.
	 */
	protected String getCipherSeed() {
		// By default each subclass gets its own seed from its class name.
		return getClass().getName();
	}

	protected void onStart() throws Exception {
	}

	protected void onPause() throws Exception {
	}

	protected void onResume() throws Exception {
	}

	protected void onDestroy() throws Exception {
	}

	/**
	 * Receives the accelerometer's orientation, gesture flags and magnitude.
	 */
	public void onEvent(int orientation, int gestures, int magnitude) {
	}

	/**
	 * Called when the idle screen stops drawing.
	 */
	protected void onIdle() {
	}
}
