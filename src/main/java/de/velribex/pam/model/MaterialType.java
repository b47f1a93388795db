/*
 * Mutable record of a material type with public fields, where kind holds the integer value of a
 * Kind and -1 marks an unset id, kind or structure. Both value constructors force structure to 30
 * when kind equals Kind.FILLER.getValue(), and equality and hashing cover all four fields.
 */
package de.velribex.pam.model;

import de.velribex.pam.Translation;

import java.util.Objects;

public class MaterialType {

	public int type = -1;
	public String name;
	public int kind = -1;
	public int structure = -1;


	public MaterialType() {
	}

	public MaterialType(String name, int kind, int structure) {
		this.name = name;
		this.kind = kind;

		if (kind == Kind.FILLER.getValue()) {
			this.structure = 30;
		} else {
			this.structure = structure;
		}
	}

	public MaterialType(int id, String name, int kind, int structure) {
		this.type = id;
		this.name = name;
		this.kind = kind;

		if (kind == Kind.FILLER.getValue()) {
			this.structure = 30;
		} else {
			this.structure = structure;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}


	@Override
	public int hashCode() {
		return Objects.hash(kind, name, structure, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof MaterialType) {
			MaterialType other = (MaterialType) obj;
			if (kind != other.kind)
				return false;
			if (!Objects.equals(name, other.name))
				return false;
			if (structure != other.structure)
				return false;
			if (type != other.type)
				return false;
			return true;
		}
		return false;
	}
	
	public String getKindName() {
		// Maps the integers 1 to 4 to text looked up through Translation; any other value,
		// including the unset -1, yields an empty string.
		if(kind == 1) {
			return Translation.getDefault().getText("Polymer");
		} else if(kind == 2) {
			return Translation.getDefault().getText("Filler");
		} else if(kind == 3) {
			return Translation.getDefault().getText("Polymer-Polymer");
		} else if(kind == 4) {
			return Translation.getDefault().getText("Polymer-Filler");
		} else {
			return "";
		}
	}
	
	public MaterialType copy() {
		// Goes through the id constructor, so a filler whose structure was changed after
		// construction comes back with structure 30.
		return new MaterialType(type, name, kind, structure);
	}


	public int getKindInt() {
		return kind;
	}

	public Kind getKind() {
		return Kind.forValue(kind);
	}
	
	public boolean isMixture() {
		return this.getKind().isMixture();
	}

}
