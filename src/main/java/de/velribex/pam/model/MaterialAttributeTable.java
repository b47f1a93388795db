package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.SequencedCollection;
import java.util.stream.Stream;

import javax.measure.Quantity;

/**
 * An immutable Table of all attributes of all game versions.
 * 
 */
public final class MaterialAttributeTable {
	// Layout: For each version of the game, all attributes are stored in an
	// array in key index order.
	// Each element of the array contains Objects that describe the attribute.

	/** The Attributes of all versions */
	private final MaterialAttribute[] allAttributes;
	/** A merged set of Kinds of each Attribute */
	private final byte[] mergedKindFlags;
	/**
	 * Its count() is the stride between versions in allAttributes.
	 */
	private final MaterialAttributeKey.KeySet keySet;
	
	public static MaterialAttributeTableBuilder newBuilder(MaterialAttributeKey.KeySet keySet) {
		return new MaterialAttributeTableBuilder(keySet);
	}

	/**
	 * Create a new material attribute table with the raw contents.
	 * 
	 * This method should usually not be used directly. Use
	 * {@link MaterialAttributeTableBuilder} instead.
	 * 
	 * @param allAttributes It is layed out in the following way: The first
	 *                      {@link MaterialAttributeKey.KeySet#count()} elements
	 *                      belong to the first game version, etc.
	 */
	public MaterialAttributeTable(MaterialAttribute[] allAttributes, MaterialAttributeKey.KeySet keySet) {
		// We recieve the array by reference
		this.allAttributes = allAttributes;
		// allAttributes must hold MaterialAttributesVersion.COUNT * keySet.count() slots. A
		// shorter array fails in the loop below with ArrayIndexOutOfBoundsException.
		this.keySet = keySet;

		// Create a summary of the Atribute Kinds
		mergedKindFlags = new byte[keySet.count()];
		// mergedKindFlags[i] is the OR of key i's kind flags over all versions. With count 3, key
		// 1 of version 2 is read from slot 2 * 3 + 1 = 7.
		for (int i = 0; i < mergedKindFlags.length; i++) {

			for (int version = 0; version < MaterialAttributesVersion.COUNT; version++) {
				MaterialAttribute materialAttribute = allAttributes[version * keySet.count() + i];

				// Every Version of every Attribute has to be specified.
				if (materialAttribute == null) {
					throw new IllegalStateException("A MaterialAttributeKey is missing from Attrs.generateTable!");
				}
				mergedKindFlags[i] |= materialAttribute.kindFlags();
			}
		}
	}

	public Stream<MaterialAttribute> attributes(MaterialAttributesVersion version) {
		int vers = version.ordinal();
		// This covers the slots [vers * n, (vers + 1) * n) and skips attributes whose kind flags
		// are 0 in this version.
		return Arrays.stream(allAttributes, vers * attrsPerVersion(), (vers + 1) * attrsPerVersion()).filter(attr -> {
			return attr.kindFlags() != 0;
		});
	}

	/**
	 * Get the raw material attribute for the specified key and version. This method
	 * does no checks.
	 * 
	 * @param version The version to select
	 * @param key     The attribute to look up
	 * @return The attribute stored for the key and version
	 */
	private MaterialAttribute getImpl(MaterialAttributesVersion version, MaterialAttributeKey key) {
		int vers = version.ordinal();
		int keyOff = key.index();

		// There are no bounds or type checks. The key must come from the same KeySet this table
		// was built with.
		return allAttributes[(vers * attrsPerVersion() + keyOff)];
	}

	private int attrsPerVersion() {
		return keySet.count();
	}

	public MaterialAttribute get(MaterialAttributesVersion version, MaterialAttributeKey key) {
		return getImpl(version, key);
	}

	@SuppressWarnings("unchecked")
	public <Q extends Quantity<Q>> MaterialAttribute.DoubleMaterialAttribute<Q> get(MaterialAttributesVersion version,
			MaterialAttributeKey.DoubleAttributeKey<Q> key) {
		// Only the runtime class is checked. A key whose slot holds another attribute type throws
		// ClassCastException, and Q is not verified.
		return (MaterialAttribute.DoubleMaterialAttribute<Q>) getImpl(version, key);
	}

	@SuppressWarnings("unchecked")
	public <E extends Enum<E>> MaterialAttribute.ChoiceMaterialAttribute<E> get(MaterialAttributesVersion version,
			MaterialAttributeKey.ChoiceAttributeKey<E> key) {
		return (MaterialAttribute.ChoiceMaterialAttribute<E>) getImpl(version, key);
	}

	public MaterialAttribute.StringMaterialAttribute get(MaterialAttributesVersion version,
			MaterialAttributeKey.StringAttributeKey key) {
		return (MaterialAttribute.StringMaterialAttribute) getImpl(version, key);
	}

	public MaterialAttribute.DateTimeMaterialAttribute get(MaterialAttributesVersion version,
			MaterialAttributeKey.DateTimeAttributeKey key) {
		return (MaterialAttribute.DateTimeMaterialAttribute) getImpl(version, key);
	}

	/**
	 * Create a new MaterialAttributes, using this table with the specified
	 * version.
	 * 
	 * @param version The version to get the attributes of.
	 * @return The new MaterialAttributes
	 */
	public MaterialAttributes forVersion(MaterialAttributesVersion version) {
		return new MaterialAttributes(this, version);
	}

	/**
	 * True if the kind applies to the key in at least one version.
	 */
	public boolean isEverApplicable(MaterialAttributeKey key, Kind kind) {
		return Kind.setContains(mergedKindFlags[key.index()], kind);
	}

	public int doubleCount() {
		return keySet.doubleCount();
	}

	public int objectCount() {
		return keySet.objectCount();
	}
	
	/**
	 * Includes static keys, in creation order, as a read-only view.
	 */
	public SequencedCollection<MaterialAttributeKey> allKeys() {
		return Collections.unmodifiableSequencedCollection(keySet.attributes().sequencedValues());
	}
}
