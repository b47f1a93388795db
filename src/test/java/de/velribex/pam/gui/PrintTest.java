/*
 * Prints the diagram, the material data and a measurement series from the File menu for one
 * material. That material is saved once in BeforeAll and shared by every test, and each test
 * selects it again first. The HTML prints are detected as new files in the system temp directory,
 * found by prefix and compared against a snapshot taken beforehand. They are read only once the
 * closing html tag is present; any message box that is showing then means the file was not handed
 * on.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File > Print: the diagram through the printer job, the material data and a measurement series
 * as HTML handed to the system by {@code cmd /c start FILE} (stubs/cmd on the tests' PATH).
 */
class PrintTest extends ExportTestSupport {

	private static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));
	private static Material pp;

	@BeforeAll
	static void start() throws Exception {
		start("ext_print");
		// Sets the attributes shown in the material print, and two series, so the measurement
		// print has entries to choose from.
		pp = TestMaterials.savePlastic("PP print", "PP", Map.of(Attrs.NULLVISKOSITAET, 2000.0,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7, Attrs.BEZUGSTEMP, 220.0,
				Attrs.STANDARDTEMPERATUR, 120.0),
				TestMaterials.series(MeasurementTypes.WAERMELEITFAEHIGKEIT, TestMaterials.linearPairs(0.2, 0.001)),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()));
	}

	@Test
	void diagramGoesToThePrinterJob() throws Exception {
		select(pp);
		clickMenu(text("GraphicButton"), text("Rheology"));
		clickMenu(text("FileMenu"), text("PrintMenu"), text("PrintDiagramMenuItem"));
		// This machine has no printer: the printer job's own message, no error of PAM's.
		assertEquals("No print service found.", answer());
	}

	@Test
	void materialDataIsWrittenAsHtmlAndHandedToTheSystem() throws Exception {
		select(pp);
		// Existing files with the prefix are recorded, so that only a file created by this print
		// is accepted.
		List<Path> before = files("pamMaterial");
		clickMenu(text("FileMenu"), text("PrintMenu"), text("MaterialData"));
		// The file is read only once it is complete, and then checked for the name and the 2000
		// viscosity cell.
		String html = Files.readString(awaitNew("pamMaterial", before));
		assertNoMessage();
		assertTrue(html.contains("<td>PP print</td>") && html.contains("<td>2000</td>"), html);
	}

	@Test
	void measurementSeriesIsWrittenAsHtmlAndHandedToTheSystem() throws Exception {
		select(pp);
		List<Path> before = files("pamMeasurement");
		// The windows open before the click, so the print dialog found afterwards is the new one.
		Set<Window> old = windows();
		clickMenu(text("FileMenu"), text("PrintMenu"), text("Measurement"));
		MeasurementPrintDialog dialog = awaitNew(MeasurementPrintDialog.class, old);
		edt(() -> {
			// Chooses the second entry in the series box and confirms with the OK button.
			PamTestSupport.find(dialog.getContentPane(), JComboBox.class).setSelectedIndex(1);
			PamTestSupport.button(dialog.getContentPane(), text("OkButton")).doClick();
		});
		String html = Files.readString(awaitNew("pamMeasurement", before));
		assertNoMessage();
		// The HTML must name the material and contain this exact table row.
		assertTrue(html.contains("PP print") && html.contains("<tr><td>15</td><td>240</td><td>10000</td>"), html);
	}

	/** The file was handed on: running the shell's start command showed no error. */
	private static void assertNoMessage() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				// Any showing message box fails the test with its message as the reason.
				if (w.isShowing() && w instanceof JDialog d && PamTestSupport.find(d, JOptionPane.class) != null) {
					throw new AssertionError(PamTestSupport.find(d, JOptionPane.class).getMessage());
				}
			}
		});
	}

	private static List<Path> files(String prefix) throws Exception {
		// Files.list is closed by try-with-resources; only files whose names start with the prefix
		// are returned.
		try (Stream<Path> s = Files.list(TMP)) {
			return s.filter(p -> p.getFileName().toString().startsWith(prefix)).toList();
		}
	}

	/** The temporary HTML file the print wrote, once it is complete. */
	private static Path awaitNew(String prefix, List<Path> before) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			for (Path p : files(prefix)) {
				// A file is taken only when it is new and already contains "</html>", so a partly
				// written file is polled again after 100 ms until the 30 s deadline.
				if (!before.contains(p) && Files.readString(p).contains("</html>")) {
					return p;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no new " + prefix + " file");
	}
}
