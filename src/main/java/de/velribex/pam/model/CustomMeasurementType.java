/*
 * Holds a user-defined measurement type as final values supplied at construction and returns them
 * unchanged from the MeasurementType getters. Unlike the built-in type, names and units are stored
 * as given rather than looked up through a Translation. Every instance reports the same type
 * constant, 100.
 */
package de.velribex.pam.model;

import java.util.Optional;

public class CustomMeasurementType implements MeasurementType {

	private final String typeName;
	private final AxisScaling axisX;
	private final AxisScaling axisY;
	private final MeasurementColumns axisStructure;
	private final String xUnit1;
	/**
	 * Empty when the type has only one x quantity; the constructor does not check that this agrees
	 * with axisStructure or xUnitName2.
	 */
	private final Optional<String> xUnit2;
	private final String yUnit;
	private final String xUnitName1;
	private final Optional<String> xUnitName2;
	private final String yUnitName;
	/**
	 * Read only through isEphemeral; it affects none of the getters here.
	 */
	private final boolean isEphemeral;

	/**
	 * Arguments are stored without validation. Note the parameter order: the y unit comes between
	 * xUnitName1 and xUnitName2's predecessors, so yUnit precedes xUnitName1 and yUnitName is the
	 * last string.
	 */
	public CustomMeasurementType(String typeName, AxisScaling axisX, AxisScaling axisY,
			MeasurementColumns axisStructure, String xUnit1, Optional<String> xUnit2, String yUnit, String xUnitName1,
			Optional<String> xUnitName2, String yUnitName, boolean isEphemeral) {
		this.typeName = typeName;
		this.axisX = axisX;
		this.axisY = axisY;
		this.axisStructure = axisStructure;
		this.xUnit1 = xUnit1;
		this.xUnit2 = xUnit2;
		this.xUnitName1 = xUnitName1;
		this.xUnitName2 = xUnitName2;
		this.yUnit = yUnit;
		this.yUnitName = yUnitName;
		this.isEphemeral = isEphemeral;
	}

	@Override
	public String getMeasurementTypeName() {
		return typeName;
	}

	@Override
	public AxisScaling getXScaling() {
		return axisX;
	}

	@Override
	public AxisScaling getYScaling() {
		return axisY;
	}

	@Override
	public String getUnit1ForXAxis() {
		return xUnit1;
	}

	@Override
	public Optional<String> getUnit2ForXAxis() {
		return xUnit2;
	}

	@Override
	public String getUnitForYAxis() {
		return yUnit;
	}

	@Override
	public String getNameForYAxis() {
		return yUnitName;
	}

	@Override
	public String getName1ForXAxis() {
		return xUnitName1;
	}

	@Override
	public MeasurementColumns getAxisStructure() {
		return axisStructure;
	}

	@Override
	public Optional<String> getName2ForXAxis() {
		return xUnitName2;
	}

	public boolean isEphemeral() {
		return isEphemeral;
	}

	/**
	 * Shared by every custom type, so this code alone cannot tell two custom types apart; built-in
	 * types use 101 and up.
	 */
	@Override
	public int getTypeConst() {
		return 100;
	}

}
