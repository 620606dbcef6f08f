/*
 * Exercises the shared CBCardAcquisition singleton against virtual card processes started per
 * test. Each test that puts a card in the reader stores it in card, so the AfterEach step removes
 * it and waits for the withdrawal before the next test connects.
 */
package transpo.system.jsmartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import transpo.system.Stubs;
import transpo.system.Transport;
import transpo.system.util.Fonctions;

class CBCardAcquisitionTest {

	private final CBCardAcquisition acquisition = CBCardAcquisition.getInstance();
	private Process card;

	@AfterEach
	void withdraw() {
		if (card != null) {
			card.destroy();
			acquisition.waitForWithdraw();
		}
	}

	/** An EF's content in a card image: its hex, or for *N the virtual card's pattern. */
	private static byte[] content(Properties image, String key) {
		// Mirrors the virtual card's own content rule, so an *N entry yields here the very bytes
		// the card serves.
		String value = image.getProperty(key);
		if (!value.startsWith("*")) {
			return HexFormat.of().parseHex(value);
		}
		byte[] bytes = new byte[Integer.parseInt(value.substring(1))];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i + key.hashCode());
		}
		return bytes;
	}

	@Test
	void downloadsTheDriverCard(@TempDir Path dir) throws Exception {
		card = Stubs.card("driver-card.properties");
		assertEquals(2, acquisition.launchCardReading());
		Path file = dir.resolve("card.ddd");
		assertEquals("9000", acquisition.readCardProcess(file.toString()));

		Properties image = new Properties();
		image.load(new FileReader("stubs/driver-card.properties"));
		// Indexed by dfTachoType 0, 1 and 2, by the DF names the card image uses as key prefixes.
		String[] dfs = { "3F00", "FF544143484F", "FF534D524454" };
		ByteBuffer download = ByteBuffer.wrap(Files.readAllBytes(file));
		for (ElementaryFile ef : new DriverCardProperty().getDownloadList()) {
			boolean g2 = ef.getDfTachoType() == 2;
			byte[] content = content(image, dfs[ef.getDfTachoType()] + "." + ef.getFileID());
			// Each entry is the FID, a type byte (0, or 2 in G2), a two-byte length and the data;
			// a signed EF is followed by the same FID, type 1 or 3, and its signature.
			assertEquals(ef.getFileID(), String.format("%04X", download.getShort()));
			assertEquals(g2 ? 2 : 0, download.get());
			byte[] data = new byte[download.getShort()];
			download.get(data);
			assertArrayEquals(content, data, ef.getFileID());
			if (ef.isSigned()) {
				assertEquals(ef.getFileID(), String.format("%04X", download.getShort()));
				assertEquals(g2 ? 3 : 1, download.get());
				byte[] signature = new byte[download.getShort()];
				assertEquals(g2 ? 64 : 128, signature.length);
				download.get(signature);
				byte[] hash = MessageDigest.getInstance(g2 ? "SHA-256" : "SHA-1").digest(content);
				// The virtual card signs by repeating the hash, so the signature's prefix must
				// equal the SHA-1 or SHA-256 of the content.
				assertArrayEquals(hash, Arrays.copyOf(signature, hash.length), ef.getFileID() + " signature");
			}
		}
		assertFalse(download.hasRemaining());
	}

	@Test
	void cardErrorRemovesTheDownload(@TempDir Path dir) throws Exception {
		card = Stubs.card("bank-card.properties");
		acquisition.launchCardReading();
		Path file = dir.resolve("card.ddd");
		// The bank card image has none of these files, so a select fails with 6A82, that status is
		// passed back and no file may remain.
		assertEquals("6A82", acquisition.readCardProcess(file.toString()));
		assertFalse(Files.exists(file));
	}

	@Test
	void readsTheBankCardRecords() throws Exception {
		card = Stubs.card("bank-card.properties");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		// debug 1 lets TimsLogger.verbose print into the captured stream; finally restores both
		// shared settings for later tests.
		Transport.debug = 1;
		try {
			assertEquals(2, acquisition.launchCardReading());
		} finally {
			Transport.debug = 0;
			System.setOut(out);
		}
		assertTrue(log.toString().contains("00B2011c00 returns 70 0A 5A 08 49 70 12 34 56 78 90 12 90 00"), log.toString());
		assertTrue(log.toString().contains("00B2021c00 returns 70 06 5F 24 03 28 12 31 90 00"));
	}

	@Test
	void writesTheDownloadDate() throws Exception {
		card = Stubs.card("driver-card.properties");
		acquisition.launchCardReading();
		// The date file lies inside the G2 DF, so that DF is selected first; the read-back gives
		// the four written bytes plus 9000.
		acquisition.communicator.selectFile("FF534D524454");
		acquisition.WriteFECardDownLoad("6A0C1F80");
		acquisition.communicator.selectFile("050E");
		acquisition.communicator.readBinary("00", "00", "04");
		assertEquals("6A0C1F809000", Fonctions.hexify(acquisition.getBuffer()));
	}

	@Test
	void waitsUntilTheCardIsWithdrawn() throws Exception {
		card = Stubs.card("bank-card.properties");
		acquisition.launchCardReading();
		// The wait runs on its own thread: it must still block after one second with the card
		// present and end within ten seconds of its removal.
		Thread waiting = new Thread(acquisition::waitForWithdraw);
		waiting.start();
		waiting.join(1000);
		assertTrue(waiting.isAlive());
		card.destroy();
		waiting.join(10000);
		assertFalse(waiting.isAlive());
	}

	@Test
	void playsASound(@TempDir Path dir) throws Exception {
		// 800 frames of 16-bit little-endian mono: low bytes stay zero, high bytes carry a small
		// sine.
		byte[] tone = new byte[1600];
		for (int i = 0; i < tone.length; i += 2) {
			tone[i + 1] = (byte) (50 * Math.sin(i / 8.0));
		}
		File wav = dir.resolve("tone.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), new AudioFormat(8000, 16, 1, true, false), 800),
				AudioFileFormat.Type.WAVE, wav);
		// sound is an inner class, so it needs the acquisition instance; play is expected to write
		// the raw samples to target/out.raw.
		CBCardAcquisition.sound sound = acquisition.new sound(wav.getPath());
		assertArrayEquals(tone, sound.getSamples());
		sound.play(new ByteArrayInputStream(sound.getSamples()));
		assertArrayEquals(tone, Files.readAllBytes(Path.of("target/out.raw")));
	}
}
