/*
 * Stand-in for a smart card in a card reader (a device): a virtual card held by the reader
 * "Virtual PCD 00 00" of pcscd's vpcd driver (TCP port 35963) while this program runs.
 * Run: java stubs/VirtualCard.java IMAGE, IMAGE a card image (properties):
 *   atr=<hex>, <DF name hex>=<FCI hex>, <DF>.<FID>=<content hex, or *N: N bytes of a pattern>
 *   (3F00 is the master file), <DF>.<CLA INS P1 P2>=<response data hex> for other commands.
 * PERFORM HASH OF FILE hashes the selected EF (SHA-1 in DF Tachograph, else SHA-256);
 * PSO COMPUTE DIGITAL SIGNATURE repeats that hash to 128 bytes there, 64 elsewhere; each hash
 * serves one signature attempt, then another PERFORM HASH OF FILE is needed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class VirtualCard {

	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final Properties image = new Properties();
	static final Map<String, byte[]> files = new HashMap<>();
	static String df = "3F00";
	static byte[] ef;
	static byte[] hash;

	public static void main(String[] args) throws Exception {
		image.load(new FileReader(args[0]));
		try (Socket socket = new Socket("localhost", 35963)) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				String answer = message.length > 1 ? answer(HEX.formatHex(message)) : message[0] == 4 ? image.getProperty("atr") : null;
				if (answer != null) {
					out.writeShort(answer.length() / 2);
					out.write(HEX.parseHex(answer));
				}
			}
		}
	}

	/** The EF's content: its hex, or for *N, N bytes of a pattern of its own. */
	static byte[] content(String key) {
		String value = image.getProperty(key);
		if (!value.startsWith("*")) {
			return HEX.parseHex(value);
		}
		byte[] bytes = new byte[Integer.parseInt(value.substring(1))];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i + key.hashCode());
		}
		return bytes;
	}

	static String answer(String apdu) {
		try {
			int p1p2 = Integer.parseInt(apdu.substring(4, 8), 16);
			int n = apdu.length() > 8 ? Integer.parseInt(apdu.substring(8, 10), 16) : 0;
			int le = n == 0 ? 256 : n;
			String data = apdu.substring(Math.min(10, apdu.length()), Math.min(10 + 2 * n, apdu.length()));
			switch (apdu.substring(2, 4)) {
			case "A4":
				String key = p1p2 >> 8 == 4 ? data : df + "." + data;
				if (!image.containsKey(key)) {
					return "6A82";
				}
				if (p1p2 >> 8 == 4) {
					df = key;
					return image.getProperty(key) + "9000";
				}
				ef = files.computeIfAbsent(key, VirtualCard::content);
				return "9000";
			case "B0":
				return p1p2 + le > ef.length ? "6700" : HEX.formatHex(ef, p1p2, p1p2 + le) + "9000";
			case "D6":
				System.arraycopy(HEX.parseHex(data), 0, ef, p1p2, n);
				return "9000";
			case "2A":
				if (p1p2 == 0x9000) {
					hash = MessageDigest.getInstance(df.equals("FF544143484F") ? "SHA-1" : "SHA-256").digest(ef);
					return "9000";
				}
				byte[] signed = hash;
				hash = null;
				if (signed == null) {
					return "6985";
				}
				if (le > (df.equals("FF544143484F") ? 128 : 64)) {
					return "6700";
				}
				byte[] signature = new byte[le];
				for (int i = 0; i < le; i++) {
					signature[i] = signed[i % signed.length];
				}
				return HEX.formatHex(signature) + "9000";
			}
			String response = image.getProperty(df + "." + apdu.substring(0, 8));
			return response == null ? "6D00" : response + "9000";
		} catch (Exception e) {
			System.err.println(apdu + ": " + e);
			return "6F00";
		}
	}
}
