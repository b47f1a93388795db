/*
 * Models specific volume over temperature and pressure with a two-branch Tait equation: a solid
 * branch below a transition temperature that rises linearly with pressure, and a melt branch at or
 * above it that lacks the extra exponential term. Parameters are read from material attributes and
 * written back rounded to five significant digits. The star records hold the same parameters
 * re-based so that temperature enters without the b5 offset, and TaitStarFunctions converts in
 * both directions. A separate melt-only record covers materials whose density method is TAIT_MELT.
 * Every branch divides its result by 1000.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Utils;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;

import java.util.List;
import java.util.Optional;

import static de.velribex.pam.Utils.roundSignificant;
import static de.velribex.pam.model.Attrs.*;
import static de.velribex.pam.model.BerechnungsartDichte.TAIT;
import static de.velribex.pam.model.BerechnungsartDichte.TAIT_MELT;
import static java.lang.Math.exp;
import static java.lang.Math.log;

public record TaitFunction(
        double b1s, double b2s, double b3s, double b4s,
        double b1m, double b2m, double b3m, double b4m,
        double b5, double b6, double b7, double b8, double b9
) implements MaterialDensity.PressureDependentMaterialDensity {

    /**
     * Transition line in star form; b5 + b6·p gives the same temperature as transitionTemperature
     * on the full function.
     */
    public record TaitTransitionFunction(
            double b5,
            double b6
    ) {
        public double transitionTemperatureAt(double pressure) {
            return b5 + b6 * pressure;
        }

    }

    public record TaitStarFunctions(
            TaitSolidStarFunction solid,
            TaitMeltStarFunction melt,
            TaitTransitionFunction transition
    ) {
        /**
         * Inverts getSolidStarFunction and getMeltStarFunction by shifting back by b5: with
         * b1m_star 1.0, b2m 0.001 and b5 100, b1m becomes 1.0 + 0.1 = 1.1, and converting again
         * gives 1.1 - 0.1 = 1.0.
         */
        public TaitFunction toTaitFunction() {
            double b1s = solid.b1s_star + solid.b2s * transition.b5;
            // Dividing by exp(b4s·b5) undoes the multiplication done in getSolidStarFunction, and
            // b7 likewise reverses its exp(-b8·b5) factor.
            double b3s = solid.b3s_star / exp(solid.b4s * transition.b5);
            double b7 = solid.b7_star * exp(solid.b8 * transition.b5);
            double b1m = melt.b1m_star + melt.b2m * transition.b5;
            double b3m = melt.b3m_star / exp(melt.b4m * transition.b5);

            return new TaitFunction(
                    b1s, solid.b2s, b3s, solid.b4s,
                    b1m, melt.b2m, b3m, melt.b4m,
                    transition.b5, transition.b6, b7, solid.b8, solid.b9
            );
        }
    }

    public record TaitSolidStarFunction(
            double b1s_star,
            double b2s,
            double b3s_star,
            double b4s,
            double b7_star,
            double b8,
            double b9
    ) implements PressureDependentDensityFunction {

        @Override
        public double specificVolumeAt(double temperature, double pressure) {
            // Gives the same value as the solid branch of TaitFunction, because b1s + b2s·(T - b5)
            // equals (b1s - b2s·b5) + b2s·T; the star constants absorb the b5 shift.
            double vsp = b1s_star + b2s * temperature;
            double b = b3s_star * exp(-b4s * temperature);
            double vt = b7_star * exp(b8 * temperature - b9 * pressure);

            // At p = 0 the log term is 0, so the result reduces to (vsp + vt) / 1000.
            double result_mm = vsp * (1 - C * log(1 + pressure / b)) + vt;
            return result_mm / 1000;
        }

        /**
         * The array order must match toArray so values survive a round trip: b1s_star, b2s,
         * b3s_star, b4s, b7_star, b8, b9.
         */
        public static TaitSolidStarFunction fromArray(double[] functionParameters) {
            if (functionParameters.length != 7) {
                throw new IllegalArgumentException("The given array has to contain exactly 7 parameters");
            }
            return new TaitSolidStarFunction(functionParameters[0], functionParameters[1], functionParameters[2], functionParameters[3], functionParameters[4], functionParameters[5], functionParameters[6]);
        }

        public double[] toArray() {
            return new double[]{b1s_star, b2s, b3s_star, b4s, b7_star, b8, b9};
        }

    }

    public record TaitMeltStarFunction(
            double b1m_star,
            double b2m,
            double b3m_star,
            double b4m
    ) implements PressureDependentDensityFunction {

        @Override
        public double specificVolumeAt(double temperature, double pressure) {
            double vsp = b1m_star + b2m * temperature;
            double b = b3m_star * exp(-b4m * temperature);

            // The melt branch has no vt term, so this is the solid formula without it.
            double result_mm = vsp * (1 - C * log(1 + pressure / b));
            return result_mm / 1000;
        }

        public static TaitMeltStarFunction fromArray(double[] functionParameters) {
            if (functionParameters.length != 4) {
                throw new IllegalArgumentException("The given array has to contain exactly 4 parameters.");
            }
            return new TaitMeltStarFunction(functionParameters[0], functionParameters[1], functionParameters[2], functionParameters[3]);
        }

        public double[] toArray() {
            return new double[]{b1m_star, b2m, b3m_star, b4m};
        }

        /**
         * Takes b5 as an argument because the melt star record carries no transition temperature;
         * this is the inverse of TaitMeltFunction.toStarFunction.
         */
        public TaitMeltFunction toMeltFunction(double b5) {
            double b1m = b1m_star + b2m * b5;
            double b3m = b3m_star / exp(b4m * b5);
            return new TaitMeltFunction(b1m, b2m, b3m, b4m, b5);
        }

    }

    /**
     * Melt-only variant: uses the melt branch at every temperature and keeps b5 only as the
     * temperature offset, with no pressure slope for a transition.
     */
    public record TaitMeltFunction(
        double b1m,
        double b2m,
        double b3m,
        double b4m,
        double b5
    ) implements MaterialDensity.PressureDependentMaterialDensity {
        /**
         * Keys that must be set for TAIT_MELT; the TAIT list holds these five plus the solid keys,
         * b6 and b7 to b9.
         */
        public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(B1M, B2M, B3M, B4M, B5);

        @Override
        public double specificVolumeAt(double temperature, double pressure) {
            double vsp = b1m + b2m * (temperature - b5);
            double b = b3m * exp(-b4m * (temperature - b5));
            double result_mm = vsp * (1 - C * log(1 + pressure / b));
            return result_mm / 1000;
        }

        /**
         * The attribute check runs before any value is read, so values are read only after the
         * check has passed.
         */
        public static TaitMeltFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
            Utils.checkAttributesSet(BERECHNUNGSART_DICHTE, TAIT_MELT, ATTRIBUTES, mat);
            return new TaitMeltFunction(
                    mat.getDoubleOrElseNaN(B1M),
                    mat.getDoubleOrElseNaN(B2M),
                    mat.getDoubleOrElseNaN(B3M),
                    mat.getDoubleOrElseNaN(B4M),
                    mat.getDoubleOrElseNaN(B5)
            );
        }

        /**
         * Only UndefinedFunctionException becomes an empty Optional here; unlike
         * TaitFunction.fromMaterial, an InapplicableAttributeException is not caught.
         */
        public static Optional<TaitMeltFunction> fromMaterial(Material mat) {
            try {
                return Optional.of(fromMaterialThrowing(mat));
            } catch (UndefinedFunctionException e) {
                return Optional.empty();
            }
        }

        public TaitMeltStarFunction toStarFunction() {
            double b1m_star = b1m - b2m * b5;
            double b3m_star = b3m * exp(b4m * b5);
            return new TaitMeltStarFunction(b1m_star, b2m, b3m_star, b4m);
        }

        /**
         * Sets the density method first, then the five parameters rounded to five significant
         * digits, so reading them back gives the rounded values rather than the exact ones.
         */
        public void setOnMaterial(Material mat) {
            mat.setEnum(BERECHNUNGSART_DICHTE, TAIT_MELT);
            mat.setDouble(B1M, roundSignificant(b1m, 5));
            mat.setDouble(B2M, roundSignificant(b2m, 5));
            mat.setDouble(B3M, roundSignificant(b3m, 5));
            mat.setDouble(B4M, roundSignificant(b4m, 5));
            mat.setDouble(B5, roundSignificant(b5, 5));
        }

    }

    /**
     * Thirteen keys in the same order as the record's components.
     */
    public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(B1S, B2S, B3S, B4S, B1M, B2M, B3M, B4M, B5, B6, B7, B8, B9);

    /**
     * Used by the main record and the nested records alike, so changing it shifts every branch.
     */
    private static final double C = 0.0894;

    public static Optional<TaitFunction> fromMaterial(Material mat) {
        try {
            return Optional.of(fromMaterialThrowing(mat));
        } catch (UndefinedFunctionException | InapplicableAttributeException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads all thirteen values, although only one branch is evaluated at any given point.
     */
    public static TaitFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
        Utils.checkAttributesSet(BERECHNUNGSART_DICHTE, TAIT, ATTRIBUTES, mat);
        return new TaitFunction(
                mat.getDoubleOrElseNaN(B1S),
                mat.getDoubleOrElseNaN(B2S),
                mat.getDoubleOrElseNaN(B3S),
                mat.getDoubleOrElseNaN(B4S),

                mat.getDoubleOrElseNaN(B1M),
                mat.getDoubleOrElseNaN(B2M),
                mat.getDoubleOrElseNaN(B3M),
                mat.getDoubleOrElseNaN(B4M),

                mat.getDoubleOrElseNaN(B5),
                mat.getDoubleOrElseNaN(B6),

                mat.getDoubleOrElseNaN(B7),
                mat.getDoubleOrElseNaN(B8),
                mat.getDoubleOrElseNaN(B9)
        );
    }

    /**
     * Package-private, unlike the melt record's public setOnMaterial; writes the TAIT method and
     * all thirteen rounded parameters.
     */
    void setOnMaterial(Material mat) {
        mat.setEnum(BERECHNUNGSART_DICHTE, TAIT);
        mat.setDouble(B1S, roundSignificant(b1s, 5));
        mat.setDouble(B2S, roundSignificant(b2s, 5));
        mat.setDouble(B3S, roundSignificant(b3s, 5));
        mat.setDouble(B4S, roundSignificant(b4s, 5));
        mat.setDouble(B1M, roundSignificant(b1m, 5));
        mat.setDouble(B2M, roundSignificant(b2m, 5));
        mat.setDouble(B3M, roundSignificant(b3m, 5));
        mat.setDouble(B4M, roundSignificant(b4m, 5));
        mat.setDouble(B5, roundSignificant(b5, 5));
        mat.setDouble(B6, roundSignificant(b6, 5));
        mat.setDouble(B7, roundSignificant(b7, 5));
        mat.setDouble(B8, roundSignificant(b8, 5));
        mat.setDouble(B9, roundSignificant(b9, 5));
    }

    @Override
    public double specificVolumeAt(double temperature, double pressure) {
        // At exactly the transition temperature the melt branch is used: with b5 150, b6 0.02 and
        // p 500 the transition is 160, so T = 160 takes the melt branch and 159.9 the solid one.
        if (temperature >= transitionTemperature(pressure)) {
            return specificVolumeAboveTransitionAt(temperature, pressure);
        } else {
            return specificVolumeBelowTransitionAt(temperature, pressure);
        }
    }

    /**
     * Adds b7·exp(b8·(T - b5) - b9·p) to the Tait volume, so b7 = 0 leaves only the Tait part.
     */
    public double specificVolumeBelowTransitionAt(double temperature, double p) {
        double vsp = b1s + b2s * (temperature - b5);
        double b = b3s * exp(-b4s * (temperature - b5));
        double vt = b7 * exp(b8 * (temperature - b5) - b9 * p);

        double result_mm = vsp * (1 - C * log(1 + p / b)) + vt;
        return result_mm / 1000;
    }

    public double specificVolumeAboveTransitionAt(double temperature, double p) {
        double vsp = b1m + b2m * (temperature - b5);
        double b = b3m * exp(-b4m * (temperature - b5));

        double result_mm = vsp * (1 - C * log(1 + p / b));
        return result_mm / 1000;
    }

    public double transitionTemperature(double pressure) {
        return b5 + b6 * pressure;
    }

    public TaitMeltStarFunction getMeltStarFunction() {
        double b1m_star = b1m - b2m * b5;
        double b3m_star = b3m * exp(b4m * b5);
        return new TaitMeltStarFunction(b1m_star, b2m, b3m_star, b4m);
    }

    public TaitSolidStarFunction getSolidStarFunction() {
        double b1s_star = b1s - b2s * b5;
        // The zero checks keep b3s_star and b7_star at exactly 0 even when the exp factor is
        // infinite or b5 is NaN, where multiplying 0 by it would give NaN.
        double b3s_star = b3s != 0 ? b3s * exp(b4s * b5) : 0;
        double b7_star = b7 != 0 ? b7 * exp(-b8 * b5) : 0;
        return new TaitSolidStarFunction(b1s_star, b2s, b3s_star, b4s, b7_star, b8, b9);
    }

    public TaitTransitionFunction getTransitionFunction() {
        return new TaitTransitionFunction(b5, b6);
    }

    /**
     * Bundles the three parts; TaitStarFunctions.toTaitFunction turns them back into a full
     * function.
     */
    public TaitStarFunctions toStarFunctions() {
        return new TaitStarFunctions(getSolidStarFunction(), getMeltStarFunction(), getTransitionFunction());
    }

}
