package de.velribex.pam.gui;

import de.velribex.pam.PAMException;

/**
 * Small interface giving access to a few actions on dynamic attributes
 */
public interface DynamicAttributeHandler {
	/**
	 * Asks all attribute-Listboxes to display their attribute-list
	 */
	void showAttributes();

	/**
	 * Transports all fields and textfields to their internal attributes
	 *
	 * @throws PAMException
	 *             in case one of the attributes is out of its limits
	 */
	void getAttributes() throws PAMException;

	/**
	 * Checks whether the attribute-selection of the user has been changed
	 *
	 * @return false if the selection changed, true if not
	 * @throws PAMException
	 *             in case one of the attributes is out of its limits
	 */
	boolean noChanges() throws PAMException;
}
