package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.AttributeDeserialization;
import de.velribex.pam.io.importing.FileAttributeConsumer;
import de.velribex.pam.io.importing.FixedValue;
import de.velribex.pam.io.importing.ParsedFile;
import de.velribex.pam.io.importing.ValueParser;
import de.velribex.pam.io.importing.VariantDeserializationInstructions;

import java.util.List;

/**
 * Says where a value comes from in the file; consumers are built for the stored type it reports.
 */
public sealed interface FileRepresentation<T> {
    StoredType<T> storedType();

    void addToBuilder(VariantDeserializationInstructions.Builder instructionsBuilder, List<FileAttributeConsumer<T>> consumer);

    /**
     * To be used in a route `Material.attribute`.
     * @param required whether the file is required to contain this parse path.
     * @param parser Only this parser can assign the expected value to the destination attribute.
     */
    public record Stored<T>(ParsedFile.ParsePath path, boolean required, StoredType<T> storedType, ValueParser<T> parser) implements FileRepresentation<T> {
        public void addToBuilder(VariantDeserializationInstructions.Builder instructionsBuilder, List<FileAttributeConsumer<T>> consumer) {
            instructionsBuilder.addPathDeserialization(
                    path,
                    new AttributeDeserialization<>(
                            parser,
                            consumer,
                            instructionsBuilder.params()
                    )
            );

            // Only required paths are registered as such; an optional path just gets its
            // deserialization added.
            if (required) {
                instructionsBuilder.addRequiredPath(path);
            }
        }
    }

    /**
     * To be used in a route `Material.attribute` where the attribute is ignored when parsing the document.
     */
    public record NotStored<T>(T value, StoredType<T> storedType) implements FileRepresentation<T> {
            public void addToBuilder(VariantDeserializationInstructions.Builder instructionsBuilder, List<FileAttributeConsumer<T>> consumer) {
            // No file path is read: each consumer gets the same fixed value, so an empty consumer
            // list adds nothing.
            for (var c : consumer) {
                instructionsBuilder.addFixedValue(new FixedValue<>(value, c));
            }
        }
    }

}
