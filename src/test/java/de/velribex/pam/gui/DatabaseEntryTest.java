package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Config;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Database dialog jobs 1 and 2: add and configure an entry, connect. */
class DatabaseEntryTest extends MaterialGuiBase {

	@BeforeAll
	static void startFrame() throws Exception {
		start("dbjentry");
	}

	/** File > Databases of the main window; returns the database dialog it opens. */
	static DatabaseDialog openDatabaseDialog(PAMFrame frame) throws Exception {
		Set<Window> old = windows();
		edt(() -> menuItem(frame.getJMenuBar().getMenu(0), text("Databases")).doClick());
		return awaitNew(DatabaseDialog.class, old);
	}

	/** Clicks a button of the dialog later, for buttons that open modal windows. */
	static void clickLater(java.awt.Container root, String label) {
		PamTestSupport.later(() -> PamTestSupport.button(root, label).doClick());
	}

	/** The editable text fields of a dialog in their order, without password fields and combo box editors. */
	static JTextField field(java.awt.Container root, int index) {
		return PamTestSupport.all(root, JTextField.class).stream()
				.filter(f -> f.isEditable() && !(f instanceof JPasswordField) && !(f.getParent() instanceof javax.swing.JComboBox))
				.toList().get(index);
	}

	/** Waits up to the given seconds until the window no longer shows. */
	static void awaitClosed(Window w, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (edt(w::isShowing)) {
			assertTrue(System.currentTimeMillis() < end, "window still open");
			Thread.sleep(100);
		}
	}

	/** Opens Databases > Add of the database dialog; returns the connect dialog for a new entry. */
	static DatabaseConnectDialog openAdd(DatabaseDialog dialog) throws Exception {
		PamTestSupport.later(() -> menuItem(dialog.getJMenuBar().getMenu(0), text("OptionAdd")).doClick());
		return PamTestSupport.awaitWindow(DatabaseConnectDialog.class, d -> true);
	}

	static void fill(DatabaseConnectDialog d, String name, String path, String password, boolean save) throws Exception {
		edt(() -> {
			field(d.getContentPane(), 0).setText(name);
			field(d.getContentPane(), 1).setText(path);
			PamTestSupport.find(d.getContentPane(), JPasswordField.class).setText(password);
			PamTestSupport.find(d.getContentPane(), JCheckBox.class).setSelected(save);
		});
	}

	/** The databases.json object of the entry with this name. */
	static String jsonEntry(String name) throws Exception {
		String json = Files.readString(Config.getDatabaseJsonPath());
		int at = json.indexOf("\"name\" : \"" + name + "\"");
		assertTrue(at >= 0, name + " not in databases.json");
		return json.substring(json.lastIndexOf('{', at), json.indexOf('}', at));
	}

	@Test
	void addAndConfigureEntry() throws Exception {
		DatabaseList list = DatabaseList.getDefault();
		PamTestSupport.createDatabase("dbjadd");
		String path = PamTestSupport.databasePath("dbjadd");
		list.getEntries().stream().filter(e -> e.getValue().url().equals(path)).toList().forEach(e -> list.deleteEntry(e.getKey()));
		DatabaseDialog dialog = openDatabaseDialog(frame);
		DatabaseConnectDialog add = openAdd(dialog);
		fill(add, "dbjadd", path, "masterkey", true);
		clickLater(add.getContentPane(), text("Save"));
		awaitClosed(add, 30);
		String saved = jsonEntry("dbjadd");
		assertTrue(saved.contains("passwordEnc") && !saved.contains("masterkey"), saved);
		// Configure: the dialog shows the stored password; rename and no longer save the password.
		edt(() -> {
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), "dbjadd");
		});
		clickLater(dialog.getContentPane(), text("OptionConfigure"));
		DatabaseConnectDialog conf = PamTestSupport.awaitWindow(DatabaseConnectDialog.class, d -> d != add);
		assertEquals("masterkey", edt(() -> new String(PamTestSupport.find(conf.getContentPane(), JPasswordField.class).getPassword())));
		fill(conf, "dbjadd2", path, "masterkey", false);
		clickLater(conf.getContentPane(), text("Save"));
		awaitClosed(conf, 30);
		assertFalse(jsonEntry("dbjadd2").contains("passwordEnc"));
		assertFalse(list.nameIsUsedByAnyDatabase("dbjadd"));
		assertEquals(1, list.getEntries().stream().filter(e -> e.getValue().url().equals(path)).count());
	}

	@Test
	void connectAndWrongPassword() throws Exception {
		UUID id = PamTestSupport.createDatabase("dbjconn");
		PamTestSupport.createDatabase("dbjwrong");
		DatabaseDialog dialog = openDatabaseDialog(frame);
		edt(() -> {
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), "dbjconn");
		});
		// Connect returns after it refreshed the list, which clears the selection.
		AtomicBoolean connected = new AtomicBoolean();
		PamTestSupport.later(() -> {
			PamTestSupport.button(dialog.getContentPane(), text("OptionConnect")).doClick();
			connected.set(true);
		});
		await(connected::get);
		assertEquals(PamTestSupport.databasePath("dbjconn"), DataAccess.databaseurl);
		assertEquals(id, DatabaseList.getDefault().getMostRecentId());
		// Configure the entry of another database and connect with a wrong password.
		edt(() -> {
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), "dbjwrong");
		});
		clickLater(dialog.getContentPane(), text("OptionConfigure"));
		DatabaseConnectDialog conf = PamTestSupport.awaitWindow(DatabaseConnectDialog.class, d -> true);
		edt(() -> {
			PamTestSupport.find(conf.getContentPane(), JPasswordField.class).setText("wrong");
		});
		clickLater(conf.getContentPane(), text("DatabaseConnect"));
		assertEquals(text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		assertEquals(id, DataAccess.databaseId);
		assertTrue(edt(conf::isShowing));
	}

	@Test
	void takenNameIsRefused() throws Exception {
		DatabaseList list = DatabaseList.getDefault();
		PamTestSupport.createDatabase("dbjname");
		int entries = list.getEntries().size();
		DatabaseDialog dialog = openDatabaseDialog(frame);
		DatabaseConnectDialog add = openAdd(dialog);
		fill(add, "dbjname", PamTestSupport.databasePath("dbjnone"), "masterkey", true);
		clickLater(add.getContentPane(), text("DatabaseConnect"));
		assertEquals(text("databasenameWarning"), PamTestSupport.answerOptionPane(0));
		assertEquals(entries, list.getEntries().size());
		assertTrue(edt(add::isShowing));
	}
}
