package de.velribex.pam.model;

import de.velribex.pam.PAMException;

/**
 * 
 * An exception that is thrown when information is needed for a calculation from the user or another external data source, but the data is missing.
 *
 */
public final class MissingDataException extends PAMException {
	public MissingDataException() {}

	/**
	 * msg is passed on unchanged to PAMException.
	 */
	public MissingDataException(String msg) {
		super(msg);
	}
}
