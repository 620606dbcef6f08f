package transpo.system.jsmartcard.emv;

/** Un tag et sa longueur, comme les donne une liste d'objets (DOL). */
public class TagAndLength {

	public final int tag;
	public final int length;

	public TagAndLength(int tag, int length) {
		this.tag = tag;
		this.length = length;
	}
}
