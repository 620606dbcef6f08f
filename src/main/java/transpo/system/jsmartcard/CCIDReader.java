/*
 * Talks PC/SC through javax.smartcardio: connect picks a terminal, reset opens the card and its
 * basic channel, and every command goes through transmit, which keeps the raw response for the
 * getters and for status, the helper that reduces it to its two-byte status word. Calls must
 * follow that order, since terminal and channel stay null until then.
 */
package transpo.system.jsmartcard;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import transpo.system.TimsLogger;
import transpo.system.util.Fonctions;

/** Un lecteur PC/SC. */
public class CCIDReader implements CardCommunicator {

	private CardTerminal terminal;
	private CardChannel channel;
	private byte[] lastResponse;

	/** Prend le premier lecteur qui tient une carte. */
	@Override
	public boolean connect() {
		try {
			// Only terminals holding a card are listed; with none, terminal becomes null and
			// connect returns false.
			List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
			terminal = terminals.isEmpty() ? null : terminals.get(0);
		} catch (CardException e) {
			TimsLogger.warn("#CCIDReader.connect# " + e);
			terminal = null;
		}
		return terminal != null;
	}

	@Override
	public boolean reset() {
		try {
			Card card = terminal.connect("*");
			channel = card.getBasicChannel();
			return card.getATR().getBytes().length > 0;
		} catch (CardException e) {
			TimsLogger.warn("#CCIDReader.reset# " + e);
			return false;
		}
	}

	@Override
	public void transmit(String apduHex) {
		try {
			lastResponse = channel.transmit(new CommandAPDU(HexFormat.of().parseHex(apduHex))).getBytes();
		} catch (CardException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getLastResponse() {
		return lastResponse;
	}

	@Override
	public byte[] getClearedLastResponse() {
		// Drops SW1 SW2, so a bare 9000 response gives an empty array.
		return Arrays.copyOf(lastResponse, lastResponse.length - 2);
	}

	@Override
	public void waitForWithdraw() {
		try {
			// A timeout of 0 waits without limit until the card leaves.
			terminal.waitForCardAbsent(0);
		} catch (CardException e) {
			TimsLogger.warn("#CCIDReader.waitForWithdraw# " + e);
		}
	}

	private String status(String apduHex) {
		transmit(apduHex);
		return Fonctions.hexify(Arrays.copyOfRange(lastResponse, lastResponse.length - 2, lastResponse.length));
	}

	@Override
	public String selectFile(String id) {
		// A four-digit id selects an EF with Lc 02; any other is taken as a DF name with Lc its
		// byte count, e.g. FF544143484F gives 00A4040C06FF544143484F.
		return status((id.length() == 4 ? "00A4020C02" : String.format("00A4040C%02X", id.length() / 2)) + id);
	}

	@Override
	public String readBinary(String p1, String p2, String le) {
		return status("00B0" + p1 + p2 + le);
	}

	@Override
	public String performHashOfFile() {
		return status("802A9000");
	}

	@Override
	public String computeDigitalSignature(int length) {
		return status(String.format("002A9E9A%02X", length));
	}

	@Override
	public String updateBinary(String dataHex) {
		return status(String.format("00D60000%02X", dataHex.length() / 2) + dataHex);
	}
}
