/*
 * Defines a text-based material import format with four variants: plain plastic, filler,
 * plastic–plastic mixture and plastic–filler mixture. INSTANCE is built once, during class
 * initialisation, by pairing a RexPsiClassicParser with the TextFileFormat that makeTextFileFormat
 * assembles. When a file is read, decide looks at a few keys of the ParsedFile to pick the
 * variant. That variant's table then maps each section/key path to a typed attribute with a unit,
 * an enum choice, a custom consumer, or an ignored entry. Two consumers need logic of their own:
 * DateHandler splits or interprets date text, and MatBPropHandler derives component B's weight
 * share from component A's.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Utils;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.FileAttributeConsumer;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.MaterialAOrB;
import de.velribex.pam.io.importing.ParsedFile;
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

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An enum with no constants serves only as a holder for static members, so it can never be
 * instantiated.
 */
public enum RexPsiClassicFormat {
    /**
     * The lone semicolon ends the empty constant list so that fields, nested types and methods can
     * follow.
     */
    ;

    /**
     * Keys for the four variants: decide returns one of these, and makeTextFileFormat registers
     * one variant table under each.
     */
    enum RexPsiVariant {
        PLASTIC,
        FILLER,
        PLASTIC_PLASTIC,
        PLASTIC_FILLER
    }

    /**
     * Built eagerly while the class initialises, so the variant tables are assembled once and
     * shared by every import through this format.
     */
    public static final ConfiguredImportFormat INSTANCE = new ConfiguredImportFormat(new RexPsiClassicParser(), makeTextFileFormat());

    /**
     * Stateless consumer attached to the "Anteil A" percentage in mixture files; a single shared
     * INSTANCE is enough because it keeps no fields.
     */
    private record MatBPropHandler() implements FileAttributeConsumer<Double> {
        public static final MatBPropHandler INSTANCE = new MatBPropHandler();

        @Override
        public void consume(Double fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) throws ConfiguredImportFormat.InvalidInputFileException {
            // Component B's share is computed as 100 minus A's parsed percentage, so A = 35.5
            // gives B = 64.5. Because "Anteil B" is ignored, this is the only source of
            // WEIGHT_PROP_B.
            results.getMatBuilder().putDouble(Attrs.WEIGHT_PROP_B, Optional.of(100.0 - fileAttributeValue));
        }

        @Override
        public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) throws ConfiguredImportFormat.InvalidInputFileException {
            // If "Anteil A" cannot be parsed as a number, its raw text is recorded as an unparsed
            // WEIGHT_PROP_B on the root material, since B would have been derived from it.
            builder.getMatBuilder().putUnparsedAttribute(new DeserializedMaterial.AttributeReference(DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL, Attrs.WEIGHT_PROP_B), unparsedValue);
        }
    }

    /**
     * Turns a "Datum" entry into creation and change timestamps. mixtureComponent selects which
     * component receives them, and params supply the locale for the single-date fallback.
     */
    private record DateHandler(DeserializedMaterial.AttributeReference.MixtureComponent mixtureComponent, TextFileFormat.DeserializationParams params) implements FileAttributeConsumer<String> {
        /**
         * Matches the whole value as two runs of digits, slashes or dots separated by a space, the
         * second in parentheses. The anchors ^ and $ make find() act like a full match.
         */
        private static final Pattern DOUBLE_DATE_PATTERN = Pattern.compile("^([0-9\\/.]+) \\(([0-9\\/.]+)\\)$");

        @Override
        public void consume(String fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) throws ConfiguredImportFormat.InvalidInputFileException {
            Matcher matcher = DOUBLE_DATE_PATTERN.matcher(fileAttributeValue);
            if (matcher.find()) {
                // In the two-date form, the date outside the parentheses is the change date and
                // the one inside is the creation date.
                String dateChange = matcher.group(1);
                String dateCreate = matcher.group(2);
                // Only two patterns are tried in the two-date form: day.month.year with dots, or
                // year/month/day with slashes. The 'y' letter accepts years of varying width.
                List<DateTimeFormatter> formatter = List.of(DateTimeFormatter.ofPattern("d.M.y"), DateTimeFormatter.ofPattern("y/M/d"));
                Optional<LocalDateTime> timestampDateCreated = Utils.parsedDateFormats(dateCreate, formatter);
                Optional<LocalDateTime> timestampDateChange = Utils.parsedDateFormats(dateChange, formatter);
                // Both timestamps are passed on as Optionals, so a date that fits neither pattern
                // is forwarded as empty rather than stopping the import.
                results.getMatBuilder().putTimestamp(new DeserializedMaterial.AttributeReference<>(mixtureComponent, Attrs.DATE_CREATED), timestampDateCreated);
                results.getMatBuilder().putTimestamp(new DeserializedMaterial.AttributeReference<>(mixtureComponent, Attrs.DATE_CHANGED), timestampDateChange);
            } else {
                // With only one date present, it counts as both created and changed, so
                // DATE_CHANGED is never left out when DATE_CREATED is set.
                String dateCreate = fileAttributeValue;
                Optional<LocalDateTime> timestampDateCreated = parseHumanDate(dateCreate, params().formattingLocale());
                results.getMatBuilder().putTimestamp(new DeserializedMaterial.AttributeReference<>(mixtureComponent, Attrs.DATE_CREATED), timestampDateCreated);
                results.getMatBuilder().putTimestamp(new DeserializedMaterial.AttributeReference<>(mixtureComponent, Attrs.DATE_CHANGED), timestampDateCreated);
            }
        }

        /**
         * Tries a wider set of shapes for a lone date: slash-separated year first, then dotted
         * four-digit and two-digit years, the locale's SHORT date style, and finally
         * month/day/year. The list order is the order passed to Utils.parsedDateFormats.
         */
        private static Optional<LocalDateTime> parseHumanDate(String input, Locale formattingLocale) {
            List<DateTimeFormatter> formatter = List.of(
                    DateTimeFormatter.ofPattern("yyyy/MM/dd"),
                    DateTimeFormatter.ofPattern("d.M.yyyy"),
                    DateTimeFormatter.ofPattern("d.M.yy"),
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(formattingLocale),
                    DateTimeFormatter.ofPattern("M/d/y"));
            return Utils.parsedDateFormats(input, formatter);
        }

        /**
         * Unparsed date text is dropped on purpose: this body is empty, so nothing is recorded
         * when the raw "Datum" value cannot be consumed.
         */
        @Override
        public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder)
                throws ConfiguredImportFormat.InvalidInputFileException {

        }
    }

    /**
     * Assembles the format: decide chooses the variant per file, and the double and string parsers
     * set here turn raw text into values for the number and string entries.
     */
    private static TextFileFormat<RexPsiVariant> makeTextFileFormat() {
        TextFileFormatBuilder<RexPsiVariant> format = new TextFileFormatBuilder<>(RexPsiVariant.class, RexPsiClassicFormat::decide);
        format.setDoubleParser(RexPsiClassicFormat::parseDouble);
        format.setStringParser(RexPsiClassicFormat::parseString);

        // One registration per RexPsiVariant constant. The mixture builder is called twice, and
        // the Kind it receives selects the variant key and the B-component file extension.
        makePlasticVariant(format);
        makeFillerVariant(format);
        makeMixtureVariant(format, Kind.PLASTIC_PLASTIC);
        makeMixtureVariant(format, Kind.PLASTIC_FILLER);
        return format.build();
    }

    /**
     * Plastic files are sectioned, so every path here is a section header followed by a key. These
     * strings must match the file text exactly for a value to be found.
     */
    private static void makePlasticVariant(TextFileFormatBuilder<RexPsiVariant> format) {
        // KindSettings.PLASTIC ties this table to plain plastic materials; the shared metadata
        // keys are added first.
        TextFileVariantBuilder variant = format.newVariant(RexPsiVariant.PLASTIC, KindSettings.PLASTIC);
        addMetadata(variant);

        // Choice entries convert text into an enum through the parse functions at the end of this
        // file. Each has a fallback constant, so unknown text still yields a value.
        variant.choice(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Viskositaetsansatz"), Viskositaetsansatz.class, RexPsiClassicFormat::parseBerechnungsartVisko)
               .attribute(Attrs.VISKOSITAETSANSATZ);
        variant.choice(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Berechnungsart"), Temperaturansatz.class, RexPsiClassicFormat::parseBerechnungsartTemp)
               .attribute(Attrs.TEMPERATURANSATZ);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Nullviskositaet"),
                     PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "reziproke uebergangsgeschwindigkeit"),
                     PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Steigung"),
                     PamUnits.ONE).attribute(Attrs.STEIGUNG);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Bezugstemperatur"),
                     PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Standardtemperatur"),
                     PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Druckverschiebungsfaktor"),
                     PamUnits.ONE_PER_MEGA_PASCAL).attribute(Attrs.BETA);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "1.Konstante des WLF-Ansatzes"),
                     PamUnits.ONE).attribute(Attrs.WLFKONSTANTE1);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "2.Konstante des WLF-Ansatzes"),
                     PamUnits.CELSIUS).attribute(Attrs.WLFKONSTANTE2);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Aktivierungsenergie"),
                     PamUnits.JOULE_PER_MOLE).attribute(Attrs.AKTIVIERUNGSENERGIE);
        // Power-law consistency and exponent are stored under the short attribute names K and N.
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Konsistenzfaktor"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.K);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Potenzsgesetzexponent"), PamUnits.ONE).attribute(Attrs.N);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Kritische Wandschubspannung 1"), PamUnits.NEWTON_PER_SQUARE_MILLIMETRE).attribute(Attrs.KRIT_WANDSCHUB1);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Kritische Wandschubspannung 2"), PamUnits.NEWTON_PER_SQUARE_MILLIMETRE).attribute(Attrs.KRIT_WANDSCHUB2);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Temperatur 1"), PamUnits.CELSIUS).attribute(Attrs.TEMPERATUR1);
        variant.number(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Temperatur 2"), PamUnits.CELSIUS).attribute(Attrs.TEMPERATUR2);
        // Ignored entries make the key known to the format without producing an attribute, so the
        // file's value is read and discarded.
        variant.string(ParsedFile.ParsePath.of("Rheologische Materialdaten", "Materialparameter")).ignored();
        // The density block uses the distinct header "Thermodynamische Daten ( Dichten )", spaces
        // included, which is separate from the plain "Thermodynamische Daten" section used below.
        variant.choice(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Berechnungsart"), BerechnungsartDichte.class, RexPsiClassicFormat::parseBerechnungsartDichte).attribute(Attrs.BERECHNUNGSART_DICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Feststoffdichte"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.FESTSTOFFDICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Schuettdichte"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.SCHUETTDICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Spezifische Dichte"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.DICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Steigung der Dichtefunktion"), PamUnits.GRAM_PER_CUBIC_CM_PER_CELSIUS).attribute(Attrs.STEIGUNGDICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Kompressibilitaetsfaktor"), PamUnits.ONE_PER_PASCAL).attribute(Attrs.KAPPA);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Spezifisches Volumen"), PamUnits.CUBIC_CM_PER_GRAM).attribute(Attrs.SPEZVOLUMEN);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Steigung der Volumenfunktion"), PamUnits.CUBIC_CM_PER_GRAM_PER_CELSIUS).attribute(Attrs.STEIGUNGSPEZVOLUMEN);
        // "Schmelztemperatur" is stored as the crystallite melting temperature attribute.
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Schmelztemperatur"), PamUnits.CELSIUS).attribute(Attrs.KRISTALLITSCHMELZTEMPERATUR);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermekapazitaet"), PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Steigung der Waermekapazitaetsfunktion"), PamUnits.JOULE_PER_GRAM_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermeleitfaehigkeit"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Steigung der Waermeleitfaehigkeitsfktn."),
                     PamUnits.WATT_PER_METRE_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermeleitfaehigkeit des Feststoffs"), PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF);
        variant.string(ParsedFile.ParsePath.of("Thermodynamische Daten", "Eingabegrundlage")).ignored();
        variant.choice(ParsedFile.ParsePath.of("Thermodynamische Daten", "Molekuelstruktur des Materials"), Molekuelstruktur.class, RexPsiClassicFormat::parseMolekuelstruktur).attribute(Attrs.MOLEKUELSTRUKTUR);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Aufschmelzenthalpie"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.AUFSCHMELZENTHALPIE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Feststoffenthalpie"), PamUnits.JOULE_PER_GRAM).attribute(Attrs.FESTSTOFFENTHALPIE);
        // Enthalpy data sits one level deeper, under section, sub-block and key. All four entries
        // are read as strings and ignored.
        variant.string(ParsedFile.ParsePath.of("Thermodynamische Daten", "Enthalpiedaten", "h1")).ignored();
        variant.string(ParsedFile.ParsePath.of("Thermodynamische Daten", "Enthalpiedaten", "h2")).ignored();
        variant.string(ParsedFile.ParsePath.of("Thermodynamische Daten", "Enthalpiedaten", "h3")).ignored();
        variant.string(ParsedFile.ParsePath.of("Thermodynamische Daten", "Enthalpiedaten", "h4")).ignored();
        // The four friction coefficients sit in "Thermodynamische Daten" here, but under
        // "Tribolog. Daten" in mixture files. Keep both sets of paths in step when renaming
        // attributes.
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Zylinderreibungkoeffizient"), PamUnits.ONE).
             attribute(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Innerer Reibkoeffizient"), PamUnits.ONE).
             attribute(Attrs.INNERERREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Schneckenreibkoeffizient"), PamUnits.ONE)
             .attribute(Attrs.SCHNECKENREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Temp.abh.reibkoeffizient"), PamUnits.ONE).
             attribute(Attrs.TEMABHREIBUNGSKOEFFIZIENT);
        // Granule sizes are read in millimetres; the mean size goes to GRANULATDURCHMESSER here
        // but to PRIMPARTIKELDURCHMESSER in the filler variant.
        variant.number(ParsedFile.ParsePath.of("Technologische Daten", "minimale Granulatgroesse"), PamUnits.MILLIMETRE).
             attribute(Attrs.MINGRANULATDURCHMESSER);
        variant.number(ParsedFile.ParsePath.of("Technologische Daten", "maximale Granulatgroesse"),
                     PamUnits.MILLIMETRE).attribute(Attrs.MAXGRANULATDURCHMESSER);
        variant.number(ParsedFile.ParsePath.of("Technologische Daten", "mittlere Granulatgroesse"),
                     PamUnits.MILLIMETRE).attribute(Attrs.GRANULATDURCHMESSER);
        variant.number(ParsedFile.ParsePath.of("Technologische Daten", "Scherspannung"),
                     PamUnits.NEWTON_PER_SQUARE_MILLIMETRE).attribute(Attrs.SCHERSPANNUNG);
        // Additive decay constants and shear-stress limits are recognised but not kept.
        variant.string(ParsedFile.ParsePath.of("Zusatzstoffe", "1. Zerfallskonstante")).ignored();
        variant.string(ParsedFile.ParsePath.of("Zusatzstoffe", "2. Zerfallskonstante")).ignored();
        variant.string(ParsedFile.ParsePath.of("Zusatzstoffe", "3. Zerfallskonstante")).ignored();
        variant.string(ParsedFile.ParsePath.of("Zusatzstoffe", "Minimale Schubspannung")).ignored();
        variant.string(ParsedFile.ParsePath.of("Zusatzstoffe", "Maximale Schubspannung")).ignored();
        // Melt flow values come from the "Makromolekular" section: the MFI key is stored as MFR
        // together with its test weight and temperature, followed by the MVR triple.
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MFI"), PamUnits.GRAM_PER_10MIN).attribute(Attrs.MFR);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MFI Pruefgewicht"),
                     PamUnits.KILOGRAM).attribute(Attrs.MFR_TEST_WEIGHT);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MFI Prueftemperatur"),
                     PamUnits.CELSIUS).attribute(Attrs.MFR_TEST_TEMPERATURE);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MVR"),
                     PamUnits.CUBIC_CM_PER_10MIN).attribute(Attrs.MVR);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MVR Pruefgewicht"), PamUnits.KILOGRAM).attribute(Attrs.MVR_TEST_WEIGHT);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "MVR Prueftemperatur"),
                     PamUnits.CELSIUS).attribute(Attrs.MVR_TEST_TEMPERATURE);
        // "Molekulargewicht" maps to the number-average molecular mass attribute, alongside the
        // separate weight-average entry.
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Molekulargewicht"), PamUnits.GRAM_PER_MOLE).
             attribute(Attrs.ZAHLENMITTELMOLEKUELMASSE);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Gewichtsmittel Molekuelmasse"),
                     PamUnits.GRAM_PER_MOLE).attribute(Attrs.GEWICHTSMITTELMOLEKUELMASSE);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Polydispersitaet"),
                     PamUnits.ONE).attribute(Attrs.POLYDISPERISITAET);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Intrinsische Viskositaet"),
                     PamUnits.DECILITRE_PER_GRAM).attribute(Attrs.INTRINSISCHEVISKOSITAET);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Konzentration IV"), PamUnits.GRAM_PER_LITRE).
             attribute(Attrs.KONZENTRATION);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Viskositaetenzahl"), PamUnits.CUBIC_CM_PER_GRAM).
             attribute(Attrs.VISKOSITAETSZAHL);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Konzentration VZ"), PamUnits.GRAM_PER_LITRE).
             attribute(Attrs.KONZENTRATIONVISKOSITAET);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Temperaturempfindlichkeit"),
                     PamUnits.CELSIUS).attribute(Attrs.TMPEMPFINDLICHKEIT);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Schwergeschwindigkeitempfindlichkeit"),
                     PamUnits.ONE_PER_SECOND).attribute(Attrs.SCHERGESCHWINDIGKEITEMPF);
        variant.number(ParsedFile.ParsePath.of("Makromolekular", "Verweilzeitempfindlichkeit"), PamUnits.SECOND).
             attribute(Attrs.VERWEILZEITEMPF);
        // Fibre type is kept as raw text through parseString, while the remaining fibre entries
        // are numeric with micrometre, percent or MPa units.
        variant.string(ParsedFile.ParsePath.of("Faserabbau", "Fasertyp")).attribute(Attrs.FASERTYP);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Faserlaenge"), PamUnits.MICROMETRE).
             attribute(Attrs.FASERLAENGE);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Faserdurchmesser"),
                     PamUnits.MICROMETRE).attribute(Attrs.FASERDURCHMESSER);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Fasergewichtsanteil"), PamUnits.PERCENT).
             attribute(Attrs.FASERGEWICHTSANTEIL);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Faserdichte"), PamUnits.GRAM_PER_CUBIC_CM).
             attribute(Attrs.FASERDICHTE);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Faser-E-Modul"), PamUnits.MEGA_PASCAL).
             attribute(Attrs.FASEREMODUL);
        variant.number(ParsedFile.ParsePath.of("Faserabbau", "Faserbruchdehnung"), PamUnits.PERCENT).
             attribute(Attrs.FASERBRUCHDEHNUNG);
    }

    /**
     * Filler files share the sectioned layout and metadata with plastics but map only densities,
     * thermal values and particle size.
     */
    private static void makeFillerVariant(TextFileFormatBuilder<RexPsiVariant> format) {
        TextFileVariantBuilder variant = format.newVariant(RexPsiVariant.FILLER, KindSettings.FILLER);
        addMetadata(variant);

        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Feststoffdichte"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.FESTSTOFFDICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten ( Dichten )", "Schuettdichte"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.SCHUETTDICHTE);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermekapazitaet"),
                     PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermeleitfaehigkeit"),
                     PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Thermodynamische Daten", "Waermeleitfaehigkeit des Feststoffs"),
                     PamUnits.WATT_PER_METRE_KELVIN).attribute(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF);
        // In this variant the mean granule size is stored as the primary particle diameter, not as
        // GRANULATDURCHMESSER as in the plastic variant.
        variant.number(ParsedFile.ParsePath.of("Technologische Daten", "mittlere Granulatgroesse"),
                     PamUnits.MILLIMETRE).attribute(Attrs.PRIMPARTIKELDURCHMESSER);
    }

    /**
     * Builds one mixture table. Unlike the single-material variants, mixture files use flat
     * top-level keys with no section headers.
     */
    private static void makeMixtureVariant(
            TextFileFormatBuilder<RexPsiVariant> format,
            Kind mixKind) {
        // Any Kind other than PLASTIC_PLASTIC falls through to the PLASTIC_FILLER key, so only
        // those two kinds are meaningful arguments here.
        RexPsiVariant variantEnum = mixKind == Kind.PLASTIC_PLASTIC ? RexPsiVariant.PLASTIC_PLASTIC : RexPsiVariant.PLASTIC_FILLER;

        // Both components are declared PARTIAL, which matches the file supplying only their names;
        // their data comes from the component files resolved below.
        KindSettings.MixtureKind kindSettings = KindSettings.mixture(
                mixKind,
                DeserializedMaterial.ComponentState.PARTIAL,
                DeserializedMaterial.ComponentState.PARTIAL
        );
        TextFileVariantBuilder variant = format.newVariant(variantEnum, kindSettings);
        // Component names become file paths by appending an extension, so "PP1" resolves to
        // "PP1.mat". Component A is always a plastic file.
        variant.string(ParsedFile.ParsePath.of("Material A")).componentPath(MaterialAOrB.MATERIAL_A, name -> List.of(Path.of(name + ".mat")));
        // Component B is a ".mat" plastic file for plastic–plastic mixtures and a ".fuell" filler
        // file otherwise, so a name "CaCO3" becomes "CaCO3.fuell" in a filler mixture.
        variant.string(ParsedFile.ParsePath.of("Material B")).componentPath(
                MaterialAOrB.MATERIAL_B,
                mixKind == Kind.PLASTIC_PLASTIC ? (name -> List.of(Path.of(name + ".mat"))) : (name -> List.of(Path.of(name + ".fuell"))));
        variant.string(ParsedFile.ParsePath.of("Gemisch")).ignored();
        // Mixture metadata keys differ from those in addMetadata ("Bearbeiter" rather than
        // "Materialbearbeiter", "Name" rather than "Materialname"), which is why that helper is
        // not reused here.
        variant.string(ParsedFile.ParsePath.of("Bearbeiter")).attribute(Attrs.EDITOR);
        // Dates go to the root material, the same as for single materials, so the mixture record
        // carries its own creation and change timestamps.
        variant.string(ParsedFile.ParsePath.of("Datum")).custom(p -> new DateHandler(DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL, p));
        variant.string(ParsedFile.ParsePath.of("Chargennummer")).attribute(Attrs.CHARGE_NUMBER);
        variant.string(ParsedFile.ParsePath.of("Typ")).ignored();
        variant.string(ParsedFile.ParsePath.of("Name")).attribute(Attrs.NAME);
        // Each variant declares the value decide matched on as a constant for this key, "Mischung"
        // or "Fuellung" depending on mixKind.
        variant.string(ParsedFile.ParsePath.of("Mischung oder Fuellung"))
               .constant(mixKind == Kind.PLASTIC_PLASTIC ? "Mischung" : "Fuellung");
        // Mixing rule and Carreau handling exist only in mixture files; both use the choice
        // parsers with fallbacks defined below.
        variant.choice(ParsedFile.ParsePath.of("Viskositaetsfunktion"), Mischungsregel.class, RexPsiClassicFormat::parseMischungsregel).attribute(Attrs.MISCHUNGSREGEL);
        variant.choice(ParsedFile.ParsePath.of("Carreaupar. definiert"), Carreauart.class, RexPsiClassicFormat::parseCarreauart).attribute(Attrs.CARREAUART);
        variant.choice(ParsedFile.ParsePath.of("Viskositaetsansatz"), Viskositaetsansatz.class, RexPsiClassicFormat::parseBerechnungsartVisko)
               .attribute(Attrs.VISKOSITAETSANSATZ);
        variant.choice(ParsedFile.ParsePath.of("Berechnungsart"), Temperaturansatz.class, RexPsiClassicFormat::parseBerechnungsartTemp)
               .attribute(Attrs.TEMPERATURANSATZ);
        variant.number(ParsedFile.ParsePath.of("Nullviskositaet"), PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET);
        variant.number(ParsedFile.ParsePath.of("reziproke uebergangsgeschwindigkeit"), PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Steigung"), PamUnits.ONE).attribute(Attrs.STEIGUNG);
        variant.number(ParsedFile.ParsePath.of("Bezugstemperatur"), PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP);
        variant.number(ParsedFile.ParsePath.of("Standardtemperatur"), PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR);
        // The pressure shift factor is parsed as a number but ignored here, while the plastic
        // variant stores it as BETA.
        variant.number(ParsedFile.ParsePath.of("Druckverschiebungsfaktor"),
                     PamUnits.ONE_PER_MEGA_PASCAL).ignored();
        variant.number(ParsedFile.ParsePath.of("1.Konstante des WLF-Ansatzes"), PamUnits.ONE).attribute(Attrs.WLFKONSTANTE1);
        variant.number(ParsedFile.ParsePath.of("2.Konstante des WLF-Ansatzes"), PamUnits.CELSIUS).attribute(Attrs.WLFKONSTANTE2);
        variant.number(ParsedFile.ParsePath.of("Aktivierungsenergie"), PamUnits.JOULE_PER_MOLE).
             attribute(Attrs.AKTIVIERUNGSENERGIE);
        variant.number(ParsedFile.ParsePath.of("Konsistenzfaktor"), PamUnits.PA_SECOND_POWER_N).attribute(Attrs.K);
        variant.number(ParsedFile.ParsePath.of("Potenzsgesetzexponent"), PamUnits.ONE).attribute(Attrs.N);
        variant.number(ParsedFile.ParsePath.of("Kritische Wandschubspannung 1"), PamUnits.NEWTON_PER_SQUARE_MILLIMETRE).
             attribute(Attrs.KRIT_WANDSCHUB1);
        variant.number(ParsedFile.ParsePath.of("Kritische Wandschubspannung 2"), PamUnits.NEWTON_PER_SQUARE_MILLIMETRE).
             attribute(Attrs.KRIT_WANDSCHUB2);
        variant.number(ParsedFile.ParsePath.of("Temperatur 1"), PamUnits.CELSIUS).attribute(Attrs.TEMPERATUR1);
        variant.number(ParsedFile.ParsePath.of("Temperatur 2"), PamUnits.CELSIUS).attribute(Attrs.TEMPERATUR2);
        variant.string(ParsedFile.ParsePath.of("Materialparameter")).ignored();
        // The bare "Tribolog. Daten" entry is ignored as a string, while its child keys are read
        // as numeric friction coefficients.
        variant.string(ParsedFile.ParsePath.of("Tribolog. Daten")).ignored();
        variant.number(ParsedFile.ParsePath.of("Tribolog. Daten", "Zylinderreibungkoeffizient"), PamUnits.ONE).
             attribute(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Tribolog. Daten", "Innerer Reibkoeffizient"), PamUnits.ONE).
             attribute(Attrs.INNERERREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Tribolog. Daten", "Schneckenreibkoeffizient"),
                     PamUnits.ONE).attribute(Attrs.SCHNECKENREIBUNGSKOEFFIZIENT);
        variant.number(ParsedFile.ParsePath.of("Tribolog. Daten", "Temp.abh.reibkoeffizient"),
                     PamUnits.ONE).attribute(Attrs.TEMABHREIBUNGSKOEFFIZIENT);
        // Chains the plain WEIGHT_PROP_A attribute with MatBPropHandler, so one parsed percentage
        // fills both weight shares.
        variant.number(ParsedFile.ParsePath.of("Anteil A"), PamUnits.PERCENT).attribute(Attrs.WEIGHT_PROP_A).custom(params -> MatBPropHandler.INSTANCE);
        // "Anteil B" is discarded so that B's share always equals 100 minus A's and cannot
        // disagree with a separately stated value.
        variant.string(ParsedFile.ParsePath.of("Anteil B")).ignored();
        variant.string(ParsedFile.ParsePath.of("bem.")).attribute(Attrs.COMMENT);

    }

    /**
     * Metadata common to plastic and filler files. The mixture variant declares its own keys
     * instead.
     */
    private static void addMetadata(TextFileVariantBuilder variant) {
        variant.string(ParsedFile.ParsePath.of("Materialname")).attribute(Attrs.NAME);
        // "Materialtyp" is also the key decide reads to tell filler from plastic, so its value
        // must survive as the material type name.
        variant.string(ParsedFile.ParsePath.of("Materialtyp")).materialTypeName();
        variant.string(ParsedFile.ParsePath.of("Material - Chargennr.")).attribute(Attrs.CHARGE_NUMBER);
        variant.string(ParsedFile.ParsePath.of("Materialbearbeiter")).attribute(Attrs.EDITOR);
        // The same DateHandler is used as in mixtures, always targeting the root material.
        variant.string(ParsedFile.ParsePath.of("Datum")).custom(p -> new DateHandler(DeserializedMaterial.AttributeReference.MixtureComponent.ROOT_MATERIAL, p));
        variant.string(ParsedFile.ParsePath.of("Hersteller")).attribute(Attrs.PRODUCER);
        variant.string(ParsedFile.ParsePath.of("bem.")).attribute(Attrs.COMMENT);
    }

    /**
     * Empty text and text Double.parseDouble rejects both yield an empty Optional instead of an
     * exception. A comma decimal such as "1,5" therefore comes back empty, while "1.5" gives 1.5.
     * params is not used.
     */
    private static Optional<Double> parseDouble(String parsedString,
                                                TextFileFormat.DeserializationParams params) {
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
     * Passes text through unchanged and never returns empty, so an empty value stays an empty
     * string rather than being treated as missing.
     */
    private static Optional<String> parseString(String parsedString,
                                                TextFileFormat.DeserializationParams params) {
        return Optional.of(parsedString);
    }

    /**
     * Compares the stripped text exactly, parentheses and inner spaces included. Anything else,
     * including empty text, falls back to TB_TS, so "(C1,C2)" without spaces would become TB_TS.
     */
    private static Optional<Temperaturansatz> parseBerechnungsartTemp(String parsedString,
                                                                      TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equals("( C1,C2 )")) {
            return Optional.of(Temperaturansatz.C1_C2);
        }
        if (parsedString.strip().equals("( E,Tb )")) {
            return Optional.of(Temperaturansatz.ARRHENIUS);
        }
        if (parsedString.strip().equals("Isotherm")) {
            return Optional.of(Temperaturansatz.ISOTHERM);
        }
        return Optional.of(Temperaturansatz.TB_TS);
    }

    /**
     * Either the word "Dichte" or its "Dichtefkt." form selects the density calculation; every
     * other value, blank included, selects the volume-based one.
     */
    private static Optional<BerechnungsartDichte> parseBerechnungsartDichte(String parsedString,
                                                                            TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equals("Dichte") || parsedString.strip().equals("Dichtefkt.")) {
            return Optional.of(BerechnungsartDichte.DICHTE);
        }
        return Optional.of(BerechnungsartDichte.VOLUMEN);
    }

    /**
     * The only comparison here that ignores case, so "AMORPH" and "amorph" both give AMORPH; every
     * other value is treated as semicrystalline.
     */
    private static Optional<Molekuelstruktur> parseMolekuelstruktur(String parsedString,
                                                                    TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equalsIgnoreCase("amorph")) {
            return Optional.of(Molekuelstruktur.AMORPH);
        }
        return Optional.of(Molekuelstruktur.TEILKRISTALLIN);
    }

    /**
     * Exact, case-sensitive matches on the stripped text. Unknown or empty text yields CARREAU.
     */
    private static Optional<Viskositaetsansatz> parseBerechnungsartVisko(String parsedString,
                                                                         TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equals("Yasuda")) {
            return Optional.of(Viskositaetsansatz.YASUDA);
        }
        if (parsedString.strip().equals("Polynom")) {
            return Optional.of(Viskositaetsansatz.POLYNOM);
        }
        if (parsedString.strip().equals("Potenz")) {
            return Optional.of(Viskositaetsansatz.POTENZ);
        }
        return Optional.of(Viskositaetsansatz.CARREAU);
    }

    /**
     * Matches file spellings exactly after stripping: the file text "Katoka" maps to the KATAOKA
     * constant. Any unrecognised rule, including blank, becomes LOGARITHMISCH.
     */
    private static Optional<Mischungsregel> parseMischungsregel(String parsedString,
                                                                TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equals("Mantford")) {
            return Optional.of(Mischungsregel.MANTFORD);
        }
        if (parsedString.strip().equals("Grunberg")) {
            return Optional.of(Mischungsregel.GRUNBERG);
        }
        if (parsedString.strip().equals("Taylor")) {
            return Optional.of(Mischungsregel.TAYLOR);
        }
        if (parsedString.strip().equals("Katoka")) {
            return Optional.of(Mischungsregel.KATAOKA);
        }
        if (parsedString.strip().equals("Takayanagi")) {
            return Optional.of(Mischungsregel.TAKAYANAGI);
        }
        if (parsedString.strip().equals("Einstein")) {
            return Optional.of(Mischungsregel.EINSTEIN);
        }
        if (parsedString.strip().equals("Hashin")) {
            return Optional.of(Mischungsregel.HASHIN);
        }
        return Optional.of(Mischungsregel.LOGARITHMISCH);
    }

    /**
     * Checks run in a fixed order: the mixture key wins over "Materialtyp", "FILL" must match
     * exactly to select the filler variant, and any other present type selects plastic. Values are
     * compared without stripping, and with neither key present, no variant is returned.
     */
    private static Optional<RexPsiVariant> decide(ParsedFile file) {
        if (file.get(ParsedFile.ParsePath.of("Mischung oder Fuellung")).equals(Optional.of("Mischung"))) {
            return Optional.of(RexPsiVariant.PLASTIC_PLASTIC);
        }
        if (file.get(ParsedFile.ParsePath.of("Mischung oder Fuellung")).equals(Optional.of("Fuellung"))) {
            return Optional.of(RexPsiVariant.PLASTIC_FILLER);
        }
        if (file.get(ParsedFile.ParsePath.of("Materialtyp")).equals(Optional.of("FILL"))) {
            return Optional.of(RexPsiVariant.FILLER);
        }
        if (file.get(ParsedFile.ParsePath.of("Materialtyp")).isPresent()) {
            return Optional.of(RexPsiVariant.PLASTIC);
        }
        return Optional.empty();
    }

    /**
     * Only the exact stripped text "Definieren" selects DEFINIEREN; everything else becomes
     * BERECHNEN.
     */
    private static Optional<Carreauart> parseCarreauart(String parsedString,
                                                        TextFileFormat.DeserializationParams params) {
        if (parsedString.strip().equals("Definieren")) {
            return Optional.of(Carreauart.DEFINIEREN);
        }
        return Optional.of(Carreauart.BERECHNEN);
    }
}
