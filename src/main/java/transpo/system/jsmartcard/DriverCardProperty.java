/*
 * Holds one mutable list of EF descriptors, master file first, then the Tachograph DF, then
 * Tachograph_G2; the setters find an entry by generation and identifier and overwrite its size
 * from a record count, so the same instance must be used both for setting sizes and for
 * downloading.
 */
package transpo.system.jsmartcard;

import java.util.List;

/**
 * Les EF de la carte conducteur à télécharger, dans l'ordre ; la taille des EF à enregistrements
 * est fixée d'après l'EF Application_Identification de leur génération.
 */
public class DriverCardProperty {

	/**
	 * Entries with size 0 wait for a setter; positions matter, as the tests read index 7 as the
	 * first Events_Data and 21 as the second.
	 */
	private final List<ElementaryFile> downloadList = List.of(
			new ElementaryFile(0, "0002", "ICC", 25, false),
			new ElementaryFile(0, "0005", "IC", 8, false),
			new ElementaryFile(1, "C100", "Card_Certificate", 194, false),
			new ElementaryFile(1, "C108", "CA_Certificate", 194, false),
			new ElementaryFile(1, "0501", "Application_Identification", 10, true),
			new ElementaryFile(1, "0520", "Identification", 143, true),
			new ElementaryFile(1, "0521", "Driving_Licence_Info", 53, true),
			new ElementaryFile(1, "0502", "Events_Data", 0, true),
			new ElementaryFile(1, "0503", "Faults_Data", 0, true),
			new ElementaryFile(1, "0504", "Driver_Activity_Data", 0, true),
			new ElementaryFile(1, "0505", "Vehicles_Used", 0, true),
			new ElementaryFile(1, "0506", "Places", 0, true),
			new ElementaryFile(1, "0507", "Current_Usage", 19, true),
			new ElementaryFile(1, "0508", "Control_Activity_Data", 46, true),
			new ElementaryFile(1, "0522", "Specific_Conditions", 280, true),
			new ElementaryFile(2, "0501", "Application_Identification", 17, true),
			new ElementaryFile(2, "C101", "CardSignCertificate", 341, false),
			new ElementaryFile(2, "C108", "CA_Certificate", 341, false),
			new ElementaryFile(2, "C109", "Link_Certificate", 341, false),
			new ElementaryFile(2, "0520", "Identification", 143, true),
			new ElementaryFile(2, "0521", "Driving_Licence_Info", 53, true),
			new ElementaryFile(2, "0502", "Events_Data", 0, true),
			new ElementaryFile(2, "0503", "Faults_Data", 0, true),
			new ElementaryFile(2, "0504", "Driver_Activity_Data", 0, true),
			new ElementaryFile(2, "0505", "Vehicles_Used", 0, true),
			new ElementaryFile(2, "0506", "Places", 0, true),
			new ElementaryFile(2, "0507", "Current_Usage", 19, true),
			new ElementaryFile(2, "0508", "Control_Activity_Data", 46, true),
			new ElementaryFile(2, "0522", "Specific_Conditions", 0, true),
			new ElementaryFile(2, "0523", "VehicleUnits_Used", 0, true),
			new ElementaryFile(2, "0524", "GNSS_Places", 0, true));

	public List<ElementaryFile> getDownloadList() {
		return downloadList;
	}

	/**
	 * Linear search on both keys, since 0501, C108 and others appear under two DFs; returns null
	 * when no entry matches.
	 */
	private ElementaryFile get(int df, String fileID) {
		for (ElementaryFile ef : downloadList) {
			if (ef.getDfTachoType() == df && ef.getFileID().equals(fileID)) {
				return ef;
			}
		}
		return null;
	}

	/**
	 * Example: df 1 with n 2 gives 6 × 24 × 2 = 288 bytes, df 2 gives 11 × 24 × 2 = 528.
	 */
	public void setNumberOfEventsData(int df, int n) {
		get(df, "0502").setSize((df == 2 ? 11 : 6) * 24 * n);
	}

	public void setNumberOfFaultsData(int df, int n) {
		get(df, "0503").setSize(2 * 24 * n);
	}

	/**
	 * n is added to 4 directly, with no per-record factor.
	 */
	public void setActiviteStructureLength(int df, int n) {
		get(df, "0504").setSize(4 + n);
	}

	public void setNumberOfVehicleRecords(int df, int n) {
		get(df, "0505").setSize(2 + (df == 2 ? 48 : 31) * n);
	}

	/**
	 * df 1 with n 2 gives 1 + 10 × 2 = 21, df 2 gives 2 + 21 × 2 = 44.
	 */
	public void setNumberOfPlaceRecords(int df, int n) {
		get(df, "0506").setSize(df == 2 ? 2 + 21 * n : 1 + 10 * n);
	}

	/**
	 * Only df 2 lists 0524, so any other df makes get return null and setSize throw a
	 * NullPointerException; the same holds for 0523 below.
	 */
	public void setNumberOfGNSSRecords(int df, int n) {
		get(df, "0524").setSize(2 + 18 * n);
	}

	public void setNumberOfSpecificConditionRecords(int df, int n) {
		get(df, "0522").setSize(2 + 5 * n);
	}

	public void setNumberOfVehicleUnitUsedRecords(int df, int n) {
		get(df, "0523").setSize(2 + 10 * n);
	}
}
