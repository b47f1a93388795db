/*
 * Builds an Arrhenius temperature shift factor from an activation energy and a reference
 * temperature, both in degrees Celsius. It can be read from a Material's attributes or written
 * back to them. at() returns 1 at the reference temperature.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Temperaturansatz;

import java.util.List;

public record Arrhenius(double e, double tb) implements TemperatureDependency {
  public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(Attrs.AKTIVIERUNGSENERGIE, Attrs.BEZUGSTEMP);

  @Override
  public double at(double T) {
    // Adds 273.15 to convert Celsius to Kelvin and uses 8.314 as the gas constant; for example, T
    // = tb gives exp(0) = 1.
    return Math.exp(e / 8.314 * (1 / (T + 273.15) - 1 / (tb + 273.15)));
  }

  static Arrhenius fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
    // The attribute check runs first so that an unset attribute fails here rather than as NaN.
    Utils.checkAttributesSet(Attrs.TEMPERATURANSATZ, Temperaturansatz.ARRHENIUS, ATTRIBUTES, mat);
    double e = mat.getDoubleOrElseNaN(Attrs.AKTIVIERUNGSENERGIE);
    double tb = mat.getDoubleOrElseNaN(Attrs.BEZUGSTEMP);
    return new Arrhenius(e, tb);
  }

  @Override
  public void setOnMaterial(Material mat) {
    mat.setEnum(Attrs.TEMPERATURANSATZ, Temperaturansatz.ARRHENIUS);
    mat.setDouble(Attrs.AKTIVIERUNGSENERGIE, e);
    mat.setDouble(Attrs.BEZUGSTEMP, tb);
  }

  @Override
  public List<MaterialAttributeKey> getAttributes() {
    return ATTRIBUTES;
  }
}
