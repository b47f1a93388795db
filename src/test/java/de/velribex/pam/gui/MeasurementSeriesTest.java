/*
 * Exercises the measurement series dialog for adding, editing and deleting a series of a saved
 * material, including its keyboard handling in the table. Each menu action runs on the material
 * selected in the main window. Edit and Delete first open a selection dialog, where the select
 * helper picks the series by its type number. The series helper reads the stored result back from
 * DataAccess after each step.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Material > New / Edit / Delete > Measurement series, through MeasurementDialog. */
class MeasurementSeriesTest extends MaterialGuiBase {

	@Test
	void newEditAndDeleteASeries() throws Exception {
		start("mat_series");
		// The material starts with one viscosity series, so after the new series is added it holds
		// two.
		Material mat = TestMaterials.savePlastic("mat-s1", "PP", Map.of(),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()));
		select(mat);
		clickMenu(text("Material"), text("NewMenu"), text("MeasurementsSeries"));
		MeasurementDialog dialog = awaitNew(MeasurementDialog.class);
		edt(() -> {
			choose(PamTestSupport.find(dialog.getContentPane(), JComboBox.class), 104);
			// Fills only the first cell, leaving row 0 with an empty second cell for the cut that
			// follows.
			type(dialog, 0, 0, "20");
			// Ctrl+X cuts a row that has an empty cell; the table keeps one empty row to type into.
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			// The second call extends the selection over columns 0 to 1 of row 0 before Ctrl+X is
			// sent.
			table.changeSelection(0, 0, false, false);
			table.changeSelection(0, 1, false, true);
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_X, KeyEvent.CHAR_UNDEFINED));
			assertNull(table.getValueAt(0, 0));
			type(dialog, 0, 0, "20");
			// A comma decimal is typed here; the edit below uses a dot, and both are stored as
			// numbers.
			type(dialog, 0, 1, "0,25");
			press(dialog, "OkButton");
		});
		Measurement added = series(mat, 104);
		assertEquals(text("MeasurementTypeName_waermeleitfaehigkeit"), added.name);
		// The first stored pair holds input1 20 and output 0.25.
		assertEquals(List.of(20.0, 0.25), List.of(added.resTripelRefs[0].input1, added.resTripelRefs[0].output));

		select(mat);
		clickMenu(text("Material"), text("Edit"), text("MeasurementsSeries"));
		// Edit opens the selection dialog first; the series dialog is awaited only after a type is
		// picked there.
		select(104);
		MeasurementDialog edit = awaitNew(MeasurementDialog.class);
		edt(() -> {
			type(edit, 0, 1, "0.3");
			press(edit, "OkButton");
		});
		// "0.3" replaces 0.25 in the stored first pair.
		assertEquals(0.3, series(mat, 104).resTripelRefs[0].output, 1e-12);

		select(mat);
		clickMenu(text("Material"), text("OptionDelete"), text("MeasurementsSeries"));
		select(101);
		assertEquals(PamTestSupport.translation().generateText("DeleteMeasurementQuestion", text("MeasurementTypeName_viskositaet")),
				answer());
		// Two series minus the deleted one leaves one.
		await(() -> DataAccess.getMeasurementsForMaterial(mat).length == 1);
	}

	@Test
	void cancelAfterDeletingARowAsksWhetherToSave() throws Exception {
		start("mat_series_cancel");
		Material mat = TestMaterials.savePlastic("mat-s2", "PP", Map.of(),
				TestMaterials.series(MeasurementTypes.WAERMEKAPAZITAET, TestMaterials.linearPairs(1.8, 0.004)));
		select(mat);
		clickMenu(text("Material"), text("Edit"), text("MeasurementsSeries"));
		MeasurementDialog dialog = awaitNew(MeasurementDialog.class);
		edt(() -> {
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			// Deletes row 2 with the Delete key while no cell is being edited.
			table.changeSelection(2, 0, false, false);
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			// Delete while typing in a cell, and X or V without Ctrl, leave the rows as they are.
			table.changeSelection(2, 0, false, false);
			Object kept = table.getValueAt(2, 0);
			// Delete is sent while the cell editor is open, and the editing is then cancelled; the
			// row must survive both.
			table.editCellAt(2, 0);
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			table.getCellEditor().cancelCellEditing();
			// Puts a tab-separated row on the clipboard, so that a plain V would have something to
			// paste if it were treated as paste.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("1\t2\n"), null);
			for (int key : new int[] {KeyEvent.VK_X, KeyEvent.VK_V}) {
				table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			}
			// After all of these keys, the table has 6 rows, and row 2 still holds the value read
			// before editing.
			assertEquals(List.of(6, kept), List.of(table.getRowCount(), table.getValueAt(2, 0)));
			// pressLater, because Cancel on changed data opens the modal DataChangedDialog.
			pressLater(dialog, "OptionCancel");
		});
		DataChangedDialog ask = awaitNew(DataChangedDialog.class);
		edt(() -> press(ask, "Save"));
		// Choosing Save from the cancel question must store a series with 6 pairs.
		await(() -> series(mat, 105).resTripelRefs.length == 6);
	}

	/**
	 * Types a value into a cell through the real editor; stopCellEditing commits it to the model,
	 * and without it the text stays only in the editor.
	 */
	private static void type(MeasurementDialog dialog, int row, int col, String value) {
		JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
		table.editCellAt(row, col);
		((JTextField) table.getEditorComponent()).setText(value);
		table.getCellEditor().stopCellEditing();
	}

	/** Selects the entry for this measurement type: a ComboBoxElement or a Measurement. */
	private static void choose(JComboBox<?> box, int type) {
		for (int i = 0; i < box.getItemCount(); i++) {
			// Entries are matched by ComboBoxElement id or by Measurement type; any other entry
			// type raises ClassCastException. Every match is selected, so the last matching entry
			// wins.
			if (box.getItemAt(i) instanceof ComboBoxElement e ? e.getID() == type : ((Measurement) box.getItemAt(i)).type == type) {
				box.setSelectedIndex(i);
			}
		}
	}

	/** Picks the series of this type in the SelectMeasurementDialog and confirms. */
	private void select(int type) throws Exception {
		SelectMeasurementDialog select = awaitNew(SelectMeasurementDialog.class);
		edt(() -> {
			choose(PamTestSupport.find(select.getContentPane(), JComboBox.class), type);
			press(select, "OkButton");
		});
	}

	private static Measurement series(Material mat, int type) throws Exception {
		// Returns the first stored series of the type; orElseThrow fails if the material has none.
		return edt(() -> Arrays.stream(DataAccess.getMeasurementsForMaterial(mat)).filter(m -> m.type == type).findFirst().orElseThrow());
	}
}
