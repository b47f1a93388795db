/*
 * Tests switching the open database through the select box that the Options menu adds to the menu
 * bar of the main frame. Before all tests it creates two extra databases, rewrites the entry of
 * one so that it saves the password "wrong", and then starts the frame on a third. Each test first
 * shows the box, picks an entry by name with choose, and then waits for DataAccess to report the
 * new id or answers the dialogs of the failed attempt. After each test the box is hidden again and
 * the config flag must read false, so the next test class finds no select panel.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Config;
import de.velribex.pam.Utils;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseList;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 7: switch the database through the select box that Options > Select database shows. */
class DatabaseSwitchTest extends MaterialGuiBase {

	private static UUID other;
	private static UUID wrong;

	@BeforeAll
	static void startFrame() throws Exception {
		// A reachable database that the success test switches to.
		other = PamTestSupport.createDatabase("dbjswitch2");
		UUID id = PamTestSupport.createDatabase("dbjswitch3");
		// The entry is rebuilt with the same name, server, url and username but with the flag true
		// and the saved password "wrong"; connecting to it has to fail and reopen this entry.
		DatabaseList.DatabaseEntry e = DatabaseList.getDefault().getEntry(id);
		DatabaseList.getDefault().updateEntry(id, new DatabaseList.DatabaseEntry(e.name(), e.server(), e.url(),
				e.username(), true, Optional.of("wrong")));
		wrong = id;
		start("dbjswitch1");
	}

	/** Clicks Options > Select database if its check mark is not as wanted. */
	private static void selectBox(boolean shown) throws Exception {
		edt(() -> {
			// Finds the Options menu by its translated text among the menu bar components;
			// orElseThrow fails the setup when no such menu exists.
			JMenu options = Arrays.stream(frame.getJMenuBar().getComponents()).filter(c -> c instanceof JMenu)
					.map(c -> (JMenu) c).filter(m -> m.getText().equals(text("OptionsMenu"))).findFirst().orElseThrow();
			javax.swing.JMenuItem item = menuItem(options, text("DatabaseSelectBox"));
			// Clicks only when the check state differs, so a repeated call with the same value
			// does not toggle the box back.
			if (item.isSelected() != shown) {
				item.doClick();
			}
		});
	}

	@BeforeEach
	void showSelectBox() throws Exception {
		selectBox(true);
	}

	/** Disposes the windows the test opened, then hides the select box again. */
	@Override
	@AfterEach
	void disposeNewWindows() throws Exception {
		super.disposeNewWindows();
		// Runs after the windows are disposed, so no dialog of the test is still open when the
		// menu item is clicked.
		selectBox(false);
		assertFalse(Config.getDatabaseSelectPanel());
	}

	/** Chooses the database in the select box as a user does; the box connects at once. */
	private static void choose(UUID id) throws Exception {
		// The panel is part of the menu bar only while the box is shown, which showSelectBox
		// ensures before each test.
		assertTrue(edt(() -> Arrays.asList(frame.getJMenuBar().getComponents()).contains(frame.databaseSelectPanel)));
		JComboBox<?> box = frame.databaseSelectPanel.databaseComboBox;
		// Posted with later rather than run through edt, because selecting an item connects at
		// once and the dialogs it opens must be answered from the test thread.
		PamTestSupport.later(() -> {
			// Matches items by entry name; if no name matches, nothing is selected, and if several
			// match, the last one stays selected.
			for (int i = 0; i < box.getItemCount(); i++) {
				if (Utils.NamedObject.fromObj(box.getItemAt(i), Object.class).name()
						.equals(DatabaseList.getDefault().getEntry(id).name())) {
					box.setSelectedIndex(i);
				}
			}
		});
	}

	private static String selectedName() throws Exception {
		return edt(() -> Utils.NamedObject.fromObj(frame.databaseSelectPanel.databaseComboBox.getSelectedItem(), Object.class).name());
	}

	@Test
	void selectBoxSwitchesDatabase() throws Exception {
		choose(other);
		long end = System.currentTimeMillis() + 30_000;
		// Polls every 100 ms for up to 30 s; on a timeout the loop just ends and the assertions
		// below fail.
		while (!other.equals(DataAccess.databaseId) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(PamTestSupport.databasePath("dbjswitch2"), DataAccess.databaseurl);
		assertEquals(other, DatabaseList.getDefault().getMostRecentId());
		assertEquals("dbjswitch2", selectedName());
	}

	@Test
	void failedSwitchKeepsDatabaseAndOpensItsEntry() throws Exception {
		// The id and the shown name are kept to prove that the failed switch changes neither.
		UUID current = DataAccess.databaseId;
		String currentName = selectedName();
		choose(wrong);
		// The connect attempt first reports PasswordNotDefined, answered with option 0, and then
		// opens the connect dialog of that entry.
		assertEquals(text("PasswordNotDefined"), PamTestSupport.answerOptionPane(0));
		DatabaseConnectDialog conf = awaitNew(DatabaseConnectDialog.class);
		assertEquals("wrong", edt(() -> new String(PamTestSupport.find(conf.getContentPane(), JPasswordField.class).getPassword())));
		assertEquals("dbjswitch3", edt(() -> DatabaseEntryTest.field(conf.getContentPane(), 0).getText()));
		// While the connect dialog is open, DataAccess still holds the previous database.
		assertEquals(current, DataAccess.databaseId);
		DatabaseEntryTest.clickLater(conf.getContentPane(), text("OptionCancel"));
		long end = System.currentTimeMillis() + 10_000;
		// After Cancel the box returns to the previous entry; this is polled for up to 10 s
		// because the reset runs later on the event thread.
		while (!currentName.equals(selectedName()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(currentName, selectedName());
	}
}
