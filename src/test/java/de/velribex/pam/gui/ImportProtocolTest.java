/*
 * Drives the protocol import end to end through the main window. A filter is written into the
 * application's ImportFilter folder before the frame starts. Each test writes a ';'-separated
 * protocol, imports it through the menu and dialogs, and reads the stored material back through
 * DataAccess. The filter maps rows of the General sheet to material attributes. It maps columns of
 * the Viscosity sheet both to a viscosity series and to a free series named Creep. Both tests
 * share the one static frame, which is disposed and the filter deleted once all have run.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.velribex.pam.Config;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.ResultTripel;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Import > Protocol files: a filter in the ImportFilter folder and a ';'-separated protocol. */
class ImportProtocolTest {

	/**
	 * Exists on disk only while this class runs: written before the frame starts, deleted in
	 * cleanUp.
	 */
	private static Path filter;
	private static PAMFrame frame;

	@BeforeAll
	static void filterAndFrame() throws Exception {
		PamTestSupport.setUp();
		// The menu item is only there when the ImportFilter folder holds a filter at start.
		filter = Path.of(Config.getAppDirectoryForPAM(), "ImportFilter", "imt-protocol.ini");
		// Temperatur feeds both the viscosity series and the x values of the Creep curve. Rate and
		// Eta feed the other viscosity columns, and Strain gives the Creep outputs.
		Files.writeString(filter, String.join("\n",
				"// protocol filter of the import test",
				"FilterName = imt filter",
				"MaterialExtenstion = Polymer",
				"MaterialType = ps",
				"SheetName = General",
				"NextCellInputRight Name = <MaterialName>",
				"NextCellInputRight Hersteller = <Producer>",
				"NextCellInputRight Bearbeiter = <Editor>",
				"NextCellInputRight MFR = <MFR>",
				"NextCellInputRight Dichte = <Dichte> /** a dynamic attribute by its name **/",
				"SheetName = Viscosity",
				"column Temperatur = <viscosity:Temperatur, free:Temperatur:x1#Creep$NextCellInputUp>",
				"column Rate = <viscosity:shearRate>",
				"column Eta = <viscosity:viscosity>",
				"column Strain = <free:Strain:y#Creep$NextCellInputUp>", ""));
		// Both tests reuse this frame and its database.
		frame = PamTestSupport.startPamFrame("imt_protocol");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		Files.deleteIfExists(filter);
		// Dispose runs on the event thread, where Swing components must be touched.
		PamTestSupport.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	private static String tr(String key) {
		return PamTestSupport.translation().getText(key);
	}

	@Test
	void protocolGivesMaterialWithValuesAndSeries(@TempDir Path dir) throws Exception {
		// Decimal commas (1,05 and 500,5) must arrive as 1.05 and 500.5. The row 'C;;;%' above the
		// column names holds the units: C for the first column and % for the fourth.
		Path protocol = Files.writeString(dir.resolve("protocol.csv"), String.join("\n",
				"#SheetName: General",
				"Name;imt-proto",
				"Hersteller;Acme",
				"Bearbeiter;tester",
				"Dichte;1,05",
				"#SheetName: Viscosity",
				"C;;;%",
				"Temperatur;Rate;Eta;Strain",
				"200;10;1000;1",
				"200;100;500,5;2",
				"220;10;800;3", ""));
		// No extra setup, so the checkbox stays clear, a new material is created and the overwrite
		// prompt gets answered.
		importThroughDialog(protocol, dialog -> { });

		Material mat = DataAccess.getMaterial("imt-proto");
		assertNotNull(mat);
		// The filter's MaterialType ps is stored as the type PS.
		assertEquals("PS", mat.typeRef.name);
		assertEquals("Acme", mat.getString(Attrs.PRODUCER));
		assertEquals(1.05, mat.getDoubleOrElseNaN(Attrs.DICHTE));
		// get() fails the test if no measurement of that type was stored.
		Measurement viscosity = Arrays.stream(DataAccess.getMeasurementsForMaterial(mat)).filter(m -> m.type == 101)
				.findFirst().get();
		assertEquals(3, viscosity.noOfValues);
		// Only the row with Rate 100 matches, giving 200.0/100.0/500.5 from the second data line.
		assertEquals("[200.0/100.0/500.5]", Arrays.toString(Arrays.stream(viscosity.resTripelRefs)
				.filter(t -> t.input2 == 100.0).map(ImportProtocolTest::text).toArray()));
		assertEquals(3, viscosity.resTripelRefs.length);
		Measurement creep = Arrays.stream(DataAccess.getMeasurementsForMaterial(mat)).filter(m -> m.type == 100)
				.findFirst().get();
		// a free curve takes its units from the sheet's first row, above the column names
		assertEquals("Creep: C %", creep.name + ": " + creep.inputUnit1 + " " + creep.outputUnit);
		// The third data line has Strain 3, so the third Creep point's output is 3.0.
		assertEquals(3.0, creep.resTripelRefs[2].output);
	}

	@Test
	void protocolIntoAnExistingMaterialStoresItsValuesAndSeries(@TempDir Path dir) throws Exception {
		// The stored material starts with MFR 3, density 0.9 and a series of its own. The import
		// must change MFR, keep the density and add to the series.
		Material stored = TestMaterials.savePlastic("imt-existing", "PP", Map.of(Attrs.MFR, 3.0, Attrs.DICHTE, 0.9),
				TestMaterials.series(MeasurementTypes.WAERMEKAPAZITAET, TestMaterials.linearPairs(1.8, 0.01)));
		Path protocol = Files.writeString(dir.resolve("existing.csv"), String.join("\n",
				"#SheetName: General",
				"Bearbeiter;Second User",
				"MFR;7",
				"#SheetName: Viscosity",
				"C;;;%",
				"Temperatur;Rate;Eta;Strain",
				"230;10;500;1",
				"230;1000;80;2", ""));
		// Ticking the checkbox imports into an existing material, and the second combo box names
		// it. With the box ticked, importThroughDialog expects no overwrite prompt.
		importThroughDialog(protocol, dialog -> {
			PamTestSupport.find(dialog.getContentPane(), JCheckBox.class).doClick();
			@SuppressWarnings("unchecked")
			JComboBox<String> box = PamTestSupport.all(dialog.getContentPane(), JComboBox.class).get(1);
			box.setSelectedItem("imt-existing");
		});

		Material mat = DataAccess.getMaterial(stored.id);
		assertEquals("imt-existing", mat.getName());
		assertEquals("Second User", mat.getString(Attrs.EDITOR));
		assertEquals(7.0, mat.getDoubleOrElseNaN(Attrs.MFR));
		// What the file didn't set stays, the structure of the placeholder type included.
		assertEquals(0.9, mat.getDoubleOrElseNaN(Attrs.DICHTE));
		assertEquals(Molekuelstruktur.TEILKRISTALLIN, mat.getEnum(Attrs.MOLEKUELSTRUKTUR));
		List<Measurement> series = List.of(DataAccess.getMeasurementsForMaterial(mat));
		// The two series from the file join the one already stored, giving three types.
		assertEquals("[100, 101, 105]", series.stream().map(m -> m.type).sorted().toList().toString());
		Measurement viscosity = series.stream().filter(m -> m.type == 101).findFirst().get();
		// Both data lines at 230 end up as points of the viscosity series.
		assertEquals("[230.0/10.0/500.0, 230.0/1000.0/80.0]", Arrays.toString(Arrays.stream(viscosity.resTripelRefs)
				.map(ImportProtocolTest::text).toArray()));
	}

	/**
	 * File > Import > Protocol files with the file, the dialog set up by the given step, OK (Yes to
	 * overwriting an existing material), then Save in the data dialog.
	 */
	private static void importThroughDialog(Path protocol, Consumer<ProtocolImportDialog> setUp) throws Exception {
		// The item is looked up by its translated text in the Import menu's popup, on the event
		// thread.
		JMenuItem item = PamTestSupport.onEdt(() -> PamTestSupport.all(frame.getImportMenuItem().getPopupMenu(), JMenuItem.class)
				.stream().filter(i -> i.getText().equals(tr("ProtocolFiles"))).findFirst().get());
		// Windows open before the click are recorded, so the waits below accept only windows this
		// import opened.
		List<Window> before = PamTestSupport.onEdt(() -> Arrays.asList(Window.getWindows()));
		// Clicked later, as the dialog it opens is modal and would block a call that waits on the
		// event thread.
		PamTestSupport.later(item::doClick);
		ProtocolImportDialog dialog = PamTestSupport.awaitWindow(ProtocolImportDialog.class, d -> !before.contains(d));
		JButton ok = PamTestSupport.onEdt(() -> {
			PamTestSupport.all(dialog.getContentPane(), JTextField.class).stream()
					.filter(f -> "PathToFile".equals(f.getName())).findFirst().get().setText(protocol.toString());
			setUp.accept(dialog);
			return (JButton) PamTestSupport.button(dialog.getContentPane(), tr("OkButton"));
		});
		// Read before OK: with the checkbox clear, OK raises a prompt that must be answered with
		// its first button.
		boolean overwrite = PamTestSupport.onEdt(() -> !PamTestSupport.find(dialog.getContentPane(), JCheckBox.class).isSelected());
		PamTestSupport.later(ok::doClick);
		if (overwrite) {
			PamTestSupport.answerOptionPane(0);
		}
		MaterialDataDialog data = PamTestSupport.awaitWindow(MaterialDataDialog.class, d -> !before.contains(d));
		try {
			// Save asks for confirmation, answered with the first button. The wait ends once the
			// data dialog no longer shows.
			PamTestSupport.later(PamTestSupport.button(data.getContentPane(), tr("Save"))::doClick);
			PamTestSupport.answerOptionPane(0);
			PamTestSupport.awaitWindow(PAMFrame.class, f -> f == frame && !data.isShowing());
		} finally {
			// Runs even when a step fails, so the next test does not meet these dialogs still
			// open.
			PamTestSupport.onEdt(() -> {
				data.dispose();
				dialog.dispose();
				return null;
			});
		}
	}

	/**
	 * Formats a point as input1/input2/output with Java's double text, e.g. 200.0/100.0/500.5.
	 */
	private static String text(ResultTripel t) {
		return t.input1 + "/" + t.input2 + "/" + t.output;
	}
}
