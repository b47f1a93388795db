/*
 * Possible next actions a migration strategy can request per loop pass.
 */
package de.velribex.pam.db.migrations;

public enum MigrationAction {
	BACKUP,
	MIGRATE_IF_POSSIBLE,
	HALT
	;

}
