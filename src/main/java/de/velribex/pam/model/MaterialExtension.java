/*
 * Holds the attribute values of one material of a given Kind, checked against one
 * MaterialAttributes view. Each key's storageInfo() gives its location: a set bit 24 selects the
 * double array and a clear bit selects the object array. The low 24 bits give the slot. Every
 * access first rejects keys that the table reports as never applicable to the kind. Setters then
 * store a value only when the attribute applies to the kind in the view's version.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Objects;

class MaterialExtension {
	private final MaterialAttributes attributeDefs;
	private final Kind kind;
	
	private final double[] doubleVars;
	private final Object[] objectVars;
	
	MaterialExtension(MaterialAttributes attributeDefs, Kind kind) {
		this.attributeDefs = Objects.requireNonNull(attributeDefs);
		this.kind = Objects.requireNonNull(kind);
		
		MaterialAttributeTable table = attributeDefs.table();
		// The array sizes come from the table as a whole, not from the view's version.
		this.doubleVars = new double[table.doubleCount()];
		this.objectVars = new Object[table.objectCount()];
		
		// NaN marks a double that was never set; object slots start as null.
		Arrays.fill(this.doubleVars, Double.NaN);
	}
	
	//If key is not applicable to the kind, the cell is never set and
	//will report NaN
	public double getDouble(MaterialAttributeKey key) throws InapplicableAttributeException {
		final int index = this.ensureKeyIsDouble(key);
		return this.doubleVars[index];
	}
	
	//If key is not applicable to the kind, silently do nothing
	public void setDouble(MaterialAttributeKey key, double value) throws InapplicableAttributeException {
		final int index = this.ensureKeyIsDouble(key);
		
		if(this.attributeDefs.get(key).appliesToKind(this.kind)) {
			this.doubleVars[index] = value;
		}
	}
	
	private int ensureKeyIsDouble(MaterialAttributeKey key) throws InapplicableAttributeException {
		this.ensureKeyIsEverApplicable(key);
		
		// For example, storageInfo (1 << 24) | 5 passes and returns slot 5 of doubleVars, while
		// storageInfo 5 is an object slot and throws here.
		if((key.storageInfo() & (1 << 24)) == 0) {
			throw new IllegalArgumentException(
				"Attribute %s is not stored as a double".formatted(key.name()));
		}
		
		return key.storageInfo() & ((1 << 24) - 1);
	}
	
	public Object getObject(MaterialAttributeKey key) throws InapplicableAttributeException {
		final int index = this.ensureKeyIsObject(key);
		return this.objectVars[index];
	}
	
	/**
	 * Like setDouble, a key that does not apply at this version is ignored, so its slot stays
	 * null.
	 */
	public void setObject(MaterialAttributeKey key, Object value) throws InapplicableAttributeException {
		final int index = this.ensureKeyIsObject(key);
		if(this.attributeDefs.get(key).appliesToKind(this.kind)) {
			this.objectVars[index] = value;
		}
	}
	
	private int ensureKeyIsObject(MaterialAttributeKey key) throws InapplicableAttributeException {
		this.ensureKeyIsEverApplicable(key);
		
		if((key.storageInfo() & (1 << 24)) != 0) {
			throw new IllegalArgumentException(
				"Attribute %s is not stored as an object".formatted(key.name()));
		}
		
		return key.storageInfo() & ((1 << 24) - 1);
	}
	
	private void ensureKeyIsEverApplicable(MaterialAttributeKey key) throws InapplicableAttributeException {
		if(!this.attributeDefs.table().isEverApplicable(key, this.kind)) {
			throw new InapplicableAttributeException(key, this.kind);
		}
	}
	
	Kind kind() { return this.kind; }
	
	MaterialAttributes attributeDefs() { return this.attributeDefs; }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.doubleVars);
		result = prime * result + Arrays.deepHashCode(this.objectVars);
		// Uses the same fields that equals compares, so equal extensions get equal hash codes.
		result = prime * result + Objects.hash(this.attributeDefs, this.kind);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		MaterialExtension other = (MaterialExtension) obj;
		return Objects.equals(this.attributeDefs, other.attributeDefs) &&
			Arrays.equals(this.doubleVars, other.doubleVars) &&
			this.kind == other.kind && Arrays.deepEquals(this.objectVars, other.objectVars);
	}
	
	/**
	 * Arrays.copyOf duplicates the double values but copies only references to the objects, so
	 * stored mutable objects are shared with the copy.
	 */
	MaterialExtension copy() {
		return new MaterialExtension(
			this.attributeDefs,
			this.kind,
			Arrays.copyOf(this.doubleVars, this.doubleVars.length),
			Arrays.copyOf(this.objectVars, this.objectVars.length)
		);
	}

	//Private constructor for the copy method
	private MaterialExtension(MaterialAttributes attributeDefs, Kind kind, double[] doubleVars, Object[] objectVars) {
		this.attributeDefs = attributeDefs;
		this.kind = kind;
		this.doubleVars = doubleVars;
		this.objectVars = objectVars;
	}
	
}
