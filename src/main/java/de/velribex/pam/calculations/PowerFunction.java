/*
 * Computes k·at·x^(n-1), where the factor at = tFunc.at(t) is evaluated once in the constructor.
 */
package de.velribex.pam.calculations;

/**
 * Temperature dependent power function.
 */
public class PowerFunction extends RegressionFunction {
    private final double k;
    private final double n;
    private final double at;

    public PowerFunction(double k, double n, double t, TemperatureDependency tFunc) {
        this.k = k;
        this.n = n;
        this.at = tFunc.at(t);
    }

    @Override
    public double yValue(double x) {
        return k * at * Math.pow(x, n - 1.0);
    }
}
