/*
 * Computes a shift factor from tb and ts using the fixed constants c1 and c2. It also reads these
 * two values from, and writes them to, a Material whose TEMPERATURANSATZ is TB_TS.
 */
package de.velribex.pam.calculations;

import static de.velribex.pam.model.Attrs.*;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Temperaturansatz;

import java.util.List;

public record WlfTbTs(double tb, double ts) implements TemperatureDependency {

  public static final List<MaterialAttributeKey> ATTRIBUTES =
      List.of(BEZUGSTEMP, STANDARDTEMPERATUR);
  private static final double c1 = 8.86;
  private static final double c2 = 101.6;

  @Override
  public double at(double t) {
    // The result is 10 raised to the difference of the same c1/c2 term evaluated at tb and at t,
    // so t = tb gives 10^0 = 1; each term divides by zero where its temperature equals ts - c2.
    return Math.pow(10.0, ((c1 * (tb - ts)) / (c2 + tb - ts))
        - ((c1 * (t - ts) / (c2 + t - ts))));
  }

  public static WlfTbTs fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
    Utils.checkAttributesSet(TEMPERATURANSATZ, Temperaturansatz.TB_TS, ATTRIBUTES, mat);
    double tb = mat.getDoubleOrElseNaN(BEZUGSTEMP);
    double ts = mat.getDoubleOrElseNaN(STANDARDTEMPERATUR);
    return new WlfTbTs(tb, ts);
  }

  @Override
  public void setOnMaterial(Material mat) {
    mat.setEnum(TEMPERATURANSATZ, Temperaturansatz.TB_TS);
    mat.setDouble(BEZUGSTEMP, tb);
    mat.setDouble(STANDARDTEMPERATUR, ts);
  }

  @Override
  public List<MaterialAttributeKey> getAttributes() {
    return ATTRIBUTES;
  }
}
