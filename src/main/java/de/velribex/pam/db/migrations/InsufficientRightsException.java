package de.velribex.pam.db.migrations;

/**
 * Thrown when a migration step fails with a "no permission" SQL error; the transaction is rolled
 * back first.
 */
public class InsufficientRightsException extends MigrationException {

	private static final long serialVersionUID = 4902686802929586572L;
	
	InsufficientRightsException() { super(); }
	InsufficientRightsException(String message, Throwable cause) { super(message, cause); }
	InsufficientRightsException(String msg) { super(msg); }
	InsufficientRightsException(Throwable cause) { super(cause); }

}
