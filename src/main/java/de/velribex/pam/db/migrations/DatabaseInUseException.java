/*
 * Signals that the database could not be taken out of use for migration; its package-private
 * constructors limit creation to this package.
 */
package de.velribex.pam.db.migrations;

public class DatabaseInUseException extends MigrationException {

	private static final long serialVersionUID = 1;
	
	DatabaseInUseException() { super(); }
	DatabaseInUseException(String message, Throwable cause) { super(message, cause); }
	DatabaseInUseException(String msg) { super(msg); }
	DatabaseInUseException(Throwable cause) { super(cause); }
}
