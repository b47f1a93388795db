/*
 * Tests material import in three ways. A parameterised test checks that each sample file is
 * recognised as the expected format and read with the right values. Two tests run File > Import >
 * Material through the GUI and check what ends up in the database. A last test checks the error
 * messages for files that cannot be imported. Setup starts the frame on database "imt_material"
 * and writes hand-made Sigma, PaDiCad and REX files into one shared temp folder, plus JSON and
 * legacy files written by the program's own exporter. importThroughMenu clicks the menu item
 * later, fills the file selection dialog, then confirms each identity dialog and saves each
 * material data dialog until the menu action returns.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.velribex.pam.db.DataAccess;
import de.velribex.pam.export.JsonInternalFormat;
import de.velribex.pam.export.LegacyInternalFormat;
import de.velribex.pam.importing.PaDiCadFormat;
import de.velribex.pam.importing.RexPsiClassicFormat;
import de.velribex.pam.importing.SigmaFormat;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.ImportFormat;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Molekuelstruktur;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** File > Import > Material: the formats, the dialogs and the database. */
class ImportMaterialTest {

	/**
	 * The folder is static, so it is shared by all tests in the class: the files written in setup
	 * are read by the parameterised test and the menu tests.
	 */
	@TempDir
	static Path dir;
	/**
	 * The frame is started once in setup and disposed after all tests; importThroughMenu reaches
	 * the import menu through it.
	 */
	private static PAMFrame frame;


	/**
	 * The German locale reads decimal commas, and the attribute set comes from the open database.
	 */
	private static TextFileFormat.DeserializationParams params() {
		return new TextFileFormat.DeserializationParams(Locale.GERMANY, DataAccess.getMaterialAttributes());
	}

	/**
	 * Lines are joined with newlines and a final newline is added; the path returned is the one
	 * that was written.
	 */
	private static Path write(String name, String... lines) throws Exception {
		return Files.writeString(dir.resolve(name), String.join("\n", lines) + "\n");
	}

	/** A plastic as the program's own exports write it. */
	private static Material plastic(String name) {
		Material mat = new Material(Kind.PLASTIC, DataAccess.getMaterialAttributes());
		mat.setName(name);
		mat.setString(Attrs.PRODUCER, "Acme");
		mat.setString(Attrs.EDITOR, "tester");
		mat.setDateTime(Attrs.DATE_CREATED, LocalDateTime.of(2020, 2, 1, 0, 0));
		mat.setDateTime(Attrs.DATE_CHANGED, LocalDateTime.of(2020, 2, 1, 0, 0));
		mat.setDouble(Attrs.DICHTE, 0.91);
		mat.setDouble(Attrs.BETA, 0.02);
		mat.typeRef = new MaterialType("imtPE", Kind.PLASTIC.getValue(), Molekuelstruktur.TEILKRISTALLIN.getValue());
		mat.measurementRefs = new Measurement[0];
		return mat;
	}

	/**
	 * Each argument is a file name, the format singleton that detection must return (compared by
	 * identity), and a check on the parsed material.
	 */
	static Stream<Arguments> formats() {
		return Stream.of(
				Arguments.of("sigma.mat", SigmaFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.PLASTIC, m.kind());
					assertEquals("imtPP", m.typeName());
					// This value is read from NULLVISKOSITAET_CARR=1000 in the RHEOLOGISCHE_DATEN
					// section of sigma.mat.
					assertEquals(1000.0, m.attributes().get(Attrs.NULLVISKOSITAET).get());
				}),
				Arguments.of("blend.mis", SigmaFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.PLASTIC_PLASTIC, m.kind());
					// the mixture's own values sit in the section [MISCHUNG/RHEOLOGISCHE_DATEN]
					assertEquals(500.0, m.attributes().get(Attrs.NULLVISKOSITAET).get());
					// The file gives KONZENTRATION_A=30, and the test expects B's share as 100 -
					// 30 = 70.
					assertEquals(70.0, m.attributes().get(Attrs.WEIGHT_PROP_B).get());
					assertEquals("PE", m.matB().get().typeName());
				}),
				Arguments.of("filled.mis", SigmaFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					// In filled.mis the [Filler] section with BEZEICHNUNG=Talk becomes component
					// B, a filler whose type name and own name are both Talk.
					assertEquals(Kind.PLASTIC_FILLER, m.kind());
					assertEquals(Kind.FILLER, m.matB().get().kind());
					assertEquals("Talk", m.matB().get().typeName());
					assertEquals("Talk", m.matB().get().attributes().get(Attrs.NAME).get());
				}),
				Arguments.of("padicad.mat", PaDiCadFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals("imt-pad", m.typeName());
					// the file has no molecular structure: the type gets the material's default
					assertEquals(Molekuelstruktur.AMORPH.getValue(), m.makeMaterialType().structure);
					// This comes from A=100 in the [Daten] section.
					assertEquals(100.0, m.attributes().get(Attrs.NULLVISKOSITAET).get());
				}),
				Arguments.of("rex.mat", RexPsiClassicFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.PLASTIC, m.kind());
					assertEquals(1200.0, m.attributes().get(Attrs.NULLVISKOSITAET).get());
				}),
				Arguments.of("blank.mat", RexPsiClassicFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					// blank.mat differs from rex.mat by an empty producer line and a trailing
					// blank line. The viscosity must still be read from it.
					assertEquals(1200.0, m.attributes().get(Attrs.NULLVISKOSITAET).get());
				}),
				Arguments.of("talc.fuell", RexPsiClassicFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.FILLER, m.kind());
					assertEquals(2.7, m.attributes().get(Attrs.FESTSTOFFDICHTE).get());
				}),
				Arguments.of("mix.mix", RexPsiClassicFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.PLASTIC_FILLER, m.kind());
					// The mix file names its components rex and talc, and the values checked here
					// come from rex.mat and talc.fuell in the same folder, which shows the
					// components are read from those files.
					assertEquals(DeserializedMaterial.ComponentState.COMPLETE, m.matAState());
					assertEquals("imt-rex", m.matA().get().attributes().get(Attrs.NAME).get());
					assertEquals(2.7, m.matB().get().attributes().get(Attrs.FESTSTOFFDICHTE).get());
					// Anteil A is 40, so B's share is expected as 100 - 40 = 60.
					assertEquals(60.0, m.attributes().get(Attrs.WEIGHT_PROP_B).get());
				}),
				Arguments.of("exported.json", JsonInternalFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals("imtPE", m.typeName());
					assertEquals(0.91, m.attributes().get(Attrs.DICHTE).get());
				}),
				Arguments.of("legacy.mat", LegacyInternalFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals("imtPE", m.typeName());
					assertEquals(0.91, m.attributes().get(Attrs.DICHTE).get());
					assertEquals(0.02, m.attributes().get(Attrs.BETA).get());
				}),
				Arguments.of("legacyblend.mat", LegacyInternalFormat.INSTANCE, (Consumer<DeserializedMaterial>) m -> {
					assertEquals(Kind.PLASTIC_PLASTIC, m.kind());
					// Component B keeps its name in the legacy file, even though its type has no
					// name.
					assertEquals("imt-lblend-b", m.matB().get().attributes().get(Attrs.NAME).get());
				}));
	}

	@BeforeAll
	static void databaseAndFiles() throws Exception {
		// The frame opens the database named here, which setup and all the tests in this class
		// share.
		frame = PamTestSupport.startPamFrame("imt_material");
		write("sigma.mat", "[SigmaFileInfo]", "FileVersion=SIGMA 7.1", "FileType=Polymer",
				"[MATERIALDATEN]", "NAME=imt-sigma", "TYP=imtPP", "BEARBEITER=tester",
				"[RHEOLOGISCHE_DATEN]", "NULLVISKOSITAET_CARR=1000");
		write("blend.mis", "[SigmaFileInfo]", "FileVersion=10.0", "FileType=PolymerBlend",
				"[Material_A/MATERIALDATEN]", "NAME=imt-a", "TYP=PP",
				"[Material_B/MATERIALDATEN]", "NAME=imt-b", "TYP=PE",
				"[MISCHUNGSDATEN]", "NAME=imt-blend",
				"[MISCHBERECHNUNGSDATEN]", "KONZENTRATION_A=30",
				"[MISCHUNG/RHEOLOGISCHE_DATEN]", "NULLVISKOSITAET_CARR=500");
		write("filled.mis", "[SigmaFileInfo]", "FileVersion=10.0", "FileType=FilledPolymer",
				"[Material_A/MATERIALDATEN]", "NAME=imt-a", "TYP=PP",
				"[Filler]", "BEZEICHNUNG=Talk", "FESTSTOFFDICHTE=2.7",
				"[MISCHUNGSDATEN]", "NAME=imt-filled");
		write("padicad.mat", "[Allgemein]", "Name=imt-pad", "Version=1", "eta_t=0", "[Daten]", "A=100");
		write("rex.mat", "*** REX", "***", "Materialname: imt-rex", "Materialtyp: imtPP", "Hersteller: Acme",
				"Materialbearbeiter: tester", "===", "Rheologische Materialdaten", "---", "Nullviskositaet: 1200 [Pas]");
		write("blank.mat", "*** REX", "***", "Materialname: imt-blank", "Materialtyp: imtPP", "",
				"Materialbearbeiter: tester", "===", "Rheologische Materialdaten", "---", "Nullviskositaet: 1200 [Pas]", "");
		write("talc.fuell", "*** REX", "***", "Materialname: imt-talc", "Materialtyp: FILL", "Hersteller: Acme",
				"Materialbearbeiter: tester", "===", "Thermodynamische Daten ( Dichten )", "---", "Feststoffdichte: 2.7 [g/cm3]");
		write("mix.mix", "*** REX", "***", "Material A: rex", "Material B: talc", "Name: imt-mix",
				"Mischung oder Fuellung: Fuellung", "Anteil A: 40", "Bearbeiter: tester");
		// These two files are written by the program's exporter, so their checks test export and
		// import together.
		PamTestSupport.exporter().exportMaterialToInternalJson(plastic("imt-json"), dir.resolve("exported.json"));
		PamTestSupport.exporter().exportMaterialToInternalLegacy(plastic("imt-legacy"), dir.resolve("legacy.mat"));
		Mixture blend = new Mixture(Kind.PLASTIC_PLASTIC, DataAccess.getMaterialAttributes());
		blend.setName("imt-lblend");
		blend.setDateTime(Attrs.DATE_CREATED, LocalDateTime.of(2020, 2, 1, 0, 0));
		blend.setDateTime(Attrs.DATE_CHANGED, LocalDateTime.of(2020, 2, 1, 0, 0));
		// The mixture's type has no name and -1 as structure, just as the component type does
		// below.
		blend.typeRef = new MaterialType(null, Kind.PLASTIC_PLASTIC.getValue(), -1);
		blend.matARef = plastic("imt-lblend-a");
		blend.matBRef = plastic("imt-lblend-b");
		blend.matBRef.typeRef = new MaterialType(null, Kind.PLASTIC.getValue(), -1); // a component without a type name
		blend.measurementRefs = new Measurement[0];
		PamTestSupport.exporter().exportMaterialToInternalLegacy(blend, dir.resolve("legacyblend.mat"));
	}

	@AfterAll
	static void closeFrame() throws Exception {
		// The frame is disposed on the event thread, as Swing requires.
		PamTestSupport.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	private static String tr(String key) {
		return PamTestSupport.translation().getText(key);
	}

	/**
	 * File > Import > Material as a user runs it: enters the file in the file dialog, confirms the
	 * identity dialog and saves each material dialog with Yes, until the menu action returns.
	 */
	private static void importThroughMenu(Path file) throws Exception {
		// The flag is set in finally, so a click that throws also ends the wait loop instead of
		// running into the timeout.
		AtomicBoolean done = new AtomicBoolean();
		// Windows of earlier tests are never taken for this import's dialogs.
		Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		// Every window that exists now is marked as seen, which includes the frame itself.
		seen.addAll(PamTestSupport.onEdt(() -> Arrays.asList(Window.getWindows())));
		// The Material item is found by its translated text among the import menu's items; get
		// throws if none matches.
		JMenuItem item = PamTestSupport.onEdt(() -> PamTestSupport.all(frame.getImportMenuItem().getPopupMenu(), JMenuItem.class)
				.stream().filter(i -> i.getText().equals(tr("Material"))).findFirst().get());
		// The menu action opens modal dialogs one after another, so it runs later on the event
		// thread while this thread answers them.
		PamTestSupport.later(() -> {
			try {
				item.doClick();
			} finally {
				done.set(true);
			}
		});
		// Only a file selection dialog that is not in the seen set is accepted.
		var select = PamTestSupport.awaitWindow(ImportMaterialFileSelectionDialog.class, d -> !seen.contains(d));
		PamTestSupport.onEdt(() -> {
			PamTestSupport.find(select.getContentPane(), JTextField.class).setText(file.toString());
			PamTestSupport.button(select.getContentPane(), tr("ImportMaterialFileSelectionDialog_OkButton")).doClick();
			return null;
		});
		// The loop ends when the menu action returns or after 30 s. Each pass handles at most one
		// new identity or material data dialog.
		long end = System.currentTimeMillis() + 30_000;
		while (!done.get() && System.currentTimeMillis() < end) {
			Window next = PamTestSupport.onEdt(() -> Arrays.stream(Window.getWindows())
					.filter(w -> w.isShowing() && !seen.contains(w)
							&& (w instanceof IdentityResolutionDialog || w instanceof MaterialDataDialog))
					.findFirst().orElse(null));
			if (next == null) {
				Thread.sleep(100);
				continue;
			}
			// The dialog is marked as seen before its button is clicked, so a dialog still closing
			// is not clicked a second time.
			seen.add(next);
			// An identity dialog is confirmed with OK, and a material data dialog with Save.
			String ok = next instanceof IdentityResolutionDialog ? tr("OkButton") : tr("Save");
			AbstractButton button = PamTestSupport.onEdt(() -> PamTestSupport.button((Container) next, ok));
			// The click runs later because it may open further modal dialogs.
			PamTestSupport.later(button::doClick);
			if (next instanceof MaterialDataDialog) {
				// Saving a material data dialog opens an option pane, which is answered with its
				// first option.
				PamTestSupport.answerOptionPane(0);
			}
		}
		// On timeout every window in the seen set is disposed, not only this import's dialogs, and
		// the assertion below then fails.
		if (!done.get()) {
			PamTestSupport.onEdt(() -> {
				seen.forEach(Window::dispose);
				return null;
			});
		}
		assertTrue(done.get(), "the import did not end");
	}

	@Test
	void importMenuSavesMaterialsAndTypes() throws Exception {
		// Importing mix.mix also brings in its component files, so both the mixture and the REX
		// plastic are looked up by name afterwards.
		importThroughMenu(dir.resolve("mix.mix"));
		Material mix = DataAccess.getMaterial("imt-mix");
		assertEquals(Kind.PLASTIC_FILLER, mix.kind());
		assertEquals(60.0, mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B));
		Material rex = DataAccess.getMaterial("imt-rex");
		assertEquals("imtPP", rex.typeRef.name);
		// This is the 1200 Pas from rex.mat.
		assertEquals(1200.0, rex.getDoubleOrElseNaN(Attrs.NULLVISKOSITAET));
		// the file names no molecular structure: the new type is stored as amorphous
		assertEquals(Molekuelstruktur.AMORPH.getValue(), DataAccess.getMaterialType("imtPP").get().structure);
		// The mixture's component A must point at the stored REX material by id.
		assertEquals(rex.id, ((Mixture) mix).matARef.id);
	}

	@Test
	void mixtureFileWithItsOwnSeriesIsSavedWithThem() throws Exception {
		// A filled mixture with its own viscosity series is exported to JSON and then imported
		// through the menu, to check that the series survives both steps.
		Material talc = new Material(Kind.FILLER, DataAccess.getMaterialAttributes());
		talc.setName("imt-jtalc");
		talc.setString(Attrs.EDITOR, "tester");
		talc.setDateTime(Attrs.DATE_CREATED, LocalDateTime.of(2020, 2, 1, 0, 0));
		talc.typeRef = new MaterialType("imtTalc", Kind.FILLER.getValue(), Molekuelstruktur.AMORPH.getValue());
		talc.measurementRefs = new Measurement[0];
		Mixture mix = new Mixture(Kind.PLASTIC_FILLER, DataAccess.getMaterialAttributes());
		mix.setName("imt-jmix");
		mix.setString(Attrs.EDITOR, "tester");
		mix.setDateTime(Attrs.DATE_CREATED, LocalDateTime.of(2020, 2, 1, 0, 0));
		mix.typeRef = new MaterialType(null, Kind.PLASTIC_FILLER.getValue(), -1);
		mix.matARef = plastic("imt-jmix-a");
		mix.matBRef = talc;
		// The series is built from TestMaterials.viscosityPoints, and the stored measurement is
		// expected to hold 15 triples.
		mix.measurementRefs = new Measurement[] {TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints())};
		Path file = dir.resolve("mixture.json");
		PamTestSupport.exporter().exportMaterialToInternalJson(mix, file);

		importThroughMenu(file);
		Material stored = DataAccess.getMaterial("imt-jmix");
		assertEquals(Kind.PLASTIC_FILLER, stored.kind());
		assertEquals(15, stored.getMeasurementOfType(101).resTripelRefs.length);
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("formats")
	void eachFormatIsRecognisedAndRead(String file, ImportFormat format, Consumer<DeserializedMaterial> check) throws Exception {
		// Detection alone must pick the expected singleton before the file is parsed and checked.
		ImportFormat guessed = ImportFormat.guessImportFormat(dir.resolve(file));
		assertSame(format, guessed);
		check.accept(guessed.importFiles(dir.resolve(file), params()));
	}

	@Test
	void filesThatCannotBeImportedGiveTheCodesMessages() throws Exception {
		// A single word matches no known format, so reading it throws the unsupported-variant
		// exception.
		Path junk = write("junk.mat", "hello");
		var unknown = assertThrows(ConfiguredImportFormat.UnsupportedFileVariantException.class,
				() -> ImportFormat.guessImportFormat(junk).importFiles(junk, params()));
		// The message contains the file's full path, as built from the Path here.
		assertEquals(junk + " is in no known material file format.", unknown.getMessage());
		// This file names "nowhere" as component B, and no such file exists in the folder.
		Path lost = write("lost.mix", "*** REX", "***", "Material A: rex", "Material B: nowhere", "Name: imt-lost",
				"Mischung oder Fuellung: Fuellung", "Anteil A: 40");
		var missing = assertThrows(ConfiguredImportFormat.InvalidInputFileException.class,
				() -> ImportFormat.guessImportFormat(lost).importFiles(lost, params()));
		assertEquals("A component file of the mixture " + lost + " was not found.", missing.getMessage());
	}
}
