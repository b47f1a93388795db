/*
 * Each mixing rule is mapped both ways to a fixed int code from 60 to 67 for storage and to a
 * short display name. These mappings are exposed to the attribute layer through a
 * ChoiceAttributeAdapter. Lookups by code or by name return an Optional that is empty for unknown
 * input.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeAdapter;

/**
 * Mixing equations, for combining material component properties
 */
public enum Mischungsregel {
	LOGARITHMISCH,
	MANTFORD,
	GRUNBERG,
	TAYLOR,
	KATAOKA,
	TAKAYANAGI,
	EINSTEIN,
	HASHIN,
	;

	/**
	 * Unmodifiable list in declaration order, shared by every adapter this enum hands out, so
	 * callers of values() cannot change it.
	 */
	private static final List<Mischungsregel> VALUES = Collections.unmodifiableList(Arrays.asList(Mischungsregel.values()));

	/**
	 * Inverse of getValue: for example 63 gives TAYLOR. Any code outside 60 to 67, such as 59 or
	 * 68, gives an empty Optional.
	 */
	public static Optional<Mischungsregel> forValue(int value) {
		return switch (value) {
			case 60 -> Optional.of(LOGARITHMISCH);
			case 61 -> Optional.of(MANTFORD);
			case 62 -> Optional.of(GRUNBERG);
			case 63 -> Optional.of(TAYLOR);
			case 64 -> Optional.of(KATAOKA);
			case 65 -> Optional.of(TAKAYANAGI);
			case 66 -> Optional.of(EINSTEIN);
			case 67 -> Optional.of(HASHIN);
			default -> Optional.empty();
		};
	}

	/**
	 * The switch has no default, so it must cover every constant, and adding a rule without a case
	 * fails to compile. Each code must match the case in forValue so that stored values
	 * round-trip.
	 */
	public int getValue() {
		return switch (this) {
			case LOGARITHMISCH -> 60;
			case MANTFORD -> 61;
			case GRUNBERG -> 62;
			case TAYLOR -> 63;
			case KATAOKA -> 64;
			case TAKAYANAGI -> 65;
			case EINSTEIN -> 66;
			case HASHIN -> 67;
		};
	}

	/**
	 * The match is exact and case-sensitive, so "log" gives an empty Optional. A null name throws
	 * NullPointerException from the switch on String.
	 */
	public static Optional<Mischungsregel> forName(String name) {
		return switch (name) {
			case "Log" -> Optional.of(LOGARITHMISCH);
			case "Mantford" -> Optional.of(MANTFORD);
			case "Grunberg" -> Optional.of(GRUNBERG);
			case "Taylor" -> Optional.of(TAYLOR);
			case "Katoka" -> Optional.of(KATAOKA);
			case "Takayanagi" -> Optional.of(TAKAYANAGI);
			case "Einstein" -> Optional.of(EINSTEIN);
			case "Hashin" -> Optional.of(HASHIN);
			default -> Optional.empty();
		};
	}
	/**
	 * Each string here must appear as a case in forName, or a name shown to the user could not be
	 * read back.
	 */
	public String getName() {
		return switch (this) {
			case LOGARITHMISCH -> "Log";
			case MANTFORD -> "Mantford";
			case GRUNBERG -> "Grunberg";
			case TAYLOR -> "Taylor";
			case KATAOKA -> "Katoka";
			case TAKAYANAGI -> "Takayanagi";
			case EINSTEIN -> "Einstein";
			case HASHIN -> "Hashin";
		};
	}

	/**
	 * Each call returns a new anonymous adapter that only delegates to the lookups above and to
	 * the shared VALUES list.
	 */
	public static ChoiceAttributeAdapter<Mischungsregel> getAdapter() {
		return new ChoiceAttributeAdapter<Mischungsregel>() {
			@Override public int toStored(Mischungsregel value) { return value.getValue(); }
			@Override public Optional<Mischungsregel> fromStored(int value) { return forValue(value); }
			@Override public List<Mischungsregel> values() { return VALUES; }
			@Override public String toName(Mischungsregel value) { return value.getName(); }
			@Override public Optional<Mischungsregel> fromName(String name) { return forName(name); }
			@Override public Class<Mischungsregel> enumClass() { return Mischungsregel.class; }
		};
	}
}
