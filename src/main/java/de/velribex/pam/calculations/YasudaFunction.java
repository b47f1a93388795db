/*
 * Evaluates a curve in x whose parameters are all scaled by a shift factor, which the constructor
 * computes once from tFunc at temperature t.
 */
package de.velribex.pam.calculations;

public class YasudaFunction extends RegressionFunction {

  private final double a;
  private final double b;
  private final double c;
  private final double kappa;
  private final double etaInf;
  private final double at;

  public YasudaFunction(double a, double b, double c, double kappa, double etaInf, double t,
      TemperatureDependency tFunc) {
    this.a = a;
    this.b = b;
    this.c = c;
    this.kappa = kappa;
    this.etaInf = etaInf;
    this.at = tFunc.at(t);
  }

  @Override
  public double yValue(double x) {
    // At x = 0 the denominator is 1, so the value is a * at.
    return etaInf * at
        + ((a * at - etaInf * at)
            / Math.pow(1.0 + Math.pow(b * at * x, kappa), (1.0 - c) / kappa));
  }

}
