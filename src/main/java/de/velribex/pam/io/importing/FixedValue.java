package de.velribex.pam.io.importing;

/**
 * A value that is not read from the file but handed to its consumer on every import.
 */
public record FixedValue<T>(T value, FileAttributeConsumer<T> consumer) {
	void applyTo(ConfiguredImportFormat.DeserializationResultBuilder builder)
			throws ConfiguredImportFormat.InvalidInputFileException {
		consumer.consume(value, builder);
	}
}
