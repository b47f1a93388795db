/*
 * Widens MATERIAL.TEXT to varchar(1500) as the schema's single migration step, using the statement
 * from the migration params.
 */
package de.velribex.pam.db.migrations;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

class V04LargerComments implements DatabaseSchema {

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public List<MigrationStep> getMigrationSteps() {
        return List.of(this::migrate);
    }

    private void migrate(Connection con, MigrationParams params) throws SQLException {
        params.stmt().execute("alter table MATERIAL alter TEXT type varchar(1500)");
    }
}
