/*
 * Drops every constraint that CONSTRAINT_INFO lists for field STEIGUNGWAERMELEITFAEHIGKEIT, on
 * whatever table it sits, leaving that column unconstrained.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class V05UnconstrainSteigungWlf implements DatabaseSchema {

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
        // Statements are gathered before any is run, because executing on the same Statement would
        // close the ResultSet still being read.
        List<String> dropStatements = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery("select CONSTRAINT_NAME, ON_WHICH_TABLE, ON_WHICH_FIELD from CONSTRAINT_INFO where ON_WHICH_FIELD = 'STEIGUNGWAERMELEITFAEHIGKEIT'")) {
            while (rs.next()) {
                // The %S conversions upper-case the table and constraint names as they are
                // formatted into the statement.
                dropStatements.add(String.format("alter table %S drop constraint %S", rs.getString("ON_WHICH_TABLE"), rs.getString("CONSTRAINT_NAME")));
            }
        }

        for (String dropStmt : dropStatements) {
            stmt.execute(dropStmt);
        }
    }
}
