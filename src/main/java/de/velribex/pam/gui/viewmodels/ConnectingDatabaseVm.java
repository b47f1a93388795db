/*
 * Opens a database connection as a dialog view model whose outcome is an optional connection,
 * completed once in onHandlersReady. The connection attempt runs as a background future that the
 * event thread awaits. The attempt's version and defects then either lead straight to connecting
 * or to a confirmation child dialog, whose choice selects connect, repair-then-connect,
 * migrate-then-connect or cancel. Errors and the data-edited notice are shown as child view models
 * in this class's categories, each awaited before the flow continues. For global connections, a
 * successful connection is also installed through DataAccess.setGlobalConnection.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseConnection;
import de.velribex.pam.db.DatabaseConnectionAttempt;
import de.velribex.pam.db.DatabaseDefect;
import de.velribex.pam.db.DatabaseErrorException;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.db.migrations.DatabaseSchemata;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.gui.viewmodels.ConnectingDatabaseVm.ConnectionConfirmationViewModel.ConfirmationResult;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildViewModelsFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategories;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmCategory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels.ChildVmHandlerRegistrar;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel.ViewModelResult;
import de.velribex.pam.gui.viewmodels.tooling.PamEventThread;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectingDatabaseVm implements DialogViewModel<Optional<DatabaseConnection>> {
    private static final Logger LOGGER = Utils.getLogger(ConnectingDatabaseVm.class);

    /**
     * Used both to compare against the attempt's initial version and as the target handed to the
     * migration view model factory.
     */
    private static final DatabaseVersion TARGET_VERSION = DatabaseSchemata.LATEST_VERSION;

    /**
     * These category keys are assigned once in the static block below and route each child view
     * model to its registered handler through childVms.
     */
    public static final ChildVmCategory<NotificationVm<DatabaseErrorVm>> DATABASE_ERROR_CATEGORY;
    public static final ChildVmCategory<ConnectionConfirmationViewModel> CONFIRM_CONNECTION_CATEGORY;
    public static final ChildVmCategory<MigrationVm> MIGRATION_CATEGORY;
    public static final ChildVmCategory<NotificationVm<DataEditedViewModel>> DATA_EDITED_CATEGORY;
    public static final ChildVmCategories CHILD_CATEGORIES;
    /**
     * Built from CHILD_CATEGORIES for this instance; every showAndAwait call on it blocks the flow
     * until that child's result is available.
     */
    private final ChildViewModels childVms;
    /**
     * Present only when created through connectDatabaseGlobal; it enables both the data-edited
     * refusal and the global state update in execute.
     */
    private final Optional<UUID> globalDbId;

    private final DatabaseInfo dbInfo;

    private final PamEventThread eventThread;

    /**
     * Creates the migration view model for a connection attempt
     */
    @FunctionalInterface
    interface MigrationViewModelFactory {
        MigrationVm from(DatabaseConnectionAttempt attempt, DatabaseVersion targetVersion);
    }

    private final MigrationViewModelFactory migrationViewModelFactory;

    /**
     * Completed exactly once, by onHandlersReady, with the outcome of execute; it is empty on
     * refusal, cancellation or any shown error.
     */
    private final ViewModelResult<Optional<DatabaseConnection>> result = new ViewModelResult<>();


    static {
        // All four categories must be registered before build is called, because CHILD_CATEGORIES
        // is built from this single builder.
        var builder = ChildVmCategories.newBuilder();
        DATABASE_ERROR_CATEGORY = builder.register("db-error");
        CONFIRM_CONNECTION_CATEGORY = builder.register("confirm-connection");
        MIGRATION_CATEGORY = builder.register("migration");
        DATA_EDITED_CATEGORY = builder.register("data-edited");
        CHILD_CATEGORIES = builder.build();
    }


    /**
     * Creates a non-global connection flow: no data-edited check is made and no global state is
     * changed.
     */
    public static ConnectingDatabaseVm connectDatabase(DatabaseInfo dbInfo, PamEventThread eventThread,
                                                       MigrationViewModelFactory migrationFactory,
                                                       ChildViewModelsFactory childVmsFactory) {
        return new ConnectingDatabaseVm(eventThread, migrationFactory, childVmsFactory, Optional.empty(), dbInfo);
    }

    /**
     * Creates a flow whose successful connection is also installed as the global connection under
     * dbId.
     */
    public static ConnectingDatabaseVm connectDatabaseGlobal(UUID dbId, DatabaseInfo dbInfo, PamEventThread eventThread,
                                                             MigrationViewModelFactory migrationFactory,
                                                             ChildViewModelsFactory childVmsFactory) {
        return new ConnectingDatabaseVm(eventThread, migrationFactory, childVmsFactory, Optional.of(dbId), dbInfo);
    }


    /**
     * Runs the entire connection flow synchronously once handlers are ready, so the child dialogs
     * it shows can be answered, and then completes the result with the flow's outcome.
     */
    @Override
    public void onHandlersReady() {
        var resultConnection = execute();
        result.complete(resultConnection);
    }


    private Optional<DatabaseConnection> execute() {
        LOGGER.log(Level.INFO, "Was requested to connect to {0} {1}", new Object[] { dbInfo.server(), dbInfo.url() });

        // Do not replace the global connection while data has been edited
        if (globalDbId.isPresent() && PAMFrame.isDataEdited()) {
            LOGGER.log(Level.INFO, "Showing data edited dialog");
            showDataEditedDialog();
            return Optional.empty();
        }

        // Connect to database
        var connection = connectDatabase();

        // If the connection was successful and it is a global connection,
        // set up everything for global usage
        if (connection.isPresent() && globalDbId.isPresent()) {
            // A failure here is only reported through showDbError; the connection is still
            // returned to the caller.
            updateGlobalState(globalDbId.get(), connection.get());
        }

        return connection;
    }


    private Optional<DatabaseConnection> connectDatabase() {
        // Attempt the connection in a background thread
        var attemptOpt = eventThread.await(CompletableFuture.supplyAsync(() -> attemptConnectingAsync(this)));
        if (attemptOpt.isEmpty())
            return Optional.empty();
        var attempt = attemptOpt.get();

        // Back in GUI thread, display various dialogs to complete connection attempt
        var confirmation = getUserConfirmation(attempt);
        LOGGER.log(Level.FINE, "User choice was {0}", new Object[] { confirmation });

        // The switch is exhaustive over ConfirmationResult, so any new choice must be handled
        // here. An attempt that is cancelled or fails releases its connection.
        var connection = switch (confirmation) {
            case CONNECT -> connect(attempt);
            case CONNECT_REPAIR -> connectAndRepair(attempt);
            case MIGRATE -> migrate(attempt);
            case CANCEL -> Optional.<DatabaseConnection>empty();
        };
        if (connection.isEmpty())
            attempt.close();
        return connection;
    }


    private ConnectingDatabaseVm(PamEventThread eventThread, MigrationViewModelFactory migrationViewModelFactory,
                                 ChildViewModelsFactory childVmsFactory,
                                 Optional<UUID> globalDbId, DatabaseInfo dbInfo) {

        // Each instance gets its own child view models, limited to the four categories registered
        // above.
        this.childVms = childVmsFactory.makeFor(CHILD_CATEGORIES);
        this.globalDbId = globalDbId;
        this.dbInfo = dbInfo;
        this.eventThread = eventThread;
        this.migrationViewModelFactory = migrationViewModelFactory;
    }



    // ASYNCHRONOUS
    private static Optional<DatabaseConnectionAttempt> attemptConnectingAsync(ConnectingDatabaseVm vm) {
        try {
            LOGGER.info("Asynchronously attempting to connect");
            DatabaseConnectionAttempt attempt = DataAccess.attemptConnecting(vm.dbInfo);
            return Optional.of(attempt);
        } catch (DatabaseErrorException e) {
            LOGGER.log(Level.WARNING, "Encountered exception while connecting", e);
            vm.eventThread.tryInvokeAndWait(() -> vm.showDbError(e));
            return Optional.empty();
        }
    }


    // SYNCHRONOUS
    private ConfirmationResult getUserConfirmation(DatabaseConnectionAttempt attempt) {
        // Derives the connect, migrate and warning flags from the attempt's initial version
        // against TARGET_VERSION.
        var compResult = VersionCompareResult.compare(attempt.getInitialVersion(), TARGET_VERSION);

        // automatically choose option if there are no problems
        boolean connectAutomatically =
            compResult.canConnect
            && !compResult.canMigrate
            && !compResult.startedMigrating
            && compResult.warning.isEmpty()
            && attempt.getDefects().isEmpty();

        if (connectAutomatically) {
            LOGGER.log(Level.INFO, "Automatically choosing to connect");
            return ConfirmationResult.CONNECT;
        }

        LOGGER.log(Level.INFO, "Requesting user decision");
        return showConfirmationDialogNew(attempt, compResult);
    }


    // SYNCHRONOUS
    private Optional<DatabaseConnection> connect(DatabaseConnectionAttempt attempt) {
        try {
            LOGGER.log(Level.INFO, "Finalizing connection");
            DatabaseConnection connection = attempt.connect();
            return Optional.of(connection);
        } catch (DatabaseErrorException e) {
            LOGGER.log(Level.WARNING, "Failed to finalize connection");
            showDbError(e);
            return Optional.empty();
        }
    }


    // SYNCHRONOUS
    private Optional<DatabaseConnection> migrate(DatabaseConnectionAttempt attempt) {
        LOGGER.log(Level.INFO, "Performing migrations");

        // Repair database first; connecting happens only after the migration
        try {
            attempt.repair();
        } catch (DatabaseErrorException e) {
            LOGGER.log(Level.WARNING, "Failed while repairing database");
            showDbError(e);
            return Optional.empty();
        }

        // Show progress view
        boolean migrated = showMigrationDialogNew(attempt);

        // Finally connect
        if (migrated)
            return connect(attempt);
        else
            return Optional.empty();
    }


    // SYNCHRONOUS
    private Optional<DatabaseConnection> connectAndRepair(DatabaseConnectionAttempt attempt) {
        LOGGER.log(Level.INFO, "Repairing before connecting");
        try {
            attempt.repair();
        } catch (DatabaseErrorException e) {
            LOGGER.log(Level.WARNING, "Failed while repairing database");
            showDbError(e);
            return Optional.empty();
        }
        return connect(attempt);
    }


    // SYNCHRONOUS
    private void updateGlobalState(UUID dbId, DatabaseConnection connection) {
        try {
            LOGGER.info("Updating global state");
            DataAccess.setGlobalConnection(dbId, connection);
        } catch (DatabaseErrorException e) {
            LOGGER.log(Level.WARNING, "Failed to update global state", e);
            showDbError(e);
        }
    }


    // SYNCHRONOUS
    private void showDbError(DatabaseErrorException e) {
        // Wraps the attempt's database error in a notification and blocks until that notification
        // completes.
        var errVm = new NotificationVm<>(new DatabaseErrorVm(e.getDbError()));
        childVms.showAndAwait(errVm, DATABASE_ERROR_CATEGORY);
    }


    // SYNCHRONOUS
    private ConfirmationResult showConfirmationDialogNew(DatabaseConnectionAttempt attempt,
                                                         VersionCompareResult compResult) {
        // The confirmation view model receives the authorization flag and the defect list, so its
        // prompt and its enabled actions reflect both.
        var confirmVm = new ConnectionConfirmationViewModel(compResult,
            attempt.isAuthorizedToMigrate(), attempt.getDefects());
        return childVms.showAndAwait(confirmVm, CONFIRM_CONNECTION_CATEGORY);
    }


    // SYNCHRONOUS
    private boolean showMigrationDialogNew(DatabaseConnectionAttempt attempt) {
        // The injected factory builds the migration view model; its boolean result decides whether
        // migrate goes on to connect.
        var migrateVm = migrationViewModelFactory.from(attempt, TARGET_VERSION);
        return childVms.showAndAwait(migrateVm, MIGRATION_CATEGORY);
    }


    // SYNCHRONOUS
    private void showDataEditedDialog() {
        // DataEditedViewModel.INSTANCE carries no data and only selects the notification content.
        var notifVm = new NotificationVm<>(DataEditedViewModel.INSTANCE);
        childVms.showAndAwait(notifVm, DATA_EDITED_CATEGORY);
    }


    @Override
    public ViewModelResult<Optional<DatabaseConnection>> viewModelResult() {
        return result;
    }

    @Override
    public ChildVmHandlerRegistrar childRegistrar() {
        return childVms.registrar();
    }

    @Override
    public Action closeAction() {
        // Built with a false property and an empty body, so a close request does nothing to this
        // flow.
        return new SimpleAction(new SimpleProperty<>(false), () -> {});
    }



    /**
     * Immutable flags from comparing a database version with the program's target version; they
     * are read directly by getUserConfirmation and the confirmation view model.
     */
    private static final class VersionCompareResult {
        private final boolean canConnect;
        private final boolean canMigrate;
        private final Optional<ConnectWarning> warning;
        private final boolean startedMigrating;

        public VersionCompareResult(boolean canConnect, boolean canMigrate,
                                    Optional<ConnectWarning> warning, boolean startedMigrating) {
            this.canConnect = canConnect;
            this.canMigrate = canMigrate;
            this.warning = warning;
            this.startedMigrating = startedMigrating;

            // Invariants: a database with an interrupted migration is never connectable, and a
            // warning only accompanies a connectable version.
            assert !(startedMigrating && canConnect);
            assert !(warning.isPresent() && !canConnect);
        }


        /**
         * With a target of 3.2: a database at 3.1 gives canConnect, canMigrate and
         * NOT_ALL_FEATURES_SUPPORTED_BY_DB; at 3.4 it gives canConnect with
         * COPY_MAY_NOT_COPY_ALL_ATTRIBUTES; at 2.5 it gives neither flag; a major of -1 marks a
         * started migration. canMigrate looks only at the minor versions.
         */
        public static VersionCompareResult compare(DatabaseVersion dbVersion, DatabaseVersion pamVersion) {
            boolean canConnect = dbVersion.major() == pamVersion.major();
            boolean canMigrate = dbVersion.minor() < pamVersion.minor();
            boolean startedMigrating = dbVersion.major() == -1;

            Optional<ConnectWarning> warning;
            if (canConnect && dbVersion.minor() < pamVersion.minor())
                warning = Optional.of(ConnectWarning.NOT_ALL_FEATURES_SUPPORTED_BY_DB);
            else if (canConnect && dbVersion.minor() > pamVersion.minor())
                warning = Optional.of(ConnectWarning.COPY_MAY_NOT_COPY_ALL_ATTRIBUTES);
            else
                warning = Optional.empty();

            return new VersionCompareResult(canConnect, canMigrate, warning, startedMigrating);
        }
    }


    /**
     * Set by VersionCompareResult.compare only for a connectable version whose minor differs from
     * the target's.
     */
    public enum ConnectWarning {
        NOT_ALL_FEATURES_SUPPORTED_BY_DB,
        COPY_MAY_NOT_COPY_ALL_ATTRIBUTES
    }


    public enum DataEditedViewModel {
        INSTANCE
    }


    /**
     * Confirmation dialog model without children. connect, migrate and connectRepair complete the
     * result only when their matching can-method allows it, while cancel always completes it.
     */
    public static final class ConnectionConfirmationViewModel
        implements ModalViewModel<ConnectionConfirmationViewModel.ConfirmationResult> {
        public enum Prompt {
            MUST_UPGRADE,     // no connect, migrate possible
            MAY_UPGRADE,      // connect possible, migrate possible
            MAY_REPAIR,       // connect possible, migrate impossible, connect-reconstruct
            FUTURE_MID_UPGRADE,   // stop: no connect, no migrate
            FUTURE_INCOMPATIBLE,  // stop: no connect, no migrate
            FUTURE_COMPATIBLE,    // connect possible, migrate would be impossible
            MUST_UPGRADE_NO_AUTH, // no connect, migrate would be possible but not authorized
            MAY_UPGRADE_NO_AUTH,  // connect possible, migrate would be possible but not authorized
            MAY_REPAIR_NO_AUTH,   // connect, migrate would be possible but not authorized. Repair also not possible (due to no authorization)
        }

        enum ConfirmationResult {
            CONNECT,
            CONNECT_REPAIR,
            MIGRATE,
            CANCEL
        }


        public static final ChildVmCategories CHILD_CATEGORIES = ChildViewModels.NO_CHILDREN.categories();
        private final ViewModelResult<ConfirmationResult> result = new ViewModelResult<>();

        private final VersionCompareResult compResult;
        private final boolean authorizedToMigrate;
        private final List<DatabaseDefect> defects;

        public ConnectionConfirmationViewModel(VersionCompareResult compResult, boolean authorizedToMigrate,
                                               List<DatabaseDefect> defects) {
            this.compResult = compResult;
            this.authorizedToMigrate = authorizedToMigrate;
            this.defects = defects;
        }


        /**
         * The branch order matters: a connectable database at 3.4 with defects yields MAY_REPAIR
         * before the FUTURE_COMPATIBLE check is reached. The fallthrough case (connectable, not
         * migratable, no defects, no newer-minor warning) is exactly the one getUserConfirmation
         * connects automatically, so this dialog is not shown for it.
         */
        public Prompt getPrompt() {
            boolean canConnect = compResult.canConnect;
            boolean canMigrate = compResult.canMigrate;
            Optional<ConnectWarning> warning = compResult.warning;
            boolean startedMigrating = compResult.startedMigrating;

            if (!canConnect && canMigrate)
                return authorizedToMigrate ? Prompt.MUST_UPGRADE : Prompt.MUST_UPGRADE_NO_AUTH;
            else if (canConnect && canMigrate)
                return authorizedToMigrate ? Prompt.MAY_UPGRADE : Prompt.MAY_UPGRADE_NO_AUTH;
            else if (canConnect && !canMigrate && !defects.isEmpty())
                return authorizedToMigrate ? Prompt.MAY_REPAIR : Prompt.MAY_REPAIR_NO_AUTH;
            else if (!canConnect && !canMigrate && startedMigrating)
                return Prompt.FUTURE_MID_UPGRADE;
            else if (canConnect && !canMigrate
                    && warning.equals(Optional.of(ConnectWarning.COPY_MAY_NOT_COPY_ALL_ATTRIBUTES)))
                return Prompt.FUTURE_COMPATIBLE;
            else if (!canConnect && !canMigrate && !startedMigrating)
                return Prompt.FUTURE_INCOMPATIBLE;
            else
                assert false;
            return null;
        }


        public boolean canConnect() {
            return compResult.canConnect;
        }

        /**
         * When the version is not connectable the call is ignored, and the result stays incomplete
         * until another choice is made.
         */
        public void connect() {
            if (canConnect()) {
                result.complete(ConfirmationResult.CONNECT);
            }
        }


        /**
         * A migratable version alone is not enough; the attempt must also be authorized to
         * migrate.
         */
        public boolean canMigrate() {
            if (compResult.canMigrate && authorizedToMigrate)
                return true;
            return false;
        }

        public void migrate() {
            if (canMigrate()) {
                result.complete(ConfirmationResult.MIGRATE);
            }
        }


        /**
         * Mirrors the MAY_REPAIR prompt condition, so repair is offered only for a connectable,
         * non-migratable, defective database with authorization.
         */
        public boolean canConnectRepair() {
            if (compResult.canConnect && !compResult.canMigrate
                    && authorizedToMigrate && !defects.isEmpty())
                return true;
            return false;
        }

        public void connectRepair() {
            if (canConnectRepair()) {
                result.complete(ConfirmationResult.CONNECT_REPAIR);
            }
        }


        /**
         * Always available, whatever the prompt.
         */
        public void cancel() {
            result.complete(ConfirmationResult.CANCEL);
        }


        @Override
        public ViewModelResult<ConfirmationResult> viewModelResult() {
            return result;
        }

        @Override
        public ChildVmHandlerRegistrar childRegistrar() {
            return ChildViewModels.NO_CHILDREN.registrar();
        }
    }
}
