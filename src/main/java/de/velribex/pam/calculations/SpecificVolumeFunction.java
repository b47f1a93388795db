/*
 * Specific-volume curve built from a fixed temperature and pressure plus the reference values vre,
 * tre and pre. It uses the same constants a0 to a5 as the isobaric volume formula in Sedlack1.
 */
package de.velribex.pam.calculations;

public class SpecificVolumeFunction extends RegressionFunction {

	// Berechnungskonstanten
	private final double a0 = -0.10346;
	private final double a1 = 23.8345;
	private final double a2 = -0.132;
	private final double a3 = -333.7;
	private final double a4 = 1032.5;
	private final double a5 = -1329.9;

	private double t;
	private double p;
	private double vre;
	private double tre;
	private double pre;

	/**
	 * Values are stored without unit conversion, so callers must pass units that match the
	 * reference values.
	 */
	public SpecificVolumeFunction(double t, double p, double vre, double tre, double pre) {
		this.t = t;
		this.p = p;
		this.vre = vre;
		this.tre = tre;
		this.pre = pre;
	}

	@Override
	public double yValue(double x) {
		return vre
			* Math.exp(
			a0
				+ a1 * (Math.pow((t / tre), 1.0)))
			+ (p / pre)
			* (a2
			+ Math.pow((t / tre), 2)
			* (a3 + a4 * (p / pre)
			+ a5 * (Math.pow(((p) / pre), 2))));

	}
}
