package transpo.system.jsmartcard;

/** La lecture d'une carte par un lecteur. */
public abstract class CardAcquisition {

	protected CardCommunicator communicator;

	public abstract int launchCardReading();

	public abstract String readCardProcess(String fileName);

	public abstract void waitForWithdraw();

	/** La dernière réponse de la carte, mot d'état compris. */
	public byte[] getBuffer() {
		return communicator.getLastResponse();
	}
}
