/*
 * Shortens material names longer than 70 characters to unique names of at most 70 characters. All
 * names are copied into a new varchar(70) column NAME_TEMP, then NAME is dropped and NAME_TEMP is
 * moved to the third position and renamed. Commits are explicit, so the connection must be used
 * with auto-commit off. If any step fails, the finally block rolls back and removes a leftover
 * NAME_TEMP, so the step can be run again.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.IntStream;

class V02TruncateMaterialNames implements DatabaseSchema {

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        int maxNameLength = 70;
        boolean success = false;
        try (Statement stmt = con.createStatement()) {
            // A NAME_TEMP left over from an earlier failed run is dropped and committed before the
            // column is added again.
            deleteNameTemp(con, params.logger());
            con.commit();

            stmt.execute("alter table MATERIAL add NAME_TEMP varchar(70);");
            con.commit();

            Map<Integer, String> names = new HashMap<>();
            try (ResultSet rs = stmt.executeQuery("select ID, NAME from MATERIAL order by NAME asc")) {
                while (rs.next()) {
                    names.put(rs.getInt(1), rs.getString(2));
                }
            }

            Map<Integer, String> newNames = new HashMap<>();
            // Only names over 70 characters get a new name. All others are copied unchanged by the
            // getOrDefault below.
            names.entrySet().stream().filter(x -> x.getValue().length() > maxNameLength).forEach(nameAndId -> {
                // Tries the suffixes (1), (2) and so on in order, cutting the name to leave room
                // for the suffix. An 80-character name becomes its first 67 characters plus (1),
                // 70 in all. If that clashes with any existing or already chosen name, (2) is
                // tried. From (10) on, only 66 characters are kept.
                Optional<String> newName = IntStream.range(1, Integer.MAX_VALUE)
                        .mapToObj(i -> {
                            String indexPart = String.format("(%d)", i);
                            String oldName = nameAndId.getValue();
                            String namePart = oldName.substring(0, Math.min(oldName.length(), maxNameLength - indexPart.length()));
                            return namePart + indexPart;
                        })
                        .filter(name -> !names.containsValue(name) && !newNames.containsValue(name) && name.length() <= maxNameLength)
                        .findFirst();
                newNames.put(nameAndId.getKey(), newName.get());
            });

            String updateSql = "update MATERIAL set NAME_TEMP = ? where ID = ?";
            try (PreparedStatement updateStmt = con.prepareStatement(updateSql)) {
                for (Map.Entry<Integer, String> entry : names.entrySet()) {
                    // Every row is written, because NAME_TEMP starts empty and replaces NAME
                    // entirely.
                    updateStmt.setString(1, newNames.getOrDefault(entry.getKey(), entry.getValue()));
                    updateStmt.setInt(2, entry.getKey());
                    updateStmt.executeUpdate();
                }
            }
            stmt.execute("alter table MATERIAL drop NAME;");
            stmt.execute("alter table MATERIAL alter NAME_TEMP position 3;");
            stmt.execute("alter table MATERIAL alter NAME_TEMP to NAME;");
            success = true;
        } finally {
            // Rollback in case of error
            if (!success) {
                params.logger().info("Failed; attempting to roll back name_temp");
                con.rollback();
                deleteNameTemp(con, params.logger());
                con.commit();
            }
        }
    }

    private void deleteNameTemp(Connection con, Logger log) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, "MATERIAL", "NAME_TEMP")) {
            try (Statement stmt = con.createStatement()) {
                if (rs.next()) {
                    log.info("Deleting old name_temp");
                    stmt.execute("alter table MATERIAL drop NAME_TEMP");
                } else {
                    log.info("Found no name_temp");
                }
            }
        }
    }
}
