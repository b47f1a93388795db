/*
 * Regression function whose value is c1b * (hschiso / hiso)^c2b, computed as exp(log c1b + c2b *
 * log ratio); x is ignored, so every x gives the same value.
 */
package de.velribex.pam.calculations;

public class HoleFractionFunction extends RegressionFunction {

    private final double c1b;
    private final double c2b;
    private double hschiso;
    private double hiso;

    public HoleFractionFunction(double c1b, double c2b, double hschiso, double hiso) {
        super();
        this.c1b = c1b;
        this.c2b = c2b;
        this.hschiso = hschiso;
        this.hiso = hiso;
    }

    @Override
    public double yValue(double x) {
        return Math.exp(Math.log(c1b) + c2b * Math.log(hschiso / hiso));
    }
}
