package de.velribex.pam.io.importing;

import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialType;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.ResultTripel;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A material deserialized from a certain format (e.g. xml). These deserialized materials can be
 * converted to conventional materials.
 *
 * @param kind                The kind of the material
 * @param structure           The molecular structure value of the material, or -1 if undefined
 * @param attributes          The parsed attributes of the material
 * @param importWarnings      Warnings that occurred while importing this material
 * @param unparsedAttributes  Contains all attributes that could not be parsed due to their value
 *                            being invalid.
 * @param typeName            The name of the default material type. Only defined for root Materials,
 *                            but not for their components.
 * @param matA                Equivalent to matARef in old materials, but also only defined for
 *                            mixtures.
 * @param matAState           Whether the mixture's component A has its data (value & type name) fully
 *                            or only partially written. May only be partial if matA is defined.
 * @param matB                Equivalent to matBRef in old materials, but also only defined for mixtures
 * @param matBState           Whether the mixture's component B has its data (value & type name) fully
 *                            or only partially written. May only be partial if matB is defined.
 * @param measurementRefsList A list of all measurements the material references.
 */
public record DeserializedMaterial(Kind kind, int structure,
                                   AttributeMap attributes,
                                   List<ImportWarning> importWarnings,
                                   Map<MaterialAttributeKey , String> unparsedAttributes,
                                   String typeName, Optional<DeserializedMaterial> matA,
                                   ComponentState matAState,
                                   Optional<DeserializedMaterial> matB,
                                   ComponentState matBState,
                                   List<DeserializedMeasurement> measurementRefsList) {

    public enum ImportWarning {
        SIGMA_FIBER_FILLED_POLYMER
    }

    /**
     * The deserialized data of a {@link Measurement}, from which a new Measurement can be created.
     */
    public record DeserializedMeasurement(
            String name,
            String editor,
            Timestamp dateCreated,
            Timestamp dateChanged,
            int noOfValues,
            String inputName1,
            String inputUnit1,
            int inputScaling1,
            String inputName2,
            String inputUnit2,
            int inputScaling2,
            String outputName,
            String outputUnit,
            int outputScaling,
            String text,
            int type,
            ResultTripel[] resTripelRefs
    ) {
        /**
         * Copies the associated values to a new Measurement object
         * @return A measurement equal in contents to this one
         */
        public Measurement getMeasurement() {
            return new Measurement(
                    name,
                    editor,
                    dateCreated,
                    dateChanged,
                    noOfValues,
                    inputName1,
                    inputUnit1,
                    inputScaling1,
                    inputName2,
                    inputUnit2,
                    inputScaling2,
                    outputName,
                    outputUnit,
                    outputScaling,
                    text,
                    type,
                    resTripelRefs
            );
        }
    }

    /**
     * PARTIAL means only part of the component's data (value and type name) was written.
     */
    public enum ComponentState {
        COMPLETE, PARTIAL
    }

    /**
     * Addresses an attribute either on the material itself or on one of its mixture components.
     */
    public record AttributeReference<T extends MaterialAttributeKey>(MixtureComponent component, T key) {
        public enum MixtureComponent {ROOT_MATERIAL, COMPONENT_A, COMPONENT_B}
    }

    /**
     * Contains two views on the attributes stored in this map - both as a {@link MaterialAttributes} instance, and
     * according to the plain database representation.
     */
    public record AttributeMap(Map<MaterialAttributeKey, Optional<?>> attributes,
                               MaterialAttributes materialAttributes) {

        public AttributeMap(Map<MaterialAttributeKey, Optional<?>> attributes, MaterialAttributes materialAttributes) {
            // Map.copyOf rejects null keys and null Optionals and makes the map unmodifiable. An
            // absent value is therefore either a missing key or Optional.empty().
            this.attributes = Map.copyOf(attributes);
            this.materialAttributes = materialAttributes;
        }

        public Optional<?> get(MaterialAttributeKey attribute) {
            // Flattens both forms of absence, a missing key and a stored empty Optional, into one
            // empty result.
            return Optional.ofNullable(attributes.get(attribute)).flatMap(x->x);
        }

        public Optional<Double> getDouble(MaterialAttributeKey.DoubleAttributeKey<?> key) {
            // The cast throws ClassCastException if the key was stored with a value of another
            // type.
            return get(key).map(v -> (Double)v);
        }

        public <T extends Enum<T>> Optional<T> getChoice(MaterialAttributeKey.ChoiceAttributeKey<T> key) {
            return get(key).map(v -> key.castValue(v));
        }

        public Optional<String> getString(MaterialAttributeKey.StringAttributeKey key) {
            return get(key).map(v -> (String)v);
        }

        public Optional<LocalDateTime> getDateTime(MaterialAttributeKey.DateTimeAttributeKey key) {
            return get(key).map(v -> (LocalDateTime)v);
        }

        @SuppressWarnings("SameParameterValue")
        public <T> AttributeMap withAttribute(MaterialAttributeKey matAttr, Optional<T> value) {
            // Copy-on-write: this map is left unchanged. Unlike the builder, an existing value for
            // the key is replaced instead of rejected.
            Map<MaterialAttributeKey, Optional<?>> matAttributes = new HashMap<>(this.attributes);
            matAttributes.put(matAttr, value);
            return new AttributeMap(matAttributes, materialAttributes);
        }

        public Set<Map.Entry<MaterialAttributeKey, Optional<?>>> getEntrySet() {
            return this.attributes.entrySet();
        }


    }



    /**
     * Creates an instance of DeserializedMaterial
     * @param attributes A view on all attributes of this material that were parsed according
     *                         to the pre-update attribute definition
     * @param importWarnings Contains importWarning for this individual material
     * @param unparsedAttributes All attributes that could not be parsed.
     */
    public DeserializedMaterial(Kind kind, int structure, AttributeMap attributes,
                                List<ImportWarning> importWarnings,
                                Map<MaterialAttributeKey, String> unparsedAttributes,
                                String typeName, Optional<DeserializedMaterial> matA,
                                ComponentState matAState,
                                Optional<DeserializedMaterial> matB,
                                ComponentState matBState,
                                List<DeserializedMeasurement> measurementRefsList
    ) {
        // The kinds of the components actually present must equal exactly what the material's kind
        // declares, so a present or absent component that the kind does not expect is rejected.
        // This runs before the null checks below, so a null kind fails here with a
        // NullPointerException.
        Kind.ComponentKinds componentKinds = new Kind.ComponentKinds(matA.map(DeserializedMaterial::kind), matB.map(DeserializedMaterial::kind));
        if (!Objects.equals(componentKinds, kind.getComponentKinds())) {
            throw new IllegalArgumentException(String.format(
                    "The material has kind %s, but the kinds of its components are %s",
                    kind, componentKinds
            ));
        }
        // PARTIAL is only legal for a component that exists, while COMPLETE is accepted either
        // way.
        if(matAState == ComponentState.PARTIAL && matA.isEmpty()) {
            throw new IllegalArgumentException("matA is not present," +
                    " but matAState indicates that is partially defined.");
        }
        if(matBState == ComponentState.PARTIAL && matB.isEmpty()) {
            throw new IllegalArgumentException("matB is not present," +
                    " but matBState indicates that is partially defined.");
        }
        this.kind = Objects.requireNonNull(kind);
        this.structure = Objects.requireNonNull(structure);
        this.attributes = Objects.requireNonNull(attributes);
        // Map.copyOf and List.copyOf below throw on null entries and detach this record from the
        // builder's still-mutable collections.
        this.unparsedAttributes = Map.copyOf(unparsedAttributes);
        this.typeName = typeName;
        this.matA = Objects.requireNonNull(matA);
        this.matAState = Objects.requireNonNull(matAState);
        this.matB = Objects.requireNonNull(matB);
        this.matBState = Objects.requireNonNull(matBState);
        this.importWarnings = List.copyOf(importWarnings);
        this.measurementRefsList = List.copyOf(measurementRefsList);
    }

    public MaterialType makeMaterialType() {
        // Mixture types never get a name or a structure, whatever typeName and structure hold.
        if (kind.isMixture()) {
            return new MaterialType(null, kind.getValue(), -1);
        }
        return new MaterialType(this.typeName, this.kind.getValue(), structure);
    }

    /**
     * Converts this DeserializedMaterial to a normal material, with this material's
     * references linked to the ones provided as a parameter, and a given {@link MaterialType}.
     *  @param compA The component A of the resulting material (i.e., equivalent to MatARef in
     *               Mixture)
     * @param compB The component B of the resulting material (i.e., equivalent to MatBRef in
*               Mixture)
     * @param type The material type that the resulting type gets associated with
     */
    public Material deserializedToMaterial(Optional<Material> compA, Optional<Material> compB, MaterialType type) {
        // The given type must have exactly this material's kind.
        if(type.getKind() != kind) {
            throw new IllegalArgumentException();
        }
        Material resultMat;
        if(!kind.isMixture()) {
            // regular material
            resultMat = new Material(kind, attributes.materialAttributes);
            // Only keys present in the map are written. A key mapped to an empty Optional is
            // written with a default value instead.
            for (Map.Entry<MaterialAttributeKey, Optional<?>> entry : attributes.getEntrySet()) {
                setMaterialAttribute(resultMat, entry.getKey());
            }
            resultMat.typeRef = type;
            resultMat.measurementRefs = new Measurement[measurementRefsList.size()];
            // Index i keeps each measurement at its list position, and every entry gets its own
            // new Measurement.
            for (int i = resultMat.measurementRefs.length - 1; i >= 0 ; i--) {
                DeserializedMeasurement measurement = measurementRefsList.get(i);
                resultMat.measurementRefs[i] = measurement.getMeasurement();

            }

        }else{
            // mixture
            if (compA.isEmpty() || compB.isEmpty()){
                throw new IllegalArgumentException();
            }
            Mixture resultMix;
            resultMix = new Mixture(kind, attributes.materialAttributes);
            resultMix.matARef = compA.get();
            resultMix.matBRef = compB.get();
            for(Map.Entry<MaterialAttributeKey, Optional<?>> entry: attributes.getEntrySet()) {
                setMaterialAttribute(resultMix, entry.getKey());
            }
            resultMix.typeRef = type;
            resultMix.measurementRefs = measurementRefsList.stream().map(DeserializedMeasurement::getMeasurement)
                    .toArray(Measurement[]::new);
            resultMat = resultMix;
        }
        return resultMat;

    }

    public Material deserializedToMaterial() {
        MaterialType type = makeMaterialType();
        Optional<Material> matA = Optional.empty();
        Optional<Material> matB = Optional.empty();
        if(kind.isMixture()) {
            // Components are converted first and recursively. get() throws NoSuchElementException
            // if a mixture lacks a component.
            matA = Optional.of(this.matA.get().deserializedToMaterial());
            matB = Optional.of(this.matB.get().deserializedToMaterial());
            deserializedToMaterial(matA, matB, type);
        }
        return deserializedToMaterial(matA, matB, type);
    }

    private void setMaterialAttribute(Material resultMat, MaterialAttributeKey key) {
        Optional<?> value = attributes.get(key);
        switch (key) {
            // An empty double is stored as NaN, an empty string as "", and an empty date-time as
            // LocalDateTime.MIN.
            case MaterialAttributeKey.DoubleAttributeKey<?> akey -> resultMat.setDouble(akey, value.map(v -> ((Double) v).doubleValue()).orElse(Double.NaN));
            case MaterialAttributeKey.ChoiceAttributeKey<?> akey -> {
                setEnumAttribute(resultMat, value, akey);
            }
            case MaterialAttributeKey.StringAttributeKey akey -> resultMat.setString(akey, value.map(v -> (String)v).orElse(""));
            case MaterialAttributeKey.DateTimeAttributeKey akey -> resultMat.setDateTime(akey, value.map(v -> (LocalDateTime)v).orElse(LocalDateTime.MIN));
        }

    }

    // Separate generic method so that the enum type of the key can be captured.
    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> void setEnumAttribute(Material mat, Optional<?> value, MaterialAttributeKey.ChoiceAttributeKey<E> key) {
        // castValue of this key types the value. An empty value is passed on, and setEnumOrDefault
        // decides what to store for it.
        Optional<E> safeValue = value.map(v -> key.castValue(v));

        mat.setEnumOrDefault(key, safeValue);
    }

    public static DeserializedMaterialBuilder newBuilder(MaterialAttributes attributes) {
        return new DeserializedMaterialBuilder(attributes);
    }

    public static class DeserializedMaterialBuilder {
        private Optional<Kind> kind = Optional.empty();
        private final AttributeMapBuilder attributes;
        private final HashMap<MaterialAttributeKey, String> unparsedAttributes = new HashMap<>();

        public Optional<String> typeName = Optional.empty();
        private Optional<DeserializedMaterialBuilder> matA = Optional.empty();
        private ComponentState matAState = ComponentState.COMPLETE;
        private Optional<DeserializedMaterialBuilder> matB = Optional.empty();
        private ComponentState matBState = ComponentState.COMPLETE;
        private List<ImportWarning> importWarnings = new ArrayList<>();
        /**
         * -1 marks an undefined structure, which getStructure may fill in from the attributes.
         */
        private int structure = -1;
        public List<DeserializedMeasurement> measurementRefsList = new ArrayList<>();

        public DeserializedMaterialBuilder(MaterialAttributes attributes) {
           this.attributes = new AttributeMapBuilder(attributes);
        }

        /**
         * The kind can be set only once. For a mixture this creates fresh component builders that
         * share this builder's MaterialAttributes and are themselves non-mixtures. It throws if
         * the mixture kind does not name both component kinds. Component-routed puts and
         * getMaterialA/BBuilder only work after this call.
         */
        public void setKind(KindSettings kind) {
            if (this.kind.isPresent()) {
                throw new IllegalStateException("The material's kind has already been set.");
            }
            this.kind = Optional.of(kind.kind());
            if (kind instanceof KindSettings.MixtureKind mixtureKind) {
                Kind.ComponentKinds componentKinds = kind.kind().getComponentKinds();

                this.matA = Optional.of(newBuilder(attributes.materialAttributes));
                matA.get().setKind(KindSettings.nonMixture(componentKinds.kindA().orElseThrow()));
                this.matB = Optional.of(newBuilder(attributes.materialAttributes));
                matB.get().setKind(KindSettings.nonMixture(componentKinds.kindB().orElseThrow()));
                matAState = mixtureKind.componentA();
                matBState = mixtureKind.componentB();

            }else{
                // Reset so that a non-mixture never carries component builders or PARTIAL states
                // into build().
                matA = Optional.empty();
                matB = Optional.empty();
                matAState = ComponentState.COMPLETE;
                matBState = ComponentState.COMPLETE;
            }

        }

        /**
         * Requires setKind first, and is rejected for mixtures, matching makeMaterialType, which
         * never names mixture types.
         */
        public void setTypeName(String typeName) {
            if (kind.isEmpty()) {
                throw new IllegalStateException("The material's kind has not been set yet.");
            }
            if (kind.get().isMixture()) {
                throw new IllegalStateException("Mixtures' material types do not have names.");
            }
            this.typeName = Optional.of(typeName);
        }

        public void setStructure(int structure) {
            this.structure = structure;
        }

        public void putString(MaterialAttributeKey.StringAttributeKey attribute, Optional<String> value) {
            this.attributes.putString(attribute, value);
        }

        public void putString(AttributeReference<MaterialAttributeKey.StringAttributeKey> attributeRef,
                              Optional<String> value) {
            // Routes to the root or to a component builder. It throws IllegalStateException if
            // that component does not exist, as for a non-mixture or before setKind.
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putString(attributeRef.key(), value);
        }

        public void putDouble(MaterialAttributeKey.DoubleAttributeKey<?> attribute, Optional<Double> value) {
            this.attributes.putDouble(attribute, value);
        }

        public void putDouble(AttributeReference<? extends MaterialAttributeKey.DoubleAttributeKey<?>> attributeRef,
                              Optional<Double> value) {
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putDouble(attributeRef.key(), value);
        }

        public void putAny(MaterialAttributeKey attribute, Optional<?> value) {
            this.attributes.putAny(attribute, value);
        }

        public void putAny(AttributeReference<?> attributeRef, Optional<?> value) {
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putAny(attributeRef.key(), value);
        }

        public <T extends Enum<T>> void putChoice(MaterialAttributeKey.ChoiceAttributeKey<T> attribute, Optional<T> value) {
            this.attributes.putChoice(attribute, value);
        }

        public <T extends Enum<T>> void putChoice(AttributeReference<MaterialAttributeKey.ChoiceAttributeKey<T>> attributeRef,
                                                  Optional<T> value) {
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putChoice(attributeRef.key(), value);
        }

        public void putTimestamp(MaterialAttributeKey.DateTimeAttributeKey attribute, Optional<LocalDateTime> value) {
            this.attributes.putTimestamp(attribute, value);
        }

        public void putTimestamp(AttributeReference<MaterialAttributeKey.DateTimeAttributeKey> attributeRef,
                                 Optional<LocalDateTime> value) {
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putTimestamp(attributeRef.key(), value);
        }

        /**
         * Unlike the typed puts, this silently overwrites an earlier unparsed value for the same
         * key.
         */
        public void putUnparsedAttribute(MaterialAttributeKey attribute, String unparsedValue) {
            unparsedAttributes.put(attribute, unparsedValue);
        }

        public void putUnparsedAttribute(AttributeReference<?> attributeRef, String unparsedValue) {
            DeserializedMaterialBuilder subBuilder = getComponent(attributeRef.component());
            subBuilder.putUnparsedAttribute(attributeRef.key(), unparsedValue);
        }

        public DeserializedMaterialBuilder getMaterialABuilder() {
            return matA.orElseThrow(() -> new IllegalStateException(
                    "This material does not have a component material A"
            ));
        }

        public DeserializedMaterialBuilder getMaterialBBuilder() {
            return matB.orElseThrow(() -> new IllegalStateException(
                    "This material does not have a component material B"
            ));
        }

        public DeserializedMaterial build() {
            // Arguments are evaluated left to right, so a missing kind fails here with the message
            // below before getStructure() can reach its own orElseThrow. Component builders are
            // built recursively, and typeName becomes null when it was never set, which is always
            // the case for mixtures.
            return new DeserializedMaterial(
                    this.kind.orElseThrow(() -> new IllegalStateException(
                            "No kind has been defined for this material!"
                    )), getStructure(),
                    this.attributes.build(), this.importWarnings,this.unparsedAttributes,
                    this.typeName.orElse(null),
                    this.matA.map(DeserializedMaterialBuilder::build),
                    this.matAState,
                    this.matB.map(DeserializedMaterialBuilder::build),
                    this.matBState,
                    this.measurementRefsList
            );
        }

        /**
         * ROOT_MATERIAL always resolves to this builder. The component cases throw unless setKind
         * made a mixture.
         */
        DeserializedMaterialBuilder getComponent(AttributeReference.MixtureComponent component) {
            return switch (component) {
                case ROOT_MATERIAL -> this;
                case COMPONENT_A -> getMaterialABuilder();
                case COMPONENT_B -> getMaterialBBuilder();
            };
        }

        /**
         * Replaces any earlier warnings instead of appending to them. The list is held by
         * reference until build(), which copies it.
         */
        public void addWarnings(List<ImportWarning> importWarnings) {
            this.importWarnings = importWarnings;
        }

        public Optional<Kind> getKind() {
            return this.kind;
        }

        /**
         * Structure fallback: an explicit value other than -1 always wins, and mixtures keep
         * whatever was set. For a non-mixture left at -1, the value comes from the
         * MOLEKUELSTRUKTUR attribute, e.g. a stored Molekuelstruktur whose getValue() is 3 gives
         * 3. If that attribute was never put or is empty, the converted material gets the
         * attribute's default AMORPH, and so does the type: the database takes no plastic type
         * without a structure.
         */
        private int getStructure() {
            if ((this.structure == -1) && !this.kind.orElseThrow().isMixture()) { // structure isn't set and kind is not a mixture
                Optional<?> savedOpt = attributes.attributes.get(Attrs.MOLEKUELSTRUKTUR);
                if (savedOpt == null || savedOpt.isEmpty()) {
                    return Molekuelstruktur.AMORPH.getValue();
                }else {
                    Molekuelstruktur saved = (Molekuelstruktur) savedOpt.get();
                    return saved.getValue();
                }
            }else{
                return this.structure;
            }
        }

        /**
         * Measurements keep insertion order, which becomes their array order on conversion.
         */
        public void addMeasurement(DeserializedMeasurement measurement) {
            measurementRefsList.add(measurement);
        }

        public List<MaterialAttribute> applicableDynamicAttributes(Kind kind) {
            return attributes.materialAttributes.applicableDynamicAttributes(kind);
        }

        public MaterialAttributes materialAttributes() {
            return attributes.materialAttributes;
        }
    }

    /**
     * This class is responsible for checking that every attribute is set to at most one value.
     */
    static class AttributeMapBuilder {
        /**
         * An entry mapped to Optional.empty() still counts as set, so a second put for that key
         * throws even when both values are empty.
         */
        private final Map<MaterialAttributeKey, Optional<?>> attributes = new HashMap<>();
        private final MaterialAttributes materialAttributes;

        AttributeMapBuilder(MaterialAttributes materialAttributes) {
            this.materialAttributes = materialAttributes;
        }

        public void putString(MaterialAttributeKey.StringAttributeKey attribute, Optional<String> value) {
            ensureNoDuplicates(attribute);
            this.attributes.put(attribute, value);
        }

        public <T extends Enum<T>> void putChoice(MaterialAttributeKey.ChoiceAttributeKey<T> attribute,
                                                  Optional<T> value)
        {
            ensureNoDuplicates(attribute);
            attributes.put(attribute, value);
        }

        public void putDouble(MaterialAttributeKey.DoubleAttributeKey<?> attribute, Optional<Double> value) {
            ensureNoDuplicates(attribute);
            attributes.put(attribute, value);
        }

        public void putTimestamp(MaterialAttributeKey.DateTimeAttributeKey attribute, Optional<LocalDateTime> timestamp) {
            ensureNoDuplicates(attribute);
            attributes.put(attribute, timestamp);
        }

        /**
         * Dispatches on the key's type and casts the untyped value to match. A value of the wrong
         * type throws ClassCastException. The duplicate check still applies through the typed put.
         */
        public void putAny(MaterialAttributeKey attribute, Optional<?> value) {
            switch (attribute) {
                case MaterialAttributeKey.DoubleAttributeKey<?> key -> putDouble(key, value.map(v -> (((Double) v))));
                case MaterialAttributeKey.ChoiceAttributeKey<?> key -> putAnyChoice(value, key);
                case MaterialAttributeKey.StringAttributeKey key -> putString(key, value.map(v -> (((String) v))));
                case MaterialAttributeKey.DateTimeAttributeKey key -> putTimestamp(key, value.map(v -> (((LocalDateTime) v))));
            }
        }

        // Separate generic method so that the enum type of the key can be captured.
        private <T extends Enum<T>> void putAnyChoice(Optional<?> value, MaterialAttributeKey.ChoiceAttributeKey<T> key) {
            putChoice(key, value.map(v -> key.castValue(v)));
        }

        /**
         * Duplicate detection relies on the keys' equals and hashCode, since it uses a HashMap
         * lookup.
         */
        private void ensureNoDuplicates(MaterialAttributeKey attribute) {
            if (this.attributes.containsKey(attribute)) {
                throw new IllegalStateException(String.format(
                        "The attribute %s already has a value!",
                        attribute.name()
                ));
            }
        }

        AttributeMap build() {
            // The builder's map is copied and AttributeMap copies again, so later puts on this
            // builder never reach an already built map.
            return new AttributeMap(new HashMap<>(attributes), materialAttributes);
        }
    }
}
