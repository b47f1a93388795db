/*
 * Pairs a file-side value source with its runtime destination; addTo builds the destination's
 * consumers for the file's stored type and lets the file side register them on the builder.
 */
package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.VariantDeserializationInstructions;

public record AttributePair<T>(FileRepresentation<T> fileRepresentation, PamRepresentation<T> runtimeRepresentation) {
    void addTo(VariantDeserializationInstructions.Builder instructionsBuilder) {
        fileRepresentation.addToBuilder(
            instructionsBuilder,
            runtimeRepresentation.toConsumers(
                fileRepresentation.storedType(),
                instructionsBuilder.params()
            )
        );
    }
}
