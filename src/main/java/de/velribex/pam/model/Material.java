package de.velribex.pam.model;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import javax.measure.Quantity;

import tech.units.indriya.quantity.Quantities;

/**
 * The in-memory representation of a material.
 *
 */
public sealed class Material implements Comparable<Material> permits Mixture {

	/**
	 * The database ID of this material, -1 until one is assigned.
	 */
	public int id = -1;
	
	/**
	 * The actual data that is stored with a material.
	 */
	private MaterialExtension extension;
	
	/**
	 * The reference to the type for this material.
	 */
	public MaterialType typeRef = null;
	
	/**
	 * The referenced measurements for this material.
	 */
	public Measurement[] measurementRefs = null;

	/**
	 * Creates a new material with the given attributes and kind.
	 *
	 * @param kind                the kind to use
	 * @param materialAttributes  the attributes to include
	 */
	public Material(Kind kind, MaterialAttributes materialAttributes) {
		// The extension is created first, because reset() reads both the defaults and the kind
		// from it.
		this.extension = new MaterialExtension(materialAttributes, kind);
		// Every applicable attribute starts at its default. A static double attribute whose
		// default is NaN is stored as 0.0.
		for (MaterialAttribute attr : attributes()) {
			reset(attr.key());
		}
	}

	/**
	 * Returns the name of this material.
	 *
	 * @return the name of this material
	 * @see Attrs#NAME
	 */
	public String getName() {
		return getString(Attrs.NAME);
	}

	public void setName(String name) {
		setString(Attrs.NAME, name);
	}

	public MaterialType getType() {
		return typeRef;
	}

	/**
	 * Fills in a "not available" text for an empty producer and an empty charge number.
	 */
	public void checkData() {
		if (getString(Attrs.PRODUCER).isEmpty()) {
			setString(Attrs.PRODUCER, Translation.getDefault().getText("NotAvailable"));
		}
		if (getString(Attrs.CHARGE_NUMBER).isEmpty()) {
			setString(Attrs.CHARGE_NUMBER, Translation.getDefault().getText("NotAvailable"));
		}
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(extension, (measurementRefs == null || measurementRefs.length == 0) ? 0 : Arrays.hashCode(measurementRefs), typeRef);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (obj instanceof Material other) {
			if (extension == null) {
				if (other.extension != null) return false;
			} else if (!extension.equals(other.extension)) return false;
			if (!Objects.equals(typeRef, other.typeRef)) return false;

			// Null and empty measurement arrays count as equal. This is checked only after
			// extension and type match. The id never takes part in equality.
			if ((measurementRefs == null || measurementRefs.length == 0) && (other.measurementRefs == null || other.measurementRefs.length == 0)) {
				return true;				
			}
			if (!Arrays.equals(measurementRefs, other.measurementRefs)) return false;

			return true;
		}
		return false;
	}
	
	
	/**
	 * Equality check that compares only selected attributes and the type,
	 * ignoring the id and the measurements.
	 */
	public boolean equalsWihtoutExMe(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (obj instanceof Material other) {
			if (!getString(Attrs.CHARGE_NUMBER).equals(other.getString(Attrs.CHARGE_NUMBER))) return false;
			if (!getString(Attrs.EDITOR).equals(other.getString(Attrs.EDITOR))) return false;
			// Comparing the bit patterns makes two unset (NaN) values equal, which == would not.
			// It also tells 0.0 and -0.0 apart.
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MVR)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MVR))) return false;
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE))) return false;
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT))) return false;
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MFR)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MFR))) return false;
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE))) return false;
			if (Double.doubleToLongBits(getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT)) != Double.doubleToLongBits(other.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT))) return false;
			if (!getName().equals(other.getName())) return false;
			if (!getString(Attrs.PRODUCER).equals(other.getString(Attrs.PRODUCER))) return false;
			if (!getString(Attrs.COMMENT).equals(other.getString(Attrs.COMMENT))) return false;

			if (!Objects.equals(typeRef, other.typeRef)) return false;

			return true;
		}
		return false;
	}	

	/**
	 * Checks whether this object contains a measurement of the given type.
	 * 
	 * @param type type to check
	 * @return <code>true</code> if a measurement of that type exists, otherwise <code>false</code>
	 */
	public boolean hasMeasurementOfType(int type) {
		// Requires measurementRefs to be non-null, because Arrays.stream does not accept null.
		return Arrays.stream(measurementRefs).anyMatch(meas -> meas.type == type);
	}

	/**
	 * Checks whether this object contains a measurement of the given type which has more that one datapoint.
	 * 
	 * @param type type to check
	 * @return <code>true</code> if a measurement of that type exists with at least two data points, otherwise <code>false</code>
	 */
	public boolean hasMeasurementOfTypeWithData(int type) {
		// A measurement of the right type with fewer than two result triples does not count here.
		return Arrays.stream(measurementRefs).anyMatch(meas -> meas.type == type && meas.resTripelRefs.length >= 2);
	}

	/**
	 * Gets the measurement of the given type in this material. Throws if none exist.
	 * 
	 * @param type the type to check for
	 * @return the measurement of that type
	 * @throws PAMException if no such measurement exists
	 */
	public Measurement getMeasurementOfType(int type) throws PAMException {
		// If several measurements share the type, findAny may return any one of them.
		return Arrays.stream(measurementRefs)
				.filter(meas -> meas.type == type)
				.findAny()
				.orElseThrow(() -> new PAMException(Translation.getDefault().getText("NoSuchType")));
	}
	
	public Measurement getExistingMeasurementOfType(int type) {
		return Arrays.stream(measurementRefs)
				.filter(meas -> meas.type == type)
				.findAny()
				.orElseThrow(() -> new IllegalArgumentException("Material did not contain any measurements of type %s".formatted(type)));
	}

	@Override
	public int compareTo(Material material) {
		// Orders by name, ignoring case, using the default locale's lowercasing. Names that differ
		// only in case compare as 0.
		return this.getName().toLowerCase().compareTo(material.getName().toLowerCase());
	}

	public final Material copy() {
		// The new instance's constructor resets its attributes, so its extension is replaced right
		// after. The order matters: assigning the extension first would be undone by the reset.
		var cpy = createCopy();
		cpy.id = this.id;
		cpy.extension = this.extension.copy();
		// The type and the measurements are copied as well. Both typeRef and measurementRefs must
		// be non-null.
		cpy.typeRef = this.typeRef.copy();
		cpy.measurementRefs = Arrays.stream(measurementRefs)
				.map(Measurement::copy)
				.toArray(Measurement[]::new);
		return cpy;
	}

	/**
	 * This is the hook that lets copy() produce the runtime subclass. The attribute values it gets
	 * are overwritten by copy().
	 */
	protected Material createCopy() {
		return new Material(kind(), materialAttributes());
	}
	
	// 103: specific volume measurement, 102: density measurement
	public ResultTripel[] getSpecificVolumeTripels() throws PAMException {
		// The specific-volume measurement (103) is used as stored, and its own array is returned
		// rather than a copy. Only without it is the output derived from density (102) as
		// 1/output. For example, a density of 0.8 gives 1.25, and an output of 0 gives Infinity.
		// If neither type exists, PAMException is thrown.
		ResultTripel[] tripels;
		if (hasMeasurementOfType( 103)) {
			Measurement volMeasurement =getMeasurementOfType( 103);
			tripels = volMeasurement.resTripelRefs;
			
		} else {
			Measurement densityMeasurement = getMeasurementOfType( 102);
			tripels = Arrays.stream(densityMeasurement.resTripelRefs).map(t -> new ResultTripel(t.input1, t.input2, 1/t.output)).toArray(ResultTripel[]::new);
		}
		return tripels;
	}
	
	public ResultTripel[] getDensityTripels() throws PAMException {
		// This mirrors getSpecificVolumeTripels: use 102 directly, or else invert the outputs of
		// 103. For example, 1.25 gives 0.8.
		ResultTripel[] tripels;
		if (hasMeasurementOfType( 102)) {
			Measurement volMeasurement =getMeasurementOfType( 102);
			tripels = volMeasurement.resTripelRefs;
			
		} else {
			Measurement densityMeasurement = getMeasurementOfType( 103);
			tripels = Arrays.stream(densityMeasurement.resTripelRefs).map(t -> new ResultTripel(t.input1, t.input2, 1/t.output)).toArray(ResultTripel[]::new);
		}
		return tripels;
	}
	
	/*
	 * Attribute accessors
	 */

	/**
	 * Retrieves a double attribute value by key. Returns NaN if attribute was not set,
	 * indicating that no value was defined. Note that this does not indicate validity according
	 * to the kind of the material.
	 */
	public double getDoubleOrElseNaN(MaterialAttributeKey.DoubleAttributeKey<?> key) throws InapplicableAttributeException {
		return extension.getDouble(key);
	}
	
	public double getDoubleNonNull(MaterialAttributeKey.DoubleAttributeKey<?> key) throws MissingDataException, InapplicableAttributeException {
		// NaN is the marker for "not set", so it is reported as missing data.
		double d = getDoubleOrElseNaN(key);
		if (Double.isNaN(d)) {
			throw new MissingDataException(Translation.getDefault().getLabelHtml(key));
		}
		return d;
	}
	
	public OptionalDouble getDoubleOptional(MaterialAttributeKey.DoubleAttributeKey<?> key) throws InapplicableAttributeException {
		double d = getDoubleOrElseNaN(key);
		if (Double.isNaN(d)) {
			return OptionalDouble.empty();
		} else {
			return OptionalDouble.of(d);
		}
	}

	/**
	 * Retrieves a double attribute value by key. Returns Empty if attribute was not set or is not a valid number,
	 * indicating that no value was defined. Note that this does not indicate validity according
	 * to the kind of the material.
	 */
	public <Q extends Quantity<Q>> Optional<Quantity<Q>> getQuantity(MaterialAttributeKey.DoubleAttributeKey<Q> key) throws InapplicableAttributeException {
		double value = getDoubleOrElseNaN(key);
		// isFinite also rejects infinities, so this can be empty where getDoubleOptional holds a
		// value.
		if (Double.isFinite(value)) {
			return Optional.of(Quantities.getQuantity(value, key.defaultUnit()));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Sets the given double attribute value by key. Note that this does not indicate validity according
	 * to the kind of the material.
	 */
	public void setDouble(MaterialAttributeKey.DoubleAttributeKey<?> key, double value) throws InapplicableAttributeException {
		/*
		 * NaN is replaced with 0 for static attributes only.
		 */
		if (!key.isStatic()) {
			//Dynamic attributes are stored as given, NaN included
			extension.setDouble(key, value);
		} else {
			double cleansedValue = (Double.isNaN(value)) ? 0.0 : value;
			extension.setDouble(key, cleansedValue);
		}
	}

	public <Q extends Quantity<Q>> void setQuantity(MaterialAttributeKey.DoubleAttributeKey<Q> key, Quantity<Q> value) throws InapplicableAttributeException {
		// The value is converted to the attribute's own default unit before it is stored as a double.
		setDouble(key, value.to(key.defaultUnit()).getValue().doubleValue());
	}	

	/**
	 * Retrieves the enum value stored for a material attribute by key. Note that this does not indicate
	 * validity according to the kind of the material.
	 */
	public <T extends Enum<T>> T getEnum(ChoiceAttributeKey<T> key) throws InapplicableAttributeException {
		// The cast is unchecked. It holds because setEnum is the only shown writer for choice
		// keys, and it stores a T.
		@SuppressWarnings("unchecked") T result = (T) extension.getObject(key);
		return result;
	}

	/**
	 * Sets the enum value stored for a material attribute by key. Note that this does not indicate
	 * validity according to the kind of the material.
	 */
	public <T extends Enum<T>> void setEnum(ChoiceAttributeKey<T> key, T value) throws InapplicableAttributeException {
		//Null values are rejected
		extension.setObject(key, Objects.requireNonNull(value));
	}

	/**
	 * Sets or resets the given enum attribute by key, depending on whether a value is given.
	 *
	 * @param <T>   the enum type
	 * @param key   the key to set or reset
	 * @param value the enum value to set, or empty to reset to the default
	 * @throws InapplicableAttributeException if the key is not applicable for this material
	 * @see #reset(MaterialAttributeKey)
	 * @see #setEnum(ChoiceAttributeKey, Enum)
	 */
	public <T extends Enum<T>> void setEnumOrDefault(ChoiceAttributeKey<T> key, Optional<T> value) throws InapplicableAttributeException {
		// An empty value restores the per-kind default instead of clearing the attribute.
		value.ifPresentOrElse(
				v -> setEnum(key, v),
				() -> resetEnum(key)
		);
	}

	/**
	 * Retrieves the string value stored for a given material attribute key. Note that this does not indicate
	 * validity according to the kind of the material.
	 */
	public String getString(StringAttributeKey key) throws InapplicableAttributeException {
		return (String) extension.getObject(key);
	}
	
	
	public void setString(StringAttributeKey key, String value) throws InapplicableAttributeException {
		// null is stored as an empty string
		String normedVal = ((value == null) ? "" : value);
		extension.setObject(key, normedVal);
	}
	
	public LocalDateTime getDateTime(MaterialAttributeKey.DateTimeAttributeKey key) throws InapplicableAttributeException {
		return (LocalDateTime) extension.getObject(key);
	}

	public void setDateTime(MaterialAttributeKey.DateTimeAttributeKey key, LocalDateTime value) throws InapplicableAttributeException {
		extension.setObject(key, value);
	}
	
	/**
	 * Checks whether the given attribute key has any associated data, for GUI purposes.
	 */
	public boolean isSet(MaterialAttributeKey key) {
		// Inapplicable keys report false before any of their values are read.
		if (!isApplicable(key)) {
			return false;
		} else {
			// This switch names no default, so it must cover every key type. A new key type needs
			// a case here, in reset and in copyFrom.
			return switch (key) {
				case DoubleAttributeKey<?> doubleKey -> !Double.isNaN(getDoubleOrElseNaN(doubleKey));
				case ChoiceAttributeKey<?> choiceKey -> true; //Enum attributes have no "unset" state
				case StringAttributeKey stringKey -> !getString(stringKey).isEmpty();
				// LocalDateTime.MIN is the "not set" marker for date-time attributes.
				case DateTimeAttributeKey tKey -> !LocalDateTime.MIN.equals(getDateTime(tKey));
			};
		}
	}

	
	/*
	 * Attribute info accessors
	 */
	
	/**
	 * Gives a list of all applicable dynamic attributes
	 */
	public List<MaterialAttribute> dynamicAttributes() {
		return extension.attributeDefs().applicableDynamicAttributes(kind());
	}
	
	/**
	 * Gives a list of all applicable attributes
	 */
	public List<MaterialAttribute> attributes() {
		return extension.attributeDefs().applicableAttributes(kind());
	}
	
	/**
	 * Gives whether the given attribute key applies to the kind of this material.
	 */
	public boolean isApplicable(MaterialAttributeKey key) {
		return materialAttributes().get(key).appliesToKind(kind());
	}

	/**
	 * Gives the material attributes definitions associated with this material.
	 */
	public MaterialAttributes materialAttributes() {
		return extension.attributeDefs();
	}

	/**
	 * Gives the kind of this material
	 */
	public Kind kind() {
		return extension.kind();
	}

	/**
	 * Resets the attribute by its key to the correct default.
	 */
	public void reset(MaterialAttributeKey key) {
		// Choice defaults depend on the material's kind. All other types have a single default.
		switch (key) {
		case DoubleAttributeKey<?> dKey -> setDouble(dKey, 
				extension.attributeDefs().get(dKey).defaultValue());
		case ChoiceAttributeKey<?> cKey -> resetEnum(cKey);
		case StringAttributeKey sKey -> setString(sKey,
				extension.attributeDefs().get(sKey).defaultValue());
		case DateTimeAttributeKey tKey -> setDateTime(tKey, 
				extension.attributeDefs().get(tKey).defaultValue());
		}; 
	}

	private <T extends Enum<T>> void resetEnum(ChoiceAttributeKey<T> cKey) {
		// The kind needs an entry in defaultValues. A missing entry yields null, which setEnum
		// rejects.
		setEnum(cKey, extension.attributeDefs().get(cKey).defaultValue(kind()));
	}

	/**
	 * Copies the attribute by its key from another material
	 * @param key the key to copy
	 * @param other the material to copy from
	 */
	public void copyFrom(MaterialAttributeKey key, Material other) {
		switch (key) {
		// A NaN read from a dynamic attribute is copied as NaN. For a static key it becomes 0.0.
		case DoubleAttributeKey<?> dKey -> setDouble(dKey, other.getDoubleOrElseNaN(dKey));
		case ChoiceAttributeKey<?> cKey -> copyEnumFrom(other, cKey);
		case StringAttributeKey sKey -> setString(sKey, other.getString(sKey));
		case DateTimeAttributeKey tKey -> setDateTime(tKey, other.getDateTime(tKey));
		};
	}

	/**
	 * This helper binds the wildcard to a named T, so getEnum and setEnum agree on the type. A
	 * null stored in the source is rejected.
	 */
	private <T extends Enum<T>> void copyEnumFrom(Material other, ChoiceAttributeKey<T> cKey) {
		setEnum(cKey, other.getEnum(cKey));
	}
}
