package de.velribex.pam.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;

/**
 * Base of the dialogs that create, copy and delete a database. It is modeless and owned by the
 * PAMFrame, which may be null while no frame exists yet. A subclass sets borderLayout on the
 * dialog and the two grid bag layouts on its main panel and its button panel, and places the
 * components with constraints from makegbc.
 */
public abstract class DatabaseWindow extends JDialog {
	private static final long serialVersionUID = 4719L;

	/** The owning frame, or null. Subclasses update its database list after a change. */
	protected final PAMFrame pamframe;
	protected final BorderLayout borderLayout = new BorderLayout();
	/** Layout of the main panel. */
	protected final GridBagLayout gridBagLayout = new GridBagLayout();
	/** Layout of the button panel. */
	protected final GridBagLayout gridBagLayout2 = new GridBagLayout();

	protected DatabaseWindow(PAMFrame pamframe) {
		super(pamframe);
		this.pamframe = pamframe;
		// Each window is built for one job, so closing it also releases it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Constraints for the cell at column x and row y spanning w columns and h rows. The caller
	 * sets weights and fill.
	 */
	protected GridBagConstraints makegbc(int x, int y, int w, int h) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets = new Insets(1, 1, 1, 1);
		return gbc;
	}
}
