/*
 * Checks the material comparison from start to finish. Two PP plastics are saved, picked in the
 * first two auto-complete combos of the comparison dialog, and both of their values must appear on
 * the Rheology tab. The graphic button then opens a parameter dialog. Its temperature choices are
 * limited to the temperatures the two materials share, and it refuses a reversed interval. A valid
 * interval must switch the main diagram to the rheology type with exactly those x bounds.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Translation;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The comparison of materials: side by side in tabs, and their curves in one diagram. */
class CompareMaterialsTest extends MaterialGuiBase {

	@Override
	@AfterEach
	void disposeNewWindows() throws Exception {
		// Disposes only the windows that opened since the before snapshot.
		closeNewWindows(before);
	}

	/**
	 * Saves a plastic whose only varying attribute is the value a under NULLVISKOSITAET. The other
	 * rheology attributes are fixed at 220, 0.05, 0.7 and 100, and it gets one viscosity series
	 * built from the given points.
	 */
	private static Material carreau(String name, double a, double[][] points) throws Exception {
		return TestMaterials.savePlastic(name, "PP", Map.of(Attrs.BEZUGSTEMP, 220.0, Attrs.NULLVISKOSITAET, a,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7, Attrs.STANDARDTEMPERATUR, 100.0),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, points));
	}

	private static void choose(PamAutoCompleteCombo box, Material mat) {
		for (int i = 0; i < box.getItemCount(); i++) {
			// Matches by id rather than by object identity, so any Material instance that carries
			// the saved row's id counts.
			if (((Material) box.getItemAt(i)).id == mat.id) {
				box.setSelectedItem(box.getItemAt(i));
				return;
			}
		}
		// An assertion error names the missing material instead of leaving the combo's selection
		// unchanged.
		throw new AssertionError("no " + mat.getName());
	}

	@Test
	void materialsAreComparedSideBySideAndInOneDiagram() throws Exception {
		PAMFrame frame = PamTestSupport.startPamFrame("dgt_compare");
		Translation tr = PamTestSupport.translation();
		// Keeps only the points whose first value is not 220, so b has data at 200 and 240 while a
		// keeps all its points. The parameter dialog later offers exactly 200 and 240.
		double[][] at200And240 = Arrays.stream(TestMaterials.viscosityPoints()).filter(p -> p[0] != 220).toArray(double[][]::new);
		Material a = carreau("dgt-cmp-a", 2000, TestMaterials.viscosityPoints());
		Material b = carreau("dgt-cmp-b", 4500, at200And240);
		// the comparison dialog is kept across calls; one of another database must not be reused
		PAMFrame.setMultiDynamicDataDialog(null);
		PamTestSupport.later(toolButton(frame, "CompareMaterialsTT")::doClick);
		MultiMaterialDataDialog dialog = awaitNew(MultiMaterialDataDialog.class);
		edt(() -> {
			List<PamAutoCompleteCombo> boxes = PamTestSupport.all(dialog.getContentPane(), PamAutoCompleteCombo.class);
			choose(boxes.get(0), a);
			choose(boxes.get(1), b);
		});
		JTabbedPane tabs = PamTestSupport.find(dialog.getContentPane(), JTabbedPane.class);
		// The Rheology tab may not exist right after the choice, so this polls up to 50 times at
		// 100 ms, about five seconds, before reading it.
		for (int i = 0; i < 50 && edt(() -> tabs.indexOfTab(tr.getText("Rheology"))) < 0; i++) {
			Thread.sleep(100);
		}
		List<String> values = edt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab(tr.getText("Rheology")));
			return PamTestSupport.all((java.awt.Container) tabs.getSelectedComponent(), JTextField.class).stream()
					.map(JTextField::getText).toList();
		});
		// formatDouble builds the expected texts, so 2000 and 4500 match the fields whatever the
		// number format.
		assertTrue(values.contains(Formatting.formatDouble(2000)) && values.contains(Formatting.formatDouble(4500)), values.toString());

		PamTestSupport.later(PamTestSupport.button(dialog.getContentPane(), tr.getText("GraphicButton"))::doClick);
		// The graphic button opens a dialog titled with the Rheology text, which is why the click
		// was posted later.
		JDialog parameters = awaitDialog(tr.getText("Rheology"));
		List<JComboBox<?>> temperatures = edt(() -> PamTestSupport.all(parameters.getContentPane(), JComboBox.class)
				.stream().<JComboBox<?>>map(c -> c).toList());
		// only the temperatures both materials were measured at are offered for all, the first preselected
		assertEquals(List.of(tr.getText("NoSelection"), Formatting.formatDouble(200), Formatting.formatDouble(240)),
				edt(() -> List.of(temperatures.get(0).getItemAt(0), temperatures.get(0).getItemAt(1), temperatures.get(0).getItemAt(2))));
		assertEquals(Formatting.formatDouble(200), edt(() -> temperatures.get(1).getSelectedItem()));

		edt(() -> {
			var fields = PamTestSupport.all(parameters.getContentPane(), JTextField.class);
			// From 1000 down to 1 is a reversed interval. OK must refuse it with the interval
			// error instead of closing.
			fields.get(0).setText("1000");
			fields.get(1).setText("1");
		});
		PamTestSupport.later(PamTestSupport.button(parameters.getContentPane(), tr.getText("OkButton"))::doClick);
		// Answering the error with option 0 leaves the parameter dialog open for the corrected
		// values below.
		assertEquals(tr.getText("IntervalSelectionIntervalError"), PamTestSupport.answerOptionPane(0));
		edt(() -> {
			var fields = PamTestSupport.all(parameters.getContentPane(), JTextField.class);
			fields.get(0).setText("1");
			fields.get(1).setText("1000");
		});
		press(parameters, "OkButton");
		// The diagram type may change only after OK returns. This polls about five seconds, then
		// asserts, so a timeout fails with a clear message.
		for (int i = 0; i < 50 && frame.getDiagram().getDiagramType() != DiagramTypes.RHEOLOGIE; i++) {
			Thread.sleep(100);
		}
		assertEquals(DiagramTypes.RHEOLOGIE, frame.getDiagram().getDiagramType());
		// The x range must be exactly the typed 1 to 1000, within 1e-9.
		assertArrayEquals(new double[] {1, 1000}, edt(() -> new double[] {frame.getDiagram().getXMin(), frame.getDiagram().getXMax()}), 1e-9);
	}
}
