/*
 * Defines the fiber length distribution choices and converts each constant to and from a stored
 * integer code (90 to 92) and a stored English name. The static lookups invert getValue and
 * getName and return an empty Optional for unknown input. getAdapter exposes these conversions and
 * the constant list to MaterialAttributeKey as a ChoiceAttributeAdapter. The adapter's values() is
 * the only way to reach the constant list from outside this enum.
 */
package de.velribex.pam.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum FiberLengthDistributionType {

	NORMAL_DISTRIBUTION, VALUE_LIST, FIXED_LENGTH;

	/**
	 * Private, unlike the public lists in the other choice enums; it is built once in declaration
	 * order and cannot be modified.
	 */
	private final static List<FiberLengthDistributionType> VALUES = Collections
			.unmodifiableList(Arrays.asList(FiberLengthDistributionType.values()));

	/**
	 * 91 gives VALUE_LIST, while codes outside 90 to 92, such as 89 or 93, give an empty Optional.
	 */
	public static Optional<FiberLengthDistributionType> forValue(int value) {
		return switch (value) {
		case 90 -> Optional.of(NORMAL_DISTRIBUTION);
		case 91 -> Optional.of(VALUE_LIST);
		case 92 -> Optional.of(FIXED_LENGTH);
		default -> Optional.empty();
		};
	}

	/**
	 * The switch expression has no default, so a new constant without a code here fails
	 * compilation.
	 */
	public int getValue() {
		return switch (this) {
		case NORMAL_DISTRIBUTION -> 90;
		case VALUE_LIST -> 91;
		case FIXED_LENGTH -> 92;
		};
	}

	/**
	 * Matching is exact and case-sensitive, so "valuelist" gives an empty Optional; a null name
	 * throws NullPointerException.
	 */
	public static Optional<FiberLengthDistributionType> forName(String name) {
		return switch (name) {
		case "NormalDistribution" -> Optional.of(NORMAL_DISTRIBUTION);
		case "ValueList" -> Optional.of(VALUE_LIST);
		case "FixedLength" -> Optional.of(FIXED_LENGTH);
		default -> Optional.empty();
		};
	}

	public String getName() {
		return switch (this) {
		case NORMAL_DISTRIBUTION -> "NormalDistribution";
		case VALUE_LIST -> "ValueList";
		case FIXED_LENGTH -> "FixedLength";
		};
	}

	/**
	 * Each call returns a new stateless adapter; its methods are declared in a different order
	 * from the other enums but delegate the same way.
	 */
	public static MaterialAttributeKey.ChoiceAttributeAdapter<FiberLengthDistributionType> getAdapter() {
		return new MaterialAttributeKey.ChoiceAttributeAdapter<FiberLengthDistributionType>() {

			@Override
			public int toStored(FiberLengthDistributionType choice) {
				return choice.getValue();
			}

			@Override
			public Class<FiberLengthDistributionType> enumClass() {
				return FiberLengthDistributionType.class;
			}

			@Override
			public Optional<FiberLengthDistributionType> fromName(String name) {
				return FiberLengthDistributionType.forName(name);
			}

			@Override
			public String toName(FiberLengthDistributionType val) {
				return val.getName();
			}

			@Override
			public Optional<FiberLengthDistributionType> fromStored(int stored) {
				return FiberLengthDistributionType.forValue(stored);
			}

			@Override
			public List<FiberLengthDistributionType> values() {
				return FiberLengthDistributionType.VALUES;
			}

		};
	}

}
