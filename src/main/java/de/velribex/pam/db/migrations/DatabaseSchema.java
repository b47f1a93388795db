package de.velribex.pam.db.migrations;

import de.velribex.pam.Translation;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

public interface DatabaseSchema {
	
	/**
	 * Every schema must be initialized with the table `DATABASE_INFO` and the rows `VERSION_MAJ`, `VERSION_MIN`
	 * as defined by the DatabaseVersion class.
	 * Additionally:
	 * 	If this is the first ever version, it must set the above to 0
	 * 	A schema must set the major version to -1 _iff_ it cannot be the final version
	 */
	public int getMajorVersion();
	/**
	 * Steps are applied in list order. Each step gets its own minor version, and only the last one
	 * carries getMajorVersion().
	 */
	public List<MigrationStep> getMigrationSteps();
	
	////////////////////////////////////////////////////////////////////////////////////
	
	public static interface Major {
		public static final int
			TRANSIENT = -1, //This schema can not be the final version
			PAM2      = 0,
			PAM3      = 1;
	}
	
	public static interface Minor {
		public static final int
			PAM2_1_8 = 0;
	}
	
	@FunctionalInterface
	public static interface MigrationStep {
		/**
		 * MigrationState commits this step together with the version update, or rolls both back on
		 * failure.
		 */
		void migrate(Connection con, MigrationParams migrationParams) throws SQLException;
	}
	
	/**
	 * Closing the params closes only the statement; the connection stays open.
	 */
	static class MigrationParams implements AutoCloseable {
		private final Logger logger;
		private final Translation translation;
		private final Statement stmt;
		
		MigrationParams(Logger logger, Translation translation, Statement stmt) {
			this.logger = logger;
			this.translation = translation;
			this.stmt = stmt;
		}
		
		Logger logger() { return logger; }
		Translation translation() { return translation; }
		Statement stmt() { return stmt; }

		@Override
		public void close() throws SQLException{
			stmt.close();
		}
	}
	
}
