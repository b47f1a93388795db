/*
 * Copies the contents of a fixed list of tables from one database connection into another.
 * copyDatabase first empties several destination tables. For each listed table it then reads the
 * column metadata of both sides, keeps the columns that agree in name and JDBC type, builds a
 * matching select and insert, and sends every source row to the destination in one insert batch.
 * Afterwards the destination's id generators are raised to at least the largest copied id, and
 * both connections are committed.
 */
package de.velribex.pam.db;

import de.velribex.pam.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Utility class for copying the data of one database into another.
 * Existing data in the destination is deleted first; the rows, including their ids, are copied as is.
 *
 */
enum CopyUtil {
	/**
	 * The enum has no constants, so it cannot be instantiated and only holds static methods.
	 */
	;

	private static final Logger LOGGER = Utils.getLogger(CopyUtil.class);
	/**
	 * The array order is the copy order: the type tables come before MATERIAL, and MATERIAL comes
	 * before the mixture, master and measurement tables that follow it.
	 */
	private static final String[] TABLES_TO_COPY = new String[] { "MATERIALTYPE","MEASUREMENTTYPE", "MATERIAL", "MIXTURE", "PLASTIC_MASTER", "FILLER_MASTER", "PLASTIC_PLASTIC_MASTER", "PLASTIC_FILLER_MASTER", "MEASUREMENT","RESULTTRIPEL"};

	/**
	 * Record equality covers both name and JDBC type code, so a column whose type differs between
	 * the two databases counts as a different column.
	 */
	private record ColumnInfo(String name, int type) {
	}

	/**
	 * Delete, copy and generator sync all run on the same destination connection, and the commits
	 * come only after all of them return; an SQLException in any step skips both commits.
	 */
	static void copyDatabase(Connection source, Connection destination) throws SQLException {
		deleteExistingData(destination);

		for (String table : TABLES_TO_COPY) {
			copyTable(table, source, destination);
		}

		syncGenerators(destination);

		source.commit();
		destination.commit();
	}


	private static void deleteExistingData(Connection destination) throws SQLException {
		LOGGER.info("deleting existing data");
		try (Statement dstStmt = destination.createStatement()) {
			//delete data from tables
			dstStmt.addBatch("delete from MEASUREMENT");
			dstStmt.addBatch("delete from MIXTURE");
			dstStmt.addBatch("delete from MATERIAL");
			dstStmt.addBatch("delete from MATERIALTYPE");
			dstStmt.addBatch("delete from MEASUREMENTTYPE");
			// The five deletes run in the order they were added, so MEASUREMENT and MIXTURE are
			// emptied before MATERIAL, and MATERIAL before the two type tables.
			dstStmt.executeLargeBatch();
		}
	}

	private static void copyTable(String table, Connection src, Connection dst) throws SQLException {
		LOGGER.log(Level.INFO,"copying table {0}", table);

		Set<ColumnInfo> srcColumnSet = getColumnInfo(table, src);
		Set<ColumnInfo> destColumnSet = getColumnInfo(table, dst);
		ColumnInfo[] columns = mergeColumnInfo(srcColumnSet, destColumnSet);
		String selStmtStr = makeSelectStatement(table, columns);
		String insStmtStr = makeInsertStatement(table, columns);

		LOGGER.log(Level.INFO,"finished prep, copying {0} columns", columns.length);

		copyDataInTable(src, dst, columns, selStmtStr, insStmtStr);
	}

	private static Set<ColumnInfo> getColumnInfo(String table, Connection src) throws SQLException {
		DatabaseMetaData srcMd = src.getMetaData();
		Set<ColumnInfo> srcColumnSet = new HashSet<>();
		// Null catalog and schema leave the lookup unrestricted by them; the table name is used as
		// a pattern, and a name that matches nothing gives an empty set.
		try (ResultSet rs = srcMd.getColumns(null, null, table, null)) {
			while(rs.next()) {
				srcColumnSet.add(new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			}
		}
		return srcColumnSet;
	}

	private static ColumnInfo[] mergeColumnInfo(Set<ColumnInfo> srcColumnSet, Set<ColumnInfo> destColumnSet) {
		// Sorting by name gives the select and the insert the same column order, so position i in
		// the result set feeds parameter i. Example: source {ID INTEGER, NAME VARCHAR} and
		// destination {ID INTEGER, NAME VARCHAR, NOTE VARCHAR} yield [ID, NAME].
		return srcColumnSet.stream().filter(destColumnSet::contains)
				.sorted(Comparator.comparing(c -> c.name))
				.toArray(ColumnInfo[]::new);
	}

	private static String makeSelectStatement(String table, ColumnInfo[] columns) {
		StringBuilder selStmtBuilder = new StringBuilder("select ");
		selStmtBuilder.append(String.join(",", Arrays.stream(columns).map(c -> c.name)
				.collect(Collectors.toList())));
		selStmtBuilder.append(" from ");
		selStmtBuilder.append(table);
		return selStmtBuilder.toString();
	}

	/**
	 * Builds, for example, insert into MATERIAL (ID,NAME) values (?,?), with one placeholder per
	 * column in the same order as the select.
	 */
	private static String makeInsertStatement(String table, ColumnInfo[] columns) {
		StringBuilder insStmtBuilder = new StringBuilder("insert into ");
		insStmtBuilder.append(table);
		insStmtBuilder.append(" (");
		insStmtBuilder.append(String.join(",", Arrays.stream(columns).map(c -> c.name)
				.collect(Collectors.toList())));
		insStmtBuilder.append(") values (");
		insStmtBuilder.append(String.join(",", Arrays.stream(columns).map(info -> "?")
				.collect(Collectors.toList())));
		insStmtBuilder.append(")");
		return insStmtBuilder.toString();
	}

	private static void copyDataInTable(Connection src, Connection dst, ColumnInfo[] columns, String selStmtStr, String insStmtStr) throws SQLException {
		try(Statement selStmt = src.createStatement(); ResultSet rs = selStmt.executeQuery(selStmtStr)) {
			try (PreparedStatement insStmt = dst.prepareStatement(insStmtStr)) {
				while (rs.next()) {
					for (int i = 1; i <= columns.length; i++) {
						Object value = rs.getObject(i);
						// Values are bound with the JDBC type code read from the metadata; result
						// set and parameter indexes are both 1-based, hence columns[i-1].
						insStmt.setObject(i, value, columns[i-1].type);
					}
					insStmt.addBatch();
				}
				// All rows of the table go to the destination in a single batch, executed once
				// after the last row is read.
				insStmt.executeBatch();
			}
		}
	}

	/**
	 * Sets all generators so that they start at numbers not yet occupied by the tables primary keys
	 * 
	 * @param con the destination connection
	 * @throws SQLException
	 */
	private static void syncGenerators(Connection con) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			ensureGeneratorIsGreaterId(stmt, "MATERIAL_COUNTER", "ID", "MATERIAL");
			ensureGeneratorIsGreaterId(stmt, "MATERIALTYPE_COUNTER", "MTYPE", "MATERIALTYPE");
			ensureGeneratorIsGreaterId(stmt, "MEASUREMENTTYPE_COUNTER", "ID", "MEASUREMENTTYPE");
			ensureGeneratorIsGreaterId(stmt, "MEASUREMENT_COUNTER", "ID", "MEASUREMENT");
		}
	}

	private static void ensureGeneratorIsGreaterId(Statement stmt, String generator, String id, String table) throws SQLException {
		int gen = 0;
		int max = 0;
		// gen_id with increment 0 reads the generator's current value without changing it; an
		// empty table gives a NULL max, which getInt reads as 0.
		try (ResultSet rs = stmt.executeQuery(String.format("select gen_id(%s, 0), max(%s) from %s", generator, id, table))) {
			if(rs.next()) {
				gen = rs.getInt(1);
				max = rs.getInt(2);
			}
		}
		if(gen < max) {
			// Advances the generator by the gap so it ends exactly at max: gen 5 and max 12 give
			// gen_id(..., 7), and the next id it hands out is 13. first 1 makes the increment run
			// for one row only.
			try (ResultSet rs = stmt.executeQuery(String.format("select first 1 gen_id(%s, %d) from %s", generator, max - gen, table))) {
				rs.next();
			}
		}

	}
}
