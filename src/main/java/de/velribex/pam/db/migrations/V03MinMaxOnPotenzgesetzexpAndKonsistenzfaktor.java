/*
 * Replaces the check constraints on column N. Every constraint that CONSTRAINT_INFO lists for
 * field N is dropped. Three plastic tables then get new checks that limit N to (0, 1] and K to
 * values above 0.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class V03MinMaxOnPotenzgesetzexpAndKonsistenzfaktor implements DatabaseSchema {

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        Statement stmt = params.stmt();
        // Drop statements are collected first, because executing on the same Statement closes its
        // open ResultSet.
        List<String> dropStatements = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery("select CONSTRAINT_NAME, ON_WHICH_TABLE, ON_WHICH_FIELD from CONSTRAINT_INFO where ON_WHICH_FIELD = 'N'")) {
            while (rs.next()) {
                dropStatements.add(String.format("alter table %s drop constraint %s", rs.getString("on_which_table"), rs.getString("constraint_name")));
            }
        }

        for (String dropStmt : dropStatements) {
            stmt.execute(dropStmt);
        }

        // The new checks are added only to these three tables, whichever tables the dropped
        // constraints came from.
        for (String table : new String[] { "PLASTIC_MASTER", "PLASTIC_PLASTIC_MASTER", "PLASTIC_FILLER_MASTER" }) {
            stmt.execute(String.format("alter table %s add check(0 < N and N <= 1)", table));
            stmt.execute(String.format("alter table %s add check(0 < K)", table));
        }
    }
}
