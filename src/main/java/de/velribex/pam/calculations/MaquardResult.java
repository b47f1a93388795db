/*
 * Plain mutable holder for a curvature matrix, a gradient, current and previous chi-square, the
 * damping value alamda and the parameters b, each behind a getter and a setter.
 */
package de.velribex.pam.calculations;

public class MaquardResult {
	private double[][] alpha; // matrix to store curvature
	private double[] beta; // gradient
	private double oldChiSqr = 0.0;
	private double chiSqr = 0.0;
	private double alamda = 0.0;
	private double[] b;

	public double[][] getAlpha() {
		return alpha;
	}

	/**
	 * Setters keep the caller's array reference rather than a copy, so later changes to that array
	 * show through getAlpha; the same holds for beta and b.
	 */
	public void setAlpha(double[][] alpha) {
		this.alpha = alpha;
	}

	public double getAlamda() {
		return alamda;
	}

	public void setAlamda(double alamda) {
		this.alamda = alamda;
	}

	public double getChiSqr() {
		return chiSqr;
	}

	public void setChiSqr(double chiSqr) {
		this.chiSqr = chiSqr;
	}

	public void setBeta(double[] beta) {
		this.beta = beta;
	}

	public double[] getBeta() {
		return beta;
	}

	public void setOldChiSqr(double oldChiSqr) {
		this.oldChiSqr = oldChiSqr;
	}

	public double getOldChiSqr() {
		return oldChiSqr;
	}

	public void setB(double[] b) {
		this.b = b;
	}

	public double[] getB() {
		return b;
	}
}
