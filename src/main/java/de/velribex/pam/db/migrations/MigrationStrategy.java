/*
 * Picks the next migration action for a given database version. The default methods wrap this
 * strategy, through MigrationStrategies, with a one-time backup or a cancel flag.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.db.DatabaseVersion;

import java.util.concurrent.atomic.AtomicBoolean;

@FunctionalInterface
public interface MigrationStrategy {

    public MigrationAction getNextAction(DatabaseVersion version);

    default MigrationStrategy withBackup() {
        return MigrationStrategies.withBackup(this);
    };

    default MigrationStrategy withCancellation(AtomicBoolean cancel) {
        return MigrationStrategies.cancellable(this, cancel);
    }
}
