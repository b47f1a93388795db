/*
 * Export-specific PAMException whose package-private constructors pass message and cause unchanged
 * to the superclass, so only code in this package can create one.
 */
package de.velribex.pam.export;

import de.velribex.pam.PAMException;

public class ExportException extends PAMException {
	private static final long serialVersionUID = -6104415779830652387L;

	ExportException() {
		super();
	}

	ExportException(String msg) {
		super(msg);		
	}
	
	ExportException(Throwable cause) {
		super(cause);
	}
	
	ExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
