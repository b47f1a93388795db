package de.velribex.pam.gui;

import static de.velribex.pam.gui.DatabaseEntryTest.awaitClosed;
import static de.velribex.pam.gui.DatabaseEntryTest.clickLater;
import static de.velribex.pam.gui.DatabaseEntryTest.edt;
import static de.velribex.pam.gui.DatabaseEntryTest.field;
import static de.velribex.pam.gui.DatabaseEntryTest.menuItem;
import static de.velribex.pam.gui.DatabaseEntryTest.text;
import static de.velribex.pam.gui.DatabaseEntryTest.windows;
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

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Database dialog jobs 3 to 5: create, copy and delete a database. */
class DatabaseCreateCopyDeleteTest {

	private static PAMFrame frame;
	private Set<Window> before;
	private DatabaseDialog dialog;

	@BeforeAll
	static void startFrame() throws Exception {
		frame = PamTestSupport.startPamFrame("dbjfiles");
	}

	@BeforeEach
	void rememberWindows() throws Exception {
		before = windows();
	}

	/** Opens File > Databases after the test changed the database list. */
	private void openDialog() throws Exception {
		dialog = DatabaseEntryTest.openDatabaseDialog(frame);
	}

	private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!edt(done)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	@AfterEach
	void disposeNewWindows() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (!before.contains(w) && !(w instanceof PAMFrame)) {
					w.dispose();
				}
			}
			return null;
		});
	}

	private static String gdb(String name) {
		return PamTestSupport.databasePath(name).replaceAll("\\.fdb$", ".gdb");
	}

	private static void dropIfExists(String path) {
		if (Files.exists(Path.of(path))) {
			DataAccess.deleteDatabase(PamTestSupport.SERVER, path, PamTestSupport.USER, PamTestSupport.PASSWORD);
		}
		DatabaseList list = DatabaseList.getDefault();
		list.getEntries().stream().filter(e -> e.getValue().url().equals(path)).toList().forEach(e -> list.deleteEntry(e.getKey()));
	}

	private static List<String> query(String path, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD)); ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1).trim());
			}
			con.commit();
		}
		return rows;
	}

	/** Saves a new plastic in the connected database as the material dialog's save does. */
	private static void saveMaterial(String name) throws Exception {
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
			dialog.update();
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), name);
			return null;
		});
	}

	private JMenu databasesMenu() {
		return dialog.getJMenuBar().getMenu(0);
	}

	private DatabaseCreate openCreate(String path, String password) throws Exception {
		edt(() -> {
			menuItem(databasesMenu(), text("OptionCreate")).doClick();
			return null;
		});
		DatabaseCreate create = PamTestSupport.awaitWindow(DatabaseCreate.class, w -> !before.contains(w));
		edt(() -> {
			field(create.getContentPane(), 0).setText(path);
			field(create.getContentPane(), 0).postActionEvent();
			PamTestSupport.find(create.getContentPane(), JPasswordField.class).setText(password);
			return null;
		});
		return create;
	}

	/** Chooses Delete for a listed database; returns the text of the question it asks. */
	private String delete(String name, int answer) throws Exception {
		select(name);
		PamTestSupport.later(() -> menuItem(databasesMenu(), text("OptionDelete")).doClick());
		return PamTestSupport.answerOptionPane(answer);
	}

	@Test
	void createDatabaseWithSchemaAndInitialTypes() throws Exception {
		String path = gdb("dbjcreate");
		dropIfExists(path);
		openDialog();
		DatabaseCreate create = openCreate("dbjcreate", "masterkey");
		clickLater(create.getContentPane(), text("DatabaseCreate"));
		awaitClosed(create, 120);
		assertTrue(DatabaseList.getDefault().getEntries().stream()
				.anyMatch(e -> e.getValue().name().equals("dbjcreate") && e.getValue().url().equals(path)));
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD))) {
			assertEquals(DatabaseSchemata.LATEST_VERSION, DatabaseVersion.loadSavedVersion(con));
			con.commit();
		}
		String json = new String(V00CreateDatabase.class.getResourceAsStream("initial_types.json").readAllBytes(),
				StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
		List<String> types = query(path, "select NAME from MATERIALTYPE");
		int count = 0;
		while (m.find()) {
			assertTrue(types.contains(m.group(1)), m.group(1));
			count++;
		}
		assertTrue(count > 0);
	}

	@Test
	void copyHoldsSourceMaterials() throws Exception {
		UUID src = PamTestSupport.createDatabase("dbjsrc");
		PamTestSupport.connect(src);
		saveMaterial("dbj-copied");
		String into = gdb("dbjcopy");
		dropIfExists(into);
		openDialog();
		select("dbjsrc");
		edt(() -> {
			menuItem(databasesMenu(), text("Copy")).doClick();
			return null;
		});
		DatabaseCopy copy = PamTestSupport.awaitWindow(DatabaseCopy.class, w -> !before.contains(w));
		edt(() -> {
			field(copy.getContentPane(), 0).setText(into);
			return null;
		});
		clickLater(copy.getContentPane(), text("DatabaseCopy"));
		awaitClosed(copy, 120);
		assertEquals(List.of("dbj-copied"), query(into, "select NAME from MATERIAL"));
	}

	@Test
	void deleteDeadAndRealEntries() throws Exception {
		DatabaseList list = DatabaseList.getDefault();
		UUID dead = list.addEntry(new DatabaseList.DatabaseEntry("dbjdead", "localhost",
				PamTestSupport.databasePath("dbjnowhere"), "sysdba", false, Optional.empty()));
		UUID real = PamTestSupport.createDatabase("dbjdel");
		String path = PamTestSupport.databasePath("dbjdel");
		openDialog();
		assertEquals(Translation.getDefault().generateText("RemoveDeadLink", "dbjdead"), delete("dbjdead", 0));
		await(() -> list.getEntry(dead) == null);
		assertEquals(Translation.getDefault().generateText("RemoveOrDelete", "dbjdel"), delete("dbjdel", 1));
		DatabaseDelete del = PamTestSupport.awaitWindow(DatabaseDelete.class, w -> !before.contains(w));
		edt(() -> {
			PamTestSupport.find(del.getContentPane(), JPasswordField.class).setText("masterkey");
			return null;
		});
		clickLater(del.getContentPane(), text("DatabaseDelete"));
		assertEquals(text("WarningOnDelete"), PamTestSupport.answerOptionPane(0));
		await(() -> list.getEntry(real) == null);
		assertFalse(Files.exists(Path.of(path)));
	}

	@Test
	void createAndDeleteFailuresReportServerError() throws Exception {
		String path = gdb("dbjfail");
		dropIfExists(path);
		UUID keep = PamTestSupport.createDatabase("dbjkeep");
		openDialog();
		DatabaseCreate create = openCreate(path, "wrong");
		clickLater(create.getContentPane(), text("DatabaseCreate"));
		assertEquals(text("DatabaseCreateFailed") + "\n" + text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		assertTrue(edt(create::isShowing));
		assertFalse(DatabaseList.getDefault().nameIsUsedByAnyDatabase("dbjfail"));
		delete("dbjkeep", 1);
		DatabaseDelete del = PamTestSupport.awaitWindow(DatabaseDelete.class, w -> !before.contains(w));
		edt(() -> {
			PamTestSupport.find(del.getContentPane(), JPasswordField.class).setText("wrong");
			return null;
		});
		clickLater(del.getContentPane(), text("DatabaseDelete"));
		PamTestSupport.answerOptionPane(0);
		assertEquals(text("DatabaseDeleteFailed") + "\n" + text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		assertTrue(DatabaseList.getDefault().getEntry(keep) != null);
		assertTrue(Files.exists(Path.of(PamTestSupport.databasePath("dbjkeep"))));
	}

	@Test
	void copyOverListedDatabaseReplacesItsMaterials() throws Exception {
		String into = gdb("dbjtarget");
		dropIfExists(into);
		assertTrue(DataAccess.createDatabase("dbjtarget", PamTestSupport.SERVER, into, PamTestSupport.USER, PamTestSupport.PASSWORD));
		PamTestSupport.connect(DatabaseList.getDefault().addEntry(new DatabaseList.DatabaseEntry("dbjtarget",
				PamTestSupport.SERVER, into, PamTestSupport.USER, true, Optional.of(PamTestSupport.PASSWORD))));
		saveMaterial("dbj-overwritten");
		PamTestSupport.connect(PamTestSupport.createDatabase("dbjsrc2"));
		saveMaterial("dbj-kept");
		openDialog();
		select("dbjsrc2");
		edt(() -> {
			menuItem(databasesMenu(), text("Copy")).doClick();
			return null;
		});
		DatabaseCopy copy = PamTestSupport.awaitWindow(DatabaseCopy.class, w -> !before.contains(w));
		edt(() -> {
			field(copy.getContentPane(), 0).setText(into);
			return null;
		});
		clickLater(copy.getContentPane(), text("DatabaseCopy"));
		assertEquals(text("WriteOverDatabaseWarning"), PamTestSupport.answerOptionPane(0));
		awaitClosed(copy, 120);
		assertEquals(List.of("dbj-kept"), query(into, "select NAME from MATERIAL"));
	}
}
