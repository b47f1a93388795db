/*
 * Builds a database at an old schema version outside the GUI, lists it, and connects to it through
 * the database dialog. The user stored in the entry decides which question is asked. Listed under
 * the test administrator, the user is asked to migrate. Once the migration dialog's OK becomes
 * enabled and is clicked, the frame must be connected, the schema must be at the latest version,
 * and one more non-empty backup must exist. Listed under the second user, only a cancel option is
 * offered: the frame stays off that database and its version is unchanged. The second user is
 * created on the server while a database is built and dropped after all tests.
 */
package de.velribex.pam.gui;

import static de.velribex.pam.gui.DatabaseEntryTest.clickLater;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.db.migrations.DatabaseSchemata;
import de.velribex.pam.db.migrations.MigrationState;
import de.velribex.pam.db.migrations.MigrationStrategies;
import de.velribex.pam.db.migrations.V00CreateDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Database dialog job 6: an older schema is migrated on connect, with a backup first. */
class DatabaseMigrationTest extends MaterialGuiBase {

	/** The last version of the PAM 2 schemata, before the PAM 3 reform. */
	private static final DatabaseVersion OLD_VERSION = new DatabaseVersion(0, 5);
	/**
	 * A second server user. Listing a database under it makes the connect refuse the migration.
	 */
	private static final String OTHER_USER = "DBJUSER";
	private static final String OTHER_PASSWORD = "dbjpw";

	@BeforeAll
	static void startFrame() throws Exception {
		start("dbjmigr");
	}

	@AfterAll
	static void dropOtherUser() throws Exception {
		// Uses the class's own database only to reach the server and drop the second user.
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER,
				PamTestSupport.databasePath("dbjmigr"), PamTestSupport.USER, PamTestSupport.PASSWORD))) {
			con.createStatement().execute("drop user " + OTHER_USER);
			con.commit();
		}
	}

	/**
	 * Creates a database with the version 0 schema of V00CreateDatabase (rights granted to the
	 * given user) migrated only up to OLD_VERSION, and lists it for that user.
	 */
	private static UUID createOldDatabase(String name, String user, String password) throws Exception {
		PamTestSupport.setUp();
		String path = PamTestSupport.databasePath(name);
		// A database left by an earlier run is dropped, so the path is free for the create.
		if (Files.exists(Path.of(path))) {
			DataAccess.deleteDatabase(PamTestSupport.SERVER, path, PamTestSupport.USER, PamTestSupport.PASSWORD);
		}
		// FBManager creates an empty database file directly, without the program's create steps.
		try (FBManager manager = new FBManager()) {
			manager.setServer(PamTestSupport.SERVER);
			manager.start();
			manager.createDatabase(path, PamTestSupport.USER, PamTestSupport.PASSWORD);
		}
		DatabaseInfo info = new DatabaseInfo(name, PamTestSupport.SERVER, path, PamTestSupport.USER, PamTestSupport.PASSWORD);
		try (Connection con = DataAccess.establishRawConnection(info)) {
			// The second user is created or replaced and committed on its own before
			// V00CreateDatabase grants rights.
			con.createStatement().execute("create or alter user " + OTHER_USER + " password '" + OTHER_PASSWORD + "'");
			con.commit();
			// Writes the version 0 schema, granting rights to the given user.
			V00CreateDatabase.migrateTo(con, user);
			// Closing without a commit would roll back the grants that V00CreateDatabase made.
			con.commit();
			// Migrates from version 0 up to OLD_VERSION only, passing an empty Optional and a
			// callback that does nothing, then closes the state.
			new MigrationState(con, info, DataAccess::establishRawConnection, Translation.getDefault())
					.followStrategy(MigrationStrategies.migrateTo(OLD_VERSION), new DatabaseVersion(0, 0), Optional.empty(), i -> {
					}).close();
		}
		// Checks the preparation before any GUI step, so a failure here points to the setup rather
		// than to the dialog.
		assertEquals(OLD_VERSION, version(path));
		DatabaseList list = DatabaseList.getDefault();
		// Removes entries with the same name, so the new entry is the only one the dialog shows
		// under that name.
		list.getEntries().stream().filter(e -> e.getValue().name().equals(name)).toList().forEach(e -> list.deleteEntry(e.getKey()));
		return list.addEntry(new DatabaseList.DatabaseEntry(name, PamTestSupport.SERVER, path, user, true, Optional.of(password)));
	}

	private static DatabaseVersion version(String path) throws Exception {
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD))) {
			// Reads the version as the administrator, whoever the entry lists.
			DatabaseVersion v = DatabaseVersion.loadSavedVersion(con);
			con.commit();
			return v;
		}
	}

	/** Selects the database in File > Databases and clicks Connect; returns the question asked. */
	private JOptionPane connectFromDialog(String name) throws Exception {
		DatabaseDialog dialog = DatabaseEntryTest.openDatabaseDialog(frame);
		edt(() -> {
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), name);
		});
		// Clicked later because Connect raises a modal question, which this method returns for the
		// test to answer.
		clickLater(dialog.getContentPane(), text("OptionConnect"));
		JDialog pane = PamTestSupport.awaitWindow(JDialog.class, d -> PamTestSupport.find(d, JOptionPane.class) != null);
		return PamTestSupport.find(pane, JOptionPane.class);
	}

	/** The backups of dbjold in the program's backups folder. */
	private static List<Path> backups() throws Exception {
		try (var files = Files.list(Path.of(Config.getAppDirectoryForPAM(), "backups"))) {
			// Only files named after dbjold count, so backups of other databases do not change the
			// number.
			return files.filter(p -> p.getFileName().toString().startsWith("dbjold-")).toList();
		}
	}

	private static List<String> options(JOptionPane pane) throws Exception {
		return edt(() -> PamTestSupport.all(pane, AbstractButton.class).stream().map(AbstractButton::getText).toList());
	}

	@Test
	void olderSchemaIsBackedUpAndMigratedOnConnect() throws Exception {
		UUID id = createOldDatabase("dbjold", PamTestSupport.USER, PamTestSupport.PASSWORD);
		long backupsBefore = backups().size();
		JOptionPane question = connectFromDialog("dbjold");
		// String.valueOf turns the pane's message, an Object, into text for the comparison.
		assertEquals(text("ConnectingDatabaseDialog_Confirm_MustUpgrade"), edt(() -> String.valueOf(question.getMessage())));
		edt(() -> {
			PamTestSupport.button(question, text("ConnectingDatabaseDialog_Confirm_Migrate")).doClick();
		});
		MigrationDialog migration = awaitNew(MigrationDialog.class);
		AbstractButton ok = edt(() -> PamTestSupport.button(migration.getContentPane(), text("MigrationDialog_OK")));
		// OK stays disabled while the migration runs. It is polled every 200 ms for up to 150
		// seconds.
		long end = System.currentTimeMillis() + 150_000;
		while (!edt(ok::isEnabled)) {
			assertTrue(System.currentTimeMillis() < end, "migration still running");
			Thread.sleep(200);
		}
		edt(() -> {
			ok.doClick();
		});
		end = System.currentTimeMillis() + 30_000;
		// Waits up to 30 seconds for the connected id, then asserts it, so a timeout fails on the
		// id.
		while (!id.equals(DataAccess.databaseId) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(id, DataAccess.databaseId);
		assertEquals(DatabaseSchemata.LATEST_VERSION, version(PamTestSupport.databasePath("dbjold")));
		List<Path> backups = backups();
		// Exactly one new backup must exist, and no backup may be empty.
		assertEquals(backupsBefore + 1, backups.size());
		assertTrue(backups.stream().allMatch(p -> p.toFile().length() > 0));
	}

	@Test
	void onlySysdbaMayMigrate() throws Exception {
		UUID id = createOldDatabase("dbjnoauth", OTHER_USER, OTHER_PASSWORD);
		JOptionPane question = connectFromDialog("dbjnoauth");
		assertEquals(text("ConnectingDatabaseDialog_Confirm_MustUpgradeNoAuth"), edt(() -> String.valueOf(question.getMessage())));
		// Cancel is the only button offered.
		assertEquals(List.of(text("ConnectingDatabaseDialog_Confirm_Cancel")), options(question));
		PamTestSupport.answerOptionPane(0);
		// Answering Cancel leaves the frame off this database, and its schema stays at
		// OLD_VERSION.
		assertNotEquals(id, DataAccess.databaseId);
		assertEquals(OLD_VERSION, version(PamTestSupport.databasePath("dbjnoauth")));
	}
}
