/*
 * Drives the diagram tools of the main frame on a rheology diagram of one saved plastic that has a
 * viscosity series. Before each test the frame gets a fixed size, the diagram is cleared and
 * rheology is drawn again, so no zoom or manual scale carries over; after each test the ZoomIn and
 * Measure toggles are switched off. Mouse events go straight to the surface on the event thread
 * and are followed by an immediate repaint, so the visible range from view and the text of the
 * measure label can be read right after. pixelOf turns data values into pixels from two measured
 * positions, and the regression test clicks those pixels.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Config;
import de.velribex.pam.Translation;
import de.velribex.pam.calculations.MaterialRheology;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSequence;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.Point;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Material;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram tools of the Graphic menu and the toolbar on a rheology diagram of a saved material
 * (logarithmic axes, three isotherms with their Carreau curves).
 */
class DiagramToolsTest extends MaterialGuiBase {

	private static DiagramSurface surface;
	private static Material material;
	private static Translation tr;

	@BeforeAll
	static void start() throws Exception {
		start("dgt_diagram");
		surface = frame.getDiagram();
		tr = PamTestSupport.translation();
		// The plastic carries the Carreau attributes from which the curves are drawn, plus the
		// viscosity points that are drawn as points.
		material = TestMaterials.savePlastic("dgt-diagram", "PP", Map.of(Attrs.BEZUGSTEMP, 220.0, Attrs.NULLVISKOSITAET, 2000.0,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7, Attrs.STANDARDTEMPERATUR, 100.0),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()));
	}

	@BeforeEach
	void drawRheology() throws Exception {
		edt(() -> {
			frame.setExtendedState(java.awt.Frame.NORMAL);
			// A fixed size keeps the pixel fractions used by the tests and the compared pictures
			// the same between runs.
			frame.setSize(1200, 900);
			frame.validate();
			// a cleared diagram forgets the zoom and manual scale of an earlier test
			frame.clearGraphicMenuItem_actionPerformed(null);
			select(material);
			// Drawn through the Graphic menu as a user does; the assertion below checks that the
			// diagram type really became RHEOLOGIE.
			menuItem(frame, "GraphicButton", "Rheology").doClick();
			surface.paintImmediately(surface.getVisibleRect());
		});
		assertEquals(DiagramTypes.RHEOLOGIE, surface.getDiagramType());
	}

	@Override
	@AfterEach
	void disposeNewWindows() throws Exception {
		closeNewWindows(before);
		edt(() -> {
			// Both buttons are toggles; only a selected one is clicked, so the next test starts
			// with neither tool active.
			for (AbstractButton b : new AbstractButton[] {toolButton(frame, "ZoomInTT"), toolButton(frame, "MeasureTT")}) {
				if (b.isSelected()) {
					b.doClick();
				}
			}
		});
	}

	private static double[] view() throws Exception {
		// Order is x min, x max, y min, y max, which the array assertions rely on.
		return edt(() -> new double[] {surface.getXMin(), surface.getXMax(), surface.getYMin(), surface.getYMax()});
	}

	private static void mouse(int id, double x, double y) throws Exception {
		edt(() -> {
			// Moves carry no button and every other event carries button 1.
			int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
			// Press, drag and release carry the button 1 down mask, while move and click carry no
			// modifiers; coordinates are rounded to whole pixels.
			int modifiers = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_CLICKED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
			surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(), modifiers, (int) Math.round(x),
					(int) Math.round(y), 1, false, button));
			surface.paintImmediately(surface.getVisibleRect());
		});
	}

	private static void click(AbstractButton button) throws Exception {
		edt(() -> {
			button.doClick();
		});
	}

	private static BufferedImage picture() throws Exception {
		return edt(surface::saveComponentAsPNG);
	}

	private static int[] pixels(BufferedImage image) {
		// Packs the whole image row by row as ARGB ints, so two pictures compare exactly with
		// Arrays.equals.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Measures at two points and returns the pixel of a data point: both axes are logarithmic, so
	 * log10 of a value is linear in pixels.
	 */
	private static double[] pixelOf(JLabel measureLabel, double x, double y) throws Exception {
		// The value at w/3 is a and the value at 2w/3 is b; for example x equal to a[0] lands on
		// w/3, x equal to b[0] on 2w/3, and the geometric mean of the two on w/2. The same holds
		// for y, where a falling scale makes the log ratio negative and the sign comes out right.
		// The measure tool must be active.
		double w = surface.getWidth();
		double h = surface.getHeight();
		double[] a = measured(measureLabel, w / 3, h / 3);
		double[] b = measured(measureLabel, 2 * w / 3, 2 * h / 3);
		return new double[] {w / 3 + (Math.log10(x / a[0])) / Math.log10(b[0] / a[0]) * (w / 3),
				h / 3 + (Math.log10(y / a[1])) / Math.log10(b[1] / a[1]) * (h / 3)};
	}

	private static double[] measured(JLabel measureLabel, double px, double py) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, px, py);
		String text = edt(measureLabel::getText);
		// Takes everything after the first "x = " and splits it at "y = ", giving the x part and
		// the y part that Formatting.parseDouble reads.
		String[] parts = text.substring(text.indexOf("x = ") + 4).split("y = ");
		return new double[] {Formatting.parseDouble(parts[0]), Formatting.parseDouble(parts[1])};
	}

	private static JLabel measureLabel() throws Exception {
		// The label is found by its prefix, the translated MeasureTT text followed by a colon.
		String prefix = tr.getText("MeasureTT") + ":";
		return edt(() -> PamTestSupport.all(frame.getContentPane(), JLabel.class).stream()
				.filter(l -> l.getText() != null && l.getText().startsWith(prefix)).findFirst().orElseThrow());
	}

	@Test
	void zoomMeasureAndScaleChangeTheVisibleRange() throws Exception {
		double[] full = view();
		// The unzoomed rheology view spans 1 to 1e4 on x and 10 to 1e4 on y.
		assertArrayEquals(new double[] {1, 1e4, 10, 1e4}, full, 1e-9);

		click(toolButton(frame, "MeasureTT"));
		JLabel label = measureLabel();
		// The value under the pixel at 30 % of width and height, taken before the zoom, becomes
		// the expected new top left corner.
		double[] corner = measured(label, surface.getWidth() * 0.3, surface.getHeight() * 0.3);
		click(toolButton(frame, "ZoomInTT"));
		// Turning on zoom switches measuring off, so the two tools are never active together.
		assertFalse(toolButton(frame, "MeasureTT").isSelected());
		mouse(MouseEvent.MOUSE_PRESSED, surface.getWidth() * 0.3, surface.getHeight() * 0.3);
		mouse(MouseEvent.MOUSE_DRAGGED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		mouse(MouseEvent.MOUSE_RELEASED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		double[] zoomed = view();
		// Dragging from 30 % to 60 % makes the start corner the new x min and y max, since y grows
		// upwards; the allowed error is 1 %.
		assertEquals(corner[0], zoomed[0], corner[0] * 0.01);
		assertEquals(corner[1], zoomed[3], corner[1] * 0.01);
		assertTrue(zoomed[1] < full[1] && zoomed[2] > full[2]);

		mouse(MouseEvent.MOUSE_PRESSED, surface.getWidth() * 0.3, surface.getHeight() * 0.3);
		mouse(MouseEvent.MOUSE_DRAGGED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		mouse(MouseEvent.MOUSE_RELEASED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		// A second zoom followed by ZoomOut must give back exactly the first zoomed view, so
		// zooming out undoes one step; ZoomNormal then returns to the full range.
		click(toolButton(frame, "ZoomOutTT"));
		assertArrayEquals(zoomed, view(), 1e-9);
		click(toolButton(frame, "ZoomNormalTT"));
		assertArrayEquals(full, view(), 1e-9);

		// Opened with later because the scale dialog is modal and would block an edt call.
		PamTestSupport.later(menuItem(frame, "GraphicButton", "ScaleDialogTitle")::doClick);
		JDialog scale = awaitDialog(tr.getText("ScaleDialogTitle"));
		edt(() -> {
			// The first check box turns on the manual x scale, and the first two fields set x from
			// 2 to 500; the y range stays 10 to 1e4.
			PamTestSupport.all(scale.getContentPane(), JCheckBox.class).get(0).doClick();
			var fields = PamTestSupport.all(scale.getContentPane(), JTextField.class);
			fields.get(0).setText("2");
			fields.get(1).setText("500");
		});
		press(scale, "OkButton");
		assertTrue(surface.isXScaled());
		assertArrayEquals(new double[] {2, 500, 10, 1e4}, view(), 1e-9);
	}

	@Test
	void appearanceSettingsChangeThePictureAndClearEmptiesIt() throws Exception {
		BufferedImage base = picture();
		// In each pair the first item must change the picture and the second must restore the base
		// picture pixel for pixel, so the second names the state drawn before each test; the
		// regression line item is a toggle and is clicked twice.
		String[][] settings = {{"GridOffMenuItem", "GridFineMenuItem"}, {"TopLeftMenuItem", "BottomRightMenuItem"},
				{"NoLegendMenuItem", "BottomRightMenuItem"}, {"BlackColorMenuItem", "DifferentColorsMenuItem"},
				{"RegressionLineMenuItem", "RegressionLineMenuItem"}};
		for (String[] setting : settings) {
			click(menuItem(frame, "GraphicButton", setting[0]));
			assertFalse(Arrays.equals(pixels(base), pixels(picture())), setting[0]);
			click(menuItem(frame, "GraphicButton", setting[1]));
			assertArrayEquals(pixels(base), pixels(picture()), setting[1]);
		}

		click(menuItem(frame, "GraphicButton", "EraseGraphicsMenuItem"));
		assertNull(surface.getDiagramType());
		assertFalse(menuItem(frame, "GraphicButton", "ScaleDialogTitle").isEnabled());
		// After erasing, the diagram has no type, the scale item is disabled and every pixel is
		// opaque white.
		assertTrue(Arrays.stream(pixels(picture())).allMatch(p -> p == 0xFFFFFFFF));
	}

	@Test
	void pictureIsExportedAsPng() throws Exception {
		Path dir = Files.createTempDirectory("dgt-export");
		// Opened with later because the save dialog is modal.
		PamTestSupport.later(toolButton(frame, "GraphicExportTT")::doClick);
		// The save dialog is recognised as the JDialog that holds a JFileChooser.
		JDialog save = PamTestSupport.awaitWindow(JDialog.class, d -> PamTestSupport.find(d.getContentPane(), JFileChooser.class) != null);
		edt(() -> {
			JFileChooser chooser = PamTestSupport.find(save.getContentPane(), JFileChooser.class);
			// The name is given without an extension; the check below reads rheology.png, so the
			// export adds it.
			chooser.setSelectedFile(dir.resolve("rheology").toFile());
			chooser.approveSelection();
		});
		// the export path is remembered once the picture is written
		for (int i = 0; i < 50 && !dir.toString().equals(edt(Config::getLastGraphicExportPath)); i++) {
			Thread.sleep(100);
		}
		assertEquals(dir.toString(), Config.getLastGraphicExportPath());
		BufferedImage written = ImageIO.read(dir.resolve("rheology.png").toFile());
		// The written file must hold the same pixels as a fresh saveComponentAsPNG of the surface.
		assertArrayEquals(pixels(picture()), pixels(written));
	}

	/** A click on a point marks its shear rate deleted and on a curve its temperature; a second click restores. */
	@Test
	void clicksOnPointsAndCurvesRecordThemInRegressionLines() throws Exception {
		// Starts with no recorded deletions, so that marks left by another test cannot decide the
		// assertions.
		RegressionLines.newRegressionLines();
		click(toolButton(frame, "MeasureTT"));
		// In a viscosity row, index 0 is the temperature, index 1 the shear rate that is plotted
		// on x, and index 2 the viscosity on y.
		double[] point = TestMaterials.viscosityPoints()[2];
		double[] pointPixel = pixelOf(measureLabel(), point[1], point[2]);
		double curveX = 3;
		// A curve point at shear rate 3 on the 200 degree isotherm, computed from the material's
		// own rheology so that it lies on the drawn curve.
		double curveY = MaterialRheology.fromMaterial(material).orElseThrow().atTemperature(200).applyAsDouble(curveX);
		double[] curvePixel = pixelOf(measureLabel(), curveX, curveY);
		click(toolButton(frame, "MeasureTT"));

		mouse(MouseEvent.MOUSE_CLICKED, pointPixel[0], pointPixel[1]);
		assertTrue(RegressionLines.isMeasurementPointDeleted(point[1]));
		// Clicking a point must not mark the isotherm of that point as deleted.
		assertFalse(RegressionLines.isRegressionLineDeleted(point[0]));
		mouse(MouseEvent.MOUSE_CLICKED, curvePixel[0], curvePixel[1]);
		assertTrue(RegressionLines.isRegressionLineDeleted(200));
		// Second clicks on the same pixels toggle both marks back.
		mouse(MouseEvent.MOUSE_CLICKED, pointPixel[0], pointPixel[1]);
		mouse(MouseEvent.MOUSE_CLICKED, curvePixel[0], curvePixel[1]);
		assertFalse(RegressionLines.isMeasurementPointDeleted(point[1]));
		assertFalse(RegressionLines.isRegressionLineDeleted(200));
	}

	/** Drawing the same diagram again keeps zoom and manual scale; another diagram type resets them. */
	@Test
	void anotherDiagramTypeResetsZoomAndScale() throws Exception {
		click(toolButton(frame, "ZoomInTT"));
		mouse(MouseEvent.MOUSE_PRESSED, surface.getWidth() * 0.3, surface.getHeight() * 0.3);
		mouse(MouseEvent.MOUSE_DRAGGED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		mouse(MouseEvent.MOUSE_RELEASED, surface.getWidth() * 0.6, surface.getHeight() * 0.6);
		double[] zoomed = view();
		// Drawing the rheology diagram again keeps the zoomed range unchanged.
		click(menuItem(frame, "GraphicButton", "Rheology"));
		assertArrayEquals(zoomed, view(), 1e-9);

		edt(() -> {
			// One linear sequence from (3, 0.5) to (97, 9.2) of type OTHER; x widens to 0 to 100
			// and y to 0 to 10.
			var data = new DiagramDataSet(DiagramTypes.OTHER);
			data.addSequence(new DiagramSequence("linear", 0, List.of(new Point(3, 0.5), new Point(97, 9.2)), Optional.empty()));
			surface.setDiagramDataSet(data);
		});
		// linear axes widen to whole tick steps
		assertArrayEquals(new double[] {0, 100, 0, 10}, view(), 1e-9);
	}
}
