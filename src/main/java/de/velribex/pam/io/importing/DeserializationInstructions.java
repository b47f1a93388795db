/*
 * Bundles a variant type, the decider choosing a variant, and each variant's instructions.
 */
package de.velribex.pam.io.importing;

import java.util.Map;

public record DeserializationInstructions<V>(
		Class<V> variantClass,
		FormatVariantDecider<V> variantDecider,
		Map<V, VariantDeserializationInstructions> deserVariants) {
}
