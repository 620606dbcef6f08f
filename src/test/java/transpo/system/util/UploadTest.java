/*
 * Uploads through CopyFileServeur to one local script server shared by all tests, started once in
 * startServer into the static server folder, and checks the stored bytes, the success flags and
 * whether the local file survives.
 */
package transpo.system.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import transpo.system.Stubs;
import transpo.system.Transport;

class UploadTest {

	@TempDir
	static Path server;
	static URL url;

	@BeforeAll
	static void startServer() throws Exception {
		url = Stubs.php(server);
	}

	@Test
	void uploadsThenDeletesTheFileUnlessDebugging(@TempDir Path dir) throws Exception {
		byte[] bytes = new byte[5000];
		new Random().nextBytes(bytes);
		File file = dir.resolve("card.ddd").toFile();
		Files.write(file.toPath(), bytes);
		CopyFileServeur copy = new CopyFileServeur(file, "final.ddd", url, true);
		// run is called directly, so the upload happens on the test thread and its results are
		// ready on return.
		copy.run();
		assertTrue(copy.isDone());
		assertTrue(copy.isSuccess());
		// processed reaches 100 after a full upload.
		assertEquals(100, copy.processed());
		assertArrayEquals(bytes, Files.readAllBytes(server.resolve("final.ddd")));
		assertFalse(file.exists());

		Files.write(file.toPath(), bytes);
		// With debug above 0 the file stays after upload; debug is reset in finally since it is
		// shared static state.
		Transport.debug = 2;
		try {
			new CopyFileServeur(file, "final.ddd", url, true).run();
		} finally {
			Transport.debug = 0;
		}
		assertTrue(file.exists());
	}

	@Test
	void keepsTheFileWhenTheScriptFails(@TempDir Path dir) throws Exception {
		File file = dir.resolve("card.ddd").toFile();
		Files.write(file.toPath(), new byte[10]);
		// with no name the script can store nothing and answers "ko"
		CopyFileServeur copy = new CopyFileServeur(file, "", url, true);
		copy.run();
		assertTrue(copy.isDone());
		assertFalse(copy.isSuccess());
		assertTrue(file.exists());
	}

	@Test
	void reachesTheScriptWithoutAFile() throws Exception {
		// With no file and false, the script is only contacted, and that still counts as success
		// with nothing processed.
		CopyFileServeur copy = new CopyFileServeur(null, null, url, false);
		copy.run();
		assertTrue(copy.isDone());
		assertTrue(copy.isSuccess());
		assertEquals(0, copy.processed());
	}
}
