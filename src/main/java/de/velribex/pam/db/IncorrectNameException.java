/*
 * Checked exception with the four standard constructor forms, all package-private, so only classes
 * in this package create it.
 */
package de.velribex.pam.db;

public class IncorrectNameException extends Exception {
	private static final long serialVersionUID = 266817L;

	IncorrectNameException() {
		super();
	}

	IncorrectNameException(String message, Throwable cause) {
		super(message, cause);
	}

	IncorrectNameException(String message) {
		super(message);
	}

	IncorrectNameException(Throwable cause) {
		super(cause);
	}
}
