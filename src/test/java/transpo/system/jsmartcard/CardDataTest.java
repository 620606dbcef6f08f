/*
 * Unit checks with no card: TLV and DOL parsing, the per-generation size formulas of
 * DriverCardProperty, and the AFL record reader.
 */
package transpo.system.jsmartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import transpo.system.jsmartcard.emv.EmvTags;
import transpo.system.jsmartcard.emv.TagAndLength;
import transpo.system.jsmartcard.emv.utils.TlvUtil;
import transpo.system.util.Fonctions;

class CardDataTest {

	@Test
	void tlvFindsNestedValuesAndReadsDataObjectLists() {
		byte[] ppse = HexFormat.of().parseHex("6F20840E325041592E5359532E4444463031A50EBF0C0B61094F07A00000004210109000");
		// The 4F object lies under several constructed objects, so this passes only because parse
		// descends into constructed values.
		assertEquals("A0000000421010", Fonctions.hexify(TlvUtil.getValue(ppse, EmvTags.AID_CARD)));
		assertNull(TlvUtil.getValue(ppse, EmvTags.LOG_ENTRY));
		// 9F has its low five bits set, so the tag takes the next byte too, giving 9F21 with
		// length 03.
		List<TagAndLength> dol = TlvUtil.parseTagAndLength(HexFormat.of().parseHex("9A039F21035F2A02"));
		assertEquals(3, dol.size());
		assertEquals(0x9F21, dol.get(1).tag);
		assertEquals(3, dol.get(1).length);
		assertEquals(0x5F2A, dol.get(2).tag);
		assertEquals(2, dol.get(2).length);
	}

	@Test
	void driverCardSizesFollowEachGeneration() {
		DriverCardProperty card = new DriverCardProperty();
		for (int df = 1; df <= 2; df++) {
			card.setNumberOfEventsData(df, 2);
			card.setNumberOfVehicleRecords(df, 2);
			card.setNumberOfPlaceRecords(df, 2);
		}
		card.setNumberOfSpecificConditionRecords(2, 2);
		// 31 is the full download list; indices 7, 10 and 11 are G1 Events, Vehicles and Places,
		// and 21, 24 and 25 their G2 counterparts.
		int[] sizes = new int[31];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = card.getDownloadList().get(i).getSize();
		}
		assertEquals(6 * 24 * 2, sizes[7]);
		assertEquals(2 + 31 * 2, sizes[10]);
		assertEquals(1 + 10 * 2, sizes[11]);
		// Only df 2 got a Specific_Conditions count, so the G1 entry keeps its preset 280.
		assertEquals(280, sizes[14]);
		assertEquals(11 * 24 * 2, sizes[21]);
		assertEquals(2 + 48 * 2, sizes[24]);
		assertEquals(2 + 21 * 2, sizes[25]);
		assertEquals(2 + 5 * 2, sizes[28]);
	}

	@Test
	void aflGivesTheSfiAndItsRecords() {
		CBCardAcquisition.AFL afl = CBCardAcquisition.getInstance().new AFL("18010300");
		assertEquals(3, afl.getSfi());
		assertEquals(1, afl.getFirstRecord());
		assertEquals(3, afl.getLastRecord());
		assertFalse(afl.isAuthentication());
	}
}
