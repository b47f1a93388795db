package de.velribex.pam.model;

import java.sql.Timestamp;
import java.util.Optional;

/**
 * A measurement is always attached to a material. It may be thought of as just some more properties, but with is
 * more structure that must be kept. Thus a specialized model for more clarity.
 *
 * A measurement type is a definition that can relate to more than one (or no) measurements. It contains the
 * definition what input parameters are expected and what output the measurement may have.
 */
public interface MeasurementType {
	public String getMeasurementTypeName();
	/* These relate to the x axis, multiple same-length arrays for the measurement may exist for the input wrt. a certain result value,
	 * but only one is enough to describe what kind of input is to be expected. */
	public String getUnit1ForXAxis();
	public MeasurementColumns getAxisStructure();
	public Optional<String> getUnit2ForXAxis();
	public String getUnitForYAxis();
	public String getName1ForXAxis();
	public Optional<String> getName2ForXAxis();
	public String getNameForYAxis();
	public AxisScaling getXScaling();
	public AxisScaling getYScaling();
	public int getTypeConst();
	/* Measurements are represented by a wide and fat database model. This method
	 * allows them to be converted to it. */
	public default Measurement mergeIntoFatMeasurement(int id, int materialId, String editor, Timestamp dateCreate, Timestamp dateChange, String text) {
		// One X scaling is used for both input axes, because the type defines only one.
		final var xScale = getXScaling().toConsts();
		final var yScale = getYScaling().toConsts();
		// Absent second input names and units are stored as "", matching the defaults of a new
		// Measurement. The points array is passed as null and must be set before sorting,
		// extracting temperatures or pressures, or copying.
		return new Measurement(
			id,
			materialId,
			getMeasurementTypeName(), editor,
			dateCreate, dateChange,
			getAxisStructure().numberOfValues(),
			getName1ForXAxis(),getUnit1ForXAxis(), xScale,
			getName2ForXAxis().orElse(""), getUnit2ForXAxis().orElse(""), xScale,
			getNameForYAxis().toString(), getUnitForYAxis(), yScale,
			text, getTypeConst(),
			null
		);
	}
}
