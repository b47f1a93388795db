/*
 * Builds migration strategies, each of which picks the next migration action from the current
 * database version. Base strategies (migrateTo, alwaysMigrate) can be wrapped to add a one-time
 * backup before migrating, or to halt on a shared cancel flag.
 */
package de.velribex.pam.db.migrations;

import de.velribex.pam.db.DatabaseVersion;

import java.util.concurrent.atomic.AtomicBoolean;

public enum MigrationStrategies {
    /**
     * The enum has no constants, so it only holds static factories and cannot be instantiated.
     */
    ;

    public static MigrationStrategy migrateTo(DatabaseVersion target) {
        // Only minor versions are compared. With a target minor of 3, a database at minor 2 gets
        // MIGRATE_IF_POSSIBLE, and one at minor 3 or above gets HALT.
        return version -> version.minor() < target.minor() ? MigrationAction.MIGRATE_IF_POSSIBLE : MigrationAction.HALT;
    }

    public static MigrationStrategy alwaysMigrate() {
        return version -> MigrationAction.MIGRATE_IF_POSSIBLE;
    }

    public static MigrationStrategy withBackup(MigrationStrategy nested) {
        return new WithBackupStrategy(nested);
    }

    private static class WithBackupStrategy implements MigrationStrategy {

        private final MigrationStrategy wrapped;
        /**
         * Set once BACKUP has been returned and never reset, so one instance asks for a backup at
         * most once.
         */
        private boolean hasBackedUp = false;

        public WithBackupStrategy(MigrationStrategy wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public MigrationAction getNextAction(DatabaseVersion version) {
            MigrationAction action = wrapped.getNextAction(version);
            MigrationAction resultAction;
            // The first MIGRATE_IF_POSSIBLE from the wrapped strategy is turned into BACKUP. Later
            // calls pass MIGRATE_IF_POSSIBLE through unchanged.
            if (action == MigrationAction.MIGRATE_IF_POSSIBLE && !hasBackedUp) {
                resultAction = MigrationAction.BACKUP;
            } else {
                resultAction = action;
            }
            if (resultAction == MigrationAction.BACKUP) {
                hasBackedUp = true;
            }
            return resultAction;
        }
    };

    public static MigrationStrategy cancellable(MigrationStrategy strategy, AtomicBoolean cancel) {
        // The flag is read on every call, so setting it takes effect at the next decision. That
        // decision is HALT, and the wrapped strategy is not consulted.
        return version -> cancel.get() ? MigrationAction.HALT : strategy.getNextAction(version);
    }
}
