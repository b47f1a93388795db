/*
 * Reads Sigma material files, which are INI files decoded as UTF-8, into material data. An
 * IniParser parses the file, then decide picks one of four variants from SigmaFileInfo's
 * FileVersion and FileType. The chosen variant's path-to-attribute mappings from
 * makeTextFileFormat are then applied. addMaterial reuses one block of per-material keys for the
 * components under the Material_A and Material_B sections, and addMixture maps the mixture
 * sections onto the root material in both mixture variants. The shared string and number parsers
 * turn blank text into empty Optionals, the enum parsers map known words and otherwise return a
 * default, and DateHandler and MatBPropHandler handle the two values that need more than a
 * one-to-one mapping.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Utils;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.ConfiguredImportFormat.DeserializationResultBuilder;
import de.velribex.pam.io.importing.ConfiguredImportFormat.InvalidInputFileException;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.DeserializedMaterial.AttributeReference;
import de.velribex.pam.io.importing.DeserializedMaterial.AttributeReference.MixtureComponent;
import de.velribex.pam.io.importing.FileAttributeConsumer;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.ParsedFile;
import de.velribex.pam.io.importing.ParsedFile.ParsePath;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.io.text.TextFileFormatBuilder;
import de.velribex.pam.io.text.TextFileVariantBuilder;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.Carreauart;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Mischungsregel;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.PamUnits;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for the static
 * format and its helpers.
 */
public enum SigmaFormat {
	/**
	 * The lone semicolon ends the empty constant list; Java needs it before any members can be
	 * declared in an enum body.
	 */
	;
	/**
	 * The single shared import format; its variant mappings are built once, by the
	 * makeTextFileFormat call during class initialization.
	 */
	public static final ConfiguredImportFormat INSTANCE = new ConfiguredImportFormat(new IniParser(StandardCharsets.UTF_8), makeTextFileFormat());


/**
 * The four file layouts decide can return; makeTextFileFormat registers one mapping for each.
 */
enum SigmaVariant {
	PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER, PLASTIC_FIBER
}

/**
 * Group 2 holds the major version that decide compares. The dot is unescaped, so any single
 * character may separate the digit runs. Example: "SIGMA 7.2" gives group 2 = "7", and "7-2" would
 * also match.
 */
static final Pattern sigmaPattern = Pattern.compile("(SIGMA )?(\\d+).(\\d+)");
/**
 * Matches a whole value of the form "X (Y)", where X and Y contain only digits, slashes and dots.
 * For "13.07.2004 (06.06.2001)", group 1 is "13.07.2004" and group 2 is "06.06.2001".
 */
static final Pattern pattern = Pattern.compile("^([0-9\\/.]+) \\(([0-9\\/.]+)\\)$");

/**
 * Stateless consumer attached to KONZENTRATION_A that derives component B's weight share from A's.
 * The record has no fields, so one shared INSTANCE serves every import.
 */
private record MatBPropHandler() implements FileAttributeConsumer<Double> {
	public static final MatBPropHandler INSTANCE = new MatBPropHandler();
	/**
	 * Stores B = 100 − A on the root material, for example A = 30 gives B = 70. The value is not
	 * clamped, so A = 120 yields B = −20.
	 */
	@Override
	public void consume(Double fileAttributeValue, DeserializationResultBuilder results) throws InvalidInputFileException {
		// Anteil B ergibt sich aus 100 % minus Anteil A
		results.getMatBuilder().putDouble(new AttributeReference(MixtureComponent.ROOT_MATERIAL, Attrs.WEIGHT_PROP_B), Optional.of(100-fileAttributeValue));
	}

	/**
	 * When A's text reaches this consumer unparsed, the same raw text is recorded as B's unparsed
	 * attribute, so B does not silently appear without a value.
	 */
	@Override
	public void handleUnparsed(String unparsedValue, DeserializationResultBuilder builder) throws InvalidInputFileException {
		builder.getMatBuilder().putUnparsedAttribute(new AttributeReference(MixtureComponent.ROOT_MATERIAL, Attrs.WEIGHT_PROP_B), unparsedValue);
	}
}

/**
 * Date consumer created by each custom(...) factory with that call's DeserializationParams, whose
 * formattingLocale feeds the localized formatter. mixtureComponent decides which component
 * receives the timestamps.
 */
private record DateHandler(AttributeReference.MixtureComponent mixtureComponent, TextFileFormat.DeserializationParams params) implements FileAttributeConsumer<String> {

	@Override
	public void consume(String fileAttributeValue, DeserializationResultBuilder results) throws InvalidInputFileException {
		String DateCreate, DateChange;
		// The pattern is anchored at both ends, so find only succeeds when the entire value is the
		// paired "change (creation)" form.
		Matcher matcher = SigmaFormat.pattern.matcher(fileAttributeValue);
		if (matcher.find()) {
			// The date outside the parentheses is treated as the change date.
			DateChange = matcher.group(1);
			// The parenthesized date is treated as the creation date.
			DateCreate = matcher.group(2);
			// für dieses Format, kommen z.B. Dateien mit Datumsangaben der Form "2004/07/13 (2001/06/06)"
			List<DateTimeFormatter> formatter = List.of(
					DateTimeFormatter.ofPattern("d.M.y"),
					DateTimeFormatter.ofPattern("y/M/d")
			);
			// Both dates are parsed against the same two-formatter list, and each resulting
			// Optional is passed to putTimestamp as it is. Only digit, slash and dot text can
			// reach this branch, so letter-based localized dates never do.
			Optional<LocalDateTime> timestampDateCreated = Utils.parsedDateFormats(DateCreate, formatter);
			Optional<LocalDateTime> timestampDateChange = Utils.parsedDateFormats(DateChange, formatter);
			results.getMatBuilder().putTimestamp(new AttributeReference<MaterialAttributeKey.DateTimeAttributeKey>(mixtureComponent, Attrs.DATE_CREATED), timestampDateCreated);
			results.getMatBuilder().putTimestamp(new AttributeReference<MaterialAttributeKey.DateTimeAttributeKey>(mixtureComponent, Attrs.DATE_CHANGED), timestampDateChange);
		} else {
			// Without the paired form, the whole value is taken as the creation date and no change
			// date is stored.
			DateCreate = fileAttributeValue;
			// This list differs from the paired branch: slashed dates are read month first here,
			// and year-first slashed dates such as "2004/07/13" appear only in the paired list.
			List<DateTimeFormatter> formatter = List.of(
					DateTimeFormatter.ofPattern("d.M.y"), // z.B. 8.8.2017
					DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(params.formattingLocale()), // lokalisierte Formate
					DateTimeFormatter.ofPattern("M/d/y") // Format mit Slashes; Beispiel: 5/8/2015
			);
			Optional<LocalDateTime> timestampDateCreated = Utils.parsedDateFormats(DateCreate, formatter);
			results.getMatBuilder().putTimestamp(new AttributeReference<MaterialAttributeKey.DateTimeAttributeKey>(mixtureComponent, Attrs.DATE_CREATED), timestampDateCreated);
		}
	}

	/**
	 * Unparsed date text is dropped: neither a timestamp nor an unparsed attribute is recorded.
	 */
	@Override
	public void handleUnparsed(String unparsedValue, DeserializationResultBuilder builder) throws InvalidInputFileException {

	}
}

/**
 * Chooses the variant, or returns empty when the major version is 6 or below or cannot be found.
 * Example: FileVersion "SIGMA 7.0" with FileType "PolymerBlend" gives PLASTIC_PLASTIC, while "6.5"
 * gives empty whatever the type.
 */
private static Optional<SigmaVariant> decide(ParsedFile x) {
	// Matches against the toString of whatever get returns. Because find searches rather than
	// matching whole, surrounding text does not stop the version digits from being found.
	CharSequence sigmaversion = x.get(ParsePath.of("SigmaFileInfo", "FileVersion")).toString();
	Matcher sigmamatcher = sigmaPattern.matcher(sigmaversion);
	// Stays 0 when nothing matches, which the check below treats as too old, so decide returns
	// empty.
	int sigmafileversion=0;
	if (sigmamatcher.find()) {
		// A digit run beyond int range makes parseInt throw NumberFormatException instead of
		// falling back to 0.
		sigmafileversion = Integer.parseInt(sigmamatcher.group(2));
	}
	// The comparison is strict: major 6 (for example "6.9") is rejected and 7 is the first
	// accepted version.
	if (sigmafileversion > 6) {
		// FileType is compared by exact, case-sensitive equality, so "filledpolymer" does not
		// match and falls through to PLASTIC.
		if (x.get(ParsePath.of("SigmaFileInfo", "FileType")).equals(Optional.of("FilledPolymer"))) {
			return Optional.of(SigmaVariant.PLASTIC_FILLER);
		} else if (x.get(ParsePath.of("SigmaFileInfo", "FileType")).equals(Optional.of("PolymerBlend"))) {
			return Optional.of(SigmaVariant.PLASTIC_PLASTIC);
		} else if (x.get(ParsePath.of("SigmaFileInfo", "FileType")).equals(Optional.of("GlasfaserFilledPolymer"))) {
			return Optional.of(SigmaVariant.PLASTIC_FIBER);
		}
		// Any other or missing FileType on a new enough file is read as a single plastic.
		return Optional.of(SigmaVariant.PLASTIC);
	}
	return Optional.empty();
}

/**
 * Shared number parser: empty text and text Double.parseDouble rejects both become empty instead
 * of an exception. A comma decimal such as "1,5" is therefore empty, while "1e3" gives 1000.0.
 */
private static Optional<Double> parseDouble(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.isEmpty()) {
		return Optional.empty();
	}
	try {
		return Optional.of(Double.parseDouble(parsedString));
	} catch (NumberFormatException e) {
		return Optional.empty();
	}
}

/**
 * Shared string parser: blank text and the two placeholder tokens become empty, so they are never
 * stored as literal names or comments. Matching is exact and case-sensitive, without trimming.
 */
private static Optional<String> parseString(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.isEmpty()) {
		return Optional.empty();
	}
	if (parsedString.equals("_EMPTYSTRING_") || parsedString.equals("_INVALID_")) {
		return Optional.empty();
	}
	return Optional.of(parsedString);
}

/**
 * Registers one material's keys under the section prefix base (for example
 * Material_A/MATERIALDATEN/NAME) for component comp. This list is separate from the PLASTIC list
 * in makeTextFileFormat and omits its three ignored *_YAS keys, so an edit to one list is not
 * reflected in the other.
 */
private static void addMaterial(TextFileVariantBuilder variant, ParsedFile.ParsePath base, AttributeReference.MixtureComponent comp) {
	variant.string(base.resolve("MATERIALDATEN", "NAME")).attribute(Attrs.NAME, comp);
	// The TYP text goes to comp's material type name rather than to a plain attribute.
	variant.string(base.resolve("MATERIALDATEN", "TYP")).materialTypeName(comp);
	variant.string(base.resolve("MATERIALDATEN", "CHARGENNR")).attribute(Attrs.CHARGE_NUMBER, comp);
	variant.string(base.resolve("MATERIALDATEN", "BEARBEITER")).attribute(Attrs.EDITOR, comp);
	// A new DateHandler is built per deserialization, bound to comp, so each component's dates
	// land on that component.
	variant.string(base.resolve("MATERIALDATEN", "DATUM")).custom(p -> new DateHandler(comp, p));
	variant.string(base.resolve("MATERIALDATEN", "KOMMENTAR")).attribute(Attrs.COMMENT, comp);
	variant.number(base.resolve("MATERIALDATEN", "MFI"), PamUnits.GRAM_PER_10MIN).attribute(Attrs.MFR, comp);
	variant.number(base.resolve("MATERIALDATEN", "MFI_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MFR_TEST_WEIGHT, comp);
	variant.number(base.resolve("MATERIALDATEN", "MFI_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MFR_TEST_TEMPERATURE, comp);
	variant.number(base.resolve("MATERIALDATEN", "MVR"), PamUnits.CUBIC_CM_PER_10MIN).attribute(Attrs.MVR, comp);
	variant.number(base.resolve("MATERIALDATEN", "MVR_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MVR_TEST_WEIGHT, comp);
	variant.number(base.resolve("MATERIALDATEN", "MVR_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MVR_TEST_TEMPERATURE, comp);

	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "SCHMELZTEMP"), PamUnits.CELSIUS).attribute(Attrs.KRISTALLITSCHMELZTEMPERATUR, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "WAERMELEITF"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEIT, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "STEIG_WAERMELEITF"), PamUnits.WATT_PER_METRE_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "FESTSTOFFWLF"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "WAERMEKAPAZITAET"), PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "STEIG_WAERME"), PamUnits.JOULE_PER_GRAM_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "AUFSCHMELZENT"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.AUFSCHMELZENTHALPIE, comp);
	variant.number(base.resolve("THERMODYNAMISCHE_DATEN", "FESTSTOFFENT"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.FESTSTOFFENTHALPIE, comp);
	// Choice entries pass the text through the named parser, which never returns empty; any
	// unrecognized word becomes that enum's default.
	variant.choice(base.resolve("THERMODYNAMISCHE_DATEN", "MOLEKUELSTRUKTUR"), Molekuelstruktur.class, SigmaFormat::parseMolekuelstruktur).attribute(Attrs.MOLEKUELSTRUKTUR, comp);

	// DG_Q under a material's DICHTEN section is a granule diameter, while the Filler section's
	// DG_Q maps to a primary particle diameter instead.
	variant.number(base.resolve("DICHTEN", "DG_Q"), PamUnits.MILLIMETRE).attribute(Attrs.GRANULATDURCHMESSER, comp);
	variant.number(base.resolve("DICHTEN", "FESTSTOFFDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.FESTSTOFFDICHTE, comp);
	variant.number(base.resolve("DICHTEN", "SCHUETTDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.SCHUETTDICHTE, comp);
	// DICHTEN and RHEOLOGISCHE_DATEN both have a BERECHNUNGSART key; the section part of the path
	// keeps them apart, and each feeds a different enum.
	variant.choice(base.resolve("DICHTEN", "BERECHNUNGSART"), BerechnungsartDichte.class, SigmaFormat::parseBerechnungsartDichte).attribute(Attrs.BERECHNUNGSART_DICHTE, comp);
	variant.number(base.resolve("DICHTEN", "SPEZ_VOLUMEN"), PamUnits.CUBIC_CM_PER_GRAM).attribute(Attrs.SPEZVOLUMEN, comp);
	variant.number(base.resolve("DICHTEN", "STEIG_VOLUMEN"), PamUnits.CUBIC_CM_PER_GRAM_PER_CELSIUS).attribute(Attrs.STEIGUNGSPEZVOLUMEN, comp);
	variant.number(base.resolve("DICHTEN", "SPEZ_DICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.DICHTE, comp);
	variant.number(base.resolve("DICHTEN", "STEIG_DICHTE"), PamUnits.GRAM_PER_CUBIC_CM_PER_CELSIUS).attribute(Attrs.STEIGUNGDICHTE, comp);

	// The viscosity approach is read together with the coefficient keys of every approach; all of
	// the keys below are mapped whichever approach is chosen.
	variant.choice(base.resolve("RHEOLOGISCHE_DATEN", "BERECHNUNGSART_VISKO"), Viskositaetsansatz.class, SigmaFormat::parseBerechnungsartVisko).attribute(Attrs.VISKOSITAETSANSATZ, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "NULLVISKOSITAET_CARR"), PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "UEBERGANGSGESCHW_CARR"), PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "STEIGUNG_CARR"), PamUnits.ONE).attribute(Attrs.STEIGUNG, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_ETA_UNENDLICH"), PamUnits.PASCAL_SECOND).attribute(Attrs.ETA_INFINITY, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_KAPPA"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.EXPONENT, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A0"), PamUnits.ONE).attribute(Attrs.A0, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A1"), PamUnits.ONE).attribute(Attrs.A1, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A2"), PamUnits.ONE).attribute(Attrs.A2, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A11"), PamUnits.ONE).attribute(Attrs.A11, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A12"), PamUnits.ONE).attribute(Attrs.A12, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A22"), PamUnits.ONE).attribute(Attrs.A22, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_POTENZ_N"), PamUnits.ONE).attribute(Attrs.N, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "VISKO_POTENZ_K"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.K, comp);

	variant.choice(base.resolve("RHEOLOGISCHE_DATEN", "BERECHNUNGSART"), Temperaturansatz.class,	SigmaFormat::parseBerechnungsartTemp).attribute(Attrs.TEMPERATURANSATZ, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "STANDARDTEMP"), PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "BEZUGSTEMP_TBTS"), PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP, comp);
	// Key names with a dot and a hyphen are matched literally as part of the path.
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "1.WLF-KONSTANTE"), PamUnits.ONE).attribute(Attrs.WLFKONSTANTE1, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "2.WLF-KONSTANTE"), PamUnits.CELSIUS).attribute(Attrs.WLFKONSTANTE2, comp);
	variant.number(base.resolve("RHEOLOGISCHE_DATEN", "ARRHENIUSKONST"), PamUnits.JOULE_PER_MOLE).attribute(Attrs.AKTIVIERUNGSENERGIE, comp);
}

/**
 * Builds the format: the builder is given the variant enum and decide as selector, then the shared
 * parsers, then one mapping per variant, and build() freezes the result.
 */
private static TextFileFormat<SigmaVariant> makeTextFileFormat() {
	var format = new TextFileFormatBuilder<>(SigmaVariant.class, SigmaFormat::decide);
	// Installed on the format builder rather than on any one variant.
	format.setDoubleParser(SigmaFormat::parseDouble);
	format.setStringParser(SigmaFormat::parseString);

	// The single plastic mapping; its one-argument attribute calls name no component, unlike the
	// addMaterial calls.
	TextFileVariantBuilder variant = format.newVariant(SigmaVariant.PLASTIC, KindSettings.PLASTIC);
	variant.string(ParsePath.of("MATERIALDATEN", "NAME")).attribute(Attrs.NAME);
	variant.string(ParsePath.of("MATERIALDATEN", "TYP")).materialTypeName();
		variant.string(ParsePath.of("MATERIALDATEN", "CHARGENNR")).attribute(Attrs.CHARGE_NUMBER);
		variant.string(ParsePath.of("MATERIALDATEN", "BEARBEITER")).attribute(Attrs.EDITOR);
		variant.string(ParsePath.of("MATERIALDATEN", "DATUM")).custom(p -> new DateHandler(MixtureComponent.ROOT_MATERIAL, p));
		variant.string(ParsePath.of("MATERIALDATEN", "KOMMENTAR")).attribute(Attrs.COMMENT);
		variant.number(ParsePath.of("MATERIALDATEN", "MFI"), PamUnits.GRAM_PER_10MIN).attribute(Attrs.MFR);
		variant.number(ParsePath.of("MATERIALDATEN", "MFI_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MFR_TEST_WEIGHT);
		variant.number(ParsePath.of("MATERIALDATEN", "MFI_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MFR_TEST_TEMPERATURE);
		variant.number(ParsePath.of("MATERIALDATEN", "MVR"), PamUnits.CUBIC_CM_PER_10MIN).attribute(Attrs.MVR);
		variant.number(ParsePath.of("MATERIALDATEN", "MVR_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MVR_TEST_WEIGHT);
		variant.number(ParsePath.of("MATERIALDATEN", "MVR_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MVR_TEST_TEMPERATURE);
		
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "SCHMELZTEMP"), PamUnits.CELSIUS).attribute(Attrs.KRISTALLITSCHMELZTEMPERATUR);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "WAERMELEITF"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEIT);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "STEIG_WAERMELEITF"), PamUnits.WATT_PER_METRE_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "FESTSTOFFWLF"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "WAERMEKAPAZITAET"), PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "STEIG_WAERME"), PamUnits.JOULE_PER_GRAM_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "AUFSCHMELZENT"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.AUFSCHMELZENTHALPIE);
		variant.number(ParsePath.of("THERMODYNAMISCHE_DATEN", "FESTSTOFFENT"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.FESTSTOFFENTHALPIE);
		variant.choice(ParsePath.of("THERMODYNAMISCHE_DATEN", "MOLEKUELSTRUKTUR"), Molekuelstruktur.class, SigmaFormat::parseMolekuelstruktur).attribute(Attrs.MOLEKUELSTRUKTUR);

		variant.number(ParsePath.of("DICHTEN", "DG_Q"), PamUnits.MILLIMETRE).attribute(Attrs.GRANULATDURCHMESSER);
		variant.number(ParsePath.of("DICHTEN", "FESTSTOFFDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.FESTSTOFFDICHTE);
		variant.number(ParsePath.of("DICHTEN", "SCHUETTDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.SCHUETTDICHTE);
		variant.choice(ParsePath.of("DICHTEN", "BERECHNUNGSART"), BerechnungsartDichte.class, SigmaFormat::parseBerechnungsartDichte).attribute(Attrs.BERECHNUNGSART_DICHTE);
		variant.number(ParsePath.of("DICHTEN", "SPEZ_VOLUMEN"), PamUnits.CUBIC_CM_PER_GRAM).attribute(Attrs.SPEZVOLUMEN);
		variant.number(ParsePath.of("DICHTEN", "STEIG_VOLUMEN"), PamUnits.CUBIC_CM_PER_GRAM_PER_CELSIUS).attribute(Attrs.STEIGUNGSPEZVOLUMEN);
		variant.number(ParsePath.of("DICHTEN", "SPEZ_DICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.DICHTE);
		variant.number(ParsePath.of("DICHTEN", "STEIG_DICHTE"), PamUnits.GRAM_PER_CUBIC_CM_PER_CELSIUS).attribute(Attrs.STEIGUNGDICHTE);

		variant.choice(ParsePath.of("RHEOLOGISCHE_DATEN", "BERECHNUNGSART_VISKO"), Viskositaetsansatz.class, SigmaFormat::parseBerechnungsartVisko).attribute(Attrs.VISKOSITAETSANSATZ);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "NULLVISKOSITAET_CARR"), PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "UEBERGANGSGESCHW_CARR"), PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "STEIGUNG_CARR"), PamUnits.ONE).attribute(Attrs.STEIGUNG);
		// Yasuda coefficients are read as strings and marked ignored, so no attribute is filled
		// from them.
		variant.string(ParsePath.of("RHEOLOGISCHE_DATEN", "NULLVISKOSITAET_YAS")).ignored();
		variant.string(ParsePath.of("RHEOLOGISCHE_DATEN", "UEBERGANGSGESCHW_YAS")).ignored();
		variant.string(ParsePath.of("RHEOLOGISCHE_DATEN", "STEIGUNG_YAS")).ignored();
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_ETA_UNENDLICH"), PamUnits.PASCAL_SECOND).attribute(Attrs.ETA_INFINITY);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_KAPPA"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.EXPONENT);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A0"), PamUnits.ONE).attribute(Attrs.A0);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A1"), PamUnits.ONE).attribute(Attrs.A1);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A2"), PamUnits.ONE).attribute(Attrs.A2);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A11"), PamUnits.ONE).attribute(Attrs.A11);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A12"), PamUnits.ONE).attribute(Attrs.A12);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A22"), PamUnits.ONE).attribute(Attrs.A22);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_POTENZ_N"), PamUnits.ONE).attribute(Attrs.N);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "VISKO_POTENZ_K"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.K);

		variant.choice(ParsePath.of("RHEOLOGISCHE_DATEN", "BERECHNUNGSART"), Temperaturansatz.class,	SigmaFormat::parseBerechnungsartTemp).attribute(Attrs.TEMPERATURANSATZ);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "STANDARDTEMP"), PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "BEZUGSTEMP_TBTS"), PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "1.WLF-KONSTANTE"), PamUnits.ONE).attribute(Attrs.WLFKONSTANTE1);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "2.WLF-KONSTANTE"), PamUnits.CELSIUS).attribute(Attrs.WLFKONSTANTE2);
		variant.number(ParsePath.of("RHEOLOGISCHE_DATEN", "ARRHENIUSKONST"), PamUnits.JOULE_PER_MOLE).attribute(Attrs.AKTIVIERUNGSENERGIE);

	// Blend of two plastics: both components are declared COMPLETE and are read with the same
	// addMaterial block from their own sections.
	TextFileVariantBuilder variantPolymer = format.newVariant(SigmaVariant.PLASTIC_PLASTIC,
			KindSettings.mixture(Kind.PLASTIC_PLASTIC, DeserializedMaterial.ComponentState.COMPLETE, DeserializedMaterial.ComponentState.COMPLETE));
		addMaterial(variantPolymer, ParsePath.of("Material_A"), AttributeReference.MixtureComponent.COMPONENT_A);
		addMaterial(variantPolymer, ParsePath.of("Material_B"), AttributeReference.MixtureComponent.COMPONENT_B);

		// The Grunberg constant is registered only for blends; the filled-polymer variant does not
		// read it.
		variantPolymer.number(ParsePath.of("MISCHBERECHNUNGSDATEN", "GRUNBERGKONSTANTE"), PamUnits.ONE).attribute(Attrs.GRUNBERGKONSTANTE);

		// Adds the mixture-level data (name, dates, share of A, mixture rheology) on the root
		// material.
		addMixture(variantPolymer);

	// Filled polymer: the polymer comes from Material_A as component A, and the filler's
	// properties come from the Filler and DISPERGIERGUETE sections as component B.
	TextFileVariantBuilder variantFilledPolymer = format.newVariant(SigmaVariant.PLASTIC_FILLER,
			KindSettings.mixture(Kind.PLASTIC_FILLER, DeserializedMaterial.ComponentState.COMPLETE, DeserializedMaterial.ComponentState.COMPLETE));

		addMaterial(variantFilledPolymer, ParsePath.of("Material_A"), AttributeReference.MixtureComponent.COMPONENT_A);

		// One BEZEICHNUNG entry feeds both component B's material type name and its NAME
		// attribute.
		variantFilledPolymer.string(ParsePath.of("Filler", "BEZEICHNUNG")).materialTypeName(AttributeReference.MixtureComponent.COMPONENT_B).attribute(Attrs.NAME, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("Filler", "FESTSTOFFDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.FESTSTOFFDICHTE, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("Filler", "SCHUETTDICHTE"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.SCHUETTDICHTE, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("Filler", "FESTSTOFFWLF"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("Filler", "WAERMEKAPAZITAET"), PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("Filler", "DG_Q"), PamUnits.MILLIMETRE).attribute(Attrs.PRIMPARTIKELDURCHMESSER, AttributeReference.MixtureComponent.COMPONENT_B);

		// Dispersion quality values (tensile strength and porosity) are stored on component B, the
		// filler.
		variantFilledPolymer.number(ParsePath.of("DISPERGIERGUETE", "ZUGFESTIGKEIT"), PamUnits.NEWTON_PER_SQUARE_METRE).attribute(Attrs.ZUGFESTIGKEIT, AttributeReference.MixtureComponent.COMPONENT_B);
		variantFilledPolymer.number(ParsePath.of("DISPERGIERGUETE", "POROSITAET"), PamUnits.ONE).attribute(Attrs.POROESITAET, AttributeReference.MixtureComponent.COMPONENT_B);

		addMixture(variantFilledPolymer);

	// Fibre-filled files are imported as a single plastic, not a mixture: only Material_A is read,
	// into the root material.
	TextFileVariantBuilder variantPlasticFiber = format.newVariant(SigmaVariant.PLASTIC_FIBER, KindSettings.PLASTIC);

		addMaterial(variantPlasticFiber, ParsePath.of("Material_A"), AttributeReference.MixtureComponent.ROOT_MATERIAL);

		// Attaches the SIGMA_FIBER_FILLED_POLYMER import warning to results of this variant.
		variantPlasticFiber.warn(DeserializedMaterial.ImportWarning.SIGMA_FIBER_FILLED_POLYMER);

	return format.build();
}

/**
 * Mixture mappings shared by PLASTIC_PLASTIC and PLASTIC_FILLER. Every attribute here goes to the
 * root material through one-argument attribute calls or a ROOT_MATERIAL DateHandler.
 */
private static void addMixture(TextFileVariantBuilder variantPolymer){
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "NAME")).attribute(Attrs.NAME);
	// The mixture's TYP entry is read but not turned into a type name.
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "TYP")).ignored();
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "CHARGENNR")).attribute(Attrs.CHARGE_NUMBER);
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "BEARBEITER")).attribute(Attrs.EDITOR);
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "DATUM")).custom(p -> new DateHandler(MixtureComponent.ROOT_MATERIAL, p));
	variantPolymer.string(ParsePath.of("MISCHUNGSDATEN", "KOMMENTAR")).attribute(Attrs.COMMENT);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MFI"), PamUnits.GRAM_PER_10MIN).attribute(Attrs.MFR);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MFI_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MFR_TEST_WEIGHT);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MFI_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MFR_TEST_TEMPERATURE);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MVR"), PamUnits.CUBIC_CM_PER_10MIN).attribute(Attrs.MVR);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MVR_PRUEFGEWICHT"), PamUnits.KILOGRAM).attribute(Attrs.MVR_TEST_WEIGHT);
	variantPolymer.number(ParsePath.of("MISCHUNGSDATEN", "MVR_PRUEFTEMPERATUR"), PamUnits.CELSIUS).attribute(Attrs.MVR_TEST_TEMPERATURE);

	variantPolymer.choice(ParsePath.of("MISCHBERECHNUNGSDATEN", "CARREAUART"), Carreauart.class, SigmaFormat::parseCarreauart).attribute(Attrs.CARREAUART);
	variantPolymer.choice(ParsePath.of("MISCHBERECHNUNGSDATEN", "MISCHCALC"), Mischungsregel.class, SigmaFormat::parseMischungsregel).attribute(Attrs.MISCHUNGSREGEL);
		// Phi-max and KE values are recognized but not stored.
		variantPolymer.string(ParsePath.of("MISCHBERECHNUNGSDATEN", "VISKO_PHIMAX")).ignored();
		variantPolymer.string(ParsePath.of("MISCHBERECHNUNGSDATEN", "VISKO_KE")).ignored();
	// KONZENTRATION_A is stored as WEIGHT_PROP_A and also handed to MatBPropHandler, which writes
	// WEIGHT_PROP_B; A = 25 % gives B = 75 %.
	variantPolymer.number(ParsePath.of("MISCHBERECHNUNGSDATEN", "KONZENTRATION_A"), PamUnits.PERCENT).attribute(Attrs.WEIGHT_PROP_A).custom(params -> MatBPropHandler.INSTANCE);
	// ParsePath.of splits "MISCHUNG/RHEOLOGISCHE_DATEN" at the '/', as IniParser splits the
	// section name, so these paths match the file's entries.
	variantPolymer.choice(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "BERECHNUNGSART_VISKO"), Viskositaetsansatz.class, SigmaFormat::parseBerechnungsartVisko).attribute(Attrs.VISKOSITAETSANSATZ);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "NULLVISKOSITAET_CARR"), PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "UEBERGANGSGESCHW_CARR"), PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "STEIGUNG_CARR"), PamUnits.ONE).attribute(Attrs.STEIGUNG);
	variantPolymer.string(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "NULLVISKOSITAET_YAS")).ignored();
	variantPolymer.string(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "UEBERGANGSGESCHW_YAS")).ignored();
	variantPolymer.string(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "STEIGUNG_YAS")).ignored();
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_ETA_UNENDLICH"), PamUnits.PASCAL_SECOND).attribute(Attrs.ETA_INFINITY);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_KAPPA"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.EXPONENT);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A0"), PamUnits.ONE).attribute(Attrs.A0);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A1"), PamUnits.ONE).attribute(Attrs.A1);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A2"), PamUnits.ONE).attribute(Attrs.A2);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A11"), PamUnits.ONE).attribute(Attrs.A11);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A12"), PamUnits.ONE).attribute(Attrs.A12);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_PARAMETER_A22"), PamUnits.ONE).attribute(Attrs.A22);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_POTENZ_N"), PamUnits.ONE).attribute(Attrs.N);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "VISKO_POTENZ_K"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.K);

	variantPolymer.choice(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "BERECHNUNGSART"), Temperaturansatz.class,	SigmaFormat::parseBerechnungsartTemp).attribute(Attrs.TEMPERATURANSATZ);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "STANDARDTEMP"), PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "BEZUGSTEMP_TBTS"), PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "1.WLF-KONSTANTE"), PamUnits.ONE).attribute(Attrs.WLFKONSTANTE1);
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "2.WLF-KONSTANTE"), PamUnits.CELSIUS).attribute(Attrs.WLFKONSTANTE2);
	// BEZUGSTEMP_C1C2 is ignored for the mixture section, and the material blocks do not register
	// it.
	variantPolymer.string(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "BEZUGSTEMP_C1C2")).ignored();
	variantPolymer.number(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "ARRHENIUSKONST"), PamUnits.JOULE_PER_MOLE).attribute(Attrs.AKTIVIERUNGSENERGIE);
	// Likewise, the Arrhenius reference temperature is recognized only here and is ignored.
	variantPolymer.string(ParsePath.of("MISCHUNG/RHEOLOGISCHE_DATEN", "BEZUGSTEMP_ARRH")).ignored();
}

/**
 * Only the exact stripped word "kristallin" gives TEILKRISTALLIN; every other text, including
 * "Kristallin" or an empty value, gives AMORPH.
 */
private static Optional<Molekuelstruktur> parseMolekuelstruktur(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("kristallin")){
		return Optional.of(Molekuelstruktur.TEILKRISTALLIN);
	}
	return Optional.of(Molekuelstruktur.AMORPH);
}
/**
 * Exact, case-sensitive match on "Dichte"; anything else falls back to VOLUMEN.
 */
private static Optional<BerechnungsartDichte> parseBerechnungsartDichte(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("Dichte")){
		return Optional.of(BerechnungsartDichte.DICHTE);
	}
	return Optional.of(BerechnungsartDichte.VOLUMEN);
}
/**
 * Three known words are tested in turn; any other text, including "Carreau" itself, gives CARREAU.
 */
private static Optional<Viskositaetsansatz> parseBerechnungsartVisko(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("Yasuda")){
		return Optional.of(Viskositaetsansatz.YASUDA);
	} else if(parsedString.strip().equals("Polynom")){
		return Optional.of(Viskositaetsansatz.POLYNOM);
	} else if(parsedString.strip().equals("Potenz")){
		return Optional.of(Viskositaetsansatz.POTENZ);
	}
	return Optional.of(Viskositaetsansatz.CARREAU);
}
/**
 * "C1,C2" is matched with its comma; unmatched text gives TB_TS.
 */
private static Optional<Temperaturansatz> parseBerechnungsartTemp(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("C1,C2")){
		return Optional.of(Temperaturansatz.C1_C2);
	} else if(parsedString.strip().equals("Arrhenius")){
		return Optional.of(Temperaturansatz.ARRHENIUS);
	} else if(parsedString.strip().equals("Isotherm")){
		return Optional.of(Temperaturansatz.ISOTHERM);
	}
	return Optional.of(Temperaturansatz.TB_TS);
}
/**
 * Only "Definieren" selects DEFINIEREN; everything else means BERECHNEN.
 */
private static Optional<Carreauart> parseCarreauart(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("Definieren")){
		return Optional.of(Carreauart.DEFINIEREN);
	}
	return Optional.of(Carreauart.BERECHNEN);
}
/**
 * Seven words are checked in order, and all others give LOGARITHMISCH. The literal "Katoka" is
 * spelled differently from the constant it selects, and the comparison is exact, so only that
 * literal text yields KATAOKA.
 */
private static Optional<Mischungsregel> parseMischungsregel(String parsedString, TextFileFormat.DeserializationParams params) {
	if (parsedString.strip().equals("Mantford")){
		return Optional.of(Mischungsregel.MANTFORD);
	} else if(parsedString.strip().equals("Grunberg")){
		return Optional.of(Mischungsregel.GRUNBERG);
	} else if(parsedString.strip().equals("Taylor")){
		return Optional.of(Mischungsregel.TAYLOR);
	}else if(parsedString.strip().equals("Katoka")){
		return Optional.of(Mischungsregel.KATAOKA);
	}else if(parsedString.strip().equals("Takayanagi")){
		return Optional.of(Mischungsregel.TAKAYANAGI);
	}else if(parsedString.strip().equals("Einstein")){
		return Optional.of(Mischungsregel.EINSTEIN);
	}else if(parsedString.strip().equals("Hashin")){
		return Optional.of(Mischungsregel.HASHIN);
	}
	return Optional.of(Mischungsregel.LOGARITHMISCH);
}


}
