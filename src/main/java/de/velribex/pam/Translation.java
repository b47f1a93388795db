/*
 * Loads localized UI text from a UTF-8 TOML document with a "literal" table of fixed strings and a
 * "generated" table of MessageFormat patterns. Lookups either return an Optional or fall back to
 * the key itself and log a warning. Built-in languages load from classpath resources and are
 * cached by lowercased code, and one instance can be set as the process-wide default. The class
 * also turns material attribute keys, units and numeric range constraints into labels, symbols and
 * small HTML snippets for display.
 */
package de.velribex.pam;

import com.moandjiezana.toml.Toml;

import de.velribex.pam.gui.Formatting;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialValidator;
import de.velribex.pam.model.PamUnits;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.measure.Unit;

public class Translation {

	/**
	 * Stays null until setDefaultInstance is called, so getDefault throws a NullPointerException
	 * before then.
	 */
	private static Translation defaultInstance;

	/**
	 * Cache of built-in translations keyed by lowercased language code. An entry is added only
	 * after a successful load, so a failed lookup is retried on the next call.
	 */
	private static final Map<String, Translation> translationForLang = new HashMap<>();

	private static final Logger LOGGER = Utils.getLogger(Translation.class);

	/**
	 * Strings that are returned as stored, such as labels, symbols and unit names.
	 */
	private final Map<String, String> literalText;
	/**
	 * MessageFormat patterns, filled with arguments in tryGenerateText.
	 */
	private final Map<String, String> generatedText;

	/**
	 * Built once per instance from literalText. A unit whose key is missing shows the key name
	 * itself as its label.
	 */
	private final Map<Unit<?>, String> units;

	public Translation(Map<String, String> literalText, Map<String, String> generatedText) {
		this.literalText = Objects.requireNonNull(literalText);
		this.generatedText = Objects.requireNonNull(generatedText);
		// Must run after both maps are assigned, because prepareUnitMap calls getText, which reads
		// literalText.
		this.units = prepareUnitMap();


	}

	private Map<Unit<?>, String> prepareUnitMap() {
		// Map.ofEntries rejects duplicate keys and null values and returns an unmodifiable map.
		// Two equal units would make construction fail, and getText never returns null. ONE maps
		// to an empty string, so dimensionless values show no unit text.
		return Map.ofEntries(
				Map.entry(PamUnits.CENTIMETRE, getText("Unit_CentiMetre")),
				Map.entry(PamUnits.CUBIC_CENTIMETRE, getText("Unit_CubicCentiMetre")),
				Map.entry(PamUnits.CUBIC_METRE, getText("Unit_CubicMetre")),
				Map.entry(PamUnits.DECILITRE, getText("Unit_DeciLitre")),
				Map.entry(PamUnits.KILOGRAM, getText("Unit_KiloGram")),
				Map.entry(PamUnits.CELSIUS, getText("Unit_Celsius")),
				Map.entry(PamUnits.KELVIN, getText("Unit_Kelvin")),
				Map.entry(PamUnits.LITRE, getText("Unit_Litre")),
				Map.entry(PamUnits.MILLIMETRE, getText("Unit_MilliMetre")),
				Map.entry(PamUnits.MICROMETRE, getText("Unit_MicroMetre")),
				Map.entry(PamUnits.METRE, getText("Unit_Metre")),
				Map.entry(PamUnits.ONE, ""),
				Map.entry(PamUnits.PERCENT, getText("Unit_Percent")),
				Map.entry(PamUnits.PA, getText("Unit_Pa")),
				Map.entry(PamUnits.BAR, getText("Unit_Bar")),
				Map.entry(PamUnits.SECOND, getText("Unit_Second")),
				Map.entry(PamUnits.SQUARE_CENTIMETRE, getText("Unit_SquareCentiMetre")),
				Map.entry(PamUnits.SQUARE_MILLIMETRE, getText("Unit_SquareMilliMetre")),
				Map.entry(PamUnits.SQUARE_METRE, getText("Unit_SquareMetre")),
				Map.entry(PamUnits.WATT, getText("Unit_Watt")),
				Map.entry(PamUnits.CUBIC_CM_PER_GRAM, getText("Unit_CubicCmPerGram")),
				Map.entry(PamUnits.DECILITRE_PER_GRAM, getText("Unit_DeciLitrePerGram")),
				Map.entry(PamUnits.GRAM_PER_CUBIC_CM, getText("Unit_GramPerCubicCm")),
				Map.entry(PamUnits.GRAM_PER_CUBIC_CM_PER_CELSIUS, getText("Unit_GramPerCubicCmPerCelsius")),
				Map.entry(PamUnits.GRAM_PER_LITRE, getText("Unit_GramPerLitre")),
				Map.entry(PamUnits.GRAM_PER_MOLE, getText("Unit_GramPerMole")),
				Map.entry(PamUnits.GRAM_PER_10MIN, getText("Unit_GramPer10Min")),
				Map.entry(PamUnits.JOULE_PER_MOLE, getText("Unit_JoulePerMole")),
				Map.entry(PamUnits.JOULE_PER_GRAM, getText("Unit_JoulePerGram")),
				Map.entry(PamUnits.JOULE_PER_GRAM_KELVIN, getText("Unit_JoulePerGramKelvin")),
				Map.entry(PamUnits.NEWTON_PER_SQUARE_MILLIMETRE, getText("Unit_NewtonPerSquareMillimeter")),
				Map.entry(PamUnits.NEWTON_PER_SQUARE_METRE, getText("Unit_NewtonPerSquareMetre")),
				Map.entry(PamUnits.PASCAL_SECOND, getText("Unit_PascalSecond")),
				Map.entry(PamUnits.WATT_PER_METRE_KELVIN, getText("Unit_WattPerMeterKevin")),
				Map.entry(PamUnits.JOULE_PER_GRAM_KELVIN_CELSIUS, getText("Unit_JoulePerGramKelvinCelsius")),
				Map.entry(PamUnits.ONE_PER_SECOND, getText("Unit_Frequency")),
				Map.entry(PamUnits.WATT_PER_METRE_KELVIN_CELSIUS, getText("Unit_WattPerMetreKevinCelsius")),
				Map.entry(PamUnits.MEGA_PASCAL, getText("Unit_MegaPascal")),
				Map.entry(PamUnits.ONE_PER_PASCAL, getText("Unit_OnePerPascal")),
				Map.entry(PamUnits.ONE_PER_MEGA_PASCAL, getText("Unit_OnePerMegaPascal")),
				Map.entry(PamUnits.PA_SECOND_POWER_N, getText("Unit_PascalSecondPowerN")),
				Map.entry(PamUnits.CUBIC_CM_PER_10MIN, getText("Unit_CubicCmPer10Min")),
				Map.entry(PamUnits.CUBIC_CM_PER_GRAM_PER_CELSIUS, getText("Unit_CubicCmPerGramPerCelsius")),
				Map.entry(PamUnits.ONE_PER_KELVIN, getText("Unit_OnePerKelvin")),
				Map.entry(PamUnits.CUBIC_MM_PER_GRAM, getText("Unit_CubicMmPerGram")),
				Map.entry(PamUnits.CUBIC_MM_PER_GRAM_PER_KELVIN, getText("Unit_CubicMmPerGramPerKelvin")),
				Map.entry(PamUnits.KELVIN_PER_BAR, getText("Unit_KelvinPerBar")),
				Map.entry(PamUnits.ONE_PER_BAR, getText("Unit_OnePerBar")),
				Map.entry(PamUnits.SQUARE_MICROMETRE, getText("Unit_SquareMicrometre")),
				Map.entry(PamUnits.KELVIN_PER_PASCAL, getText("Unit_KelvinPerPascal"))
		);
	}

	public Optional<String> tryGetText(String keyword) {
		Objects.requireNonNull(keyword);
		// Empty when the key is absent. No warning is logged, unlike getText.
		return Optional.ofNullable(literalText.get(keyword));
	}

	public Optional<String> tryGenerateText(String keyword, Object... args) {
		Objects.requireNonNull(keyword);
		Objects.requireNonNull(args);
		// MessageFormat.format throws IllegalArgumentException for a malformed pattern or an
		// argument it cannot format, and that case becomes empty here. For example, the pattern
		// "{0} of {1}" with "a" and "b" gives "a of b".
		return Optional.ofNullable(generatedText.get(keyword))
				.flatMap(pattern -> {
					try {
						return Optional.of(MessageFormat.format(pattern, args));
					} catch (IllegalArgumentException e) {
						return Optional.empty();
					}
				});
	}

	public String getText(String keyword) {
		// Falls back to the keyword itself, so missing text shows up in the UI as its key instead
		// of failing.
		return tryGetText(keyword).orElseGet(() -> {
			LOGGER.log(Level.WARNING, "Failed to find translation for \"{0}\"", keyword);
			return keyword;
		});
	}

	public String generateText(String keyword, Object... args) {
		return tryGenerateText(keyword, args).orElseGet(() -> {
			// The fallback joins the keyword and each argument's String.valueOf with single
			// spaces. For example, key "Foo" with 3 and "x" gives "Foo 3 x", and a null argument
			// becomes "null".
			String fallback = String.join(" ",
					Stream.concat(Stream.of(keyword), Arrays.stream(args).map(String::valueOf))
							.toArray(String[]::new)
			);
			LOGGER.log(Level.WARNING, "Failed to generate translation for \"{0}\"", fallback);
			return fallback;
		});
	}

	public static void setDefaultInstance(Translation t) {
		defaultInstance = Objects.requireNonNull(t);
	}

	public static Translation getDefault() {
		return Objects.requireNonNull(defaultInstance);
	}


	/**
	 * Each value is cast to String, so a number or nested table inside the table causes a
	 * ClassCastException. Collectors.toMap also rejects null values.
	 */
	private static Map<String, String> loadMapFromToml(Toml toml) {
		class Tuple<T1, T2> {
			final T1 v1;
			final T2 v2;

			Tuple(T1 v1, T2 v2) {
				this.v1 = v1;
				this.v2 = v2;
			}
		}
		return toml.entrySet().stream()
				.map(e -> new Tuple<Object, Object>(e.getKey(), e.getValue()))
				.collect(Collectors.toMap(t -> (String) t.v1, t -> (String) t.v2));
	}

	public static Translation loadFromPath(Path path) throws IOException {
		try (InputStream is = Files.newInputStream(path)) {
			return load(is);
		}
	}

	private static Translation load(InputStream is) throws IOException {
		// The charset is given explicitly so parsing does not depend on the platform default.
		try (InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			Toml toml = new Toml().read(r);
			Map<String, String> literalText = loadMapFromToml(toml.getTable("literal"));
			Map<String, String> generatedText = loadMapFromToml(toml.getTable("generated"));
			return new Translation(literalText, generatedText);
		}
	}

	/**
	 * For callers that treat a missing or unreadable built-in translation as fatal. The
	 * IOException is rethrown wrapped in a RuntimeException.
	 */
	public static Translation getForLanguage(String lang) {
		try {
			return tryGetForLanguage(lang);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Translation tryGetForLanguage(String lang) throws IOException {
		// Locale.ROOT keeps case mapping independent of the user's locale, so "DE" and "de" share
		// one cache entry. A null lang throws here.
		lang = lang.toLowerCase(Locale.ROOT);
		Translation t = translationForLang.get(lang);
		if (t != null) {
			return t;
		}

		try (InputStream is = getBuiltInStream(lang)) {
			// getResourceAsStream returns null when no resource exists. Try-with-resources accepts
			// a null resource, so the explicit check turns that case into an IOException.
			if (is == null) {
				throw new IOException("No built-in translation for language \"" + lang + "\"");
			}
			t = load(is);
		}
		// Reached only after load succeeds. A parse error propagates and nothing is cached.
		translationForLang.put(lang, t);
		return t;
	}

	private static InputStream getBuiltInStream(String lang) {
		// The path is absolute on the classpath. For example, "de" resolves to
		// /de/velribex/pam/resources/translation/de.toml.
		return Translation.class.getResourceAsStream("/de/velribex/pam/resources/translation/" + lang + ".toml");
	}

	private String getConstraintDouble(MaterialAttribute.DoubleMaterialAttribute<?> attribute) {
		MaterialAttribute.DoubleAttributeRange d = attribute.range();
		// Unpacks the attribute's range into the general generateAllowedRange, with the
		// attribute's own key as the middle term.
		return generateAllowedRange(d.attributeMin(), d.constantMin(), d.minInclusive(), attribute.key(), d.attributeMax(), d.constantMax(), d.maxInclusive());
	}

	public Optional<String> getCondition(MaterialAttribute attribute) {
		Objects.requireNonNull(attribute);
		// Only double attributes have a displayable constraint. Choice, string and date-time
		// attributes yield empty.
		return switch (attribute) {
			case MaterialAttribute.DoubleMaterialAttribute<?> d -> Optional.of(getConstraintDouble(d));
			case MaterialAttribute.ChoiceMaterialAttribute c -> Optional.empty();
			case MaterialAttribute.StringMaterialAttribute s -> Optional.empty();
			case MaterialAttribute.DateTimeMaterialAttribute dt -> Optional.empty();
		};
	}

	public String getLabelHtml(MaterialAttributeKey key) {
		// A missing label logs a warning and returns the lookup key, for example "AttributeLabel_"
		// followed by the key name.
		return getText("AttributeLabel_" + key.name());
	}

	public String getLabelHtml(MaterialAttribute attribute) {
		return getLabelHtml(attribute.key());
	}

	public String getSymbol(MaterialAttributeKey key) {
		// Returns null when no symbol exists, with no warning, because many attributes have only a
		// label.
		return tryGetText("AttributeSymbol_" + key.name()).orElse(null);
	}

	public String getSymbol(MaterialAttribute attribute) {
		return getSymbol(attribute.key());
	}

	public String getSymbolOrLabelHtml(MaterialAttributeKey key) {
		String symbol = getSymbol(key);
		// A symbol is preferred over the longer label wherever both exist.
		if (symbol != null) return symbol;
		return getLabelHtml(key);
	}

	public Optional<String> getUnit(MaterialAttributeKey key) {
		if (key instanceof MaterialAttributeKey.DoubleAttributeKey<?> dKey) {
			// Only double keys carry a unit, and their default unit is the one shown. That unit
			// must have an entry in units, since Optional.of rejects the null that getUnitName
			// returns otherwise.
			return Optional.of(getUnitName(dKey.defaultUnit()));
		}
		return Optional.empty();
	}

	public Optional<String> getUnit(MaterialAttribute attribute) {
		return getUnit(attribute.key());
	}

	public String getUnitName(Unit<?> unit) {
		// Returns null for a unit that has no entry, and an empty string for ONE.
		return units.get(unit);
	}

	public <E extends Enum<E>> String getChoiceLabel(MaterialAttributeKey.ChoiceAttributeKey<E> key, E choice) {
		// The key combines the attribute name with the choice's name from the key. A missing entry
		// falls back to that combined key via getText.
		return getText("ChoiceLabel_" + key.name() + "_" + key.toName(choice));
	}

	public String generateAllowedRange(MaterialValidator.ValidationError.DoubleOutOfRange range, MaterialAttributeKey key) {
		// Lets a validation failure be shown with the same wording as the attribute's declared
		// range.
		return generateAllowedRange(range.minAttribute(), range.min(), range.minInclusive(), key, range.maxAttribute(), range.max(), range.maxInclusive());
	}

	/**
	 * A bound attribute, when present, replaces the constant on that side. The "<" is escaped
	 * because the result is wrapped as HTML. For example, symbols a, b and c with an inclusive min
	 * and an exclusive max give "<html>a ≤ b &lt; c</html>".
	 */
	public String generateAllowedRange(Optional<MaterialAttributeKey.DoubleAttributeKey<?>> minAttr, double minConst, boolean minInc,
	                                   MaterialAttributeKey key,
	                                   Optional<MaterialAttributeKey.DoubleAttributeKey<?>> maxAttr, double maxConst, boolean maxInc) {
		return wrapHtml(String.format("%s %s %s %s %s",
				minAttr.map(this::getSymbolOrLabelHtml).orElse(Formatting.formatDouble(minConst)),
				minInc ? "\u2264" : "&lt;",
				getSymbolOrLabelHtml(key),
				maxInc ? "\u2264" : "&lt;",
				maxAttr.map(this::getSymbolOrLabelHtml).orElse(Formatting.formatDouble(maxConst))
		));
	}

	public String wrapHtml(String htmlText) {
		// The text is not escaped, so callers must pass HTML-safe content, as generateAllowedRange
		// does for "<".
		return "<html>" + htmlText + "</html>";
	}
}
