package transpo.system.jsmartcard;

/**
 * Le lecteur de cartes. Les commandes de fichier rendent le mot d'état en quatre chiffres
 * hexadécimaux majuscules ("9000").
 */
public interface CardCommunicator {

	boolean connect();

	boolean reset();

	void transmit(String apduHex);

	/** Les données de la réponse puis SW1 SW2. */
	byte[] getLastResponse();

	/** La réponse sans son mot d'état. */
	byte[] getClearedLastResponse();

	void waitForWithdraw();

	/** Un EF pour un identifiant de quatre chiffres, un DF par son nom sinon. */
	String selectFile(String id);

	String readBinary(String p1, String p2, String le);

	String performHashOfFile();

	String computeDigitalSignature(int length);

	String updateBinary(String dataHex);
}
