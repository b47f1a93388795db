/*
 * Stands in for a measurement type constant that has no known definition. It keeps only that
 * integer and answers every name and unit query with "?", on linear axes.
 */
package de.velribex.pam.model;

import java.util.Optional;

public record UnknownMeasurementType(int typeConst) implements MeasurementType {

	@Override
	public String getMeasurementTypeName() {
		return "?";
	}

	@Override
	public String getUnit1ForXAxis() {
		return "?";
	}

	@Override
	public MeasurementColumns getAxisStructure() {
		// Besides the TRIPEL structure, the optional second x-axis name and unit return "?" rather
		// than empty.
		return MeasurementColumns.TRIPEL;
	}

	@Override
	public Optional<String> getUnit2ForXAxis() {
		return Optional.of("?");
	}

	@Override
	public String getUnitForYAxis() {
		return "?";
	}

	@Override
	public String getName1ForXAxis() {
		return "?";
	}

	@Override
	public Optional<String> getName2ForXAxis() {
		return Optional.of("?");
	}

	@Override
	public String getNameForYAxis() {
		return "?";
	}

	@Override
	public AxisScaling getXScaling() {
		return AxisScaling.LINEAR;
	}

	@Override
	public AxisScaling getYScaling() {
		return AxisScaling.LINEAR;
	}

	@Override
	public int getTypeConst() {
		return typeConst;
	}

}
