/*
 * Gives a view of a MaterialAttributeTable that is fixed to one MaterialAttributesVersion. Every
 * list query streams the table's attributes for that version and filters them by isDynamic and
 * Kind.isApplicable into an unmodifiable list. The get overloads return a key's attribute at that
 * version, typed after the key's class. Two views are equal when their tables are equal and their
 * versions match.
 */
package de.velribex.pam.model;

import java.util.List;
import java.util.Objects;

import javax.measure.Quantity;

public class MaterialAttributes {

	private final MaterialAttributeTable table;
	private final MaterialAttributesVersion version;
	
	/**
	 * The view of Attrs.TABLE at the newest version.
	 */
	public static final MaterialAttributes LATEST_ATTRIBUTES = 
		Attrs.TABLE.forVersion(MaterialAttributesVersion.LATEST);
	
	/**
	 * Package-private, so code outside this package obtains views through a table, for example via
	 * forVersion, or uses LATEST_ATTRIBUTES.
	 */
	MaterialAttributes(MaterialAttributeTable table, MaterialAttributesVersion version) {
		this.table = table;
		this.version = version;
	}
	
	/**
	 * @return a list of all <em>dynamic</em> attributes
	 */
	public List<MaterialAttribute> dynamicAttributes() {
		return this.table.attributes(this.version)
			.filter(MaterialAttribute::isDynamic)
			.toList();
	}
	
	/**
	 * @return a list of all <em>dynamic</em> attributes that
	 *         are applicable to a given Kind!!!
	 */
	public List<MaterialAttribute> applicableDynamicAttributes(Kind kind) {
		return this.table.attributes(this.version)
			.filter(MaterialAttribute::isDynamic)
			.filter(kind::isApplicable)
			.toList();
	}
	
	/**
	 * @return a list of all attributes, both dynamic and textual
	 */
	public List<MaterialAttribute> attributes() {
		return this.table.attributes(this.version).toList();
	}
	
	/**
	 * @return a list of the attributes, both dynamic and textual, that
	 *         are applicable to Kind!!!
	 */
	public List<MaterialAttribute> applicableAttributes(Kind kind) {
		return this.table.attributes(this.version)
			.filter(kind::isApplicable)
			.toList();
	}
	
	/**
	 * Overload resolution on the key's static type decides which typed variant below is called.
	 */
	public MaterialAttribute get(MaterialAttributeKey key) {
		return this.table.get(this.version, key);
	}
	
	public <Q extends Quantity<Q>> MaterialAttribute.DoubleMaterialAttribute<Q> get(MaterialAttributeKey.DoubleAttributeKey<Q> key) {
		return this.table.get(this.version, key);
	}
	
	public <E extends Enum<E>> MaterialAttribute.ChoiceMaterialAttribute<E> get(MaterialAttributeKey.ChoiceAttributeKey<E> key) {
		return this.table.get(this.version, key);
	}
	
	public MaterialAttribute.StringMaterialAttribute get(MaterialAttributeKey.StringAttributeKey key) {
		return this.table.get(this.version, key);
	}
	
	public MaterialAttribute.DateTimeMaterialAttribute get(MaterialAttributeKey.DateTimeAttributeKey key) {
		return this.table.get(this.version, key);
	}
	
	public MaterialAttributeTable table() {
		return this.table;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.table, this.version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		MaterialAttributes other = (MaterialAttributes) obj;
		return Objects.equals(this.table, other.table) && 
			this.version == other.version;
	}

	@Override
	public String toString() {
		return "MaterialAttributes [table=" + this.table + ", version=" + this.version + "]";
	}
	
}
