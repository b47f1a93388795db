/*
 * Tests the Firebird 5 migration tool in two ways: by starting its main and reading its dialog,
 * and by driving its view model directly. One test lists a created database and a listed but
 * absent one and checks their statuses, then checks that Cancel closes the dialog. Another checks
 * that listing leaves no attachments open and that a wrong password throws while the earlier
 * listing and password stay in place. The third runs the migration without any Firebird hosts and
 * expects the unknown-error message, with the migrate button enabled again afterwards. Each test
 * records the windows it opened and the database list entries it added, and tearDown undoes both.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Firebird5MigrationTool;
import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.gui.viewmodels.Firebird5MigrationVm;
import de.velribex.pam.gui.viewmodels.tooling.ChildViewModels;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Firebird 5 migration tool: its start lists the localhost databases; its run without the Firebird hosts. */
class Firebird5MigrationTest {

	/**
	 * These are the ids returned by addEntry. They are deleted from the shared default database
	 * list after each test so that later listings do not show them.
	 */
	private final List<UUID> addedEntries = new ArrayList<>();
	/**
	 * These windows are closed and disposed in tearDown, including the error message box opened by
	 * the migration test.
	 */
	private final List<Window> opened = new ArrayList<>();

	@AfterEach
	void tearDown() throws Exception {
		PamTestSupport.onEdt(() -> {
			// Closing as the user does lets the tool's main return; then the window goes.
			for (Window w : opened) {
				// dispose alone fires no WINDOW_CLOSING, so listeners that wait for the user's
				// close would not run without this event.
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				w.dispose();
			}
			// main sets German as the default translation; the other tests expect the test setup's.
			Translation.setDefaultInstance(PamTestSupport.translation());
			return null;
		});
		// This runs after the event-thread block, so entries are removed only once the windows are
		// closed.
		addedEntries.forEach(DatabaseList.getDefault()::deleteEntry);
	}

	/** Starts the tool as its main does and returns its dialog. */
	private Firebird5MigrationDialog startTool() throws Exception {
		PamTestSupport.setUp();
		// This snapshot is taken before main, so that awaitWindow accepts only a migration dialog
		// that main itself opens.
		List<Window> before = PamTestSupport.onEdt(() -> List.of(Window.getWindows()));
		Firebird5MigrationTool.main(new String[0]);
		Firebird5MigrationDialog dialog = PamTestSupport.awaitWindow(Firebird5MigrationDialog.class, d -> !before.contains(d));
		opened.add(dialog);
		return dialog;
	}

	/**
	 * Scans column 0 for the exact URL and returns column 1 as text. It returns null when no row
	 * matches, so an expected status then fails against null.
	 */
	private static String statusOf(JTable table, String url) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (url.equals(table.getValueAt(row, 0))) {
				return String.valueOf(table.getValueAt(row, 1));
			}
		}
		return null;
	}

	@Test
	void startListsLocalDatabasesWithTheirState() throws Exception {
		// The created database is expected to show as migrated. The second entry is only added to
		// the list with a path where no database is created, so it must show as unable to connect.
		PamTestSupport.createDatabase("fb5_current");
		String missing = PamTestSupport.databasePath("fb5_missing");
		addedEntries.add(DatabaseList.getDefault().addEntry(new DatabaseList.DatabaseEntry("fb5_missing",
				PamTestSupport.SERVER, missing, PamTestSupport.USER, false, Optional.empty())));

		Firebird5MigrationDialog dialog = startTool();
		PamTestSupport.onEdt(() -> {
			Translation de = Translation.getDefault();
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			assertEquals(de.getText("Firebird5MigrationDialog_StatusIsMigrated"),
					statusOf(table, PamTestSupport.databasePath("fb5_current")));
			assertEquals(de.getText("Firebird5MigrationDialog_StatusCannotConnect"), statusOf(table, missing));
			// Cancel closes the tool's dialog.
			PamTestSupport.button(dialog.getContentPane(), de.getText("Firebird5MigrationDialog_ButtonCancel")).doClick();
			return null;
		});
		// Cancel may close the dialog after this block returns, so this polls for up to 10 s
		// before the assertion.
		long end = System.currentTimeMillis() + 10_000;
		while (PamTestSupport.onEdt(dialog::isDisplayable) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(PamTestSupport.onEdt(dialog::isDisplayable), "the dialog stays open after cancel");
	}

	@Test
	void listingLeavesNoConnectionAndWrongPasswordKeepsIt() throws Exception {
		PamTestSupport.createDatabase("fb5_wrongpw");
		// This test builds the view model directly, without a dialog, and reads its state after
		// each call.
		Firebird5MigrationVm vm = new Firebird5MigrationVm(ChildViewModels.ChildViewModelsFactory.makeDefault());
		vm.listUpgradableDbs(PamTestSupport.PASSWORD);
		// The list is kept so the failed call below can be checked to leave the very same object
		// in place.
		List<Map.Entry<UUID, DatabaseList.DatabaseEntry>> listed = vm.entries;
		assertTrue(listed.stream().anyMatch(e -> e.getValue().name().equals("fb5_wrongpw")));
		// The listing's connections are closed again, so they keep no database in use.
		String path = PamTestSupport.databasePath("fb5_wrongpw");
		// The query counts the user attachments other than this connection. Zero proves that the
		// listing closed every connection it opened to this database.
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("fb5_wrongpw", PamTestSupport.SERVER,
				path, PamTestSupport.USER, PamTestSupport.PASSWORD));
				ResultSet rs = con.createStatement().executeQuery("select count(*) from MON$ATTACHMENTS"
						+ " where MON$ATTACHMENT_ID <> CURRENT_CONNECTION and MON$SYSTEM_FLAG = 0")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}

		// A wrong password must throw without replacing the earlier entries or the stored
		// password.
		assertThrows(SQLInvalidAuthorizationSpecException.class, () -> vm.listUpgradableDbs("wrong"));
		assertSame(listed, vm.entries);
		assertEquals(PamTestSupport.PASSWORD, new String(vm.firebird2SysdbaPassword().get()));
	}

	@Test
	void migrationWithoutFirebirdHostsEndsInErrorNotification() throws Exception {
		Firebird5MigrationDialog dialog = startTool();
		Translation de = PamTestSupport.onEdt(Translation::getDefault);
		JButton migrate = (JButton) PamTestSupport.button(dialog.getContentPane(),
				de.getText("Firebird5MigrationDialog_ButtonMigrate"));
		// The click runs on the event thread, but the message box is awaited outside it, so the
		// run reports back asynchronously.
		PamTestSupport.onEdt(() -> {
			migrate.doClick();
			return null;
		});
		// No "Firebird 2.5.9" folder in the program's folder (user.dir), no fbserver.exe: the run fails with the error message.
		JDialog message = PamTestSupport.awaitWindow(JDialog.class,
				d -> d.getOwner() == dialog && PamTestSupport.find(d, JOptionPane.class) != null);
		// Recording the box lets tearDown dispose it even if a later assertion fails.
		opened.add(message);
		String text = PamTestSupport.onEdt(() -> {
			JOptionPane pane = PamTestSupport.find(message, JOptionPane.class);
			// The first button in the pane dismisses the message before its text is compared.
			PamTestSupport.find(pane, JButton.class).doClick();
			return String.valueOf(pane.getMessage());
		});
		assertEquals(de.getText("Firebird5MigrationDialog_MsgUnknownError"), text);
		long end = System.currentTimeMillis() + 10_000;
		// This polls for up to 10 s, since the button may be re-enabled only after the message is
		// dismissed.
		while (!PamTestSupport.onEdt(migrate::isEnabled) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(PamTestSupport.onEdt(migrate::isEnabled), "migrate stays disabled after the failed run");
	}
}
