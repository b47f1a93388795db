package de.velribex.pam.gui;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MissingDataException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Locks the three fibre property fields to fixed values while the selected fibre type's value is
 * 600, and restores the user's texts when another type is chosen.
 */
class FaserabbauTypAuswahlChangedListener implements ActionListener {
	private final JComboBox<?> comboFaserTypAuswahl;
	private final JTextField textFaserdichte;
	private final JTextField textEModul;
	private final JTextField textBruchdehnung;

	private String textContentFaserdichte;
	private String textContentEModul;
	private String textContentBruchdehnung;

	private final Color backgroundcolor;

	private static final int eGlasIndex = 1;
	private static final int userDefinedIndex = 0;

	public FaserabbauTypAuswahlChangedListener(DynamicDataPanel panel) {
		this.comboFaserTypAuswahl = (JComboBox<?>) panel.getElement("fasertypauswahl"); // TODO Direkter Name der Konfiguration

		this.textFaserdichte = (JTextField) panel.getElement(Attrs.FASERDICHTE);
		this.textEModul = (JTextField) panel.getElement(Attrs.FASEREMODUL);
		this.textBruchdehnung = (JTextField) panel.getElement(Attrs.FASERBRUCHDEHNUNG);
		this.backgroundcolor = panel.getBackground();

		// The initial selection comes from the stored material data. Calling actionPerformed(null)
		// then applies the matching editable state.
		if (isEGlas(panel.mat)) {
			comboFaserTypAuswahl.setSelectedIndex(eGlasIndex);
		} else {
			comboFaserTypAuswahl.setSelectedIndex(userDefinedIndex);
		}
		actionPerformed(null);
	}

	private static boolean isEGlas(Material mat) {
		Objects.requireNonNull(mat);
		try {
			// E-glass default values: density, modulus, elongation at break
			return mat.getDoubleNonNull(Attrs.FASERDICHTE) == 2.57 &&
			mat.getDoubleNonNull(Attrs.FASEREMODUL) == 73000.0 &&
			mat.getDoubleNonNull(Attrs.FASERBRUCHDEHNUNG) == 4.3;
		} catch (MissingDataException e) {
			// missing values mean it is not E-glass
		}
		return false;
	}

	private boolean isEModul() {
		@SuppressWarnings("unchecked")
		final Utils.NamedObject<Integer> item = (Utils.NamedObject<Integer>) comboFaserTypAuswahl.getSelectedItem();
		if (item.value == 600) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event argument is ignored, so the constructor can call this with null.
		final boolean isEModul = isEModul();
		final boolean wasEditable = textFaserdichte.isEditable();

		textEModul.setEditable(!isEModul);
		textFaserdichte.setEditable(!isEModul);
		textBruchdehnung.setEditable(!isEModul);

		if (isEModul) {
			// The user's texts are kept so that they can be put back when another type is
			// selected.
			if (wasEditable) {
				this.textContentFaserdichte = textFaserdichte.getText();
				this.textContentEModul = textEModul.getText();
				this.textContentBruchdehnung = textBruchdehnung.getText();
			}

			textFaserdichte.setText(Formatting
					.formatDouble(2.57));
			// Non-editable fields get the panel background captured at construction.
			textFaserdichte.setBackground(backgroundcolor);
			textEModul.setText(Formatting
					.formatDouble(73000.0));
			textEModul.setBackground(backgroundcolor);
			textBruchdehnung.setText(Formatting
					.formatDouble(4.3));
			textBruchdehnung.setBackground(backgroundcolor);
		} else {
			if (!wasEditable) {
				textFaserdichte.setText(textContentFaserdichte);
				textEModul.setText(textContentEModul);
				textBruchdehnung.setText(textContentBruchdehnung);
			}
			textFaserdichte.setBackground(UIManager.getColor("TextField.background"));
			textEModul.setBackground(UIManager.getColor("TextField.background"));
			textBruchdehnung.setBackground(UIManager.getColor("TextField.background"));
		}
	}

}
