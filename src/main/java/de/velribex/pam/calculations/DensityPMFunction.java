/*
 * Evaluates sqrt(x) / (a + b); for example, a + b = 2 and x = 4 give 1.
 */
package de.velribex.pam.calculations;

public class DensityPMFunction extends RegressionFunction {

  private final double a;
  private final double b;

  public DensityPMFunction(double a, double b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public double yValue(double x) {
    double result = 1 / ((a + b) / Math.pow(x, 0.5));
    return result;
  }

}
