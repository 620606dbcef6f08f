/*
 * Drives a smart card through a CardCommunicator in two ways: an EMV-style exploration that only
 * logs what the card returns, and a download that copies a list of elementary files into one
 * output file. launchCardReading selects the payment environment and the application, then reads
 * every record named by the card's AFL and logs each response. readCardProcess walks the
 * DriverCardProperty download list in order, switching DF when an entry needs a different one,
 * reading each file in 255-byte chunks and appending a header plus data, and a header plus
 * signature for signed files. Both paths share the communicator and read results back through
 * getLastResponse or getBuffer right after each command.
 */
package transpo.system.jsmartcard;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import transpo.system.TimsLogger;
import transpo.system.jsmartcard.emv.EmvTags;
import transpo.system.jsmartcard.emv.TagAndLength;
import transpo.system.jsmartcard.emv.utils.TlvUtil;
import transpo.system.ui.MainFrameTransport;
import transpo.system.ui.resources.Fmresources;
import transpo.system.ui.resources.i18n.LanguageTranslator;
import transpo.system.ui.views.ProgressBar;
import transpo.system.util.Fonctions;

public class CBCardAcquisition extends CardAcquisition {

	/**
	 * Lazily created shared instance; getInstance builds it with a null communicator, so the
	 * constructor falls back to a CCIDReader.
	 */
	private static CBCardAcquisition instance = null;
	/**
	 * Supplies the download list and stores the record counts parsed from file 0501, which
	 * therefore persist across downloads on the same object.
	 */
	DriverCardProperty cardStructure = new DriverCardProperty();
	public Fmresources res = new Fmresources();

	public static CBCardAcquisition getInstance() {
		if (instance == null) {
			instance = new CBCardAcquisition(null);
		}
		return instance;
	}

	public CBCardAcquisition(CardCommunicator communicator) {
		// A null argument is replaced by a new CCIDReader, so communicator is never null after
		// construction.
		this.communicator = communicator != null ? communicator : new CCIDReader();
		
	}


	@Override
	public int launchCardReading() {
		if (communicator != null && communicator.connect()) {
			if (!communicator.reset()) {
				TimsLogger.warn("#DriverCardAcquisition# Erreur while sending ATR");
				return -1;
			}
			TimsLogger.info("#DCA.initSession# Contact OK ...\n");
			String command;

			try {
				// SELECT by name of the payment environment; the AID is then pulled from the
				// response's AID_CARD tag.
				command = "00A404000E"+Fonctions.hexify("2PAY.SYS.DDF01".getBytes())+"00";
				TimsLogger.info("#DCA.launchCardReading# send "+command+" ...\n");
				communicator.transmit(command);
				TimsLogger.debug("PPSE response : "+TlvUtil.prettyPrintAPDUResponse(communicator.getLastResponse()));				
				String aid=Fonctions.hexify(TlvUtil.getValue(communicator.getLastResponse(), EmvTags.AID_CARD));
				TimsLogger.debug("AID is : "+aid);
				// The SELECT length byte is fixed at 07, so the command matches the AID only when
				// it is seven bytes long.
				command=("00 A4 04 00 07 "+aid+" 02").replace(" ", "");
				communicator.transmit(command);
				TimsLogger.debug(command+" response : "+TlvUtil.prettyPrintAPDUResponse(communicator.getLastResponse()));
				String logEntry=Fonctions.hexify(TlvUtil.getValue(communicator.getLastResponse(), EmvTags.LOG_ENTRY)); 
				// GET DATA for tag 9F4F; its LOG_FORMAT value is split into tag/length pairs,
				// which are only counted in the log.
				communicator.transmit("80CA9F4F00");
				TimsLogger.debug("80CA9F4F00 returns "+Fonctions.prettyHexify(communicator.getLastResponse()));
				List<TagAndLength> tags=TlvUtil.parseTagAndLength(TlvUtil.getValue(communicator.getClearedLastResponse(), EmvTags.LOG_FORMAT));
				TimsLogger.debug("logFormat returns "+tags.size()+" tags");
				// GET PROCESSING OPTIONS with an empty PDOL template (83 00); the AFL is taken
				// from its response.
				communicator.transmit("80 A8 00 00 02 83 00 00".replace(" ", ""));
				TimsLogger.debug("80 A8 00 00 02 83 00 00 response : "+TlvUtil.prettyPrintAPDUResponse(communicator.getLastResponse()));
				String afls=Fonctions.hexify(TlvUtil.getValue(communicator.getLastResponse(), EmvTags.APPLICATION_FILE_LOCATOR)); 
			
				TimsLogger.debug("AFLs are "+afls+" log entry "+logEntry);
				List<AFL> l=new ArrayList<AFL>();
				// Each AFL entry is four bytes, eight hex characters; a trailing fragment shorter
				// than eight is dropped.
				while (afls.length()>=8){
					l.add(new AFL(afls.substring(0,8)));
					afls=afls.substring(8);
				}
				for (AFL afl:l){
					TimsLogger.debug("extract sfi "+afl.getSfi());
					for (int i=afl.getFirstRecord() ; i<=afl.getLastRecord();i++){
						String p1=Integer.toHexString(i);
						if (p1.length()<2) p1="0"+p1;
						// READ RECORD P2 puts the SFI in the top five bits and 4 in the low three;
						// for SFI 1 this gives 0x0C, and record 2 gives the command 00B2020C00.
						String p2=Integer.toHexString((afl.getSfi()<<3)|4);
						if (p2.length()<2) p2="0"+p2;
						command="00B2"+p1+p2+"00";
						communicator.transmit(command);
						TimsLogger.debug(command+" returns "+Fonctions.prettyHexify(communicator.getLastResponse()));
						TimsLogger.debug(TlvUtil.prettyPrintAPDUResponse(communicator.getLastResponse()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 2;
		}else{
			TimsLogger.warn("#DriverCardAcquisition# Erreur init communicator : "+(communicator==null));
			return -1;
		}        
	}
	/**
	 * Decodes one four-byte AFL entry; for "08010200" the SFI is 0x08>>3 = 1, records run from 1
	 * to 2 and authentication is false because the last byte is not 1.
	 */
	public class AFL{
		
		private int sfi=0;
		private int firstRecord=0;
		private int lastRecord=0;
		private boolean authentication=false;

		public AFL(String hexValue) {
			sfi=Integer.parseInt(hexValue.substring(0,2),16)>>3;
			TimsLogger.debug(hexValue.substring(0,2)+" => "+sfi);
			firstRecord=Integer.parseInt(hexValue.substring(2,4),16);
			lastRecord=Integer.parseInt(hexValue.substring(4,6),16);
			authentication=Integer.parseInt(hexValue.substring(6,8),16)==1;
			TimsLogger.debug(hexValue.substring(0,2)+" => "+sfi+" first/last ="+firstRecord+" "+lastRecord);
		}

		public int getSfi() {
			return sfi;
		}

		public void setSfi(int sfi) {
			this.sfi = sfi;
		}

		public int getFirstRecord() {
			return firstRecord;
		}

		public void setFirstRecord(int firstRecord) {
			this.firstRecord = firstRecord;
		}

		public int getLastRecord() {
			return lastRecord;
		}

		public void setLastRecord(int lastRecord) {
			this.lastRecord = lastRecord;
		}

		public boolean isAuthentication() {
			return authentication;
		}

		public void setAuthentication(boolean authentication) {
			this.authentication = authentication;
		}
		
	}


	@Override
	public String readCardProcess(String fileName) {
		
		int file_downloaded = 0;
		// DF currently selected on the card; 0 means none, so the first entry of type 1 or 2
		// forces a selection.
		int dfTachoType = 0;
		FileOutputStream writer;
		String code = null;
		
		try {
			writer = new FileOutputStream(fileName);
			final ProgressBar av=new ProgressBar(MainFrameTransport.getInstance(), LanguageTranslator.getString("card.reading"));
			av.getBar().setMinimum(0);
			av.getBar().setMaximum(100);

			for (ElementaryFile ef : cardStructure.getDownloadList()) {
				// shouldDownload is judged against the DF selected so far, not the entry's own
				// type.
				if (!ef.shouldDownload(dfTachoType)){
					TimsLogger.debug("#DCA.readCardProcess# skipping "+ef.getFileID()+" ("+ef.getDfTachoType()+") for generation "+dfTachoType+" download");
					continue;
				}
				file_downloaded++;

				TimsLogger.debug("#DCA.readCardProcess# reading "+ef.getFileID()+"...");		
				
				// The divisor counts skipped entries too; the third downloaded file of a 20-entry
				// list shows 15 percent.
				int percent=(file_downloaded*100) / (cardStructure.getDownloadList().size());
				av.getBar().setValue(percent);
				
				// By the end of this block dfTachoType equals the entry's DF type, or the entry
				// has been skipped.
				if (ef.getDfTachoType() != dfTachoType) {
					if (ef.getDfTachoType() == 1) {
						if (!(code = communicator.selectFile("FF544143484F"))
								.equals("9000")) {
							TimsLogger
							.warn(code
									+ " : DF TACHOGRAPH : Error for selecting the file... \n");
							continue;
						}
						TimsLogger.warn(code
								+ " : DF TACHOGRAPH : selected \n");
						dfTachoType = 1;
					} else if (ef.getDfTachoType() == 2) {
						if (!(code = communicator.selectFile("FF534D524454")).equals("9000")) {
							// A card refusing this DF is treated as first generation and the entry
							// is skipped rather than failing the download.
							TimsLogger.info(code+" : DF TACHOGRAPH 2 non sélectionnable, c'est une version 1... \n");
							continue;
						}
						TimsLogger
						.warn(code
								+ " : DF TACHOGRAPH G2 : selected \n");
						dfTachoType = 2;
					} else {
						TimsLogger
						.warn(" wrong DF TACHOGRAPH "
								+ ef.getDfTachoType());
						continue;
					}
				}

				// A file-selection failure aborts the whole download and deletes the partial
				// output file.
				if (!(code = communicator.selectFile(ef.getFileID())).equals("9000")) {
					TimsLogger.debug("selectFile returns "+code);
					writer.close();
					new File(fileName).delete();
					av.dispose();
					return code;
				}
				av.getBar().setString(LanguageTranslator.getString("card.transfer.state", ef.getFileName(), String.valueOf(percent)));

				if (dfTachoType == 2 && ef.isDFG2Certificate()) {
					TimsLogger.debug("#DCA.RCP# Certificate workaround");
					// Probe the certificate size: the first read length refused with 6700 gives the real size
					for (int x = 204; x < 341; x++) {
						int y;
						if (x >= 256) {
							y = 255;
						} else {
							y = 0;
						}
						String p1 = Integer.toHexString(y >> 8);
						String p2 = Integer.toHexString(y & 0xFF);
						String le = Integer.toHexString(Math.min(x - y, 255));
						if (p1.length() == 1) {
							p1 = "0" + p1;
						}
						if (p2.length() == 1) {
							p2 = "0" + p2;
						}
						if (le.length() == 1) {
							le = "0" + le;
						}
						code = communicator.readBinary(p1, p2, le);
						if (code.equals("6700")) {
							TimsLogger
							.debug("#DCA.RCP# Certificate "
									+ ef.getFileID()
									+ "'s size is "
									+ (x - 1));
							// The file size is replaced only when a 6700 arrives; otherwise the
							// size from the download list is kept.
							ef.setSize(x - 1);
							break;
						}
					}
				}
				
				// The header is written before the data, so its size field comes from the possibly
				// probed size.
				writer.getChannel().write(getHeader(ef));
				TimsLogger.verbose(ef.getFileID() + ":" + ef.getFileName() + " => " + ef.getSize() + "octets à récupérer");
				int readedByte=0;

				// Offset high byte goes in P1 and low byte in P2; a 600-byte file is read at 0 and
				// 255 with Le FF, then at 510 (P1 01, P2 FE) with Le 5A.
				while (readedByte < ef.getSize()) { 
					String p1 = Integer.toHexString(readedByte >> 8);
					String p2 = Integer.toHexString(readedByte & 0xFF);
					String le = Integer.toHexString(Math.min(ef.getSize() - readedByte, 255));
					if (p1.length() == 1) {
						p1 = "0" + p1;
					}
					if (p2.length() == 1) {
						p2 = "0" + p2;
					}
					if (le.length() == 1) {
						le = "0" + le;
					}

					percent=(readedByte*100) / (ef.getSize());
					av.getBar().setString(LanguageTranslator.getString("card.transfer.state", ef.getFileName(), String.valueOf(percent)));
					if (!(code = communicator.readBinary(p1, p2, le)).equals("9000")) {
						TimsLogger.debug("readBinary returns "+code+" for "+p1+","+p2+","+le);
						writer.close();
						new File(fileName).delete();
						av.dispose();
						return code;
					}
					TimsLogger.verbose(ef.getFileID() + ":" + ef.getFileName()
							+ " ("+p1+","+p2+","+le+")"
							+ " => "
							+ Fonctions.prettyHexify(getBuffer()));
					// The final two bytes of each response buffer are left out of the file.
					writer.write(getBuffer(), 0, getBuffer().length - 2);
					readedByte+=255;
				}

				// Counts are taken from the last chunk read, which for a file read in one chunk is
				// the whole file; offsets 3 and 4 are one byte, 5 and 7 two bytes, and the place
				// count at 9 is two bytes on DF 2 and one byte otherwise.
				if (ef.getFileID().equals("0501")) {
					int df = ef.getDfTachoType();
					cardStructure.setNumberOfEventsData(df, Fonctions.bytesToInt(getBuffer(), 3, 1));
					cardStructure.setNumberOfFaultsData(df, Fonctions.bytesToInt(getBuffer(), 4, 1));
					cardStructure.setActiviteStructureLength(df, Fonctions.bytesToInt(getBuffer(), 5, 2));
					cardStructure.setNumberOfVehicleRecords(df, Fonctions.bytesToInt(getBuffer(), 7, 2));
					cardStructure.setNumberOfPlaceRecords(df, Fonctions.bytesToInt(getBuffer(), 9, dfTachoType==2?2:1));
					if (df == 2) {
						cardStructure.setNumberOfGNSSRecords(df, Fonctions.bytesToInt(getBuffer(), 11, 2));
						cardStructure.setNumberOfSpecificConditionRecords(df, Fonctions.bytesToInt(getBuffer(), 13, 2));
						cardStructure.setNumberOfVehicleUnitUsedRecords(df, Fonctions.bytesToInt(getBuffer(), 15, 2));
					}

				}
				
				if (ef.isSigned()) {
					// Starting signature length: 64 for DF 2 and 128 for DF 1.
					int signatureLength = dfTachoType==2?64:128;
					if ((code = communicator.performHashOfFile()).equals("9000") && (code = communicator.computeDigitalSignature(signatureLength)).equals("9000")) {
						if (dfTachoType == 2) {
							TimsLogger.debug("#DCA.RCP# Signature workaround "+ code);
							// Grow the signature length until the card refuses it, then use the last accepted one
							while (code.equals("9000")) {
								signatureLength++;
								// Inside this loop the hash result is not checked; only
								// computeDigitalSignature's code ends the loop.
								communicator.performHashOfFile();
								code = communicator.computeDigitalSignature(signatureLength);
								TimsLogger.debug("#DCA.RDP# boucle signature " + signatureLength + " returns " + code+" ("+getBuffer().length+" car in buffer)");
							}
							// The last attempt was refused, so the file is hashed and the signature
							// computed again at the last accepted length to leave it in the buffer.
							signatureLength--;
							if (!(code = communicator.performHashOfFile()).equals("9000") || !(code = communicator.computeDigitalSignature(signatureLength)).equals("9000")) {
								writer.close();
								av.dispose();
								return code;
							}
						}
						TimsLogger.debug(ef.getFileID()
								+ ":"
								+ ef.getFileName()
								+ " sign (length="+ signatureLength + ")" 
								+ " => "
								+ Fonctions.prettyHexify(getBuffer()));
						// The signature block follows the file's data and uses its own header so
						// it can be told apart from the data block.
						writer.getChannel().write(getSignHeader(ef, signatureLength));
						writer.write(getBuffer(), 0, getBuffer().length - 2);
					} else {
						TimsLogger.debug("hashOfFile of computeDigitalSignature returns "+code+" "+fileName);
						writer.close();
						av.dispose();
						return code;
					}
				}
			}
			av.dispose();
			writer.close();
			return "9000";
		} catch (IOException e) {
			System.err.println("Erreur création du fichier : " + e);
			return "0000";
		}	
	}
	
	/**
	 * Five-byte big-endian header: file ID on two bytes, block type 1 (DF 1) or 3 (DF 2), then the
	 * length as 00 and one byte, so 128 is written 00 80 and 64 is written 00 40.
	 */
	private ByteBuffer getSignHeader(ElementaryFile ef, int signatureLength) {
		ByteBuffer buff = ByteBuffer.allocate(5); 
		buff.putShort((short) Integer.parseInt(ef.getFileID(), 16));
		buff.put((byte) (ef.getDfTachoType()==2?3:1));
		buff.put((byte) 0);
		buff.put((byte) signatureLength);
		// flip sets the limit to the five bytes written so the channel write sends exactly them.
		buff.flip();
		return buff;
	}
	
	/**
	 * Five-byte big-endian header: file ID on two bytes, block type 0 (DF 1) or 2 (DF 2), and the
	 * file size on two bytes.
	 */
	private ByteBuffer getHeader(ElementaryFile ef) {
		ByteBuffer buff = ByteBuffer.allocate(5); 
		buff.putShort((short) Integer.parseInt(ef.getFileID(), 16));
		buff.put((byte) (ef.getDfTachoType()==2?2:0));
		
		// The cast keeps only the size's low 16 bits.
		buff.putShort((short) ef.getSize());
		buff.flip();
		return buff;
	}


	/**
	 * Selects file 050E and writes the given value with UPDATE BINARY; failures are only logged
	 * and nothing is returned to the caller.
	 */
	public void WriteFECardDownLoad(String lastCardDownload) {
		String code = null;
		if (!communicator.selectFile("050E").equals("9000")) {
			TimsLogger.warn(" Error for selecting the file 050E...");
			return;
		}

		if (!(code = communicator.updateBinary(lastCardDownload)).equals("9000")) {
			TimsLogger.warn(code + " : Error for Write in the file .... \n");
		}

	}
	/**
	 * Loads an audio file's format and samples at construction; format stays null when loading
	 * fails, which play checks.
	 */
	public class sound {
		private AudioFormat format;
		private byte[] samples;

		public sound(String filename) {
			try {
				final AudioInputStream stream = AudioSystem.getAudioInputStream(new File(filename));
				format = stream.getFormat();
				samples = getSamples(stream);
				stream.close();
			} catch (UnsupportedAudioFileException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public byte[] getSamples() {
			return samples;
		}

		public byte[] getSamples(AudioInputStream stream) {
			// Buffer size is frame count times frame size; readFully fills it completely or
			// throws, and the exception is only printed.
			int length = (int) (stream.getFrameLength() * format.getFrameSize());
			byte[] samples = new byte[length];
			DataInputStream in = new DataInputStream(stream);
			try {
				in.readFully(samples);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return samples;
		}

		/**
		 * Streams from the given source, not from the loaded samples; the loaded format only
		 * configures the output line.
		 */
		public void play(InputStream source) {
			// Nothing to play when the sound file could not be read.
			if (format == null) return;
			// About a tenth of a second of audio per buffer; at 44100 Hz with 4-byte frames this
			// is 4410 × 4 = 17640 bytes.
			int bufferSize = format.getFrameSize() * Math.round(format.getSampleRate() / 10);
			final byte[] buffer = new byte[bufferSize];
			SourceDataLine line;
			try {
				final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
				line = (SourceDataLine) AudioSystem.getLine(info);
				line.open(format, bufferSize);
			} catch (LineUnavailableException e) {
				e.printStackTrace();
				return;
			}

			line.start();
			int numBytesRead = 0;
			try {
				while (numBytesRead != -1) {
					numBytesRead = source.read(buffer, 0, buffer.length);
					if (numBytesRead != -1) {
						line.write(buffer, 0, numBytesRead);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// drain waits until queued audio has played, so close does not cut off the end.
			line.drain();
			line.close();
		}
	}

	@Override
	public void waitForWithdraw() {
		// Delegates directly to the communicator, which must already be set.
		communicator.waitForWithdraw();
	}
}
