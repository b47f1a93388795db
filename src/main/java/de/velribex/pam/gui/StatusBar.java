/*
 * A status bar that shows, in one row of bevelled labels, the connected database, whether its
 * server is local or networked, the user, the current material and the measurement state. The
 * constructor builds the layout first and then hands the measurement label to the frame's diagram,
 * which keeps that label for its own updates; any failure in these steps is only logged. The
 * public setters each rewrite one label and can be called in any order after construction.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Mixture;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatusBar extends JPanel {

	private static final Logger LOGGER = Utils.getLogger(StatusBar.class);

	private static final long serialVersionUID = 7935711191052551079L;

	private final JLabel dbLabel = new JLabel();
	private final JLabel seLabel = new JLabel();
	private final JLabel userLabel = new JLabel();
	private final JLabel materialLabel = new JLabel();
	private final JPanel spacePanel = new JPanel();

	private final JLabel measureLabel = new JLabel();
	private final GridBagLayout gridBagLayout1 = new GridBagLayout();

	public StatusBar(final PAMFrame pamFrame) {
		try {
			// Runs before the diagram gets the label, so the label already has its border and
			// default text when it is handed over.
			jbInit();
			pamFrame.pamGrphicDiagram.setMeasureLabelPrefix(Translation
					.getDefault().getText("MeasureTT")
					+ ":");
			pamFrame.pamGrphicDiagram.addMeasureLabel(measureLabel);

		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Encountered Exception", ex);
		}
	}

	private void jbInit() throws Exception {
		dbLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		dbLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dbLabel.setText(Translation.getDefault().getText("StatusNetWorkDB"));
		seLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		seLabel.setHorizontalAlignment(SwingConstants.CENTER);
		seLabel.setText(Translation.getDefault().getText("StatusNetWorkDB"));
		userLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		userLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.setLayout(gridBagLayout1);
		materialLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		materialLabel.setHorizontalAlignment(SwingConstants.CENTER);
		materialLabel.setText(Translation.getDefault().getText(
				"StatusMixMixtureName"));
		measureLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		measureLabel.setHorizontalAlignment(SwingConstants.CENTER);
		measureLabel.setText(Translation.getDefault().getText(
				"StatusMeasurement"));

		// All labels share row 0 with zero weight, so each keeps its preferred width plus 5 pixels
		// of internal padding.
		this.add(dbLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 5, 0));
		this.add(seLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 5, 0));
		this.add(userLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 5, 0));
		this.add(materialLabel, new GridBagConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 1, 0, 0), 5, 0));
		// The only component with horizontal weight, in the last column (5); it takes all spare
		// width, so the labels stay packed at the left even though the measurement label in column
		// 4 is added after it.
		this.add(spacePanel, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(measureLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 1, 0, 0), 5, 0));

	}

	public void showDatabase(String databaseName, String databaseServer,
			String databaseUser) {

		dbLabel.setText(Translation.getDefault().getText("Database") + ": "
				+ databaseName);
		
		// Only the exact, case-sensitive string "localhost" counts as local; any other name, such
		// as an IP address, shows the network text, and a null server throws before the user label
		// is updated.
		if(databaseServer.equals("localhost")){
			seLabel.setText(Translation.getDefault().getText("StatusLokalDB"));
		} else {
			seLabel.setText(Translation.getDefault().getText("StatusNetWorkDB"));
		}

		userLabel.setText(Translation.getDefault().getText("Username") + ": "
				+ databaseUser);
	}

	public void setMaterial(Material material) {

		// A null material shows the no-material text instead of a name.
		if (material == null)
			materialLabel.setText(Translation.getDefault().getText(
					"StatusNoMaterial"));
		else {

			String type;
			// Mixture is tested first, so a mixture is labelled as such whatever its type kind;
			// for any other material a kind of, say, 2 yields the filler text followed by the
			// name.
			if (material instanceof Mixture)
				type = Translation.getDefault().getText("Mixture");
			else
				// kind 1 marks a polymer
				type = (material.typeRef.kind == 1) ? Translation
						.getDefault().getText("Polymer")
						: Translation.getDefault().getText("Filler");

			materialLabel.setText(type + " " + material.getName());

		}

	}

	public void setMeasurementActive(boolean isActive) {
		// Greys the label out or back in without changing its text.
		measureLabel.setEnabled(isActive);

	}
}
