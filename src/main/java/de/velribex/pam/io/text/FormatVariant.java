/*
 * Describes one variant of a text format and compiles it into deserialization instructions: a
 * builder is seeded with the kind settings and params, each attribute pair registers itself in
 * list order, and the import warnings are attached before building.
 */
package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.importing.VariantDeserializationInstructions;

import java.util.List;

public record FormatVariant(
        KindSettings kindSettings,
        List<AttributePair<?>> attributePairs,
        List<DeserializedMaterial.ImportWarning> importWarnings
) {
    VariantDeserializationInstructions toVariantDeserializationInstructions(TextFileFormat.DeserializationParams params) {
        var instructionsBuilder = VariantDeserializationInstructions.newBuilder(kindSettings, params);

        for (var attrPair : attributePairs) {
            attrPair.addTo(instructionsBuilder);
        }

        instructionsBuilder.setImportWarnings(importWarnings);

        return instructionsBuilder.build();
    }
}
