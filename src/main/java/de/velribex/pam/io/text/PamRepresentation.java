package de.velribex.pam.io.text;

import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.FileAttributeConsumer;
import de.velribex.pam.io.importing.MaterialAOrB;
import de.velribex.pam.io.importing.NameToPaths;
import de.velribex.pam.model.MaterialAttributeKey;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * When reading from files, it must be specified where the information is supposed to go or what kind of information is
 * supposed to be checked.
 */
public sealed interface PamRepresentation<T> {
    /**
     * Returns the consumers that receive one parsed value, possibly none; typed variants use
     * parsedType to pick the consumer kind.
     */
    List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params);


    /**
     * To be used in a route `Material.attribute`.
     */
    public record Attribute<T>(
            DeserializedMaterial.AttributeReference<?> attribute,
            Class<T> clazz
    ) implements PamRepresentation<T> {
        /**
         * Rejects a class that does not match the key kind, e.g. a DoubleAttributeKey with
         * String.class throws IllegalArgumentException; for choice keys it must be the key's exact
         * enum class. The switch is exhaustive, so a new key kind needs a case here.
         */
        public Attribute {
            Class<?> expectedClass = switch (attribute.key()) {
                case MaterialAttributeKey.DoubleAttributeKey k -> Double.class;
                case MaterialAttributeKey.ChoiceAttributeKey<?> k -> k.enumClass();
                case MaterialAttributeKey.StringAttributeKey k -> String.class;
                case MaterialAttributeKey.DateTimeAttributeKey k -> LocalDateTime.class;
            };
            if (!Objects.equals(clazz, expectedClass)) {
                throw new IllegalArgumentException("The attribute %s cannot be stored in a variable of type %s!".formatted(attribute, clazz));
            }
        }

        public List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params) {
           // The casts rely on parsedType being of the same kind as the attribute's key; the
           // constructor checked clazz against the key, not parsedType.
           FileAttributeConsumer<T> consumer = switch (parsedType) {
                case StoredType.StoredDoubleType d -> (FileAttributeConsumer<T>) FileAttributeConsumer.StoreDoubleFileAttribute.of(
                        (DeserializedMaterial.AttributeReference<MaterialAttributeKey.DoubleAttributeKey>) attribute,
                        d.unit()
                );
                // A generic helper lets the enum type parameter be named in the casts.
                case StoredType.StoredChoiceType<?> c -> makeStoreChoiceFileAttribute();
                case StoredType.StoredStringType s -> (FileAttributeConsumer<T>) new FileAttributeConsumer.StoreStringAttribute(
                        (DeserializedMaterial.AttributeReference<MaterialAttributeKey.StringAttributeKey>) attribute
                );
                case StoredType.StoredTimestampType t -> (FileAttributeConsumer<T>) new FileAttributeConsumer.StoreTimestampAttribute(
                    (DeserializedMaterial.AttributeReference<MaterialAttributeKey.DateTimeAttributeKey>) attribute
                );
           };

           // Always exactly one consumer for a plain attribute.
           return List.of(consumer);
        }

        /**
         * The casts are unchecked; U has no enum class to be checked against at runtime.
         */
        private <U extends Enum<U>> FileAttributeConsumer<T> makeStoreChoiceFileAttribute() {
            var ref = (DeserializedMaterial.AttributeReference<MaterialAttributeKey.ChoiceAttributeKey<U>>) attribute;
            var consumer = new FileAttributeConsumer.StoreChoiceFileAttribute<>(ref);
            return (FileAttributeConsumer<T>) consumer;
        }
    }

    /**
     * When reading from file, the component path is set from the file attribute using the given mapping.
     */
    public record ComponentPath(MaterialAOrB aOrB, NameToPaths mapping) implements PamRepresentation<String> {
        /**
         * parsedType and params are unused; the mapping sets the component path for the side given
         * by aOrB.
         */
        public List<FileAttributeConsumer<String>> toConsumers(StoredType<String> parsedType, TextFileFormat.DeserializationParams params) {
            return List.of(new FileAttributeConsumer.SetComponentPathFromFileAttribute(mapping(), aOrB()));
        }
    }

    /**
     * To be used when a value in a file is expected to equal the given value.
     */
    public record Constant<T>(T value) implements PamRepresentation<T> {
        public List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params) {
            // The file value is only checked against value, never stored.
            return List.of(new FileAttributeConsumer.ExpectValueOfFileAttribute<>(value()));
        }
    }

    /**
     * To be used when the consumer is created by a custom factory from the deserialization parameters.
     */
    public record Custom<T>(Function<TextFileFormat.DeserializationParams, FileAttributeConsumer<T>> consumerFactory) implements PamRepresentation<T> {
        public List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params) {
            // The factory is applied on every call, with the same params the instructions are
            // built with.
            return List.of(consumerFactory.apply(params));
        }
    }

    /**
     * To be used when information is supposed to be mapped to multiple PamRepresentations.
     */
    public record MultipleRepresentation<T>(List<PamRepresentation<T>> pamRep) implements PamRepresentation<T> {
        public List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params) {
            // Child consumers are concatenated in list order, each child given the same parsedType
            // and params; an empty list yields no consumers.
            return pamRep.stream().flatMap(parentRep -> parentRep.toConsumers(parsedType, params).stream()).toList();
        }
    }

    /**
     * Stores the value as the material type name of the given mixture component.
     */
    public record MaterialTypeName(DeserializedMaterial.AttributeReference.MixtureComponent mixtureComponent) implements PamRepresentation<String> {
        public List<FileAttributeConsumer<String>> toConsumers(StoredType<String> parsedType, TextFileFormat.DeserializationParams params) {
            return List.of(new FileAttributeConsumer.StoreMaterialTypeName(mixtureComponent));
        }
    }

    /**
     * No use for this value.
     */
    public record Discarded<T>() implements PamRepresentation<T> {
        public List<FileAttributeConsumer<T>> toConsumers(StoredType<T> parsedType, TextFileFormat.DeserializationParams params) {
            // No consumers, so whatever the file representation registers reaches nothing.
            return List.of();
        }
    }
}
