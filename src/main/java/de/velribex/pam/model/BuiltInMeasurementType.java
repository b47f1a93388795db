/*
 * Describes one of a fixed set of built-in measurement types and derives every label, unit, axis
 * layout and scaling from the enum constant and the Translation given at construction. Text
 * lookups build keys by appending the lowercased constant name to a prefix, so each constant needs
 * matching keys in the translation data. VISKOSITAET, DICHTE and SPEZVOLUMEN get a second x
 * quantity and a TRIPEL layout, and the rest get a PAIR. VISKOSITAET alone uses logarithmic
 * scaling on both axes.
 */
package de.velribex.pam.model;

import de.velribex.pam.Translation;

import java.util.ArrayList;
import java.util.Optional;

public class BuiltInMeasurementType implements MeasurementType {

	private final Translation translation;

	/**
	 * The order of these constants matters because getTypeConst derives codes from ordinal();
	 * reordering or inserting constants changes those codes.
	 */
	public static enum MeasurementTypes {
		VISKOSITAET, DICHTE, SPEZVOLUMEN, WAERMELEITFAEHIGKEIT, WAERMEKAPAZITAET, ENTHALPIE, FIBER_LENGTH_DISTRIBUTION;

		/**
		 * FIBER_LENGTH_DISTRIBUTION becomes "fiber_length_distribution", which is the suffix used
		 * in every translation key below.
		 */
		public String toStringEnum() {
			return this.toString().toLowerCase();
		}
	}

	private final MeasurementTypes typeName;

	public BuiltInMeasurementType(MeasurementTypes typeName, Translation translation) {
		this.typeName = typeName;
		this.translation = translation;
	}

	/**
	 * Ignores any instance's translation and always adds the German text, then the English text,
	 * for every constant in enum order; seven constants yield 14 strings.
	 */
	public static ArrayList<String> getNamesOfDefaultTypes() {
		ArrayList<String> defaultMeasurementNames = new ArrayList<>();

		for (MeasurementTypes type : MeasurementTypes.values()) {
			String key = "MeasurementTypeName_" + type.toStringEnum();
			defaultMeasurementNames.add(Translation.getForLanguage("de").getText(key));
			defaultMeasurementNames.add(Translation.getForLanguage("en").getText(key));
		}

		return defaultMeasurementNames;
	}

	@Override
	public String getMeasurementTypeName() {
		return translation.getText("MeasurementTypeName_" + typeName.toStringEnum());
	}

	/**
	 * Only FIBER_LENGTH_DISTRIBUTION uses METRE for the first x quantity; every other constant
	 * uses CELSIUS.
	 */
	@Override
	public String getUnit1ForXAxis() {
		switch (typeName) {
		case FIBER_LENGTH_DISTRIBUTION:
			return translation.getUnitName(PamUnits.METRE);
		default:
			return translation.getUnitName(PamUnits.CELSIUS);
		}
	}

	/**
	 * The second x quantity is present exactly for the TRIPEL constants in getAxisStructure and
	 * empty for PAIR ones; getName2ForXAxis follows the same split.
	 */
	@Override
	public Optional<String> getUnit2ForXAxis() {
		switch (typeName) {
		case VISKOSITAET:
			return Optional.of(translation.getUnitName(PamUnits.ONE_PER_SECOND));
		case DICHTE:
		case SPEZVOLUMEN:
			return Optional.of(translation.getUnitName(PamUnits.BAR));
		default:
			return Optional.empty();
		}
	}

	@Override
	public MeasurementColumns getAxisStructure() {
		switch (typeName) {
		case VISKOSITAET:
		case DICHTE:
		case SPEZVOLUMEN:
			return MeasurementColumns.TRIPEL;
		default:
			return MeasurementColumns.PAIR;
		}
	}

	@Override
	public String getUnitForYAxis() {
		return translation.getText("MeasurementTypeUnit_" + typeName.toStringEnum());
	}

	@Override
	public String getName1ForXAxis() {
		switch (typeName) {
		case FIBER_LENGTH_DISTRIBUTION:
			return translation.getText("FiberLengthDistribution_Length");
		default:
			return translation.getText("Temperatur");
		}
	}

	@Override
	public Optional<String> getName2ForXAxis() {
		switch (typeName) {
		case VISKOSITAET:
			return Optional.of(translation.getText("Schergeschwindigkeit"));
		case DICHTE:
		case SPEZVOLUMEN:
			return Optional.of(translation.getText("Druck"));
		default:
			return Optional.empty();
		}
	}

	@Override
	public String getNameForYAxis() {
		return translation.getText("MeasurementOutputValue_" + typeName.toStringEnum());
	}

	@Override
	public AxisScaling getXScaling() {
		switch (typeName) {
		case VISKOSITAET:
			return AxisScaling.LOG;
		default:
			return AxisScaling.LINEAR;
		}
	}

	@Override
	public AxisScaling getYScaling() {
		switch (typeName) {
		case VISKOSITAET:
			return AxisScaling.LOG;
		default:
			return AxisScaling.LINEAR;
		}
	}

	/**
	 * VISKOSITAET (ordinal 0) gives 101 and FIBER_LENGTH_DISTRIBUTION (ordinal 6) gives 107, which
	 * keeps built-in codes above the 100 that CustomMeasurementType returns.
	 */
	@Override
	public int getTypeConst() {
		return 101 + typeName.ordinal();
	}
}
