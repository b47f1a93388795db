package de.velribex.pam.io.importing;

import de.velribex.pam.io.text.TextFileFormat;

import java.util.Optional;

/**
 * Converts the raw text of a file entry into a value. An empty result means the text could not be
 * parsed; the consumers then get the raw text instead.
 */
@FunctionalInterface
public interface ValueParser<T> {
	Optional<T> parse(String raw, TextFileFormat.DeserializationParams params);
}
