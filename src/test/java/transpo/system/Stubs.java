package transpo.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;

import transpo.system.jsmartcard.CCIDReader;

/** Starts the stand-ins of stubs/ for the tests; what a test starts ends with the tests at the latest. */
public class Stubs {

	public static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	public static Process start(ProcessBuilder command) throws Exception {
		Process process = command.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	/** Puts the virtual card with that image of stubs/ into the reader. */
	public static Process card(String image) throws Exception {
		Process card = start(new ProcessBuilder(JAVA, "stubs/VirtualCard.java", "stubs/" + image));
		for (int i = 0; !new CCIDReader().connect(); i++) {
			assertTrue(i < 300, "no card in the reader");
			Thread.sleep(100);
		}
		return card;
	}

	/** Starts the upload script's stand-in on a free local port, storing into folder; gives its URL. */
	public static URL php(Path folder) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder php = new ProcessBuilder("php", "-S", "127.0.0.1:" + port, "-t", "stubs");
		php.environment().put("UPLOAD_DIR", folder.toString());
		start(php);
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return new URL("http://127.0.0.1:" + port + "/upload.php");
			} catch (Exception e) {
				assertTrue(i < 100, "no PHP server");
				Thread.sleep(100);
			}
		}
	}
}
