/*
 * Drops every constraint that CONSTRAINT_INFO lists for the four master tables, as one migration
 * step. All table/constraint pairs are read into memory first, and only then is one alter table
 * issued per pair, because running a new statement on the same Statement closes its open result
 * set. An empty result drops nothing.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class V06DropDynattrConstraints implements DatabaseSchema {
    @Override
    public int getMajorVersion() {
        return -1;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        final var stmt = params.stmt();
        // @formatter:off
        final var query =
                """
                select distinct CONSTRAINT_NAME, ON_WHICH_TABLE
                from CONSTRAINT_INFO
                where ON_WHICH_TABLE in ('PLASTIC_MASTER', 'FILLER_MASTER', 'PLASTIC_PLASTIC_MASTER', 'PLASTIC_FILLER_MASTER')""";
        // @formatter:on
        List<Map.Entry<String, String>> tablesAndConstraints = new ArrayList<>();
        try (var rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                // The key is the table and the value is the constraint name; JDBC matches the
                // lower-case column labels case-insensitively against the selected columns.
                tablesAndConstraints.add(new AbstractMap.SimpleEntry<>(
                        rs.getString("on_which_table"),
                        rs.getString("constraint_name")
                ));
            }
        }
        for (var tableAndConstraint : tablesAndConstraints) {
            stmt.execute(String.format("alter table %s drop constraint %s;",
                    tableAndConstraint.getKey(),
                    tableAndConstraint.getValue()
            ));
        }
    }
}
