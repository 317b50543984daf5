import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator's Headless runtime, in this JVM, and calls
 * test code inside it: the checks are loaded by the MIDlet's own class loader,
 * so that they see the running MIDlet's classes.
 */
public final class Host {

	/** The emulator's home: its record stores and its file system (roots c/ and e/). */
	public static final File HOME = new File("target/test-home").getAbsoluteFile();

	/** The file system root c/ of the emulator. */
	public static final File ROOT_C = new File(HOME, ".microemulator/filesystem/c");

	/** The files that the test web server on this machine serves. */
	public static final File WWW = new File(HOME, "www");

	/**
	 * The class loader of the running MIDlet. It is null when none runs, and call needs it set.
	 */
	private static ClassLoader loader;

	private static HttpServer server;

	/**
	 * This is 0 until the first server starts, so the system picks a free port. It is kept after
	 * stopServer, so a new server binds the same port and the Index-URL given to the MIDlet stays
	 * valid.
	 */
	private static int port;

	static {
		// Each JVM run starts with no record stores, files or cartridge RAM left from an earlier
		// run.
		delete(HOME);
	}

	/**
	 * Starts the web server and the MIDlet, unless they run; the MIDlet's Internet
	 * index is set to the web server.
	 */
	public static synchronized void start() throws Exception {
		String indexUrl = startServer();
		if (loader == null) {
			launch("target/classes", indexUrl);
			// Waits up to 100 × 100 ms, about 10 s, for the MIDlet to report that it has started.
			for (int i = 0; i < 100 && !Boolean.TRUE.equals(call("Checks", "isStarted")); i++) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Closes the running MIDlet as the host does (destroyApp), then starts it again.
	 */
	public static synchronized void restart() throws Exception {
		stop();
		start();
	}

	/**
	 * Closes the running MIDlet as the host does.
	 */
	public static synchronized void stop() throws Exception {
		if (loader != null) {
			call("Checks", "destroy");
			// Cleared so that the next start launches a new MIDlet.
			loader = null;
		}
	}

	/**
	 * Leaves the running MIDlet through its game menu's Exit, as a person does.
	 */
	public static synchronized void exit() throws Exception {
		call("Checks", "exit");
		loader = null;
	}

	/**
	 * Starts the MIDlet with the given class path first and returns it, or null if the host could not start it.
	 */
	public static synchronized Object launch(String classPath, String indexUrl) throws Exception {
		// The emulator keeps its record stores and file system under user.home, which is HOME
		// here.
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("microedition.sensor.version", "1.0");
		ROOT_C.mkdirs();
		File jad = new File(HOME, "test.jad");
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Version: 1.0\nIndex-URL: " + indexUrl + "\n");
		w.close();
		// Cleared so that a MIDlet left from an earlier launch is not taken for the new one.
		MIDletBridge.setCurrentMIDlet(null);
		// The given class path comes before target/test-classes, so the same loader loads the
		// checks and the MIDlet's classes.
		org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--rms", "file", "--impl",
				"org.microemu.cldc.file.FileSystem", "--appclasspath", classPath + File.pathSeparator + "target/test-classes",
				"SmsEmulator", "--propertiesjad", jad.getPath() });
		Object midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals("SmsEmulator")) {
			return null;
		}
		loader = midlet.getClass().getClassLoader();
		return midlet;
	}

	/**
	 * Starts a web server on this machine that serves {@link #WWW}, and returns
	 * the base URL that the MIDlet's Internet index is set to.
	 */
	public static synchronized String startServer() throws Exception {
		if (server == null) {
			WWW.mkdirs();
			// Binds only 127.0.0.1. Port 0 lets the system choose the port.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			port = server.getAddress().getPort();
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					File file = new File(WWW, exchange.getRequestURI().getPath());
					byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
					// A length of -1 sends the headers with no body, as for empty files and the
					// 404. A length of 0 would mean a chunked body of any length.
					exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.start();
		}
		return "http://localhost:" + port;
	}

	/**
	 * Stops the web server; its URL then refuses connections until it starts again on the same port.
	 */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Deletes a file or a folder with its contents.
	 */
	public static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file or a missing one. The loop is then skipped and
		// only the file itself is deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Calls a static method of a class loaded by the MIDlet's class loader.
	 */
	public static Object call(String className, String method, Object... args) throws Exception {
		Class<?> c = loader.loadClass(className);
		for (Method m : c.getMethods()) {
			// Methods are matched by name and argument count only. With overloads of equal arity,
			// the first in getMethods order is called. invoke unboxes arguments for primitive
			// parameters.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Throws what the check threw rather than the reflection wrapper, so assertion
					// failures reach JUnit unchanged.
					if (e.getCause() instanceof Exception) {
						throw (Exception) e.getCause();
					}
					throw (Error) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}
}
