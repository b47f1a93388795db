/*
 * Defines the BERECHNEN and DEFINIEREN choices and converts each to and from a stored integer code
 * (80, 81) and a stored English name ("Computed", "Defined"). The static lookups invert the
 * getters and return an empty Optional for unknown input. getAdapter bundles them with the
 * constant list as a ChoiceAttributeAdapter for MaterialAttributeKey.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum Carreauart {
	BERECHNEN, DEFINIEREN;

	public static final List<Carreauart> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	/**
	 * Inverse of getValue; any code other than 80 or 81 gives an empty Optional.
	 */
	public static Optional<Carreauart> forValue(int value) {
		return switch (value) {
		case 80 -> Optional.of(BERECHNEN);
		case 81 -> Optional.of(DEFINIEREN);
		default -> Optional.empty();
		};
	}

	public int getValue() {
		return switch (this) {
		case BERECHNEN -> 80;
		case DEFINIEREN -> 81;
		};
	}

	/**
	 * Matching is exact and case-sensitive; a null name throws NullPointerException from the
	 * string switch.
	 */
	public static Optional<Carreauart> forName(String name) {
		return switch (name) {
		case "Computed" -> Optional.of(BERECHNEN);
		case "Defined" -> Optional.of(DEFINIEREN);
		default -> Optional.empty();
		};
	}

	public String getName() {
		return switch (this) {
		case BERECHNEN -> "Computed";
		case DEFINIEREN -> "Defined";
		};
	}

	/**
	 * Each call returns a new stateless adapter that only delegates to the methods above.
	 */
	public static MaterialAttributeKey.ChoiceAttributeAdapter<Carreauart> getAdapter() {
		return new MaterialAttributeKey.ChoiceAttributeAdapter<Carreauart>() {
			@Override
			public int toStored(Carreauart value) {
				return value.getValue();
			}

			@Override
			public Optional<Carreauart> fromStored(int value) {
				return Carreauart.forValue(value);
			}

			@Override
			public List<Carreauart> values() {
				return Carreauart.VALUES;
			}

			@Override
			public String toName(Carreauart value) {
				return value.getName();
			}

			@Override
			public Optional<Carreauart> fromName(String name) {
				return Carreauart.forName(name);
			}

			@Override
			public Class<Carreauart> enumClass() {
				return Carreauart.class;
			}
		};
	}
}
