/*
 * Converts a material, with its type, attributes, measurements and, for mixtures, its two
 * component materials, to and from a versioned JSON document using Jackson jr bean binding. Import
 * reads the bytes as a tree only to get the integer formatVersion. It then picks the matching
 * SerializationFormat from a list indexed by version minus one, and that format binds the same
 * bytes to bean classes that fill a DeserializedMaterial builder. Export always uses the last
 * format in the list. An attribute missing from the file falls back to a default, while an empty
 * JSON list marks an attribute written without a value and reads back as empty.
 */
package de.velribex.pam.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;
import com.fasterxml.jackson.jr.stree.JacksonJrsTreeCodec;
import com.fasterxml.jackson.jr.stree.JrsNumber;

import de.velribex.pam.Const;
import de.velribex.pam.Utils;
import de.velribex.pam.io.importing.ConfiguredImportFormat;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.FileParser;
import de.velribex.pam.io.importing.ImportFormat;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.text.TextFileFormat;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.ResultTripel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Class for generating JSON representation of Material data.
 * This does cover all relevant material attributes, such as it's {@link MaterialType}.
 * It also includes all of an Material's associated {@link Measurement} data.
 * Importing is supported for every known format version but exporting is only done for the newest version.
 * This module also provides convenience functions for converting between Material and JSON data.
 */
public record JsonInternalFormat() implements ImportFormat {
	/**
	 * Shared instance; the record has no components, so every instance behaves the same.
	 */
	public static final JsonInternalFormat INSTANCE = new JsonInternalFormat();

	/**
	 * A format's position in this list defines its version number: index 0 is formatVersion 1. A
	 * new version must therefore be appended in order, or older files will be read with the wrong
	 * format.
	 */
	private static final List<SerializationFormat> formats = Arrays.asList(new FormatVersion1());
	/**
	 * The last entry, so serialization always writes the highest known version; with a single
	 * entry that is FormatVersion1.
	 */
	private static final SerializationFormat defaultFormat = JsonInternalFormat.formats.get(JsonInternalFormat.formats.size() - 1);

	/**
	 * The exception thrown when {@link #deserializeMaterial(byte[], MaterialAttributes)}
	 * encounters invalid data in the serialized JSON
	 */
	public static class InvalidDataException extends Exception {

		private static final long serialVersionUID = 6760276390224415382L;

		/**
		 * All constructors are private, so only code nested in JsonInternalFormat can raise this
		 * exception.
		 */
		private InvalidDataException() {
			super();
		}

		private InvalidDataException(final String message, final Throwable cause) {
			super(message, cause);
		}

		private InvalidDataException(final String message) {
			super(message);
		}

		private InvalidDataException(final Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Thrown when formatVersion is a valid int that matches no entry in formats; importFiles turns
	 * it into UnsupportedFileVariantException.
	 */
	public static class UnknownFormatVersionException extends Exception {

		private static final long serialVersionUID = 6506833823475094318L;

		public UnknownFormatVersionException() {
		}

		public UnknownFormatVersionException(final String message, final Throwable cause) {
			super(message, cause);
		}

		public UnknownFormatVersionException(final String message) {
			super(message);
		}

		public UnknownFormatVersionException(final Throwable cause) {
			super(cause);
		}
	}

	/**
	 * The input is parsed twice: once as a tree to choose the format, then again by that format to
	 * bind beans into the builder created here.
	 */
	public static DeserializedMaterial deserializeMaterial(final byte[] serializedData,
			final MaterialAttributes attributes)
			throws InvalidDataException, UnknownFormatVersionException, IOException {
		final DeserializedMaterial.DeserializedMaterialBuilder material = new DeserializedMaterial.DeserializedMaterialBuilder(attributes);

		// A null array fails with NullPointerException, not InvalidDataException, so callers see
		// it as a programming error rather than bad file content.
		Objects.requireNonNull(serializedData);
		Objects.requireNonNull(attributes);

		final JSON parser = JsonInternalFormat.makeParser();

		// build() runs only after the chosen format has filled the builder, including any
		// component builders.
		return getFormat(parser, serializedData).deserializeMaterial(parser, serializedData, material).build();
	}

	/**
	 * treeFrom in Jackson jr needs a TreeCodec; JacksonJrsTreeCodec yields the JrsNumber nodes
	 * that deserializeFormatVersion tests for. USE_FIELDS lets the public bean fields be bound
	 * directly.
	 */
	private static JSON makeParser() {
		return JSON.builder()
				.enable(JSON.Feature.USE_FIELDS, JSON.Feature.READ_ONLY)
				.disable(JSON.Feature.PRESERVE_FIELD_ORDERING, JSON.Feature.USE_DEFERRED_MAPS)
				.treeCodec(new JacksonJrsTreeCodec())
				.build();

	}

	private static SerializationFormat getFormat(final JSON parser, final byte[] serializedData)
			throws UnknownFormatVersionException, InvalidDataException, IOException {
		return getFormatForVersion(deserializeFormatVersion(parser, serializedData));
	}

	/**
	 * Cases: {"formatVersion":1} returns 1; a top-level array or a null tree fails as "not a JSON
	 * object"; a missing key or a string such as "1" is not a JrsNumber and fails as invalid;
	 * 3000000000 does not fit an int, so intValueExact throws and that becomes
	 * InvalidDataException.
	 */
	private static int deserializeFormatVersion(final JSON parser, final byte[] serializedData)
			throws InvalidDataException, IOException {
		TreeNode tree = null;
		try {
			tree = parser.treeFrom(serializedData);
		} catch (final JsonProcessingException e) {
			throw new InvalidDataException("The given string was not valid JSON", e);
		}
		if (tree == null || !tree.isObject()) {
			throw new InvalidDataException("The given string was not a JSON object.");
		} else {
			// get returns null for an absent key, and null fails the instanceof test below.
			final TreeNode formatVersionNode = tree.get("formatVersion");
			if (formatVersionNode instanceof final JrsNumber formatVersion) {
				if (formatVersion.isNumber()) {
					try {
						return formatVersion.asBigInteger().intValueExact();
					} catch (final ArithmeticException e) {
						throw new InvalidDataException("The value of the field formatVersion was >INT_MAX!", e);
					}
				} else {
					throw new InvalidDataException("The field formatVersion must be a number!");
				}
			} else {
				throw new InvalidDataException("The field formatVersion was invalid");
			}
		}
	}

	/**
	 * Writes with defaultFormat regardless of which version a material was read from; enablePretty
	 * only changes layout, not content.
	 */
	public static byte[] serializeMaterial(final Material source, final boolean enablePretty)
			throws JSONObjectException, IOException {
		return defaultFormat.serializeMaterial(source, enablePretty);
	}

	/**
	 * With one format: version 1 gives index 0; 0, negative numbers and 2 or higher all throw
	 * UnknownFormatVersionException.
	 */
	private static SerializationFormat getFormatForVersion(final int version) throws UnknownFormatVersionException {
		if (version >= 1 && JsonInternalFormat.formats.size() >= version)
			return JsonInternalFormat.formats.get(version - 1);
		else
			throw new UnknownFormatVersionException(MessageFormat.format("Encountered unknown format version \"{0}\"", version));
	}

	/**
	 * Each version both fills a caller-supplied builder on import and produces the complete byte
	 * array on export.
	 */
	private interface SerializationFormat {
		DeserializedMaterial.DeserializedMaterialBuilder deserializeMaterial(JSON parser, byte[] data,
				DeserializedMaterial.DeserializedMaterialBuilder material)
				throws InvalidDataException, IOException;

		byte[] serializeMaterial(Material source, boolean enablePretty) throws JSONObjectException, IOException;
	}

	/**
	 * Implementation of {@link SerializationFormat} described by formatVersions == 1.
	 * This version stores basic Material attributes, as well as it's associated {@link Measurement} data
	 * and optionally a pair of {@link Material}s for it's components.
	 */
	private static class FormatVersion1 implements SerializationFormat {

		/**
		 * Beans are written through their public fields (USE_FIELDS). Field ordering is requested
		 * only together with pretty printing.
		 */
		@Override
		public byte[] serializeMaterial(final Material source, final boolean enablePretty)
				throws JSONObjectException, IOException {
			final RootBean bean = RootBean.from(source);

			final JSON jsonBase = JSON.std.with(JSON.Feature.USE_FIELDS);
			final JSON json;
			if (enablePretty)
				json = jsonBase.with(JSON.Feature.PRESERVE_FIELD_ORDERING).with(JSON.Feature.PRETTY_PRINT_OUTPUT);
			else
				json = jsonBase;

			return json.asBytes(bean);
		}

		/**
		 * The bytes must hold a material. For a mixture, kind and weight proportions go on the
		 * root builder first, then each component fills its own sub-builder, and finally the
		 * root's own data. Because the root kind is already set, toMaterialType later only adds
		 * the structure for it.
		 */
		@Override
		public DeserializedMaterial.DeserializedMaterialBuilder deserializeMaterial(final JSON parser, final byte[] data,
				final DeserializedMaterial.DeserializedMaterialBuilder result)
				throws InvalidDataException, IOException {
			final RootBean root = deserializeBeans(parser, data);

			if (root.material == null) {
				throw new InvalidDataException("Failed to deserialize material data");
			}

			// isMixture also rejects a material whose type object is missing.
			if (root.material.isMixture()) {
				root.material.createMixtureWithMixtureFieldsFilledIn(result);
			}

			if (root.material.isMixture()) {
				root.material.materialA.toMaterial(result.getMaterialABuilder());
				root.material.materialB.toMaterial(result.getMaterialBBuilder());
				return root.material.toMaterial(result);
			} else {
				return root.material.toMaterial(result);
			}
		}

		/**
		 * The version was checked before this format was chosen, so the assert only restates it
		 * when assertions are enabled. A missing pamVersion is treated as invalid input.
		 */
		private RootBean deserializeBeans(final JSON parser, final byte[] data)
				throws IOException, InvalidDataException {
			final RootBean importedBean = RootBean.deserializeBeans(parser, data);
			assert importedBean.formatVersion == 1;
			if (importedBean.pamVersion == null) {
				throw new InvalidDataException("Failed to deserialize pamVersion");
			}
			return importedBean;
		}

		// Jackson bean classes
		@SuppressWarnings({"unused", "ReassignedVariable", "null"})
		private static class RootBean {
			// Top-level JSON object; the field names are the JSON keys formatVersion, pamVersion
			// and material.
			public int formatVersion = 1;
			public String pamVersion;
			public MaterialBean material;

			// Stamps the current internal version into pamVersion so that a file written here
			// passes the pamVersion check on import.
			public static RootBean from(final Material material) {
				final RootBean result = new RootBean();
				result.formatVersion = 1;
				result.pamVersion = Const.CURRENT_INTERNAL_VERSION;
				result.material = MaterialBean.from(material);
				return result;
			}

			// Bean-binding errors become InvalidDataException; other IOExceptions pass through
			// unchanged.
			public static RootBean deserializeBeans(final JSON parser, final byte[] serializedData)
					throws IOException, InvalidDataException {
				try {
					return parser.beanFrom(RootBean.class, serializedData);
				} catch (final JSONObjectException e) {
					throw new InvalidDataException("Failed to parse beans", e);
				}
			}
		}

		@SuppressWarnings({"unused", "ReassignedVariable"})
		private static class MaterialBean {
			// The fields are the JSON keys of one material. materialA and materialB are filled
			// only for mixtures, and each holds a nested material with the same layout.
			public MaterialTypeBean type;
			public List<MeasurementBean> measurements;
			public Map<String, Object> attributes;
			public MaterialBean materialA;
			public MaterialBean materialB;

			// Static attributes go in first under fixed keys, then weight proportions for
			// mixtures, then dynamic attributes under their own names. Because the map uses put, a
			// dynamic attribute sharing a key with a static one overwrites it. Components are
			// serialized recursively with this same method.
			public static MaterialBean from(final Material material) {
				final MaterialBean result = new MaterialBean();

				result.attributes = new LinkedHashMap<>();
				result.attributes.put("name", material.getString(Attrs.NAME));
				result.attributes.put("producer", material.getString(Attrs.PRODUCER));
				result.attributes.put("editor", material.getString(Attrs.EDITOR));
				result.attributes.put("dateCreated", serializeDateTime(material.getDateTime(Attrs.DATE_CREATED)));
				result.attributes.put("dateChanged", serializeDateTime(material.getDateTime(Attrs.DATE_CHANGED)));
				result.attributes.put("comment", material.getString(Attrs.COMMENT));
				result.attributes.put("chargeNo", material.getString(Attrs.CHARGE_NUMBER));
				// A meltflow value of 0.0 is written as the empty-list marker. On import that
				// marker gives an empty value, whereas a missing key would give 0.0.
				result.attributes.put("mfr", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MFR)));
				result.attributes.put("mfrTestTemperature", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE)));
				result.attributes.put("mfrTestWeight", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT)));
				result.attributes.put("mvr", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MVR)));
				result.attributes.put("mvrTestTemperature", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE)));
				result.attributes.put("mvrTestWeight", serializeMeltflowField(material.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT)));
				if (material instanceof final Mixture mix) {
					// Weight proportions are written as raw doubles with no null marker; on import
					// a missing one defaults to 50.0.
					result.attributes.put("weightPropA",
							mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A));
					result.attributes.put("weightPropB",
							mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B));
				}

				// The map key is attr.name(); on import getObject looks values up by key.name(),
				// so the two must match for a value to round-trip.
				for (final MaterialAttribute attr : material.dynamicAttributes()) {
					result.attributes.put(attr.name(), serializeAttribute(material, attr));
				}

				if (material instanceof final Mixture mix) {
					result.materialA = MaterialBean.from(mix.matARef);
					result.materialB = MaterialBean.from(mix.matBRef);
				}
				result.type = MaterialTypeBean.from(material.typeRef);
				result.measurements = MeasurementBean.from(material.measurementRefs);
				return result;
			}

			// Only an exact zero (including -0.0) becomes the marker; any other value, such as
			// 2.5, is written as a number.
			private static Object serializeMeltflowField(final double v) {
				return v == 0d
						? nullField()
						: v;
			}

			// LocalDateTime.MIN stands for an unset date and becomes the marker; any other value
			// is written as ISO_LOCAL_DATE_TIME text, which getDateTime parses back.
			private static Object serializeDateTime(final LocalDateTime t) {
				return t.equals(LocalDateTime.MIN) ? nullField() :
						t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			}

			// Dispatches on the kind of attribute key. An unset double becomes the marker; choices
			// are written by name, strings as they are, and date-times through serializeDateTime.
			private static Object serializeAttribute(final Material material, final MaterialAttribute attr) {
				return switch (attr.key()) {
					case final MaterialAttributeKey.DoubleAttributeKey<?> key -> material.isSet(key)
							? material.getDoubleOrElseNaN(key)
							: nullField();
					case final MaterialAttributeKey.ChoiceAttributeKey<?> key -> serializeChoice(material, key);
					case final MaterialAttributeKey.StringAttributeKey key -> material.getString(key);
					case final MaterialAttributeKey.DateTimeAttributeKey key -> serializeDateTime(material.getDateTime(key));
				};
			}

			// Stores the enum's name as given by the key, not its ordinal; getChoice reverses it
			// with key.fromName.
			private static <T extends Enum<T>> String serializeChoice(final Material material,
					final MaterialAttributeKey.ChoiceAttributeKey<T> key) {
				return key.toName(material.getEnum(key));
			}

			// An empty list marks an attribute that was written without a value.
			// On import it yields an empty value, while an attribute missing from the
			// file falls back to its default value.
			private static Object nullField() {
				return Collections.emptyList();
			}

			// Marks the root as a mixture whose components are both complete, copies each
			// component's type name from its type bean, and reads both weight proportions with a
			// default of 50.0. Example: a file with only weightPropA = 30.0 yields A = 30.0 and B
			// = 50.0.
			private DeserializedMaterial.DeserializedMaterialBuilder createMixtureWithMixtureFieldsFilledIn(
					final DeserializedMaterial.DeserializedMaterialBuilder result)
					throws InvalidDataException {

				// The kind is set before the component check, so it is already on the builder even
				// when this method then throws.
				result.setKind(KindSettings.mixture(type.deserializeKind(),
						DeserializedMaterial.ComponentState.COMPLETE, DeserializedMaterial.ComponentState.COMPLETE));

				if ((materialA == null) || (materialB == null))
					throw new InvalidDataException("Component Materials are missing for mixture!");
				result.getMaterialABuilder().typeName = Optional.of(materialA.type.name);
				result.getMaterialBBuilder().typeName = Optional.of(materialB.type.name);
				try {
					result.putDouble(Attrs.WEIGHT_PROP_A, getDouble(Attrs.WEIGHT_PROP_A, 50.0d));
					result.putDouble(Attrs.WEIGHT_PROP_B, getDouble(Attrs.WEIGHT_PROP_B, 50.0d));
				} catch (final NullPointerException e) {
					throw new InvalidDataException("A weight proportion was null!");
				}
				return result;
			}

			// Only the two mixture kinds count; Plastic and Filler return false. A missing type
			// object fails here rather than later.
			private boolean isMixture() throws InvalidDataException {
				if (type == null) {
					throw new InvalidDataException("Failed to deserialize material type");
				}
				final Kind kind = type.deserializeKind();
				if ((kind == Kind.PLASTIC_FILLER) || (kind == Kind.PLASTIC_PLASTIC)) {
					return true;
				} else {
					return false;
				}
			}

			// An empty-string default and LocalDateTime.MIN turn into Optional.empty in the
			// getters, so a missing name or date reads as empty. The 0.0 default for meltflow
			// fields is a real value: a missing "mfr" gives 0.0, while the marker [] gives empty.
			private void loadStaticAttributes(final DeserializedMaterial.DeserializedMaterialBuilder result) throws InvalidDataException {
				result.putString(Attrs.NAME, getString(Attrs.NAME, ""));
				result.putString(Attrs.PRODUCER, getString(Attrs.PRODUCER, ""));
				result.putString(Attrs.EDITOR, getString(Attrs.EDITOR, ""));
				result.putTimestamp(Attrs.DATE_CREATED, getDateTime(Attrs.DATE_CREATED, LocalDateTime.MIN));
				result.putTimestamp(Attrs.DATE_CHANGED, getDateTime(Attrs.DATE_CHANGED, LocalDateTime.MIN));
				result.putString(Attrs.COMMENT, getString(Attrs.COMMENT, ""));
				result.putString(Attrs.CHARGE_NUMBER, getString(Attrs.CHARGE_NUMBER, ""));
				try {
					result.putDouble(Attrs.MFR, getDouble(Attrs.MFR, 0.0d));
					result.putDouble(Attrs.MFR_TEST_WEIGHT, getDouble(Attrs.MFR_TEST_WEIGHT, 0.0d));
					result.putDouble(Attrs.MFR_TEST_TEMPERATURE, getDouble(Attrs.MFR_TEST_TEMPERATURE, 0.0d));
					result.putDouble(Attrs.MVR, getDouble(Attrs.MVR, 0.0d));
					result.putDouble(Attrs.MVR_TEST_WEIGHT, getDouble(Attrs.MVR_TEST_WEIGHT, 0.0d));
					result.putDouble(Attrs.MVR_TEST_TEMPERATURE, getDouble(Attrs.MVR_TEST_TEMPERATURE, 0.0d));
				} catch (final NullPointerException e) {
					throw new InvalidDataException("An mfr Attribute was serialized as null!");
				}
			}

			// The kind must already be on the builder, set by toMaterialType or
			// createMixtureWithMixtureFieldsFilledIn; otherwise orElseThrow fails. Only attributes
			// that apply to that kind are read, so unrelated keys in the file are ignored.
			private void loadDynamicAttributes(final DeserializedMaterial.DeserializedMaterialBuilder result)
					throws InvalidDataException {
				final Kind kind = result.getKind().orElseThrow();
				for (final MaterialAttribute attribute : result.applicableDynamicAttributes(kind)) {
					final Optional<?> storedValue =
							switch (attribute) {
								// Choice defaults depend on the kind; the other attribute types
								// have a single default.
								case final MaterialAttribute.DoubleMaterialAttribute<?> attr -> getDouble(attr.key(), attr.defaultValue());
								case final MaterialAttribute.ChoiceMaterialAttribute<?> attr -> getChoice(attr.key(), attr.defaultValue(kind));
								case final MaterialAttribute.StringMaterialAttribute attr -> getString(attr.key(), attr.defaultValue());
								case final MaterialAttribute.DateTimeMaterialAttribute attr -> getDateTime(attr.key(), attr.defaultValue());
							};
					// The value may be Optional.empty, for example from the marker or from an
					// empty default, and is passed on as is.
					result.putAny(attribute.key(), storedValue);
				}
			}

			// The lambda cannot throw the checked InvalidDataException, so it is wrapped inside
			// the stream and rethrown after it. The first invalid measurement aborts the whole
			// list, and the builder's list is then left unassigned.
			private void loadMeasurements(final DeserializedMaterial.DeserializedMaterialBuilder result) throws InvalidDataException {
				try {
					result.measurementRefsList = measurements.stream().map(m -> {
						try {
							return m.toDeserializedMeasurement();
						} catch (final InvalidDataException e) {
							throw new Utils.CheckedExceptionWrapper(e);
						}
					}).toList();
				} catch (final Utils.CheckedExceptionWrapper e) {
					e.rethrow();
				}
			}

			// A default of LocalDateTime.MIN means no default, so an absent key reads as empty. A
			// present value must be a string in ISO_LOCAL_DATE_TIME form; anything else raises
			// InvalidDataException.
			private Optional<LocalDateTime> getDateTime(final MaterialAttributeKey.DateTimeAttributeKey key,
					final LocalDateTime defaultValue) throws InvalidDataException {
				final Optional<LocalDateTime> defaultDateTime =
						defaultValue.equals(LocalDateTime.MIN) ?
								Optional.empty() :
								Optional.of(defaultValue);
				return getObject(key, defaultDateTime, o -> {
					if (!(o instanceof String))
						throw new InvalidDataException(MessageFormat.format("Attribute \"{0}\" had non-string type", key));
					try {
						return Optional.of(LocalDateTime.parse((String) o, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
					} catch (final DateTimeParseException e) {
						throw new InvalidDataException(MessageFormat.format("Attribute \"{0}\" was not a valid timestamp.", key));
					}
				});
			}

			// The default is converted to the key's enum type up front. A present value must be a
			// string, which is resolved by key.fromName.
			private <T extends Enum<T>> Optional<T> getChoice(final MaterialAttributeKey.ChoiceAttributeKey<T> key,
					final Object defaultValue) throws InvalidDataException {
				final Optional<T> safeDefault = Optional.of(key.castValue(defaultValue));
				return getObject(key, safeDefault, o -> {
					if (o instanceof final String choiceName)
						return key.fromName(choiceName);
					else
						throw new InvalidDataException(MessageFormat.format("Attribute \"{0}\" had non-string type", key.name()));
				});
			}

			// An empty default string means no default, so an absent key reads as empty instead of
			// "".
			private Optional<String> getString(final MaterialAttributeKey.StringAttributeKey key, final String defaultValue)
					throws InvalidDataException {
				final Optional<String> defaultString = defaultValue.isEmpty() ? Optional.empty() : Optional.of(defaultValue);
				return getObject(key, defaultString, o -> {
					if (!(o instanceof String))
						throw new InvalidDataException(MessageFormat.format("Attribute \"{0}\" had non-string type", key));
					return Optional.of((String) o);
				});
			}

			// A NaN default means no default. A present value must have been bound as a Double, or
			// InvalidDataException is thrown.
			private Optional<Double> getDouble(final MaterialAttributeKey.DoubleAttributeKey<?> key, final double defaultValue)
					throws InvalidDataException {
				final Optional<Double> defaultOpt = Double.isNaN(defaultValue) ?
						Optional.empty() : Optional.of(defaultValue);
				return getObject(key, defaultOpt, o -> {
					if (!(o instanceof Double))
						throw new InvalidDataException(MessageFormat.format("Attribute \"{0}\" had non-double type", key));
					return Optional.of((Double) o);
				});
			}

			// Resolves a value in three ways. If the key is absent or its value is JSON null, the
			// default is returned. If the value is a list (the nullField marker), the result is
			// empty. Anything else goes to the type-specific mapper, which validates and converts
			// it.
			private <T> Optional<T> getObject(final MaterialAttributeKey key, final Optional<T> defaultValue,
					final Utils.Function<Object, Optional<T>, InvalidDataException> mapper) throws InvalidDataException {

				final Object obj = this.attributes.get(key.name());
				if (wasNotSerialized(obj)) {
					return defaultValue;
				} else if (wasSerializedAsNull(obj)) {
					return Optional.empty();
				} else {
					return mapper.apply(obj);
				}
			}

			// A null value covers both a key absent from the map and a key whose JSON value was
			// null, so both fall back to the default.
			private static boolean wasNotSerialized(final Object obj) {
				if (obj == null)
					return true;

				return false;
			}

			// Any list counts, not only an empty one, so a value of [1] would also read as empty.
			private static boolean wasSerializedAsNull(final Object obj) {
				// an empty list is the marker written by nullField()
				return (obj instanceof List);
			}

			// Validates the required pieces first: the type, a structure for plastics, and the
			// attributes and measurements keys. Loading then follows a fixed order, because
			// toMaterialType must set the kind before loadDynamicAttributes reads it.
			public DeserializedMaterial.DeserializedMaterialBuilder toMaterial(final DeserializedMaterial.DeserializedMaterialBuilder material)
					throws InvalidDataException {
				if (type == null) {
					throw new InvalidDataException("Failed to deserialize material type");
				}
				if ("Plastic".equals(type.kind) && (type.structure == null)) {
					throw new InvalidDataException("The key \"structure\" is required for plastic material types!");
				}
				if (attributes == null) {
					throw new InvalidDataException("Failed to deserialize thiserial attributes");
				}
				if (measurements == null) {
					throw new InvalidDataException("The key \"measurements\" is missing!");
				}

				this.type.toMaterialType(material);

				this.loadStaticAttributes(material);
				this.loadDynamicAttributes(material);

				this.loadMeasurements(material);

				return material;
			}
		}

		@SuppressWarnings({"unused", "null"})
		private static class MaterialTypeBean {
			// Fields for the JSON "type" object. name and structure are only filled on export for
			// non-mixture kinds.
			public String name;
			public String kind;
			public String structure;

			// The kind is always written. For a mixture the name and structure stay null, because
			// the component types carry that information.
			public static MaterialTypeBean from(final MaterialType type) {
				final MaterialTypeBean result = new MaterialTypeBean();
				result.kind = MaterialTypeBean.kindFrom(type.kind);

				if (!Kind.forValue(type.kind).isMixture()) {
					result.structure = MaterialTypeBean.structureFrom(type.structure);
					result.name = type.name;
				}
				return result;
			}

			// Maps the int kind codes to their JSON names: 1 Plastic, 2 Filler, 3
			// PlasticPlasticMixture, 4 PlasticFillerMixture. Any other code throws
			// IllegalStateException.
			public static String kindFrom(final int kind) {
				switch (kind) {
					case 1:
						return "Plastic";
					case 2:
						return "Filler";
					case 3:
						return "PlasticPlasticMixture";
					case 4:
						return "PlasticFillerMixture";
					default:
						throw new IllegalStateException("The given MaterialType has no kind!");
				}
			}

			// -1 means no structure and maps to null; 30 and 31 map to Amorphous and
			// Semi-cristalline. Any other code throws IllegalStateException.
			public static String structureFrom(final int structure) {
				switch (structure) {
					case -1:
						return null;
					case 30:
						return "Amorphous";
					case 31:
						return "Semi-cristalline";
					default:
						throw new IllegalStateException("The given MaterialType has no structure");
				}
			}

			// Exact, case-sensitive match on the four JSON names; null or any other text is
			// invalid input.
			public Kind deserializeKind() throws InvalidDataException {
				if (this.kind == null) {
					throw new InvalidDataException("Encountered invalid material kind");
				}
				final Kind kind;
				switch (this.kind) {
					case "Plastic":
						kind = Kind.PLASTIC;
						break;
					case "Filler":
						kind = Kind.FILLER;
						break;
					case "PlasticFillerMixture":
						kind = Kind.PLASTIC_FILLER;
						break;
					case "PlasticPlasticMixture":
						kind = Kind.PLASTIC_PLASTIC;
						break;
					default:
						throw new InvalidDataException("Encountered invalid material kind");
				}
				return kind;
			}

			// An absent structure gives -1 for mixtures and 30 (Amorphous) otherwise. Since
			// toMaterial already rejects a plastic without a structure, the 30 default applies to
			// fillers.
			public int deserializeStructure(final Kind kind) throws InvalidDataException {
				if (this.structure == null)
					return kind.isMixture() ? -1 : 30;
				else return switch (this.structure) {
					case "Semi-cristalline" -> 31;
					case "Amorphous" -> 30;
					default -> throw new InvalidDataException("Encountered invalid structure");
				};
			}

			// For a non-mixture whose builder has no kind yet, the kind, type name and structure
			// are set. Otherwise, for a mixture root or a builder whose kind is already set, only
			// the structure is added, so an existing kind is not overwritten.
			private void toMaterialType(final DeserializedMaterial.DeserializedMaterialBuilder builder) throws InvalidDataException {
				final Kind kind = this.deserializeKind();
				if ((!kind.isMixture()) && builder.getKind().isEmpty()) {
					builder.setKind(KindSettings.nonMixture(kind));
					builder.setTypeName(name);
					final int structure = deserializeStructure(kind);
					builder.setStructure(structure);
				} else {
					final int structure = deserializeStructure(kind);
					builder.setStructure(structure);
				}
			}
		}

		@SuppressWarnings({"unused", "ReassignedVariable"})
		private static class MeasurementBean {
			// Fields for one entry of the "measurements" array; the scalings and type are stored
			// as text and mapped to int codes on import.
			public String name;
			public String editor;
			public String dateCreated;
			public String dateChanged;
			public int tupleLength;
			public String inputName1;
			public String inputUnit1;
			public String inputScaling1;
			public String inputName2;
			public String inputUnit2;
			public String inputScaling2;
			public String outputName;
			public String outputUnit;
			public String outputScaling;
			public String comment;
			public String type;
			public List<List<Double>> results;

			// A null array becomes an empty list, so the "measurements" key is still written and
			// the import's missing-key check passes.
			public static List<MeasurementBean> from(final Measurement[] measurementRefs) {
				if (measurementRefs == null)
					return Collections.emptyList();

				return Arrays.stream(measurementRefs)
						.map(MeasurementBean::from)
						.collect(Collectors.toList());
			}

			public static MeasurementBean from(final Measurement m) {
				final MeasurementBean result = new MeasurementBean();
				result.name = m.name;
				result.editor = m.editor;
				// Timestamps are written as ISO_LOCAL_DATE_TIME text, the same form
				// parseDateCreated and parseDateChanged read back.
				result.dateCreated = m.dateCreated.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
				result.dateChanged = m.dateChanged.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
				result.tupleLength = m.noOfValues;
				result.inputName1 = m.inputName1;
				result.inputUnit1 = m.inputUnit1;
				result.inputScaling1 = serializeScaling(m.inputScaling1);
				result.inputName2 = m.inputName2;
				result.inputUnit2 = m.inputUnit2;
				result.inputScaling2 = serializeScaling(m.inputScaling2);
				result.outputName = m.outputName;
				result.outputUnit = m.outputUnit;
				result.outputScaling = serializeScaling(m.outputScaling);
				result.comment = m.text;
				result.type = serializeType(m.type);
				// A tuple length of 3 writes [input1, input2, output]; any other length writes
				// [input1, output] and leaves out input2. Example: (1.0, 0.0, 2.0) with length 2
				// becomes [1.0, 2.0].
				result.results = Arrays.stream(m.resTripelRefs).map(t ->
						(result.tupleLength == 3) ?
								Arrays.asList(t.input1, t.input2, t.output) :
								Arrays.asList(t.input1, t.output)
				).collect(Collectors.toList());
				return result;
			}

			// A missing scaling defaults to 40, the code for Linear; Logarithmic is 41 and any
			// other text is invalid.
			private int parseScaling(final String text) throws InvalidDataException {
				if (text == null) {
					return 40;
				} else {
					return switch (text) {
						case "Logarithmic" -> 41;
						case "Linear" -> 40;
						default -> throw new InvalidDataException("Encountered invalid scaling!");
					};
				}
			}

			// Inverse of parseScaling for the two known codes; any other code throws
			// IllegalStateException.
			private static String serializeScaling(final int scaling) {
				return switch (scaling) {
					case 41 -> "Logarithmic";
					case 40 -> "Linear";
					default -> throw new IllegalStateException("The given Scaling was invalid");
				};
			}

			// Parses ISO_LOCAL_DATE_TIME text and converts it to a Timestamp; text in a bad format
			// becomes InvalidDataException with the parse error as cause.
			private Timestamp parseDateCreated() throws InvalidDataException {
				try {
					return Timestamp.valueOf(
							LocalDateTime.parse(this.dateCreated, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
				} catch (final DateTimeParseException e) {
					throw new InvalidDataException("Failed to parse Measurement.dateCreated", e);
				}
			}

			private Timestamp parseDateChanged() throws InvalidDataException {
				try {
					return Timestamp
							.valueOf(LocalDateTime.parse(this.dateChanged, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
				} catch (final DateTimeParseException e) {
					throw new InvalidDataException("Failed to parse Measurement.dateChanged", e);
				}
			}

			// Arguments are evaluated in order, so the first failing parse (dates, then scalings,
			// then type) determines the error reported. The results are converted row by row with
			// resultTripleFromList.
			public DeserializedMaterial.DeserializedMeasurement toDeserializedMeasurement() throws InvalidDataException {
				return new DeserializedMaterial.DeserializedMeasurement(
						this.name,
						this.editor,
						this.parseDateCreated(),
						this.parseDateChanged(),
						this.tupleLength,
						this.inputName1,
						this.inputUnit1,
						this.parseScaling(this.inputScaling1),
						this.inputName2,
						this.inputUnit2,
						this.parseScaling(this.inputScaling2),
						this.outputName,
						this.outputUnit,
						this.parseScaling(this.outputScaling),
						this.comment,
						this.parseType(),
						this.results.stream().map(MeasurementBean::resultTripleFromList).toArray(ResultTripel[]::new)
				);
			}

			// Maps the measurement type text to its code, from Free = 100 to Enthalpy = 106; any
			// other text is invalid input.
			private int parseType() throws InvalidDataException {
				final int result;
				switch (this.type) {
					case "Free":
						result = 100;
						break;
					case "Viscosity":
						result = 101;
						break;
					case "Density":
						result = 102;
						break;
					case "Specific Volume":
						result = 103;
						break;
					case "Heat Conductivity":
						result = 104;
						break;
					case "Heat Capacity":
						result = 105;
						break;
					case "Enthalpy":
						result = 106;
						break;
					default:
						throw new InvalidDataException("Encountered an unknown measurement type!");
				}
				return result;
			}

			// Inverse of parseType; a code outside 100 to 106 throws IllegalStateException.
			private static String serializeType(final int type) {
				return switch (type) {
					case 100 -> "Free";
					case 101 -> "Viscosity";
					case 102 -> "Density";
					case 103 -> "Specific Volume";
					case 104 -> "Heat Conductivity";
					case 105 -> "Heat Capacity";
					case 106 -> "Enthalpy";
					default -> throw new IllegalStateException("The given measurement type was invalid");
				};
			}

			// A two-element row has no second input, so 0.0 is filled in. Example: [1.5, 2.5]
			// gives (1.5, 0.0, 2.5), while [1.5, 2.5, 3.5] keeps all three values.
			private static ResultTripel resultTripleFromList(final List<Double> l) {
				if (l.size() == 2) {
					return new ResultTripel(l.get(0), 0.0d, l.get(1));
				} else {
					return new ResultTripel(l.get(0), l.get(1), l.get(2));
				}
			}
		}

	}

	/**
	 * Reads the given JSON material file and deserializes the material it contains.
	 *
	 * @throws IOException if an IO error occurs when reading the input file
	 */
	@Override
	public DeserializedMaterial importFiles(final Path materialFile,
			final TextFileFormat.DeserializationParams parameters)
			throws ConfiguredImportFormat.UnsupportedFileVariantException,
			ConfiguredImportFormat.InvalidInputFileException, IOException,
			FileParser.FileParserException {
		// The whole file is read into memory at once. The two data errors become the import
		// framework's exceptions, while IOException passes through unchanged.
		try {
			final DeserializedMaterial rootMaterial =
					deserializeMaterial(Files.readAllBytes(materialFile), parameters.matAttr());

			return rootMaterial;
		} catch (final InvalidDataException e) {
			throw new ConfiguredImportFormat.InvalidInputFileException(e);
		} catch (final UnknownFormatVersionException e) {
			throw new ConfiguredImportFormat.UnsupportedFileVariantException(e);
		}
	}

}
