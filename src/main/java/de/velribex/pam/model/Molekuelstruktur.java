/*
 * Maps each molecular structure to a fixed int code for storage, 30 or 31, and to a display name,
 * both ways. These mappings are exposed through a ChoiceAttributeAdapter, and lookups for unknown
 * input give an empty Optional.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeAdapter;

public enum Molekuelstruktur {
	AMORPH,
	TEILKRISTALLIN,
	;

	/**
	 * Unmodifiable list in declaration order, returned by every adapter's values() so callers
	 * cannot alter it.
	 */
	private static final List<Molekuelstruktur> VALUES = Collections.unmodifiableList(Arrays.asList(Molekuelstruktur.values()));

	/**
	 * For example 31 gives TEILKRISTALLIN, while any other code, such as 0 or 32, gives an empty
	 * Optional.
	 */
	public static Optional<Molekuelstruktur> forValue(int value) {
		return switch (value) {
			case 30 -> Optional.of(AMORPH);
			case 31 -> Optional.of(TEILKRISTALLIN);
			default -> Optional.empty();
		};
	}

	/**
	 * The switch has no default, so a new constant without a code fails to compile.
	 */
	public int getValue() {
		return switch (this) {
			case AMORPH -> 30;
			case TEILKRISTALLIN -> 31;
		};
	}

	/**
	 * The match is case-sensitive ("amorph" gives an empty Optional), and a null name throws
	 * NullPointerException.
	 */
	public static Optional<Molekuelstruktur> forName(String name) {
		return switch (name) {
			case "Amorph" -> Optional.of(AMORPH);
			case "Teilkristallin" -> Optional.of(TEILKRISTALLIN);
			default -> Optional.empty();
		};
	}
	public String getName() {
		return switch (this) {
			case AMORPH -> "Amorph";
			case TEILKRISTALLIN -> "Teilkristallin";
		};
	}

	/**
	 * Each call builds a new adapter that only delegates to the lookups above.
	 */
	public static ChoiceAttributeAdapter<Molekuelstruktur> getAdapter() {
		return new ChoiceAttributeAdapter<Molekuelstruktur>() {
			@Override public Optional<Molekuelstruktur> fromStored(int value) { return forValue(value); }
			@Override public int toStored(Molekuelstruktur value) { return value.getValue(); }
			@Override public List<Molekuelstruktur> values() { return VALUES; }
			@Override public String toName(Molekuelstruktur value) { return value.getName(); }
			@Override public Optional<Molekuelstruktur> fromName(String name) { return forName(name); }
			@Override public Class<Molekuelstruktur> enumClass() { return Molekuelstruktur.class; }			
		};
	}
}
