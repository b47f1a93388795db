package de.velribex.pam.gui;

/**
 * A combo box entry for an import filter. Its display name is shown in the list and, by
 * DatabaseSelectPanel's renderer, as the tooltip of the list.
 */
public class ImportFilterComboBoxItem {
	final String displayName;

	public ImportFilterComboBoxItem(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
