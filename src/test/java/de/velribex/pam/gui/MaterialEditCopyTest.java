/*
 * Tests Material > Edit, Delete and Copy through the main window and its dialogs. Results are read
 * back through DataAccess, or through direct SQL on a second connection. Each test starts the
 * frame on a database of its own. Copies to another database are checked by querying that database
 * with rows() and TARGET_MATERIALS. Two tests go below the GUI: one probes the edit lock from a
 * separate connection, the other sets up a user and role with Firebird SQL and asks DataAccess
 * whether that user may write.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.db.DatabaseInfo;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Material > Edit, Delete and Copy (to the same and to another database). */
class MaterialEditCopyTest extends MaterialGuiBase {

	/**
	 * One row per material in ID order: name, type name, type structure and number of
	 * measurements, so a copy reads e.g. mat-c1/matCT/31/1.
	 */
	private static final String TARGET_MATERIALS = "select m.NAME, t.NAME, t.STRUCTURE, (select count(*) from MEASUREMENT"
			+ " where MATERIAL = m.ID) from MATERIAL m join MATERIALTYPE t on t.MTYPE = m.MATERIALTYPE order by m.ID";

	@Test
	void editSavesTheChangeAndDeleteRemovesTheMaterial() throws Exception {
		start("mat_edit");
		Material mat = TestMaterials.savePlastic("mat-e1", "PP", Map.of(Attrs.DICHTE, 0.9),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()));
		select(mat);
		// clickMenu clicks later, so this thread is free to wait for the modal edit dialog.
		clickMenu(text("Material"), text("Edit"), text("Material"));
		MaterialDataDialog dialog = awaitNew(MaterialDataDialog.class);
		edt(() -> {
			set(PamTestSupport.find(dialog.getContentPane(), GeneralDataPanel.class), text("Producer"), "Edited");
			// Pressed later because Save opens a confirmation box, which answer() then accepts.
			pressLater(dialog, "Save");
		});
		answer();
		await(() -> !dialog.isDisplayable());
		Material edited = edt(() -> DataAccess.getMaterial(mat.id));
		// Only the producer changed, so the density and the single viscosity series must survive
		// the edit.
		assertEquals(List.of("Edited", 0.9, 1), List.of(edited.getString(Attrs.PRODUCER), edited.getDoubleOrElseNaN(Attrs.DICHTE),
				edited.measurementRefs.length));

		select(edited);
		clickMenu(text("Material"), text("OptionDelete"), text("Material"));
		// Delete asks first: answer() returns the box's text and confirms with the first button.
		assertEquals(text("MaterialDeleteMeasurement"), answer());
		// Deletion completes after the answer, so the test polls until the name no longer
		// resolves.
		await(() -> DataAccess.getMaterial("mat-e1") == null);
	}

	@Test
	void copyToTheSameAndToAnotherDatabase() throws Exception {
		String target = PamTestSupport.databasePath("mat_copy_target");
		PamTestSupport.createDatabase("mat_copy_target");
		start("mat_copy");
		Material mat = TestMaterials.savePlastic("mat-c1", "matCT", Map.of(Attrs.DICHTE, 0.8),
				TestMaterials.series(MeasurementTypes.SPEZVOLUMEN, TestMaterials.pvtPoints()));
		select(mat);
		// A null target copies under a new name into the same database.
		copy("mat-c1 copy", null);
		Material copy = edt(() -> DataAccess.getMaterial("mat-c1 copy"));
		assertEquals(0.8, copy.getDoubleOrElseNaN(Attrs.DICHTE), 1e-12);
		// The copy carries all 21 points of the volume series.
		assertEquals(21, copy.measurementRefs[0].resTripelRefs.length);
		// The original's series still refers to the original id, so the copy received series of
		// its own.
		assertEquals(mat.id, edt(() -> DataAccess.getMaterial(mat.id)).measurementRefs[0].materialId);

		// A null name keeps the name the dialog proposes in target mode.
		copy(null, "mat_copy_target");
		// After copying, the application is back on the source database.
		assertEquals(PamTestSupport.databasePath("mat_copy"), DataAccess.databaseurl);
		assertEquals(List.of("mat-c1/matCT/31/1"), rows("mat_copy_target", target, TARGET_MATERIALS));
	}

	@Test
	void copyToAnotherDatabaseRenamesATakenNameAndATypeOfOtherStructure() throws Exception {
		// The target gets its own matCT with structure 30 and a material mat-c2 before the frame
		// moves to mat_copy2.
		PamTestSupport.connect(PamTestSupport.createDatabase("mat_copy_target2"));
		edt(() -> DataAccess.insertMaterialType(new MaterialType("matCT", 1, 30)));
		TestMaterials.savePlastic("mat-c2", "matCT", Map.of());
		start("mat_copy2");
		select(TestMaterials.savePlastic("mat-c2", "matCT", Map.of()));
		// Started from a later event, so this thread is free to answer the rename warning.
		PamTestSupport.later(() -> copyNow(null, "mat_copy_target2"));
		// The name is taken in the target, so the copy is renamed with a (2) suffix.
		assertEquals(text("MaterialNameExistsWarningRename") + " mat-c2(2)", answer());
		await(() -> PamTestSupport.databasePath("mat_copy2").equals(DataAccess.databaseurl) && !messageShowing());
		// The target's type has another structure (30 against 31), so the copy also gets a renamed
		// type matCT(2).
		assertEquals(List.of("mat-c2/matCT/30/0", "mat-c2(2)/matCT(2)/31/0"),
				rows("mat_copy_target2", PamTestSupport.databasePath("mat_copy_target2"), TARGET_MATERIALS));
	}

	/** The edit lock holds while the dialog stays open: back from the cancel prompt, and after a refused save. */
	@Test
	void theMaterialStaysLockedWhileItsDialogStaysOpen() throws Exception {
		start("mat_lock");
		Material mat = TestMaterials.savePlastic("mat-lock", "PP", Map.of());
		select(mat);
		clickMenu(text("Material"), text("Edit"), text("Material"));
		MaterialDataDialog dialog = awaitNew(MaterialDataDialog.class);
		GeneralDataPanel general = edt(() -> PamTestSupport.find(dialog.getContentPane(), GeneralDataPanel.class));
		edt(() -> {
			set(general, text("Producer"), "Edited");
			pressLater(dialog, "OptionCancel");
		});
		DataChangedDialog ask = awaitNew(DataChangedDialog.class);
		// Cancelling the prompt leads back to the edit dialog, which stays open.
		edt(() -> press(ask, "OptionCancel"));
		assertTrue(lockedElsewhere(mat));

		// An empty editor makes the save fail: the first answer accepts the save, the second
		// dismisses the refusal.
		edt(() -> {
			set(general, text("Editor"), "");
			pressLater(dialog, "Save");
		});
		answer();
		answer();
		assertTrue(edt(dialog::isDisplayable));
		assertTrue(lockedElsewhere(mat));
	}

	/** Whether a second user's connection finds the material locked. */
	private static boolean lockedElsewhere(Material mat) throws Exception {
		// A fresh raw connection stands in for a second user and is closed by the try.
		try (Connection con = DataAccess.establishRawConnection(DataAccess.getGlobalConnection().getDatabaseInfo());
				PreparedStatement lock = con.prepareStatement("select ID from MATERIAL where ID = ? with lock")) {
			lock.setInt(1, mat.id);
			lock.executeQuery().next();
			// Whether a row came back is ignored; only a thrown error counts as locked.
			return false;
		} catch (SQLException e) {
			// Any SQLException, a lock conflict among them, is read as the row being locked.
			return true;
		}
	}

	/** A user granted every table and a role may edit: the role's membership is no table privilege. */
	@Test
	void aUserWithARoleKeepsWriteAccess() throws Exception {
		UUID id = PamTestSupport.createDatabase("mat_role");
		String path = PamTestSupport.databasePath("mat_role");
		try (Connection con = DataAccess.establishRawConnection(new DatabaseInfo("", PamTestSupport.SERVER, path,
				PamTestSupport.USER, PamTestSupport.PASSWORD))) {
			// "create or alter" works whether or not the user already exists.
			con.createStatement().execute("create or alter user MATROLEUSER password 'matpw'");
			// RDB$SYSTEM_FLAG = 0 selects only user tables, and each of them grants all rights to
			// the new user.
			for (String table : rows("mat_role", path, "select trim(RDB$RELATION_NAME) from RDB$RELATIONS where RDB$SYSTEM_FLAG = 0")) {
				con.createStatement().execute("grant all on " + table + " to MATROLEUSER");
			}
			con.createStatement().execute("create role MATROLE");
			con.createStatement().execute("grant MATROLE to MATROLEUSER");
			// Committed before DataAccess connects, so its connection sees the grants.
			con.commit();
			try {
				PamTestSupport.connect(id);
				assertTrue(edt(() -> DataAccess.userHasWriteAccess("MATROLEUSER")));
			} finally {
				// The user is dropped even when the assertion fails.
				con.createStatement().execute("drop user MATROLEUSER");
				con.commit();
			}
		}
	}

	/** Material > Copy for the selected material, to the new name and target (null: same database); waits until done. */
	private void copy(String newName, String targetDb) throws Exception {
		PamTestSupport.later(() -> copyNow(newName, targetDb));
		// Done once no message box shows and no copy dialog is displayable.
		await(() -> !messageShowing() && Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof MaterialCopyDialog && w.isDisplayable()));
	}

	/** On the event thread: opens the copy dialog by the menu, fills it in and presses OK. */
	private void copyNow(String newName, String targetDb) {
		try {
			menuItem(text("Material"), text("Copy")).doClick();
			Window dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof MaterialCopyDialog && w.isShowing()).findFirst().get();
			// The second text field takes the new name; setText(null) just clears it.
			PamTestSupport.all(dialog, JTextField.class).get(1).setText(newName);
			if (targetDb != null) {
				// The target mode proposes the material's own name.
				press(dialog, "NewTargetDatabase");
				JComboBox<?> dbs = PamTestSupport.find(dialog, JComboBox.class);
				for (int i = 0; i < dbs.getItemCount(); i++) {
					// The target is picked by item text, which must equal the database name.
					if (dbs.getItemAt(i).toString().equals(targetDb)) {
						dbs.setSelectedIndex(i);
					}
				}
			}
			press(dialog, "OkButton");
		} catch (Exception e) {
			// Wrapped so a checked failure can leave the lambda handed to later.
			throw new AssertionError(e);
		}
	}
}
