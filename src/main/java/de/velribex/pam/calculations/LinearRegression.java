/*
 * Fits a straight line y = a + b·x to paired samples by ordinary least squares. calculate makes
 * one pass for the means and a second for the centred sums. performRegression checks the lengths,
 * runs calculate and wraps the result, passing slope b before intercept a.
 */
package de.velribex.pam.calculations;

public class LinearRegression {
    private final double[] xVal;
    private final double[] yVal;
    private final int N;
    private double a;
    private double b;

    public static LinearFunction performRegression(double[] x, double[] y) {
        if (x.length != y.length) {
            throw new IllegalArgumentException("Arrays must have same length!");
        }

        LinearRegression reg = new LinearRegression(x, y);
        reg.calculate();

        return new LinearFunction(reg.b, reg.a);
    }

    public LinearRegression(double[] x, double[] y) {
        this.xVal = x;
        this.yVal = y;
        this.N = xVal.length;
    }

    public void calculate() {
        double sumX = 0;
        double sumY = 0;
        double xArithm = 0;
        double yArithm = 0;

        for (int i = 0; i < N; i++) {
            double x = xVal[i];
            double y = yVal[i];
            sumX += x;
            sumY += y;
        }
        xArithm = sumX / N;
        yArithm = sumY / N;

        double sSxy = 0;
        double sSxx = 0;
        for (int i = 0; i < N; i++) {
            double x = xVal[i];
            double y = yVal[i];
            sSxy += (x - xArithm) * (y - yArithm);
            sSxx += (x - xArithm) * (x - xArithm);
        }
        // Example: x={1,2,3}, y={2,4,6} gives means 2 and 4, sSxy=4 and sSxx=2, so b=2 and a=0.
        // Equal x values make sSxx zero, and b then comes out non-finite.
        b = sSxy / sSxx;
        a = yArithm - xArithm * b;
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }
}
