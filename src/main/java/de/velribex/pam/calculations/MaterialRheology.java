/*
 * Models a material's viscosity law as one of four sealed record types (Carreau, Yasuda,
 * polynomial, power law), each of which can be read from a Material's attributes and written back
 * to them. The static fromMaterialThrowing switches on the VISKOSITAETSANSATZ enum and calls the
 * matching record's factory. Each factory checks the model's attribute list, then reads each
 * coefficient as a double, using NaN when it is absent. Carreau, Yasuda and power law also build a
 * TemperatureDependency from the same material and scale their coefficients by its factor
 * tempFunc.at(temperature). The polynomial instead puts temperature directly into a log-space
 * polynomial. Each setOnMaterial writes the enum and the same attribute keys that its factory
 * reads.
 */
package de.velribex.pam.calculations;

import static de.velribex.pam.model.Attrs.*;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Viskositaetsansatz;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.DoubleUnaryOperator;

public sealed interface MaterialRheology permits MaterialRheology.PowerFunction, MaterialRheology.PolynomFunction,
        MaterialRheology.CarreauFunction, MaterialRheology.YasudaFunction {

    /**
     * Evaluates the chosen rheological model to obtain the current shearing stress.
     *
     * @param shearRate  current shear rate
     * @param temperature  current temperature
     *
     * @return current shearing stress
     */
    double calcShearStress(double shearRate, double temperature);

    /**
     * Gives the base-10 logarithm of calcShearStress, so a zero stress yields -Infinity and a
     * negative stress yields NaN. PolynomFunction overrides this to skip the exp/log round trip.
     */
    default double calcShearStressLog10(double shearRate, double temperature) {
        return Math.log10(calcShearStress(shearRate, temperature));
    }

    /**
     * Returns the temperature at which this function has been recorded and generated.
     */
    OptionalDouble getReferenceTemperature();

    List<MaterialAttributeKey> getAttributes();

    /**
     * The switch covers every permitted record without a default case, so a new permitted type
     * must also be added here and in getTemperatureDependency.
     */
    default Viskositaetsansatz getType() {
        return switch (this) {
            case CarreauFunction _ -> Viskositaetsansatz.CARREAU;
            case YasudaFunction _ -> Viskositaetsansatz.YASUDA;
            case PolynomFunction _ -> Viskositaetsansatz.POLYNOM;
            case PowerFunction _ -> Viskositaetsansatz.POTENZ;
        };
    }

    /**
     * Get a function that provides shear stress at an arbitrary but fixed temperature.
     *
     * @param temperature the fixed temperature
     * @return shear stress as a function of the shear rate
     */
    default DoubleUnaryOperator atTemperature(double temperature) {
        return shearRate -> calcShearStress(shearRate, temperature);
    }

    /**
     * PolynomFunction has no TemperatureDependency object because its temperature effect lives in
     * the a2, a22 and a12 coefficients.
     */
    default Optional<TemperatureDependency> getTemperatureDependency() {
        return switch (this) {
            case CarreauFunction self -> Optional.of(self.tempFunc);
            case YasudaFunction self -> Optional.of(self.tempFunc);
            case PowerFunction self -> Optional.of(self.tempFunc);
            case PolynomFunction _ -> Optional.empty();
        };
    }

    /**
     * 
     * @return false if the function has an isothermal temperature dependency
     */
    default boolean isTemperatureDependent() {
        // An empty Optional (polynomial) counts as temperature dependent, because its temperature
        // terms are always evaluated. Only an Isotherm dependency gives false.
        return getTemperatureDependency().map(tempFunc -> !(tempFunc instanceof Isotherm))
                .orElse(true);
    }

    /**
     * A null enum value makes this switch throw NullPointerException, because an enum switch does
     * not accept null.
     */
    public static MaterialRheology fromMaterialThrowing(Material mat) throws UndefinedFunctionException, InapplicableAttributeException {
        return switch (mat.getEnum(Attrs.VISKOSITAETSANSATZ)) {
            case CARREAU -> CarreauFunction.fromMaterialThrowing(mat); 
            case YASUDA -> YasudaFunction.fromMaterialThrowing(mat); 
            case POTENZ -> PowerFunction.fromMaterialThrowing(mat); 
            case POLYNOM -> PolynomFunction.fromMaterialThrowing(mat); 
        };
    }

    /**
     * Only the two declared checked exceptions are turned into an empty Optional; any runtime
     * exception still propagates.
     */
    public static Optional<MaterialRheology> fromMaterial(Material mat) {
        try {
            return Optional.of(fromMaterialThrowing(mat));
        } catch (UndefinedFunctionException | InapplicableAttributeException e) {
            return Optional.empty();
        }
    }

    void setOnMaterial(Material mat);

    /**
     * The coefficients map to attributes as follows: a is NULLVISKOSITAET, b is
     * REZUEBERGSCHERGESCHWINDIGKEIT, c is STEIGUNG, etaInf is ETA_INFINITY and kappa is EXPONENT.
     */
    record YasudaFunction(double a, double b, double c, double etaInf, double kappa, TemperatureDependency tempFunc) implements MaterialRheology {

        public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(NULLVISKOSITAET, REZUEBERGSCHERGESCHWINDIGKEIT, STEIGUNG, ETA_INFINITY, EXPONENT);

        @Override
        public double calcShearStress(double shearRate, double temperature) {
            double at = tempFunc.at(temperature);
            // Example with a=1000, etaInf=10, b=1, kappa=2, c=0, at=1 and shearRate=1: the
            // denominator is 2^0.5≈1.414, so 990/1.414≈700.1, and adding 10 gives ≈710.1. At
            // shearRate 0 the result is a*at.
            return etaInf * at + ((a * at - etaInf * at)
                / Math.pow( 1.0 + Math.pow(b * at * shearRate, kappa) , (1.0-c) / kappa));
        }

        @Override
        public OptionalDouble getReferenceTemperature() {
            return tempFunc.getReferenceTemperature();
        }

        public static YasudaFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
            // ATTRIBUTES lists only the model's own coefficients; the temperature-dependency
            // attributes are read by TemperatureDependency.fromMaterialThrowing.
            Utils.checkAttributesSet(VISKOSITAETSANSATZ, Viskositaetsansatz.YASUDA, ATTRIBUTES, mat);
            
            TemperatureDependency tempFunc = TemperatureDependency.fromMaterialThrowing(mat);

            double a = mat.getDoubleOrElseNaN(NULLVISKOSITAET);
            double b = mat.getDoubleOrElseNaN(REZUEBERGSCHERGESCHWINDIGKEIT);
            double c = mat.getDoubleOrElseNaN(STEIGUNG);
            double etaInf = mat.getDoubleOrElseNaN(ETA_INFINITY);
            double kappa = mat.getDoubleOrElseNaN(EXPONENT);

            return new YasudaFunction(a, b, c, etaInf, kappa, tempFunc);
        }

        @Override
        public void setOnMaterial(Material mat) {
            // This is the reverse of fromMaterialThrowing: it writes the enum and coefficients,
            // then delegates the temperature attributes to tempFunc.
            mat.setEnum(VISKOSITAETSANSATZ, Viskositaetsansatz.YASUDA);
            mat.setDouble(NULLVISKOSITAET, a);
            mat.setDouble(REZUEBERGSCHERGESCHWINDIGKEIT, b);
            mat.setDouble(STEIGUNG, c);
            mat.setDouble(ETA_INFINITY, etaInf);
            mat.setDouble(EXPONENT, kappa);
            tempFunc.setOnMaterial(mat);
        }

        @Override
        public List<MaterialAttributeKey> getAttributes() {
            // The model attributes come first, followed by those of the temperature dependency.
            return Utils.concatenate(ATTRIBUTES, tempFunc.getAttributes());
        }
    }

    record PowerFunction(double k, double n,
                         TemperatureDependency tempFunc) implements MaterialRheology {

        public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(K, N);


        @Override
        public double calcShearStress(double shearRate, double temperature) {
            double at = tempFunc.at(temperature);
            // Example with k=2000, n=0.5, at=1 and shearRate=100: 100^-0.5=0.1, giving 200. When
            // n<1, a shear rate of 0 makes pow return Infinity.
            return k * at * Math.pow(shearRate, n - 1.0);
        }

        @Override
        public OptionalDouble getReferenceTemperature() {
            return tempFunc.getReferenceTemperature();
        }

        @Override
        public List<MaterialAttributeKey> getAttributes() {
            return Utils.concatenate(ATTRIBUTES, tempFunc.getAttributes());
        }

        public static PowerFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
            Utils.checkAttributesSet(VISKOSITAETSANSATZ, Viskositaetsansatz.POTENZ, ATTRIBUTES, mat);
            
            TemperatureDependency tempFunc = TemperatureDependency.fromMaterialThrowing(mat);

            double k = mat.getDoubleOrElseNaN(K);
            double n = mat.getDoubleOrElseNaN(N);

            return new PowerFunction(k, n, tempFunc);
        }

        @Override
        public void setOnMaterial(Material mat) {
            mat.setEnum(VISKOSITAETSANSATZ, Viskositaetsansatz.POTENZ);
            mat.setDouble(K, k);
            mat.setDouble(N, n);
            tempFunc.setOnMaterial(mat);
       }
    }

    /**
     * The component order puts a22 before a12, while ATTRIBUTES lists A12 before A22. The factory
     * passes them by name in the constructor's order, so any new call site must follow the
     * component order.
     */
    record PolynomFunction(double a0, double a1, double a11, double a2, double a22, double a12,
                           OptionalDouble tb) implements MaterialRheology {

        public static final List<MaterialAttributeKey> ATTRIBUTES =
            List.of(A0,A1,A11,A2,A12,A22);

        @Override
        public double calcShearStress(double shearRate, double temperature) {
            // Because the polynomial gives the natural log of the stress, exp keeps the result
            // non-negative. It overflows to Infinity once the log exceeds about 709.
            return Math.exp(calcShearStressLn(shearRate, temperature));
        }

        @Override
        public double calcShearStressLog10(double shearRate, double temperature) {
            // Dividing ln by ln 10 converts the log base directly, so very large log values stay
            // finite where exp would have overflowed.
            return calcShearStressLn(shearRate, temperature) / Math.log(10);
        }

        private double calcShearStressLn(double shearRate, double temperature) {
            // A shearRate of 0 gives -Infinity and a negative one gives NaN; either propagates
            // through val.
            double arg = Math.log(shearRate);
            // Example with a0=5, a1=-0.5, all other coefficients 0 and shearRate=e^2: arg=2, so
            // val=5-1=4, and calcShearStress returns e^4≈54.6.
            double val = a0
                + a1 * arg
                + a11 * (arg * arg)
                + a2 * temperature
                + a22 * (temperature * temperature)
                + a12 * temperature * arg;
            return val;
        }

        @Override
        public OptionalDouble getReferenceTemperature() {
            return tb;
        }

        @Override
        public List<MaterialAttributeKey> getAttributes() {
            // BEZUGSTEMP is reported even though it is optional, because setOnMaterial always
            // writes it.
            return Utils.concatenate(ATTRIBUTES, List.of(BEZUGSTEMP));
        }

        public static PolynomFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
            Utils.checkAttributesSet(VISKOSITAETSANSATZ, Viskositaetsansatz.POLYNOM, ATTRIBUTES, mat);
            
            double a0 = mat.getDoubleOrElseNaN(A0);
            double a1 = mat.getDoubleOrElseNaN(A1);
            double a11 = mat.getDoubleOrElseNaN(A11);
            double a2 = mat.getDoubleOrElseNaN(A2);
            double a12 = mat.getDoubleOrElseNaN(A12);
            double a22 = mat.getDoubleOrElseNaN(A22);
            // The reference temperature is not in ATTRIBUTES, so it is read as an optional value
            // and is not part of the attribute check.
            OptionalDouble tb = mat.getDoubleOptional(BEZUGSTEMP);

            return new PolynomFunction(a0, a1, a11, a2, a22, a12, tb);
        }

        @Override
        public void setOnMaterial(Material mat) {
            mat.setEnum(VISKOSITAETSANSATZ, Viskositaetsansatz.POLYNOM);
            mat.setDouble(A0, a0);
            mat.setDouble(A1, a1);
            mat.setDouble(A11, a11);
            mat.setDouble(A2, a2);
            mat.setDouble(A12, a12);
            mat.setDouble(A22, a22);
            // An absent reference temperature is stored as NaN instead of being left untouched.
            mat.setDouble(BEZUGSTEMP, tb.orElse(Double.NaN));
        }
    }

    record CarreauFunction(double a, double b, double c,
                           TemperatureDependency tempFunc) implements MaterialRheology {

        /**
         * Carreau reads the same first three attribute keys as Yasuda, without ETA_INFINITY and
         * EXPONENT.
         */
        public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(NULLVISKOSITAET, REZUEBERGSCHERGESCHWINDIGKEIT, STEIGUNG);

        @Override
        public double calcShearStress(double shearRate, double temperature) {
            double at = tempFunc.at(temperature);
            // Example with a=1000, b=0.1, c=0.7, at=1 and shearRate=10: 2^0.7≈1.625, giving
            // ≈615.4. A shear rate of 0 returns a*at.
            return a * at / (Math.pow(1.0 + b * at * shearRate, c));
        }

        @Override
        public OptionalDouble getReferenceTemperature() {
            return tempFunc.getReferenceTemperature();
        }

        @Override
        public List<MaterialAttributeKey> getAttributes() {
            return Utils.concatenate(ATTRIBUTES, tempFunc.getAttributes());
        }

        public static CarreauFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
            Utils.checkAttributesSet(VISKOSITAETSANSATZ, Viskositaetsansatz.CARREAU, ATTRIBUTES, mat);
            
            TemperatureDependency tempFunc = TemperatureDependency.fromMaterialThrowing(mat);

            double a = mat.getDoubleOrElseNaN(NULLVISKOSITAET);
            double b = mat.getDoubleOrElseNaN(REZUEBERGSCHERGESCHWINDIGKEIT);
            double c = mat.getDoubleOrElseNaN(STEIGUNG);

            return new CarreauFunction(a, b, c, tempFunc);
        }

        @Override
        public void setOnMaterial(Material mat) {
            // This writes the same keys that fromMaterialThrowing reads, then hands the
            // temperature attributes to tempFunc.
            mat.setEnum(VISKOSITAETSANSATZ, Viskositaetsansatz.CARREAU);
            mat.setDouble(NULLVISKOSITAET, a);
            mat.setDouble(REZUEBERGSCHERGESCHWINDIGKEIT, b);
            mat.setDouble(STEIGUNG, c);
            tempFunc.setOnMaterial(mat);
        }
    }
}
