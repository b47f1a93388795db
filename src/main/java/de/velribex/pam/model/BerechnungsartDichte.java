/*
 * Defines the density calculation choices and converts each constant to and from a stored integer
 * code and a stored English name. The static lookups forValue and forName invert getValue and
 * getName, and they return an empty Optional for unknown input instead of throwing. getAdapter
 * wraps these conversions and the constant list in a ChoiceAttributeAdapter so
 * MaterialAttributeKey can handle this enum generically.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * specifies which way the density calculation is calculated, if at all
 */
public enum BerechnungsartDichte {
	/**
	 * don't calculate density
	 */
	DICHTE,
	/**
	 * calculate density via the specific volume
	 */
	VOLUMEN,
	/**
	 * calculate density using the Tait coefficients for solid plastic
	 */
	TAIT,
	/**
	 * calculate density using the Tait coefficients for melted plastic
	 */
	TAIT_MELT;

	/**
	 * Built once from values() in declaration order; it is unmodifiable, so callers sharing it
	 * through the adapter cannot alter it.
	 */
	public static final List<BerechnungsartDichte> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	/**
	 * Inverse of getValue: 120 gives TAIT, while any code other than 27, 28, 120 or 121 (for
	 * example 29) gives an empty Optional.
	 */
	public static Optional<BerechnungsartDichte> forValue(int value) {
		return switch (value) {
		case 27 -> Optional.of(DICHTE);
		case 28 -> Optional.of(VOLUMEN);
		case 120 -> Optional.of(TAIT);
		case 121 -> Optional.of(TAIT_MELT);
		default -> Optional.empty();
		};
	}

	/**
	 * The switch expression has no default, so adding a constant without a case here fails
	 * compilation rather than returning a wrong code.
	 */
	public int getValue() {
		return switch (this) {
		case DICHTE -> 27;
		case VOLUMEN -> 28;
		case TAIT -> 120;
		case TAIT_MELT -> 121;
		};
	}

	/**
	 * Matching is exact and case-sensitive, so "tait" gives an empty Optional; a null name throws
	 * NullPointerException from the string switch.
	 */
	public static Optional<BerechnungsartDichte> forName(String name) {
		return switch (name) {
		case "Density" -> Optional.of(DICHTE);
		case "Volume" -> Optional.of(VOLUMEN);
		case "Tait" -> Optional.of(TAIT);
		case "TaitMelt" -> Optional.of(TAIT_MELT);
		default -> Optional.empty();
		};
	}

	public String getName() {
		return switch (this) {
		case DICHTE -> "Density";
		case VOLUMEN -> "Volume";
		case TAIT -> "Tait";
		case TAIT_MELT -> "TaitMelt";
		};
	}

	/**
	 * Creates a new stateless adapter on each call that only delegates to this enum's lookups,
	 * getters and VALUES.
	 */
	public static MaterialAttributeKey.ChoiceAttributeAdapter<BerechnungsartDichte> getAdapter() {
		return new MaterialAttributeKey.ChoiceAttributeAdapter<BerechnungsartDichte>() {
			@Override
			public int toStored(BerechnungsartDichte value) {
				return value.getValue();
			}

			@Override
			public Optional<BerechnungsartDichte> fromStored(int value) {
				return BerechnungsartDichte.forValue(value);
			}

			@Override
			public List<BerechnungsartDichte> values() {
				return BerechnungsartDichte.VALUES;
			}

			@Override
			public String toName(BerechnungsartDichte value) {
				return value.getName();
			}

			@Override
			public Optional<BerechnungsartDichte> fromName(String name) {
				return BerechnungsartDichte.forName(name);
			}

			@Override
			public Class<BerechnungsartDichte> enumClass() {
				return BerechnungsartDichte.class;
			}
		};
	}
}
