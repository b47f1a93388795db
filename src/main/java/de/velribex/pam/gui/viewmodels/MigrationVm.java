/*
 * Runs the database migrations for one connection attempt on a worker executor and presents their
 * progress, log text, backup path and errors to a dialog. Work starts in onHandlersReady: the
 * worker builds a strategy that migrates to the target version with a backup and a cancellation
 * flag. Progress updates, log lines and the final status are each posted back to the event thread,
 * so every property is written there. The status drives isWorking, which enables cancel while the
 * migrations run and ok once they end. Ok then completes the dialog result with the outcome.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DatabaseConnectionAttempt;
import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.db.migrations.BackUpFailedException;
import de.velribex.pam.db.migrations.CouldNotOnlineDatabaseException;
import de.velribex.pam.db.migrations.DatabaseInUseException;
import de.velribex.pam.db.migrations.InsufficientRightsException;
import de.velribex.pam.db.migrations.MigrationInfo;
import de.velribex.pam.db.migrations.MigrationStrategies;
import de.velribex.pam.db.migrations.MigrationStrategy;
import de.velribex.pam.db.migrations.UnknownMigrationException;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.PamEventThread;
import de.velribex.pam.gui.viewmodels.tooling.Properties;
import de.velribex.pam.gui.viewmodels.tooling.ReadableProperty;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MigrationVm implements DialogViewModel<Boolean> {
    private static final Logger LOGGER = Utils.getLogger(MigrationVm.class);

    /**
     * Category under which error notifications are shown as child dialogs; it is registered in the
     * static block so that it belongs to CHILD_CATEGORIES, the set the constructor hands to the
     * child factory.
     */
    public static final ChildViewModels.ChildVmCategory<NotificationVm<MigrationErrorVm>> ERROR_CATEGORY;
    public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES;

    static {
        var builder = ChildViewModels.ChildVmCategories.newBuilder();
        ERROR_CATEGORY = builder.register("migration-error");
        CHILD_CATEGORIES = builder.build();
    }

    /**
     * Shared formatter, used only for formatMessage, which fills a record's parameters into its
     * message text.
     */
    private static final SimpleFormatter LOG_FORMATTER = new SimpleFormatter();

    private final DatabaseConnectionAttempt attempt;
    private final DatabaseVersion targetVersion;
    private final PamEventThread eventThread;
    private final ExecutorService workerService;
    private final Translation migrationTranslation;
    /**
     * Set by cancel on the event thread and handed to the migration strategy on the worker thread;
     * AtomicBoolean makes the write visible across those threads.
     */
    private final AtomicBoolean cancelToken = new AtomicBoolean();
    /**
     * Starts as running, so isWorking is true from construction: ok is disabled and cancel enabled
     * even before onHandlersReady.
     */
    private final SimpleProperty<MigrationStatus> migrationStatus = new SimpleProperty<>(MigrationStatus.MIGRATION_RUNNING);
    private final ModalViewModel.ViewModelResult<Boolean> result = new ModalViewModel.ViewModelResult<>();
    private final ChildViewModels childVms;

    private final SimpleProperty<Integer> numberOfSteps;
    private final SimpleProperty<Integer> finishedSteps = new SimpleProperty<>(0);
    /**
     * Holds every log line so far; it is only touched inside invokeLater lambdas, so all appends
     * happen on the event thread.
     */
    private final StringBuilder logOutputBuilder = new StringBuilder();
    private final SimpleProperty<Optional<String>> backupPath = new SimpleProperty<>(Optional.empty());
    private final ReadableProperty<Boolean> isWorking;
    private final SimpleAction okAction;
    private final SimpleAction cancelAction;
    private final SimpleProperty<String> logOutput = new SimpleProperty<String>("");

    MigrationVm(
            DatabaseConnectionAttempt attempt,
            DatabaseVersion target,
            PamEventThread eventThread,
            ExecutorService workerService,
            Translation migrationTranslation,
            ChildViewModels.ChildViewModelsFactory childVmsFactory
    ) {
        this.attempt = attempt;
        this.targetVersion = target;
        this.eventThread = eventThread;
        this.workerService = workerService;
        this.migrationTranslation = migrationTranslation;
        this.childVms = childVmsFactory.makeFor(CHILD_CATEGORIES);

        // Only the minor components are used: an initial version with minor 3 and a target with
        // minor 7 gives 4 steps.
        this.numberOfSteps = new SimpleProperty<>(target.minor() - attempt.getInitialVersion().minor());
        this.isWorking = migrationStatus.map(status -> status == MigrationStatus.MIGRATION_RUNNING);
        // Ok is enabled only when no migration runs, and cancel only while one does, so at most
        // one of the two is enabled at a time.
        this.okAction = new SimpleAction(Properties.not(isWorking), this::ok);
        this.cancelAction = new SimpleAction(isWorking, this::cancel);
    }

    @Override
    public void onHandlersReady() {
        // Starting here rather than in the constructor means the view's handlers exist before any
        // update, log line or error notification is posted; the returned future is not kept.
        performMigrations(workerService);
    }

    private Handler makeLogHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Each record becomes one line such as "INFO: message", formatted on the logging
                // thread, while the append runs later on the event thread.
                String s = String.format("%s: %s\n", record.getLevel(), LOG_FORMATTER.formatMessage(record));
                eventThread.invokeLater(() -> {
                    logOutputBuilder.append(s);
                    // The property is set to the whole accumulated text, not just the new line.
                    logOutput.set(logOutputBuilder.toString());
                });
            }

            @Override
            public void flush() {
                // We don't buffer anything, so there's nothing to flush
            }

            @Override
            public void close() {
                // Nothing to release
            }
        };
    }

    private CompletableFuture<Void> performMigrations(ExecutorService workerService) {
        Handler handler = makeLogHandler();
        // The work runs on the given executor; the final status is queued on the event thread
        // after any error notification that the worker queued first.
        return CompletableFuture.runAsync(() -> {
            boolean migrationOk = performMigrationsAsync(handler, this);
            eventThread.invokeLater(() -> migrationStatus.set(migrationOk ? MigrationStatus.MIGRATION_OK
                    : MigrationStatus.MIGRATION_FAILED));
        }, workerService);
    }

    /**
     * Returns true when performMigrations returns normally; for each of the five handled exception
     * types it queues a matching error notification and returns false.
     */
    private static boolean performMigrationsAsync(Handler handler, MigrationVm vm) {
        try {
            MigrationStrategy strategy = MigrationStrategies
                    .migrateTo(vm.targetVersion)
                    .withBackup()
                    .withCancellation(vm.cancelToken);
            // Wraps handleUpdates so that each MigrationInfo reported from the worker is delivered
            // on the event thread.
            var updateListener = vm.eventThread.consumingLater(vm::handleUpdates);
            vm.attempt.performMigrations(strategy, Optional.of(handler), updateListener, vm.migrationTranslation);
            return true;
        } catch (InsufficientRightsException e) {
            showMigrationErrorAsync(MigrationErrorVm.newInsufficientRights(), vm);
            return false;
        } catch (UnknownMigrationException e) {
            showMigrationErrorAsync(MigrationErrorVm.newUnknownError(), vm);
            return false;
        } catch (BackUpFailedException e) {
            showMigrationErrorAsync(MigrationErrorVm.newBackupFailed(), vm);
            return false;
        } catch (DatabaseInUseException e) {
            showMigrationErrorAsync(MigrationErrorVm.newDatabaseInUse(), vm);
            return false;
        } catch (CouldNotOnlineDatabaseException e) {
            showMigrationErrorAsync(MigrationErrorVm.newCouldNotOnlineDatabase(), vm);
            return false;
        }
    }

    private static void showMigrationErrorAsync(MigrationErrorVm errorVm, MigrationVm vm) {
        NotificationVm<MigrationErrorVm> notifVm = new NotificationVm<>(errorVm);
        // invokeLater only queues the call, so the worker does not wait for the user to
        // acknowledge the error.
        vm.eventThread.invokeLater(() -> vm.childVms.showAndAwait(notifVm, ERROR_CATEGORY));
    }

    private void handleUpdates(MigrationInfo newInfo) {
        // With a target minor of 7, a current minor of 5 and 4 steps in total, 2 steps remain and
        // finishedSteps becomes 4 - 2 = 2.
        int remainingSteps = targetVersion.minor() - newInfo.current().minor();
        finishedSteps.set(numberOfSteps.get() - remainingSteps);
        // Stays empty until an update carries a backup path.
        backupPath.set(newInfo.backupPath().map(Path::toString));
    }

    @Override
    public ModalViewModel.ViewModelResult<Boolean> viewModelResult() {
        return result;
    }

    public ReadableProperty<Integer> numberOfSteps() {
        return numberOfSteps;
    }

    public ReadableProperty<Integer> finishedSteps() {
        return finishedSteps;
    }

    public ReadableProperty<String> logOutput() {
        return logOutput;
    }

    public ReadableProperty<Boolean> isWorking() {
        return isWorking;
    }

    public ReadableProperty<Optional<String>> backupPath() {
        return backupPath;
    }

    public Action okAction() {
        return okAction;
    }

    public Action cancelAction() {
        return cancelAction;
    }

    @Override
    public Action closeAction() {
        // Closing the dialog runs the same action as ok, so while the migrations are running,
        // closing has no effect.
        return okAction;
    }

    @Override
    public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
        return childVms.registrar();
    }

    private void cancel() {
        // Only raises the flag; the status is still decided by whether performMigrations returns
        // or throws.
        cancelToken.set(true);
    }

    private void ok() {
        // Completes the result only once the migrations have ended: true after success, false
        // after a handled failure.
        switch (migrationStatus.get()) {
            case MIGRATION_RUNNING:
                LOGGER.info("Ignoring ok() action because the migrations are still running.");
                break;
            case MIGRATION_OK:
                result.complete(true);
                break;
            case MIGRATION_FAILED:
                result.complete(false);
                break;
            default:
        }    
    }

    private enum MigrationStatus {
        MIGRATION_RUNNING,
        MIGRATION_OK,
        MIGRATION_FAILED,
    }

    /**
     * Message shown inside a NotificationVm for a failed migration; it carries only the error
     * type, which the view uses to pick the text.
     */
    public static class MigrationErrorVm {
        public enum ErrorType {
            INSUFFICIENT_RIGHTS,
            UNKNOWN_ERROR,
            BACKUP_FAILED,
            DATABASE_IN_USE,
            COULD_NOT_ONLINE_DATABASE
        }

        private final ErrorType errorType;

        MigrationErrorVm(ErrorType errorType) {
            this.errorType = errorType;
        }

        public static MigrationErrorVm newDatabaseInUse() {
            return new MigrationErrorVm(ErrorType.DATABASE_IN_USE);
        }

        static MigrationErrorVm newInsufficientRights() {
            return new MigrationErrorVm(ErrorType.INSUFFICIENT_RIGHTS);
        }

        static MigrationErrorVm newUnknownError() {
            return new MigrationErrorVm(ErrorType.UNKNOWN_ERROR);
        }

        static MigrationErrorVm newBackupFailed() {
            return new MigrationErrorVm(ErrorType.BACKUP_FAILED);
        }

        static MigrationErrorVm newCouldNotOnlineDatabase() {
            return new MigrationErrorVm(ErrorType.COULD_NOT_ONLINE_DATABASE);
        }

        public ErrorType getErrorType() {
            return errorType;
        }
    }
}
