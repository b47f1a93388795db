package de.velribex.pam.gui;

/**
 * A combo box entry that shows a name and stands for an int id, such as a measurement type.
 */
public class ComboBoxElement {
	private final String name;
	private final int id;

	public ComboBoxElement(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public int getID() {
		return id;
	}

	/** The combo box shows the name. */
	@Override
	public String toString() {
		return name;
	}
}
