package transpo.system.util;

import java.util.HexFormat;

public class Fonctions {

	/** Hexadécimal en majuscules, sans espace. */
	public static String hexify(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/** Hexadécimal en majuscules, un espace entre les octets. */
	public static String prettyHexify(byte[] bytes) {
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
	}

	/** La valeur non signée, poids fort en premier, des length octets à partir de offset. */
	public static int bytesToInt(byte[] b, int offset, int length) {
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
