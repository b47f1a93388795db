/*
 * Lists known schema defects, finds which ones a connected database has, and repairs them.
 * Detection queries the Firebird system table RDB$RELATION_FIELDS and runs only for major version
 * 1; repair dispatches on the constant.
 */
package de.velribex.pam.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public enum DatabaseDefect {

	/**
	 * The MATERIAL table still carries the meltflow columns that are also updated on
	 * PLASTIC_MASTER and FILLER_MASTER.
	 */
	PAM3_DUPLICATE_MELTFLOW;

	public static List<DatabaseDefect> findDefects(Connection con, DatabaseVersion version) throws SQLException {
		StringBuilder queryBuilder = new StringBuilder();
		try (Statement stmt = con.createStatement()) {
			List<DatabaseDefect> defects = new ArrayList<>();
			if (version.major() == 1) {
				// Check whether the MATERIAL table still has the MFI column
				queryBuilder.append("select first 1 1 from RDB$RELATION_FIELDS rf\n");
				queryBuilder.append("where rf.RDB$RELATION_NAME = 'MATERIAL' and rf.RDB$FIELD_NAME='MFI'\n");
				
				try (ResultSet rs = stmt.executeQuery(queryBuilder.toString())) {
					// first 1 returns at most one row, so the defect is added no more than once.
					while (rs.next()) {
						// The meltflow columns have not yet been moved from MATERIAL to the master tables
						defects.add(PAM3_DUPLICATE_MELTFLOW);
					}
				}
			}
			return defects;
		}
	}

	public void repair(Connection con) throws SQLException {
		switch (this) {
			case PAM3_DUPLICATE_MELTFLOW:
				repairPam3DuplicateMeltflow(con);
				break;
		}
	}

	private static void repairPam3DuplicateMeltflow(Connection con) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			// COALESCE keeps a value already on the master row and fills it from MATERIAL only
			// when it is null: D.MFI null and S.MFI 12 gives 12, while D.MFI 8 stays 8. The tabs
			// only align the text.
			String mergeStatement = """
				merge into %s D
				using MATERIAL S
				on D.MATERIAL_ID = S.ID
				when matched then update set
				D.MFI \t\t\t\t\t= COALESCE(D.MFI, \t\t\t\t\tS.MFI),
				D.MFI_TEST_WEIGHT \t\t= COALESCE(D.MFI_TEST_WEIGHT, \t\tS.MFI_TEST_WEIGHT),
				D.MFI_TEST_TEMPERATURE \t= COALESCE(D.MFI_TEST_TEMPERATURE, \tS.MFI_TEST_TEMPERATURE),
				D.MVR \t\t\t\t\t= COALESCE(D.MVR, \t\t\t\t\tS.MVR),
				D.MVR_TEST_TEMPERATURE \t= COALESCE(D.MVR_TEST_TEMPERATURE, \tS.MVR_TEST_TEMPERATURE),
				D.MVR_TEST_WEIGHT \t\t= COALESCE(D.MVR_TEST_WEIGHT, \t\tS.MVR_TEST_WEIGHT);
				""";
			
			stmt.execute(mergeStatement.formatted("PLASTIC_MASTER"));
			stmt.execute(mergeStatement.formatted("FILLER_MASTER"));

			// The columns are dropped only after both merges, since the merges read them from
			// MATERIAL.
			stmt.execute("alter table MATERIAL drop MFI");
			stmt.execute("alter table MATERIAL drop MFI_TEST_WEIGHT");
			stmt.execute("alter table MATERIAL drop MFI_TEST_TEMPERATURE");
			stmt.execute("alter table MATERIAL drop MVR");
			stmt.execute("alter table MATERIAL drop MVR_TEST_WEIGHT");
			stmt.execute("alter table MATERIAL drop MVR_TEST_TEMPERATURE");
			
			con.commit();
		}
	}
}
