/*
 * Exports saved plastics, fillers and mixtures through the export dialog of ExportTestSupport and
 * checks each file by reading it back. JSON, SIGMA and classic REX/PSI files go through
 * importBack, REX/PSI NG through IniParser, HTML is read as text and PDF through PdfReader and
 * PdfTextExtractor. The plastic pp, with VALUES, a viscosity series and a two line comment, is
 * saved once and shared, and all files go into one temporary folder named material. Refused
 * exports are checked by their message from answer and by the missing file.
 */
package de.velribex.pam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.velribex.pam.export.Exporter.ExportFormat;
import de.velribex.pam.importing.IniParser;
import de.velribex.pam.io.importing.ParsedFile;
import de.velribex.pam.io.importing.ParsedFile.ParsePath;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BuiltInMeasurementType.MeasurementTypes;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File > Export of a material: every format read back, mixtures, refusals and errors. */
class ExportMaterialTest extends ExportTestSupport {

	/**
	 * Used both to save pp and as the expected read-back values, compared within 1e-9 by
	 * assertValues.
	 */
	private static final Map<DoubleAttributeKey<?>, Double> VALUES = Map.of(Attrs.DICHTE, 0.91,
			Attrs.NULLVISKOSITAET, 2000.0, Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, 0.05, Attrs.STEIGUNG, 0.7,
			Attrs.BEZUGSTEMP, 220.0, Attrs.STANDARDTEMPERATUR, 120.0, Attrs.SPEZWAERMEKAPAZITAET, 2.1,
			Attrs.GRANULATDURCHMESSER, 3.5, Attrs.VISKOSITAETSZAHL, 1.25);
	/** A first line longer than the 65 characters of a REX/PSI line, then a second one. */
	private static final String COMMENT = "Granulat aus der Charge 4711, getrocknet bei 80 Grad ueber vier Stunden"
			+ " vor der Messung\nzweite Zeile";

	private static Material pp;
	private static Path dir;

	@BeforeAll
	static void start() throws Exception {
		start("ext_export");
		// pp is saved with VALUES and the viscosity series, and then COMMENT is set on it through
		// update.
		pp = update(TestMaterials.savePlastic("PP export", "PP", VALUES,
				TestMaterials.series(MeasurementTypes.VISKOSITAET, TestMaterials.viscosityPoints())),
				m -> m.setString(Attrs.COMMENT, COMMENT));
		// REX/PSI wants its files in a folder named "material".
		dir = Files.createDirectories(Files.createTempDirectory("ext-export").resolve("material"));
	}

	@Test
	void plasticIsWrittenInEveryFormatAndReadsBack() throws Exception {
		select(pp);
		// Each format is written to the path from file, which is built from the format name and
		// its plastic extension.
		for (ExportFormat f : List.of(ExportFormat.JSON, ExportFormat.REXPSI_NG, ExportFormat.SIGMA_MAT,
				ExportFormat.REXPSI_CLASSIC_PLASTIC, ExportFormat.WENDELVERTEILER, ExportFormat.HTML_PLASTIC,
				ExportFormat.PDF_MATERIAL)) {
			exportThroughDialog(f, file(f));
		}
		Material json = importBack(file(ExportFormat.JSON));
		assertValues(json, VALUES.keySet());
		// The JSON file keeps all 15 points of the viscosity series.
		assertEquals(15, json.measurementRefs[0].resTripelRefs.length);

		ParsedFile ng = new IniParser(StandardCharsets.UTF_8).parseFile(file(ExportFormat.REXPSI_NG));
		assertEquals(Optional.of("PP export"), ng.get(ParsePath.of("Material", "Name")));
		// NG writes the density 0.91 as 910.0, a factor of 1000, while the value 2000.0 for a is
		// written as it is.
		assertEquals(Optional.of("910.0"), ng.get(ParsePath.of("Material", "Dichte", "rho_0")));
		assertEquals(Optional.of("2000.0"), ng.get(ParsePath.of("Material", "Rheologie", "a")));

		// Wendelverteiler and SIGMA are checked only for these seven values; SIGMA's granulate
		// diameter is checked separately below.
		List<DoubleAttributeKey<?>> carreau = List.of(Attrs.DICHTE, Attrs.NULLVISKOSITAET,
				Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, Attrs.STEIGUNG, Attrs.BEZUGSTEMP, Attrs.STANDARDTEMPERATUR,
				Attrs.SPEZWAERMEKAPAZITAET);
		assertValues(importBack(file(ExportFormat.WENDELVERTEILER)), carreau);
		Material sigma = importBack(file(ExportFormat.SIGMA_MAT));
		assertValues(sigma, carreau);
		assertEquals(3.5, sigma.getDoubleOrElseNaN(Attrs.GRANULATDURCHMESSER), 1e-9);
		Material rex = importBack(file(ExportFormat.REXPSI_CLASSIC_PLASTIC));
		assertValues(rex, VALUES.keySet());
		// The long line is broken after 65 characters, none lost.
		assertEquals(COMMENT.substring(0, 65) + "\n" + COMMENT.substring(65), rex.getString(Attrs.COMMENT));

		String html = Files.readString(file(ExportFormat.HTML_PLASTIC));
		// The HTML page shows the name and the value 2000 in table cells and contains no
		// "#MatAttr" text.
		assertTrue(html.contains("<td>PP export</td>") && html.contains("<td>2000</td>") && !html.contains("#MatAttr"), html);
		// The HTML export places Pamlogo.gif beside the file.
		assertTrue(Files.isRegularFile(dir.resolve("Pamlogo.gif")));

		String pdf = pdfText(file(ExportFormat.PDF_MATERIAL));
		assertTrue(pdf.contains("PP export") && pdf.contains("Carreau") && pdf.contains("2000.0"), pdf);
		// 4134.18531 is the viscosity of the first point of the series, so the measurement table
		// is printed.
		assertTrue(pdf.contains(text("HeadlineRheologicMeasurements")) && pdf.contains("4134.18531"), pdf);
		// The rheology page holds the diagram drawn by the main window, beside the title picture.
		assertDiagramOnPage(file(ExportFormat.PDF_MATERIAL), "HeadlineRheologicMeasurements");
	}

	/** The page with this headline holds a diagram beside the title picture of the first page. */
	private static void assertDiagramOnPage(Path file, String headlineKey) throws Exception {
		PdfReader reader = new PdfReader(file.toString());
		// Pages are counted from 1 with no upper bound, so the headline has to be present in the
		// file.
		int page = 1;
		while (!new PdfTextExtractor(reader).getTextFromPage(page).contains(text(headlineKey))) {
			page++;
		}
		// The headline page has one image more than the first page, that is the title picture plus
		// the diagram.
		assertEquals(images(reader, 1) + 1, images(reader, page));
		reader.close();
	}

	private static int images(PdfReader reader, int page) {
		// Counts the XObjects of the page resources whose Subtype is Image; a page without an
		// XObject dictionary counts 0.
		PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		return xObjects == null ? 0 : (int) xObjects.getKeys().stream()
				.filter(k -> PdfName.IMAGE.equals(((PdfDictionary) PdfReader.getPdfObject(xObjects.get(k))).get(PdfName.SUBTYPE))).count();
	}

	@Test
	void mixtureExportsWriteTheComponentFilesAndTheComponentsReadBack() throws Exception {
		Material talc = TestMaterials.saveFiller("Talc export", Map.of(Attrs.PRIMPARTIKELDURCHMESSER, 2.5, Attrs.FESTSTOFFDICHTE, 2.7,
				Attrs.ZUGFESTIGKEIT, 40.0));
		Mixture mix = TestMaterials.saveMixture("PP-Talc export", Kind.PLASTIC_FILLER, pp, talc,
				Map.of(Attrs.AKTIVIERUNGSENERGIE, 42000.0, Attrs.TEMPERATUR1, 210.0));
		select(mix);
		Path rexFile = dir.resolve("mix.mix");
		// The classic mixture export writes the component files, name plus _RexPsi.mat or
		// _RexPsi.fuell, beside the mix file.
		exportThroughDialog(ExportFormat.REXPSI_CLASSIC_PLASTIC_FILLER, rexFile);
		assertTrue(Files.isRegularFile(dir.resolve("PP export_RexPsi.mat")));
		assertTrue(Files.isRegularFile(dir.resolve("Talc export_RexPsi.fuell")));
		Mixture rex = (Mixture) importBack(rexFile);
		// The mixture reads back with WEIGHT_PROP_A 30, a value this test does not set, and both
		// components come back with their values.
		assertEquals(30, rex.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A), 1e-9);
		assertEquals(1.25, rex.matARef.getDoubleOrElseNaN(Attrs.VISKOSITAETSZAHL), 1e-9);
		assertEquals(2.5, rex.matBRef.getDoubleOrElseNaN(Attrs.PRIMPARTIKELDURCHMESSER), 1e-9);

		Path sigmaFile = dir.resolve("mix.mis");
		exportThroughDialog(ExportFormat.SIGMA_6_PF, sigmaFile);
		Mixture sigma = (Mixture) importBack(sigmaFile);
		assertEquals(3.5, sigma.matARef.getDoubleOrElseNaN(Attrs.GRANULATDURCHMESSER), 1e-9);
		assertEquals(2.5, sigma.matBRef.getDoubleOrElseNaN(Attrs.PRIMPARTIKELDURCHMESSER), 1e-9);
		// The component keeps its own date, not the mixture's.
		assertEquals(LocalDate.now(), sigma.matARef.getDateTime(Attrs.DATE_CREATED).toLocalDate());

		Path pdfFile = dir.resolve("mix.pdf");
		exportThroughDialog(ExportFormat.PDF_MATERIAL, pdfFile);
		String pdf = pdfText(pdfFile);
		// The PDF must list the mixture attributes and the filler's tensile strength label,
		// compared case-insensitively.
		for (String label : List.of("AttributeLabel_aktivierungsenergie", "AttributeLabel_temperatur1", "zugfestigkeit")) {
			assertTrue(pdf.toLowerCase().contains(text(label).toLowerCase()), label + " in " + pdf);
		}
	}

	@Test
	void fillerIsWrittenAsRexPsiNgWithItsParticleDiameter() throws Exception {
		select(TestMaterials.saveFiller("Talc ng", Map.of(Attrs.PRIMPARTIKELDURCHMESSER, 2.5)));
		Path file = dir.resolve("talc.xfuell");
		exportThroughDialog(ExportFormat.REXPSI_NG, file);
		ParsedFile ng = new IniParser(StandardCharsets.UTF_8).parseFile(file);
		// The particle diameter 2.5 is written as 2.5E-6, a factor of 1e-6.
		assertEquals(Optional.of("2.5E-6"), ng.get(ParsePath.of("Fuellstoff", "Materialdaten", "dg")));
	}

	@Test
	void mixtureIsWrittenAsRexPsiNgWithItsComponents() throws Exception {
		Material talc = TestMaterials.saveFiller("Talc ng mix", Map.of(Attrs.PRIMPARTIKELDURCHMESSER, 2.5));
		select(TestMaterials.saveMixture("PP-Talc ng", Kind.PLASTIC_FILLER, pp, talc, Map.of()));
		Path file = dir.resolve("mix.xmix");
		exportThroughDialog(ExportFormat.REXPSI_NG, file);
		ParsedFile ng = new IniParser(StandardCharsets.UTF_8).parseFile(file);
		ParsePath components = ParsePath.of("Mischung", "Komponenten");
		// The components section names the type of component B and holds the name of each
		// component in its own subsection.
		assertEquals(Optional.of("Fuellstoff"), ng.get(components.resolve("TypKomponenteB")));
		assertEquals(Optional.of("PP export"), ng.get(components.resolve("PolymerA", "Name")));
		assertEquals(Optional.of("Talc ng mix"), ng.get(components.resolve("Fuellstoff", "Name")));
	}

	@Test
	void mixturePdfDrawsTheSeriesOfItsComponent() throws Exception {
		Material pe = TestMaterials.savePlastic("PE pdf", "PE", Map.of(Attrs.SPEZWAERMEKAPAZITAET, 1.8,
				Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, 0.01), TestMaterials.series(MeasurementTypes.WAERMEKAPAZITAET,
				TestMaterials.linearPairs(1.8, 0.01)));
		Material talc = TestMaterials.saveFiller("Talc pdf", Map.of(Attrs.FESTSTOFFDICHTE, 2.7));
		select(TestMaterials.saveMixture("PE-Talc pdf", Kind.PLASTIC_FILLER, pe, talc, Map.of()));
		Path file = dir.resolve("pe-talc.pdf");
		exportThroughDialog(ExportFormat.PDF_MATERIAL, file);
		String pdf = pdfText(file);
		assertTrue(pdf.contains("Material: PE pdf") && pdf.contains(text("Filler") + ": Talc pdf"), pdf);
		// The heat capacity diagram is drawn from the series of the plastic component, since the
		// mixture itself has no series.
		assertDiagramOnPage(file, "ThermalCapacityTT");
	}

	/** A series one row longer than the first value table prints its last row in a second table. */
	@Test
	void pdfPrintsTheLastRowOfASeries() throws Exception {
		// 25 rows run from 20 to 260 degrees with values 1.5001 to 1.5025; row 24 gives 1.5025,
		// the row that must reach the second table.
		double[][] rows = new double[25][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new double[] {20 + 10 * i, 1.5001 + 0.0001 * i};
		}
		select(TestMaterials.savePlastic("PP rows", "PP", Map.of(Attrs.SPEZWAERMEKAPAZITAET, 1.5,
				Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, 0.00001), TestMaterials.series(MeasurementTypes.WAERMEKAPAZITAET, rows)));
		Path file = dir.resolve("rows.pdf");
		exportThroughDialog(ExportFormat.PDF_MATERIAL, file);
		String pdf = pdfText(file);
		assertTrue(pdf.contains("1.5024") && pdf.contains("1.5025"), pdf);
	}

	@Test
	void rexExportOfAnUnfitRheologyEndsInItsMessage() throws Exception {
		Material polynom = update(TestMaterials.savePlastic("PP polynom", "PP", Map.of()),
				m -> m.setEnum(Attrs.VISKOSITAETSANSATZ, Viskositaetsansatz.POLYNOM));
		Material isotherm = update(TestMaterials.savePlastic("PP isotherm", "PP", VALUES),
				m -> m.setEnum(Attrs.TEMPERATURANSATZ, Temperaturansatz.ISOTHERM));
		Material noSlope = update(TestMaterials.savePlastic("PP no slope", "PP", VALUES),
				m -> m.reset(Attrs.STEIGUNG));
		// Three unfit plastics, each mapped to the message key that the classic REX/PSI export
		// must show: a polynom fit, an isotherm temperature fit and a missing slope.
		Map<Material, String> cases = Map.of(polynom, "ExportWrongRegression", isotherm, "ExportWrongTempDependency",
				noSlope, "ExportMissingRegressionResults");
		for (var c : cases.entrySet()) {
			select(c.getKey());
			Path file = dir.resolve(c.getKey().getName() + ".mat");
			// startExport does not wait for a file; answer reads the message that ends the export.
			startExport(openExportDialog(), ExportFormat.REXPSI_CLASSIC_PLASTIC, file);
			assertEquals(text(c.getValue()), answer());
			assertFalse(Files.exists(file));
		}
	}

	@Test
	void exportIntoAFolderThatCannotBeWrittenEndsInTheMessage() throws Exception {
		select(pp);
		// A plain file is used as the parent folder, so the target path cannot be created.
		Path notAFolder = Files.writeString(dir.resolve("plain.txt"), "x");
		startExport(openExportDialog(), ExportFormat.JSON, notAFolder.resolve("pp.json"));
		assertEquals(text("NoWriteAuthority"), answer());
	}

	@Test
	void proposedFileNameLiesInTheLastExportFolder() throws Exception {
		select(pp);
		// A finished export remembers its folder, and the next dialog proposes the material name
		// plus _sigma.mat in that folder.
		exportThroughDialog(ExportFormat.JSON, dir.resolve("any.json"));
		ExportMaterialDialog dialog = openExportDialog();
		selectFormat(dialog, ExportFormat.SIGMA_MAT);
		assertEquals(dir.resolve("PP export_sigma.mat").toString(), edt(() -> fileNameField(dialog).getText()));
	}

	private static Path file(ExportFormat f) {
		// For example JSON gives the file "JSON." followed by the plastic extension of that
		// format.
		return dir.resolve(f.name() + "." + f.fileExtension(Kind.PLASTIC));
	}

	private static void assertValues(Material m, Iterable<DoubleAttributeKey<?>> keys) {
		assertEquals("PP export", m.getName());
		for (DoubleAttributeKey<?> k : keys) {
			// The key name is added to the message, so a failure shows which value differs.
			assertEquals(VALUES.get(k), m.getDoubleOrElseNaN(k), 1e-9, k.name());
		}
	}

	static String pdfText(Path file) throws Exception {
		PdfReader reader = new PdfReader(file.toString());
		StringBuilder text = new StringBuilder();
		// PDF pages are numbered from 1; a newline after each page keeps the words of two pages
		// apart.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
		}
		reader.close();
		return text.toString();
	}
}
