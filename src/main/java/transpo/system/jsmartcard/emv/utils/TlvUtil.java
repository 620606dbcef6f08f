package transpo.system.jsmartcard.emv.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import transpo.system.jsmartcard.emv.TagAndLength;
import transpo.system.util.Fonctions;

/** Lecture des objets BER-TLV des réponses EMV. */
public class TlvUtil {

	/**
	 * Les objets de data[pos, end[, chacun suivi de ceux de sa valeur s'il est construit :
	 * {tag, début de la valeur, longueur, profondeur}. Sans values, une DOL : des tags et des
	 * longueurs, sans valeur.
	 */
	private static List<int[]> parse(byte[] data, int pos, int end, int depth, boolean values, List<int[]> objects) {
		while (pos < end) {
			int tagStart = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			int tag = Fonctions.bytesToInt(data, tagStart, pos - tagStart);
			int first = data[pos] & 0xFF;
			int n = first > 0x80 ? first & 0x7F : 0;
			int length = n == 0 ? first : Fonctions.bytesToInt(data, pos + 1, n);
			pos += 1 + n;
			objects.add(new int[] { tag, pos, length, depth });
			if (values) {
				if ((data[tagStart] & 0x20) != 0) {
					parse(data, pos, pos + length, depth + 1, true, objects);
				}
				pos += length;
			}
		}
		return objects;
	}

	/** La valeur du premier objet de ce tag, cherché aussi dans les objets construits ; null sinon. */
	public static byte[] getValue(byte[] data, int tag) {
		for (int[] o : parse(data, 0, data.length, 0, true, new ArrayList<>())) {
			if (o[0] == tag) {
				return Arrays.copyOfRange(data, o[1], o[1] + o[2]);
			}
		}
		return null;
	}

	public static List<TagAndLength> parseTagAndLength(byte[] dol) {
		List<TagAndLength> list = new ArrayList<>();
		for (int[] o : parse(dol, 0, dol.length, 0, false, new ArrayList<>())) {
			list.add(new TagAndLength(o[0], o[2]));
		}
		return list;
	}

	/** L'arbre des objets de la réponse, une ligne par objet, puis son mot d'état. */
	public static String prettyPrintAPDUResponse(byte[] response) {
		StringBuilder text = new StringBuilder("\n");
		for (int[] o : parse(response, 0, response.length - 2, 0, true, new ArrayList<>())) {
			text.append("  ".repeat(o[3])).append(String.format("%02X ", o[0]))
					.append(Fonctions.prettyHexify(Arrays.copyOfRange(response, o[1], o[1] + o[2]))).append('\n');
		}
		return text.append("SW ").append(Fonctions.hexify(Arrays.copyOfRange(response, response.length - 2, response.length))).toString();
	}
}
