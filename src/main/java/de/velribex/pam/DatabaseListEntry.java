/*
 * One database list entry: id, display name, server, and a url that may start with the $localpath$
 * placeholder, which url() expands.
 */
package de.velribex.pam;

import java.util.regex.Pattern;

public record DatabaseListEntry(int id, String name, String server, String encodedUrl) {
	public static int MAX_NAME_LENGTH = 70;
	/**
	 * The name excludes commas and '#', and the id after '#' is optional. Greedy server matching
	 * leaves the url as the text after the last comma.
	 */
	static final Pattern INI_PATTERN = Pattern.compile("^(?<name>[^,#]+)(:?#(?<id>.+))?,(?<server>.+),(?<url>.+)$");

	public String url() {
		return modifyDatabasePathToReal(encodedUrl());
	}

	private static String modifyDatabasePathToReal(String path) {
		String localpathPrefix = "$localpath$";
		if (path.startsWith(localpathPrefix)) {
			// No separator is inserted: "$localpath$db.fdb" becomes the text of DATABASEPATH
			// directly followed by "db.fdb".
			return Config.DATABASEPATH.toString() + path.substring(localpathPrefix.length());
		}
		return path;
	}

	public boolean hasNameAndNotId(String dbName, int id) {
		if (name.equals(dbName) && this.id != id) {
			return true;
		}

		return false;
	}
	public boolean hasEncodedUrlAndServer(String url, String server) {
		if (encodedUrl.equals(url) && this.server.equals(server)) {
			return true;
		}

		return false;
	}
}
