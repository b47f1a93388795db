package de.velribex.pam.io.importing;

import java.util.Optional;

/**
 * Tells which variant of a format a parsed file is; empty if the file matches none.
 */
@FunctionalInterface
public interface FormatVariantDecider<V> {
	Optional<V> decide(ParsedFile file);
}
