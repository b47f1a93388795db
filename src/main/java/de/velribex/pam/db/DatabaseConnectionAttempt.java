/*
 * Holds a raw connection after it was opened and inspected, along with the schema version and the
 * defects found at that time. A caller can read these, call repair, and run migrations with a
 * MigrationStrategy. It then either turns the connection into a DatabaseConnection with connect or
 * gives it up with close.
 */
package de.velribex.pam.db;

import de.velribex.pam.Translation;
import de.velribex.pam.db.migrations.BackUpFailedException;
import de.velribex.pam.db.migrations.CouldNotOnlineDatabaseException;
import de.velribex.pam.db.migrations.DatabaseInUseException;
import de.velribex.pam.db.migrations.InsufficientRightsException;
import de.velribex.pam.db.migrations.MigrationInfo;
import de.velribex.pam.db.migrations.MigrationState;
import de.velribex.pam.db.migrations.MigrationStrategy;
import de.velribex.pam.db.migrations.UnknownMigrationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Handler;

/**
 * Represents an attempt to establish a {@link DatabaseConnection}
 */
public class DatabaseConnectionAttempt {
	/**
	 * Not final because performMigrations replaces it with the connection returned by the
	 * migration, which connect and close then use.
	 */
	private Connection con;
	private final CreateNewConnection createNewConnection;
	private final DatabaseVersion initialVersion;
	private final List<DatabaseDefect> defects;
	private final DatabaseInfo dbInfo;
	private final boolean isAuthorizedToMigrate;
	
	/**
	 * Callback that opens a fresh raw connection for the given database info; it is handed on to
	 * MigrationState.
	 */
	public interface CreateNewConnection {
		Connection establishRawConnection(DatabaseInfo dbInfo) throws SQLException;
	}
	
	DatabaseConnectionAttempt(Connection con, CreateNewConnection createNewConnection, DatabaseVersion version, List<DatabaseDefect> defects, DatabaseInfo dbInfo, boolean isAuthroizedToMigrate) {
		this.con = con;
		this.createNewConnection = createNewConnection;
		this.initialVersion = version;
		this.defects = defects;
		this.dbInfo = dbInfo;
		this.isAuthorizedToMigrate = isAuthroizedToMigrate;
	}
	
	public DatabaseVersion getInitialVersion() {
		return this.initialVersion;
	}
	
	public List<DatabaseDefect> getDefects() {
		return this.defects;
	}
	
	public boolean isAuthorizedToMigrate() {
		return this.isAuthorizedToMigrate;
	}
	
	/**
	 * Repairs defects in list order; the first SQLException stops the loop and is rethrown as a
	 * CONNECT_DATABASE error, while repairs already done stay in place.
	 */
	public void repair() throws DatabaseErrorException {
		if (this.defects.isEmpty()) {
			return;
		}
		for (DatabaseDefect defect : this.defects) {
			try {
				defect.repair(this.con);
			} catch (SQLException e) {
				throw DatabaseErrorException.from(e, DataAccess.DatabaseOperation.CONNECT_DATABASE);
			}
		}
	}
	
	public void performMigrations(MigrationStrategy strategy, Optional<Handler> handler, Consumer<MigrationInfo> listener, Translation translation) throws InsufficientRightsException, UnknownMigrationException, BackUpFailedException, DatabaseInUseException, CouldNotOnlineDatabaseException {
		// Migration starts from the version read when the attempt was made, not from a fresh read
		// of the database.
		MigrationState ms = new MigrationState(this.con, this.dbInfo, this.createNewConnection, translation);
		con = ms.followStrategy(strategy, initialVersion, handler, listener);
	}
	
	/**
	 * Closes the connection of an attempt that is given up.
	 */
	public void close() {
		DataAccess.closeQuietly(con);
	}

	public DatabaseConnection connect() throws DatabaseErrorException {
		try {
			return DatabaseConnection.create(con, this.dbInfo);
		} catch (SQLException e) {
			throw DatabaseErrorException.from(e, DataAccess.DatabaseOperation.CONNECT_DATABASE);
		} catch (DatabaseConnection.UnsupportedDatabaseVersionException e) {
			// Both failures leave as DatabaseErrorException tagged CONNECT_DATABASE; a version the
			// program cannot use becomes the custom UNSUPPORTED_DATABASE_VERSION error.
			throw DatabaseErrorException.from(DatabaseError.fromCustom(DatabaseError.CustomError.UNSUPPORTED_DATABASE_VERSION, e, DataAccess.DatabaseOperation.CONNECT_DATABASE));
		}
	}
}
