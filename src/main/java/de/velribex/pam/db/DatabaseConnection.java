/*
 * Wraps an open JDBC connection whose saved schema version the running program can use. It holds
 * that connection together with one statement, the database info, the version and the material
 * attributes belonging to it, and hands searches to a SearchableFirebirdDatabase.
 */
package de.velribex.pam.db;

import de.velribex.pam.PAMException;
import de.velribex.pam.db.migrations.DatabaseSchemata;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A database connection and interfaces for operating with it.
 * This class maintains an open firebird connection to a database
 *
 */
public class DatabaseConnection implements SearchableDatabase, AutoCloseable {
	final Connection con;
	final Statement stmt;
	final DatabaseInfo info;
	public final DatabaseVersion version;
	public final MaterialAttributes materialattributes;
	private final SearchableFirebirdDatabase searchHandler;

	/**
	 * Thrown only by create, with the rejected version's text as its message.
	 */
	public static class UnsupportedDatabaseVersionException extends PAMException {

		private static final long serialVersionUID = 3806605532195074439L;

		/**
		 *
		 * @param currentVersion
		 *            an unsupported database version
		 */
		private UnsupportedDatabaseVersionException(DatabaseVersion currentVersion) {
			super(currentVersion.toString());
		}

	}

	/**
	 * Checks the saved version against DatabaseSchemata.LATEST_VERSION before creating any
	 * statement; on rejection the connection is not closed here and stays with the caller.
	 */
	static DatabaseConnection create(Connection con, DatabaseInfo info) throws SQLException, UnsupportedDatabaseVersionException {
		DatabaseVersion currentVersion = DatabaseVersion.loadSavedVersion(con);

		if (currentVersion.canBeUsedByPamVersion(DatabaseSchemata.LATEST_VERSION)) {
			Statement stmt = con.createStatement();
			// The attribute set is chosen by the database's own version, not the latest one, so an
			// older but usable schema gets its matching attributes.
			MaterialAttributes materialattributes = DatabaseSchemata.getAttributes(currentVersion);
			return new DatabaseConnection(con, stmt, info, currentVersion, materialattributes);
		} else {
			throw new UnsupportedDatabaseVersionException(currentVersion);
		}
	}

	private DatabaseConnection(Connection con, Statement stmt, DatabaseInfo info, DatabaseVersion version, MaterialAttributes materialattributes) {
		this.con = con;
		this.stmt = stmt;
		this.info = info;
		this.version = version;
		this.materialattributes = materialattributes;
		this.searchHandler = new SearchableFirebirdDatabase();
	}


	@Override
	public void close() throws SQLException {
		this.con.close();
		this.stmt.close();
	}

	@Override
	public Material[] search(Query query) throws SQLException {
		return searchHandler.search(query);
	}

	public DatabaseInfo getDatabaseInfo() {
		return info;
	}

}
