/*
 * Migrates the local Firebird databases listed in the default database list from Firebird 2.5 to
 * Firebird 5 for a modal dialog. Before the dialog runs, listUpgradableDbs probes each localhost
 * entry and detectSettings fills the path and password properties. The OK action then hands a
 * snapshot of these values to MigrateDatabaseJob, which runs on a background thread. The job
 * starts a private Firebird 2.5 server from a temporary copy, backs up each database with its
 * gbak, stops that server, and restores the backups with Firebird 5's gbak. At each step where the
 * user must act, the job blocks on a notification child view model. Status changes are posted to
 * the AWT event thread as immutable copies.
 */
package de.velribex.pam.gui.viewmodels;

import de.velribex.pam.Config;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.gui.viewmodels.tooling.Action;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.gui.viewmodels.tooling.DialogViewModel;
import de.velribex.pam.gui.viewmodels.tooling.EventSource;
import de.velribex.pam.gui.viewmodels.tooling.ModalViewModel;
import de.velribex.pam.gui.viewmodels.tooling.SimpleAction;
import de.velribex.pam.gui.viewmodels.tooling.SimpleEventSource;
import de.velribex.pam.gui.viewmodels.tooling.SimpleProperty;
import de.velribex.pam.gui.viewmodels.tooling.WritableProperty;

import java.awt.EventQueue;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class Firebird5MigrationVm implements DialogViewModel<Utils.NoData> {

    private static final Logger LOGGER = Utils.getLogger(Firebird5MigrationVm.class);

    public enum RequestedUserAction {
        /** Request the user to stop the locally run Firebird 5. */         STOP_FIREBIRD_5,
        /** Request the user to start the locally run Firebird 5. */        START_FIREBIRD_5,
        /** Server restoration completed successfully */                    COMPLETED_OK,
        /** Server restoration completed with errors on some databases */   COMPLETED_WITH_ERROR,
        /** Could not copy the security file, probably not accessible. */   ERROR_COPY_SECURITY,
    }

    /**
     * Child view model categories registered once in the static block; every user prompt of the
     * job, including completion and the security-file error, is shown under the first one.
     */
    public static final ChildViewModels.ChildVmCategory<NotificationVm<RequestedUserAction>>
            REQUEST_USER_ACTION_CATEGORY;
    public static final ChildViewModels.ChildVmCategory<NotificationVm<Utils.NoData>>
            ERROR_CATEGORY;
    public static final ChildViewModels.ChildVmCategories CHILD_CATEGORIES;
    static {
        final var builder = ChildViewModels.ChildVmCategories.<Firebird5MigrationVm>newBuilder();
        REQUEST_USER_ACTION_CATEGORY = builder.register("start-firebird5");
        ERROR_CATEGORY = builder.register("error");
        CHILD_CATEGORIES = builder.build();
    }

    private final ChildViewModels childVms;

    /**
     * Completed either by cancel or by a job whose migrate call returned true; a job that stops
     * early leaves it open, so the dialog stays up.
     */
    private final ModalViewModel.ViewModelResult<Utils.NoData> result = new ModalViewModel.ViewModelResult<>();

    private final SimpleProperty<String> firebird5InstallPath = new SimpleProperty<>("");
    private final SimpleProperty<Boolean> firebird2ShouldImportData = new SimpleProperty<>(true);
    private final SimpleProperty<String> firebird2DataPath = new SimpleProperty<>("");
    private final SimpleProperty<char[]> firebird2SysdbaPassword = new SimpleProperty<>(new char[]{});
    /**
     * Gates okAction and is checked again inside ok, so only one job runs at a time; it is reset
     * on the event thread when the job ends, whether or not it failed.
     */
    private final SimpleProperty<Boolean> isIdle = new SimpleProperty<>(true);

    private final SimpleAction okAction = new SimpleAction(isIdle, this::ok);
    /**
     * The cancel action is built on its own property that is always true, so it stays enabled
     * while a job runs.
     */
    private final SimpleAction cancelAction = new SimpleAction(new SimpleProperty<>(true), this::cancel);

    private final SimpleEventSource<Void> statusChangedEvent = new SimpleEventSource<>();

    /** The sysdba password of the server preinstalled on the local system */
    private String firebird5SysdbaPassword = "";

    /**
     * One value per entry, at the same index as entries; listUpgradableDbs sets the first three,
     * and the job moves NEED_MIGRATE to BACKED_UP or ERROR_BACKUP, then BACKED_UP to SUCCESS or
     * ERROR_RESTORE.
     */
    public static enum Status {
        CANNOT_CONNECT,
        IS_MIGRATED,
        NEED_MIGRATE,
        BACKED_UP,
        SUCCESS,
        ERROR_BACKUP,
        ERROR_RESTORE,
    }

    /** Databases considered for migration. */
    public List<Map.Entry<UUID, DatabaseList.DatabaseEntry>> entries = new ArrayList<>();
    /**
     * Immutable snapshot from the last listUpgradableDbs call; every job starts from it, not from
     * the current status, so a second OK press retries from the probed state.
     */
    private List<Status> initialStatus = List.of();
    /** Result status for each entry. */
    public List<Status> status = new ArrayList<>();

    /**
     * The child view models are scoped to CHILD_CATEGORIES, so only the two categories above can
     * be shown through them.
     */
    public Firebird5MigrationVm(ChildViewModels.ChildViewModelsFactory childVmsFactory) {
        this.childVms = childVmsFactory.makeFor(CHILD_CATEGORIES);
    }

    /**
     * Builds new local lists and assigns the fields only after the loop, so a rethrown
     * authorization failure leaves every field as it was.
     */
    public void listUpgradableDbs(String sysdbaPassword) throws SQLInvalidAuthorizationSpecException {
        final var entries = new ArrayList<Map.Entry<UUID, DatabaseList.DatabaseEntry>>();
        final var status = new ArrayList<Status>();
        final var list = DatabaseList.getDefault();
        for (final var entry : list.getEntries()) {
            // Only entries whose server is exactly "localhost" are considered; all others are left
            // out of entries and status entirely.
            if (!entry.getValue().server().equals("localhost")) {
                continue;
            }

            final var dbEntry = entry.getValue();
            entries.add(entry);
            try {
                // The connection is opened only as a probe and closed right away; success with the
                // given sysdba password means the database already opens on the running server.
                DataAccess.establishRawConnection(
                        new DatabaseInfo(
                                dbEntry.name(),
                                dbEntry.server(),
                                dbEntry.url(),
                                "sysdba",
                                sysdbaPassword
                        )
                ).close();
                status.add(Status.IS_MIGRATED);
            } catch (SQLInvalidAuthorizationSpecException e) {
                // A wrong password is reported to the caller instead of being recorded as a
                // per-database status.
                throw e;
            } catch (SQLException e) {
                // This one Firebird error code is taken to mean that the file needs migration; any
                // other SQL error is logged and marked CANNOT_CONNECT.
                if (e.getErrorCode() == 335544379) {
                    status.add(Status.NEED_MIGRATE);
                    continue;
                }
                LOGGER.log(Level.WARNING, "Could not determine ODS of Database '%s' due to an exception.".formatted(dbEntry.url()), e);
                status.add(Status.CANNOT_CONNECT);
            }
        }
        // The password that worked here becomes the Firebird 5 password and also the default for
        // the 2.5 password, which the user may still edit.
        this.firebird5SysdbaPassword = sysdbaPassword;
        this.firebird2SysdbaPassword.set(sysdbaPassword.toCharArray());
        this.entries = entries;
        this.initialStatus = List.copyOf(status);
        this.status = status;
    }

    /**
     * Checks fixed default Windows install folders by the presence of a known file; the Firebird 5
     * path is only set when found, while the import flag is always set either way.
     */
    public void detectSettings(DatabaseList list) {
        {
            final var f5Path = "C:\\Program Files\\Firebird\\Firebird_5_0";
            if (Files.exists(Path.of(f5Path + "\\firebird.exe"))) {
                firebird5InstallPath.set(f5Path);
            }
        }
        {
            final var f25Path = "C:\\Program Files (x86)\\Firebird\\Firebird_2_5";
            if (Files.exists(Path.of(f25Path + "\\security2.fdb"))) {
                firebird2ShouldImportData.set(true);
                firebird2DataPath.set(f25Path);
            } else {
                firebird2ShouldImportData.set(false);
            }
        }
        // Takes the stored password of the first localhost entry logged in as sysdba, replacing
        // whatever 2.5 password was set before; entries without a stored password are skipped.
        for (final var entry : list.getEntries()) {
            final var dbEntry = entry.getValue();
            if (dbEntry.server().equals("localhost") && dbEntry.username().equals("sysdba") && dbEntry.password().isPresent()) {
                final var password = dbEntry.password().get().toCharArray();
                firebird2SysdbaPassword.set(password);
                break;
            }
        }
    }

    /**
     * Immutable snapshot of the dialog inputs, so the worker thread never reads the live
     * properties; onNewStatus receives the same mutable list after each change.
     */
    private record MigrateDatabaseJob(
            boolean firebird2ShouldImportData,
            String firebird2DataPath,
            String firebird5InstallPath,
            String firebird5SysdbaPassword,
            char[] firebird2SysdbaPassword,
            List<Map.Entry<UUID, DatabaseList.DatabaseEntry>> entries,
            ChildViewModels childVms,
            Consumer<List<Status>> onNewStatus,
            List<Status> initialStatus
    ) {
        private boolean migrate() throws IOException, InterruptedException {
            // Works on a copy of the initial status so that indexes line up with entries.
            final var status = new ArrayList<>(initialStatus);
            onNewStatus.accept(status);

            // The finally at the end of this method removes the temporary server copy on every
            // exit path, including the early security-file return and thrown exceptions.
            final var tempPath = Files.createTempDirectory("pam-migrate-fb5");
            try {
            final var srcPath = Config.INSTALLPATH.resolve("Firebird 2.5.9");
            try (final var stream = Files.walk(srcPath)) {
                // Files.walk visits each directory before its contents, so copying a directory
                // entry creates it before its files are copied in; IOExceptions are wrapped
                // because the lambda cannot throw them, and ok catches them as RuntimeException.
                stream.forEach(source -> {
                    try {
                        Files.copy(source, tempPath.resolve(srcPath.relativize(source)), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            final var directory25 = tempPath;
            // Instruct Firebird 2.5 to only listen on the loopback address,
            // making it more difficult for other users on the system to
            // connect to it without authorization.
            final var config = Files.readString(directory25.resolve("firebird.conf"));
            // MULTILINE lets ^ and $ match each line, so the first RemoteBindAddress line is found
            // anywhere in the file.
            final var pattern = Pattern.compile("^RemoteBindAddress\\s*=\\s*(.*)$", Pattern.MULTILINE);
            final var matcher = pattern.matcher(config);
            if (!matcher.find() || !"127.0.0.1".equals(matcher.group(1))) {
                Files.writeString(directory25.resolve("firebird.conf"), config + "\nRemoteBindAddress = 127.0.0.1");
            }

            // The copied security2.fdb replaces the bundled one, so the temporary 2.5 server
            // accepts the old installation's users and passwords.
            if (firebird2ShouldImportData) {
                try {
                    Files.copy(
                            Path.of(firebird2DataPath).resolve("security2.fdb"),
                            directory25.resolve("security2.fdb"),
                            StandardCopyOption.REPLACE_EXISTING
                    );
                } catch (IOException e) {
                    childVms.showAndAwaitAnyThread(
                            new NotificationVm<>(RequestedUserAction.ERROR_COPY_SECURITY),
                            REQUEST_USER_ACTION_CATEGORY
                    );
                    // Returning false keeps the dialog open, because ok completes the result only
                    // on true.
                    return false;
                }
            }

            final var directory50 = Path.of(firebird5InstallPath);
            final var passwordSysdba50 = firebird5SysdbaPassword;
            final var passwordSysdba25 = new String(firebird2SysdbaPassword);
            // Blocks until the user confirms that Firebird 5 is stopped, before the 2.5 server is
            // started.
            childVms.showAndAwaitAnyThread(
                    new NotificationVm<>(RequestedUserAction.STOP_FIREBIRD_5),
                    REQUEST_USER_ACTION_CATEGORY
            );
            LOGGER.log(Level.INFO, "Starting Firebird 2.5 Server");
            // Runs the server with the -a switch; FIREBIRD points at the temporary copy, so the
            // server is rooted there and not in any installed 2.5.
            final var pb = new ProcessBuilder(directory25.resolve("bin/fbserver.exe").toString(), "-a");
            pb.directory(directory25.resolve("bin").toFile());
            pb.environment().put("FIREBIRD", directory25.toString());
            final Process serverProcess = pb.start();
            // The prompt above no longer gives the server time to start, so it gets a fixed wait.
            Thread.sleep(5_000);
            // TODO: Replace with better readiness detection. This is a very
            // shaky heuristics as the server interface does not provide
            // clients a way of waiting until the server is ready.
            LOGGER.log(Level.INFO, "Assuming server warmed up");
            // Maps each entry key to the file that was backed up, which is also where the restored
            // database ends up.
            final var outputPaths = new HashMap<UUID, String>();
            try {
                for (int i = 0; i < entries.size(); ++i) {
                    // Only entries still marked NEED_MIGRATE are backed up; already migrated or
                    // unreachable ones keep their status.
                    if (status.get(i) != Status.NEED_MIGRATE) continue;
                    final var entry = entries.get(i);
                    final var dbEntry = entry.getValue();
                    LOGGER.log(Level.INFO, String.format("Backing up database %s", dbEntry.url()));
                    try {
                        // Probes write access to the database's folder by creating and deleting a
                        // sibling file; if that works, the database is migrated in place.
                        final var testFile = Path.of(dbEntry.url() + ".TEST");
                        Files.deleteIfExists(testFile);
                        Files.createFile(testFile);
                        Files.deleteIfExists(testFile);
                        outputPaths.put(entry.getKey(), dbEntry.url());
                    } catch (IOException e) {
                        final var testPath = Path.of(dbEntry.url());
                        // If the folder is not writable, the file is copied into the application's
                        // database folder; for example, shop.fdb with key k becomes shop-k.gdb
                        // there, since the regex drops only the last extension.
                        final var fileNameWithOutExt = testPath.getFileName().toString().replaceFirst("[.][^.]+$", "");
                        final var resultPath = Config.DATABASEPATH.resolve(fileNameWithOutExt + "-" + entry.getKey().toString() + ".gdb").toString();
                        outputPaths.put(entry.getKey(), resultPath);
                        Files.copy(Path.of(dbEntry.url()), Path.of(resultPath), StandardCopyOption.REPLACE_EXISTING);
                    }
                    final var sourceFile = outputPaths.get(entry.getKey());
                    final var gbakFile = sourceFile + ".gbak";
                    // An old .gbak next to the source is removed first.
                    Files.deleteIfExists(Path.of(gbakFile));
                    final var pb25 = new ProcessBuilder(directory25.resolve("bin/gbak.exe").toString(),
                            "-backup", "-garbage_collect", "-user", "sysdba", "-password", passwordSysdba25,
                            sourceFile, gbakFile);
                    final var p25 = pb25.start();
                    // gbak gets 30 seconds; a process that has not finished is killed and waited
                    // for, and is counted as a failure even if its exit code happens to be 0.
                    final var terminated = p25.waitFor(30, TimeUnit.SECONDS);
                    if (!terminated) {
                        p25.destroyForcibly().waitFor();
                    }
                    if (terminated && p25.exitValue() == 0) {
                        status.set(i, Status.BACKED_UP);
                    } else {
                        // The output streams are read only on failure and only after the process
                        // has ended, and both are logged together.
                        final String stdout, stderr;
                        try (final var stdoutStream = p25.getInputStream();
                             final var stderrStream = p25.getErrorStream()
                        ) {
                            stdout = new String(stdoutStream.readAllBytes());
                            stderr = new String(stderrStream.readAllBytes());
                        }
                        LOGGER.log(Level.SEVERE, String.format("Failed to back up database.\nstdout:\n%s\nstderr:\n%s", stdout, stderr));
                        status.set(i, Status.ERROR_BACKUP);
                    }
                    // Published after each database so the dialog shows progress one row at a
                    // time.
                    onNewStatus.accept(status);
                }
            } finally {
                LOGGER.log(Level.INFO, "Stopping Firebird 2.5 server");
                serverProcess.destroy();
            }
            serverProcess.waitFor();
            LOGGER.log(Level.INFO, "Firebird 2.5 stopped");
            // Blocks until the user confirms that Firebird 5 is running again, because the
            // restores below use its gbak.
            childVms.showAndAwaitAnyThread(
                    new NotificationVm<>(RequestedUserAction.START_FIREBIRD_5),
                    REQUEST_USER_ACTION_CATEGORY
            );
            for (int i = 0; i < entries.size(); ++i) {
                // Only databases whose backup succeeded are restored.
                if (status.get(i) != Status.BACKED_UP) continue;
                final var entry = entries.get(i);
                final var dbEntry = entry.getValue();
                LOGGER.log(Level.INFO, String.format("Restoring database %s", dbEntry.url()));
                final String sourceFile = dbEntry.url();
                final String outputFile = outputPaths.get(entry.getKey());
                final String gbakFile = outputFile + ".gbak";
                // Restores into a separate .migrated.gdb file first, so a failed restore never
                // overwrites the database or its copy.
                final String destFile = outputFile + ".migrated.gdb";
                // The -c flag creates a new database from the backup and -n is passed to the
                // Firebird 5 gbak; both authenticate with the password that passed the probe in
                // listUpgradableDbs.
                final var pb50 = new ProcessBuilder(directory50.resolve("gbak.exe").toString(),
                        "-c", "-n", "-user", "sysdba", "-password", passwordSysdba50,
                        gbakFile, destFile);
                final var p50 = pb50.start();
                final var terminated = p50.waitFor(30, TimeUnit.SECONDS);
                final int exitCode;
                if (terminated) {
                    exitCode = p50.waitFor();
                } else {
                    // A timeout is recorded as exit code -1, so it takes the failure branch below.
                    exitCode = -1;
                    p50.destroyForcibly().waitFor();
                }
                if (exitCode != 0) {
                    final String stdout, stderr;
                    try (final var stdoutStream = p50.getInputStream();
                         final var stderrStream = p50.getErrorStream()
                    ) {
                        stdout = new String(stdoutStream.readAllBytes());
                        stderr = new String(stderrStream.readAllBytes());
                    }

                    LOGGER.log(Level.SEVERE, String.format("Failed to restore database.\nstdout:\n%s\nstderr:\n%s", stdout, stderr));
                    status.set(i, Status.ERROR_RESTORE);
                } else {
                    // Equal paths mean the in-place case: the 2.5 file is kept as .firebird25.bak
                    // and the migrated file takes its name, so the list entry needs no change.
                    if (Objects.equals(sourceFile, outputFile)) {
                        Files.move(Path.of(sourceFile), Path.of(sourceFile + ".firebird25.bak"), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(Path.of(destFile), Path.of(outputFile));
                    } else {
                        // In the copy case, the migrated file replaces the 2.5 copy, and the list
                        // entry is rewritten to point at that new path with all other fields
                        // unchanged.
                        Files.move(Path.of(destFile), Path.of(outputFile), StandardCopyOption.REPLACE_EXISTING);
                        final var newEntry = new DatabaseList.DatabaseEntry(
                                dbEntry.name(),
                                dbEntry.server(),
                                outputFile,
                                dbEntry.username(),
                                dbEntry.savePassword(),
                                dbEntry.password()
                        );
                        DatabaseList.getDefault().updateEntry(entry.getKey(), newEntry);
                    }
                    // The backup file is deleted only after a successful restore; on failure it
                    // stays next to the database.
                    Files.delete(Path.of(gbakFile));
                    status.set(i, Status.SUCCESS);
                }
                onNewStatus.accept(status);
            }
            LOGGER.log(Level.INFO, "Migration finished");

            // Success requires every entry to be IS_MIGRATED or SUCCESS, so a database that was
            // already unreachable at probe time still yields COMPLETED_WITH_ERROR; the switch
            // expression must cover each Status value, so adding one forces this decision.
            final var isOk = status.stream().allMatch((s) ->
                switch (s) {
                    case IS_MIGRATED,
                         SUCCESS -> true;
                    case NEED_MIGRATE,
                         BACKED_UP,
                         CANNOT_CONNECT,
                         ERROR_RESTORE,
                         ERROR_BACKUP -> false;
                }
            );
            if (isOk) {
                childVms.showAndAwaitAnyThread(
                        new NotificationVm<>(RequestedUserAction.COMPLETED_OK),
                        REQUEST_USER_ACTION_CATEGORY
                );
            } else {
                childVms.showAndAwaitAnyThread(
                        new NotificationVm<>(RequestedUserAction.COMPLETED_WITH_ERROR),
                        REQUEST_USER_ACTION_CATEGORY
                );
            }
            // Returns true even when some databases failed, so after the completion notice the
            // dialog closes.
            return true;
            } finally {
                deleteTree(tempPath);
            }
        }
    }

    /**
     * Sorting the walked paths in reverse puts children before their parent, so each directory is
     * empty when its turn comes; each failure is logged, and the remaining paths are still
     * attempted.
     */
    private static void deleteTree(Path root) {
        try (final var stream = Files.walk(root)) {
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Could not delete temporary file '%s'.".formatted(p), e);
                }
            });
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not delete temporary directory '%s'.".formatted(root), e);
        }
    }

    @Override
    public ChildViewModels.ChildVmHandlerRegistrar childRegistrar() {
        return childVms.registrar();
    }

    @Override
    public ModalViewModel.ViewModelResult<Utils.NoData> viewModelResult() {
        return this.result;
    }

    @Override
    public Action closeAction() {
        return cancelAction;
    }

    public Action okAction() {
        return okAction;
    }

    public Action cancelAction() {
        return cancelAction;
    }

    public WritableProperty<String> firebird5InstallPath() {
        return firebird5InstallPath;
    }

    public WritableProperty<Boolean> firebird2ShouldImportData() {
        return firebird2ShouldImportData;
    }

    public WritableProperty<String> firebird2DataPath() {
        return firebird2DataPath;
    }

    public WritableProperty<char[]> firebird2SysdbaPassword() {
        return firebird2SysdbaPassword;
    }

    public EventSource<Void> statusChangedEvent() {
        return statusChangedEvent;
    }

    /**
     * The isIdle check guards direct calls as well as the action's own enable state.
     */
    private void ok() {
        if (!isIdle.get()) return;

        this.isIdle.set(false);

        // The worker keeps changing its list, so each update is copied before being handed to the
        // event thread, and listeners read status only there.
        final var onNewStatus = (Consumer<List<Status>>) (newStatus) -> {
            EventQueue.invokeLater(() -> {
                this.status = List.copyOf(newStatus);
                this.statusChangedEvent.raise(null);
            });
        };

        // The current property values and a copy of entries are captured now; later edits in the
        // dialog do not affect a running job.
        final var job = new MigrateDatabaseJob(
                firebird2ShouldImportData.get(),
                firebird2DataPath.get(),
                firebird5InstallPath.get(),
                this.firebird5SysdbaPassword,
                this.firebird2SysdbaPassword.get(),
                List.copyOf(entries),
                childVms,
                onNewStatus,
                initialStatus
        );

        // Runs on the common fork-join pool; exceptions are logged and shown as an error
        // notification, and the result is left open so the user can retry or cancel.
        CompletableFuture.runAsync(() -> {
            try {
                final var ok = job.migrate();
                if (ok) {
                    EventQueue.invokeLater(() -> result.complete(Utils.NoData.INSTANCE));
                }
            } catch (RuntimeException | IOException | InterruptedException e) {
                LOGGER.log(Level.WARNING, "Migrating to new server version failed", e);
                try {
                    childVms.showAndAwaitAnyThread(new NotificationVm<>(Utils.NoData.INSTANCE), ERROR_CATEGORY);
                } catch (InterruptedException e1) {
                    // An interrupt while the error notice is shown is wrapped and escapes the
                    // task; the finally still reenables the dialog.
                    throw new RuntimeException(e1);
                }
            } finally {
                EventQueue.invokeLater(() -> isIdle.set(true));
            }
        });
    }

    private void cancel() {
        result.complete(Utils.NoData.INSTANCE);
    }

    /**
     * Only databases that were already readable count; entries restored as SUCCESS do not, and an
     * empty list gives true.
     */
    public boolean allDbsAreMigrated() {
        return this.status.stream().allMatch(s -> s == Status.IS_MIGRATED);
    }
}
