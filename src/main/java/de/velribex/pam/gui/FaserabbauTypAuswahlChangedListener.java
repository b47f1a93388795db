/*
 * Keeps the fibre density, modulus and elongation-at-break fields of a DynamicDataPanel in step
 * with a fibre type combo box. The constructor preselects E-glass when the panel's material holds
 * exactly the E-glass values, then applies that choice at once. Each selection change either locks
 * the fields to the E-glass constants or unlocks them. The density field's editable flag records
 * which mode was last applied and decides whether user texts are saved or restored.
 */
package de.velribex.pam.gui;

import de.velribex.pam.Const;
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
 * Const.FASERTYP_EGLAS (E-glass), and restores the user's texts when another type is chosen.
 */
class FaserabbauTypAuswahlChangedListener implements ActionListener {
	private final JComboBox<?> comboFaserTypAuswahl;
	private final JTextField textFaserdichte;
	private final JTextField textEModul;
	private final JTextField textBruchdehnung;

	/**
	 * User texts saved while the E-glass values are shown; null until the first switch into
	 * E-glass from editable fields.
	 */
	private String textContentFaserdichte;
	private String textContentEModul;
	private String textContentBruchdehnung;

	private final Color backgroundcolor;

	/**
	 * Combo positions used only for the initial preselection; actionPerformed decides by the value
	 * of the selected item.
	 */
	private static final int eGlasIndex = 1;
	private static final int userDefinedIndex = 0;

	public FaserabbauTypAuswahlChangedListener(DynamicDataPanel panel) {
		this.comboFaserTypAuswahl = (JComboBox<?>) panel.getElement("fasertypauswahl"); // TODO Direkter Name der Konfiguration

		this.textFaserdichte = (JTextField) panel.getElement(Attrs.FASERDICHTE);
		this.textEModul = (JTextField) panel.getElement(Attrs.FASEREMODUL);
		this.textBruchdehnung = (JTextField) panel.getElement(Attrs.FASERBRUCHDEHNUNG);
		this.backgroundcolor = panel.getBackground();

		if (isEGlas(panel.mat)) {
			comboFaserTypAuswahl.setSelectedIndex(eGlasIndex);
		} else {
			comboFaserTypAuswahl.setSelectedIndex(userDefinedIndex);
		}
		// The event argument is never read, so null works for applying the initial state.
		actionPerformed(null);
	}

	/**
	 * Compares with exact double equality, so a value that differs in any digit counts as not
	 * E-glass. A null material throws NullPointerException.
	 */
	private static boolean isEGlas(Material mat) {
		Objects.requireNonNull(mat);
		try {
			// E-glass default values: density, modulus, elongation at break
			return mat.getDoubleNonNull(Attrs.FASERDICHTE) == Const.EGLAS_FASERDICHTE &&
			mat.getDoubleNonNull(Attrs.FASEREMODUL) == Const.EGLAS_EMODUL &&
			mat.getDoubleNonNull(Attrs.FASERBRUCHDEHNUNG) == Const.EGLAS_BRUCHDEHNUNG;
		} catch (MissingDataException e) {
			// missing values mean it is not E-glass
		}
		return false;
	}

	/**
	 * Reads the value of the selected NamedObject; with no selection, item is null and the call
	 * throws.
	 */
	private boolean isEGlasSelected() {
		@SuppressWarnings("unchecked")
		final Utils.NamedObject<Integer> item = (Utils.NamedObject<Integer>) comboFaserTypAuswahl.getSelectedItem();
		if (item.value == Const.FASERTYP_EGLAS) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final boolean isEGlasSelected = isEGlasSelected();
		// Editable fields mean the user-defined mode was last applied, so texts are saved only on
		// the switch into E-glass, not when E-glass is chosen again.
		final boolean wasEditable = textFaserdichte.isEditable();

		textEModul.setEditable(!isEGlasSelected);
		textFaserdichte.setEditable(!isEGlasSelected);
		textBruchdehnung.setEditable(!isEGlasSelected);

		if (isEGlasSelected) {
			if (wasEditable) {
				this.textContentFaserdichte = textFaserdichte.getText();
				this.textContentEModul = textEModul.getText();
				this.textContentBruchdehnung = textBruchdehnung.getText();
			}

			textFaserdichte.setText(Formatting
					.formatDouble(Const.EGLAS_FASERDICHTE));
			textFaserdichte.setBackground(backgroundcolor);
			textEModul.setText(Formatting
					.formatDouble(Const.EGLAS_EMODUL));
			textEModul.setBackground(backgroundcolor);
			textBruchdehnung.setText(Formatting
					.formatDouble(Const.EGLAS_BRUCHDEHNUNG));
			textBruchdehnung.setBackground(backgroundcolor);
		} else {
			// Texts are restored only when leaving E-glass mode, so choosing another type that is
			// not E-glass keeps what the user typed.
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
