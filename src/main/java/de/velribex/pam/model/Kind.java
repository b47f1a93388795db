/*
 * Lists the material kinds, two pure and two mixtures, each with a numeric code that forValue maps
 * back to the constant. Mixtures expose their two component kinds through getComponentKinds and
 * ofComponent. The static set methods store a set of kinds in one byte, one bit per constant,
 * addressed by ordinal rather than by code.
 */
package de.velribex.pam.model;

import de.velribex.pam.io.importing.DeserializedMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public enum Kind {
	PLASTIC(1),
	FILLER(2),
	PLASTIC_PLASTIC(3),
	PLASTIC_FILLER(4);

	private final int value;

	Kind(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Codes outside 1 to 4 give null; forUnknownValue wraps that result in an Optional.
	 */
	public static Kind forValue(int v) {
		return switch (v) {
			case 1 -> PLASTIC;
			case 2 -> FILLER;
			case 3 -> PLASTIC_PLASTIC;
			case 4 -> PLASTIC_FILLER;
			default -> null;
		};
	}

	public static Optional<Kind> forUnknownValue(int v) {
		return Optional.ofNullable(forValue(v));
	}

	public boolean isMixture() {
		return switch (this) {
			case PLASTIC -> false;
			case FILLER -> false;
			case PLASTIC_PLASTIC -> true;
			case PLASTIC_FILLER -> true;
		};
	}

	public boolean isApplicable(MaterialAttribute attr) {
		return attr.appliesToKind(this);
	}

	public record ComponentKinds(Optional<Kind> kindA, Optional<Kind> kindB) {}
	public ComponentKinds getComponentKinds() {
		return switch (this) {
			case PLASTIC -> new ComponentKinds(Optional.empty(), Optional.empty());
			case FILLER -> new ComponentKinds(Optional.empty(), Optional.empty());
			case PLASTIC_PLASTIC -> new ComponentKinds(Optional.of(PLASTIC), Optional.of(PLASTIC));
			case PLASTIC_FILLER -> new ComponentKinds(Optional.of(PLASTIC), Optional.of(FILLER));
		};
	}

	/**
	 * ROOT_MATERIAL returns this kind itself, while COMPONENT_A or COMPONENT_B of a pure kind
	 * returns null; for example PLASTIC_FILLER with COMPONENT_B gives FILLER.
	 */
	public Kind ofComponent(DeserializedMaterial.AttributeReference.MixtureComponent component) {
		return switch (component) {
			case ROOT_MATERIAL -> this;
			case COMPONENT_A -> switch (this) {
				case PLASTIC -> null;
				case FILLER -> null;
				case PLASTIC_PLASTIC -> PLASTIC;
				case PLASTIC_FILLER -> PLASTIC;
			};
			case COMPONENT_B -> switch (this) {
				case PLASTIC -> null;
				case FILLER -> null;
				case PLASTIC_PLASTIC -> PLASTIC;
				case PLASTIC_FILLER -> FILLER;
			};
		};
	}

	static int count() {
		return Kind.values().length;
	}

	/**
	 * The bit is 1 << ordinal, not the code, so PLASTIC is bit 0 (value 1) and PLASTIC_FILLER is
	 * bit 3 (value 8); all four kinds fit in the byte.
	 */
	public static boolean setContains(byte kindSet, Kind kind) {
		if ((kindSet & (1 << kind.ordinal())) != 0) return true;
		return false;
	}

	public static byte setWith(byte kindSet, Kind kind) {
		return (byte) (kindSet | (1 << kind.ordinal()));
	}

	public static byte setWithout(byte kindSet, Kind kind) {
		// The complement is computed as an int with its high bits set, and the byte cast drops
		// those bits.
		return (byte) (kindSet & ~(1 << kind.ordinal()));
	}

	/**
	 * Kinds come out in declaration order, whatever order they were added in.
	 */
	public static List<Kind> setToList(byte kindSet) {
		var list = new ArrayList<Kind>();
		if (Kind.setContains(kindSet, PLASTIC)) list.add(PLASTIC);
		if (Kind.setContains(kindSet, FILLER)) list.add(FILLER);
		if (Kind.setContains(kindSet, PLASTIC_PLASTIC)) list.add(PLASTIC_PLASTIC);
		if (Kind.setContains(kindSet, PLASTIC_FILLER)) list.add(PLASTIC_FILLER);
		return list;
	}

	/**
	 * No arguments gives 0, the empty set, and repeated kinds leave the bits unchanged;
	 * toSet(PLASTIC, FILLER) gives 1 | 2 = 3.
	 */
	public static byte toSet(Kind... kinds) {
		byte res = 0;
		for (var kind : kinds) {
			res = Kind.setWith(res, kind);
		}
		return res;
	}
}
