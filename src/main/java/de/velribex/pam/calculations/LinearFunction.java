package de.velribex.pam.calculations;

/**
 * Straight line y = m·x + b.
 */
public class LinearFunction extends RegressionFunction {
    private final double m;
    private final double b;

    public LinearFunction(double m, double b) {
        this.m = m;
        this.b = b;
    }

    /**
     * The slope.
     */
    public double m() {
        return m;
    }

    /**
     * The value at x = 0.
     */
    public double b() {
        return b;
    }

    @Override
    public double yValue(double x) {
        return m * x + b;
    }
}
