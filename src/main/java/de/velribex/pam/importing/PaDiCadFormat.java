/*
 * Builds, once, a single import format for INI-style material files and exposes it as INSTANCE.
 * The format pairs an INI parser reading US-ASCII with a text-file mapping from keys in the
 * sections "Allgemein" and "Daten" to plastic attributes. Every file is assigned the one PLASTIC
 * variant. The custom parsers turn empty or unparseable values into absent ones, and "eta_t"
 * selects the temperature approach.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Utils;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.ParsedFile;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.io.text.TextFileFormatBuilder;
import de.velribex.pam.io.text.TextFileVariantBuilder;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.PamUnits;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Optional;

/// Import format for the ini-style files exported by the PaDiCad tool.
public enum PaDiCadFormat {
    /**
     * No constants, so the enum cannot be instantiated and serves only as a holder for static
     * members.
     */
    ;

    /**
     * Created during class initialisation, so makeTextFileFormat runs exactly once.
     */
    public static final ConfiguredImportFormat INSTANCE = new ConfiguredImportFormat(new IniParser(StandardCharsets.US_ASCII), makeTextFileFormat());

    /**
     * The only variant; the selector in makeTextFileFormat returns it for every file.
     */
    enum PaDiCadVariant {
        PLASTIC
    }

    /**
     * The locale's short date style comes first, then the two fixed dotted patterns;
     * Utils.parsedDateFormats receives them in this order.
     */
    private static Optional<LocalDateTime> parseTimestamp(String input, TextFileFormat.DeserializationParams params) {
        List<DateTimeFormatter> possibleFormats = List.of(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(params.formattingLocale()),
                DateTimeFormatter.ofPattern("dd.MM.yy"),
                DateTimeFormatter.ofPattern("dd.MM.yyyy")
        );
        return Utils.parsedDateFormats(input, possibleFormats);
    }

    /**
     * Both empty and malformed text yield empty rather than an exception. For example, "1,5" gives
     * empty because Double.parseDouble accepts only a dot as the decimal separator.
     */
    private static Optional<Double> parseDouble(String parsedString, TextFileFormat.DeserializationParams _p) {
        if (parsedString.isEmpty()) return Optional.empty();
        try {
            return Optional.of(Double.parseDouble(parsedString));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Only the exact empty string counts as absent; whitespace such as " " is not stripped and
     * stays present.
     */
    private static Optional<String> parseString(String parsedString, TextFileFormat.DeserializationParams _p) {
        if (parsedString.isEmpty()) return Optional.empty();
        return Optional.of(parsedString);
    }

    private static TextFileFormat<PaDiCadVariant> makeTextFileFormat() {
        // The selector ignores its argument, so no file content decides the variant.
        var format = new TextFileFormatBuilder<>(PaDiCadVariant.class, _f -> Optional.of(PaDiCadVariant.PLASTIC));
        // These parsers replace the defaults for every number and string field declared below.
        format.setDoubleParser(PaDiCadFormat::parseDouble);
        format.setStringParser(PaDiCadFormat::parseString);

        TextFileVariantBuilder variant = format.newVariant(PaDiCadVariant.PLASTIC, KindSettings.PLASTIC);
        // The Name value is used both as the material type name and as the NAME attribute.
        variant.string(ParsedFile.ParsePath.of("Allgemein", "Name")).materialTypeName().attribute(Attrs.NAME);
        variant.timestamp(ParsedFile.ParsePath.of("Allgemein", "Datum"), PaDiCadFormat::parseTimestamp).attribute(Attrs.DATE_CREATED);
        variant.choice(ParsedFile.ParsePath.of("Allgemein", "eta_t"), Temperaturansatz.class, PaDiCadFormat::parseTempAnsatz).attribute(Attrs.TEMPERATURANSATZ);
        // Version is marked REQUIRED and bound to the constant string "1".
        variant.string(ParsedFile.ParsePath.of("Allgemein", "Version"), TextFileVariantBuilder.ReqOrOptional.REQUIRED).constant((Integer.toString(1)));
        // The viscosity approach is never read from the file; it is always CARREAU.
        variant.fixedChoice(Viskositaetsansatz.CARREAU).attribute(Attrs.VISKOSITAETSANSATZ);
        // A, B and C are read with the units Pa·s, s and dimensionless, in that order.
        variant.number(ParsedFile.ParsePath.of("Daten", "A"), PamUnits.PASCAL_SECOND).attribute(Attrs.NULLVISKOSITAET);
        variant.number(ParsedFile.ParsePath.of("Daten", "B"), PamUnits.SECOND).attribute(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        variant.number(ParsedFile.ParsePath.of("Daten", "C"), PamUnits.ONE).attribute(Attrs.STEIGUNG);
        variant.number(ParsedFile.ParsePath.of("Daten", "tb"), PamUnits.CELSIUS).attribute(Attrs.BEZUGSTEMP);
        variant.number(ParsedFile.ParsePath.of("Daten", "ts"), PamUnits.CELSIUS).attribute(Attrs.STANDARDTEMPERATUR);
        variant.number(ParsedFile.ParsePath.of("Daten", "ae"), PamUnits.JOULE_PER_MOLE).attribute(Attrs.AKTIVIERUNGSENERGIE);
        variant.number(ParsedFile.ParsePath.of("Daten", "cp0"), PamUnits.JOULE_PER_GRAM_KELVIN).attribute(Attrs.SPEZWAERMEKAPAZITAET);
        variant.number(ParsedFile.ParsePath.of("Daten", "cpm"), PamUnits.JOULE_PER_GRAM_KELVIN_CELSIUS).attribute(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET);
        variant.number(ParsedFile.ParsePath.of("Daten", "rho0"), PamUnits.GRAM_PER_CUBIC_CM).attribute(Attrs.DICHTE);
        variant.number(ParsedFile.ParsePath.of("Daten", "rhom"), PamUnits.GRAM_PER_CUBIC_CM_PER_CELSIUS).attribute(Attrs.STEIGUNGDICHTE);
        // md and mt are declared but ignored, so they are read without being mapped to any
        // attribute.
        variant.string(ParsedFile.ParsePath.of("Daten", "md")).ignored();
        variant.string(ParsedFile.ParsePath.of("Daten", "mt")).ignored();
        return format.build();
    }

    /**
     * Only "0", after stripping whitespace, gives TB_TS; any other text, including "" or "1",
     * gives ARRHENIUS, so the result is never empty.
     */
    private static Optional<Temperaturansatz> parseTempAnsatz(String parsedString, TextFileFormat.DeserializationParams _p) {
        if (parsedString.strip().equals("0")) {
            return Optional.of(Temperaturansatz.TB_TS);
        } else {
            return Optional.of(Temperaturansatz.ARRHENIUS);
        }
    }
}
