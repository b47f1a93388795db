/*
 * Exports the measurement series of one plastic as an HTML table and as CSV through the export
 * dialog, and checks the row counts and the first data rows. pp holds the 15 viscosity points and
 * a heat conductivity series made of linear pairs; the second test picks that series in the
 * measurement combo box of the dialog before exporting.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.export.Exporter.ExportFormat;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File > Export of a measurement series as HTML table (Messreihe) and CSV (Messreihe2). */
class ExportMeasurementTest extends ExportTestSupport {

	private static Material pp;
	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		start("ext_measurement");
		pp = TestMaterials.savePlastic("PP series", "PP", Map.of(),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()),
				TestMaterials.series(MeasurementTypes.WAERMELEITFAEHIGKEIT, TestMaterials.linearPairs(0.2, 0.001)));
		dir = Files.createTempDirectory("ext-measurement");
	}

	@Test
	void seriesIsWrittenAsTableAndAsCsv() throws Exception {
		select(pp);
		Path html = dir.resolve("viscosity.html");
		exportThroughDialog(ExportFormat.HTML_MEASUREMENT, html);
		String page = Files.readString(html);
		// Splitting at "<tr><td>" and subtracting 1 counts the rows; 5 of them are not data, which
		// leaves the 15 viscosity points.
		assertEquals(15, page.split("<tr><td>").length - 1 - 5, page);
		// The first data row shows the number, the temperature 200, the shear rate 1 and the
		// viscosity 4134.18531.
		assertTrue(page.contains("<tr><td>1</td><td>200</td><td>1</td><td>4134.18531"), page);

		Path csv = dir.resolve("viscosity.csv");
		exportThroughDialog(ExportFormat.CSV_MEASUREMENT2, csv);
		List<String> lines = Files.readAllLines(csv);
		assertEquals("\"Material\",\"PP series\"", lines.get(0));
		// 17 lines: two lines before the data and one line for each of the 15 points.
		assertEquals(17, lines.size());
		assertTrue(lines.get(2).startsWith("1,200,1,4134.18531"), lines.get(2));
	}

	@Test
	void seriesWithoutSecondInputHasNoColumnForIt() throws Exception {
		select(pp);
		ExportMaterialDialog dialog = openExportDialog();
		edt(() -> {
			// The second series of the material, the heat conductivity pairs.
			PamTestSupport.all(dialog.getContentPane(), JComboBox.class).stream()
					.filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof de.velribex.pam.model.Measurement)
					.findFirst().orElseThrow().setSelectedIndex(1);
		});
		Path csv = dir.resolve("conductivity.csv");
		startExport(dialog, ExportFormat.CSV_MEASUREMENT2, csv);
		// startExport does not wait, so awaitExportDone waits until the file is written.
		awaitExportDone(dialog, csv);
		List<String> lines = Files.readAllLines(csv);
		// Two lines come before the data, which starts at index 2.
		assertEquals(9, lines.size());
		assertEquals(2, lines.get(1).split(",").length - 1, lines.get(1));
		assertEquals("1,20,0.2", lines.get(2));
	}
}
