/*
 * Signals that the database could not be brought back online; it extends Exception directly, so
 * catching MigrationException does not catch it.
 */
package de.velribex.pam.db.migrations;

public class CouldNotOnlineDatabaseException extends Exception {

	public CouldNotOnlineDatabaseException() {}

	public CouldNotOnlineDatabaseException(String message) {
		super(message);
	}

	public CouldNotOnlineDatabaseException(Throwable cause) {
		super(cause);
	}

	public CouldNotOnlineDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
