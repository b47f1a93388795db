package de.velribex.pam.calculations;

import static de.velribex.pam.model.Attrs.*;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.calculations.EnthalpieRegression.EnthalpyRegressionResults;
import de.velribex.pam.gui.IntervalSelectionDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

/**
 * Fits regressions to one measurement's data, with x sorted ascending by input1. Each
 * interval-based regression asks the user for an interval and writes its rounded results into the
 * material.
 */
public class ThermoDynamicRegression {

  record ExtractedArrays(double[] x, double[] y) {}

  private final double[] x;

  private final double[] y;

  private final double xMax;

  private double selMin;

  private double selMax;

  private IntervalSelectionDialog intervalDialog;

  private final Material material;

  private boolean unitTest = false;

  // an den Konstruktor wird das Messzeug übergeben, für das die Regression durchgeführt werden soll
  public ThermoDynamicRegression(Material material, Measurement measurement) throws PAMException {

    this.material = material;

    // extractToArrays sorts and rejects an empty measurement, so x has at least one element. The
    // last element is then the largest input1 and serves as the default upper bound.
    ExtractedArrays arrays = extractToArrays(measurement);

    this.x = arrays.x();
    this.y = arrays.y();

    // Obergrenze der Messergebnisse merken
    xMax = x[x.length - 1];
  }

  /**
   * Aus dem Messzeug Arrays erzeugen, in denen die x und y Messdaten als double liegen.
   *
   * @throws RegressionException
   */
  static ExtractedArrays extractToArrays(Measurement measurement) throws RegressionException {
    // Only measurements with noOfValues == 2 are accepted. input1 becomes x and output becomes y.
    if (measurement.noOfValues != 2) {
      throw new RegressionException(Translation.getDefault()
          .getText("RegrMeasurementNotSuitable"));
    }

    // Sortieren
    measurement.sortByInput1();

    // Sorting comes before the references are read, so x comes out ascending.
    ResultTripel[] tripel = measurement.resTripelRefs;
    int size = tripel.length;
    // Without this check the constructor's x[x.length - 1] would throw
    // ArrayIndexOutOfBoundsException.
    if (size == 0) {
      throw new RegressionException(
          Translation.getDefault().getText("TermDynEmptyMeasurement"));
    }

    double[] x = new double[size];
    double[] y = new double[size];

    for (int i = 0; i < size; i++) {
      x[i] = tripel[i].input1;
      y[i] = tripel[i].output;
    }

    return new ExtractedArrays(x, y);
  }

  /**
   * Regression zur Bestimmung von Wärmeleitfkt Steigung und Nullwert, Ergebnisse iM Material
   * ablegen
   */
  public void heatConductivityRegression() throws PAMException {
    getIntervalSelection(INTERVAL_THERM_COND_MIN, INTERVAL_THERM_COND_MAX); // Parameter: Auswahl
                                                                            // f. anzuwendenen
                                                                            // Intervalls
    if (isClose()) {
      // When the dialog reports close, no regression runs and the material keeps its previous
      // values.
      return;
    }

    // Regression durchführen
    WaermeleitRegression regr = new WaermeleitRegression();
    regr.calculateWaermeleitf(x, y, selMin, selMax); // 3.Parameter: Min Temp, 4.Parameter: Max Temp

    double lm = regr.getLM();
    double l0 = regr.getL0();

    // ... und ins Material abspeichern

    material.setDouble(STEIGUNGWAERMELEITFAEHIGKEIT, lm);
    material.setDouble(WAERMELEITFAEHIGKEIT, l0);
    // The chosen interval is stored so that the next call to getIntervalSelection opens the dialog
    // with it.
    material.setDouble(INTERVAL_THERM_COND_MIN, selMin);
    material.setDouble(INTERVAL_THERM_COND_MAX, selMax);
  }

  /**
   * Regression zur Bestimmung von Wärmekapazität Steigung und Nullwert, Ergebnisse iM Material
   * ablegen
   */
  public void thermalCapacityRegression() throws PAMException {

    // Auswahl für anzuwendendes Intervall mit min/max getemp
    getIntervalSelection(INTERVAL_HEAT_CAP_MIN, INTERVAL_HEAT_CAP_MAX);
    if (isClose()) {
      return;
    }

    // Regression durchführen
    WaermekapRegression regr = new WaermekapRegression();
    regr.calculateWaermekapazitaet(x, y, selMin, selMax); // 3.Parameter: Min Temp, 4.Parameter: Max
                                                          // Temp

    double cm = regr.getCM();
    double c0 = regr.getC0();

    // ... und ins Material abspeichern
    material.setDouble(STEIGUNGSPEZWAERMEKAPAZITAET, cm);
    material.setDouble(SPEZWAERMEKAPAZITAET, c0);
    material.setDouble(INTERVAL_HEAT_CAP_MIN, selMin);
    material.setDouble(INTERVAL_HEAT_CAP_MAX, selMax);
  }

  /**
   * Regression zur Bestimmung von Feststoffenthalpie und Aufschmelzenthalpie Ergebnisse im Material
   * ablegen
   */
  public void enthalpyRegression() throws PAMException {
    // Uses all measured points; no interval dialog is involved.
    EnthalpyRegressionResults results =
        EnthalpieRegression.regressTheEnthalpie(material, x, y);

    material.setDouble(AUFSCHMELZENTHALPIE, results.ha());
    material.setDouble(FESTSTOFFENTHALPIE, results.hf());
    material.setDouble(FESTSTOFFENTHALPIE_TG50, results.hfAtTgPlus50());
  }

  /**
   * Ermittelt Intervall, in dem Regression durchgeführt werden soll. Verwendet den Dialog
   * IntervalSelectionDialog.
   *
   * @param attrMin
   *          Attribut, das min enthalten könnte
   * @param attrMax
   *          Attribut, das max enthalten könnte
   */
  private void getIntervalSelection(DoubleAttributeKey<?> attrMin, DoubleAttributeKey<?> attrMax)
      throws PAMException {
    // With no stored bound, the lower default is KRISTALLITSCHMELZTEMPERATUR and the upper default
    // is the largest measured x.
    double xMin = material.isSet(attrMin)
        ? material.getDoubleNonNull(attrMin)
        : material.getDoubleNonNull(KRISTALLITSCHMELZTEMPERATUR);

    double xMax = material.isSet(attrMax) ? material.getDoubleNonNull(attrMax) : this.xMax;

    IntervalSelectionDialog isd = new IntervalSelectionDialog(PAMFrame.pamFrame, xMin, xMax);
    this.intervalDialog = isd;
    // In unit-test mode the dialog is never shown, so selMin/selMax are whatever it returns
    // without input.
    if (!unitTest) {
      isd.setVisible(true); // Dialog führt das Intervall ein
    }
    this.selMin = isd.getMin(); // Dialog schreibt das Intervall in seine min/max
    this.selMax = isd.getMax();
  }

  /**
   * intervalDialog is assigned only in getIntervalSelection. Calling this earlier throws
   * NullPointerException.
   */
  public boolean isClose() {
    return intervalDialog.isClose();
  }

  public void setUnitTest(boolean unitTest) {
    this.unitTest = unitTest;
  }
}
