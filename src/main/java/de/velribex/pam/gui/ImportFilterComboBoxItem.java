package de.velribex.pam.gui;

/**
 * A combo box entry for an import filter. DatabaseSelectPanel's renderer shows its display name
 * as the tooltip of the list.
 */
public class ImportFilterComboBoxItem {
	final String displayName;

	public ImportFilterComboBoxItem(String displayName) {
		this.displayName = displayName;
	}
}
