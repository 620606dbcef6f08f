package transpo.system.jsmartcard.emv;

/** Les tags EMV lus par la lecture des cartes bancaires. */
public class EmvTags {

	public static final int AID_CARD = 0x4F;
	public static final int LOG_ENTRY = 0x9F4D;
	public static final int LOG_FORMAT = 0x9F4F;
	public static final int APPLICATION_FILE_LOCATOR = 0x94;
}
