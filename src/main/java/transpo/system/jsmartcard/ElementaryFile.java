package transpo.system.jsmartcard;

/** Un EF à télécharger ; dfTachoType : 0 fichier maître, 1 DF Tachograph, 2 DF Tachograph_G2. */
public class ElementaryFile {

	private final int dfTachoType;
	private final String fileID;
	private final String fileName;
	private int size;
	private final boolean signed;

	public ElementaryFile(int dfTachoType, String fileID, String fileName, int size, boolean signed) {
		this.dfTachoType = dfTachoType;
		this.fileID = fileID;
		this.fileName = fileName;
		this.size = size;
		this.signed = signed;
	}

	public String getFileID() {
		return fileID;
	}

	public String getFileName() {
		return fileName;
	}

	public int getDfTachoType() {
		return dfTachoType;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isDFG2Certificate() {
		return dfTachoType == 2 && fileID.startsWith("C1");
	}

	/** La lecture ne revient jamais à un DF antérieur à celui déjà sélectionné. */
	public boolean shouldDownload(int selected) {
		return dfTachoType >= selected;
	}
}
