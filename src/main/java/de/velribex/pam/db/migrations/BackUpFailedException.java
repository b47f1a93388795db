/*
 * Signals that a database backup failed during migration; its constructors are package-private, so
 * only code in this package creates it.
 */
package de.velribex.pam.db.migrations;

public class BackUpFailedException extends MigrationException {

	private static final long serialVersionUID = 1;
	
	BackUpFailedException() { super(); }
	BackUpFailedException(String message, Throwable cause) { super(message, cause); }
	BackUpFailedException(String msg) { super(msg); }
	BackUpFailedException(Throwable cause) { super(cause); }
}
