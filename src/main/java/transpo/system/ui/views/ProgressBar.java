/*
 * Opens a non-modal dialog centred on its owner, holding one progress bar that callers update
 * through getBar.
 */
package transpo.system.ui.views;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/** Petite fenêtre non modale d'avancement, affichée dès sa création. */
public class ProgressBar extends JDialog {

	private final JProgressBar bar = new JProgressBar();

	public ProgressBar(Frame owner, String title) {
		super(owner, title, false);
		// Paints the percentage text on the bar.
		bar.setStringPainted(true);
		add(bar);
		setSize(300, 80);
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	public JProgressBar getBar() {
		return bar;
	}
}
