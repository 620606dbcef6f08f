/*
 * Drives one card session: shows the main window, reads the card into the file named by the second
 * argument and, when that gives 9000, writes the current time to the card and uploads the file to
 * the first argument's URL, then waits for the card's removal.
 */
package transpo.system;

import java.io.File;
import java.net.URL;

import transpo.system.jsmartcard.CBCardAcquisition;
import transpo.system.ui.MainFrameTransport;
import transpo.system.util.CopyFileServeur;

/**
 * Démarrage : java transpo.system.Transport URL_DU_SCRIPT FICHIER_DE_TELECHARGEMENT, le niveau de
 * debug par -Ddebug=N.
 */
public class Transport {

	public static PerformanceScanner ps = new PerformanceScanner();
	public static int debug = Integer.getInteger("debug", 0);

	public static void main(String[] args) throws Exception {
		MainFrameTransport.getInstance().setVisible(true);
		CBCardAcquisition acquisition = CBCardAcquisition.getInstance();
		if (acquisition.launchCardReading() == -1) {
			TimsLogger.warn("#Transport.main# Aucune carte n'a pu être lue");
			return;
		}
		String code = acquisition.readCardProcess(args[1]);
		if (code.equals("9000")) {
			// TimeReal : secondes depuis le 1er janvier 1970, sur 4 octets
			acquisition.WriteFECardDownLoad(String.format("%08X", System.currentTimeMillis() / 1000));
			CopyFileServeur copy = new CopyFileServeur(new File(args[1]), null, new URL(args[0]), true);
			copy.start();
			// join keeps main from reaching the withdrawal wait before the upload has ended.
			copy.join();
		} else {
			TimsLogger.warn("#Transport.main# Lecture de la carte : " + code);
		}
		acquisition.waitForWithdraw();
	}
}
