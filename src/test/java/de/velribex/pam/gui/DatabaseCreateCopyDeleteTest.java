/*
 * Exercises the create, copy and delete jobs of the database dialog against a live server, with
 * one main window started once for the whole class. Each test first clears leftover files and list
 * entries for its paths. It then drives the dialog through the first menu of its menu bar and
 * answers or closes the option panes that appear. Finally it checks the result outside the GUI:
 * the database list, files on disk, and rows read over a raw JDBC connection. Actions that raise
 * modal windows are posted with clickLater or later, so the test thread stays free to wait for
 * them and answer them.
 */
package de.velribex.pam.gui;

import static de.velribex.pam.gui.DatabaseEntryTest.awaitClosed;
import static de.velribex.pam.gui.DatabaseEntryTest.clickLater;
import static de.velribex.pam.gui.DatabaseEntryTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Translation;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.db.DatabaseList;
import de.velribex.pam.db.DatabaseVersion;
import de.velribex.pam.db.migrations.DatabaseSchemata;
import de.velribex.pam.db.migrations.V00CreateDatabase;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Molekuelstruktur;

import java.awt.Cursor;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Database dialog jobs 3 to 5: create, copy and delete a database. */
class DatabaseCreateCopyDeleteTest extends MaterialGuiBase {

	/**
	 * The database dialog opened last. select, databasesMenu and the menu helpers act on it, so
	 * openDialog must run before any of them.
	 */
	private DatabaseDialog dialog;

	@BeforeAll
	static void startFrame() throws Exception {
		// One frame serves all tests of the class. A test that connects to another database leaves
		// that connection in place for the tests after it.
		start("dbjfiles");
	}

	/** Opens File > Databases after the test changed the database list. */
	private void openDialog() throws Exception {
		dialog = DatabaseEntryTest.openDatabaseDialog(frame);
	}

	/**
	 * Evaluates the condition on the event thread every 100 ms and fails with timed out once 60
	 * seconds have passed.
	 */
	private static void awaitWithin60Seconds(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!edt(done)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	private static String gdb(String name) {
		// Replaces only a trailing .fdb, so a path ending in dbjcreate.fdb becomes one ending in
		// dbjcreate.gdb.
		return PamTestSupport.databasePath(name).replaceAll("\\.fdb$", ".gdb");
	}

	private static void dropIfExists(String path) {
		// The server delete runs only when the file exists. List entries that point to the path
		// are removed either way, so the name and path can be used again.
		if (Files.exists(Path.of(path))) {
			DataAccess.deleteDatabase(PamTestSupport.SERVER, path, PamTestSupport.USER, PamTestSupport.PASSWORD);
		}
		DatabaseList list = DatabaseList.getDefault();
		list.getEntries().stream().filter(e -> e.getValue().url().equals(path)).toList().forEach(e -> list.deleteEntry(e.getKey()));
	}

	private static List<String> query(String path, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// Connects as the test administrator whatever the list holds, so a database can be read
		// even when it has no entry.
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD)); ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				// Only the first column is kept, trimmed, so padded values compare equal to plain
				// names.
				rows.add(rs.getString(1).trim());
			}
			con.commit();
		}
		return rows;
	}

	/** Saves a new plastic in the connected database as the material dialog's save does. */
	private static void saveMaterial(String name) throws Exception {
		// Takes the attribute set from the connected database, so the material is written to
		// whichever database the test connected to last.
		Material mat = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
		mat.typeRef = DataAccess.getMaterialType("PP").orElseThrow();
		mat.setName(name);
		mat.setString(Attrs.TYPE_NAME, "PP");
		mat.setString(Attrs.PRODUCER, "dbj");
		mat.setString(Attrs.EDITOR, "dbj");
		mat.setDateTime(Attrs.DATE_CREATED, LocalDateTime.now());
		mat.setEnum(Attrs.MOLEKUELSTRUKTUR, Molekuelstruktur.TEILKRISTALLIN);
		mat.checkData();
		DataAccess.updateMaterial(mat);
	}

	private void select(String name) throws Exception {
		edt(() -> {
			// Refreshes the table before the click, so entries added since the dialog opened can
			// be found.
			dialog.update();
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), name);
		});
	}

	private JMenu databasesMenu() {
		return dialog.getJMenuBar().getMenu(0);
	}

	private DatabaseCreate openCreate(String path, String password) throws Exception {
		edt(() -> {
			// The Create item is clicked directly on the event thread. Delete below is posted
			// later instead, because it asks a question first.
			menuItem(databasesMenu(), text("OptionCreate")).doClick();
		});
		DatabaseCreate create = awaitNew(DatabaseCreate.class);
		edt(() -> {
			field(create.getContentPane(), 0).setText(path);
			// postActionEvent fires the field's action listeners as pressing Enter would.
			field(create.getContentPane(), 0).postActionEvent();
			PamTestSupport.find(create.getContentPane(), JPasswordField.class).setText(password);
		});
		return create;
	}

	/** Chooses Delete for a listed database; returns the text of the question it asks. */
	private String delete(String name, int answer) throws Exception {
		select(name);
		// Posted later because the menu item raises a question that blocks until answerOptionPane
		// answers it.
		PamTestSupport.later(() -> menuItem(databasesMenu(), text("OptionDelete")).doClick());
		return PamTestSupport.answerOptionPane(answer);
	}

	/** Types the password into the delete dialog that Delete opened and clicks its Delete button. */
	private DatabaseDelete confirmDelete(String password) throws Exception {
		DatabaseDelete del = awaitNew(DatabaseDelete.class);
		edt(() -> PamTestSupport.find(del.getContentPane(), JPasswordField.class).setText(password));
		// Clicked later because the Delete button can raise a warning that the caller must then
		// answer or close.
		clickLater(del.getContentPane(), text("DatabaseDelete"));
		return del;
	}

	/** Closes the question that is showing by its window's close box. */
	private static void closeOptionPane() throws Exception {
		JDialog question = PamTestSupport.awaitWindow(JDialog.class, d -> PamTestSupport.find(d, JOptionPane.class) != null);
		// WINDOW_CLOSING imitates the close box, so the pane reports a closed answer rather than
		// any of its options.
		edt(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
	}

	/** Chooses Copy for a listed database and starts the copy into the path; returns the copy dialog. */
	private DatabaseCopy copy(String name, String into) throws Exception {
		openDialog();
		select(name);
		edt(() -> menuItem(databasesMenu(), text("Copy")).doClick());
		DatabaseCopy copy = awaitNew(DatabaseCopy.class);
		edt(() -> field(copy.getContentPane(), 0).setText(into));
		// Clicked later because the copy can ask before it writes over a listed database.
		clickLater(copy.getContentPane(), text("DatabaseCopy"));
		return copy;
	}

	@Test
	void createDatabaseWithSchemaAndInitialTypes() throws Exception {
		String path = gdb("dbjcreate");
		// Cleared first, so the create starts with neither a file nor an entry at this path.
		dropIfExists(path);
		openDialog();
		DatabaseCreate create = openCreate("dbjcreate", "masterkey");
		clickLater(create.getContentPane(), text("DatabaseCreate"));
		// Up to 120 seconds are allowed for the create dialog to close before the entry is
		// checked.
		awaitClosed(create, 120);
		assertTrue(DatabaseList.getDefault().getEntries().stream()
				.anyMatch(e -> e.getValue().name().equals("dbjcreate") && e.getValue().url().equals(path)));
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD))) {
			assertEquals(DatabaseSchemata.LATEST_VERSION, DatabaseVersion.loadSavedVersion(con));
			con.commit();
		}
		// The expected type names come from the initial_types.json resource beside
		// V00CreateDatabase. Each string value of a name key must be a row of MATERIALTYPE.
		String json = new String(V00CreateDatabase.class.getResourceAsStream("initial_types.json").readAllBytes(),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
		List<String> types = query(path, "select NAME from MATERIALTYPE");
		int count = 0;
		while (m.find()) {
			assertTrue(types.contains(m.group(1)), m.group(1));
			count++;
		}
		// Guards against a pattern that matches nothing, which would let the loop pass without
		// checking anything.
		assertTrue(count > 0);
	}

	@Test
	void copyHoldsSourceMaterials() throws Exception {
		// createDatabase returns the new database's list id. connect makes it current, so
		// saveMaterial writes into it.
		UUID src = PamTestSupport.createDatabase("dbjsrc");
		PamTestSupport.connect(src);
		saveMaterial("dbj-copied");
		String into = gdb("dbjcopy");
		dropIfExists(into);
		// The copy must hold exactly the one material saved in the source.
		awaitClosed(copy("dbjsrc", into), 120);
		assertEquals(List.of("dbj-copied"), query(into, "select NAME from MATERIAL"));
	}

	@Test
	void deleteDeadAndRealEntries() throws Exception {
		DatabaseList list = DatabaseList.getDefault();
		// This entry's path holds no database, which makes it a dead link for the delete job.
		UUID dead = list.addEntry(new DatabaseList.DatabaseEntry("dbjdead", "localhost",
				PamTestSupport.databasePath("dbjnowhere"), "sysdba", false, Optional.empty()));
		UUID real = PamTestSupport.createDatabase("dbjdel");
		String path = PamTestSupport.databasePath("dbjdel");
		openDialog();
		// For the dead link, answering 0 to the question alone removes the entry.
		assertEquals(Translation.getDefault().generateText("RemoveDeadLink", "dbjdead"), delete("dbjdead", 0));
		awaitWithin60Seconds(() -> list.getEntry(dead) == null);
		// closing the warning by its close box deletes nothing
		assertEquals(Translation.getDefault().generateText("RemoveOrDelete", "dbjdel"), delete("dbjdel", 1));
		DatabaseDelete closed = confirmDelete("masterkey");
		closeOptionPane();
		awaitWithin60Seconds(() -> !closed.isDisplayable());
		// After the warning was closed, both the database file and its entry remain.
		assertTrue(Files.exists(Path.of(path)) && list.getEntry(real) != null);
		// Second round: answer 1, enter the right password, and accept the warning with 0. This
		// must remove both the entry and the file.
		delete("dbjdel", 1);
		confirmDelete("masterkey");
		assertEquals(text("WarningOnDelete"), PamTestSupport.answerOptionPane(0));
		// Waits up to 60 seconds for the entry to go before the file is checked.
		awaitWithin60Seconds(() -> list.getEntry(real) == null);
		assertFalse(Files.exists(Path.of(path)));
	}

	@Test
	void createAndDeleteFailuresReportServerError() throws Exception {
		String path = gdb("dbjfail");
		dropIfExists(path);
		UUID keep = PamTestSupport.createDatabase("dbjkeep");
		openDialog();
		// The wrong password makes the create fail. The report joins the failure text and the
		// password text on two lines, and the create dialog stays open.
		DatabaseCreate create = openCreate(path, "wrong");
		clickLater(create.getContentPane(), text("DatabaseCreate"));
		assertEquals(text("DatabaseCreateFailed") + "\n" + text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		assertTrue(edt(create::isShowing));
		// A failed create must not add a list entry.
		assertFalse(DatabaseList.getDefault().nameIsUsedByAnyDatabase("dbjfail"));
		delete("dbjkeep", 1);
		confirmDelete("wrong");
		// The first pane after a delete is the warning, accepted with 0; the second is the failure
		// report.
		PamTestSupport.answerOptionPane(0);
		assertEquals(text("DatabaseDeleteFailed") + "\n" + text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		assertTrue(DatabaseList.getDefault().getEntry(keep) != null);
		assertTrue(Files.exists(Path.of(PamTestSupport.databasePath("dbjkeep"))));
	}

	@Test
	void copyOverListedDatabaseReplacesItsMaterials() throws Exception {
		String into = gdb("dbjtarget");
		dropIfExists(into);
		// The target is created and listed with a saved password without the dialog. The copy
		// therefore finds a listed database at the path and must warn before writing.
		assertTrue(DataAccess.createDatabase("dbjtarget", PamTestSupport.SERVER, into, PamTestSupport.USER, PamTestSupport.PASSWORD));
		PamTestSupport.connect(DatabaseList.getDefault().addEntry(new DatabaseList.DatabaseEntry("dbjtarget",
				PamTestSupport.SERVER, into, PamTestSupport.USER, true, Optional.of(PamTestSupport.PASSWORD))));
		saveMaterial("dbj-overwritten");
		PamTestSupport.connect(PamTestSupport.createDatabase("dbjsrc2"));
		saveMaterial("dbj-kept");
		DatabaseCopy copy = copy("dbjsrc2", into);
		// closing the warning by its close box copies nothing
		closeOptionPane();
		// The cursor returning to default shows that the copy dialog has finished handling the
		// closed warning.
		awaitWithin60Seconds(() -> copy.getContentPane().getCursor().getType() == Cursor.DEFAULT_CURSOR);
		// The target still holds only its own material, so nothing was copied.
		assertEquals(List.of("dbj-overwritten"), query(into, "select NAME from MATERIAL"));
		clickLater(copy.getContentPane(), text("DatabaseCopy"));
		// On the second try the overwrite warning is accepted with 0, so afterwards the target
		// must hold only the source's material.
		assertEquals(text("WriteOverDatabaseWarning"), PamTestSupport.answerOptionPane(0));
		awaitClosed(copy, 120);
		assertEquals(List.of("dbj-kept"), query(into, "select NAME from MATERIAL"));
	}
}
