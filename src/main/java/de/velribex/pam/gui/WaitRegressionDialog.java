/*
 * A small non-modal dialog that shows a translated wait message, centred over the given frame, and
 * is taken down by calling close(). It also holds a boolean close flag that callers can set and
 * read; nothing in this class reads that flag itself.
 */
package de.velribex.pam.gui;

import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class WaitRegressionDialog extends JDialog {

	private static final Logger LOGGER = Utils.getLogger(WaitRegressionDialog.class);

	private final static long serialVersionUID = 12346478L;

	private final JPanel panel2 = new JPanel();

	private final BorderLayout borderLayout2 = new BorderLayout();
	private final JPanel mainPanel = new JPanel();

	private final GridBagLayout gridBagLayout1 = new GridBagLayout();

	private final JLabel regLabel = new JLabel();

	// close abfrage von entwicklerSeite
	private boolean close = true;

	// java.awt.Frame typ für alle frame_typen
	// bei Aufruf true = modal
	private WaitRegressionDialog(final Frame frame,
			final String title, final boolean modal) {

		// Always non-modal when reached through the public constructor, so showing it does not
		// block the caller.
		super(frame, title, modal);
		try {
			jbInit();

			setIconImage(PamIcons.PAM_LOGO);

			// Sizes the dialog before it is positioned, so centring below uses the final size.
			pack();

		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}

		// Runs even when building the content failed, so the dialog is still placed relative to
		// the frame.
		setLocationRelativeTo(frame);
	}

	public WaitRegressionDialog(final JFrame frame) {
		this(frame, Translation.getDefault().getText("wait"), false);
	}

	private void jbInit() throws Exception {

		panel2.setLayout(borderLayout2);
		panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		// The fixed preferred width of 250 decides the dialog width that pack computes.
		panel2.setMinimumSize(new Dimension(170, 0));
		panel2.setPreferredSize(new Dimension(250, 0));

		mainPanel.setBorder(BorderFactory.createCompoundBorder(
				new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(
						148, 145, 140)),
				BorderFactory.createEmptyBorder(5, 5, 0, 5)));
		mainPanel.setLayout(gridBagLayout1);
		regLabel.setText(Translation.getDefault().getText("wait"));

		this.getContentPane().add(panel2);
		panel2.add(mainPanel, BorderLayout.CENTER);

		// The only component in the grid, so its row index of 2 has no visible effect; empty rows
		// collapse.
		mainPanel.add(
				regLabel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
	}

	public void close() {
		// Hiding before disposing also removes it from the screen; a disposed dialog can still be
		// shown again later.
		this.setVisible(false);
		this.dispose();
	}

	// close abfrage von entwicklerSeite
	public boolean isClose() {
		return close;
	}

	// close abfrage von entwicklerSeite
	public void setClose(boolean close) {
		this.close = close;
	}
}
