/*
 * Keeps one process-wide Firebird connection and uses it to read and write materials, material
 * types, measurements and their result triples. setGlobalConnection must run before the query and
 * update methods. It puts the connection, its shared Statement and the login details into static
 * fields, and it fills the material type cache that the lookup methods read. Writes run in one
 * manual-commit transaction: composite operations such as insertMaterial chain several entry
 * updates and commit once, and public entry points roll back on SQLException. Separate helpers
 * create, delete, probe and copy databases over raw connections that leave the global state alone,
 * and they report failures in Swing dialogs chosen by the last three digits of the driver error
 * code.
 */
package de.velribex.pam.db;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.db.migrations.DatabaseSchemata;
import de.velribex.pam.db.migrations.InvalidVersionException;
import de.velribex.pam.db.migrations.MigrationState;
import de.velribex.pam.db.migrations.MigrationStrategies;
import de.velribex.pam.db.migrations.V00CreateDatabase;
import de.velribex.pam.gui.ConnectingDatabaseDialog;
import de.velribex.pam.gui.GuiFactory;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.gui.viewmodels.ConnectingDatabaseVm;
import de.velribex.pam.gui.viewmodels.ViewModelFactory;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.AxisScaling;
import de.velribex.pam.model.BuiltInMeasurementType;
import de.velribex.pam.model.CustomMeasurementType;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialErrorException;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.MeasurementColumns;
import de.velribex.pam.model.MeasurementType;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.ResultTripel;
import de.velribex.pam.model.UnknownMeasurementType;

import java.awt.Dialog;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.firebirdsql.gds.TransactionParameterBuffer;
import org.firebirdsql.jdbc.FirebirdConnection;
import org.firebirdsql.management.FBManager;

/**
 * Mediates the access to the DB. Offer a lot of static functionality;
 * connections are managed here globally.
 *
 */
public class DataAccess {

    /**
     * Used in two places: in connection URLs when Config asks for an explicit port, and as the
     * port that FBManager contacts when creating or dropping a database.
     */
    private static final int FIREBIRD_PORT = 3050;
    /**
     * Applied twice in establishRawConnection: as the JVM-wide DriverManager login timeout and as
     * the driver's own connectTimeout property.
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 10;
    /**
     * insertMaterialType2 rethrows once its try counter reaches this value, so a material type
     * insert runs at most ten times.
     */
    private static final int INSERT_MAX_TRYS = 10;
    private static final Logger LOGGER = Utils.getLogger(DataAccess.class);
    /**
     * All relations formerly known as tables in the database.
     */
    private static final String[] ALL_TABLES = new String[]{
        "MATERIALTYPE", "MATERIAL", "MIXTURE",
        "PLASTIC_MASTER", "FILLER_MASTER", "PLASTIC_PLASTIC_MASTER", "PLASTIC_FILLER_MASTER",
        "MEASUREMENTTYPE", "MEASUREMENT", "RESULTTRIPEL",
        "VERSION",};
    /**
     * The wrapper for the active connection. updateGlobalConnectionState closes it before
     * replacing it, and getMaterialAttributes reads the attribute set that belongs to this
     * database from it.
     */
    private static DatabaseConnection connectionObject = null;
    /**
     * Copied from connectionObject. Every commit and rollBack in this class acts on this one
     * transaction, so an error in one write path also discards changes that other callers have not
     * yet committed.
     */
    private static Connection con = null;	// connection to DB
    /**
     * Shared by execQuery and execStmt. Under JDBC, running this Statement again closes the
     * ResultSet it returned before, so a caller must finish reading one execQuery result before it
     * triggers another.
     */
    private static Statement stmt = null; // for execution of select-statements
    /**
     * Public mirrors of the active connection's identity. They start empty (NUL_UUID and nulls)
     * and are overwritten together by updateGlobalConnectionState; copyMaterial saves them so it
     * can reconnect afterwards.
     */
    public static UUID databaseId = Utils.NUL_UUID;
    public static String databasename = null;
    public static String databaseurl = null;
    public static String databaseserver = null;
    public static String databaseuser = null;
    /**
     * Kept only so that the cross-database copyMaterial can rebuild the previous DatabaseInfo and
     * reconnect.
     */
    private static String userpassword = null;
    private static String drivername = null;
    private static String driverurl = null;
    /**
     * Last known reachability, keyed by the exact server string. set_serverStatus writes it after
     * successful operations, after unreachable-server errors and after every isServerReachable
     * check; isServerReachable also reads it as a fallback.
     */
    private static final HashMap<String, Boolean> serverIsReachableCache = new HashMap<>();
    /**
     * Null until loadMaterialTypes first succeeds, so every cache lookup below needs a connected
     * database. addMaterialType appends to it, and loadMaterialTypes replaces it as a whole.
     */
    private static List<MaterialType> cachedMaterialTypes;

    /**
     * Lists only the keys whose database column differs from the upper-cased key name. For
     * example, Attrs.COMMENT is stored in TEXT and Attrs.MFR in MFI.
     */
    private static final Map<MaterialAttributeKey, String> SPECIAL_COLUMN_NAMES = Map.ofEntries(
            Map.entry(Attrs.DATE_CREATED, "DATECREATE"),
            Map.entry(Attrs.DATE_CHANGED, "DATECHANGE"),
            Map.entry(Attrs.COMMENT, "TEXT"),
            Map.entry(Attrs.MFR, "MFI"),
            Map.entry(Attrs.MFR_TEST_TEMPERATURE, "MFI_TEST_TEMPERATURE"),
            Map.entry(Attrs.MFR_TEST_WEIGHT, "MFI_TEST_WEIGHT"),
            Map.entry(Attrs.MVR, "MVR"),
            Map.entry(Attrs.MVR_TEST_TEMPERATURE, "MVR_TEST_TEMPERATURE"),
            Map.entry(Attrs.MVR_TEST_WEIGHT, "MVR_TEST_WEIGHT")
    );

    /**
     * Only static members are used, so no instances are created.
     */
    private DataAccess() {
    }

    static {
        // specify defaults for connection
        drivername = "firebird";

        // Every URL made by makeConnectionUrl starts with this prefix. drivername, set just above,
        // decides whether createDatabase and deleteDatabase use FBManager.
        driverurl = "jdbc:firebirdsql:";
    }

    /**
     * Checks that the user holds every given privilege on every given table. It walks the
     * permission list once, the way a hand-written merge would. Each entry that matches the
     * current table and the current expected privilege moves the privilege cursor on. Once all
     * privileges of a table have matched, the cursor moves to the next table, and success comes
     * when the last table is finished.
     */
    private static boolean userHasPermissionsOnTables(String username, String[] tables,
                                                     UserPrivileges.Privilege[] privileges) {
        // SYSDBA has permission implicitly for all tables:
        if (username.equalsIgnoreCase("SYSDBA")) {
            // SYSDBA matches in any letter case and skips the permission query entirely.
            return true;
        }

        // An easy way of "collecting iterators":
        String[] sortedTables = tables.clone();
        // Cloning before sorting leaves the caller's arrays, such as ALL_TABLES, in their original
        // order.
        Arrays.sort(sortedTables);

        UserPrivileges.Privilege[] sortedPrivileges = privileges.clone();
        // Sort by enum name:
        Arrays.sort(sortedPrivileges, Comparator.comparing(a -> a.name));

        // These cursors index into the sorted arrays. Success needs the permissions to arrive
        // grouped by table, in the same alphabetical order, with each table's privileges in name
        // order. Entries that don't fit the current position are skipped and do not count.
        int currTable = 0;
        int currPriv = 0;

        // Basically, some kind of merge by hand:
        try {
            for (UserPrivileges.Permission perm : UserPrivileges.getPermissionsOf(con, username)) {
                if (Objects.equals(perm.relationName().trim(), sortedTables[currTable])) {
                    if (perm.privilege() == sortedPrivileges[currPriv]) {
                        currPriv++;
                        // For example, with the four write privileges, the fourth matching entry
                        // for FILLER_MASTER resets currPriv to 0 and moves currTable on to the
                        // next sorted table name.
                        if (currPriv == sortedPrivileges.length) {
                            currTable++;
                            currPriv = 0;
                        }
                        if (currTable == sortedTables.length) {
                            // there are no more tables
                            return true;
                        }
                    }
                }
            }
            // The permissions ran out before every table had all of its privileges.
            return false;
        } catch (SQLException e) {
            // If the permissions cannot be queried, the user is treated as lacking them rather
            // than the error being passed on.
            return false;
        }
    }

    /**
     * Tests whether the specified user has {@code INSERT}, {@code UPDATE},
     * {@code DELETE} and {@code REFERENCE} permissions on all tables.
     */
    public static boolean userHasWriteAccess(String username) {
        // Needs INSERT, UPDATE, DELETE and REFERENCE on each of the eleven tables in ALL_TABLES,
        // which is 44 matching grants unless the user is SYSDBA.
        return userHasPermissionsOnTables(username, ALL_TABLES,
                new UserPrivileges.Privilege[]{UserPrivileges.Privilege.INSERT,
                        UserPrivileges.Privilege.UPDATE,
                        UserPrivileges.Privilege.DELETE,
                        UserPrivileges.Privilege.REFERENCE});
    }

    public static boolean copyDatabase(final GuiFactory guiFactory,
                                       final DatabaseInfo fromDbInfo, final DatabaseInfo intoDbInfo) {
        LOGGER.fine("EXPORT DATA (Database Copy Option)");
        // The target is created first unless it is an existing local file. For a remote server,
        // createDatabase is always attempted, so a failure there (for example, because the
        // database already exists) ends the copy with false.
        if (!intoDbInfo.server().equals("localhost") || !Files.isRegularFile(Paths.get(intoDbInfo.url()))) {
            if (!createDatabase(intoDbInfo.name(), intoDbInfo.server(), intoDbInfo.url(),
                    intoDbInfo.username(), intoDbInfo.password())) {
                return false;
            }
        }

        // Each side gets its own view model and modal connecting dialog. The two are opened one
        // after the other, and the result of each is an optional DatabaseConnection that is empty
        // when connecting did not succeed.
        ConnectingDatabaseVm fromVm = ViewModelFactory.DEFAULT.connectDatabase(fromDbInfo);
        ConnectingDatabaseVm toVm = ViewModelFactory.DEFAULT.connectDatabase(intoDbInfo);

        ConnectingDatabaseDialog fromDialog =
                guiFactory.newConnectingDatabaseDialog(fromVm, PAMFrame.pamFrame, Dialog.DEFAULT_MODALITY_TYPE);
        ConnectingDatabaseDialog toDialog =
                guiFactory.newConnectingDatabaseDialog(toVm, PAMFrame.pamFrame, Dialog.DEFAULT_MODALITY_TYPE);

        var fromCon = ChildViewModels.legacyOpenDialog(fromVm, fromDialog, ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault());
        var toCon = ChildViewModels.legacyOpenDialog(toVm, toDialog, ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault());

        // If either side failed, the one connection that did open is closed so it is not leaked. A
        // close failure is only logged, and the result is still false.
        if (fromCon.isEmpty() || toCon.isEmpty()) {
            try {
                if (fromCon.isPresent()) {
                    fromCon.get().close();
                }
                if (toCon.isPresent()) {
                    toCon.get().close();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Failed to close connection", e);
            }
            return false;
        }

        // Try-with-resources closes both connections whether the copy succeeds or throws. CopyUtil
        // works on the raw connections, so the global connection state is not involved.
        try (DatabaseConnection src = fromCon.get(); DatabaseConnection dst = toCon.get()) {
            LOGGER.info("Connections established");
            CopyUtil.copyDatabase(src.con, dst.con);
            LOGGER.info("Done");
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to copy", e);
            return false;
        }

        return true;
    }

    /**
     * Builds a LIKE pattern that matches the word's letter runs and digit runs in order, with
     * anything allowed between them. Spaces become one wildcard and are dropped. Trace for "ab12
     * cd": '%', then ab, then '%' before 1 at the letter-to-digit switch, then 12, then '%' for
     * the space, then cd, then a closing '%', giving "%ab%12%cd%". An empty word gives "%%".
     */
    static String makeSqlPattern(String word) {
        StringBuilder likeString = new StringBuilder();
        // digit = 1
        // space = 2
        // alphabetic = 3
        // nothing = 0
        int lastSymbolKind = 0;
        // lastSymbolKind uses the codes listed above. A '%' goes in only when the kind changes
        // from letter to digit or from digit to letter, or when a run of spaces starts.
        int length = word.length();
        likeString.append("%");
        for (int i = 0; i < length; ++i) {
            char symbol = word.charAt(i);
            if (Character.isDigit(symbol)) {
                if (lastSymbolKind == 3) {
                    likeString.append("%");
                }
                lastSymbolKind = 1;
            } else if (Character.toString(symbol).equals(" ")) {
                if (lastSymbolKind != 2) {
                    likeString.append("%");
                }
                lastSymbolKind = 2;
            } else {
                if (lastSymbolKind == 1) {
                    likeString.append("%");
                }
                lastSymbolKind = 3;
            }
            // Spaces only add their wildcard. Consecutive spaces add a single '%' because the kind
            // stays 2.
            if (lastSymbolKind != 2) {
                likeString.append(symbol);
            }
        }
        likeString.append("%");
        return likeString.toString();
    }

    /**
     * A looser pattern for words longer than five characters: every character is followed by '%',
     * so other characters may appear between any two of them. For "abc def" the result is
     * "%a%b%c%%d%e%f%", because the space adds only its '%'. Unlike makeSqlPattern, this one does
     * not start a new wildcard when letters and digits alternate.
     */
    static String makeLenientSqlPattern(String word) {
        StringBuilder likeString = new StringBuilder();
        int length = word.length();

        // Short words would match too much as scattered characters, so they use the stricter
        // pattern.
        if (length <= 5) {
            return makeSqlPattern(word);
        }

        likeString.append("%");
        for (int i = 0; i < length; ++i) {
            // Takes the single character at position i, which is the same as word.charAt(i).
            char symbol = word.substring(i, i + 1).toCharArray()[0];
            if (!Character.toString(symbol).equals(" ")) {
                likeString.append(symbol);
            }
            likeString.append("%");
        }

        return likeString.toString();
    }

    /**
     * @throws DatabaseErrorException  if a required table is missing or the
     *                                 tables could not be queried
     */
    private static void checkIfMaterialDatabase(Connection con) throws DatabaseErrorException {
        // These tables must exist. Selecting at most one row from each is enough to show the table
        // exists and can be read; the row itself is ignored.
        String[] arrMatDBTables = {"MATERIAL", "MATERIALTYPE", "MEASUREMENT", "MIXTURE", "VERSION"};
        try (Statement stmt = con.createStatement()) {
            for (String table : arrMatDBTables) {
                // Firebird's "first 1" limits the scan to one row, so the check costs the same on
                // large tables as on empty ones.
                String sql = String.format("select first 1 * from %s;", table); // better than "select count(*) from Table"
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    rs.next(); // non-empty result-set, maybe
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Failed to find table {0}", new Object[]{table});
                    DatabaseError err = DatabaseError.fromCustom(DatabaseError.CustomError.MISSING_REQUIRED_TABLES,
                            e, DatabaseOperation.CONNECT_DATABASE);
                    throw DatabaseErrorException.from(err);
                }
            }
        } catch (SQLException e) {
            // Reached when creating or closing the shared Statement fails, and reported as a plain
            // connection error rather than as missing tables.
            LOGGER.warning("Failed to close statement");
            throw DatabaseErrorException.from(e, DatabaseOperation.CONNECT_DATABASE);
        }
    }

    /////////////////////////////////////////////////////////// Create Database

    private static boolean shouldRetryDbOperation(Exception e) {
        // An error that the Firebird server reported carries its code and is not retried.
        return !(e instanceof SQLException sqlException && sqlException.getErrorCode() != 0);
    }

    /**
     * Reduces a driver error code to its last three digits, the form that getErrorMessage switches
     * on; a code ending in 721, such as 335544721, gives 721. Non-SQL exceptions and code 0 become
     * 344. For a create, that is shown as "database already exists"; otherwise it is shown as
     * "database or password missing".
     */
    private static int getErrorCode(Exception e) {
        if (e instanceof SQLException sqlException && sqlException.getErrorCode() != 0) {
            return sqlException.getErrorCode() % 1000;
        } else {
            return 344;
        }
    }

    /**
     * Changes the state of this class to represent the state of the given
     * database connection.
     *
     * @throws SQLException if closing the previous connection failed
     */
    private static void updateGlobalConnectionState(UUID dbId, DatabaseConnection connection) throws SQLException {
        // The previous connection is closed before the new one takes its place. If closing throws,
        // none of the fields below change, and the old, possibly half-closed wrapper stays
        // installed.
        if (connectionObject != null) {
            connectionObject.close();
        }

        connectionObject = connection;

        // The raw connection and Statement are copied out so that the many static helpers can use
        // them without going through the wrapper.
        con = connection.con;
        stmt = connection.stmt;

        databaseId = dbId;
        databasename = connection.info.name();
        databaseserver = connection.info.server();
        databaseurl = connection.info.url();
        databaseuser = connection.info.username();
        userpassword = connection.info.password();
    }

    /**
     * Returns null until setGlobalConnection has succeeded at least once.
     */
    public static DatabaseConnection getGlobalConnection() {
        return connectionObject;
    }

    /**
     * Installs a connection as the application's current database, in a fixed order. It switches
     * the static state (closing the old connection), marks the database as most recent if the list
     * knows its id, reloads the material type cache, and records the server as reachable. If the
     * cache load fails, the new connection is already installed when the exception leaves.
     */
    public static void setGlobalConnection(UUID dbId, DatabaseConnection connection) throws DatabaseErrorException {
        DatabaseInfo info = connection.info;

        try {
            updateGlobalConnectionState(dbId, connection);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to update connection state", e);
            throw DatabaseErrorException.from(e, DatabaseOperation.CONNECT_DATABASE);
        }

        // Ids not in the default DatabaseList, such as ad-hoc connections, are left out of the
        // most-recent setting.
        DatabaseList databaseList = DatabaseList.getDefault();
        if (databaseList.getEntry(dbId) != null) {
            databaseList.setMostRecentId(dbId);
        }

        try {
            // init needs con and stmt from the new connection, so it has to run after
            // updateGlobalConnectionState.
            init();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to load materialtypes", e);
            throw DatabaseErrorException.from(e, DatabaseOperation.CONNECT_DATABASE);
        }

        set_serverStatus(info.server(), true);
    }

    private static String makeConnectionUrl(String server, String url) {
        return Config.getAddPortnumberToConnection()
                ? driverurl + "//" + server + ":" + FIREBIRD_PORT + "/" + url
                : driverurl + "//" + server + "/" + url;
    }

    /**
     * Like {@link #attemptConnecting} but with a parameter that is unaffected by
     * the application's global state.
     *
     * In particular, only fails with a {@link SQLException}.
     *
     * It also does not perform any of the version and defect checks and queries
     * of {@link #attemptConnecting}.
     */
    public static Connection establishRawConnection(DatabaseInfo dbInfo) throws SQLException {
        // Opens a fresh connection with the given login, with auto-commit off and Firebird
        // transaction parameters set. It runs no schema checks and writes no static connection
        // state, so it can serve as a factory for migrations, database copies and probes.
        String connectionURL = makeConnectionUrl(dbInfo.server(), dbInfo.url());

        boolean success = false;
        Connection con = null;
        try {
            // Sets a global setting, not the following fields specific to this
            // connection-attempt.
            DriverManager.setLoginTimeout(CONNECTION_TIMEOUT_SECONDS);
            // The character set comes from Utils.NATIVE_ENCODING, so text is exchanged in the same
            // encoding on every connection this class opens.
            Properties props = new Properties();
            props.setProperty("user", dbInfo.username());
            props.setProperty("password", dbInfo.password());
            props.setProperty("charSet", Utils.NATIVE_ENCODING.name());
            props.setProperty("connectTimeout", Integer.toString(CONNECTION_TIMEOUT_SECONDS));

            //Connect to firebird-database
            con = DriverManager.getConnection(connectionURL, props);
            // With auto-commit off, every write made through this connection stays pending until
            // an explicit commit, which is why the write paths below commit or roll back
            // themselves.
            con.setAutoCommit(false);

            // Set the transaction parameters for this connection:
            FirebirdConnection fbConnection = (FirebirdConnection) con;
            // The buffer built here becomes the default for every transaction this connection
            // starts, including the ones after each commit.
            TransactionParameterBuffer transactionParams = fbConnection.createTransactionParameterBuffer();
            transactionParams.addArgument(7);

            fbConnection.setTransactionParameters(transactionParams);

            // The flag tells the finally block whether setup finished. Any exception after the
            // connection opened closes it again, so a half-configured connection never leaks.
            success = true;
        } finally {
            if (!success && con != null) {
                con.close();
            }
        }
        return con;
    }

    /**
     * @throws DatabaseErrorException if connecting failed or the database version
     *                                is not supported
     */
    public static DatabaseConnectionAttempt attemptConnecting(DatabaseInfo dbInfo) throws DatabaseErrorException {
        // try at most once again:
        boolean tryAgainOnSqlErr = true;

        // Goes round at most twice. The first SQLException that DatabaseError classes as maybe
        // transient sets tryAgainOnSqlErr to false and starts one more attempt; any other error,
        // or a second one, ends the loop by throwing.
        while (true) {
            Connection newDbConn = null;
            boolean connected = false;
            try {
                newDbConn = establishRawConnection(dbInfo);

                // check if selected database is a valid PAM database ?
                checkIfMaterialDatabase(newDbConn);

                LOGGER.fine("connected.");

                // The stored version is read first and then validated against the known schemata.
                // An unsupported version raises InvalidVersionException, which becomes
                // UNSUPPORTED_DATABASE_VERSION below.
                DatabaseVersion version = DatabaseVersion.loadSavedVersion(newDbConn);

                DatabaseSchemata.validateDatabaseVersion(newDbConn, version, LOGGER);
                
                List<DatabaseDefect> defects = DatabaseDefect.findDefects(newDbConn, version);
                
                // Only the SYSDBA login, in any letter case, is marked as allowed to migrate the
                // schema.
                boolean isAuthorizedToMigrate = dbInfo.username().equalsIgnoreCase("sysdba");

                // success in connecting, return to caller:
                connected = true;
                // The open connection goes to the caller together with establishRawConnection as a
                // factory, so that later steps such as migrations can open more connections with
                // the same DatabaseInfo.
                return new DatabaseConnectionAttempt(
                    newDbConn,
                    DataAccess::establishRawConnection,
                    version,
                    defects,
                    dbInfo,
                    isAuthorizedToMigrate
                );

            } catch (SQLException e) {
                DatabaseError error = DatabaseError.fromException(e, DatabaseOperation.CONNECT_DATABASE);
                // Only errors classed as maybe transient are retried. Checks that fail for other
                // reasons, such as missing tables raised as DatabaseErrorException, are not
                // SQLExceptions here and pass straight through.
                if (tryAgainOnSqlErr && error.isMaybeTransient()) {
                    LOGGER.log(Level.WARNING, "Retrying connection after potentially transient error", e);
                    tryAgainOnSqlErr = false;
                    continue;
                }

                LOGGER.log(Level.WARNING, "Failed to connect", e);
                throw DatabaseErrorException.from(error);
            } catch (InvalidVersionException e) {
                DatabaseError error = DatabaseError.fromCustom(
                        DatabaseError.CustomError.UNSUPPORTED_DATABASE_VERSION,
                        e, DatabaseOperation.CONNECT_DATABASE);
                throw DatabaseErrorException.from(error);
            } finally {
                // Every exit except the successful return closes the connection opened in this
                // pass, and that includes the retry path, so the next attempt starts from a fresh
                // connection.
                if (!connected) {
                    closeQuietly(newDbConn);
                }
            }
        }
    }

    /**
     * Accepts null, so it can be called on a connection that never opened. A close failure is
     * logged and not rethrown.
     */
    static void closeQuietly(Connection c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Failed to close connection", e);
        }
    }

    /** returns true if the database is successfully created */
    public static boolean createDatabase(String databaseName, String server, String url, String user, String password) {
        // The name is not needed to connect, but it is passed to MigrationState together with the
        // other fields.
        DatabaseInfo dbInfo = new DatabaseInfo(
                databaseName, // needed for later copying of states into database obj
                server,
                url,          // or path
                user,
                password
        );

        // Allows at most two passes. A failure on the first pass is retried only when
        // shouldRetryDbOperation accepts it, meaning it is not an SQLException with a server error
        // code.
        boolean firstTry = true;
        boolean retry = false;

        while (firstTry || retry) {
            try {
                // establish connection:
                LOGGER.fine(String.format("CREATE DATABASE; Server: %s; Databa: %s", server, url));

                // Creates the empty database file through the Firebird service manager on the
                // fixed port before any tables are made.
                if (drivername.equals("firebird")) {
                    try (FBManager fbManager = new FBManager()) {
                        fbManager.setServer(server);
                        fbManager.setPort(FIREBIRD_PORT);
                        fbManager.start();
                        LOGGER.fine("CREATE DATABASE");
                        fbManager.createDatabase(url, user, password);
                        LOGGER.fine("DATABASE CREATED");
                        fbManager.stop();
                    }
                }

                LOGGER.fine("CREATE AND FILL MATERIAL TABLES");

                // Builds the schema in two steps over one new connection: V00CreateDatabase
                // creates the base tables, then MigrationState applies every later migration
                // starting from version 0.0.
                try (Connection newDbConn = establishRawConnection(dbInfo)) {
                    // create all tables
                    V00CreateDatabase.migrateTo(newDbConn, user);

                    // now migrate to latest
                    MigrationState migrationState = new MigrationState(newDbConn, dbInfo,
                                                                       DataAccess::establishRawConnection,
                                                                       Translation.getDefault());
                    // The try block is empty because only the connection returned by
                    // followStrategy needs closing. The empty lambda ignores progress reports.
                    try (Connection conn =
                         migrationState.followStrategy(MigrationStrategies.alwaysMigrate(), new DatabaseVersion(0, 0),
                                                       Optional.empty(),
                                                       info -> {
                                                       })) {
                    }
                }

                set_serverStatus(server, true);

                return true;
            } catch (Exception e) {
                // If the retry is allowed, the loop runs again from the FBManager step. Otherwise,
                // the mapped error is shown in a dialog and false is returned.
                if (firstTry && shouldRetryDbOperation(e)) {
                    retry = true;
                    firstTry = false;
                } else {
                    LOGGER.log(Level.WARNING, "Encountered Exception", e);
                    // getErrorCode reduces the exception to the three-digit key. For an exception
                    // with no server code, 344 is shown as "database already exists" on create.
                    createErrorMessage(getErrorCode(e), DatabaseOperation.CREATE_DATABASE, server, url);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Drops a database through FBManager, with the same two-pass retry rule as createDatabase. The
     * server is marked reachable on success, and failures are reported in a dialog.
     */
    public static boolean deleteDatabase(String server, String url, String user, String password) {
        boolean firstTry = true;
        boolean retry = false;
        while (firstTry || retry) { //erster loop

            try {
                if (drivername.equals("firebird")) {
                    try (FBManager fbManager = new FBManager()) {
                        fbManager.start();
                        fbManager.setServer(server);
                        fbManager.setPort(FIREBIRD_PORT);
                        fbManager.dropDatabase(url, user, password);
                        fbManager.stop();
                    }
                }

                set_serverStatus(server, true);
                return true;
            } //try
            catch (Exception exc) { //catch, die exception war nicht try spezifisch
                // Only a first-pass failure without a server error code is retried.
                if (firstTry && shouldRetryDbOperation(exc)) {//wenn es 1.mal gelaufen ist und exception nicht connection

                    retry = true;
                    firstTry = false;
                } //if retry
                else { //wenn wir es schon 2.mal versucht haben ODER exception connection
                    LOGGER.log(Level.WARNING, "Encountered Exception", exc);
                    createErrorMessage(getErrorCode(exc), DatabaseOperation.DELETE_DATABASE, server, url);
                    return false;
                } //toElse
            } //catch

        } //whileloop

        return false;
    }

    /**
     * When Config says the server is known to be reachable, no connection is tried at all.
     */
    public static boolean testServer(String server) {
        if (Config.getExpectServerIsReachable()) {
            return true; //we simply know, that a firebird-server is running on this computer
        }
        return testServerAvailability(server, true);
    }

    /**
     * Probes a server by connecting to a fixed database name with fixed credentials. Any server
     * error other than 721 still proves that a Firebird server answered, so the only outcome that
     * counts as unreachable is an error whose code ends in 721.
     */
    private static boolean testServerAvailability(String server, boolean firstTry) {
        String url = "DIESENDATENBANKNAMENKANNSGARNICHTGEBEN";
        String user = "s";
        String password = "s";

        DatabaseInfo dbInfo = new DatabaseInfo("adfasdf", server, url, user, password);

        if (firstTry) {
            LOGGER.fine("TEST SERVER AVAILABILITY: " + server);
        }

        // If the connection succeeds, it is closed at once; only reachability matters here.
        try {
            establishRawConnection(dbInfo).close();
            return true;
        } catch (SQLException exc) {
            // A failure without a server error code on the first try gets one recursive retry with
            // firstTry false. After that, the error code decides the result.
            if (firstTry && shouldRetryDbOperation(exc)) { //wenn es 1.mal gelaufen ist und exception nicht connection
                return testServerAvailability(server, false);
            } else if (getErrorCode(exc) != 721) {
                return true; //Server ist auf jeden Fall erreichbar, da keine verbindungsspezifischen Fehler auftreten, aber Verbindungsaufbau falsch
            } else {
                return false; //Server ist eindeutig aus irgendeinem Grund nicht erreichbar
            }

        }
    }

    /**
     * Shows a modal error dialog on the main frame. For create and delete, a heading for the
     * operation goes on the line above the text chosen by getErrorMessage.
     */
    private static void createErrorMessage(int errorCode, DatabaseOperation operation, String server, String url) {
        LOGGER.warning("Error-Code: " + errorCode);
        String msg = getErrorMessage(errorCode, operation, server, url);
        // add head to text depending on operation
        if (operation == DatabaseOperation.CREATE_DATABASE) {
            msg = Translation.getDefault().getText("DatabaseCreateFailed") + "\n" + msg;
        } else if (operation == DatabaseOperation.DELETE_DATABASE) {
            msg = Translation.getDefault().getText("DatabaseDeleteFailed") + "\n" + msg;
        }
        // show error dialog
        JOptionPane.showMessageDialog(PAMFrame.pamFrame, msg, Translation.getDefault().getText("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Maps the three-digit key to a translated message. For code 721 on a server other than
     * localhost, it also marks that server unreachable in the cache as a side effect. Code 326 is
     * treated as "already exists" only during creation and otherwise falls through to the
     * unknown-error text.
     */
    private static String getErrorMessage(int errorKey, DatabaseOperation param, String server, String url) {
        if (errorKey == 721) {
            // db not reachable
            if (server.equals("localhost")) {
                return Translation.getDefault().getText("ServerUnreachableLocalhost");
            } else {
                set_serverStatus(server, false);
                return Translation.getDefault().getText("ServerUnreachable");
            }
        } else if (errorKey == 472) {
            // You have not defined a password for the sysdba account.
            return Translation.getDefault().getText("PasswordNotDefined");
        } else if (errorKey == 344) {
            // db does not exist etc.
            if (param == DatabaseOperation.CREATE_DATABASE) {
                return Translation.getDefault().getText("DatabaseAlreadyExists");
            } else {
                LOGGER.warning("DATABASE NOT EXISTS");
                return Translation.getDefault().getText("DatabaseOrPasswortNotExisting");
            }
        } else if (errorKey == 510) {
            // db is used by other user
            return Translation.getDefault().getText("DatabaseIsInUse");
        } else if (errorKey == 323) {
            // db is damaged
            return Translation.getDefault().getText("DatabaseDamaged");
        } else if (errorKey == 352) {
            // no or inadequate rights
            return Translation.getDefault().getText("NoAdequateRights");
        } else if (errorKey == 745) {
            // Login same as role name (could relate to capitalized name)
            return Translation.getDefault().getText("LoginSameAsRoleName");
        } else if (errorKey == 326 && param == DatabaseOperation.CREATE_DATABASE) {
            // Specified string not found
            return Translation.getDefault().getText("DatabaseAlreadyExists");
        } else {
            // no known exception
            return Translation.getDefault().getText("UnknownError");
        }

    }

    /**
     * Runs from setGlobalConnection after the new connection is installed; loading the material
     * types is the only thing it does.
     */
    private static void init() throws java.sql.SQLException {
        loadMaterialTypes();
    }

    /**
     * Reads all material types, ordered by name, into a new list. The cache is replaced only after
     * every row has been read, so a failure part-way through keeps the previous cache.
     */
    public static void loadMaterialTypes() throws java.sql.SQLException {
        try {
            List<MaterialType> materialTypes = new ArrayList<>();
            try (ResultSet rs = execQuery("select * from MATERIALTYPE order by NAME")) {
                while (rs.next()) {
                    MaterialType matType = new MaterialType(
                        rs.getInt("MTYPE"),
                        rs.getString("NAME"),
                        rs.getInt("KIND"),
                        rs.getInt("STRUCTURE")
                    );

                    materialTypes.add(matType);
                }
            }

            // The new list is a mutable ArrayList, which addMaterialType relies on when it
            // appends.
            cachedMaterialTypes = materialTypes;
        } catch (java.sql.SQLException exc) {
            // The error dialog appears before the exception is rethrown, so callers that show
            // their own message show a second dialog.
            JOptionPane.showMessageDialog(PAMFrame.pamFrame,
                    Translation.getDefault().getText("FailureAtLoadingMaterialData"),
                    null, JOptionPane.ERROR_MESSAGE);
            LOGGER.log(Level.SEVERE, "failed due to exception", exc);
            throw exc;
        }
    }

    /**
     * Used only in the log message of databaseExists.
     */
    private static String make_totalURL(String server, String databaseURL) {
        return server + "//" + databaseURL;
    }

    /**
     * Overwrites any earlier state for this server string.
     */
    private static void set_serverStatus(String server, boolean status) {
        serverIsReachableCache.put(server, status);
    }

    /* **************************** PUBLIC *************************************** */
    public enum DatabaseOperation {
        CONNECT_DATABASE, CREATE_DATABASE, DELETE_DATABASE;
    }

    /**
     * For localhost, the URL is treated as a local file path and only the file is checked.
     * Otherwise, a Config flag can skip the check. Failing that, the given login is tried, then a
     * fallback SYSDBA login.
     */
    public static boolean databaseExists(String server, String databaseUrl, String user, String password) {
        if (server.equals("localhost")) {
            return Files.isRegularFile(Paths.get(databaseUrl));
        }
        if (Config.getExpectDatabaseIsReachable()) {
            return true;
        }
        LOGGER.fine("Test status of database: " + make_totalURL(server, databaseUrl));
        LOGGER.fine("Drivername: " + drivername);
        // The empty names are not used to connect, because canConnectToDatabase only opens and
        // closes a raw connection.
        List<DatabaseInfo> toTry = List.of(
                new DatabaseInfo("", server, databaseUrl, user, password),
                new DatabaseInfo("", server, databaseUrl, "SYSDBA", "masterkey")
        );
        for (DatabaseInfo dbInfo : toTry) {
            CanConnectResult result = canConnectToDatabase(dbInfo);
            boolean success = result == CanConnectResult.OK;
            // A timeout stops the loop with false, since the fallback login would time out too.
            // Only a plain error moves on to the next login.
            if (success || result == CanConnectResult.TIMEOUT) {
                return success;
            }
        }

        return false;
    }

    private enum CanConnectResult {
        OK, TIMEOUT, ERROR;
    }

    /**
     * A timeout is kept apart from other failures so that databaseExists can stop early.
     * Try-with-resources closes the probe connection at once.
     */
    private static CanConnectResult canConnectToDatabase(DatabaseInfo dbInfo) {
        try (Connection con = establishRawConnection(dbInfo)) {
            return CanConnectResult.OK;
        } catch (SQLTimeoutException e) {
            // timeout, host not found etc.
            return CanConnectResult.TIMEOUT;
        } catch (SQLException e) {
            return CanConnectResult.ERROR;
        }
    }

    /**
     * Tries three checks in turn: testServer, then the cached status, then an InetAddress
     * reachability check with a 1000 ms timeout. Whatever the outcome, it is written back to the
     * cache, so an unreachable result replaces an earlier reachable one.
     */
    public static boolean isServerReachable(String server) {
        boolean success = testServer(server);
        if (!success) {
            success = serverIsReachableCache.getOrDefault(server, false);
        }
        LOGGER.fine("Test status of host: " + server);
        if (!success) {
            try {
                // An unknown host or other I/O failure counts as unreachable.
                success = InetAddress.getByName(server).isReachable(1000);
            } //try
            catch (IOException e) {
                success = false;
            } //catch
        }

        if (success) {
            LOGGER.fine("-> host is reachable");
        } else {
            LOGGER.fine("-> host not found");
        }
        set_serverStatus(server, success);
        return success;
    }

    /* **************************** INSERTS ************************************** */
    private static void insertMaterialType2(MaterialType mType, int insertTries) throws SQLException {

        // On failure, this rolls back and calls itself with the counter raised by one. Each level
        // that returns normally reloads the cache, so a success after retries reloads it once for
        // each level.
        try {
            addMaterialType(mType);
            con.commit();
        } catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "failed with exception", exc);
            rollBack();

            // The counter starts at 0 from insertMaterialType. After the tenth failure it reaches
            // 10 and the exception goes to the caller.
            insertTries++;
            LOGGER.fine("INSERT-TRY: " + insertTries);
            if (insertTries >= INSERT_MAX_TRYS) {
                throw exc;
            }
            insertMaterialType2(mType, insertTries);
        } //catch
        // The cache is reloaded from the database so that it holds the committed row as stored.
        loadMaterialTypes();
    } //method

    /**
     * Public entry point. The insert is committed, with up to INSERT_MAX_TRYS attempts, before
     * this returns.
     */
    public static void insertMaterialType(MaterialType mType) throws SQLException {
        insertMaterialType2(mType, 0);
    } //method

    /**
     * Inserts a material type using the next value of the MATERIALTYPE_COUNTER sequence and
     * returns the new id. Mixture types are not stored and return -1. Nothing is committed here:
     * the row becomes permanent only when the caller's transaction commits.
     */
    public static int addMaterialType(MaterialType type) throws SQLException {
        if (type.isMixture()) {
            return -1;
        }

        int newId;
        try (PreparedStatement prepStmt = con.prepareStatement(
               "insert into MATERIALTYPE (MTYPE, NAME, KIND, STRUCTURE)\n" +
               "values (next value for MATERIALTYPE_COUNTER, ?, ?, ?)\n" +
               "returning MTYPE\n"
        )) {
            prepStmt.setString(1, type.name);

            // 1 for plastics, 2 for everything else
            int kind = Kind.forValue(type.kind) == Kind.PLASTIC
                    ? 1
                    : 2;
            // Any kind other than plastic is stored as 2 in the KIND column.
            prepStmt.setInt(2, kind);

            // For example, a filler type with structure 12 is stored with STRUCTURE 30; only
            // plastic types keep their own structure.
            int structure = Kind.forValue(type.kind) == Kind.PLASTIC ? type.structure : 30;
            prepStmt.setInt(3, structure);

            // The RETURNING clause makes the insert produce one row holding the new MTYPE, which
            // is why executeQuery is used instead of executeUpdate.
            try (ResultSet rs = prepStmt.executeQuery()) {
                rs.next();
                newId = rs.getInt(1);
            }
        }

        // Only the new type is added to the cache.
        cachedMaterialTypes.add(new MaterialType(newId, type.name, type.kind, type.structure));

        return newId;
    }

    /**
     * Stores a user-defined measurement type and returns its new id. BUILTIN is left null,
     * EPHEMERAL is set to 0 and EPHEMERAL_NAME to null, which marks the row as a named custom
     * type. The optional second x-axis name and unit are stored as null when absent. Nothing is
     * committed here.
     */
    public static int addMeasurementType(
            CustomMeasurementType type
    ) throws SQLException, IncorrectNameException {
        String measurementTypeName = type.getMeasurementTypeName();

        int newIdResult;
        try (PreparedStatement prepStmt = con.prepareStatement(
               "insert into MEASUREMENTTYPE (ID, NAME, XSCALE, YSCALE, DATATYPE, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, INPUT1, INPUT2, OUTPUT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME)\n" +
               "values (next value for MEASUREMENTTYPE_COUNTER, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, 0, null)\n" +
               "returning ID\n"
        )) {
            // Reject names of built-in measurement types:
            for (String typeName : BuiltInMeasurementType.getNamesOfDefaultTypes()) {
                // The name is trimmed only for this comparison; the stored name keeps its
                // surrounding spaces.
                if (type.getMeasurementTypeName().trim().equals(typeName)) {
                    throw new IncorrectNameException("Measurementtype already available!");
                }
            }

            prepStmt.setString(1, measurementTypeName);
            // The same 0/1 encoding is read back in getMeasurementType: 0 means linear or pair,
            // and any other value means logarithmic or tripel.
            prepStmt.setInt(2, type.getXScaling() == AxisScaling.LINEAR ? 0 : 1);
            prepStmt.setInt(3, type.getYScaling() == AxisScaling.LINEAR ? 0 : 1);
            prepStmt.setInt(4, type.getAxisStructure() == MeasurementColumns.PAIR ? 0 : 1);
            prepStmt.setString(5, type.getUnit1ForXAxis());
            prepStmt.setString(6, type.getUnit2ForXAxis().orElse(null));
            prepStmt.setString(7, type.getUnitForYAxis());
            prepStmt.setString(8, type.getName1ForXAxis());
            prepStmt.setString(9, type.getName2ForXAxis().orElse(null));
            prepStmt.setString(10, type.getNameForYAxis());

            int newId = -1;

            try {
                try (ResultSet rs = prepStmt.executeQuery()) {
                    rs.next();
                    newId = rs.getInt(1);
                }
            } catch (SQLException sqlException) {
                // Error code 335544665 is reported to the caller as an IncorrectNameException with
                // the translated "AlreadyTaken" text. Every other SQL error is rethrown unchanged.
                if (sqlException.getErrorCode() == 335544665) {
                    throw new IncorrectNameException(Translation.getDefault().getText("AlreadyTaken"));
                } else {
                    throw sqlException;
                }
            }

            newIdResult = newId;
        }

        return newIdResult;
    }

    /* **************************** DELETE *************************************** */
    public static void deleteMaterialType(MaterialType mType) throws SQLException {
        // The delete is committed right away and the cache reloaded. On failure, the transaction
        // is rolled back and the exception rethrown without a reload.
        try {
            try (PreparedStatement pStmt = con.prepareStatement("delete from MATERIALTYPE where MTYPE = ?")) {
                pStmt.setInt(1, mType.type);
                pStmt.execute();
                con.commit();
            } //iStmt
        } //try
        catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }
        loadMaterialTypes();
    }

    /**
     * Reads at most one referencing material. The ResultSet stays open until the shared Statement
     * runs its next query.
     */
    public static boolean materialTypeHasMaterials(MaterialType mType) throws SQLException {
        try {

            String query = "select first 1 NAME from MATERIAL where MATERIALTYPE = " + mType.type;

            ResultSet rs = DataAccess.execQuery(query);
            return rs.next();
        } //try

        catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            throw exc;
        }
    }

    /**
     * @param measurementType one of the {@code MeasurementType.MEASUREMENT_TYPE_*} values
     */
    private static int findBuiltinMeasurementType(int measurementType) throws SQLException {
        // Maps a measurement type code to the BUILTIN index by subtracting 101, so code 101 looks
        // up BUILTIN 0 and code 103 looks up BUILTIN 2. getMeasurementType reverses this with 101
        // + index.
        int typeId;
        try (PreparedStatement pStmt = con.prepareStatement("select ID from MEASUREMENTTYPE where BUILTIN = ?")) {
            pStmt.setInt(1, measurementType - 100 - 1);

            try (ResultSet rs = pStmt.executeQuery()) {
                rs.next();
                typeId = rs.getInt(1);
            }
        }
        return typeId;
    }

    /**
     * Searches for a stored type that matches every descriptive field of the measurement. The
     * first half of the union matches named custom types (EPHEMERAL = 0) by NAME; the second half
     * matches ephemeral types (EPHEMERAL = 1) by EPHEMERAL_NAME. The first id found is returned,
     * or empty when nothing matches.
     */
    private static Optional<Integer> findCustomOrEphemeralMeasurementType(Measurement m) throws SQLException {
        try (PreparedStatement pStmt = con.prepareStatement(
               """
                       select ID from MEASUREMENTTYPE where NAME = ? and XSCALE = ? and YSCALE = ? and DATATYPE = ?
                       and INPUT1 = ? and INPUT2 = ? and OUTPUT = ? and INPUT1UNIT = ? and INPUT2UNIT = ?
                       and OUTPUTUNIT = ? and BUILTIN is null and EPHEMERAL = 0
                   union
                       select ID from MEASUREMENTTYPE where EPHEMERAL_NAME = ? and XSCALE = ? and YSCALE = ? and DATATYPE = ?
                       and INPUT1 = ? and INPUT2 = ? and OUTPUT = ? and INPUT1UNIT = ? and INPUT2UNIT = ?
                       and OUTPUTUNIT = ? and BUILTIN is null and EPHEMERAL = 1
                   """
        )) {
            // There are two queries in the prepared statement, each contributing 10 parameters.
            // Scaling 41 is stored as logarithmic (1), a measurement with 3 values as tripel (1).
            int i = 0;
            // Both halves of the union take the same ten values in the same order, so the loop
            // fills parameters 1 to 10 and then 11 to 20.
            for (int subStmt = 0; subStmt < 2; subStmt++) {
                pStmt.setString(++i, m.getName());
                pStmt.setInt(++i, m.inputScaling1 == 41 ? 1 : 0);
                pStmt.setInt(++i, m.outputScaling == 41 ? 1 : 0);
                pStmt.setInt(++i, m.noOfValues == 3 ? 1 : 0);
                pStmt.setString(++i, m.getInputName1());
                pStmt.setString(++i, m.getInputName2());
                pStmt.setString(++i, m.getOutputName());
                pStmt.setString(++i, m.getInputUnit1());
                pStmt.setString(++i, m.getInputUnit2());
                pStmt.setString(++i, m.getOutputUnit());
            }

            try (ResultSet rs = pStmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getInt(1));
                } else {
                    return Optional.empty();
                }
            }
        }
    }

    /**
     * Inserts an ephemeral measurement type describing the given measurement and
     * returns the id of the new entry.
     */
    private static int insertEphemeralMeasurementType(Measurement m) throws SQLException {
        // The row gets a null NAME, EPHEMERAL 1 and the measurement's name in EPHEMERAL_NAME. This
        // keeps ephemeral names apart from custom names, so the two can coexist, and lets
        // pruneUnusedEphemeralMeasurementTypes find the row later.
        int newId;
        try (PreparedStatement pStmt = con.prepareStatement(
               "insert into MEASUREMENTTYPE (ID, NAME, XSCALE, YSCALE, DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME)\n" +
               "values (next value for MEASUREMENTTYPE_COUNTER, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, 1, ?)\n" +
               "returning ID\n"
        )) {
            int paramIndex = 0;
            // Pair measurements store null for the second input name and unit, even if the
            // Measurement object holds values for them.
            boolean isTripel = m.noOfValues == 3;
            pStmt.setInt(++paramIndex, m.inputScaling1 == 41 ? 1 : 0);
            pStmt.setInt(++paramIndex, m.outputScaling == 41 ? 1 : 0);
            pStmt.setInt(++paramIndex, isTripel ? 1 : 0);
            pStmt.setString(++paramIndex, m.getInputName1());
            pStmt.setString(++paramIndex, isTripel ? m.getInputName2() : null);
            pStmt.setString(++paramIndex, m.getOutputName());
            pStmt.setString(++paramIndex, m.getInputUnit1());
            pStmt.setString(++paramIndex, isTripel ? m.getInputUnit2() : null);
            pStmt.setString(++paramIndex, m.getOutputUnit());
            // The name comes last because EPHEMERAL_NAME is the last placeholder in the column
            // list.
            pStmt.setString(++paramIndex, m.getName());

            try (ResultSet rs = pStmt.executeQuery()) {
                rs.next();
                newId = rs.getInt(1);
            }
        }
        return newId;
    }

    /**
     * Retrieves the id of the built-in measurement for the type specified in the
     * DB entry.
     *
     * If not a built-in type, either finds the custom type or creates a new
     * entry for an ephemeral type.
     */
    private static int findOrCreateMeasurementType(Measurement m) throws SQLException {
        // type 100 denotes a custom measurement type
        boolean isBuiltin = m.type != 100;

        // Every type code other than 100 is looked up as a built-in type.
        if (isBuiltin) {
            return findBuiltinMeasurementType(m.type);
        }

        Optional<Integer> customId = findCustomOrEphemeralMeasurementType(m);

        // Types that are not built in are reused when an identical stored type exists; otherwise a
        // new ephemeral row is created in the current transaction.
        return customId.isPresent() ? customId.get() : insertEphemeralMeasurementType(m);
    }

    /**
     * Inserts the measurement row and all its result triples in the current transaction and sets
     * m.id only after both have succeeded. insertMaterial passes false so the whole material
     * commits once. On SQLException, a permissions dialog may appear and the whole shared
     * transaction is rolled back, including the caller's earlier uncommitted steps.
     */
    public static void insertMeasurement(Measurement m, boolean commitTransaction) throws SQLException {
        try {
            try (PreparedStatement measurement_Stmt = con.prepareStatement(
                    """
                        insert into MEASUREMENT (ID, TYPE, MATERIAL, EDITOR, DATECREATE, DATECHANGE,TEXT)
                        values (next value for MEASUREMENT_COUNTER, ?, ?, ?, ?, ?, ?)
                        returning ID
                    """
            )) {
                // The type id is resolved first, because that step may itself insert an ephemeral
                // type row that the new measurement must reference.
                int insertedMeasTypeID = findOrCreateMeasurementType(m);

                measurement_Stmt.setInt(1, insertedMeasTypeID);
                measurement_Stmt.setInt(2, m.materialId);
                measurement_Stmt.setString(3, m.editor);
                measurement_Stmt.setTimestamp(4, m.dateCreated);
                measurement_Stmt.setTimestamp(5, m.dateChanged);
                measurement_Stmt.setString(6, m.text);

                int measId;
                try (ResultSet rs = measurement_Stmt.executeQuery()) {
                    rs.next();
                    measId = rs.getInt(1);
                }

                // The triples need the id generated for the measurement row, so they are inserted
                // after it.
                insertResultTripel(m.resTripelRefs, measId);

                if (commitTransaction) {
                    con.commit();
                }

                m.id = measId;
            }
        } catch (SQLException exc) {
            int code = exc.getErrorCode();
            sqlErrorMessage(code);
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }
    }

    /**
     * Sends all triples as one JDBC batch, each one tied to measId. An empty array executes an
     * empty batch and inserts nothing.
     */
    private static void insertResultTripel(ResultTripel[] results, int measId) throws SQLException {

        try (PreparedStatement insStmt = con.prepareStatement(
                "insert into RESULTTRIPEL (INPUT1, INPUT2, OUTPUT, MEASUREMENT_ID) values (?, ?, ?, ?)"
        )) {

            for (ResultTripel tripel : results) {
                insStmt.setObject(1, tripel.input1);
                insStmt.setObject(2, tripel.input2);
                insStmt.setObject(3, tripel.output);
                insStmt.setInt(4, measId);
                insStmt.addBatch();
            }

            // Executing the batch sends the queued inserts together, so the loop above only fills
            // in parameters.
            insStmt.executeBatch();
        } //iStmt
    } //method

    /* ******************************* UPDATE ************************************** */
    public static void updateMeasurement(Measurement meas, boolean commitTransaction) throws SQLException {

        // Rewrites the measurement row with id meas.id, then replaces all of its triples by
        // deleting and reinserting them. The type is resolved again first, so a changed
        // description may point the row at a different or newly created ephemeral type. Types left
        // unused are not pruned here.
        try {
            int typeId = findOrCreateMeasurementType(meas);

            try (PreparedStatement pStmt = con.prepareStatement(
                    "update MEASUREMENT set TYPE = ?, MATERIAL = ?, EDITOR = ?, DATECREATE = ?, DATECHANGE = ?, TEXT = ? where ID = ?"
            )) {
                int i = 0;
                pStmt.setInt(++i, typeId);
                pStmt.setInt(++i, meas.materialId);
                pStmt.setString(++i, meas.editor);
                pStmt.setTimestamp(++i, meas.dateCreated);
                pStmt.setTimestamp(++i, meas.dateChanged);
                pStmt.setString(++i, meas.text);
                pStmt.setInt(++i, meas.id);
                pStmt.execute();
            }

            // now delete old result tripels...
            String query = "delete from RESULTTRIPEL where MEASUREMENT_ID = " + meas.id;
            // Deleting the triples first means the saved set ends up exactly equal to
            // meas.resTripelRefs, including triples that were removed in the editor.
            execStmt(query);

            // ...and insert the new versions of those:
            insertResultTripel(meas.resTripelRefs, meas.id);

            if (commitTransaction) {
                con.commit();
            }
        } //try
        catch (SQLException exc) {
            sqlErrorMessage(exc.getErrorCode());
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }

    } //method

    /**
     * Displays an error message if the given error code denotes missing
     * permissions.
     */
    private static void sqlErrorMessage(int errorCode) {
        // Only the last three digits count, so any code ending in 352 (no or inadequate rights)
        // shows the dialog. Every other code returns without any message.
        errorCode %= 1000;
        String msgText;
        if (errorCode == 352) {
            // No or inadequate rights
            msgText = Translation.getDefault().getText("NoPermissionForUpdateOrWriteAccess");
        } else {
            return;
        }
        JOptionPane.showMessageDialog(PAMFrame.pamFrame, msgText, null, JOptionPane.ERROR_MESSAGE);
    }

    ///////////////////////////////////////////// DELETE MEASUREMENT

    private static void pruneUnusedEphemeralMeasurementTypes() throws SQLException {
        // Removes ephemeral types that no measurement references any more, so deleting the last
        // measurement of an ephemeral type also deletes the type.
        execStmt("delete from MEASUREMENTTYPE where EPHEMERAL = 1 and ID not in (select TYPE from MEASUREMENT)");
    }

    /**
     * The delete and the prune commit together. If either fails, both are rolled back and the
     * exception is rethrown after the permissions check.
     */
    public static void deleteMeasurement(Measurement m) throws SQLException {
        try {
            String query = "delete from MEASUREMENT where ID = " + m.id;
            execStmt(query);
            pruneUnusedEphemeralMeasurementTypes();
            con.commit();
            return;
        } //try
        catch (SQLException exc) {
            int code = exc.getErrorCode();
            sqlErrorMessage(code);
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }
    } //method

    /* ******************************* SELECT ************************************** */
    public static Material getMaterial(int id) {
        // Loads a complete material by id in three steps. First comes the common row, joined with
        // MIXTURE. Next is the kind-specific master row with static and dynamic attributes. Last
        // are the measurements. Mixtures also load their two components recursively. Any exception
        // is logged and shown in a dialog, and the method returns null.
        try {
            Material mat = null;
            int matAId = 0;
            int matBId = 0;
            try (ResultSet rs = execQuery(
                    "select * from MATERIAL left join MIXTURE on MATERIAL.ID = MIXTURE.ID where MATERIAL.ID = " + id
            )) {
                rs.next();
                // A material with no type gives 0 from getInt, because JDBC reads SQL NULL as 0,
                // and so takes the mixture branch.
                int matTypeId = rs.getInt("MATERIALTYPE");
                // check if material is a Mixture:
                if (matTypeId > 0) {
                    LOGGER.fine("MatTypeId: " + matTypeId);
                    MaterialType type = getMaterialType(matTypeId)
                            .orElse(null);

                    if (type == null) {
                        Utils.showErrorMessageDialog(
                                PAMFrame.pamFrame,
                                Translation.getDefault().generateText(
                                        "TypeOfMaterialNotAvailable", matTypeId, null
                                )
                        );
                        // A material whose type is not in the cache ends the whole application
                        // after the dialog. The throw after System.exit only satisfies the
                        // compiler.
                        System.exit(0);
                        throw new RuntimeException("unreachable");
                    }

                    mat = new Material(type.getKind(), getMaterialAttributes());
                    mat.typeRef = type;
                } else {
                    // a mixture
                    int kind = rs.getInt("KIND");
                    Mixture mix = new Mixture(Kind.forValue(kind), getMaterialAttributes());
                    mix.setDouble(Attrs.WEIGHT_PROP_A, rs.getDouble("WEIGHTPROPORTION_A"));
                    mix.setDouble(Attrs.WEIGHT_PROP_B, rs.getDouble("WEIGHTPROPORTION_B"));

                    // Mixtures get a stand-alone MaterialType with id -1 and the kind taken from
                    // the MIXTURE row. This type is not in the cache, and isMixture on it decides
                    // the later branches.
                    mix.typeRef = new MaterialType();
                    mix.typeRef.type = -1;
                    mix.typeRef.kind = kind;

                    matAId = rs.getInt("MATERIAL_ID_A");
                    matBId = rs.getInt("MATERIAL_ID_B");

                    mat = mix;
                }
                // These columns come from MATERIAL and are read the same way for plain materials
                // and mixtures.
                mat.id = rs.getInt("ID");
                mat.setName(rs.getString("NAME"));
                mat.setString(Attrs.CHARGE_NUMBER, rs.getString("CHARGENO"));
                mat.setString(Attrs.PRODUCER, rs.getString("PRODUCER"));
                mat.setString(Attrs.EDITOR, rs.getString("EDITOR"));
                mat.setDateTime(Attrs.DATE_CREATED, rs.getObject("DATECREATE", LocalDateTime.class));
                mat.setDateTime(Attrs.DATE_CHANGED, rs.getObject("DATECHANGE", LocalDateTime.class));
                mat.setString(Attrs.COMMENT, rs.getString("TEXT"));
            }

            // mixtures consist of materials, which are loaded recursively...
            if (mat instanceof Mixture mix) {
                // The recursion runs after the first ResultSet is closed, because each nested call
                // runs its own queries on the shared Statement.
                mix.matARef = getMaterial(matAId);
                mix.matBRef = getMaterial(matBId);
            } //if

            // The master table depends on the material's kind. Its row must exist, because
            // rs.next() is not checked before the columns are read.
            String query = "select * from " + tableName(mat) + " where MATERIAL_ID = " + id;
            try (ResultSet rs = execQuery(query)) {
                rs.next();

                // Only plain materials have the fixed melt-flow columns; mixture master tables are
                // read for dynamic attributes alone.
                if (!mat.typeRef.isMixture()) {
                    mat.setDouble(Attrs.MFR, rs.getDouble("MFI"));
                    mat.setDouble(Attrs.MFR_TEST_WEIGHT, rs.getDouble("MFI_TEST_WEIGHT"));
                    mat.setDouble(Attrs.MFR_TEST_TEMPERATURE, rs.getDouble("MFI_TEST_TEMPERATURE"));
                    mat.setDouble(Attrs.MVR, rs.getDouble("MVR"));
                    mat.setDouble(Attrs.MVR_TEST_WEIGHT, rs.getDouble("MVR_TEST_WEIGHT"));
                    mat.setDouble(Attrs.MVR_TEST_TEMPERATURE, rs.getDouble("MVR_TEST_TEMPERATURE"));
                }

                // The dynamic attributes depend on the kind and on the attribute set of the
                // connected database. Each column is read according to its key type.
                for (MaterialAttribute attribute : getAttributeForMaterial(mat)) {
                    String columnName = attribute.name();

                    switch (attribute.key()) {
                        case MaterialAttributeKey.DoubleAttributeKey<?> key -> mat.setDouble(key, readDouble(rs, columnName));
                        case MaterialAttributeKey.ChoiceAttributeKey<?> key -> loadChoice(mat, rs, key);
                        case MaterialAttributeKey.StringAttributeKey key -> mat.setString(key, rs.getString(columnName));
                        case MaterialAttributeKey.DateTimeAttributeKey key -> mat.setDateTime(key, rs.getObject(columnName, LocalDateTime.class));
                    }
                }
            }

            // Read measurements from the database.
            mat.measurementRefs = getMeasurementsForMaterial(mat);
            return mat;
        } catch (Exception exc) {
            LOGGER.log(Level.SEVERE, "failed because of exception", exc);
            Utils.showErrorMessageDialog(PAMFrame.pamFrame,
                    Translation.getDefault().generateText("NoMaterialLoading", id));
        }
        return null;
    }

    /**
     * Choices are stored as numbers and read through readDouble. A NULL becomes NaN, and Java
     * casts NaN to int 0, so a missing value is looked up as stored value 0. If fromStored finds
     * no match, setEnumOrDefault chooses the default.
     */
    private static <T extends Enum<T>> void loadChoice(
            Material mat,
            ResultSet rs,
            ChoiceAttributeKey<T> key
    ) throws SQLException {
        double rawVal = readDouble(rs, key.name());
        Optional<T> value = key.fromStored((int) rawVal);

        mat.setEnumOrDefault(key, value);
    }

    /**
     * Turns SQL NULL into NaN. Without wasNull, a NULL would look the same as a stored 0.0.
     */
    private static double readDouble(ResultSet rs, String columnName) throws SQLException {
        double dValue = rs.getDouble(columnName);
        return rs.wasNull() ? Double.NaN : dValue;
    }

    /**
     * @return null if material doesn't exist (no error message is generated!)
     */
    public static Material getMaterial(String name) {
        // Looks up the id by exact name with a prepared statement and then loads the material
        // through getMaterial(int). A name that does not exist returns null with no dialog. A
        // failed lookup shows a dialog and also returns null.
        int id = -1;
        try {

            try (PreparedStatement pStmt = con.prepareStatement("select ID from MATERIAL where NAME = ?")) {
                pStmt.setString(1, name);

                try (ResultSet rs = pStmt.executeQuery()) {
                    if (rs.next()) {
                        id = rs.getInt("ID");
                    } else {
                        id = -1;
                    }
                }
            }

        } catch (Exception exc) {
            Utils.showErrorMessageDialog(
                    PAMFrame.pamFrame,
                    Translation.getDefault().generateText("NoMaterialLoading", id)
            );
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            return null;
        }

        // Once the id is known, the full load can still fail in getMaterial(int). That failure
        // shows its own dialog and also results in null.
        if (id != -1) {
            return getMaterial(id);
        } else {
            return null;
        }
    }

    /* **************************** INSERT MATERIAL ********************************* */
    private static void insertMaterial(Material mat) throws SQLException, MaterialErrorException {
        // Saves a material as new and commits once at the end. The type's kind must match the
        // material's kind. The type is taken from the cache when name, kind and structure match;
        // otherwise it is inserted. This method does not roll back; the callers do that.
        if (mat.typeRef.getKind() != mat.kind()) {
            LOGGER.info("Materialname: " + mat.getName()
                    + "\nMaterial type kind: " + mat.typeRef.getKind() + "\nMaterial extension kind: " + mat.kind());
            throw new MaterialErrorException();
        } //if

        // material with name and structure exists??
        Optional<MaterialType> existingType = getMaterialType(mat.typeRef.name)
                .filter(t -> t.kind == mat.typeRef.kind && t.structure == mat.typeRef.structure);

        // The cache lookup ignores letter case, so a type named "pp" can be reused for "PP" when
        // kind and structure match.
        if (existingType.isPresent()) {
            // type exists?
            mat.typeRef = existingType.get();
        } else { // insert the new type
            // A newly created type is not committed separately; it becomes permanent with the
            // final commit below.
            mat.typeRef.type = addMaterialType(mat.typeRef);
        } //ifElse

        // The order matters: updateMaterialEntry assigns mat.id, and the mixture and master rows
        // both need that id.
        updateMaterialEntry(mat, true);
        updateMixtureEntry(mat);
        updateMasterEntry(mat);

        //measurements update
        for (int i = 0; mat.measurementRefs != null && i < mat.measurementRefs.length; i++) {
            // Each measurement is pointed at the new id before it is inserted, because the copies
            // may still hold the source material's id.
            mat.measurementRefs[i].materialId = mat.id;

            // A measurement with no editor, or only blanks, takes the material's editor.
            if (mat.measurementRefs[i].editor == null || mat.measurementRefs[i].editor.trim().equals("")) {
                mat.measurementRefs[i].editor = mat.getString(Attrs.EDITOR);
            }

            insertMeasurement(mat.measurementRefs[i], false);
        } //for

        // A single commit makes the type, the material, the mixture and master rows and all
        // measurements visible together.
        con.commit();
    } //method

    /* ********************************* UPDATE MATERIAL ************************************* */
    private static void updateMaterialEntry(Material mat, boolean isNew) throws SQLException, MaterialErrorException {

        // Check if material type exists in database:
        if (!mat.typeRef.isMixture()) {
            // Plain materials may only point at a type whose id and kind both exist in
            // MATERIALTYPE. Mixtures skip the check because their type id is -1.
            try (PreparedStatement typeStmt = con.prepareStatement(
                    "select NAME from MATERIALTYPE where MTYPE = ?  and  KIND = ?"
            )) {
                typeStmt.setInt(1, mat.typeRef.type);
                typeStmt.setInt(2, mat.typeRef.getKindInt());
                ResultSet rs = typeStmt.executeQuery();

                // isBeforeFirst is false for an empty result, which means no row matched. The
                // ResultSet is closed together with the statement.
                if (!rs.isBeforeFirst()) {
                    throw new MaterialErrorException("Materialtype doesn\u00b4t exist in Database");
                }
            }
        }

        // Update common material entry:
        try (PreparedStatement pStmt = con.prepareStatement(String.format(
                """
                    update or insert into MATERIAL (ID, NAME, PRODUCER, EDITOR, DATECREATE, DATECHANGE, TEXT, CHARGENO, MATERIALTYPE)
                    values (%s, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?)
                    returning ID, DATECHANGE
                """,
                isNew ? "next value for MATERIAL_COUNTER" : Integer.toString(mat.id)
        ))) {
            // Placeholders 1 to 7 follow the column list, leaving out ID (filled in by
            // String.format) and DATECHANGE (set by the server's CURRENT_TIMESTAMP).
            pStmt.setString(1, mat.getName());
            pStmt.setString(2, mat.getString(Attrs.PRODUCER));
            pStmt.setString(3, mat.getString(Attrs.EDITOR));
            pStmt.setObject(4, mat.getDateTime(Attrs.DATE_CREATED));
            pStmt.setString(5, mat.getString(Attrs.COMMENT));
            pStmt.setString(6, mat.getString(Attrs.CHARGE_NUMBER));

            // Mixtures store a null MATERIALTYPE; this is what getMaterial uses to recognise them.
            if (mat instanceof Mixture) {
                pStmt.setNull(7, Types.INTEGER);
            } else {
                pStmt.setInt(7, mat.typeRef.type);
            }

            try (ResultSet rs = pStmt.executeQuery()) {
                rs.next();

                // Only a new row takes its id from the sequence. An update keeps the existing id,
                // which is also the ID written in the statement.
                if (isNew) {
                    mat.id = rs.getInt(1);
                }

                // Use 'date changed' set by database.
                mat.setDateTime(Attrs.DATE_CHANGED, rs.getObject(2, LocalDateTime.class));
            }

            // Truncate creation date *after* inserting - otherwise, creation and change dates differ after saving.
            mat.setDateTime(Attrs.DATE_CREATED, mat.getDateTime(Attrs.DATE_CREATED).truncatedTo(Utils.DECIMILLISECOND));
        }
    }

    /**
     * Inserts or updates an entry for a mixture in the database. Only works when
     * the individual materials are already part of the database.
     */
    private static void updateMixtureEntry(Material mat) throws SQLException {
        // Plain materials have no MIXTURE row, so nothing is done for them.
        if (!(mat instanceof Mixture)) {
            return;
        }

        try (PreparedStatement pStmt =
                     con.prepareStatement("update or insert into MIXTURE (ID, MATERIAL_ID_A, MATERIAL_ID_B, WEIGHTPROPORTION_A, WEIGHTPROPORTION_B, KIND)\n" +
                             "values (?, ?, ?, ?, ?, ?)\n" +
                             "matching (ID)\n"
                     )) {
            Mixture mix = (Mixture) mat;
            pStmt.setInt(1, mix.id);

            // Both component materials must already have database ids; otherwise the references
            // written here point to nothing.
            pStmt.setInt(2, mix.matARef.id);// Material Aref ID
            pStmt.setInt(3, mix.matBRef.id);// Material Bref ID

            // Weight proportions that are not set are written as NaN and not as NULL.
            pStmt.setDouble(4, mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A));
            pStmt.setDouble(5, mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B));

            pStmt.setInt(6, mix.typeRef.kind);
            pStmt.execute();
        }
    }

    /**
     * Writes the kind-specific master row, matching on MATERIAL_ID. It builds a column list and an
     * equal number of placeholders, then binds the values in the same order. For a plain material
     * with two dynamic attributes, that means MATERIAL_ID, six fixed melt-flow columns and the two
     * attribute columns: nine columns and nine placeholders.
     */
    private static void updateMasterEntry(Material mat) throws SQLException {
        List<MaterialAttribute> dynAttrs = getAttributeForMaterial(mat);

        Stream<String> staticAttribs =
            mat.typeRef.isMixture()
                ? Stream.of("MATERIAL_ID")
                : Stream.of("MATERIAL_ID", "MFI", "MFI_TEST_WEIGHT", "MFI_TEST_TEMPERATURE", "MVR", "MVR_TEST_WEIGHT", "MVR_TEST_TEMPERATURE");
        // Dynamic columns use the attribute names as given, so the schema must have columns with
        // exactly those names.
        Stream<String> dynamicAttribs = dynAttrs.stream().map(MaterialAttribute::name);

        // Insert master data into database:
        List<String> fields = Stream.concat(staticAttribs, dynamicAttribs).collect(Collectors.toList());

        // Produces, for example, "update or insert into FILLER_MASTER (MATERIAL_ID,MFI,...) values
        // (?,?,...) matching (MATERIAL_ID)", so a repeat save updates the row instead of adding a
        // second one.
        String insertDynattrs = String.format(
            "update or insert into %s (%s) values (%s) matching (MATERIAL_ID)",
            tableName(mat),
            fields.stream().collect(Collectors.joining(",")),
            fields.stream().map(s -> "?").collect(Collectors.joining(","))
        );

        try (PreparedStatement pStmt = con.prepareStatement(insertDynattrs)) {
            int i = 0;
            // Values must be bound in exactly the order of the fields list: id, then the six fixed
            // values for non-mixtures, then dynAttrs in list order.
            pStmt.setInt(++i, mat.id);

            if (!mat.typeRef.isMixture()) {
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MFR));
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT));
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE));
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MVR));
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT));
                pStmt.setDouble(++i, mat.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE));
            }

            for (MaterialAttribute attribute : dynAttrs) {
                Object dbValue = switch (attribute.key()) {
                    // Unset doubles are written as NULL, unlike the fixed columns above, which
                    // store NaN. Choices are converted to their stored numeric form.
                    case DoubleAttributeKey<?> key -> mat.isSet(key) ? Double.valueOf(mat.getDoubleOrElseNaN(key)) : null;
                    case ChoiceAttributeKey<?> key -> convertChoiceEntry(mat, key);
                    case StringAttributeKey key -> mat.getString(key);
                    case DateTimeAttributeKey key -> mat.getDateTime(key);
                };

                pStmt.setObject(++i, dbValue);
            }

            // Date-time attributes are truncated after the write so that the values kept in memory
            // match what was saved.
            pStmt.execute();

            // Correct time to avoid that two timestamps differ (see updateMaterialEntry)
            for (MaterialAttribute attribute : dynAttrs) {
                if (attribute.key() instanceof DateTimeAttributeKey key) {
                    mat.setDateTime(key, mat.getDateTime(key).truncatedTo(Utils.DECIMILLISECOND));
                }
            }
        }
    }

    /**
     * Converts a choice to its stored number. A value that is not allowed for this material's kind
     * is replaced by that kind's default before conversion, so a value that does not fit the kind
     * is never written.
     */
    private static <T extends Enum<T>> double convertChoiceEntry(Material mat, ChoiceAttributeKey<T> key) {
        T value = mat.getEnum(key);
        MaterialAttribute.ChoiceMaterialAttribute<T> attribute = getMaterialAttributes().get(key);

        if (attribute.choicesForKind(mat.kind()).contains(value)) {
            return key.toStored(mat.getEnum(key));
        } else {
            return key.toStored(attribute.defaultValue(mat.kind()));
        }
    }

    /**
     * The attribute set comes from the connected database, so attribute lists follow its schema
     * version. Before any connection, the newest built-in set is used.
     */
    public static MaterialAttributes getMaterialAttributes() {
        if (connectionObject != null) {
            return connectionObject.materialattributes;
        } else {
            return MaterialAttributes.LATEST_ATTRIBUTES;
        }
    }

    private static List<MaterialAttribute> getAttributeForMaterial(Material mat) {
        return getMaterialAttributes().applicableDynamicAttributes(mat.kind());
    }

    private static String tableName(Material mat) {
        return getMasterTable(mat.kind());
    }

    /**
     * Saves a material, inserting it when no row has its id and otherwise updating it. On update,
     * the common, mixture and master rows and every measurement are rewritten, and all of it
     * commits once. An SQLException rolls the shared transaction back after the permissions check.
     * A MaterialErrorException from the kind check is not caught here.
     */
    public static void updateMaterial(Material mat) throws SQLException, MaterialErrorException {

        try {
            if (mat.typeRef.getKind() != mat.kind()) {
                LOGGER.info("Materialname: " + mat.getName()
                        + "\nMaterial type kind: " + mat.typeRef.getKind() + "\nMaterial extension kind: " + mat.kind());
                throw new MaterialErrorException();
            } //if

            // BUG: database may be changed outside of pam-client, giving phantom reads. Also racy.
            boolean isNew;
            // A material counts as new when no MATERIAL row has its id, which is the case for the
            // -1 used by copies.
            try (ResultSet rs = execQuery("select first 1 ID from MATERIAL where ID = " + mat.id)) {
                isNew = !rs.next();
            }

            if (isNew) {
                insertMaterial(mat);
                return;
            }

            // On update, the order of the three writes is not needed for ids, since mat.id already
            // exists, but the type check in updateMaterialEntry still runs first.
            updateMaterialEntry(mat, false);
            updateMixtureEntry(mat);
            updateMasterEntry(mat);

            // measurement update
            for (int i = 0; mat.measurementRefs != null && i < mat.measurementRefs.length; i++) {
                // Measurements are updated with commit false, so they commit together with the
                // material rows below.
                updateMeasurement(mat.measurementRefs[i], false);
            }
            con.commit();
        } catch (SQLException exc) {
            sqlErrorMessage(exc.getErrorCode());
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }
    } //method


    /* ************************** COPY MATERIAL *************************************** */
    public static boolean copyMaterial(Material mat, String newName) {
        // The copy gets the new name and id -1 and is then saved as a new material. Any failure is
        // logged and rolled back, and the result is false, so callers get no exception.
        Material newMaterial = mat.copy();
        newMaterial.setName(newName);
        newMaterial.id = -1;

        try {
            insertMaterial(newMaterial);
            return true;
        } catch (SQLException | MaterialErrorException e) {
            LOGGER.log(Level.SEVERE, "Material could not be copied!", e);
            // Rolls back whatever insertMaterial had written before it failed, including a new
            // type or some of the measurements.
            rollBack();
            return false;
        }
    }

    /**
     * Copies a material into another database. It saves the current connection details, reads the
     * type name from the source, connects globally to the target, and picks a free material name
     * and a matching or new type there. It then saves the copy and reconnects to the source.
     * mat.typeRef is changed to the target's type, and the caller sees that change.
     */
    public static boolean copyMaterial(GuiFactory guiFactory,
                                       Material mat, String newName, UUID dbId, DatabaseInfo dbInfo) {

        // These static fields are overwritten when the target connection is installed, so they are
        // saved first in order to rebuild the source DatabaseInfo at the end.
        UUID dbIdOld = databaseId;
        String databasenameOld = databasename;
        String databaseurlOld = databaseurl;
        String databaseserverOld = databaseserver;
        String databaseuserOld = databaseuser;
        String userpasswordOld = userpassword;

        String materialTypeName;
        // The type name has to be read before switching, while con still points to the source
        // database.
        try (PreparedStatement pStmt = con.prepareStatement("select NAME from MATERIALTYPE where MTYPE = ?")) {
            pStmt.setInt(1, mat.typeRef.type);

            try (ResultSet rs = pStmt.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }

                materialTypeName = rs.getString("NAME");
            }
        } catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "Failed to fetch the material type's name!", exc);
            return false;
        }

        // This connects through the global path, so once the dialog succeeds, con, stmt and the
        // material type cache all refer to the target database.
        ConnectingDatabaseVm connectingVm = ViewModelFactory.DEFAULT.connectDatabaseGlobal(dbId, dbInfo);
        ConnectingDatabaseDialog connectingDialog =
                guiFactory.newConnectingDatabaseDialog(connectingVm, PAMFrame.pamFrame, Dialog.DEFAULT_MODALITY_TYPE);
        var result = ChildViewModels.legacyOpenDialog(connectingVm, connectingDialog,
                ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault());
        // If the target connection fails, the method returns before the switch-back below is
        // attempted.
        if (result.isEmpty()) {
            return false;
        }

        int materialTypeID = -1;
        boolean typeLookupFailed = false;

        // Check if material name exists:
        String adjustedName = newName;
        // Free names are found by appending a counter: if "PP" and "PP(2)" exist, the copy is
        // named "PP(3)", and a warning dialog shows the new name.
        if (getMaterial(adjustedName) != null) {
            int i;
            for (i = 2; getMaterial(adjustedName + "(" + i + ")") != null; i++) {
            }
            adjustedName += "(" + i + ")";

            Utils.showWarningMessage(PAMFrame.pamFrame,
                    Translation.getDefault().getText("MaterialNameExistsWarningRename") + " " + adjustedName);
        } //if notEqualsNull

        // check if the material type exists
        try (PreparedStatement pStmt = con.prepareStatement("select MTYPE from MATERIALTYPE"
                + " where NAME = ? AND KIND = ? AND STRUCTURE = ?")) {
            // The match uses the exact name together with the kind value and structure, unlike the
            // cache lookups, which ignore letter case.
            pStmt.setString(1, materialTypeName);
            pStmt.setInt(2, mat.typeRef.getKind().getValue());
            pStmt.setInt(3, mat.typeRef.structure);

            try (ResultSet rs = pStmt.executeQuery()) {
                if (rs.next()) {
                    materialTypeID = rs.getInt("MTYPE");
                }
            }

            // material type does not exist, create a new material type
            if (materialTypeID == -1) {
                // A type with the same name but a different kind or structure already exists, so
                // numbered variants of the name are searched for one that fits.
                MaterialType mType = getMaterialType(materialTypeName).orElse(null);
                if (mType != null) {
                    int i;
                    // Checks "Name(2)", "Name(3)" and so on, as long as such names exist in the
                    // cache, and takes the first one whose kind and structure match.
                    for (i = 2; getMaterialType(materialTypeName + "(" + i + ")").isPresent(); i++) {
                        MaterialType currentType = getMaterialType(materialTypeName + "(" + i + ")").orElse(null);
                        if (currentType != null && currentType.getKind() == mat.typeRef.getKind()
                                && currentType.structure == mat.typeRef.structure) {
                            materialTypeID = currentType.type;
                            break;
                        }
                    }

                    // If none fits, a new type is created under the first numbered name that is
                    // not in use, which is the value i has when the loop ends.
                    if (materialTypeID == -1) {
                        materialTypeID =
                                addMaterialType(new MaterialType(materialTypeID, materialTypeName + "(" + i + ")", mat.getType().getKind().getValue(), mat.getType().structure));
                    }
                } //if materialTypeExists
                else {
                    // No type with this name exists at all, so it is created under the original
                    // name. The id argument is ignored, because addMaterialType takes the id from
                    // a sequence.
                    materialTypeID = addMaterialType(new MaterialType(materialTypeID, materialTypeName, mat.getType().getKind().getValue(), mat.getType().structure));
                } //else materialTypeExists
            }
        } catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "An exception occurred!", exc);
            // A lookup failure skips the copy but still reconnects to the source database below.
            typeLookupFailed = true;
        } //try

        boolean success = false;
        // The type is read from the cache, which addMaterialType has already extended, so a type
        // created a moment ago is found.
        if (!typeLookupFailed) {
            // assign new type to the copied material
            mat.typeRef = getMaterialType(materialTypeID).orElse(null);

            // Now copy the material:
            success = copyMaterial(mat, adjustedName);
        }

        // Switch back to previous global database connection:
        DatabaseInfo oldInfo = new DatabaseInfo(
             databasenameOld, databaseserverOld, databaseurlOld, databaseuserOld, userpasswordOld
        );
        // Reconnecting runs whether the copy succeeded or not. A failure in this dialog is not
        // reflected in the return value.
        ConnectingDatabaseVm vmOld = ViewModelFactory.DEFAULT.connectDatabaseGlobal(dbIdOld, oldInfo);
        ConnectingDatabaseDialog oldDialog =
             guiFactory.newConnectingDatabaseDialog(vmOld, PAMFrame.pamFrame, Dialog.DEFAULT_MODALITY_TYPE);

        ChildViewModels.legacyOpenDialog(
             vmOld, oldDialog, ConnectingDatabaseDialog.class, ChildViewModels.ChildViewModelsFactory.makeDefault()
        );

        return success;
    }

    /* ********************************** DELETE MATERIAL ***************************************** */
    public static void deleteMaterial(int matId) throws SQLException {

        // Deletes only the MATERIAL row by id and commits at once. Failures get the permissions
        // check, a rollback and a rethrow.
        try {
            String query = "delete from MATERIAL where ID = " + matId;
            execStmt(query);
            con.commit();
            return;
        } //try
        catch (SQLException exc) {
            int code = exc.getErrorCode();
            sqlErrorMessage(code);
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            rollBack();
            throw exc;
        }
    } //method

    /* ********************************** HELPER METHODS/UTILS ***************************************** */
    private static MeasurementType getMeasurementType(int id) throws SQLException {
        // Queries through the shared Statement. This is safe inside getMeasurementsForMaterial
        // because the outer loop reads from a separate PreparedStatement.
        try (ResultSet rs = stmt.executeQuery(
                "select NAME, XSCALE, YSCALE, DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT," +
                        " INPUT2UNIT, OUTPUTUNIT, BUILTIN, EPHEMERAL, EPHEMERAL_NAME from MEASUREMENTTYPE" +
                        " where ID = " + id
        )) {

            rs.next();

            // getObject is used so that a SQL NULL stays null; getInt would turn it into 0, which
            // is a valid built-in index.
            Integer builtinId = (Integer) rs.getObject("BUILTIN");

            if (builtinId != null) {
                BuiltInMeasurementType.MeasurementTypes[] allBuiltins = BuiltInMeasurementType.MeasurementTypes.values();
                // Indexes outside the known built-in enum give an UnknownMeasurementType with code
                // 101 + index, so BUILTIN 7 would become code 108, the inverse of
                // findBuiltinMeasurementType.
                if (builtinId < 0 || allBuiltins.length <= builtinId) {
                    return new UnknownMeasurementType(101 + builtinId);
                } else {
                    return new BuiltInMeasurementType(allBuiltins[builtinId], Translation.getDefault());
                }
            } else {
                // Ephemeral rows keep their name in EPHEMERAL_NAME, because NAME is null for them.
                boolean isEphemeral = rs.getBoolean("EPHEMERAL");

                String name = isEphemeral ? (rs.getString("EPHEMERAL_NAME")) : (rs.getString("NAME"));
                // 0 means linear or pair; any other stored value means logarithmic or tripel.
                AxisScaling xScale = rs.getInt("XSCALE") == 0 ? AxisScaling.LINEAR : AxisScaling.LOG;
                AxisScaling yScale = rs.getInt("YSCALE") == 0 ? AxisScaling.LINEAR : AxisScaling.LOG;
                MeasurementColumns axisStructure =
                        rs.getInt("DATATYPE") == 0 ? MeasurementColumns.PAIR : MeasurementColumns.TRIPEL;
                String xUnit1 = rs.getString("INPUT1UNIT");
                Optional<String> xUnit2 = Optional.ofNullable(rs.getString("INPUT2UNIT"));
                String yUnit = rs.getString("OUTPUTUNIT");
                String xName1 = rs.getString("INPUT1");
                Optional<String> xName2 = Optional.ofNullable(rs.getString("INPUT2"));
                String yName = rs.getString("OUTPUT");

                return new CustomMeasurementType(
                        name, xScale, yScale, axisStructure, xUnit1, xUnit2, yUnit, xName1, xName2, yName, isEphemeral
                );
            }
        }
    }

    /**
     * Loads all measurements of a material in two passes. The first builds each Measurement from
     * its row and its type. The second fills in the result triples for each measurement, ordered
     * by INPUT1 and then INPUT2. Errors are logged and rethrown.
     */
    public static Measurement[] getMeasurementsForMaterial(Material mat) throws SQLException {
        try (PreparedStatement selStmt = con.prepareStatement(
                "select * from MEASUREMENT where MATERIAL = ?"
        )) {
            ArrayList<Measurement> resultVector = new ArrayList<>();
            selStmt.setInt(1, mat.id);
            try (ResultSet rs = selStmt.executeQuery()) {

                //for each record in measurements
                while (rs.next()) {
                    // Each row's type is resolved at once with a separate query, which means one
                    // extra query for every measurement.
                    int typeId = rs.getInt("TYPE");
                    MeasurementType type = getMeasurementType(typeId);

                    int id = rs.getInt("ID");
                    int materialId = rs.getInt("MATERIAL"); // no check if mat.id == mat_id !!!
                    String editor = rs.getString("EDITOR");
                    Timestamp dateCreate = rs.getTimestamp("DATECREATE");
                    Timestamp dateChange = rs.getTimestamp("DATECHANGE");
                    String text = rs.getString("TEXT");

                    // The measurement type combines its own fields with the row's values to build
                    // the full Measurement object.
                    resultVector.add(
                            type.mergeIntoFatMeasurement(id, materialId, editor, dateCreate, dateChange, text)
                    );
                } //while

                //For each existing Measurement in the material,
                for (Measurement m : resultVector) {
                    //retrieve all result-tripels from DB for the current measurement meas
                    ResultSet res = execQuery("select * from RESULTTRIPEL where MEASUREMENT_ID  = "
                            + m.id + " order by INPUT1, INPUT2");
                    // The triples are read after the outer loop has finished. Each execQuery call
                    // reuses the shared Statement, which closes the previous triple result when
                    // the next one starts.
                    ArrayList<ResultTripel> resTripelVec = new ArrayList<>();

                    //For each appropriate record in resulttripel,
                    while (res.next()) {
                        // getDouble reads a SQL NULL as 0.0 without checking wasNull, so an empty
                        // second input, for example, arrives as 0.0.
                        Double in1 = res.getDouble("INPUT1");
                        Double in2 = res.getDouble("INPUT2");
                        Double out = res.getDouble("OUTPUT");
                        //create the new ResultTripel-Object
                        ResultTripel resTripel = new ResultTripel(in1, in2, out);
                        //and save it into vector
                        resTripelVec.add(resTripel);
                    } //while

                    //as all appropriate Tripels are retrieved, save them into the current measurement-object
                    m.resTripelRefs = resTripelVec.toArray(new ResultTripel[0]);
                } //for

                // The array keeps the order in which the database returned the measurements; the
                // query sets no order.
                return resultVector.toArray(new Measurement[0]);
            }
        } catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "Encountered Exception", exc);
            throw exc;
        }
    } //method

    /**
     * Returns lightweight placeholder materials with only id and name set, sorted by name.
     */
    public static Material[] getMaterialNames() throws SQLException {
        return listMaterials().stream().map(NameAndId::toDummyMat).toArray(Material[]::new);
    }

    /**
     * The returned list is unmodifiable, so callers cannot add entries.
     */
    public static List<NameAndId> listMaterials() throws SQLException {
        try (ResultSet rs = execQuery("select ID, NAME from MATERIAL order by NAME")) {
            List<NameAndId> l = new ArrayList<>();

            while (rs.next()) {
                l.add(new NameAndId(rs.getInt("ID"), rs.getString("NAME")));
            }
            return Collections.unmodifiableList(l);
        }
    }

    /**
     * Only materials with a type are returned, because the inner join drops mixtures, whose
     * MATERIALTYPE is null.
     */
    private static List<NameAndId> listMaterials(Kind kind) throws SQLException {
        try (ResultSet rs = execQuery(String.format(
                """
                        select ID, MATERIAL.NAME
                        from MATERIAL
                        inner join MATERIALTYPE on MATERIAL.MATERIALTYPE = MATERIALTYPE.MTYPE
                        where KIND = %d
                        order by NAME
                        """, kind.getValue()
        ))) {
            List<NameAndId> l = new ArrayList<>();

            while (rs.next()) {
                l.add(new NameAndId(rs.getInt("ID"), rs.getString("NAME")));
            }
            return Collections.unmodifiableList(l);
        }
    }

    /**
     * The id and name of one material, as returned by the listing queries.
     */
    public record NameAndId(int id, String name) {
        /**
         * Every placeholder is created with the plastic kind, whatever the material's real kind.
         * Only id and name are meaningful.
         */
        private Material toDummyMat() {
            Material mat = new Material(Kind.PLASTIC, getMaterialAttributes());
            mat.id = id;
            mat.setName(name);
            return mat;
        }
    }

    /**
     * The kind is given as its integer value and converted with Kind.forValue.
     */
    public static Material[] getMaterialNames(int kind) throws SQLException {
        return listMaterials(Kind.forValue(kind)).stream().map(NameAndId::toDummyMat).toArray(Material[]::new);
    }

    /**
     * The query must return columns named id and name. Ids are collected first, and each material
     * is loaded fully only after the search result is closed, because getMaterial uses the shared
     * Statement. An entry is null where loading failed.
     */
    static Material[] getMaterialsByQuery(String query) throws SQLException {
        LOGGER.log(Level.INFO, "Searching using query: {0}", query);

        List<NameAndId> resultIds = new ArrayList<>();
        try (ResultSet rs = execQuery(query)) {
            while (rs.next()) {
                NameAndId mat = new NameAndId(rs.getInt("id"), rs.getString("name"));
                resultIds.add(mat);
            }
        } catch (SQLException exc) {
            LOGGER.log(Level.WARNING, "Searching failed", exc);
            throw exc;
        }

        Material[] result = new Material[resultIds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getMaterial(resultIds.get(i).id);
        }
        return result;
    } //method

    /**
     * The returned ResultSet stays valid only until the next query on the shared Statement.
     */
    private static ResultSet execQuery(String query) throws SQLException {
        LOGGER.finest("query: " + query);
        LOGGER.finest("STMT: " + stmt);
        ResultSet result = stmt.executeQuery(query);
        return result;
    } //method

    /**
     * Returns what Statement.execute reports: true when the first result is a ResultSet and false
     * for updates and deletes.
     */
    private static boolean execStmt(String sqlStmt) throws SQLException {
        LOGGER.finest("statement: " + sqlStmt);
        boolean result = stmt.execute(sqlStmt);
        return result;
    } //method

    //roll the database back to the last commit
    public static void rollBack() {
        // Rollback failures are ignored. Callers rethrow their original exception afterwards.
        try {
            con.rollback();
        } catch (SQLException exc) {
        }
    } //method

    /**
     * Loads the whole material by name only to get its id, so the name has to exist.
     */
    public static void deleteMaterial(String name) throws SQLException
    {
        deleteMaterial(DataAccess.getMaterial(name).id);
    }

    /**
     * Counts the rows of a master table. A failed query is logged and reported as 0.
     */
    private static int getNumberOfKind(String table) {
        try (ResultSet rs = execQuery(String.format("select count(*) from %s", table))) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Encountered Exception", e);
            return 0;
        }
    }

    public static int getNumberOfPloymer() {
        return getNumberOfKind("PLASTIC_MASTER");
    }

    public static int getNumberOfFiller() {
        return getNumberOfKind("FILLER_MASTER");
    }

    public static int getNumberOfPolymerPolymer() {
        return getNumberOfKind("PLASTIC_PLASTIC_MASTER");
    }

    public static int getNumberOfPolymerFiller() {
        return getNumberOfKind("PLASTIC_FILLER_MASTER");
    }

    /**
     * Tests if the material with the specified ID is available for the user.
     * Debug information is stored in {@link #LOGGER}.
     *
     * @param MaterialID ID of a material which shall be checked.
     * @return  true if material is locked (in use)
     * <br>    false if material is not in use
     */
    public static boolean isInUse(int MaterialID) {
        // Tries to take a row lock on the material. On success, the lock stays held in the open
        // transaction until unlockMaterial commits, so this call is meant to be followed by
        // unlockMaterial. If the lock cannot be taken, the transaction is rolled back and the
        // material counts as in use.
        try {
            ResultSet lock = execQuery("select * from MATERIAL where ID = " + MaterialID + " with lock");
            lock.next();
            lock.close();
            // Material is not in use.
            return false;
        } catch (Exception exc) {
            // Material is in use:
            rollBack();
            return true;
        }
    } //method

    /**
     * Unlocks the material in {@code DataAccess.con .}
     */
    public static void unlockMaterial() {
        // Releases the lock from isInUse by ending the transaction. This also commits any other
        // uncommitted change on the shared connection.
        try {
            con.commit();
        } catch (SQLException exc) {
            rollBack();
        }
    } //method


    /// Utility queries

    public static List<MaterialType> getAllMaterialTypes() {
        // Each cached type is copied, so changes the caller makes never reach the cache.
        return cachedMaterialTypes.stream().map(MaterialType::copy).toList();
    }

    /**
     * The name match ignores letter case. If several types have the same name, for example with
     * different kinds, any one of them may be returned.
     */
    public static Optional<MaterialType> getMaterialType(String name) {
        return cachedMaterialTypes.stream()
                .filter(t -> t.name.equalsIgnoreCase(name))
                .map(MaterialType::copy)
                .findAny();
    }

    /**
     * Trims and lower-cases both sides and also requires the same kind, so " PP " finds type "pp"
     * only when its kind matches.
     */
    public static Optional<MaterialType> getMaterialTypeWithCaseInsensitiveName(String untrimmedName, Kind kind) {
        String name = untrimmedName.trim().toLowerCase();

        return cachedMaterialTypes.stream()
                .filter(t -> t.name.trim().toLowerCase().equals(name) && t.kind == kind.getValue())
                .map(MaterialType::copy)
                .findAny();
    }

    /**
     * Looks up by id in the cache only. Types added by other clients since the last
     * loadMaterialTypes are not found.
     */
    public static Optional<MaterialType> getMaterialType(int id) {
        return cachedMaterialTypes.stream()
                .filter(t -> t.type == id)
                .map(MaterialType::copy)
                .findAny();
    }

    /**
     * Unlike the lookup above, this does not trim, so "PP " and "PP" count as different names.
     */
    public static boolean materialTypeWithNameExistsCaseInsensitive(String inName) {
        String name = inName.toLowerCase();
        return cachedMaterialTypes.stream()
                .anyMatch(t -> Objects.equals(t.name.toLowerCase(), name));
    }

    /**
     * Returns copies of all cached types of one kind in cache order, which is name order after
     * loadMaterialTypes.
     */
    public static List<MaterialType> getMaterialTypesForKind(Kind kind) {
        return cachedMaterialTypes.stream()
                .filter(t -> t.kind == kind.getValue())
                .map(MaterialType::copy)
                .collect(Collectors.toList());
    }

    /**
     * Checks the database directly and not the cache. The match is exact, including letter case
     * and spaces.
     */
    public static boolean isMaterialNameAvailable(String name) throws SQLException {
        try (PreparedStatement query = con.prepareStatement("SELECT id FROM material WHERE name = ?")) {
            query.setString(1, name);

            try (ResultSet rs = query.executeQuery()) {
                return !rs.next();
            }
        }
    }

    ///////// Helper //////////

    /**
     * Commits pending changes of the connection to database and saves them there.
     *
     * @throws java.sql.SQLException if committing failed.
     */
    public static void commit() throws SQLException {
        // Commits whatever is pending on the shared connection, including changes made through
        // other methods in this class that did not commit themselves.
        con.commit();
    }

    /**
     * Returns a String which directly represents a firebird-table in database.
     *
     * @param kind the material kind
     *             <ul>
     *               <li>PLASTIC: PLASTIC_MASTER
     *               <li>FILLER: FILLER_MASTER
     *               <li>PLASTIC_PLASTIC: PLASTIC_PLASTIC_MASTER
     *               <li>PLASTIC_FILLER: PLASTIC_FILLER_MASTER
     *             </ul>
     * @return Firebirdtable in which the chosen material will be saved.
     */
    static String getMasterTable(Kind kind) {
        // The switch covers all four kinds, so each kind has its own master table.
        return switch (kind) {
            case PLASTIC -> "PLASTIC_MASTER";
            case FILLER -> "FILLER_MASTER";
            case PLASTIC_PLASTIC -> "PLASTIC_PLASTIC_MASTER";
            case PLASTIC_FILLER -> "PLASTIC_FILLER_MASTER";
        };
    }

    /**
     * Falls back to the upper-cased key name when no special name exists. Attrs.MFR gives "MFI";
     * any other key gives its name in capitals.
     */
    public static String getColumnName(MaterialAttributeKey attribute) {
        return SPECIAL_COLUMN_NAMES.getOrDefault(attribute, attribute.name().toUpperCase());
    }

}
