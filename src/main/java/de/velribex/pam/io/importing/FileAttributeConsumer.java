package de.velribex.pam.io.importing;

import de.velribex.pam.model.MaterialAttributeKey;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.measure.IncommensurableException;
import javax.measure.UnconvertibleException;
import javax.measure.Unit;
import javax.measure.UnitConverter;

/**
 * Receives the value of one file entry and puts it into the deserialization result. consume gets
 * the parsed value; handleUnparsed gets the raw text when the value could not be parsed.
 */
public interface FileAttributeConsumer<T> {
	void consume(T fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results)
			throws ConfiguredImportFormat.InvalidInputFileException;

	void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder)
			throws ConfiguredImportFormat.InvalidInputFileException;

	/**
	 * Stores a number, converted from the unit it has in the file to the default unit of the
	 * attribute. An unparsable number is kept as an unparsed attribute.
	 */
	record StoreDoubleFileAttribute(
			DeserializedMaterial.AttributeReference<? extends MaterialAttributeKey.DoubleAttributeKey<?>> attribute,
			UnitConverter converter) implements FileAttributeConsumer<Double> {

		/**
		 * @param attribute a reference to a double attribute
		 * @param fileUnit  the unit of the number as written in the file
		 * @throws IllegalArgumentException if the attribute is no double attribute or fileUnit
		 *                                  cannot be converted to its unit
		 */
		public static StoreDoubleFileAttribute of(DeserializedMaterial.AttributeReference<?> attribute, Unit<?> fileUnit) {
			if (!(attribute.key() instanceof MaterialAttributeKey.DoubleAttributeKey<?> key)) {
				throw new IllegalArgumentException("The attribute %s does not hold a number.".formatted(attribute.key().name()));
			}
			Unit<?> attributeUnit = key.defaultUnit();
			try {
				return new StoreDoubleFileAttribute(
						new DeserializedMaterial.AttributeReference<>(attribute.component(), key),
						fileUnit.getConverterToAny(attributeUnit));
			} catch (IncommensurableException | UnconvertibleException e) {
				throw new IllegalArgumentException("The unit %s cannot be converted to %s, the unit of %s."
						.formatted(fileUnit, attributeUnit, key.name()), e);
			}
		}

		@Override
		public void consume(Double fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			results.getMatBuilder().putDouble(attribute, Optional.of(converter.convert(fileAttributeValue.doubleValue())));
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) {
			builder.getMatBuilder().putUnparsedAttribute(attribute, unparsedValue);
		}
	}

	record StoreStringAttribute(
			DeserializedMaterial.AttributeReference<MaterialAttributeKey.StringAttributeKey> attribute)
			implements FileAttributeConsumer<String> {
		@Override
		public void consume(String fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			results.getMatBuilder().putString(attribute, Optional.of(fileAttributeValue));
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) {
			builder.getMatBuilder().putUnparsedAttribute(attribute, unparsedValue);
		}
	}

	record StoreTimestampAttribute(
			DeserializedMaterial.AttributeReference<MaterialAttributeKey.DateTimeAttributeKey> attribute)
			implements FileAttributeConsumer<LocalDateTime> {
		@Override
		public void consume(LocalDateTime fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			results.getMatBuilder().putTimestamp(attribute, Optional.of(fileAttributeValue));
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) {
			builder.getMatBuilder().putUnparsedAttribute(attribute, unparsedValue);
		}
	}

	record StoreChoiceFileAttribute<U extends Enum<U>>(
			DeserializedMaterial.AttributeReference<MaterialAttributeKey.ChoiceAttributeKey<U>> attribute)
			implements FileAttributeConsumer<U> {
		@Override
		public void consume(U fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			results.getMatBuilder().putChoice(attribute, Optional.of(fileAttributeValue));
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) {
			builder.getMatBuilder().putUnparsedAttribute(attribute, unparsedValue);
		}
	}

	/**
	 * Adds the locations that the mapping gives for the component name to the locations of
	 * component A or B, where the import looks for that component's file.
	 */
	record SetComponentPathFromFileAttribute(NameToPaths mapping, MaterialAOrB aOrB)
			implements FileAttributeConsumer<String> {
		@Override
		public void consume(String fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			List<Path> paths = mapping.toPaths(fileAttributeValue);
			switch (aOrB) {
				case MATERIAL_A -> results.getMatALocations().addAll(paths);
				case MATERIAL_B -> results.getMatBLocations().addAll(paths);
			}
		}

		/**
		 * Without a readable name the component's file cannot be found.
		 */
		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder)
				throws ConfiguredImportFormat.InvalidInputFileException {
			throw new ConfiguredImportFormat.InvalidInputFileException(
					"The name \"%s\" of mixture component %s could not be read.".formatted(unparsedValue, aOrB));
		}
	}

	/**
	 * Checks that the file holds the expected value; any other value, or one that cannot be parsed,
	 * makes the file invalid.
	 */
	record ExpectValueOfFileAttribute<T>(T expectedValue) implements FileAttributeConsumer<T> {
		@Override
		public void consume(T fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results)
				throws ConfiguredImportFormat.InvalidInputFileException {
			if (!Objects.equals(expectedValue, fileAttributeValue)) {
				throw new ConfiguredImportFormat.InvalidInputFileException(
						"Expected the value \"%s\", but the file holds \"%s\".".formatted(expectedValue, fileAttributeValue));
			}
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder)
				throws ConfiguredImportFormat.InvalidInputFileException {
			throw new ConfiguredImportFormat.InvalidInputFileException(
					"Expected the value \"%s\", but the file holds \"%s\".".formatted(expectedValue, unparsedValue));
		}
	}

	/**
	 * Stores the value as the material type name of the root material or of a mixture component.
	 * An unparsable value leaves the type name unset, as if the entry were missing.
	 */
	record StoreMaterialTypeName(DeserializedMaterial.AttributeReference.MixtureComponent component)
			implements FileAttributeConsumer<String> {
		@Override
		public void consume(String fileAttributeValue, ConfiguredImportFormat.DeserializationResultBuilder results) {
			results.getMatBuilder().getComponent(component).setTypeName(fileAttributeValue);
		}

		@Override
		public void handleUnparsed(String unparsedValue, ConfiguredImportFormat.DeserializationResultBuilder builder) {
			// Nothing to store: the material keeps no type name, the same as without the entry.
		}
	}
}
