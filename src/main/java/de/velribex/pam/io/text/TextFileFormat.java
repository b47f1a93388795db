package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.DeserializationInstructions;
import de.velribex.pam.io.importing.FormatVariantDecider;
import de.velribex.pam.io.importing.VariantDeserializationInstructions;
import de.velribex.pam.model.MaterialAttributes;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents how to transform a text file into a list of {@link de.velribex.pam.model.Material}
 * @param variantClass Some enumeration whose elements represent different variants of text files that can be parsed or written.
 */
public record TextFileFormat<V>(
        Class<V> variantClass,
        FormatVariantDecider<V> variantDecider,
        Map<V, FormatVariant> variants
) {
    /**
     * One instance is shared by every variant's instructions built in the same
     * toDeserializationInstructions call.
     */
    public record DeserializationParams(
            Locale formattingLocale,
            MaterialAttributes matAttr
    ) {}

    /**
     * Every call rebuilds the instructions for all variants from these params; map keys are
     * unique, so toMap cannot meet a duplicate.
     */
    public DeserializationInstructions<V> toDeserializationInstructions(DeserializationParams params) {
        var variantDesMap = variants.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        v -> v.getValue().toVariantDeserializationInstructions(params)
                ));

        return new DeserializationInstructions<>(
                variantClass,
                variantDecider,
                variantDesMap
        );
    }

    /**
     *
     * @param variantClass An enumeration representing the various kinds of text files that should be interpretable by this class.
     * @param variantDecider Decides which of those variants a file belongs to
     */
    public static <V extends Enum<V>> TextFileFormatBuilder<V> newBuilder(Class<V> variantClass, FormatVariantDecider<V> variantDecider) {
        // Only enum variant types get a builder, so build can check that every constant has a
        // variant.
        return new TextFileFormatBuilder<>(variantClass, variantDecider);
    }
}
