/*
 * Uploads one file to a server URL as a single multipart/form-data part on its own thread, then
 * reads the server script's reply to judge the result. run builds the body from a random boundary,
 * the part header from getHead and the raw bytes from uploadFileStream, which also advances the
 * byte count that processed turns into a percentage. A last reply line starting with "ok" marks
 * success and may delete the source file, while any other reply shows an error dialog on the Swing
 * thread. Callers start the thread and poll isDone and isSuccess.
 */
package transpo.system.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import transpo.system.PerformanceScanner;
import transpo.system.TimsLogger;
import transpo.system.Transport;
import transpo.system.ui.MainFrameTransport;
import transpo.system.ui.resources.i18n.LanguageTranslator;

/**
 * Envoie un fichier au serveur en POST multipart et vérifie la réponse du script.
 */
public class CopyFileServeur extends Thread {

	private File file;
	/**
	 * Name announced to the server, which may differ from the file's own name.
	 */
	private String finalName;
	private URL uploadURL;
	/**
	 * Fixed at construction; stays zero when there is no file.
	 */
	private long totalFilesLength;
	/**
	 * Only uploadFileStream advances it, so it grows while run is sending.
	 */
	private long uploadedLength;
	private boolean deleteAfterCopy = false;

	/**
	 * done becomes true on every end of run, including exceptions; success only on an "ok" reply.
	 */
	private boolean success = false;
	private boolean done = false;

	public CopyFileServeur(File file,String finalName, URL uploadURL, boolean delete) {
		this.file = file;
		// A null finalName falls back to the file's name, and stays null when the file is null
		// too.
		this.finalName = finalName == null && file != null ? file.getName() : finalName;
		this.uploadURL = uploadURL;
		this.deleteAfterCopy = delete;

		// On peut le déclencher même si rien n'existe
		totalFilesLength = 0;
		if (file != null) {
			totalFilesLength += this.file.length();
		}

	}

	/** Renvoie un String de caractères aléatoires.
	 * @return StringBuffer contenant le string généré.
	 */
	private StringBuffer getRandomString() {
		// Longeur des chars générés
		int charcount = 11;
		// StringBuffer contenant le résultat
		StringBuffer sbRan = new StringBuffer(charcount);
		// Char pouvant être générés
		StringBuffer alphaNum = new StringBuffer();
		int num;

		alphaNum.append("1234567890");
		alphaNum.append("abcdefghijklmnopqrstuvwxyz");

		// Générer
		for (int i = 0; i < charcount; i++) {
			num = (int) (Math.random() * (alphaNum.length() - 1));
			sbRan.append(alphaNum.charAt(num));
		}
		return sbRan;
	}

	public int processed() {
		// Integer percentage, for example 512 of 2048 bytes gives 51200 / 2048 = 25; no file gives
		// 0 instead of dividing by zero.
		return totalFilesLength == 0 ? 0 : (int) ((uploadedLength * 100) / totalFilesLength);
	}

	private void uploadFileStream(File f, DataOutputStream dOut) throws FileNotFoundException, IOException {
		byte[] byteBuff = null;
		FileInputStream fis = null;
		try {
			// Envoyer jusqu'à 1K de bytes à le fois
			int numBytes = 0;
			// The loop writes each chunk as read, so the whole file is never held in memory.
			byteBuff = new byte[1024];
			fis = new FileInputStream(f);
			while (-1 != (numBytes = fis.read(byteBuff))) {
				dOut.write(byteBuff, 0, numBytes);
				uploadedLength += numBytes;
			}
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
				TimsLogger.warn(e.getMessage());
				e.printStackTrace();
			} finally {
				byteBuff = null;

			}
		}
	}

	private String getHead() throws UnsupportedEncodingException {
		TimsLogger.debug("#Cfs.getHeader" + Fonctions.hexify(finalName.getBytes()) + " => " + finalName);

		String head1 = "Content-Type: application/octet-stream; charset=utf-8";
		// The name is URL-encoded, so "a b.txt" is sent as "a+b.txt"; the trailing blank line ends
		// the part headers before the file bytes.
		String head2 = "Content-Disposition: form-data; name=\"File\"; filename=\"" + URLEncoder.encode(finalName, "UTF-8") + "\"\r\n\r\n";

		return head1 + "\r\n" + head2;
	}

	@Override public void run() {
		long start = Transport.ps.startAbsoluteTime();
		// Shared count of uploads in progress, locked on the frame class because several uploads
		// may run at once.
		synchronized (MainFrameTransport.class) { MainFrameTransport.copying++; }

		DataOutputStream toServer = null;
		BufferedReader fromServer = null;
		try {
			StringBuffer random = getRandomString();
			URLConnection c = uploadURL.openConnection();

			// A read timeout of zero waits for the reply without limit.
			c.setReadTimeout(0);
			// With no file, nothing is posted and only the reply is read.
			if (file != null) {
				// Set output & using input
				c.setDoOutput(true);
				c.setDoInput(true);
				c.setUseCaches(false);
				// Keep the connection alive
				c.setRequestProperty("Connection", "Keep-Alive");
				// Specify the content type
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + random);

				toServer = new DataOutputStream(c.getOutputStream());
				// Send boundry
				toServer.writeBytes("--" + random + "\r\n");

				// Uploading
				toServer.writeBytes(getHead());
				uploadFileStream(file, toServer);
				// The boundary followed by "--" closes the multipart body.
				toServer.writeBytes("\r\n--" + random + "--\r\n\r\n");
				toServer.flush();
				toServer.close();
			}

			// Lire la réponse du script serveur
			fromServer = new BufferedReader(new InputStreamReader(c.getInputStream()));

			String line;
			// Starts empty, so a reply with no lines counts as a failure.
			String lastLine = "";
			while ((line = fromServer.readLine()) != null) {
				lastLine = line;
				TimsLogger.debug(line + "\n");
			}
			fromServer.close();

			done = true;
			if (lastLine.startsWith("ok")) {
				success = true;
				TimsLogger.debug("#Cfs.run()# Le script PHP à l'adresse " + this.uploadURL + " s'est executé avec succès");
				if (file != null && deleteAfterCopy) {
					// With debug above 1 the source file is kept even after success.
					if (Transport.debug > 1) {
						TimsLogger.debug("#Cfs.run()# On doit supprimer le fichier " + file.getAbsolutePath() + " mais version debug>1, on le laisse");
					} else {
						TimsLogger.debug("#Cfs.run()# delete " + file.getAbsolutePath());
						if (!file.delete()) {
							TimsLogger.warn("#Cfs.run()# delete returns false " + file.getAbsolutePath());
						}
					}
				}
			} else {
				TimsLogger.warn("#Cfs.run()# Le script PHP à l'adresse " + this.uploadURL + " a échoué");
				// Dialogs must be shown on the Swing event thread, not on this upload thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override public void run() {
						JOptionPane.showMessageDialog(
								MainFrameTransport.getInstance(),
								LanguageTranslator.getString("transfer.serverUnreachable"),
								LanguageTranslator
										.getString("message.numberedError", "311"), JOptionPane.ERROR_MESSAGE);
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception ends the upload as done but not successful, and shows no dialog.
			done = true;
		}
		Transport.ps.endAbsoluteTime(PerformanceScanner.PROCESS, "download done", start);
		// Placed after the catch so the counter drops whether the upload succeeded or threw.
		synchronized (MainFrameTransport.class) { MainFrameTransport.copying--; }
		TimsLogger.verbose("CPS.run()", "Fin du transfert.");
	}

	public boolean isDone() {
		return done;
	}

	public boolean isSuccess() {
		return success;
	}

}
