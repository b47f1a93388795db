/*
 * GUI tests that run each entry of the main window's Regression menu on materials saved to the
 * test database, then check the stored results and the diagram type the frame shows. A menu click
 * is queued off the test thread, and the shared steps then wait for each dialog the regression
 * opens and answer it in order: interval, output value or save. The last tests call the regression
 * classes directly on unsaved materials with setUnitTest(true) and check the values written back
 * into those materials. Before each test the regression lines are renewed, and after it the
 * windows opened since `before` are closed.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.Translation;
import de.velribex.pam.calculations.DensityRegression;
import de.velribex.pam.calculations.MaterialRheology;
import de.velribex.pam.calculations.RegressionException;
import de.velribex.pam.calculations.RheologyRegression;
import de.velribex.pam.calculations.TaitFunction;
import de.velribex.pam.calculations.TaitRegression;
import de.velribex.pam.db.DataAccess;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Regression menu on saved materials with measurements: each regression, its diagram and the
 * save of its results through the material data dialog; the rules the regressions rest on.
 */
class RegressionTest extends MaterialGuiBase {

	@BeforeAll
	static void start() throws Exception {
		// Runs the base class's start once for the whole class; the material names saved below
		// share the dgt prefix.
		start("dgt_regression");
	}

	@BeforeEach
	void remember() throws Exception {
		// Renews the regression lines before every test, so no test begins with lines left over
		// from the previous one.
		RegressionLines.newRegressionLines();
	}

	@Override
	@AfterEach
	void disposeNewWindows() throws Exception {
		// Closes only the windows that appeared after the `before` snapshot, so windows that
		// already existed stay open for the next test.
		closeNewWindows(before);
	}

	// ------------------------------------------------------------------ shared steps

	static Translation tr() {
		return PamTestSupport.translation();
	}

	/** Fills the text fields of a dialog in order and presses OK. */
	static void fillAndOk(String title, String... texts) throws Exception {
		// Texts are matched to the dialog's text fields in container order. More texts than fields
		// throws; fewer texts leave the remaining fields unchanged.
		JDialog dialog = awaitDialog(title);
		edt(() -> {
			List<JTextField> fields = PamTestSupport.all(dialog.getContentPane(), JTextField.class);
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
		});
		press(dialog, "OkButton");
	}

	/** Confirms the interval the regression suggests. */
	static void confirmInterval() throws Exception {
		press(awaitDialog(text("IntervalSelectionDialogTitle")), "OkButton");
	}

	/** Saves the material data dialog the regression opened, answering its question with yes. */
	static void saveMaterialDialog() throws Exception {
		// The predicate accepts any MaterialDataDialog, so this takes the first one the regression
		// opened.
		MaterialDataDialog dialog = PamTestSupport.awaitWindow(MaterialDataDialog.class, d -> true);
		// The click is queued because Save opens a modal question that would block this thread.
		// answerOptionPane(0) then picks the first option, yes.
		PamTestSupport.later(() -> PamTestSupport.button(dialog.getContentPane(), text("Save")).doClick());
		PamTestSupport.answerOptionPane(0);
		// Polls at most 100 times at 100 ms, about 10 s, for the save to close the dialog.
		for (int i = 0; i < 100 && edt(dialog::isShowing); i++) {
			Thread.sleep(100);
		}
		assertFalse(edt(dialog::isShowing), "material data dialog still open");
	}

	/** The value the Sedlack/kappa output dialog shows; closes it with OK. */
	static String outputValueAndOk() throws Exception {
		// The Sedlack and kappa regressions both show their result in this dialog, so both tests
		// read it here.
		JDialog output = awaitDialog(text("SedlackOutputDialog"));
		String value = edt(() -> PamTestSupport.find(output.getContentPane(), JTextField.class).getText());
		press(output, "OkButton");
		return value;
	}

	static void runMenu(PAMFrame f, String menuKey, String itemKey) {
		JMenuItem item = menuItem(f, menuKey, itemKey);
		// The click is queued rather than run directly, because the item opens modal dialogs that
		// the calling test must answer itself.
		PamTestSupport.later(item::doClick);
	}

	static DiagramTypes diagramType(PAMFrame f) throws Exception {
		return edt(() -> f.getDiagram().getDiagramType());
	}

	/** Saves a plastic with these values and series and selects it in the main window. */
	static Material plastic(String name, Map<DoubleAttributeKey<?>, Double> values,
			Measurement... series) throws Exception {
		Material mat = TestMaterials.savePlastic(name, "PP", values, series);
		select(mat);
		return mat;
	}

	static double[][] densityPoints() {
		// Keeps temperature and pressure and turns specific volume into density as 1/v; for
		// example v = 1.25 cm³/g gives 0.8 g/cm³.
		return Arrays.stream(TestMaterials.pvtPoints()).map(p -> new double[] {p[0], p[1], 1 / p[2]}).toArray(double[][]::new);
	}

	/** Specific volume [cm³/g] of a semi-crystalline polymer after the two-domain Tait model, every step °C. */
	static double[][] taitPoints(double step) {
		// The Tait regression test expects B5 near the 160 given here.
		TaitFunction truth = new TaitFunction(1110, 0.6, 3000, 0.004, 1200, 0.9, 1800, 0.005, 160, 0.02, 40, 0.1, 0.001);
		List<double[]> points = new ArrayList<>();
		// Four pressures times (260 − 20)/step + 1 temperatures: step 5 gives 49 temperatures and
		// 196 points, and step 40 gives 7 temperatures and 28 points.
		for (double p : new double[] {0, 200, 400, 800}) {
			for (double t = 20; t <= 260; t += step) {
				points.add(new double[] {t, p, truth.specificVolumeAt(t, p)});
			}
		}
		return points.toArray(double[][]::new);
	}

	/** Enthalpy [J/g] with the melting enthalpy of 100 J/g released at 160 °C. */
	static double[][] enthalpyPoints() {
		List<double[]> points = new ArrayList<>();
		for (double t = 20; t <= 260; t += 10) {
			// The jump uses t > 160, so the point at 160 lies on the solid curve. At 170 the value
			// is 306 + 57.8 + 100 = 463.8.
			points.add(new double[] {t, 1.8 * t + 0.002 * t * t + (t > 160 ? 100 : 0)});
		}
		return points.toArray(double[][]::new);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	void rheologyRegressionIsSavedAndShiftedToATargetTemperature() throws Exception {
		// The reference temperature of 220 is where the viscosity generator's shift factor is 1.
		// The fit should therefore return its 2000 Pa s and exponent 0.7, within 200 and 0.02.
		Material mat = plastic("dgt-rheo", Map.of(Attrs.BEZUGSTEMP, 220.0),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()));
		runMenu(frame, "Regression", "Rheology");
		confirmInterval();
		saveMaterialDialog();

		Material saved = DataAccess.getMaterial(mat.id);
		assertEquals(2000, saved.getDoubleNonNull(Attrs.NULLVISKOSITAET), 200);
		assertEquals(0.7, saved.getDoubleNonNull(Attrs.STEIGUNG), 0.02);
		assertTrue(saved.isSet(Attrs.STANDARDTEMPERATUR));
		assertEquals(DiagramTypes.RHEOLOGIE, diagramType(frame));

		// Queued because the button opens the target temperature dialog. Entering 230 switches the
		// diagram to the variant with a target.
		PamTestSupport.later(toolButton(frame, "TempVerschiebFaktor")::doClick);
		fillAndOk(text("SetTargetTemperatur"), "230");
		assertEquals(DiagramTypes.RHEOLOGIEWITHTARGET, diagramType(frame));
	}

	@Test
	void sedlackRegressionShowsBetaAndItsDiagram() throws Exception {
		// The Carreau values are stored in advance, so this regression needs only the viscosity
		// and density series. Compare the case without viscosity data further below.
		plastic("dgt-sedlack", Map.of(Attrs.BEZUGSTEMP, 220.0, Attrs.NULLVISKOSITAET, 2000.0,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7),
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()),
				TestMaterials.series(MeasurementTypes.DICHTE, densityPoints()));
		runMenu(frame, "Regression", "SedlackMenuItem");
		double beta = Double.parseDouble(outputValueAndOk());
		assertTrue(beta > 0 && beta < 1, "beta " + beta);
		// A delta of 0 requires the frame's material to hold exactly the value shown.
		assertEquals(beta, edt(() -> frame.getMaterial().getDoubleNonNull(Attrs.BETA)), 0);
		assertEquals(DiagramTypes.PRESSURECONTROLLEDREHOLOGY, diagramType(frame));

		edt(() -> {
			// Clears the diagram first, so the next assertion proves the Graphic menu drew it
			// again.
			frame.clearGraphicMenuItem_actionPerformed(null);
		});
		runMenu(frame, "GraphicButton", "SedlackMenuItem");
		// With beta stored, the graphic shows exactly the same value, in Double.toString form.
		assertEquals(Double.toString(beta), outputValueAndOk());
		assertEquals(DiagramTypes.PRESSURECONTROLLEDREHOLOGY, diagramType(frame));
	}

	@Test
	void pressureDependenceRegressionShowsKappa() throws Exception {
		// Needs only the density series and no preset attributes.
		plastic("dgt-kappa", Map.of(), TestMaterials.series(MeasurementTypes.DICHTE, densityPoints()));
		runMenu(frame, "Regression", "pressureControlledDensity");
		double kappa = Double.parseDouble(outputValueAndOk());
		assertTrue(kappa > 0 && kappa < 1, "kappa " + kappa);
		assertEquals(kappa, edt(() -> frame.getMaterial().getDoubleNonNull(Attrs.KAPPA)), 0);
	}

	@Test
	void taitRegressionIsSavedAndDrawnAtAPressure() throws Exception {
		Material mat = TestMaterials.savePlastic("dgt-tait", "PP", Map.of(),
				TestMaterials.series(MeasurementTypes.SPEZVOLUMEN, taitPoints(5)));
		// savePlastic takes only double values, so the Tait calculation type is set afterwards and
		// saved a second time before the material is selected.
		mat.setEnum(Attrs.BERECHNUNGSART_DICHTE, BerechnungsartDichte.TAIT);
		DataAccess.updateMaterial(mat);
		select(mat);
		runMenu(frame, "Regression", "Density");
		confirmInterval();
		saveMaterialDialog();

		assertEquals(160, DataAccess.getMaterial(mat.id).getDoubleNonNull(Attrs.B5), 5);
		assertEquals(DiagramTypes.DENSIY, diagramType(frame));
		PamTestSupport.later(toolButton(frame, "DensityAtPressure")::doClick);
		// Density is asked for at 300, which switches the diagram to its at-pressure variant.
		fillAndOk(text("Density"), "300");
		assertEquals(DiagramTypes.DENSITY_AT_PRESSURE, diagramType(frame));
	}

	@Test
	void thermodynamicRegressionsAreSavedWithTheirDiagrams() throws Exception {
		// linearPairs(0.2, 0.001) and linearPairs(1.8, 0.004) start at 20 °C. The saved constants
		// are the lines at 0 °C: 0.2 − 0.001·20 = 0.18 and 1.8 − 0.004·20 = 1.72, with the slopes
		// unchanged.
		Material mat = plastic("dgt-thermo", Map.of(Attrs.KRISTALLITSCHMELZTEMPERATUR, 160.0),
				TestMaterials.series(MeasurementTypes.WAERMELEITFAEHIGKEIT, TestMaterials.linearPairs(0.2, 0.001)),
				TestMaterials.series(MeasurementTypes.WAERMEKAPAZITAET, TestMaterials.linearPairs(1.8, 0.004)),
				TestMaterials.series(MeasurementTypes.ENTHALPIE, enthalpyPoints()));
		runMenu(frame, "Regression", "HeatConductivityTT");
		confirmInterval();
		saveMaterialDialog();
		assertEquals(DiagramTypes.HEATCONDUCTIVITY, diagramType(frame));
		runMenu(frame, "Regression", "ThermalCapacityMenuItem");
		confirmInterval();
		saveMaterialDialog();
		assertEquals(DiagramTypes.SPECIFICTERMALCAPACITY, diagramType(frame));
		runMenu(frame, "Regression", "Enthalpy");
		// The enthalpy regression opens no interval dialog, so it goes straight to the save step.
		saveMaterialDialog();
		assertEquals(DiagramTypes.ENTALPHY, diagramType(frame));

		Material saved = DataAccess.getMaterial(mat.id);
		assertEquals(0.18, saved.getDoubleNonNull(Attrs.WAERMELEITFAEHIGKEIT), 1e-9);
		assertEquals(0.001, saved.getDoubleNonNull(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT), 1e-9);
		assertEquals(1.72, saved.getDoubleNonNull(Attrs.SPEZWAERMEKAPAZITAET), 1e-9);
		assertEquals(0.004, saved.getDoubleNonNull(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET), 1e-9);
		// The generator adds 100 J/g above 160 °C, so the fit must find most of that step.
		assertTrue(saved.getDoubleNonNull(Attrs.AUFSCHMELZENTHALPIE) > 50, "melting enthalpy");
	}

	@Test
	void allEnthalpyRegressionWritesEveryMaterialWithEnthalpyData() throws Exception {
		Map<DoubleAttributeKey<?>, Double> values = Map.of(Attrs.KRISTALLITSCHMELZTEMPERATUR, 160.0,
				Attrs.SPEZWAERMEKAPAZITAET, 1.8, Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, 0.004);
		Material a = TestMaterials.savePlastic("dgt-all-a", "PP", values, TestMaterials.series(MeasurementTypes.ENTHALPIE, enthalpyPoints()));
		Material b = TestMaterials.savePlastic("dgt-all-b", "PP", values, TestMaterials.series(MeasurementTypes.ENTHALPIE, enthalpyPoints()));
		// This material has no series, and the last assertion checks that the batch run leaves it
		// without a melting enthalpy.
		Material none = TestMaterials.savePlastic("dgt-all-none", "PP", values);
		runMenu(frame, "Regression", "AllEnthalpyRegressionMenuItem");
		// The first pane is answered and not checked. The second pane's text is the final report,
		// returned for the comparison below.
		PamTestSupport.answerOptionPane(0);
		String done = PamTestSupport.answerOptionPane(0);

		for (Material m : List.of(a, b)) {
			assertTrue(DataAccess.getMaterial(m.id).getDoubleNonNull(Attrs.AUFSCHMELZENTHALPIE) > 50);
		}
		// the point measured at the melting temperature counts as solid only
		assertEquals(133.7, DataAccess.getMaterial(a.id).getDoubleNonNull(Attrs.AUFSCHMELZENTHALPIE), 1e-9);
		// other tests of this class may have saved further materials with enthalpy data
		var all = DataAccess.listMaterials();
		// Counts listed materials that have a measurement of type 106 and a melting enthalpy. The
		// done message must show this count against the total number of materials.
		long updated = all.stream().map(e -> DataAccess.getMaterial(e.id()))
				.filter(m -> m.hasMeasurementOfType(106) && m.isSet(Attrs.AUFSCHMELZENTHALPIE)).count();
		assertEquals(tr().generateText("AllEnthalpy_Done", updated, all.size()), done);
		assertFalse(DataAccess.getMaterial(none.id).isSet(Attrs.AUFSCHMELZENTHALPIE));
	}

	// ------------------------------------------------------------------ rules and error paths

	/** Without a stored beta the Sedlack graphic starts the regression; without viscosity data it names the missing type. */
	@Test
	void sedlackGraphicWithoutBetaRegressesAndWithoutViscosityEndsInItsMessage() throws Exception {
		// The Carreau constants are present but beta is not, which is the case the Graphic entry
		// must handle by regressing first.
		Map<DoubleAttributeKey<?>, Double> carreau = Map.of(Attrs.BEZUGSTEMP, 220.0, Attrs.NULLVISKOSITAET, 2000.0,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7);
		plastic("dgt-sedlack-nobeta", carreau, TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints()),
				TestMaterials.series(MeasurementTypes.DICHTE, densityPoints()));
		runMenu(frame, "GraphicButton", "SedlackMenuItem");
		double beta = Double.parseDouble(outputValueAndOk());
		assertTrue(beta > 0 && beta < 1, "beta " + beta);

		// The second material has density data only, so the same regression ends in a message pane
		// whose text names the missing type.
		plastic("dgt-sedlack-noviscosity", carreau, TestMaterials.series(MeasurementTypes.DICHTE, densityPoints()));
		runMenu(frame, "Regression", "SedlackMenuItem");
		assertEquals(text("NoSuchType"), PamTestSupport.answerOptionPane(0));
	}

	/** The material dialog's Regression button on the density tab of a filler, which has no density calculation type. */
	@Test
	void theDialogsDensityRegressionOnAFillerDrawsItsDiagram() throws Exception {
		// saveFiller saves no series, so the density series is added to the saved filler
		// afterwards.
		Material talc = TestMaterials.saveFiller("dgt-talc", Map.of(Attrs.FESTSTOFFDICHTE, 2.7));
		TestMaterials.addSeries(talc, TestMaterials.series(MeasurementTypes.DICHTE, densityPoints()));
		select(talc);
		clickMenu(text("Material"), text("Edit"), text("Material"));
		MaterialDataDialog dialog = awaitNew(MaterialDataDialog.class);
		// Tab 2 is the density tab that the method's comment refers to.
		edt(() -> PamTestSupport.find(dialog.getContentPane(), JTabbedPane.class).setSelectedIndex(2));
		press(dialog, "Regression");
		assertEquals(DiagramTypes.DENSIY, diagramType(frame));
	}

	/** Too few points end in the regression's own message, for rheology, heat conductivity and Tait. */
	@Test
	void regressionsOnTooFewPointsEndInTheirMessage() throws Exception {
		// Keeps shear rates 1 to 1000, four per temperature and 12 points in all, which the
		// rheology regression rejects after the interval is confirmed.
		double[][] fourAtReference = Arrays.stream(TestMaterials.viscosityPoints()).filter(p -> p[1] < 10000).toArray(double[][]::new);
		plastic("dgt-few-rheo", Map.of(Attrs.BEZUGSTEMP, 220.0), TestMaterials.series(MeasurementTypes.VISKOSITAET, fourAtReference));
		runMenu(frame, "Regression", "Rheology");
		confirmInterval();
		assertEquals(text("NotEnoughMeasurementPoints"), PamTestSupport.answerOptionPane(0));

		plastic("dgt-few-heat", Map.of(Attrs.KRISTALLITSCHMELZTEMPERATUR, 160.0),
				TestMaterials.series(MeasurementTypes.WAERMELEITFAEHIGKEIT, TestMaterials.linearPairs(0.2, 0.001)));
		runMenu(frame, "Regression", "HeatConductivityTT");
		// Between 250 and 260 the pairs at 20, 60, …, 260 leave only the point at 260.
		fillAndOk(text("IntervalSelectionDialogTitle"), "250", "260");
		assertEquals(text("TermDynIntervalMeasurement"), PamTestSupport.answerOptionPane(0));

		// 28 points, the coarse grid. The call is direct, and the fixed seed 4 makes the random
		// part repeatable.
		Material tait = TestMaterials.savePlastic("dgt-few-tait", "PP", Map.of(), TestMaterials.series(MeasurementTypes.SPEZVOLUMEN, taitPoints(40)));
		tait.setEnum(Attrs.BERECHNUNGSART_DICHTE, BerechnungsartDichte.TAIT);
		RegressionException e = assertThrows(RegressionException.class,
				() -> TaitRegression.doTaitRegression(tait, new Random(4), TaitRegression.TaitConfig.defaultConfig(), true));
		// The expected text is generated from the same key with the arguments 0.0 and 8.
		assertEquals(tr().generateText("TaitRegression_TooFewPointsForFullTait", 0.0, 8), e.getMessage());
	}

	/** Every viscosity approach with every temperature shift reproduces temperature-shifted data. */
	@Test
	void rheologyApproachesFitShiftedData() throws Exception {
		// Builds a fresh unsaved material for every pair of viscosity approach and temperature
		// approach. The regression writes its constants into that material, and
		// MaterialRheology.fromMaterial reads them back.
		Measurement viscosity = TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints());
		for (Viskositaetsansatz visc : Viskositaetsansatz.values()) {
			for (Temperaturansatz temp : List.of(Temperaturansatz.TB_TS, Temperaturansatz.C1_C2, Temperaturansatz.ARRHENIUS)) {
				Material mat = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
				mat.setName("dgt-fit");
				mat.typeRef = new MaterialType("PP", 1, 0);
				mat.measurementRefs = new Measurement[] {viscosity};
				mat.setDouble(Attrs.BEZUGSTEMP, 220.0);
				mat.setEnum(Attrs.VISKOSITAETSANSATZ, visc);
				mat.setEnum(Attrs.TEMPERATURANSATZ, temp);
				RheologyRegression regression = new RheologyRegression(mat, viscosity);
				regression.setUnitTest(true);
				regression.process();
				MaterialRheology fit = MaterialRheology.fromMaterial(mat).orElseThrow();
				// log10 deviations: Carreau and Yasuda follow the Carreau-like data closely, the
				// polynomial less so, the power law only its shear-thinning part.
				double tolerance = switch (visc) {
					case POTENZ -> 0.3;
					case POLYNOM -> 0.1;
					default -> 0.03;
				};
				for (var point : viscosity.resTripelRefs) {
					double eta = fit.atTemperature(point.input1).applyAsDouble(point.input2);
					// The power law is checked only at shear rates of 100 and above.
					if (visc != Viskositaetsansatz.POTENZ || point.input2 >= 100) {
						assertEquals(0, Math.log10(eta / point.output), tolerance, visc + "/" + temp + " at " + point.input1 + ", " + point.input2);
					}
				}
			}
		}
	}

	/** Linear density and specific volume are fitted to the points at the reference pressure only. */
	@Test
	void linearDensityAndVolumeUseTheReferencePressure() throws Exception {
		List<double[]> volume = new ArrayList<>();
		List<double[]> density = new ArrayList<>();
		for (double t = 20; t <= 260; t += 40) {
			// Each temperature gets a point at 0 and one at 500 bar, with different lines. Only
			// the 500 bar lines, 1.1 + 0.0007 t and 0.9 − 0.0005 t, match the reference pressure.
			volume.addAll(List.of(new double[] {t, 0, 1.2 + 0.001 * t}, new double[] {t, 500, 1.1 + 0.0007 * t}));
			density.addAll(List.of(new double[] {t, 0, 0.8 - 0.0006 * t}, new double[] {t, 500, 0.9 - 0.0005 * t}));
		}
		Material mat = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
		mat.setDouble(Attrs.BEZUGSDRUCK, 500.0);
		mat.measurementRefs = new Measurement[] {TestMaterials.series(MeasurementTypes.SPEZVOLUMEN, volume.toArray(double[][]::new)),
				TestMaterials.series(MeasurementTypes.DICHTE, density.toArray(double[][]::new))};
		// Both calculation types run on the same material, and each writes its own attributes, all
		// four of which are checked below.
		for (BerechnungsartDichte type : List.of(BerechnungsartDichte.VOLUMEN, BerechnungsartDichte.DICHTE)) {
			mat.setEnum(Attrs.BERECHNUNGSART_DICHTE, type);
			DensityRegression regression = new DensityRegression(mat);
			regression.setUnitTest(true);
			regression.process();
		}
		assertEquals(1.1, mat.getDoubleNonNull(Attrs.SPEZVOLUMEN), 1e-9);
		assertEquals(0.0007, mat.getDoubleNonNull(Attrs.STEIGUNGSPEZVOLUMEN), 1e-9);
		assertEquals(0.9, mat.getDoubleNonNull(Attrs.DICHTE), 1e-9);
		assertEquals(0.0005, mat.getDoubleNonNull(Attrs.STEIGUNGDICHTE), 1e-9);

		// The data have no point at 100, so process throws with the RefPressureError text.
		mat.setDouble(Attrs.BEZUGSDRUCK, 100.0);
		DensityRegression nothingAtReference = new DensityRegression(mat);
		nothingAtReference.setUnitTest(true);
		assertEquals(text("RefPressureError"), assertThrows(RegressionException.class, nothingAtReference::process).getMessage());
	}
}
