/*
 * Reads and writes a database's schema version as major and minor numbers stored under two fixed
 * NUM keys in the VERSION table. From a given minor on, an upgrade also records the upgrading
 * program's name, revision and timestamp in DATABASE_INFO. Compatibility is decided by the major
 * number alone.
 */
package de.velribex.pam.db;

import de.velribex.pam.Const;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

public record DatabaseVersion(int major, int minor) {
	/**
	 * Minor versions at or above this have a DATABASE_INFO table, so upgrade details are only
	 * written for them.
	 */
	public static final int FIRST_MINOR_WITH_INFO_TABLE = 27;
	
	private static final int VERS_KEY_MAJOR = 0x0000BEF0;
	private static final int VERS_KEY_MINOR = 0x0000BEEF;
	
	public static final byte[] INFO_KEY_UPGRADER 		  = "upgrade:upgrader".getBytes(StandardCharsets.UTF_8);
	private static final byte[] INFO_KEY_UPGRADER_REV 	  = "upgrade:upgrader_revision".getBytes(StandardCharsets.UTF_8);
	private static final byte[] INFO_KEY_UPGRADE_DATE 	  = "upgrade:timestamp".getBytes(StandardCharsets.UTF_8);

	/**
	 * Minor numbers are ignored, so (2,5) and (2,30) are compatible but (1,30) and (2,30) are not.
	 */
	public boolean canBeUsedByPamVersion(DatabaseVersion other) {
		if(this.major == other.major) {
			return true;
		} else {
			return false;
		}
	}
	
	public static DatabaseVersion loadSavedVersion(Connection con) throws SQLException {
		return new DatabaseVersion(getMajor(con), getMinor(con));
	}
	
	/**
	 * A missing VERSION row yields 0 rather than an error, and getMajor does the same.
	 */
	private static int getMinor(Connection con) throws SQLException {
		try (Statement stmt = con.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(String.format("select VERS from VERSION where NUM = %s", VERS_KEY_MINOR))) {
				if (rs.next()) return rs.getInt("VERS");
				else return 0;
			}
		}
	}
	
	private static int getMajor(Connection con) throws SQLException {
		try (Statement stmt = con.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(String.format("select VERS from VERSION where NUM = %s", VERS_KEY_MAJOR))) {
				if (rs.next()) return rs.getInt("VERS");
				else return 0;
			}
		}
	}
	
	/**
	 * Writes the minor first, then the DATABASE_INFO rows as one batch when the minor is at least
	 * 27, then the major. For example (2,27) writes minor 27, three info rows and major 2, while
	 * (0,26) writes only minor 26.
	 */
	public static void updateVersionInfo(Connection con, DatabaseVersion newVersion, Logger logger) throws SQLException {
		try (Statement stmt = con.createStatement();) {
			logger.log(Level.FINE, String.format("Storing version %s", newVersion));
			stmt.execute(String.format("update or insert into VERSION (NUM, VERS) values (%d, %d) matching (NUM)", VERS_KEY_MINOR, newVersion.minor));
			
			if (newVersion.minor >= FIRST_MINOR_WITH_INFO_TABLE) {
				try (PreparedStatement ps = con.prepareStatement("update or insert into DATABASE_INFO(KEY, VAL) values (?, ?) matching (KEY)");) {
					ps.setBytes(1, INFO_KEY_UPGRADER);
					ps.setBytes(2, ("PAM "+Const.HUMAN_READABLE_VERSION).getBytes(StandardCharsets.UTF_8));
					ps.addBatch();
					ps.setBytes(1, INFO_KEY_UPGRADER_REV);
					ps.setBytes(2, Integer.toString(Const.VERSION_REVISION).getBytes(StandardCharsets.UTF_8));
					ps.addBatch();
					ps.setBytes(1, INFO_KEY_UPGRADE_DATE);
					ps.setBytes(2, LocalDateTime.now().toString().getBytes(StandardCharsets.UTF_8));
					ps.addBatch();
					ps.executeBatch();
				}
			}
			
			//major version is written last
			if (newVersion.major != 0) {
				stmt.execute(String.format("update or insert into VERSION (NUM, VERS) values (%d, %d) matching (NUM)", VERS_KEY_MAJOR, newVersion.major));
			} //else: don't write major version
		}
	}
}
