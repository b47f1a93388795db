/*
 * Evaluates a Carreau curve a·at / (1 + b·at·x)^c, where at is the temperature shift factor.
 */
package de.velribex.pam.calculations;

public class CarreauFunction extends RegressionFunction {
  private final double a;
  private final double b;
  private final double c;
  private final double at;


  public CarreauFunction(double a, double b, double c, double T, TemperatureDependency tFunc) {
    this.a = a;
    this.b = b;
    this.c = c;
    // The shift factor is computed once here, so yValue() reuses it for every x.
    this.at = tFunc.at(T);

  }

  @Override
  public double yValue(double x) {
    return (a * at) / Math.pow((1 + b * at * x), c);
  }

}
