/*
 * Converts each temperature approach constant to and from a stored integer code and a stored name.
 * It also wraps these conversions in a choice adapter for material attribute keys. Reading from a
 * code or a name returns an Optional that is empty for unknown input. Writing covers every
 * constant.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum Temperaturansatz {
	TB_TS,
	C1_C2,
	ARRHENIUS,
	ISOTHERM,
	;

	/**
	 * This unmodifiable list is in declaration order and is shared by every adapter that
	 * getAdapter returns.
	 */
	public static final List<Temperaturansatz> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	/**
	 * The codes are not contiguous: 20 to 22 map in order and 29 maps to ISOTHERM, while a value
	 * such as 23 gives empty.
	 */
	public static Optional<Temperaturansatz> forValue(int value) {
		return switch (value) {
		case 20 -> Optional.of(TB_TS);
		case 21 -> Optional.of(C1_C2);
		case 22 -> Optional.of(ARRHENIUS);
		case 29 -> Optional.of(ISOTHERM);
		default -> Optional.empty();
		};
	}

	public int getValue() {
		return switch (this) {
		case TB_TS -> 20;
		case C1_C2 -> 21;
		case ARRHENIUS -> 22;
		case ISOTHERM -> 29;
		};
	}

	/**
	 * Matching is exact and case-sensitive, and a null name throws NullPointerException from the
	 * switch.
	 */
	public static Optional<Temperaturansatz> forName(String name) {
		return switch (name) {
		case "WlfTbTs" -> Optional.of(TB_TS);
		case "WlfC1C2" -> Optional.of(C1_C2);
		case "Arrhenius" -> Optional.of(ARRHENIUS);
		case "Isotherm" -> Optional.of(ISOTHERM);
		default -> Optional.empty();
		};
	}

	public String getName() {
		return switch (this) {
		case TB_TS -> "WlfTbTs";
		case C1_C2 -> "WlfC1C2";
		case ARRHENIUS -> "Arrhenius";
		case ISOTHERM -> "Isotherm";
		};
	}

	/**
	 * Each call builds a new adapter that only delegates to the methods above, so it stays in step
	 * with them.
	 */
	public static MaterialAttributeKey.ChoiceAttributeAdapter<Temperaturansatz> getAdapter() {
		return new MaterialAttributeKey.ChoiceAttributeAdapter<Temperaturansatz>() {

			@Override
			public int toStored(Temperaturansatz typ) {
				return typ.getValue();
			}

			@Override
			public Optional<Temperaturansatz> fromStored(int storedValue) {
				return Temperaturansatz.forValue(storedValue);
			}

			@Override
			public List<Temperaturansatz> values() {
				return VALUES;
			}

			@Override
			public String toName(Temperaturansatz value) {
				return value.getName();
			}

			@Override
			public Optional<Temperaturansatz> fromName(String name) {
				return Temperaturansatz.forName(name);
			}

			@Override
			public Class<Temperaturansatz> enumClass() {
				return Temperaturansatz.class;
			}
		};
	}

}
