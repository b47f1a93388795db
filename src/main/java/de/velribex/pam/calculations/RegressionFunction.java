/*
 * Base for one-variable curves y(x) that can carry an x range: subclasses or from() supply yValue,
 * and the range is held as a flag plus two bounds.
 */
package de.velribex.pam.calculations;

import java.util.function.DoubleUnaryOperator;

public abstract class RegressionFunction {
	private boolean useXInverval = false;
	/**
	 * By default the bounds are empty (min +infinity, max -infinity) and the flag is off.
	 */
	private double xMin = Double.POSITIVE_INFINITY;
	private double xMax = Double.NEGATIVE_INFINITY;

	public abstract double yValue(double x);

	public boolean useXInterval() {
		return useXInverval;
	}

	public double getXMin() {
		return xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public void setXInterval(double xMin, double xMax) {
		this.xMin = xMin;
		this.xMax = xMax;
		useXInverval = true;
	}

	/**
	 * Changes only the flag and keeps any bounds set earlier.
	 */
	public void setUseXInterval(boolean state) {
		useXInverval = state;
	}

	/**
	 * Wraps a plain operator, leaving the range disabled.
	 */
	public static RegressionFunction from(DoubleUnaryOperator func) {
		return new RegressionFunction() {
			@Override
			public double yValue(double x) {
				return func.applyAsDouble(x);
			}
		};
	}

}
