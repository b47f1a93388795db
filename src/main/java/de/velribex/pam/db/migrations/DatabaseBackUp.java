package de.velribex.pam.db.migrations;

import de.velribex.pam.Config;
import de.velribex.pam.db.DatabaseInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.firebirdsql.management.FBMaintenanceManager;
import org.firebirdsql.management.FBStreamingBackupManager;
import org.firebirdsql.management.ServiceManager;

/**
 * Backs up the PAM database
 * 
 */
public class DatabaseBackUp {
	
	/**
	 * Shuts down the database so that a backup can be performed
	 * @throws DatabaseInUseException If the database could not be shut down 
	 */
	public static void shutDownDatabase(DatabaseInfo dbInfo, Logger migrationLogger) throws DatabaseInUseException {
		try {
			migrationLogger.log(Level.INFO, "Shutting down database");
			final FBMaintenanceManager maintMan = new FBMaintenanceManager();
			setManagerProperties(dbInfo, maintMan);
			// operation mode 2 (single user), shutdown mode 42 (wait for attachments), timeout 1 second
			maintMan.shutdownDatabase((byte) 2, 42, 1);
			migrationLogger.log(Level.INFO, "Database has been shut down");
		} catch (final SQLException e) {
			migrationLogger.log(Level.SEVERE, "The database could not be shut down", e);
			throw new DatabaseInUseException(e);
		}

	}
	
	/**
	 * Brings the database back online after it was shut down.
	 * @throws CouldNotOnlineDatabaseException If the database could not be brought online
	 */
	public static void onlineDatabase(DatabaseInfo dbInfo, Logger migrationLogger) throws CouldNotOnlineDatabaseException {
		try {
			migrationLogger.log(Level.INFO, "Bringing database back online");
			final FBMaintenanceManager maintMan = new FBMaintenanceManager();
			setManagerProperties(dbInfo, maintMan);
			// Undoes shutDownDatabase. MigrationState calls this in a finally block so that it
			// also runs when a migration fails.
			maintMan.bringDatabaseOnline((byte) 0);
			migrationLogger.log(Level.INFO, "Database is online");
		} catch (final SQLException e) {
			migrationLogger.log(Level.SEVERE, "Could not online the database", e);
			throw new CouldNotOnlineDatabaseException(e);
		}
	}
	
	/**
	 * Points a Firebird service manager at the database. The shutdown, online and backup paths all
	 * use it, so all three target the same server and credentials.
	 */
	private static void setManagerProperties(final DatabaseInfo dbInfo, ServiceManager maintMan) {
		maintMan.setServerName(dbInfo.server());
		maintMan.setDatabase(dbInfo.url());
		maintMan.setUser(dbInfo.username());
		maintMan.setPassword(dbInfo.password());
	}
	
	/*
	 * Backs up the database to the pam app backups directory
	 * @throws BackUpFailedException If the database could not be backed up
	 */
	public static Path doBackUp(DatabaseInfo dbInfo, Logger logger) throws BackUpFailedException {
		
		final Path backupPath = Paths.get(Config.getAppDirectoryForPAM(), "backups");
		// Every character other than an ASCII letter, digit or space becomes '_', e.g.
		// "pam/db.fdb" becomes "pam_db_fdb".
		final String sanitizedDBName = dbInfo.name().replaceAll("[^A-Za-z0-9 ]", "_");
		// This is a UTC instant with ':' replaced, since colons are not allowed in Windows file
		// names; e.g. "12:05:30" becomes "12-05-30".
		final String timeStamp = DateTimeFormatter.ISO_INSTANT.format(ZonedDateTime.now()).replace(':', '-');

		final String filename = sanitizedDBName + '-' + timeStamp + ".GDB";
		final Path outPath = backupPath.resolve(filename);
		try {
			Files.createDirectories(outPath.getParent());
			logger.log(Level.INFO, "Creating backup at {0}", outPath.toString());
			final FBStreamingBackupManager backupMan = new FBStreamingBackupManager();
			setManagerProperties(dbInfo, backupMan);
			// CREATE_NEW fails if the file already exists, so an earlier backup is never
			// overwritten. The stream is closed before "Backup finished." is logged.
			try (OutputStream outStream = Files.newOutputStream(outPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				backupMan.setBackupOutputStream(outStream);
				backupMan.backupDatabase();
			}
			logger.log(Level.INFO, "Backup finished.");
		} catch (final IOException | SQLException e) {
			logger.log(Level.SEVERE, "Backup failed", e);
			throw new BackUpFailedException(e);
		}
		// The path is returned only after the backup completed without an exception.
		return outPath;
	}
	
}
