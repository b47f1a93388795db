/*
 * Brings an unversioned database up to the first versioned layout in one migration step. It widens
 * MATERIAL's PRODUCER and NAME to varchar(100), adds missing columns to five material tables, and
 * drops the obsolete FASERTYPAUSWAHL column. Each change is made only if the current schema needs
 * it, checked through query result metadata or JDBC database metadata. Running the step on a
 * partly updated database therefore skips what is already in place. All DDL goes through the
 * statement from the migration params.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

class V01UpgradeFromUnversioned implements DatabaseSchema {

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        // legacy updates
        Statement stmt = params.stmt();
        // The query runs only to read the column's declared size from result metadata. Its rows
        // are never fetched.
        String producerQuery = "select PRODUCER from MATERIAL;";
        int producerSize;
        try (ResultSet rs = stmt.executeQuery(producerQuery)) {
            producerSize = rs.getMetaData().getPrecision(1);
        }
        // Columns of 100 or more characters are left alone, so this never shrinks a column.
        if (producerSize < 100) {
            String alterProducer = "alter table MATERIAL alter PRODUCER type varchar(100);";
            stmt.execute(alterProducer);
        }
        String nameQuery = "select NAME from MATERIAL;";
        int nameSize;
        try (ResultSet rs = stmt.executeQuery(nameQuery)) {
            nameSize = rs.getMetaData().getPrecision(1);
        }
        if (nameSize < 100) {
            String alterName = "alter table MATERIAL alter NAME type varchar(100);";
            stmt.execute(alterName);
        }

        DatabaseMetaData md = con.getMetaData();
        // Maps each table name to the columns it should have. Every list is created up front, so
        // the get calls below never return null.
        Map<String, List<ColumnDesc>> columnsToAdd = new HashMap<>();
        for (String table : new String[] { "PLASTIC_MASTER", "FILLER_MASTER", "PLASTIC_PLASTIC_MASTER", "PLASTIC_FILLER_MASTER", "MATERIAL" }) {
            columnsToAdd.put(table, new ArrayList<>());
        }

        // A ColumnDesc is immutable, so one instance is shared by all the tables it is added to.
        // Columns given without a type become double precision.
        Stream.of("SCHNECKENREIBUNGSKOEFFIZIENT",
                "ZYLINDERREIBUNGSKOEFFIZIENT",
                "TEMABHREIBUNGSKOEFFIZIENT",
                "INNERERREIBUNGSKOEFFIZIENT",
                "KRIT_WANDSCHUB1",
                "KRIT_WANDSCHUB2",
                "TEMPERATUR1",
                "TEMPERATUR2")
                .map(ColumnDesc::new)
                .forEach(col -> {
                    columnsToAdd.get("PLASTIC_PLASTIC_MASTER").add(col);
                    columnsToAdd.get("PLASTIC_FILLER_MASTER").add(col);
                });
        Stream.of("BETA", "KAPPA")
                .map(ColumnDesc::new)
                .forEach(columnsToAdd.get("PLASTIC_MASTER")::add);

        Stream.of("MFI", "MFI_TEST_WEIGHT", "MFI_TEST_TEMPERATURE",
                "MVR", "MVR_TEST_WEIGHT", "MVR_TEST_TEMPERATURE")
                .map(ColumnDesc::new)
                .forEach(columnsToAdd.get("MATERIAL")::add);

        Stream.of("ZAHLENMITTELMOLEKUELMASSE",
                "GEWICHTSMITTELMOLEKUELMASSE",
                "POLYDISPERISITAET",
                "INTRINSISCHEVISKOSITAET",
                "KONZENTRATION",
                "VISKOSITAETSZAHL",
                "KONZENTRATIONVISKOSITAET",
                "TMPEMPFINDLICHKEIT",
                "SCHERGESCHWINDIGKEITEMPF",
                "VERWEILZEITEMPF")
                .map(ColumnDesc::new)
                .forEach(col -> {
                    columnsToAdd.get("PLASTIC_MASTER").add(col);
                    columnsToAdd.get("FILLER_MASTER").add(col);
                    columnsToAdd.get("PLASTIC_PLASTIC_MASTER").add(col);
                    columnsToAdd.get("PLASTIC_FILLER_MASTER").add(col);
                });
        Stream.of("FASERTYP", "FASERLAENGE", "FASERDURCHMESSER", "FASERGEWICHTSANTEIL", "FASERDICHTE", "FASEREMODUL", "FASERBRUCHDEHNUNG")
                .map(c -> new ColumnDesc(c, c.equals("FASERTYP") ? "varchar(32)" : "double precision"))
                .forEach(col -> {
                    columnsToAdd.get("PLASTIC_MASTER").add(col);
                    columnsToAdd.get("FILLER_MASTER").add(col);
                });

        // Iteration over the HashMap has no fixed order, so the order in which tables are altered
        // is not fixed. Within a table, columns are added in list order.
        for (Map.Entry<String, List<ColumnDesc>> table : columnsToAdd.entrySet()) {
            for (ColumnDesc column : table.getValue()) {
                boolean columnExists;
                // Any row returned by getColumns means the column already exists, and it is
                // skipped.
                try (ResultSet rs = md.getColumns(null, null, table.getKey(), column.name)) {
                    columnExists = rs.next();
                }
                if (!columnExists) {
                    String addColumn = String.format("alter table %s add %s %s", table.getKey(), column.name, column.type);
                    stmt.execute(addColumn);
                }
            }
        }

        Map<String, List<String>> columnsToDrop = new HashMap<>();
        columnsToDrop.put("PLASTIC_MASTER", Arrays.asList("FASERTYPAUSWAHL"));
        columnsToDrop.put("FILLER_MASTER", Arrays.asList("FASERTYPAUSWAHL"));
        for (Map.Entry<String, List<String>> table : columnsToDrop.entrySet()) {
            for (String column : table.getValue()) {
                boolean columnExists;
                try (ResultSet rs = md.getColumns(null, null, table.getKey(), column)) {
                    columnExists = rs.next();
                }
                // The drop runs only when the column is present, so a database that never had it
                // passes without error.
                if (columnExists) {
                    String dropColumn = String.format("alter table %s drop %s", table.getKey(), column);
                    stmt.execute(dropColumn);
                }
            }
        }
    }
}
