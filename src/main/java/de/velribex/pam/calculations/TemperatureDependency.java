/*
 * Represents how a material property shifts with temperature, as one of four sealed variants
 * chosen by the material's TEMPERATURANSATZ attribute. getTempFunc builds a variant from
 * attributes read with getDoubleNonNull, while fromMaterialThrowing leaves construction to each
 * variant's own factory. Both factory switches and getReferenceTemperature list every case, so
 * adding a variant or an enum constant needs a new branch in each of them.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;

import java.util.List;
import java.util.OptionalDouble;

public sealed interface TemperatureDependency permits WlfTbTs, WlfC1C2, Arrhenius, Isotherm {

    double at(double temperature);

    /**
     * Isotherm is the only variant that may report no reference temperature, and the one built by
     * getTempFunc always has none.
     */
    default OptionalDouble getReferenceTemperature() {
        return switch (this) {
            case WlfTbTs wlfTbTs -> OptionalDouble.of(wlfTbTs.tb());
            case WlfC1C2 wlfC1C2 -> OptionalDouble.of(wlfC1C2.tb());
            case Arrhenius arrhenius -> OptionalDouble.of(arrhenius.tb());
            case Isotherm isotherm -> isotherm.referenceTemperature();
        };
    }

    /**
     * Reads only the attributes the chosen variant needs; ISOTHERM reads none.
     */
    static TemperatureDependency getTempFunc(Material material) throws PAMException {
        return switch (material.getEnum(Attrs.TEMPERATURANSATZ)) {
            case TB_TS -> {
                final double tb = material.getDoubleNonNull(Attrs.BEZUGSTEMP);
                final double ts = material.getDoubleNonNull(Attrs.STANDARDTEMPERATUR);
                yield new WlfTbTs(tb, ts);
            }
            case C1_C2 -> {
                final double c1 = material.getDoubleNonNull(Attrs.WLFKONSTANTE1);
                final double c2 = material.getDoubleNonNull(Attrs.WLFKONSTANTE2);
                final double tb = material.getDoubleNonNull(Attrs.BEZUGSTEMP);
                yield new WlfC1C2(c1, c2, tb);
            }
            case ARRHENIUS -> {
                final double e = material.getDoubleNonNull(Attrs.AKTIVIERUNGSENERGIE);
                final double tb = material.getDoubleNonNull(Attrs.BEZUGSTEMP);
                yield new Arrhenius(e, tb);
            }
            case ISOTHERM -> new Isotherm(OptionalDouble.empty());
        };
    }

    static TemperatureDependency fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
        return switch(mat.getEnum(Attrs.TEMPERATURANSATZ)) {
            case TB_TS -> WlfTbTs.fromMaterialThrowing(mat);
            case C1_C2 -> WlfC1C2.fromMaterialThrowing(mat);
            case ARRHENIUS -> Arrhenius.fromMaterialThrowing(mat);
            case ISOTHERM -> Isotherm.fromMaterialThrowing(mat);
        };
    }

    void setOnMaterial(Material mat);

    List<MaterialAttributeKey> getAttributes();
}
