package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.ResultTripel;

import java.util.ArrayList;
import java.util.Random;

/**
 * Process class to make a linear regression for a given temperatur and a given pressure and calculate their density in
 * relation to the temperatur.
 */
public class DensityRegression {

  private double v0;
  private double vm;
  private double rho0;
  private double rhom;
  /**
   * Number of decimal places kept for the fitted coefficients.
   */
  private final int precision = 6;

  private LinearRegression reg;

  // ======INPUT========
  private final Material material;
  private final ResultTripel[] tripel;
  private final double refPressure;

  private final BerechnungsartDichte calcType;

  private boolean isUnitTest = false;

  public void setUnitTest(boolean isUnitTest) {
    this.isUnitTest = isUnitTest;
  }

  public DensityRegression(Material material) throws PAMException {
    this.material = material;
    refPressure = material.getDoubleNonNull(Attrs.BEZUGSDRUCK);
    calcType = material.getEnum(Attrs.BERECHNUNGSART_DICHTE);

    // DICHTE reads density tripels, every other type reads specific-volume tripels. Both go
    // through the same linear fit.
    tripel = calcType == BerechnungsartDichte.DICHTE ? material.getDensityTripels() : material.getSpecificVolumeTripels();
  }

  public static void densityRegression(Material mat) throws PAMException, RegressionException {
    // Fillers and mixtures have no density calculation type.
    switch (mat.isApplicable(Attrs.BERECHNUNGSART_DICHTE) ? mat.getEnum(Attrs.BERECHNUNGSART_DICHTE) : null) {
      case DICHTE:
      case VOLUMEN:
        DensityRegression regr = new DensityRegression(mat);
        regr.process();
        break;
      case TAIT:
      case TAIT_MELT:
        // The fixed seed 4 makes the Tait regression give the same result on every run.
        TaitRegression.doTaitRegression(mat, new Random(4L), TaitRegression.TaitConfig.defaultConfig(), false);
        break;
      // Any other calculation type, or none, leaves the material unchanged.
      case null, default:
    }
  }


  /**
   * Calculate density or specific volume for each value of the given measurments.
   */
  public void process() throws RegressionException {
    int size = tripel.length;

    ArrayList<Double> p = new ArrayList<>();
    ArrayList<Double> t = new ArrayList<>();
    ArrayList<Double> y = new ArrayList<>();

    DoubleTripelVector measurmentTripel = DoubleTripelVector.fromDensityOrVolumeTripels(tripel, true);
    // precalculation to get the selected measurment intervall including the start and end point .
    double[] intervalSelection = measurmentTripel.intervalSelection(isUnitTest,
      material.getDoubleOrElseNaN(Attrs.INTERVAL_DENSITY_MIN),
      material.getDoubleOrElseNaN(Attrs.INTERVAL_DENSITY_MAX)
    ).minmax();
    measurmentTripel.setVectorInterval(intervalSelection[0], intervalSelection[1]);

    // sort out the measurments which are not in the temperature interval intervalSelection[0 -1]
    for (int i = 0; i < size; i++) {
      // Both bounds are inclusive. input1 is the temperature and input2 the pressure.
      if (tripel[i].input1 >= intervalSelection[0] &&
        tripel[i].input1 <= intervalSelection[1]) {
        p.add(tripel[i].input2);
        t.add(tripel[i].input1);
        y.add(tripel[i].output);
      }
    }

    if (calcType == BerechnungsartDichte.DICHTE) {
      calculateDensity(p.stream().mapToDouble(i -> i).toArray(),
        t.stream().mapToDouble(i -> i).toArray(),
        y.stream().mapToDouble(i -> i).toArray(), refPressure);
      material.setDouble(Attrs.DICHTE, getRho0());
      material.setDouble(Attrs.STEIGUNGDICHTE, getRhoM());
    } else {
      calculateSpecificVolume(p.stream().mapToDouble(i -> i).toArray(),
        t.stream().mapToDouble(i -> i).toArray(),
        y.stream().mapToDouble(i -> i).toArray(), refPressure);
      material.setDouble(Attrs.SPEZVOLUMEN, getV0());
      material.setDouble(Attrs.STEIGUNGSPEZVOLUMEN, getVM());
    }

    // The chosen interval is written back, and the next call passes it to intervalSelection again.
    material.setDouble(Attrs.INTERVAL_DENSITY_MIN, intervalSelection[0]);
    material.setDouble(Attrs.INTERVAL_DENSITY_MAX, intervalSelection[1]);
  }

  /**
   * Calculate the coefficient of the linear equation<br>
   * v = v_0 + v_m * t, for given pressure in a temperature interval.
   *
   * @param p         pressure values
   * @param T         temperatur
   * @param v         specific volume
   * @param refPressure reference pressure
   */
  private void calculateSpecificVolume(double[] p, double[] T, double[] v, double refPressure) throws RegressionException {
    if (p.length == 0) {
      throw new RegressionException(Translation.getDefault().getText("EmptyMeasureSeries"));
    }
    // create new array for values for used pressure
    double[] xVal = new double[T.length];
    double[] yVal = new double[v.length];
    int j = 0;

    // find pressure and store values in smaller array
    for (int i = 0; i < p.length; i++) {
      // Exact double equality: only points measured at precisely the reference pressure are used.
      if (p[i] == refPressure) {
        xVal[j] = T[i];
        yVal[j] = v[i];
        j++;
      }
    }
    // check if find something
    // needs more than one values for linear regression
    if (j <= 1) {
      throw new RegressionException(Translation.getDefault().getText("RefPressureError"));
    }
    // copy only the filled entries
    double[] tempx = new double[j];
    double[] tempy = new double[j];
    for (int i = 0; i < j; i++) {
      tempx[i] = xVal[i];
      tempy[i] = yVal[i];
    }

    // calculate
    reg = new LinearRegression(tempx, tempy);
    reg.calculate();
    v0 = round2(reg.getA(), precision);
    vm = round2(reg.getB(), precision);
  }

  /**
   * Calculate the coefficient of the linear equation<br>
   * rho = rho_0 - rho_m * t, for given pressure.
   *
   * @param p            pressure values
   * @param T            temperatur
   * @param d            density values
   * @param refPressure  reference pressure
   */
  private void calculateDensity(double[] p, double[] T, double[] d, double refPressure) throws RegressionException {
    if (p.length == 0) {
      throw new RegressionException(Translation.getDefault().getText("EmptyMeasureSeries"));
    }
    // Density values go through the same fit, passed in place of the volume.
    calculateSpecificVolume(p, T, d, refPressure);

    // The slope's sign is flipped so that rho = rho0 − rhom·t. For example, a fitted slope of −0.5
    // gives rhom = 0.5.
    rhom = -vm;
    rho0 = v0;
  }

  /**
   * Round the double value a to the given precision.
   *
   * @param a   double to round
   * @param n    precision to round
   * @return the rounded value
   */
  private double round2(double a, int n) {
    // Ties round toward +infinity. With n = 0, 2.5 gives 3 and −2.5 gives −2.
    return Math.floor(a * Math.pow(10, n) + 0.5) / Math.pow(10, n);
  }

  public double getV0() {
    return v0;
  }

  public double getVM() {
    return vm;
  }

  public double getRho0() {
    return rho0;
  }

  public double getRhoM() {
    return rhom;
  }
}
