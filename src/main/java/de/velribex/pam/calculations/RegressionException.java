/*
 * Checked error raised by regression code; it carries only a message.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;

public class RegressionException extends PAMException {
	private static final long serialVersionUID = 8912568694827276671L;

	public RegressionException(String msg) {
		super(msg);
	}
}
