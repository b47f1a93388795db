/*
 * A modal dialog that shows one kappa value in a read-only field with the unit 1/Pa, plus an OK
 * button. The public constructor takes its owner from PAMFrame.pamFrame and a translated title.
 * The private one builds the components in jbInit, fills the field, packs and centres on the
 * owner. OK only disposes the dialog, while closing it through the window frame also sets a flag
 * that isClose reports after the dialog is gone.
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
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class PressureControlledDensityOutput extends JDialog {
	private static final Logger LOGGER = Utils.getLogger(PressureControlledDensityOutput.class);
	private static final long serialVersionUID = -285176174794070268L;
	/**
	 * True only after a close through the window frame or a setClose call; OK leaves it unchanged,
	 * so callers can tell the two exits apart.
	 */
	private boolean close = false;
	private final JPanel panel2 = new JPanel();
	private final BorderLayout borderLayout2 = new BorderLayout();
	private final JPanel buttonPanel = new JPanel();
	private final JButton okButton = new JButton();
	private final JPanel mainPanel = new JPanel();
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();
	private final JLabel unitLabel = new JLabel();
	private final JLabel kappaLabel = new JLabel();
	private final JTextField kappaTextField = new JTextField();

	private PressureControlledDensityOutput(Frame frame, String title, boolean modal, double kappa) {
		super(frame, title, modal);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing from the frame disposes the dialog; isClose can still be read
				// afterwards.
				dispose();
				PressureControlledDensityOutput.this.close = true;
			}
		});

		// Any exception while building is logged as a warning and the dialog is still positioned,
		// so a failure gives a partly built dialog instead of a thrown error.
		try {
			jbInit();
			setIconImage(PamIcons.PAM_LOGO);
			// Double.toString switches to scientific notation for magnitudes below 0.001, so a
			// kappa of 4.5e-10 shows as 4.5E-10.
			kappaTextField.setText(Double.toString(kappa));
			pack();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}

		setLocationRelativeTo(frame);
	}

	public PressureControlledDensityOutput(double kappa) {
		this(PAMFrame.pamFrame, Translation.getDefault().getText("SedlackOutputDialog"), true, kappa);
	}

	private void jbInit() throws Exception {
		this.panel2.setLayout(this.borderLayout2);
		this.okButton.setText(Translation.getDefault().getText("OkButton"));
		this.okButton.addActionListener(this::okButton_actionPerformed);
		this.panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		this.panel2.setMinimumSize(new Dimension(170, 107));
		this.panel2.setPreferredSize(new Dimension(250, 100));
		this.mainPanel
				.setBorder(BorderFactory.createCompoundBorder(
						new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(148, 145, 140)),
						BorderFactory.createEmptyBorder(5, 5, 0, 5)));
		this.mainPanel.setLayout(this.gridBagLayout1);
		this.kappaLabel.setText("Kappa");
		this.unitLabel.setText("1/Pa");
		this.kappaTextField.setColumns(8);
		// The field only displays the value; the dialog reads nothing back from it.
		this.kappaTextField.setEditable(false);
		this.getContentPane().add(this.panel2);
		this.panel2.add(this.buttonPanel, BorderLayout.SOUTH);
		this.buttonPanel.add(this.okButton, null);
		this.panel2.add(this.mainPanel, BorderLayout.CENTER);
		// All three widgets sit on grid row 2. Column 2 is left empty, and the field and the unit
		// label both have weightx 1.0, so extra width is shared between them while the kappa label
		// keeps its size.
		this.mainPanel.add(this.kappaLabel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 5, 5, 0), 0, 0));
		this.mainPanel.add(this.kappaTextField,
				new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));
		this.mainPanel.add(this.unitLabel,
				new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 5, 5, 5), 0, 0));
	}

	private void okButton_actionPerformed(ActionEvent e) {
		// Leaves close as it was, so an OK exit still reads false unless setClose changed it.
		this.dispose();
	}

	public boolean isClose() {
		return this.close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}
}
