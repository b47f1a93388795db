/*
 * Checked exception with an optional detail message.
 */
package de.velribex.pam.model;

public class MaterialErrorException extends Exception {

	public MaterialErrorException() {
		super();
	}
	
	public MaterialErrorException(String string) {
		super(string);
	}
}
