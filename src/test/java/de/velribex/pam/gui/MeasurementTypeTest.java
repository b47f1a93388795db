/*
 * Creates a user measurement type through its dialog and checks the row stored in the
 * MEASUREMENTTYPE table. It then tries the same name again, and the translated name of a built-in
 * type, expecting both to be refused. The open helper fills the dialog's text fields in order, and
 * types queries only rows where BUILTIN is null, so built-in types never count.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.db.DataAccess;

import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Material > New > Measurement type: MeasurementTypeDialog and its view model. */
class MeasurementTypeTest extends MaterialGuiBase {

	@Test
	void newTypeIsStoredAndTakenOrBuiltInNamesAreRefused() throws Exception {
		start("mat_mtype");
		// The values go to the name, the x1 name and unit, the x2 name and unit, and the y name
		// and unit, in that order.
		MeasurementTypeDialog dialog = open("matHardness", "Temperature", "°C", "Load", "N", "Hardness", "Shore A");
		edt(() -> {
			PamTestSupport.all(dialog.getContentPane(), JRadioButton.class).get(3).doClick(); // x logarithmic
			press(dialog, "OkButton");
		});
		// The type counts as stored once OK has closed the dialog.
		await(() -> !dialog.isDisplayable());
		// One row is expected, with the selected columns in order, separated by slashes.
		assertEquals(List.of("matHardness/1/0/1/Temperature/Load/Hardness/°C/N/Shore A/0"), types("NAME, XSCALE, YSCALE,"
				+ " DATATYPE, INPUT1, INPUT2, OUTPUT, INPUT1UNIT, INPUT2UNIT, OUTPUTUNIT, EPHEMERAL"));

		for (String name : List.of("matHardness", text("MeasurementTypeName_viskositaet"))) {
			// Both a name stored by this test and the translated name of a built-in type must be
			// refused.
			MeasurementTypeDialog again = open(name, "x", "", "x2", "", "y", "");
			// pressLater, because the refusal is a modal message box.
			edt(() -> pressLater(again, "OkButton"));
			assertEquals(text("AlreadyTaken"), answer());
			assertTrue(PamTestSupport.onEdt(again::isDisplayable), "the dialog stays open for another name");
			edt(() -> press(again, "OptionCancel"));
		}
		// Neither refused attempt added a row.
		assertEquals(1, types("NAME").size());
	}

	/** Material > New > Measurement type, with the name and the x1, x2 and y names and units typed. */
	private MeasurementTypeDialog open(String... texts) throws Exception {
		clickMenu(text("Material"), text("NewMenu"), text("MeasurementType"));
		// Waits for a showing dialog rather than a new one, because the same dialog class is
		// opened several times.
		MeasurementTypeDialog dialog = PamTestSupport.awaitWindow(MeasurementTypeDialog.class, java.awt.Component::isShowing);
		edt(() -> {
			List<JTextField> fields = PamTestSupport.all(dialog.getContentPane(), JTextField.class);
			// The field list is collected before MeasurementTripel is pressed; texts[i] goes to
			// the i-th field in depth-first order.
			press(dialog, "MeasurementTripel");
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
		});
		return dialog;
	}

	/** These columns of the stored measurement types that are not built in. */
	private static List<String> types(String columns) throws Exception {
		// Only the given columns of user-defined types are read; the column list is spliced into
		// the SQL as written.
		return rows(DataAccess.databasename, DataAccess.databaseurl, "select " + columns + " from MEASUREMENTTYPE where BUILTIN is null");
	}
}
