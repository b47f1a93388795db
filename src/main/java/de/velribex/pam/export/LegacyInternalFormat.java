package de.velribex.pam.export;

import com.moandjiezana.toml.Toml;

import de.velribex.pam.Const;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.io.importing.ConfiguredImportFormat.InvalidInputFileException;
import de.velribex.pam.io.importing.ConfiguredImportFormat.UnsupportedFileVariantException;
import de.velribex.pam.io.importing.DeserializedMaterial;
import de.velribex.pam.io.importing.DeserializedMaterial.ComponentState;
import de.velribex.pam.io.importing.DeserializedMaterial.DeserializedMaterialBuilder;
import de.velribex.pam.io.importing.DeserializedMaterial.DeserializedMeasurement;
import de.velribex.pam.io.importing.FileParser.FileParserException;
import de.velribex.pam.io.importing.ImportFormat;
import de.velribex.pam.io.importing.KindSettings;
import de.velribex.pam.io.text.TextFileFormat.DeserializationParams;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;
import de.velribex.pam.model.MaterialAttributes;
import de.velribex.pam.model.MaterialAttributesVersion;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.ResultTripel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The record has no components; INSTANCE is the shared instance, and every conversion is done by
 * static methods.
 */
public record LegacyInternalFormat() implements ImportFormat {

    public static final LegacyInternalFormat INSTANCE = new LegacyInternalFormat();
    private static final Logger LOGGER = Utils.getLogger(LegacyInternalFormat.class);
    /**
     * The position of a key in this list is its slot in extensionData, on both read and write,
     * after filtering by kind; an IOException while loading it escapes as a RuntimeException
     * during class initialization.
     */
    private static final List<MaterialAttributeKey> ATTRIBUTE_ORDER = loadLegacyAttributeOrder();

    /**
     * Deserialization of file.
     *
     * @param is                 Input stream to read data
     * @param materialAttributes Material Attributes used for deserialisation
     * @return returns the deserialised material.
     */
    public static DeserializedMaterial deserialize(InputStream is, MaterialAttributes materialAttributes) throws IOException, ClassNotFoundException {
        final DeserializedMaterialBuilder mat = new DeserializedMaterialBuilder(materialAttributes);
        // Closing the wrapping object stream also closes the stream passed in.
        try (RenamingInputStream ris = new RenamingInputStream(is)) {
            // A null root object leads to a null result. A root object of any type other than
            // MaterialDto or its subclass MixtureDto fails here with a ClassCastException.
            MaterialDto legacyMat = (MaterialDto) ris.readObject();
            return deserializeMaterial(legacyMat, mat);
        }
    }

    /**
     * Fills the given builder from one DTO and returns its build() result, or null for a null DTO.
     * A mixture first gets its kind, component type names and weight proportions, and both
     * component builders are filled recursively; the fields shared by all materials then go onto
     * mat itself.
     */
    private static DeserializedMaterial deserializeMaterial(MaterialDto legacyMat, DeserializedMaterialBuilder mat) throws IOException {
        if (legacyMat == null) return null;

        // A missing or empty extension array is rejected with InvalidClassException, an
        // IOException subtype, so it reaches the caller as an I/O failure.
        if (legacyMat.extensionData == null || legacyMat.extensionData.length == 0) throw new InvalidClassException("Pam Datei 1.3.1=131");

        if (legacyMat instanceof MixtureDto legacyMix) {
            Kind kind = deserializeKind(legacyMix);
            // Both components are marked COMPLETE because both component DTOs are always present
            // once MixtureDto.readObject has succeeded.
            mat.setKind(KindSettings.mixture(kind, ComponentState.COMPLETE, ComponentState.COMPLETE));
            // A null stored type name becomes an empty Optional rather than a null field.
            mat.getMaterialABuilder().typeName = Optional.ofNullable(legacyMix.matARef.typeName);
            mat.getMaterialBBuilder().typeName = Optional.ofNullable(legacyMix.matBRef.typeName);
            mat.putDouble(Attrs.WEIGHT_PROP_A, Optional.ofNullable(legacyMix.weightPropA));
            mat.putDouble(Attrs.WEIGHT_PROP_B, Optional.ofNullable(legacyMix.weightPropB));
            // The recursive call fills the component builder in place; its return value is not
            // used here. A nested mixture recurses again.
            deserializeMaterial(legacyMix.matARef, mat.getMaterialABuilder());
            deserializeMaterial(legacyMix.matBRef, mat.getMaterialBBuilder());
        }

        // Null references in the DTO become empty Optionals, so unset values stay unset in the
        // builder.
        mat.putString(Attrs.NAME, Optional.ofNullable(legacyMat.name));
        mat.putString(Attrs.PRODUCER, Optional.ofNullable(legacyMat.producer));
        mat.putString(Attrs.EDITOR, Optional.ofNullable(legacyMat.editor));
        mat.putTimestamp(Attrs.DATE_CREATED, Optional.ofNullable(legacyMat.dateCreated).map(Timestamp::toLocalDateTime));
        mat.putTimestamp(Attrs.DATE_CHANGED, Optional.ofNullable(legacyMat.dateChanged).map(Timestamp::toLocalDateTime));
        mat.putString(Attrs.COMMENT, Optional.ofNullable(legacyMat.text));
        mat.putString(Attrs.CHARGE_NUMBER, Optional.ofNullable(legacyMat.chargeNo));

        // These primitives are always present. A stream that ended before them yields 0 here,
        // through the fallback in MaterialDto.readObject.
        mat.putDouble(Attrs.MFR, Optional.of(legacyMat.mfr));
        mat.putDouble(Attrs.MFR_TEST_WEIGHT, Optional.of(legacyMat.mfrTestWeight));
        mat.putDouble(Attrs.MFR_TEST_TEMPERATURE, Optional.of(legacyMat.mfrTestTemperature));
        mat.putDouble(Attrs.MVR, Optional.of(legacyMat.mvr));
        mat.putDouble(Attrs.MVR_TEST_WEIGHT, Optional.of(legacyMat.mvrTestWeight));
        mat.putDouble(Attrs.MVR_TEST_TEMPERATURE, Optional.of(legacyMat.mvrTestTemperature));

        // Throws IllegalStateException when extensionClass is none of the four marker classes.
        Kind kind = deserializeKind(legacyMat);
        if (!kind.isMixture() && mat.getKind().isEmpty()) {
            // only set the type on top-level materials without assuming that its component's type is set in legacy formats
            mat.setKind(KindSettings.nonMixture(kind));
            mat.setTypeName(legacyMat.typeName);
        }

        // This runs for mixtures and for each component, each with its own kind and its own
        // extension array.
        deserializeExtension(mat, legacyMat, kind);

        // add complete resTripels to measurements
        if (legacyMat.allResTripels != null) {
            for (var i = 0; i < legacyMat.allResTripels.size(); i++) {
                // The triples are stored separately as a vector parallel to measurementRefs. For
                // example, a vector of two arrays attaches its element 0 to measurementRefs[0] and
                // element 1 to measurementRefs[1], replacing the copies read inside each
                // measurement.
                legacyMat.measurementRefs[i].resTripelRefs = legacyMat.allResTripels.elementAt(i);
            }
        }
        // A null measurement array gives an empty list, and null entries stay null in the list.
        mat.measurementRefsList = legacyMat.measurementRefs == null
            ? List.of()
            : Arrays.stream(legacyMat.measurementRefs).map(LegacyInternalFormat::deserializeMeasurement).toList();

        return mat.build();
    }

    /**
     * Compares by class identity. This works because RenamingInputStream resolves the stored
     * extension class names to these marker classes before the Class objects are created.
     */
    private static Kind deserializeKind(MaterialDto legacyMat) {
        if (legacyMat.extensionClass.equals(PlasticExtensionDto.class)) {
            return Kind.PLASTIC;
        } else if (legacyMat.extensionClass.equals(FillerExtensionDto.class)) {
            return Kind.FILLER;
        } else if (legacyMat.extensionClass.equals(PlasticPlasticExtensionDto.class)) {
            return Kind.PLASTIC_PLASTIC;
        } else if (legacyMat.extensionClass.equals(PlasticFillerExtensionDto.class)) {
            return Kind.PLASTIC_FILLER;
        }
        throw new IllegalStateException("Attempted to deserialize a material without a valid extension class.");
    }

    private static void deserializeExtension(DeserializedMaterialBuilder mat, MaterialDto legacyMat, Kind kind) {
        MaterialAttribute[] orderedAttrs = getAttributeOrder(kind, legacyMat.extensionData);
        // Walks attributes and stored values in parallel and stops at the shorter of the two.
        // Extra values, or extra attributes, are ignored.
        for (var i = 0; i < orderedAttrs.length && i < legacyMat.extensionData.length; i++) {
            switch (orderedAttrs[i].key()) {
                // A value of the wrong runtime type for its key fails with ClassCastException.
                case DoubleAttributeKey<?> key -> mat.putDouble(key, Optional.ofNullable((Double) legacyMat.extensionData[i]));
                case ChoiceAttributeKey<?> key -> {
                    Optional<?> value = Optional.ofNullable(legacyMat.extensionData[i])
                        .flatMap(v -> key.fromStored((int) ((double) v)));
                    mat.putAny(key, value);
                }
                case StringAttributeKey key -> mat.putString(key, Optional.ofNullable((String) legacyMat.extensionData[i]));
                // Timestamps are converted to LocalDateTime in the JVM's default time zone, as
                // Timestamp.toLocalDateTime does.
                case DateTimeAttributeKey key -> mat.putTimestamp(key, Optional.ofNullable((Timestamp) legacyMat.extensionData[i]).map(Timestamp::toLocalDateTime));
            }
        }
    }

    /**
     * returns all material attributes applicable to a specific material in the order they were serialized.
     *
     * @param kind           Kind of Material, as different material typed contain different attributes
     * @param extensionData  Attributes that actually were serialized
     */
    private static MaterialAttribute[] getAttributeOrder(Kind kind, Object[] extensionData) {
        // Attribute definitions always come from the PAM_3_0 table, not from the
        // MaterialAttributes passed into deserialize.
        MaterialAttributes materialAttributes = Attrs.TABLE.forVersion(MaterialAttributesVersion.PAM_3_0);

        // non-mixture extension data with 49 entries holds no beta/kappa values
        Stream<MaterialAttributeKey> attributeOrder = !kind.isMixture() && extensionData.length == 49
            ? ATTRIBUTE_ORDER.stream().filter(k -> k != Attrs.BETA && k != Attrs.KAPPA)
            : ATTRIBUTE_ORDER.stream();

        // Filtering keeps the relative order, so the i-th remaining attribute matches the i-th
        // stored value for that kind.
        return attributeOrder.map(materialAttributes::get)
            .filter(kind::isApplicable)
            .toArray(MaterialAttribute[]::new);
    }

    /**
     * Stored ids are dropped. A null first input unit and a null output unit become "", while the
     * second input unit is passed through unchanged.
     */
    private static DeserializedMeasurement deserializeMeasurement(MeasurementDto m) {
        if (m == null) return null;

        return new DeserializedMeasurement(
            m.name, m.editor, m.dateCreated, m.dateChanged, m.noOfValues, m.inputName1, Utils.firstNonNull(m.inputUnit1, ""), m.inputScaling1,
            m.inputName2, m.inputUnit2, m.inputScaling2, m.outputName, Utils.firstNonNull(m.outputUnit, ""), m.outputScaling, m.text, m.type,
            deserializeTriples(m.resTripelRefs));
    }

    /**
     * A null array and null entries both stay null.
     */
    private static ResultTripel[] deserializeTriples(ResultTripelDto[] rt) {
        if (rt == null) return null;
        return Arrays.stream(rt)
            .map(t -> t == null ? null : new ResultTripel(t.input1, t.input2, t.output))
            .toArray(ResultTripel[]::new);
    }

    /**
     * Serialization of file.
     *
     * @param os Output stream for serialized material
     * @param m  material object that is serialized
     */
    public static void serialize(OutputStream os, Material m) throws IOException {
        // Closing the object stream also closes the given output stream.
        try (RenamingOutputStream ros = new RenamingOutputStream(os)) {
            ros.writeObject(serializeMaterial(m));
        }
    }

    private static MaterialDto serializeMaterial(Material mat) {
        // A Mixture gets a MixtureDto, whose descriptor makes the stream name the Mixture class.
        MaterialDto serialized = mat instanceof Mixture ? new MixtureDto() : new MaterialDto();

        if (mat instanceof Mixture mix) {
            MixtureDto serializedMix = (MixtureDto) serialized;
            serializedMix.matARef = serializeMaterial(mix.matARef);
            // When both components are the same object, one DTO is reused. ObjectOutputStream then
            // writes the second reference as a back-reference, and on reading both refs point to
            // one DTO.
            serializedMix.matBRef = mix.matARef == mix.matBRef
                ? serializedMix.matARef
                : serializeMaterial(mix.matBRef);
            // Unset weight proportions are written as NaN.
            serializedMix.weightPropA = mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A);
            serializedMix.weightPropB = mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B);
        }

        serialized.id = mat.id;
        serialized.name = mat.getName();
        serialized.producer = mat.getString(Attrs.PRODUCER);
        serialized.editor = mat.getString(Attrs.EDITOR);
        serialized.dateCreated = Timestamp.valueOf(mat.getDateTime(Attrs.DATE_CREATED));
        serialized.dateChanged = Timestamp.valueOf(mat.getDateTime(Attrs.DATE_CHANGED));
        serialized.text = mat.getString(Attrs.COMMENT);
        serialized.chargeNo = mat.getString(Attrs.CHARGE_NUMBER);

        serialized.extensionClass = findExtensionClass(mat);
        serialized.extensionData = serializeExtensionData(mat);

        // The dominant measurement is never kept: the id is -1 here and the reference is null
        // below.
        serialized.dominantMeasurementID = -1;

        serialized.mfr = mat.getDoubleOrElseNaN(Attrs.MFR);
        serialized.mfrTestWeight = mat.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT);
        serialized.mfrTestTemperature = mat.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE);
        serialized.mvr = mat.getDoubleOrElseNaN(Attrs.MVR);
        serialized.mvrTestWeight = mat.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT);
        serialized.mvrTestTemperature = mat.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE);

        serialized.typeName = mat.typeRef.name;

        serialized.measurementRefs = mat.measurementRefs == null
            ? null
            : Arrays.stream(mat.measurementRefs).map(LegacyInternalFormat::serializeMeasurement).toArray(MeasurementDto[]::new);
        serialized.domMeasurementRef = null;
        // Triples are written twice: once inside each MeasurementDto, and once in this parallel
        // vector of separately built arrays, which the reader attaches in place of the first copy.
        serialized.allResTripels = serializeResultTripels(mat.measurementRefs);
        return serialized;
    }

    /**
     * Transforms all Attributes of a material in a new object array.
     * Only the attributes applicable to the material's kind are serialized and then converted to values.
     *
     * @param mat material whose attributes are serialized
     * @return array of serialized Attributes
     */
    private static Object[] serializeExtensionData(Material mat) {
        // Mirrors getAttributeOrder, but never drops BETA or KAPPA, so the written array always
        // has the full length for the material's kind.
        var specificAttributeOrder = ATTRIBUTE_ORDER.stream()
            .filter(k -> Attrs.TABLE.forVersion(MaterialAttributesVersion.PAM_3_0).get(k).appliesToKind(mat.kind()))
            .toList();
        Object[] serializedAttributes = new Object[specificAttributeOrder.size()];
        for (var attr : specificAttributeOrder) {
            // The index in the filtered list is the slot this value occupies in the output array.
            var i = specificAttributeOrder.indexOf(attr);
            if (i >= 0) {
                serializedAttributes[i] = switch (attr) {
                    // Unset doubles are stored as null; set values are boxed into Double.
                    case DoubleAttributeKey<?> key -> mat.isSet(key) ? mat.getDoubleOrElseNaN(key) : null;
                    // Choices are always written, as a Double from toStored; for example, a stored
                    // 2 becomes 2.0, which the reader narrows back to 2.
                    case ChoiceAttributeKey<?> key -> serializeChoice(mat, key);
                    case StringAttributeKey key -> mat.isSet(key) ? mat.getString(key) : null;
                    // Date-time attributes are written whether set or not.
                    case DateTimeAttributeKey key -> Timestamp.valueOf(mat.getDateTime(key));
                };
            }
        }
        return serializedAttributes;
    }

    /**
     * The type parameter ties getEnum and toStored to the same enum type; the stored value is
     * widened to double to match the reader's cast.
     */
    private static <T extends Enum<T>> Double serializeChoice(Material mat, ChoiceAttributeKey<T> key) {
        return (double) key.toStored(mat.getEnum(key));
    }

    private static Class<?> findExtensionClass(Material mat) {
        // The switch expression has no default, so adding a Kind constant fails compilation here
        // until it is mapped.
        return switch (mat.kind()) {
            case PLASTIC -> PlasticExtensionDto.class;
            case FILLER -> FillerExtensionDto.class;
            case PLASTIC_PLASTIC -> PlasticPlasticExtensionDto.class;
            case PLASTIC_FILLER -> PlasticFillerExtensionDto.class;
        };
    }

    /**
     * Produces one entry per measurement, in the same order; a null measurement array yields an
     * empty vector.
     */
    private static Vector<ResultTripelDto[]> serializeResultTripels(Measurement[] measurementRefs) {
        Vector<ResultTripelDto[]> allResTripels = new Vector<>();
        for (var i = 0; measurementRefs != null && i < measurementRefs.length; i++) {
            allResTripels.add(serializeTriples(measurementRefs[i].resTripelRefs));
        }
        return allResTripels;
    }

    /**
     * Unlike deserializeMeasurement, this copies id and materialId into the DTO.
     */
    private static MeasurementDto serializeMeasurement(Measurement m) {
        if (m == null) return null;

        return new MeasurementDto(
            m.id, m.materialId, m.name, m.editor, m.dateCreated, m.dateChanged, m.noOfValues, m.inputName1, m.inputUnit1, m.inputScaling1,
            m.inputName2, m.inputUnit2, m.inputScaling2, m.outputName, m.outputUnit, m.outputScaling, m.text, m.type,
            serializeTriples(m.resTripelRefs));
    }

    private static ResultTripelDto[] serializeTriples(ResultTripel[] rt) {
        if (rt == null) return null;
        return Arrays.stream(rt)
            .map(LegacyInternalFormat::serializeTripel)
            .toArray(ResultTripelDto[]::new);
    }

    /**
     * A null triple stays null, so array positions are preserved.
     */
    private static ResultTripelDto serializeTripel(ResultTripel rt) {
        return rt == null ? null : new ResultTripelDto(rt.input1, rt.input2, rt.output);
    }

    private static List<MaterialAttributeKey> loadLegacyAttributeOrder() {
        try (var is = LegacyInternalFormat.class.getResourceAsStream("/de/velribex/pam/resources/legacyattributeorder.toml")) {
            var toml = new Toml().read(is);
            // Each name in the resource's "attributes" list is resolved through
            // Attrs.dynamicWithName, and the file order becomes the slot order.
            return toml.<String>getList("attributes").stream().map(Attrs::dynamicWithName).toList();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DeserializedMaterial importFiles(Path materialFile, DeserializationParams params) throws UnsupportedFileVariantException, InvalidInputFileException, IOException, FileParserException, ClassNotFoundException {
        // Only the attribute set is taken from params; the file is read as one serialized object
        // graph.
        return deserializeMaterial(materialFile, params.matAttr());
    }

    private static DeserializedMaterial deserializeMaterial(Path filename, MaterialAttributes attributes) throws FileNotFoundException, IOException, ClassNotFoundException {
        // The file stream is closed whether deserialize returns or throws.
        try (FileInputStream fileStream = new FileInputStream(filename.toString())) {
            return deserialize(fileStream, attributes);
        }
    }

    /**
     * The four marker classes are used only as Class values in extensionClass. When a Class object
     * is serialized, only its descriptor is written, so these classes need no fields and are not
     * Serializable.
     */
    private static class FillerExtensionDto {
    }

    private static class PlasticExtensionDto {
    }

    private static class PlasticPlasticExtensionDto {
    }

    private static class PlasticFillerExtensionDto {
    }

    /**
     * All state is written by writeObject, so the replacement descriptor declares no fields. The
     * WRITE_OBJECT flag tells readers that custom data follows.
     */
    private static class MaterialDto implements Serializable {
        public static final long serialVersionUID = 6488889470845127199L;
        /**
         * Written in place of this class's own descriptor: the stored class name, the same UID,
         * the serializable and write-method flags, and zero fields.
         */
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS = FakeObjectStreamClass.newBuilder(
            "de.velribex.pam.db.Material", serialVersionUID, FakeObjectStreamClass.Flags.SERIALIZABLE, FakeObjectStreamClass.Flags.WRITE_OBJECT
        ).build();

        int id = -1;
        String name;
        String producer;
        String editor;
        Timestamp dateCreated, dateChanged;
        String text;
        String chargeNo;
        /**
         * Holds one of the four marker classes; deserializeKind derives the Kind from it.
         */
        Class<?> extensionClass;
        Object[] extensionData;
        int dominantMeasurementID;
        double mfr, mfrTestWeight, mfrTestTemperature;
        double mvr, mvrTestWeight, mvrTestTemperature;
        MeasurementDto[] measurementRefs = null;
        MeasurementDto domMeasurementRef = null;
        Vector<ResultTripelDto[]> allResTripels;
        String typeName;

        /**
         * The write order must match readObject exactly. Text comes before the triples vector,
         * then a version string from Const.CURRENT_INTERNAL_VERSION, then the six primitive
         * doubles.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeObject(extensionClass);
            stream.writeObject(name);
            stream.writeObject(producer);
            stream.writeObject(editor);
            stream.writeObject(dateCreated);
            stream.writeObject(dateChanged);
            stream.writeInt(dominantMeasurementID);
            stream.writeObject(chargeNo);
            stream.writeObject(typeName);
            stream.writeObject(extensionData);
            stream.writeObject(measurementRefs);
            stream.writeObject(text);
            stream.writeObject(allResTripels);
            stream.writeObject(Const.CURRENT_INTERNAL_VERSION);

            stream.writeDouble(mfr);
            stream.writeDouble(mfrTestWeight);
            stream.writeDouble(mfrTestTemperature);

            stream.writeDouble(mvr);
            stream.writeDouble(mvrTestWeight);
            stream.writeDouble(mvrTestTemperature);
        }

        /**
         * Reads the same order as writeObject but accepts variants: after the measurements comes
         * either text followed by the triples vector, or the vector directly with no text. The
         * version string and the trailing doubles may be absent. id is reset to -1 on every read.
         */
        private void readObject(ObjectInputStream stream) throws IOException {
            try {
                id = -1;
                extensionClass = (Class<?>) stream.readObject();
                name = (String) stream.readObject();
                producer = (String) stream.readObject();
                editor = (String) stream.readObject();
                dateCreated = (Timestamp) stream.readObject();
                dateChanged = (Timestamp) stream.readObject();
                dominantMeasurementID = stream.readInt();
                chargeNo = (String) stream.readObject();
                typeName = (String) stream.readObject();
                extensionData = (Object[]) stream.readObject();
                measurementRefs = (MeasurementDto[]) stream.readObject();

                Object unknownObject = stream.readObject();

                try { // either the text or the result triples follow the measurements
                    // Any non-Vector object is taken as the text. A type other than String fails
                    // the cast, is logged, and leaves both text and the vector null.
                    if (!(unknownObject instanceof Vector<?>)) {
                        text = (String) unknownObject;
                    } else {
                        allResTripels = (Vector<ResultTripelDto[]>) unknownObject;
                    }
                } catch (ClassCastException e) { // unknown type
                    LOGGER.log(Level.WARNING, "encountered object of unknown type after Measurement[]!", e);
                }

                // Only when the vector was not already consumed is the next object read as the
                // triples vector.
                if (allResTripels == null) {
                    allResTripels = (Vector<ResultTripelDto[]>) stream.readObject();
                }

                try {
                    // Any failure while reading or casting the version string is swallowed, and
                    // reading moves on to the doubles.
                    String version = (String) stream.readObject();
                } catch (Exception ex) {
                    // the stored version is not used
                }

                // The six doubles are read as a group. If any read fails, all six are reset to 0,
                // including those already read; for example, a stream that ends after three values
                // gives six zeros.
                try {
                    mfr = stream.readDouble();
                    mfrTestWeight = stream.readDouble();
                    mfrTestTemperature = stream.readDouble();

                    mvr = stream.readDouble();
                    mvrTestWeight = stream.readDouble();
                    mvrTestTemperature = stream.readDouble();
                } catch (Exception ex) {
                    mfr = 0;
                    mfrTestWeight = 0;
                    mfrTestTemperature = 0;

                    mvr = 0;
                    mvrTestWeight = 0;
                    mvrTestTemperature = 0;
                }
            } catch (OptionalDataException e) {
                LOGGER.log(Level.WARNING, "got an exception", e);
            } catch (ClassNotFoundException e) {
                // The error dialog is shown on PAMFrame.pamFrame before logging, and reading does
                // not continue past this point.
                Utils.showErrorMessageDialog(PAMFrame.pamFrame, Translation.getDefault().getText("ImportFailed"));
                LOGGER.log(Level.WARNING, "got an exception", e);
            }
        }
    }

    /**
     * Serialization handles the MaterialDto part first through its own writeObject and readObject,
     * then this subclass part.
     */
    private static class MixtureDto extends MaterialDto {
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS = FakeObjectStreamClass.newBuilder(
            "de.velribex.pam.db.Mixture", 6488889470845127199L, FakeObjectStreamClass.Flags.SERIALIZABLE, FakeObjectStreamClass.Flags.WRITE_OBJECT
        ).build();

        MaterialDto matARef = null;
        MaterialDto matBRef = null;
        /**
         * These defaults are overwritten both by serializeMaterial and by readObject.
         */
        double weightPropA = 50, weightPropB = 50;

        /**
         * Writes the default fields, then both proportions, then component A and component B;
         * readObject reads them back in the same order.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.defaultWriteObject();
            stream.writeDouble(weightPropA);
            stream.writeDouble(weightPropB);
            stream.writeObject(matARef);
            stream.writeObject(matBRef);
        }

        /**
         * Both components are required, and a null one fails with IOException. Component ids are
         * reset to -1, and a ClassNotFoundException is wrapped in an IOException.
         */
        private void readObject(ObjectInputStream stream) throws IOException {
            try {
                stream.defaultReadObject();
                weightPropA = stream.readDouble();
                weightPropB = stream.readDouble();
                MaterialDto materialA = (MaterialDto) stream.readObject();
                if (materialA == null) {
                    throw new IOException("Could not load materialA");
                }
                materialA.id = -1;
                MaterialDto materialB = (MaterialDto) stream.readObject();
                if (materialB == null) {
                    throw new IOException("Could not load materialB");
                }
                materialB.id = -1;
                matARef = materialA;
                matBRef = materialB;
            } catch (ClassNotFoundException e) {
                throw new IOException("Could not find class", e);
            }
        }
    }

    /**
     * Uses default field serialization. The replacement descriptor therefore has to list the same
     * fields in the order default serialization writes them: primitives first, then references,
     * each group sorted by name.
     */
    private static class MeasurementDto implements Serializable {
        private static final long serialVersionUID = -6853329587282178800L;
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS = FakeObjectStreamClass.newBuilder(
            "de.velribex.pam.db.Measurement", serialVersionUID, FakeObjectStreamClass.Flags.SERIALIZABLE
        )
            .intField("id")
            .intField("inputScaling1")
            .intField("inputScaling2")
            .intField("materialId")
            .intField("noOfValues")
            .intField("outputScaling")
            .intField("type")
            .timestampField("dateChanged")
            .timestampField("dateCreated")
            .stringField("editor")
            .stringField("inputName1")
            .stringField("inputName2")
            .stringField("inputUnit1")
            .stringField("inputUnit2")
            .stringField("name")
            .stringField("outputName")
            .stringField("outputUnit")
            .arrField("resTripleRefs", "[Lde/velribex/pam/db/ResultTripel;")
            .stringField("text")
            .build();

        /**
         * Descriptor substituted for MeasurementDto[], carrying the stored array class name and
         * its UID.
         */
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS_ARRAY = FakeObjectStreamClass.newBuilder(
            "[Lde.velribex.pam.db.Measurement;", -2420787985032314250L, FakeObjectStreamClass.Flags.SERIALIZABLE
        ).build();

        int id;
        int materialId;
        String name;
        String editor;
        Timestamp dateCreated, dateChanged;
        int noOfValues = -1;
        String inputName1, inputUnit1;
        int inputScaling1;
        String inputName2, inputUnit2;
        int inputScaling2;
        String outputName, outputUnit;
        int outputScaling;
        String text;
        int type;
        ResultTripelDto[] resTripelRefs;

        /**
         * Called only from serializeMeasurement. Deserialization needs no constructor here, since
         * it calls the no-arg constructor of the first non-serializable superclass, Object.
         */
        MeasurementDto(int id, int materialId, String name, String editor, Timestamp dateCreated, Timestamp dateChanged, int noOfValues, String inputName1, String inputUnit1, int inputScaling1, String inputName2, String inputUnit2, int inputScaling2, String outputName, String outputUnit, int outputScaling, String text, int type, ResultTripelDto[] resTripelRefs) {
            this.id = id;
            this.materialId = materialId;
            this.name = name;
            this.editor = editor;
            this.dateCreated = dateCreated;
            this.dateChanged = dateChanged;
            this.noOfValues = noOfValues;
            this.inputName1 = inputName1;
            this.inputUnit1 = inputUnit1;
            this.inputScaling1 = inputScaling1;
            this.inputName2 = inputName2;
            this.inputUnit2 = inputUnit2;
            this.inputScaling2 = inputScaling2;
            this.outputName = outputName;
            this.outputUnit = outputUnit;
            this.outputScaling = outputScaling;
            this.text = text;
            this.type = type;
            this.resTripelRefs = resTripelRefs;
        }
    }

    /**
     * Holds three boxed doubles, so any of them can be null. The descriptor lists them in name
     * order, matching default serialization.
     */
    private static class ResultTripelDto implements Serializable {
        private static final long serialVersionUID = 8295557949003583234L;
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS = FakeObjectStreamClass.newBuilder(
            "de.velribex.pam.db.ResultTripel", serialVersionUID, FakeObjectStreamClass.Flags.SERIALIZABLE
        )
            .boxedDoubleField("input1")
            .boxedDoubleField("input2")
            .boxedDoubleField("output")
            .build();

        /**
         * Descriptor substituted for ResultTripelDto[].
         */
        private static final FakeObjectStreamClass OBJECT_STREAM_CLASS_ARRAY = FakeObjectStreamClass.newBuilder(
            "[Lde.velribex.pam.db.ResultTripel;", -3770960460488474232L, FakeObjectStreamClass.Flags.SERIALIZABLE
        ).build();

        Double input1, input2, output;

        ResultTripelDto(Double input1, Double input2, Double output) {
            this.input1 = input1;
            this.input2 = input2;
            this.output = output;
        }
    }

    private static class RenamingOutputStream extends ObjectOutputStream {
        /**
         * Keys are JVM class names of the DTOs, such as the $-separated nested name or the
         * "[L...;" name for arrays. Marker classes get a descriptor with UID 0, no flags and no
         * fields.
         */
        private static final Map<String, FakeObjectStreamClass> DTO_CLASSES_TO_OBJECT_STREAM_CLASSES = Map.ofEntries(
            Map.entry(MaterialDto.class.getName(), MaterialDto.OBJECT_STREAM_CLASS),
            Map.entry(MeasurementDto.class.getName(), MeasurementDto.OBJECT_STREAM_CLASS),
            Map.entry(MixtureDto.class.getName(), MixtureDto.OBJECT_STREAM_CLASS),
            Map.entry(ResultTripelDto.class.getName(), ResultTripelDto.OBJECT_STREAM_CLASS),
            Map.entry(ResultTripelDto[].class.getName(), ResultTripelDto.OBJECT_STREAM_CLASS_ARRAY),
            Map.entry(MeasurementDto[].class.getName(), MeasurementDto.OBJECT_STREAM_CLASS_ARRAY),
            Map.entry(
                PlasticExtensionDto.class.getName(), FakeObjectStreamClass.newBuilder("de.velribex.pam.db.PlasticExtension", 0).build()
            ),
            Map.entry(
                FillerExtensionDto.class.getName(), FakeObjectStreamClass.newBuilder("de.velribex.pam.db.FillerExtension", 0).build()
            ),
            Map.entry(
                PlasticPlasticExtensionDto.class.getName(), FakeObjectStreamClass.newBuilder("de.velribex.pam.db.PlasticPlasticExtension", 0).build()
            ),
            Map.entry(
                PlasticFillerExtensionDto.class.getName(), FakeObjectStreamClass.newBuilder("de.velribex.pam.db.PlasticFillerExtension", 0).build()
            )
        );

        public RenamingOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
            // Classes without an entry, such as String, Timestamp and Vector, are written with
            // their own descriptors.
            FakeObjectStreamClass fake = DTO_CLASSES_TO_OBJECT_STREAM_CLASSES.get(desc.getName());
            if (fake != null) {
                // Only the descriptor body is replaced. The stream still writes the class
                // annotation end marker and then the superclass descriptor, so a MixtureDto
                // descriptor is followed by MaterialDto's replacement.
                fake.writeTo(this);
            } else {
                super.writeClassDescriptor(desc);
            }
        }
    }

    private static class RenamingInputStream extends ObjectInputStream {
        /**
         * Reverse of the output mapping: stored names are resolved to the local DTO classes.
         */
        private static final Map<String, Class<?>> OLD_NAMES_TO_DTO_CLASSES = Map.ofEntries(
            Map.entry("de.velribex.pam.db.Material", MaterialDto.class),
            Map.entry("de.velribex.pam.db.Measurement", MeasurementDto.class),
            Map.entry("de.velribex.pam.db.Mixture", MixtureDto.class),
            Map.entry("de.velribex.pam.db.ResultTripel", ResultTripelDto.class),
            Map.entry("[Lde.velribex.pam.db.ResultTripel;", ResultTripelDto[].class),
            Map.entry("[Lde.velribex.pam.db.Measurement;", MeasurementDto[].class),
            Map.entry("de.velribex.pam.db.PlasticExtension", PlasticExtensionDto.class),
            Map.entry("de.velribex.pam.db.FillerExtension", FillerExtensionDto.class),
            Map.entry("de.velribex.pam.db.PlasticPlasticExtension", PlasticPlasticExtensionDto.class),
            Map.entry("de.velribex.pam.db.PlasticFillerExtension", PlasticFillerExtensionDto.class)
        );
        // Only the legacy DTOs and the JDK types that they hold are read; any other class is refused.
        private static final ObjectInputFilter STORED_CLASSES = ObjectInputFilter.Config.createFilter(
            LegacyInternalFormat.class.getName() + "$*;java.lang.*;java.util.Vector;java.util.Date;java.sql.Timestamp;!*");

        RenamingInputStream(InputStream in) throws IOException {
            super(in);
            // The filter has to be set before the first readObject, because ObjectInputStream
            // rejects a filter change once reading has started.
            setObjectInputFilter(STORED_CLASSES);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor()
            throws IOException, ClassNotFoundException {
            // The stored descriptor is read in full first, which consumes its bytes. When its name
            // is mapped, the local DTO descriptor from lookupAny is returned instead; lookupAny
            // also works for the non-Serializable marker classes. Unmapped names pass through and
            // are resolved normally, subject to the filter.
            final ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

            return Optional.ofNullable(OLD_NAMES_TO_DTO_CLASSES.get(resultClassDescriptor.getName()))
                .map(ObjectStreamClass::lookupAny)
                .orElse(resultClassDescriptor);
        }
    }

    /**
     * typeCode follows the serialization stream format: 'I' for int, 'L' for an object, '[' for an
     * array. typeString carries the JVM type descriptor for the non-primitive codes.
     */
    private record FakeObjectStreamField(
        byte typeCode,
        String name,
        Optional<String> typeString
    ) {
    }

    /**
     * Fields are emitted by writeTo in the order they are added here, so callers must add them in
     * default serialization order.
     */
    private static class FakeObjectStreamClassBuilder {
        private final String name;
        private final long serialVersionUId;
        private final byte flags;
        private final ArrayList<FakeObjectStreamField> fields = new ArrayList<>();

        FakeObjectStreamClassBuilder(String name, long serialVersionUId, byte flags) {
            this.name = name;
            this.serialVersionUId = serialVersionUId;
            this.flags = flags;
        }

        FakeObjectStreamClass build() {
            // build() copies the field list, so later builder calls do not change an already built
            // descriptor.
            return new FakeObjectStreamClass(name, serialVersionUId, flags, List.copyOf(fields));
        }

        FakeObjectStreamClassBuilder intField(String name) {
            fields.add(new FakeObjectStreamField((byte) 'I', name, Optional.empty()));
            return this;
        }

        FakeObjectStreamClassBuilder stringField(String name) {
            return objField(name, "Ljava/lang/String;");
        }

        FakeObjectStreamClassBuilder timestampField(String name) {
            return objField(name, "Ljava/sql/Timestamp;");
        }

        FakeObjectStreamClassBuilder boxedDoubleField(String name) {
            return objField(name, "Ljava/lang/Double;");
        }

        FakeObjectStreamClassBuilder objField(String name, String type) {
            fields.add(new FakeObjectStreamField((byte) 'L', name, Optional.of(type)));
            return this;
        }

        /**
         * The type string is the array's JVM descriptor, such as "[Lpkg/Cls;".
         */
        FakeObjectStreamClassBuilder arrField(String name, String type) {
            fields.add(new FakeObjectStreamField((byte) '[', name, Optional.of(type)));
            return this;
        }

    }

    /**
     * Mirrors the body of a class descriptor in the serialization stream: class name, UID, flags
     * byte, field count, then each field's code, name and optional type string.
     */
    public record FakeObjectStreamClass(
        String name,
        long serialVersionUId,
        byte flags,
        List<FakeObjectStreamField> fields
    ) {

        enum Flags {
            WRITE_OBJECT,
            SERIALIZABLE
        }

        /**
         * These values match the SC_WRITE_METHOD and SC_SERIALIZABLE bits of
         * java.io.ObjectStreamConstants.
         */
        private static final byte FLAG_WRITE_OBJECT = 0x01;
        private static final byte FLAG_SERIALIZABLE = 0x02;

        static FakeObjectStreamClassBuilder newBuilder(String className, long serialVersionUId, Flags... flags) {
            Set<Flags> flagSet = Set.of(flags);
            boolean isSerializable = flagSet.contains(Flags.SERIALIZABLE);
            boolean hasWriteObject = flagSet.contains(Flags.WRITE_OBJECT);
            // For example, SERIALIZABLE with WRITE_OBJECT gives 0x02 | 0x01 = 0x03, SERIALIZABLE
            // alone gives 0x02, and no flags give 0.
            byte flagByte = (byte) ((hasWriteObject ? FLAG_WRITE_OBJECT : 0) | (isSerializable ? FLAG_SERIALIZABLE : 0));
            return new FakeObjectStreamClassBuilder(className, serialVersionUId, flagByte);
        }

        void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeUTF(name);
            oos.writeLong(serialVersionUId);
            oos.writeByte(flags);
            // The field count is written as a short, as the descriptor format requires.
            oos.writeShort((short) fields.size());
            for (FakeObjectStreamField field : fields) {
                oos.writeByte(field.typeCode());
                oos.writeUTF(field.name());
                if (field.typeString().isPresent()) {
                    // The type string is written as a string object, as the format requires. A
                    // repeated string such as the String type descriptor becomes a back-reference
                    // to its first occurrence.
                    oos.writeObject(field.typeString().get());
                }
            }
        }
    }
}
