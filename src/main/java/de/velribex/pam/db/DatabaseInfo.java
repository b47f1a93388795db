/*
 * Immutable bundle of one database's connection details and credentials.
 */
package de.velribex.pam.db;

public record DatabaseInfo(String name, String server, String url, String username, String password) {
	
}
