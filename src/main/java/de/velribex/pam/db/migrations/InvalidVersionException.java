package de.velribex.pam.db.migrations;

/**
 * Thrown when a saved version is negative, has an unexpected major, or was written by an
 * unsupported upgrader.
 */
public class InvalidVersionException extends MigrationException {
	
	private static final long serialVersionUID = 2211106516624782495L;

	InvalidVersionException() { super(); }
	InvalidVersionException(String message, Throwable cause) { super(message, cause); }
	InvalidVersionException(String msg) { super(msg); }
	InvalidVersionException(Throwable cause) { super(cause); }
	
}
