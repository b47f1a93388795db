/*
 * Converts each viscosity approach constant to and from a stored integer code and a stored name.
 * It also exposes these conversions through a choice adapter for material attribute keys. Reads
 * return an Optional that is empty for unknown input, and writes cover every constant.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum Viskositaetsansatz {
	CARREAU,
	YASUDA,
	POTENZ,
	POLYNOM,
	;

	/**
	 * This unmodifiable list is in declaration order and is returned by every adapter from
	 * getAdapter.
	 */
	public static final List<Viskositaetsansatz> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	/**
	 * Bildet gespeicherte Werte auf den Ansatz ab.
	 *
	 * Für Carreau werden sowohl 19 als auch 23 akzeptiert, gespeichert wird immer 23.
	 */
	public static Optional<Viskositaetsansatz> forValue(int value) {
		// For example, a stored 19 reads as CARREAU and is written back through getValue as 23, so
		// a later read gives 23. Every other code maps back unchanged.
		return switch (value) {
		case 19 -> Optional.of(CARREAU);
		case 23 -> Optional.of(CARREAU);
		case 24 -> Optional.of(YASUDA);
		case 25 -> Optional.of(POTENZ);
		case 26 -> Optional.of(POLYNOM);
		default -> Optional.empty();
		};
	}

	public int getValue() {
		return switch (this) {
		case CARREAU -> 23;
		case YASUDA -> 24;
		case POTENZ -> 25;
		case POLYNOM -> 26;
		};
	}

	/**
	 * Each constant accepts only one name, matched exactly and case-sensitively, and a null name
	 * throws NullPointerException.
	 */
	public static Optional<Viskositaetsansatz> forName(String name) {
		return switch (name) {
		case "Carreau" -> Optional.of(CARREAU);
		case "Yasuda" -> Optional.of(YASUDA);
		case "Potenz" -> Optional.of(POTENZ);
		case "Polynom" -> Optional.of(POLYNOM);
		default -> Optional.empty();
		};
	}

	public String getName() {
		return switch (this) {
		case CARREAU -> "Carreau";
		case YASUDA -> "Yasuda";
		case POTENZ -> "Potenz";
		case POLYNOM -> "Polynom";
		};
	}

	/**
	 * The adapter's fromStored accepts code 19, but toStored never produces it, because both
	 * methods delegate to forValue and getValue.
	 */
	public static MaterialAttributeKey.ChoiceAttributeAdapter<Viskositaetsansatz> getAdapter() {
		return new MaterialAttributeKey.ChoiceAttributeAdapter<Viskositaetsansatz>() {

			@Override
			public int toStored(Viskositaetsansatz typ) {
				return typ.getValue();
			}

			@Override
			public Optional<Viskositaetsansatz> fromStored(int storedValue) {
				return Viskositaetsansatz.forValue(storedValue);
			}

			@Override
			public List<Viskositaetsansatz> values() {
				return VALUES;
			}

			@Override
			public String toName(Viskositaetsansatz value) {
				return value.getName();
			}

			@Override
			public Optional<Viskositaetsansatz> fromName(String name) {
				return Viskositaetsansatz.forName(name);
			}

			@Override
			public Class<Viskositaetsansatz> enumClass() {
				return Viskositaetsansatz.class;
			}
		};
	}


}
