/*
 * Computes exp of a quadratic in ln x and the fixed value t. Because t is set at construction,
 * yValue varies only with x; with only a0 and a1 nonzero the result is e^a0·x^a1.
 */
package de.velribex.pam.calculations;

/**
 * Temperature dependent polynomial in the logarithm of x
 */
public class PolynomFunction extends RegressionFunction {

    private final double a0;
    private final double a1;
    private final double a11;
    private final double a2;
    private final double a22;
    private final double a12;
    private final double t;

    public PolynomFunction(double a0, double a1, double a11, double a2, double a22, double a12, double t) {
        this.a0 = a0;
        this.a1 = a1;
        this.a11 = a11;
        this.a2 = a2;
        this.a22 = a22;
        this.a12 = a12;
        this.t = t;
    }

    @Override
    public double yValue(double x) {
        // x must be positive, since log of 0 is negative infinity and log of a negative number is
        // NaN.
        double arg = Math.log(x);
        double val = a0 + a1 * arg + a11 * (arg * arg) + a2 * t + a22 * (t * t) + a12 * t * arg;
        return Math.exp(val);
    }
}
