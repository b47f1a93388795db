/*
 * Tests the import of measurement values from text files. One test uses the GUI: it opens the
 * measurement dialog from the import menu, picks the viscosity type, imports an empty file and
 * expects an error pane, then imports a three-row semicolon file. It then confirms with OK and
 * reads the new series back from the database. The other test calls ImportValueFilter directly on
 * pair and triple files, including triples read as pairs. Setup starts a frame on database
 * "imt_values", then saves and selects one plastic, so the series is stored for that material.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.PAMException;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.importing.ImportValueFilter;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Import button of the measurement dialog: values from a text file into a new series. */
class ImportMeasurementValuesTest {

	private static PAMFrame frame;
	private static Material mat;

	@BeforeAll
	static void materialOnFrame() throws Exception {
		// The Swing file chooser also where the platform offers its own one.
		System.setProperty("flatlaf.useSystemFileChooser", "false");
		// This runs after the property is set, so the frame and its dialogs use the Swing chooser
		// that importFile looks for.
		frame = PamTestSupport.startPamFrame("imt_values");
		mat = TestMaterials.savePlastic("imt-values", "PP", Map.of());
		PamTestSupport.onEdt(() -> {
			// The list is refreshed first so that the saved plastic is in it when it is selected.
			frame.updateMaterialList();
			frame.selectMaterial(mat);
			return null;
		});
	}

	@AfterAll
	static void closeFrame() throws Exception {
		// Clearing the property keeps it from reaching later tests in the same JVM.
		System.clearProperty("flatlaf.useSystemFileChooser");
		PamTestSupport.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	private static String tr(String key) {
		return PamTestSupport.translation().getText(key);
	}

	/** Clicks Import and picks the file in the file chooser. */
	private static void importFile(MeasurementDialog dialog, Path file) throws Exception {
		// The Import click opens a modal file chooser, so it runs later on the event thread.
		PamTestSupport.later(PamTestSupport.button(dialog.getContentPane(), tr("ImportMenu"))::doClick);
		// Any dialog that holds a JFileChooser is taken to be the one this click opened.
		JDialog chooserDialog = PamTestSupport.awaitWindow(JDialog.class, d -> PamTestSupport.find(d, JFileChooser.class) != null);
		PamTestSupport.onEdt(() -> {
			JFileChooser chooser = PamTestSupport.find(chooserDialog, JFileChooser.class);
			// approveSelection confirms the chosen file just as the user's approve button does.
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
			return null;
		});
	}

	@Test
	void importButtonFillsTheSeriesAndReportsAnEmptyFile(@TempDir Path dir) throws Exception {
		// An empty file must produce the no-data message, and the dialog must stay open for the
		// second import.
		Path empty = Files.writeString(dir.resolve("empty.txt"), "");
		// The header line is skipped, and 500,5 is read with a decimal comma as 500.5, which the
		// checks at the end expect.
		Path triples = Files.writeString(dir.resolve("viscosity.csv"),
				"T;shear rate;eta\n200;10;1000\n200;100;500,5\n220;10;800\n");
		JMenuItem item = PamTestSupport.onEdt(() -> PamTestSupport.all(frame.getImportMenuItem().getPopupMenu(), JMenuItem.class)
				.stream().filter(i -> i.getText().equals(tr("MeasurementsSeries"))).findFirst().get());
		List<Window> before = PamTestSupport.onEdt(() -> Arrays.asList(Window.getWindows()));
		PamTestSupport.later(item::doClick);
		MeasurementDialog dialog = PamTestSupport.awaitWindow(MeasurementDialog.class, d -> !before.contains(d));
		try {
			PamTestSupport.onEdt(() -> {
				// The first combo box in the dialog is taken as the type box, and each item with
				// the viscosity text is selected.
				JComboBox<?> types = PamTestSupport.find(dialog.getContentPane(), JComboBox.class);
				for (int i = 0; i < types.getItemCount(); i++) {
					if (types.getItemAt(i).toString().equals(tr("Viskositaet"))) {
						types.setSelectedIndex(i);
					}
				}
				return null;
			});
			importFile(dialog, empty);
			// The message must be the input-error text and the no-data text, joined by a newline.
			// The pane is answered with its first option.
			assertEquals(tr("ImportFilterInputError") + "\n" + tr("ImportFilterNoDataInFile"), PamTestSupport.answerOptionPane(0));
			importFile(dialog, triples);
			JTable table = PamTestSupport.find(dialog.getContentPane(), JTable.class);
			// awaitWindow serves as a poll here: it waits until the table shows the 3 imported
			// rows.
			PamTestSupport.awaitWindow(MeasurementDialog.class, d -> d == dialog && table.getRowCount() == 3);
			assertEquals(3, (int) PamTestSupport.onEdt(table::getColumnCount));
			// OK is clicked later, and the next wait polls until the dialog is hidden.
			PamTestSupport.later(PamTestSupport.button(dialog.getContentPane(), tr("OkButton"))::doClick);
			PamTestSupport.awaitWindow(PAMFrame.class, f -> f == frame && !dialog.isShowing());
		} finally {
			// Disposing in finally keeps a failed step from leaving the dialog open for later
			// tests.
			PamTestSupport.onEdt(() -> {
				dialog.dispose();
				return null;
			});
		}

		// The series is read back from the database rather than from the dialog, so the checks
		// cover what was actually saved.
		Measurement viscosity = Arrays.stream(DataAccess.getMeasurementsForMaterial(mat)).filter(m -> m.type == 101)
				.findFirst().get();
		assertEquals(3, viscosity.noOfValues);
		assertEquals(3, viscosity.resTripelRefs.length);
		assertEquals(500.5, viscosity.resTripelRefs[1].output);
		assertEquals(100.0, viscosity.resTripelRefs[1].input2);
	}

	@Test
	void valueFilterReadsPairsAndTriplesAndNamesAWrongAllocation(@TempDir Path dir) throws Exception {
		// This file uses semicolons and decimal commas, so 20,5 and 0,2 become 20.5 and 0.2.
		String pairs = Files.writeString(dir.resolve("pairs.txt"), "T;lambda\n20,5;0,2\n60;0,25\n").toString();
		// This file uses commas as separators and has no header.
		String triples = Files.writeString(dir.resolve("triples.txt"), "200,10,1000\n220,10,800\n").toString();
		String[] names = {"x1", "y", "x2"};
		ImportValueFilter filter = new ImportValueFilter();
		// Detection tells the two-column file from the three-column one.
		assertTrue(ImportValueFilter.fileContainsMeasurementPairs(pairs));
		assertFalse(ImportValueFilter.fileContainsMeasurementPairs(triples));
		assertArrayEquals(new double[][] {{20.5, 0.2}, {60, 0.25}}, filter.importValue(pairs, false, names));
		// The flag selects triples; with it set, each row keeps all three values.
		assertArrayEquals(new double[][] {{200, 10, 1000}, {220, 10, 800}}, filter.importValue(triples, true, names));
		// Reading the triple file as pairs must throw, with a message that names the wrong
		// allocation.
		var wrong = assertThrows(PAMException.class, () -> filter.importValue(triples, false, names));
		assertEquals(tr("ImportFilterInputError") + "\n" + tr("ImportFilterWrongDataInFile") + "\n"
				+ tr("PossibleWrongAllocation") + " (" + tr("TripleInsteadOfPair") + ")", wrong.getMessage());
	}
}
