/*
 * Abstract base for the package's migration failures, letting callers catch backup, version,
 * rights and in-use errors together.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.PAMException;

public abstract class MigrationException extends PAMException {

	private static final long serialVersionUID = -7116305967910053962L;
	
	MigrationException() { super(); }
	MigrationException(String message, Throwable cause) { super(message, cause); }
	MigrationException(String msg) { super(msg); }
	MigrationException(Throwable cause) { super(cause); }
	
}
