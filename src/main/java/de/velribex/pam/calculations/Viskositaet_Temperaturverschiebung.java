package de.velribex.pam.calculations;

import static de.velribex.pam.model.Attrs.*;

import de.velribex.pam.PAMException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Temperaturansatz;

/**
 * Bestimmt den Temperaturverschiebungsfaktor, der zur Berechnung von Viskositäts-Punkten bei einer
 * bestimmten Temperatur dient.
 */
public class Viskositaet_Temperaturverschiebung {

  private final Material material;
  /**
   * Filled by all three preparation methods, so it reflects whichever ansatz was read last.
   */
  private double bezugTemp;
  private final double zielTemp;

  // WLF mit Tb und Ts:
  private double standTemp;

  // ... mit c1 und c2
  private double wlfKonstante1;
  private double wlfKonstante2;

  // Temperaturansatz
  private Temperaturansatz tempAnsatz;

  // Arrhenius:
  private double aktivierungsEnergie;

  /**
   * Nothing is read here. Material values are read anew on every getTemperaturverschiebung call,
   * so later material changes take effect.
   */
  public Viskositaet_Temperaturverschiebung(Material material, double zielTemp) {
    this.material = material;
    this.zielTemp = zielTemp;
  }

  /**
   * Bereitet die Werte für den Temperaturansatz WLF-tb-ts vor.
   *
   * @throws PAMException
   */
  private void prepareDataForWLFtbts() throws PAMException {
    // Werte aus dem Material auslesen
    bezugTemp = material.getDoubleNonNull(BEZUGSTEMP);
    standTemp = material.getDoubleNonNull(STANDARDTEMPERATUR);
  }

  /**
   * Bereitet die Werte für den Temperaturansatz WLF-C1-C2 vor.
   *
   * @throws PAMException
   */
  private void prepareDataForWLFC1C2() throws PAMException {
    // Werte für C1, C2 und Tb aus dem Material auslesen
    wlfKonstante1 = material.getDoubleNonNull(WLFKONSTANTE1);
    wlfKonstante2 = material.getDoubleNonNull(WLFKONSTANTE2);
    bezugTemp = material.getDoubleNonNull(BEZUGSTEMP);
  }

  /**
   * Bereitet die Werte für den Temperaturansatz "Arrhenius" vor.
   *
   * @throws PAMException
   */
  private void prepareDataForArrhenius() throws PAMException {
    // Werte aus dem Material auslesen
    aktivierungsEnergie = material.getDoubleNonNull(AKTIVIERUNGSENERGIE);
    bezugTemp = material.getDoubleNonNull(BEZUGSTEMP);
  }

  /**
   * Lies aus dem Material aus, welcher Temperaturansatz benutzt wird, und ruft dannach die
   * entsprechende Methode auf, welche die benötigten Daten (für spätere Berechnungen)
   * bereitstellt.
   *
   * @throws PAMException
   */
  private Temperaturansatz getTempAnsatz() throws PAMException {

    // Any value other than TB_TS or C1_C2, including null, takes the Arrhenius branch and needs
    // AKTIVIERUNGSENERGIE.
    tempAnsatz = material.getEnum(TEMPERATURANSATZ);
    if (tempAnsatz == Temperaturansatz.TB_TS) {
      prepareDataForWLFtbts();
    } else if (tempAnsatz == Temperaturansatz.C1_C2) {
      prepareDataForWLFC1C2();
    } else {
      prepareDataForArrhenius();
    }

    return tempAnsatz;
  }

  /**
   * Führt die je nach ausgewählter Methode die jeweilige Berechnung durch, um die
   * Temperaturverschiebung zu ermitteln.
   *
   * @return den berechneten Wert
   * @throws PAMException
   */
  public double getTemperaturverschiebung() throws PAMException {
    // getTempAnsatz may run twice, rereading the material and refilling the fields each time.
    // Anything other than TB_TS or C1_C2, including null, uses Arrhenius; then C1_C2 is tested,
    // and TB_TS uses Tb/Ts.
    return getTempAnsatz() != Temperaturansatz.TB_TS && tempAnsatz != Temperaturansatz.C1_C2
        ? new Arrhenius(aktivierungsEnergie, bezugTemp).at(zielTemp)
        : getTempAnsatz() == Temperaturansatz.C1_C2
          ? new WlfC1C2(wlfKonstante1, wlfKonstante2, bezugTemp).at(zielTemp)
          : new WlfTbTs(bezugTemp, standTemp).at(zielTemp);
  }
}
