/*
 * Builds the view models for connecting to a database, with DEFAULT as a shared instance.
 * DefaultImpl holds one event thread, the common ForkJoinPool and a child factory bound to that
 * event thread. Each connecting view model receives makeMigrationViewModel as a callback, so it
 * can build a migration dialog from an attempt and a target version when one is needed.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Translation;
import de.velribex.pam.db.DatabaseConnectionAttempt;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.PamEventThread;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public interface ViewModelFactory {
    /**
     * Created when the interface is initialized, which is also when makeFromToolkit runs.
     */
    ViewModelFactory DEFAULT = new DefaultImpl();

    ConnectingDatabaseVm connectDatabaseGlobal(UUID databaseId, DatabaseInfo dbInfo);

    ConnectingDatabaseVm connectDatabase(DatabaseInfo dbInfo);

    class DefaultImpl implements ViewModelFactory {
        private final PamEventThread eventThread = PamEventThread.makeFromToolkit();
        /**
         * Migrations created by this factory run on the common ForkJoinPool.
         */
        private final ExecutorService executorService = ForkJoinPool.commonPool();
        /**
         * This child factory shares the event thread above and is used only for migration view
         * models; the connect methods pass makeDefault() instead.
         */
        private final ChildViewModels.ChildViewModelsFactory childVmsFactory =
                categories -> new ChildViewModels(categories, eventThread);

        @Override
        public ConnectingDatabaseVm connectDatabaseGlobal(UUID databaseId, DatabaseInfo dbInfo) {
            return ConnectingDatabaseVm.connectDatabaseGlobal(
                    databaseId,
                    dbInfo,
                    eventThread,
                    this::makeMigrationViewModel,
                    ChildViewModels.ChildViewModelsFactory.makeDefault()
            );
        }

        @Override
        public ConnectingDatabaseVm connectDatabase(DatabaseInfo dbInfo) {
            return ConnectingDatabaseVm.connectDatabase(
                    dbInfo,
                    eventThread,
                    this::makeMigrationViewModel,
                    ChildViewModels.ChildViewModelsFactory.makeDefault()
            );
        }

        /**
         * Uses Translation.getDefault() for the migration text.
         */
        private MigrationVm makeMigrationViewModel(DatabaseConnectionAttempt attempt, DatabaseVersion targetVersion) {
            return new MigrationVm(
                    attempt,
                    targetVersion,
                    eventThread,
                    executorService,
                    Translation.getDefault(),
                    childVmsFactory
            );
        }
    }
}
