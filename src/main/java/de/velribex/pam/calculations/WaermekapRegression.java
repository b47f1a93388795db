package de.velribex.pam.calculations;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;

/**
 * Hilfsklasse, um eine Regression zur Bestimmung der Wärmekapazität durchzuführen
 */
public class WaermekapRegression {

  /**
   * Both stay 0.0 until a calculation succeeds. A failed call leaves earlier values unchanged.
   */
  private double c0, cm;

  private LinearRegression reg;

  /**
   * Führt Regression durch mit x zwischen Tmin und Tmax
   */
  public void calculateWaermekapazitaet(double[] x, double[] y, double Tmin, double Tmax)
      throws RegressionException {

    // Plausibilitätsprüfungen
    if (x.length == 0) {
      throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
    }

    // selektierte Werte in seperate Arrays extrahieren...
    if (x.length == y.length) {
      // Sized for every point; only the first j entries get filled.
      double[] xVal = new double[x.length];
      double[] yVal = new double[y.length];

      int j = 0;
      for (int i = 0; i < x.length; i++) {
        // Both bounds are inclusive. For Tmin=100, Tmax=200 and x = 90, 100, 150, 200, 210, the
        // points kept are 100, 150, 200 (j=3).
        if ((x[i] >= Tmin) && (x[i] <= Tmax)) {
          xVal[j] = x[i];
          yVal[j++] = y[i];

        }
      }

      // Plausibilitätsprüfungen
      if (j == 0) {
        // Zero points in range and exactly one point get separate messages, since a line needs at
        // least two points.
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

        // Parameter runden.
        cm = Utils.round5(reg.getB());
        // Both coefficients are rounded with Utils.round5 before being stored.
        c0 = Utils.round5(reg.getA());
      }
    } else {
      // Reached only for non-empty x whose length differs from y.
      throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
    }
  }

  public double getC0() {
    return c0;
  }

  public double getCM() {
    return cm;
  }
}
