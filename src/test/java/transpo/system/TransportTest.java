/*
 * Runs Transport as its own process against a virtual driver card and a local upload script, then
 * checks both what reached the server and the date written back to the card.
 */
package transpo.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import transpo.system.jsmartcard.CCIDReader;
import transpo.system.util.Fonctions;

class TransportTest {

	@Test
	void mainDownloadsTheCardWritesTheDateAndUploads(@TempDir Path dir) throws Exception {
		Path server = Files.createDirectory(dir.resolve("server"));
		URL url = Stubs.php(server);
		Process card = Stubs.card("driver-card.properties");
		Process program = Stubs.start(new ProcessBuilder(Stubs.JAVA, "-cp", "target/classes", "transpo.system.Transport",
				url.toString(), dir.resolve("card.ddd").toString()));
		Path upload = server.resolve("card.ddd");
		// Polls up to 600 times at 100 ms for the upload to appear.
		for (int i = 0; !Files.exists(upload); i++) {
			assertTrue(i < 600, "nothing uploaded");
			Thread.sleep(100);
		}
		// the download starts with EF ICC's header
		assertArrayEquals(HexFormat.of().parseHex("0002000019"), Arrays.copyOf(Files.readAllBytes(upload), 5));

		// The card process still runs, so a fresh reader can connect and read EF 050E back while
		// the program waits for the withdrawal.
		CCIDReader reader = new CCIDReader();
		assertTrue(reader.connect() && reader.reset());
		assertEquals("9000", reader.selectFile("050E"));
		assertEquals("9000", reader.readBinary("00", "00", "04"));
		// The four bytes are read unsigned, and the date must lie within 600 seconds of now.
		long date = Integer.toUnsignedLong(Fonctions.bytesToInt(reader.getLastResponse(), 0, 4));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - date) < 600, "date " + date);
		program.destroy();
		card.destroy();
	}
}
