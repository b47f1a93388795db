/*
 * Tests the start that follows the licence check: it creates a database, selects it in the
 * database dialog on the event thread and clicks Connect. It then waits for the main window, and
 * checks that the connection URL is that database's path and that the menu bar has at least five
 * menus.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.db.DataAccess;

import java.util.UUID;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The start behind the licence check: database dialog, connect, main window with its menus. */
class StartTest {

	@Test
	void databaseDialogConnectsAndOpensMainWindow() throws Exception {
		GuiFactory guiFactory = PamTestSupport.setUp();
		UUID id = PamTestSupport.createDatabase("pamstart");
		// As PAMFrame.connectMaterialDB does after the licence check.
		DatabaseDialog dialog = PamTestSupport.onEdt(() -> new DatabaseDialog(guiFactory, PamTestSupport.splashScreen(), null, true, 100, 100));
		PamTestSupport.onEdt(() -> {
			PamTestSupport.clickRow(PamTestSupport.find(dialog.getContentPane(), JTable.class), "pamstart");
			PamTestSupport.button(dialog.getContentPane(), PamTestSupport.translation().getText("OptionConnect")).doClick();
			return null;
		});
		PAMFrame frame = PamTestSupport.awaitWindow(PAMFrame.class, f -> true);
		// Proves that connecting switched DataAccess to the selected database.
		assertEquals(PamTestSupport.databasePath("pamstart"), DataAccess.databaseurl);
		assertTrue(PamTestSupport.onEdt(() -> frame.getJMenuBar().getMenuCount()) >= 5);
	}
}
