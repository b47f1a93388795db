/*
 * Fits a linear regression to the measured points whose x lies inside a closed interval, and keeps
 * the two rounded coefficients for the getters. calculateWaermeleitf must succeed before getL0 and
 * getLM return anything but the field default of 0.0.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

/**
 * Hilfsklasse, um eine Regression zur Bestimmung der Wärmeleitfähigkeit durchzuführen
 */

public class WaermeleitRegression {

  private double l0, lm;

  private LinearRegression reg;

  /**
   * Führt Regression durch mit x zwischen Tmin und Tmax
   */

  public void calculateWaermeleitf(double[] x, double[] y, double Tmin, double Tmax)
      throws RegressionException {

    // Plausibilitätsprüfungen
    if (x.length == 0) {
      // An empty x is rejected here even when y has a different length, so this message takes
      // precedence over the length-mismatch error.
      throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
    }

    // selektierte Werte in seperate Arrays extrahieren...
    if (x.length == y.length) {
      double[] xVal = new double[x.length];
      double[] yVal = new double[y.length];

      int j = 0;
      for (int i = 0; i < x.length; i++) {
        // Both bounds are inclusive: for example, x = {10, 20, 30} with Tmin 15 and Tmax 30 copies
        // 20 and 30 and leaves j at 2.
        if ((x[i] >= Tmin) && (x[i] <= Tmax)) {
          xVal[j] = x[i];
          yVal[j++] = y[i];

        }
      }

      // At least two selected points are required, so zero or one point throws before any
      // regression runs.
      if (j == 0) {
        throw new RegressionException(Translation.getDefault().getText("TermDynIntervalError"));
      } else if (j == 1) {
        throw new RegressionException(Translation.getDefault().getText("TermDynIntervalMeasurement"));
      } else {
        // ... und ein Array mit der korrekten Länge bereitstellen
        double[] tempx = new double[j];
        double[] tempy = new double[j];
        for (int i = 0; i < j; i++) {
          tempx[i] = xVal[i];
          tempy[i] = yVal[i];
        }

        reg = new LinearRegression(tempx, tempy);
        reg.calculate();

        l0 = Utils.round5(reg.getA());
        lm = Utils.round5(reg.getB());
      }
    } else {
      throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
    }
  }

  public double getL0() {
    return l0;
  }

  public double getLM() {
    return lm;
  }
}
