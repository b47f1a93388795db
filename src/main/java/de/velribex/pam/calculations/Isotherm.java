/*
 * Temperature dependency for the isotherm model, where at returns the factor 1 for any
 * temperature. fromMaterialThrowing passes the isotherm model and an empty required-attribute list
 * to Utils.checkAttributesSet and reads an optional reference temperature. setOnMaterial writes
 * the model back, storing NaN when no reference temperature is present.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Temperaturansatz;

import java.util.List;
import java.util.OptionalDouble;

public record Isotherm(OptionalDouble referenceTemperature) implements TemperatureDependency {
    
    public static final List<MaterialAttributeKey> ATTRIBUTES = List.of();

    @Override
	public double at(double t) {
        return 1;
    }

    static Isotherm fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
        Utils.checkAttributesSet(Attrs.TEMPERATURANSATZ, Temperaturansatz.ISOTHERM, ATTRIBUTES, mat);
        OptionalDouble tb = mat.getDoubleOptional(Attrs.BEZUGSTEMP);
        return new Isotherm(tb);
    }

    @Override
    public void setOnMaterial(Material mat) {
        mat.setEnum(Attrs.TEMPERATURANSATZ, Temperaturansatz.ISOTHERM);
        mat.setDouble(Attrs.BEZUGSTEMP, referenceTemperature.orElse(Double.NaN));
    }

    @Override
    public List<MaterialAttributeKey> getAttributes() {
        // Unlike the empty ATTRIBUTES list used in fromMaterialThrowing, this reports the
        // reference temperature, which setOnMaterial always writes.
        return List.of(Attrs.BEZUGSTEMP);
    }
}
