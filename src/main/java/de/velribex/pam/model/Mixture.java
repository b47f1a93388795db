/*
 * Represents a Material that refers to two component materials through public fields. Equality and
 * hashing extend the superclass result with both references, and copying also copies the
 * components.
 */
package de.velribex.pam.model;

import java.util.Objects;

/**
 * Used to represent a mixture of two input materials
 */
@SuppressWarnings("squid:S2160")
public final class Mixture extends Material {
	/**
	 * Both references are null until a caller sets them, and null is handled in hashCode, equals
	 * and createCopy.
	 */
	public Material matARef = null;
	public Material matBRef = null;

	public Mixture(Kind kind, MaterialAttributes materialAttributes) {
		super(kind, materialAttributes);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ( matARef == null ? 0 : matARef.hashCode() );
		result = prime * result + ( matBRef == null ? 0 : matBRef.hashCode() );
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) return true;
		// The superclass check runs first, so the component references are compared only when the
		// inherited state already matches.
		if ( !super.equals( obj ) ) return false;

		if ( obj instanceof Mixture other ) {
			if ( !Objects.equals( matARef, other.matARef ) ) return false;
			if ( !Objects.equals( matBRef, other.matBRef ) ) return false;
			return true;
		}
		return false;
	}

	@Override
	protected final Material createCopy() {
		Mixture cpy = new Mixture( this.kind(), this.materialAttributes() );
		// Components are copied too, not shared. A null reference stays null in the copy.
		cpy.matARef = this.matARef == null ? null : this.matARef.copy();
		cpy.matBRef = this.matBRef == null ? null : this.matBRef.copy();
		return cpy;
	}
}
