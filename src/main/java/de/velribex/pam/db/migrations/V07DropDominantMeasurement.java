/*
 * Removes the DOMINANT_MEAS_ID column from the MATERIAL table in one migration step, run through
 * the statement in the migration parameters; getMajorVersion reports -1.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

class V07DropDominantMeasurement implements DatabaseSchema {
    @Override
    public int getMajorVersion() {
        return -1;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        params.stmt().execute("alter table MATERIAL drop DOMINANT_MEAS_ID;");
    }
}
