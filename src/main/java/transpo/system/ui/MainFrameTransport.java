package transpo.system.ui;

import javax.swing.JFrame;

/** La fenêtre principale ; la fermer termine le programme. */
public class MainFrameTransport extends JFrame {

	private static MainFrameTransport instance = null;
	/** Nombre de transferts en cours. */
	public static int copying = 0;

	public static MainFrameTransport getInstance() {
		if (instance == null) {
			instance = new MainFrameTransport();
		}
		return instance;
	}

	private MainFrameTransport() {
		super("Transport");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(400, 200);
	}
}
