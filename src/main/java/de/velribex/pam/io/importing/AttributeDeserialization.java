/*
 * Parses one raw attribute string, then passes either the parsed value or, when parsing yields
 * nothing, the raw string to every consumer, all writing into the shared result builder.
 */
package de.velribex.pam.io.importing;

import de.velribex.pam.io.text.TextFileFormat;

import java.util.List;
import java.util.Optional;

public record AttributeDeserialization<T>(
		ValueParser<T> parser,
		List<FileAttributeConsumer<T>> consumers,
		TextFileFormat.DeserializationParams params) {
	public void deserializeAttribute(ConfiguredImportFormat.DeserializationResultBuilder builder, String unparsedValue)
			throws ConfiguredImportFormat.InvalidInputFileException {
		Optional<T> parsedValue = parser.parse(unparsedValue, params);

		// An empty result does not stop the import; each consumer decides how to treat the
		// unparsed text.
		if (parsedValue.isPresent()) {
			T value = parsedValue.get();
			for (FileAttributeConsumer<T> consumer : consumers) {
				consumer.consume(value, builder);
			}
		} else {
			for (FileAttributeConsumer<T> consumer : consumers) {
				consumer.handleUnparsed(unparsedValue, builder);
			}
		}
	}
}
