package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.Molekuelstruktur;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

/**
 * Regression to calculate the enthalpy of phase shift (Schmelzeenthalpie) for a
 * material.
 */
public class EnthalpieRegression {

    private static record SplitMeasurement(double[] xSolid, double[] ySolid, double[] xFluid, double[] yFluid) {}

    public record EnthalpyRegressionResults(double ha, double hf, double hfAtTgPlus50, DoubleUnaryOperator solidFunc, DoubleUnaryOperator fluidFunc) {
        
        public static EnthalpyRegressionResults forAmorphous(double hfAtTg, double hfAtTgPlus50) {
            // Amorphous results have no fitted curves; identity stands in for both, and ha is NaN.
            DoubleUnaryOperator dummyFunc = DoubleUnaryOperator.identity();
            return new EnthalpyRegressionResults(Double.NaN, hfAtTg, hfAtTgPlus50, dummyFunc, dummyFunc);
        }
    }

    private static record CrystallineEthalpySolidResult(double h, double enthalpyAt0C, DoubleUnaryOperator func) {}

    private static record CrystallineEthalpyFluidResult(double h, DoubleUnaryOperator func) {}

    /**
     * Calculates the enthalpy of phase shift (Schmelzeenthalpie) of the given
     * material from the given measurement. Distinguishes between
     * crystalline and amorphous materials.
     *
     * @throws RegressionException if input is faulty or regression fails
     */
    public static EnthalpyRegressionResults regressTheEnthalpie(Material material, Measurement meas) throws PAMException,
            RegressionException {
        var arrays = ThermoDynamicRegression.extractToArrays(meas);
        return regressTheEnthalpie(material, arrays.x(), arrays.y());
    }

    /**
     * Calculates the enthalpy of phase shift from temperature values {@code x}
     * and enthalpy values {@code y}.
     *
     * @throws RegressionException if input is faulty or regression fails
     */
    public static EnthalpyRegressionResults regressTheEnthalpie(Material material, double[] x, double[] y)
            throws PAMException, RegressionException {
        if (material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.AMORPH) {
            double tg = material.getDoubleNonNull(Attrs.KRISTALLITSCHMELZTEMPERATUR);
            var hfAtTg = Utils.round5(calculateAmorphEnthalpie(x, y, tg, 0));
            var hfAtTgPlus50 = Utils.round5(calculateAmorphEnthalpie(x, y, tg, 50));
            return EnthalpyRegressionResults.forAmorphous(hfAtTg, hfAtTgPlus50);
        } else {
            double tk = material.getDoubleNonNull(Attrs.KRISTALLITSCHMELZTEMPERATUR);
            double cp0 = material.getDoubleNonNull(Attrs.SPEZWAERMEKAPAZITAET);
            double cpm = material.getDoubleNonNull(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET);
            var splitMeas = splitMeasurement(tk, x, y);
            var solidResult = calculateCrystallineEnthalpieSolid(splitMeas.xSolid(), splitMeas.ySolid(), tk, cp0, cpm);
            var hf = Utils.round5(solidResult.h());
            var xFluid = splitMeas.xFluid();
            var yFluid = splitMeas.yFluid();
            // skip the first 20% of the fluid region
            xFluid = Arrays.copyOfRange(xFluid, (int) (xFluid.length * 0.2), xFluid.length);
            yFluid = Arrays.copyOfRange(yFluid, (int) (yFluid.length * 0.2), yFluid.length);
            var fluidResult = calculateCrystallineEnthalpieFluid(xFluid, yFluid, tk, cp0, cpm, solidResult.enthalpyAt0C());
            // Rounded only after subtracting the rounded hf.
            var ha = Utils.round5(fluidResult.h() - hf);
            return new EnthalpyRegressionResults(ha, hf, Double.NaN, solidResult.func(), fluidResult.func());
        }

    }

    private static SplitMeasurement splitMeasurement(double tk, double[] x, double[] y) {
        int sizeMeasurementToTk = 0;
        for (int i = 0; i <= x.length; i++) {
            // Here is the condition x[i] <= tk to split.
            if (i < x.length && x[i] <= tk) {
                sizeMeasurementToTk++;
            }
        }
        double[] xSolid = new double[sizeMeasurementToTk];
        double[] ySolid = new double[sizeMeasurementToTk];
        for (int i = 0; i <= sizeMeasurementToTk; i++) {
            if (i < x.length && x[i] <= tk) {
                xSolid[i] = x[i];
                ySolid[i] = y[i];
            }
        }

        int sizeMeasurementFromTk = 0;
        for (int i = 0; i <= x.length; i++) {
        // Here is the condition x[i] > tk to split.
            if (i < x.length && x[i] > tk) {
                sizeMeasurementFromTk++;
            }
        }
        double[] xFluid = new double[sizeMeasurementFromTk];
        double[] yFluid = new double[sizeMeasurementFromTk];
        for (int i = 0; i <= sizeMeasurementFromTk; i++) {
            if (i + sizeMeasurementToTk < x.length && x[i + sizeMeasurementToTk] >= tk) {
                xFluid[i] = x[i + sizeMeasurementToTk];
                yFluid[i] = y[i + sizeMeasurementToTk];
            }
        }

        return new SplitMeasurement(xSolid, ySolid, xFluid, yFluid);
    }

    /**
     * Calculates the melting enthalpie for an amorph material.
     */
    private static double calculateAmorphEnthalpie(double[] x, double[] y, double Tg, double tgOffset)
            throws RegressionException {
        if (x.length == 0) {
            throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
        }
        if (x.length == 1) {
            throw new RegressionException(Translation.getDefault().getText("TermDynAmorphMeasurement"));
        }
        if (x.length != y.length) {
            throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
        }
        // x is expected to be ascending; Tg must lie within the first and last temperatures.
        if (Tg < x[0] || Tg > x[x.length - 1]) {
            throw new RegressionException(Translation.getDefault().getText("TermDynTempError"));
        }
        // The intercept of a line through the first tenth of the points, at least 2, is taken as
        // the enthalpy at 0 °C. With 45 points the first 4 are used. Since the length is at least
        // 2, the count never exceeds it.
        LinearRegression regStuetz = linearRegressFirstNPoints(x, y, Math.max(2, x.length / 10));
        double enthalpyAt0C = regStuetz.getA();

        // Shift 0point of measurement to remove initial state of measurement to the
        // regression a(x) wird auf 0 gesetzt
        y = y.clone();
        for (int i = 0; i < y.length; i++) {
            // subtract a
            y[i] = y[i] - enthalpyAt0C;
        }

        double hF = findByLerp(Tg + tgOffset, x, y);
        return hF;
    }

    /**
     * Find y-value for a given x value by solving the regression function between
     * the points closest to the argument x value.
     * <p>
     * - If the x value exists, y is the y value at that x point.
     * - If x is below the minimal x value, y is extrapolated from the two lowest points
     * - If x is above the maximal x value, y is extrapolated from the two highest points
     * - If the x value is in between the mix and max x values, the y value is
     *   linearly interpolated between the points surrounding that x value.
     */
    private static double findByLerp(double point, double[] xs, double[] ys) {
        // Arrays.binarySearch needs xs sorted ascending. A miss returns -(insertion point) - 1,
        // which the next line reverses.
        int index = Arrays.binarySearch(xs, point);
        if (index > 0) {
            // The y-value in the xs array is already at the x-point we are looking for.
            return ys[index];
        }
        // x corresponding to argument x cannot be found -> we need to interpolate
        int firstGreater = -(index + 1);
        int firstLesser = firstGreater - 1;
        // bound-safe indices for the x and y values in the arrays
        final int left, right;
        if (firstLesser < 0) { // x is below the lowest x coord
            left = 0;
            right = 1;
        } else if (firstGreater >= xs.length) { // x is above the highest x coord
            left = xs.length - 2;
            right = xs.length - 1;
        } else { // x is within the range of the x coords
            left = firstLesser;
            right = firstGreater;
        }
        // Calculate the coefficients m  and n to create a linear functon y(x) = m * x + n
        LinearRegression reg = new LinearRegression(
            new double[]{xs[left], xs[right]},
            new double[]{ys[left], ys[right]}
        );
        reg.calculate();
        // Evaluates the line through the two chosen points at point. Outside the data range this
        // extrapolates from the two outermost points.
        return reg.getA() + point * reg.getB();
    }

    /**
     * calculates the melting enthalpie for a crystaline material
     * for temperatures < schmelztemperatur
     */
    private static CrystallineEthalpySolidResult calculateCrystallineEnthalpieSolid(double[] x, double[] y, double Tk,
            double cp0, double cpm) throws RegressionException {
        if (x.length == 0) {
            throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
        }
        if (x.length < 3) {
            throw new RegressionException(Translation.getDefault().getText("TermDynInsufficientData"));
        }
        if (x.length != y.length) {
            throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
        }
        if (Arrays.stream(x).anyMatch(t -> t > Tk)) {
            throw new RuntimeException("Illegal, this should be prevented by splitMeasurement!");
        }

        // At least 3 points and at most a tenth of them are fitted; the length check above keeps
        // this count within x.length, so copyOf never pads with zeros.
        int anzStellen = Math.max(3, x.length / 10);
        LinearRegression reg = linearRegressFirstNPoints(x, y, anzStellen);
        double l0Solid = reg.getA(), lmSolid = reg.getB();

        // hf is the solid line's slope times Tk; the intercept is kept separately as the enthalpy
        // at 0 °C.
        double hF = lmSolid * Tk;
        DoubleUnaryOperator regressedFunc = (temp) -> lmSolid * temp + l0Solid;
        return new CrystallineEthalpySolidResult(hF, l0Solid, regressedFunc);
    }

    /**
     * calculates the melting enthalpie for a crystaline material
     * for temperatures >= schmelztemperatur
     *
     * @throws RegressionException if input is faulty or regression fails
     */
    private static CrystallineEthalpyFluidResult calculateCrystallineEnthalpieFluid(double[] x, double[] y, double Tk,
            double cp0, double cpm, double enthalpyAt0C) throws RegressionException {
        if (x.length == 0) {
            throw new RegressionException(Translation.getDefault().getText("TermDynEmptyMeasurement"));
        }
        if (x.length < 3) {
            throw new RegressionException(Translation.getDefault().getText("TermDynInsufficientData"));
        }
        if (x.length != y.length) {
            throw new RegressionException(Translation.getDefault().getText("TermDynMeasuremtCorrupt"));
        }
        double sum = 0;
        int j = 0;
        while (j < x.length) {
            // Only the constant is fitted: the mean residual after removing the fixed 0.5*cpm*T² +
            // cp0*T. With cpm=0, cp0=2 and points (10, 25), (20, 45), both residuals are 5, so
            // l0Fluid=5.
            sum += y[j] - (0.5 * cpm * Math.pow(x[j], 2) + cp0 * x[j]);
            j++;
        }
        double l0Fluid = sum / x.length;

        DoubleUnaryOperator regressedFunc = (temp) -> 0.5 * cpm * Math.pow(temp, 2) + cp0 * temp + l0Fluid;
        // calculate h value
        double h = regressedFunc.applyAsDouble(Tk) - enthalpyAt0C;
        return new CrystallineEthalpyFluidResult(h, regressedFunc);
    }

    /**
     * Linear regress the first {@code anzStellen} elements of {@code x} and {@code y}.
     */
    private static LinearRegression linearRegressFirstNPoints(double[] x, double[] y, int anzStellen) {
        LinearRegression reg = new LinearRegression(
            Arrays.copyOf(x, anzStellen), Arrays.copyOf(y, anzStellen)
        );
        reg.calculate();
        return reg;
    }
}
