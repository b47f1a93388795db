/*
 * Runs a migration session on the database. The session closes the caller's connection, shuts the
 * database down and reopens a raw connection. It then loops: it reads the stored version, reports
 * it to the listener and asks the strategy for the next action. Each action is a backup, one
 * migration step or a halt. Whatever happens, the connection is closed and the database brought
 * back online; a fresh connection is then returned. The con field is shared state that backUp and
 * followStrategy replace, so later steps always use the newest connection.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DatabaseConnectionAttempt;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseVersion;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationState {

	/**
	 * Parent of each run's anonymous logger, so records also reach this class's handlers.
	 */
	private final Logger LOGGER = Utils.getLogger(MigrationState.class);
	private Connection con;
	private final DatabaseInfo dbInfo;
	private final DatabaseConnectionAttempt.CreateNewConnection createNewConnection;
	private final Translation translation;
	
	public MigrationState(Connection con, DatabaseInfo dbInfo, DatabaseConnectionAttempt.CreateNewConnection createNewConnection, Translation translation) {
		this.con = Objects.requireNonNull(con);
		this.createNewConnection = createNewConnection;
		this.dbInfo = dbInfo;
		this.translation = translation;
	}

	public Connection followStrategy(MigrationStrategy strategy,
		DatabaseVersion initialVersion,
		Optional<Handler> logHandler,
		Consumer<MigrationInfo> infoListener) throws InsufficientRightsException, UnknownMigrationException, BackUpFailedException, DatabaseInUseException, CouldNotOnlineDatabaseException {


		// A fresh anonymous logger per run keeps the optional extra handler from receiving other
		// runs' records.
		final Logger migrationLogger = Logger.getAnonymousLogger();
		migrationLogger.setParent(LOGGER);
		logHandler.ifPresent(migrationLogger::addHandler);
		Optional<Path> backupPath = Optional.empty();
		try {
			// Closed first so this instance's own attachment does not keep the database in use
			// when shutDownDatabase runs.
			con.close();
		}catch(final SQLException e2) {
			throw new DatabaseInUseException("Couldn't close connection", e2);
		}
		// Placed before the try, so a failed shutdown skips onlineDatabase in the finally block.
		DatabaseBackUp.shutDownDatabase(dbInfo, migrationLogger);
		try {
			try {
				con = createNewConnection.establishRawConnection(dbInfo);
			}catch(final SQLException e) {
				throw new DatabaseInUseException("Couldn't re-open connection", e);
			}
			boolean done=false;
			// Each pass rereads the stored version, so progress follows what the database records.
			// The loop ends only on HALT or when no later version exists.
			while(!done) {
				final DatabaseVersion actualVersion;
				try {
					actualVersion = DatabaseVersion.loadSavedVersion(con);
				} catch (final SQLException e) {
					throw new UnknownMigrationException("The database version could not be read", e);
				}
				// The listener sees the path of a backup made earlier in this run, or empty until
				// one is made.
				infoListener.accept(new MigrationInfo(actualVersion, backupPath));
				final MigrationAction action = strategy.getNextAction(actualVersion);
				switch(action) {
				case BACKUP:
					backupPath=Optional.of(backUp(migrationLogger));
					break;
				case MIGRATE_IF_POSSIBLE:
					done = migrateIfPossible(done, actualVersion, migrationLogger);
					break;
				case HALT:
					done = true;
				}
			}
		}finally {
			// Runs on success and failure alike; a close failure is only logged so that onlining
			// is still attempted. An exception from onlineDatabase replaces any exception already
			// propagating.
			try {
				con.close();
			}catch(final SQLException e) {
				migrationLogger.log(Level.WARNING, "Failed to close connection before onlining", e);
			}
			DatabaseBackUp.onlineDatabase(dbInfo, migrationLogger);
		}
		
		// The database is online again at this point, so the returned connection is the one
		// callers continue with.
		try{
			return createNewConnection.establishRawConnection(dbInfo);
		}catch(final SQLException e) {
			throw new UnknownMigrationException(e); 
		}
	}

	/**
	 * Closes the connection around the backup and reopens it, storing the new connection in con
	 * for the following loop passes.
	 */
	private Path backUp(Logger migrationLogger) throws BackUpFailedException {
		try { con.close(); }catch(SQLException e2) {
			throw new BackUpFailedException("Couldn't close connection", e2);
		}
		final Path resultPath = DatabaseBackUp.doBackUp(dbInfo, migrationLogger);
		try {
			con = createNewConnection.establishRawConnection(dbInfo);
		} catch (final SQLException e) {
			throw new BackUpFailedException("Couldn't re-open connection", e);
		}
		return resultPath;
	}

	/**
	 * Returns true when actual is already the last known version. Example: a minor equal to
	 * MIGRATIONS.length gives an empty next version, so done becomes true. Otherwise it migrates
	 * one step and returns false so the loop rereads the version.
	 */
	private boolean migrateIfPossible(boolean done, DatabaseVersion actual, Logger migrationLogger) throws InsufficientRightsException, UnknownMigrationException {

		Optional<DatabaseVersion> nextVersion = DatabaseSchemata.getVersionAfter(actual);
		if(nextVersion.isPresent()){
			migrate(nextVersion.get(), migrationLogger);
			done = false;
		}else {
			done = true;
		}

		return done;
	}

	/**
	 * Applies one step and records the new version. It then commits both together or rolls both
	 * back, so the stored version only advances when the step succeeded.
	 */
	private void migrate(DatabaseVersion targetVersion, Logger migrationLogger) throws InsufficientRightsException, UnknownMigrationException{
		boolean commit = false;
		try {
			try {
				migrationLogger.log(Level.INFO, "Migrating to version {0}", targetVersion.minor());
				final DatabaseSchema.MigrationStep migrationStep = DatabaseSchemata.getMigrationTo(targetVersion);
				
				try(DatabaseSchema.MigrationParams params = new DatabaseSchema.MigrationParams(migrationLogger,
					translation, con.createStatement())){
					migrationStep.migrate(con, params);
				}
			
				DatabaseVersion.updateVersionInfo(con, targetVersion, migrationLogger);
				commit = true;
			}finally {

				//Do not do this in a catch (could shadow other exception).
				if(commit) {
					migrationLogger.info("Success. Comitting");
					con.commit();
				}else {
					migrationLogger.warning("Failure. Rolling back");
					con.rollback();
				}
			}
		} catch (final SQLException e) {
			// Also reached when commit or rollback in the finally block throws; a failed second
			// rollback becomes UnknownMigrationException instead of the original error.
			attemptRollback(con);

			// Errors are sorted by message text: a message containing "no permission" becomes
			// InsufficientRightsException, anything else UnknownMigrationException.
			if(isPermissionError(e)) {
				migrationLogger.warning("Failed because of lack of permissions");
				throw new InsufficientRightsException("A required migration failed because the current user has insufficient permissions", e);
			}else {
				migrationLogger.log(Level.SEVERE, "Encountered unknown error", e);
				throw new UnknownMigrationException(String.format("Migration to version %s failed for unknown reasons", targetVersion), e);
			}
		}
	}

	private static void attemptRollback(Connection con) throws UnknownMigrationException {
		try {
			con.rollback();
		}catch (SQLException e2) {
			throw new UnknownMigrationException("An error occured while trying to rollback.", e2);
		}
	}

	private static boolean isPermissionError(SQLException e) {
		return e.getMessage().contains("no permission");
	}
}
