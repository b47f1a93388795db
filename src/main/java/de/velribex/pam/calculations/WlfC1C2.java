/*
 * Holds the C1/C2 constants and tb of a temperature shift and computes the shift factor at a given
 * temperature. It also reads these values from, and writes them to, a Material whose
 * TEMPERATURANSATZ is C1_C2, using the shared ATTRIBUTES list.
 */
package de.velribex.pam.calculations;

import static de.velribex.pam.model.Attrs.*;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Temperaturansatz;

import java.util.List;

public record WlfC1C2(double c1, double c2, double tb) implements TemperatureDependency {

  public static final List<MaterialAttributeKey> ATTRIBUTES =
      List.of(WLFKONSTANTE1, WLFKONSTANTE2, BEZUGSTEMP);

  @Override
  public double at(double t) {
    // At t = tb the exponent is zero, so the factor is 1; the denominator becomes zero when t
    // equals tb - c2.
    return Math.exp(-c1 * (t - tb) / (c2 + t - tb));
  }

  static WlfC1C2 fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
    Utils.checkAttributesSet(TEMPERATURANSATZ, Temperaturansatz.C1_C2, ATTRIBUTES, mat);
    double c1 = mat.getDoubleOrElseNaN(WLFKONSTANTE1);
    double c2 = mat.getDoubleOrElseNaN(WLFKONSTANTE2);
    double tb = mat.getDoubleOrElseNaN(BEZUGSTEMP);
    return new WlfC1C2(c1, c2, tb);
  }

  @Override
  public void setOnMaterial(Material mat) {
    mat.setEnum(TEMPERATURANSATZ, Temperaturansatz.C1_C2);
    mat.setDouble(WLFKONSTANTE1, c1);
    mat.setDouble(WLFKONSTANTE2, c2);
    mat.setDouble(BEZUGSTEMP, tb);
  }

  @Override
  public List<MaterialAttributeKey> getAttributes() {
    return ATTRIBUTES;
  }
}
