/*
 * Fits a viscosity approach (Carreau, Yasuda, power law or polynomial), combined with a
 * temperature approach, to a material's shear measurements and writes the fitted coefficients back
 * onto the material. process() drops deleted lines and points, lets the user choose a shear-rate
 * interval, then transforms and sorts the data. It then seeds bounded start values from the points
 * at the reference temperature and runs Levenberg-Marquardt through a RheologyRegressionFunction
 * picked for the approach pair. The fit is rounded. For Carreau with TB_TS or isotherm, a DOS
 * Carreau fit is also tried and kept when it validates and beats the regular fit's squared log
 * error. Start values are held in bounded form, the optimizer works on mapped internal values, and
 * each model evaluation maps back through InitialParameters before building a MaterialRheology.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.LevenbergMarquardtOptimization.BoundMapper;
import de.velribex.pam.calculations.LevenbergMarquardtOptimization.DualBoundedParameter;
import de.velribex.pam.calculations.LevenbergMarquardtOptimization.MaxBoundedParameter;
import de.velribex.pam.calculations.LevenbergMarquardtOptimization.MinBoundedParameter;
import de.velribex.pam.calculations.LevenbergMarquardtOptimization.UnboundedParameter;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialValidator;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Vector;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import static de.velribex.pam.diagram.RegressionLines.isMeasurementPointDeleted;
import static de.velribex.pam.diagram.RegressionLines.isRegressionLineDeleted;
import static java.lang.Math.floor;
import static java.lang.Math.log10;
import static java.lang.Math.pow;

/**
 * Class for calculation of Regression of Viscosity
 */
public class RheologyRegression {
    private static final Logger LOGGER = Utils.getLogger(RheologyRegression.class);

    private final Material material;
    /**
     * When true, the invalid-result dialog in checkValidity is skipped; the flag is also handed to
     * the interval selection.
     */
    private boolean unitTest = false;
    private Measurement measurement;
    private final Viskositaetsansatz viscType;
    private final Temperaturansatz tempType;
    private final double bezTemp;
    /**
     * Result of validating the chosen coefficients on the material; written by process and read by
     * checkValidity.
     */
    private boolean isValid;
    /**
     * Chi-square the optimizer reported after its last step, before rounding; used only to log how
     * much rounding changed the fit.
     */
    private double chisqr;

    /**
     * Reads the approach pair and the reference temperature once; seeding, the regression and the
     * DOS reference-temperature check all use bezTemp.
     */
    public RheologyRegression(Material material, Measurement measurement) throws PAMException {
        this.material = material;
        this.measurement = measurement;
        viscType = material.getEnum(Attrs.VISKOSITAETSANSATZ);
        tempType = material.getEnum(Attrs.TEMPERATURANSATZ);
        bezTemp = material.getDoubleNonNull(Attrs.BEZUGSTEMP);
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest = unitTest;
    }

    /**
     * If the user cancels the interval selection, this returns before logging or changing
     * anything, so the material keeps its old values. A RegressionException from seeding, such as
     * too few Carreau points at the reference temperature, propagates before the material is
     * touched.
     */
    public void process() throws RegressionException {
        DoubleTripelVector measurementTripel = new DoubleTripelVector();
        for (ResultTripel element : measurement.resTripelRefs) {
            // input1 is the temperature of a regression line and input2 the shear rate; a triple
            // is kept only when neither its line nor its point is marked deleted.
            if (!isRegressionLineDeleted(element.input1) && !isMeasurementPointDeleted(element.input2)) {
                measurementTripel.addTripel(element.input1, element.input2, element.output);
            }
        }

        var func = RheologyRegressionFunction.forFunctions(
                material.getEnum(Attrs.VISKOSITAETSANSATZ),
                material.getEnum(Attrs.TEMPERATURANSATZ)
        );

        // getDoubleOrElseNaN passes NaN when the material holds no bound; the returned minmax pair
        // is written back at the end, so the next run starts from the chosen interval.
        var intervalSelection = measurementTripel.intervalSelection(unitTest,
                material.getDoubleOrElseNaN(Attrs.INTERVAL_RHEO_MIN),
                material.getDoubleOrElseNaN(Attrs.INTERVAL_RHEO_MAX));
        if (intervalSelection.canceled()) {
            return;
        }

        LOGGER.info("Starting regression for material %s".formatted(material.getName()));

        // Must run before the fit: the model compares tempY directly with gamma plus
        // calcShearStressLog10, so the targets have to be in the log form this call produces.
        measurementTripel.setToLog10AndMixXIntoY();
        measurementTripel.sortByTemperatureAndX();
        // Rounding happens right after the fit, so the DOS comparison, the validation and the
        // values set on the material all use rounded coefficients.
        var result = round(regression(measurementTripel, bezTemp, func));
        LOGGER.finest(() -> "chiSqr before rounding: %f; chiSqr after rounding: %f".formatted(chisqr, chiSqr(result)));

        MaterialRheology bestResult;

        // Only these two temperature approaches are allowed because getCarreauResultsDosMatRheo
        // throws for C1_C2 and ARRHENIUS.
        if (viscType == Viskositaetsansatz.CARREAU && (tempType == Temperaturansatz.TB_TS || tempType == Temperaturansatz.ISOTHERM)) {
            LOGGER.info("Also trying DOS Carreau regression");
            var dosResultOpt = doDosCarreauRegression(intervalSelection.minmax()).map(RheologyRegression::round);

            // Keeps the DOS fit only if it validates and either the regular fit is invalid or DOS
            // has a strictly lower chiSqr. Example: DOS 0.8 against regular 1.2, both valid, picks
            // DOS; equal values keep the regular fit; an invalid regular fit loses to any valid
            // DOS fit.
            var dosResultValid = dosResultOpt.filter(dosResult -> {
                boolean dosIsValid = isValid(dosResult);
                boolean regularIsValid = isValid(result);
                LOGGER.finest(() -> "chiSqr DOS: %f; regular valid: %b; DOS valid: %b".formatted(chiSqr(dosResult), regularIsValid, dosIsValid));

                if (!dosIsValid) return false;
                if (chiSqr(dosResult) >= chiSqr(result) && regularIsValid) return false;
                return true;
            });

            if (dosResultValid.isPresent()) {
                LOGGER.info("Chose DOS results");
                bestResult = dosResultValid.get();
            } else {
                LOGGER.info("Chose regular results");
                bestResult = result;
            }
        } else {
            bestResult = result;
        }

        LOGGER.info("Done, applying results.");

        // From here the real material carries the chosen coefficients, and validity is judged on
        // the material itself rather than on a copy.
        bestResult.setOnMaterial(material);

        LOGGER.finest(() -> "chiSqr after setting on material %f".formatted(chiSqr(MaterialRheology.fromMaterial(material).get())));

        isValid = isValid(material, bestResult);

        if (!isValid) {
            LOGGER.warning("Results were invalid");
        }

        // The interval is stored whether or not the results are valid.
        material.setDouble(Attrs.INTERVAL_RHEO_MIN, intervalSelection.minmax()[0]);
        material.setDouble(Attrs.INTERVAL_RHEO_MAX, intervalSelection.minmax()[1]);

        checkValidity();
    }

    /**
     * Sums squared differences between log10 measured output and log10 model shear stress over
     * non-deleted triples, ignoring the interval selection. Temperature-independent results use
     * only triples whose temperature equals the reference temperature exactly; with no reference
     * temperature NaN matches nothing and the sum is 0.
     */
    private double chiSqr(MaterialRheology dosResult) {
        var tripel = dosResult.isTemperatureDependent()
                ? measurement.resTripelRefs
                : Arrays.stream(measurement.resTripelRefs).filter(t -> t.input1 == dosResult.getReferenceTemperature().orElse(Double.NaN))
                .toArray(ResultTripel[]::new);
        double summeFehlerQuadrat = 0;
        for (var point : tripel) {
            if (!isRegressionLineDeleted(point.input1) && !isMeasurementPointDeleted(point.input2)) {
                var x = point.input2;
                var t = point.input1;
                var y = log10(point.output);
                var ymod = log10(dosResult.calcShearStress(x, t));
                summeFehlerQuadrat += pow(ymod - y, 2.0);
            }
        }
        return summeFehlerQuadrat;
    }

    private static boolean isValid(Material material, MaterialRheology result) {
        return MaterialValidator.validateAttributes(material, result.getAttributes()).isEmpty();
    }

    /**
     * Validates a candidate on a copy, so trying a DOS result never alters the real material.
     */
    private boolean isValid(MaterialRheology dosResult) {
        Material matDos = material.copy();
        dosResult.setOnMaterial(matDos);

        return isValid(matDos, dosResult);
    }

    /**
     * Builds its own triple set with the same deletion filter, limits it to the chosen interval
     * and splits it per temperature. The result is used only if the DOS regression's reference
     * temperature equals bezTemp exactly; otherwise the method returns empty and process keeps the
     * regular fit.
     */
    private Optional<MaterialRheology> doDosCarreauRegression(double[] intervalSelection) {
        DoubleTripelVector measurmentTripelDos = new DoubleTripelVector();
        for (ResultTripel element : measurement.resTripelRefs) {
            if (!isRegressionLineDeleted(element.input1) && !isMeasurementPointDeleted(element.input2)) {
                measurmentTripelDos.addTripel(element.input1, element.input2, element.output);
            }
        }
        measurmentTripelDos.setVectorInterval(intervalSelection[0], intervalSelection[1]);
        DoubleTripelVector[] measurmentTripelTemp = measurmentTripelDos.splitToTemp();

        DosCarreauRegression dosCarreau = new DosCarreauRegression(measurmentTripelTemp);

        if (dosCarreau.bezugsTemp() == bezTemp) {
            LOGGER.finest("Calculating DOS Carreau");

            Vector<Double> resultDos = dosCarreau.calculate();

            return Optional.of(getCarreauResultsDosMatRheo(resultDos, tempType));
        } else {
            LOGGER.info("Skipped DOS; wanted to use incorrect reference temperature");
        }

        return Optional.empty();
    }

    /**
     * Index layout of the DOS result: 0 to 2 are a, b and c, 3 is ts (read only for TB_TS), and 4
     * is the reference temperature used by both accepted cases.
     */
    private static MaterialRheology getCarreauResultsDosMatRheo(List<Double> results, Temperaturansatz tempType) {
        var a = results.get(0);
        var b = results.get(1);
        var c = results.get(2);
        var tb = results.get(4);
        TemperatureDependency tempFunc = switch (tempType) {
            case TB_TS -> {
                var ts = results.get(3);
                yield new WlfTbTs(tb, ts);
            }
            case C1_C2, ARRHENIUS -> throw new IllegalStateException("DosCarreau it not applicable to C1_C2 or ARRHENIUS!");
            case ISOTHERM -> new Isotherm(OptionalDouble.of(tb));
        };

        return new MaterialRheology.CarreauFunction(a, b, c, tempFunc);
    }

    /**
     * Shows the translated warning dialog only outside unit tests and only when process judged the
     * results invalid.
     */
    private void checkValidity() {
        if (!isValid && !unitTest) {
            Utils.showWarningMessage(
                    PAMFrame.pamFrame,
                    Translation.getDefault().getText("RheologyInvalidRegressionResults")
            );
        }
    }

    /**
     * Fits the selected viscosity and temperature approach to the measurement data with Levenberg-Marquardt.
     */
    @SuppressWarnings("java:S3776")
    private MaterialRheology regression(DoubleTripelVector measurmentTripel, double bezugsTemp, RheologyRegressionFunction func) throws RegressionException {
        // Start values come only from the points at the reference temperature, even when every
        // temperature is fitted.
        InitialParameters initialParameters = getInitialParameters(func.getVisko_Ansatz(), func.getTemp_Ansatz(), measurmentTripel, bezugsTemp);

        int n;
        double[] tempX, tempY, tempT;

        Viskositaetsansatz viskoAnsatz = func.getVisko_Ansatz();
        Temperaturansatz tempAnsatz = func.getTemp_Ansatz();
        // Non-polynomial isotherm fits use only the points at the reference temperature. The
        // polynomial also reports ISOTHERM but is excluded here, so it is fitted on all
        // temperatures.
        if (tempAnsatz == Temperaturansatz.ISOTHERM && viskoAnsatz != Viskositaetsansatz.POLYNOM) {
            int tempNr = measurmentTripel.getNumberOfTripel(bezugsTemp);
            tempX = measurmentTripel.getXBezugTemp(bezugsTemp, tempNr);
            tempY = measurmentTripel.getYBezugTemp(bezugsTemp, tempNr);
            tempT = measurmentTripel.getYBezugTemp(bezugsTemp, tempNr);

        } else {
            tempX = measurmentTripel.getXArray();
            tempY = measurmentTripel.getYArray();
            tempT = measurmentTripel.getTArray();
            n = measurmentTripel.getLength();

        }

        // funcs evaluates the model in the optimizer's internal parameter space; each call maps
        // the values back to bounded form through initialParameters.
        var funcs = func.toMarquardtLevenbergFunction(bezugsTemp, tempX, tempT, initialParameters);
        // The optimizer starts from bInitial, the clamped start values mapped into internal space.
        var marquardtResult = new LevenbergMarquardtOptimization(funcs, tempY, initialParameters.bInitial());

        LOGGER.finest(() -> "chiSqr of initial guess: %f".formatted(marquardtResult.chiSqr));

        final int MAX_ITERATIONS = 20_000;
        int iterations = 0;
        int unchangedIters = 0;
        // Stops after 100 consecutive steps that report no change, or after 20,000 steps. Example:
        // a change at step 350 resets the counter, so without further changes the loop ends after
        // step 450.
        while (unchangedIters < 100 && iterations < MAX_ITERATIONS) {
            boolean changed = marquardtResult.step(funcs, tempY);
            // Updated after every step, so process can log the unrounded chi-square of the final
            // state.
            chisqr = marquardtResult.chiSqr;

            if (changed) {
                unchangedIters = 0;
            } else {
                unchangedIters++;
            }

            iterations++;
        }

        int finalIterCount = iterations;

        LOGGER.finest(() -> "Finished after %d iterations".formatted(finalIterCount));
        // getB is in internal space; toBounded maps each value back through its BoundMapper before
        // the record turns the vector into model coefficients.
        return func.toMaterialRheology(bezugsTemp, initialParameters.toBounded(marquardtResult.getB()));
    }

    /**
     * Builds an evaluation function at temperature t from coefficients already stored on the
     * material, whereas process fits them. Every coefficient is read with getDoubleNonNull. The
     * polynomial case receives t but not the temperature function.
     */
    public static RegressionFunction getRegressionFunction(Material material, double t) throws PAMException {
        var tempFunc = TemperatureDependency.getTempFunc(material);

        RegressionFunction function = switch (material.getEnum(Attrs.VISKOSITAETSANSATZ)) {
            case CARREAU -> {
                double a = material.getDoubleNonNull(Attrs.NULLVISKOSITAET);
                double b = material.getDoubleNonNull(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
                double c = material.getDoubleNonNull(Attrs.STEIGUNG);

                yield new CarreauFunction(a, b, c, t, tempFunc);
            }
            case YASUDA -> {
                double a = material.getDoubleNonNull(Attrs.NULLVISKOSITAET);
                double b = material.getDoubleNonNull(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
                double c = material.getDoubleNonNull(Attrs.STEIGUNG);
                double etaInf = material.getDoubleNonNull(Attrs.ETA_INFINITY);
                double kappa = material.getDoubleNonNull(Attrs.EXPONENT);

                yield new YasudaFunction(a, b, c, kappa, etaInf, t, tempFunc);
            }
            case POTENZ -> {
                double k = material.getDoubleNonNull(Attrs.K);
                double n = material.getDoubleNonNull(Attrs.N);

                yield new PowerFunction(k, n, t, tempFunc);
            }
            case POLYNOM -> {
                double a0 = material.getDoubleNonNull(Attrs.A0);
                double a1 = material.getDoubleNonNull(Attrs.A1);
                double a11 = material.getDoubleNonNull(Attrs.A11);
                double a2 = material.getDoubleNonNull(Attrs.A2);
                double a12 = material.getDoubleNonNull(Attrs.A12);
                double a22 = material.getDoubleNonNull(Attrs.A22);

                yield new PolynomFunction(a0, a1, a11, a2, a22, a12, t);
            }
        };
        return function;
    }

    /**
     * Rounds fitted coefficients to 5 decimals and polynomial ones to 6; the polynomial's tb
     * passes through unchanged.
     */
    private static MaterialRheology round(MaterialRheology rheo) {
        return switch (rheo) {
            case MaterialRheology.CarreauFunction(double a, double b, double c, TemperatureDependency tempFunc) ->
                    new MaterialRheology.CarreauFunction(round5(a), round5(b), round5(c), round(tempFunc));
            case MaterialRheology.YasudaFunction(double a, double b, double c, double etaInf, double kappa,
                                                 TemperatureDependency tempFunc) ->
                    new MaterialRheology.YasudaFunction(round5(a), round5(b), round5(c), round5(etaInf), round5(kappa), round(tempFunc));
            case MaterialRheology.PowerFunction(double k, double n, TemperatureDependency tempFunc) ->
                    new MaterialRheology.PowerFunction(round5(k), round5(n), round(tempFunc));
            case MaterialRheology.PolynomFunction(
                    double a0,
                    double a1,
                    double a11,
                    double a2,
                    double a22,
                    double a12,
                    OptionalDouble tb
            ) ->
                    new MaterialRheology.PolynomFunction(round6(a0), round6(a1), round6(a11), round6(a2), round6(a22), round6(a12), tb);
        };
    }

    /**
     * The reference temperature tb is never rounded; ts, c1, c2 and e are rounded to 5 decimals.
     */
    private static TemperatureDependency round(TemperatureDependency func) {
        return switch (func) {
            case WlfTbTs(double tb, double ts) -> new WlfTbTs(tb, round5(ts));
            case WlfC1C2(double c1, double c2, double tb) -> new WlfC1C2(round5(c1), round5(c2), tb);
            case Arrhenius(double e, double tb) -> new Arrhenius(round5(e), tb);
            case Isotherm(OptionalDouble referenceTemperature) -> new Isotherm(referenceTemperature);
        };
    }

    /**
     * @param viskoAnsatz           Viscosity function approach
     * @param tempAnsatz            Temperature approach
     * @param measurementTripel     Tripels from measurements
     * @param referenceTemperature Reference Temperatur
     * @return initialValuesBounded/Min/Max
     */
    private static InitialParameters getInitialParameters(Viskositaetsansatz viskoAnsatz, Temperaturansatz tempAnsatz, DoubleTripelVector measurementTripel, double referenceTemperature) throws RegressionException {
        // Seeding reads only the triples at the reference temperature, in the order set by
        // sortByTemperatureAndX; the seed formulas rely on that order for their first and last
        // indices.
        int nP_Bez = measurementTripel.getNumberOfTripel(referenceTemperature);
        double[] x = measurementTripel.getXBezugTemp(referenceTemperature, nP_Bez);
        double[] y = measurementTripel.getYBezugTemp(referenceTemperature, nP_Bez);

        InitialParameters initialParameters = switch (viskoAnsatz) {
            case CARREAU -> getInitialCarreauParams(tempAnsatz, x, y);
            case YASUDA -> getInitialYasudaParams(tempAnsatz, x, y);
            case POTENZ -> getInitialPowerParams(tempAnsatz, x, y);
            case POLYNOM -> getInitialPolynomParams();
        };
        return initialParameters;
    }

    private static InitialParameters getInitialCarreauParams(Temperaturansatz tempAnsatz, double[] x, double[] y) throws RegressionException {
        final int nP = x.length;

        // Five points are required because c reaches back to index nP - 5; with fewer, a
        // RegressionException with a translated message is thrown.
        if (nP < 5) {
            throw new RegressionException(Translation.getDefault().getText("NotEnoughMeasurementPoints"));
        }

        // Intercept at x = 0 of the straight line through the first two points in the (x, y - x)
        // plane.
        double log10a = -(y[1] - x[1] - (y[0] - x[0])) / (x[1] - x[0]) * x[0]
                + (y[0] - x[0]);
        // c is 1 minus the slope of y between points nP-5 and nP-1. Example: y falling from 3 to 2
        // while x rises from 1 to 3 gives a slope of -0.5 and c = 1.5, which the constructor
        // clamps to the bound 1.0.
        double c = 1.0 - (y[nP - 5] - y[nP - 1]) / (x[nP - 5] - x[nP - 1]);
        // Intercept at x = 0 of the line through the last two points in (x, y - x), subtracted
        // from log10a and divided by c.
        double log10b = (log10a - (-(y[nP - 1] - x[nP - 1] - (y[nP - 2] - x[nP - 2])) / (x[nP - 1] - x[nP - 2])
                * x[nP - 1] + (y[nP - 1] - x[nP - 1])))
                / c;


        // The InitialParameters constructor clamps these start values into their bounds; for
        // example, a log10a of 12 starts at 10.
        InitialParameters viscParam = new InitialParameters(
                List.of(log10a, log10b, c),
                List.of(new DualBoundedParameter(-5, 10), new DualBoundedParameter(-5, 10), BOUND_LESS_1)
        );

        // Temperature parameters follow the viscosity ones, matching what the Carreau records
        // read: b[3] as ts, b[3] and b[4] as c1 and c2, or b[3] as e.
        var tempParam = (switch (tempAnsatz) {
            case TB_TS -> new InitialParameters(
                    List.of(100.),
                    List.of(BOUND_TEMPERATURE)
            );
            case C1_C2 -> new InitialParameters(
                    List.of(10., 100.),
                    List.of(UNBOUNDED, UNBOUNDED)
            );
            case ARRHENIUS -> new InitialParameters(
                    List.of(100_000.),
                    List.of(BOUND_POSITIVE)
            );
            case ISOTHERM -> new InitialParameters(
                    List.of(),
                    List.of()
            );
        });

        return viscParam.concat(tempParam);
    }

    private static InitialParameters getInitialYasudaParams(Temperaturansatz tempAnsatz, double[] x, double[] y) {
        final int nP = x.length;

        // Yasuda a is seeded as a linear value, not a log10 one. Unlike Carreau there is no
        // point-count check, so an empty x makes x[0] throw ArrayIndexOutOfBoundsException.
        double a = pow(10, y[0] - x[0]);
        double log10b = -(x[0] + x[nP - 1]) / 2.;
        double exp = 2.;
        double kappa = 1.;
        // Seeds eta-infinity as a share of a, so etaInf = b[4] * a starts at 1. For a below about
        // 1.0001 the share exceeds 0.9999 and is clamped; a = 0.5 gives 2, clamped to 0.9999.
        double etaInfPortion = 1. / a;

        // Order: 0 a, 1 log10b, 2 exponent, 3 kappa, 4 eta-infinity share, then the temperature
        // parameters; the Yasuda records read the vector in this order.
        InitialParameters viscParams = new InitialParameters(
                List.of(a, log10b, exp, kappa, etaInfPortion),
                List.of(BOUND_POSITIVE, new DualBoundedParameter(-5, 10), BOUND_POSITIVE,
                        new DualBoundedParameter(0.001, 1), new DualBoundedParameter(0.0001, 0.9999))
        );

        var tempParam = switch (tempAnsatz) {
            case TB_TS -> new InitialParameters(
                    List.of(100.),
                    List.of(BOUND_TEMPERATURE)
            );
            case C1_C2 -> new InitialParameters(
                    List.of(10., 100.),
                    List.of(UNBOUNDED, UNBOUNDED)
            );
            case ARRHENIUS -> new InitialParameters(
                    List.of(100_000.),
                    List.of(BOUND_POSITIVE)
            );
            case ISOTHERM -> new InitialParameters(
                    List.of(),
                    List.of()
            );
        };

        return viscParams.concat(tempParam);
    }

    private static InitialParameters getInitialPowerParams(Temperaturansatz tempAnsatz, double[] x, double[] y) {
        final int nP = x.length;

        // log10k comes from the first point, and n is minus the mean of the first and last x,
        // clamped into [0.001, 1]. Example: x from -1 to 2 gives n = -0.5, which is clamped to
        // 0.001.
        double log10k = y[0] - x[0];
        double n = -(x[0] + x[nP - 1]) / 2.;

        InitialParameters viscParams = new InitialParameters(
                List.of(log10k, n),
                List.of(BOUND_POSITIVE_LOG, new DualBoundedParameter(0.001, 1))
        );

        var tempParams = switch (tempAnsatz) {
            case TB_TS -> new InitialParameters(
                    List.of(100.),
                    List.of(BOUND_TEMPERATURE)
            );
            // Unlike Carreau and Yasuda, c1 starts at -10 here.
            case C1_C2 -> new InitialParameters(
                    List.of(-10., 100.),
                    List.of(UNBOUNDED, UNBOUNDED)
            );
            case ARRHENIUS -> new InitialParameters(
                    List.of(100_000.),
                    List.of(BOUND_POSITIVE)
            );
            case ISOTHERM -> new InitialParameters(
                    List.of(),
                    List.of()
            );
        };

        return viscParams.concat(tempParams);
    }

    /**
     * All six coefficients start at 1 and are unbounded, so seeding needs no data.
     */
    private static InitialParameters getInitialPolynomParams() {
        double a0 = 1;
        double a1 = 1;
        double a11 = 1;
        double a2 = 1;
        double a22 = 1;
        double a12 = 1;

        return new InitialParameters(
                List.of(a0, a1, a11, a2, a22, a12),
                List.of(UNBOUNDED, UNBOUNDED, UNBOUNDED, UNBOUNDED, UNBOUNDED, UNBOUNDED)
        );
    }

    /**
     * The InitialParameters constructor clamps start values to these limits: Min from below, Max
     * from above, Dual on both sides, Unbounded not at all. The BoundMapper then maps between them
     * and the optimizer's internal values.
     */
    private static final MinBoundedParameter BOUND_POSITIVE_LOG = new MinBoundedParameter(-5.0);
    private static final MaxBoundedParameter BOUND_LESS_1 = new MaxBoundedParameter(1.0);
    private static final MinBoundedParameter BOUND_TEMPERATURE = new MinBoundedParameter(-273.15001);
    private static final UnboundedParameter UNBOUNDED = new UnboundedParameter();
    private static final MinBoundedParameter BOUND_POSITIVE = new MinBoundedParameter(0.00001);

    /**
     * Rounds half up, toward positive infinity, at n decimals. Example: round5(0.123456) =
     * floor(12345.6 + 0.5) / 1e5 = 0.12346; round5(-0.123456) = floor(-12345.1) / 1e5 = -0.12346.
     */
    private static double round2(double a, int n) {
        return floor(a * pow(10, n) + 0.5) / pow(10, n);
    }

    private static double round5(double a) {
        return round2(a, 5);
    }

    private static double round6(double a) {
        return round2(a, 6);
    }

    /**
     * b is linear, a is 10 to the power log10b, c = 1 - exp * kappa, etaInf = share * a, and ts is
     * at index 5. Example: exp 2 and kappa 1 give c = -1.
     */
    private record YasudaTbTs() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {
            double a = b[0];
            double log10b = b[1];
            double exp = b[2];
            double kappa = b[3];
            double etaInf = b[4] * a;
            double ts = b[5];

            return new MaterialRheology.YasudaFunction(a, pow(10., log10b), 1. - exp * kappa, etaInf, kappa, new WlfTbTs(tb, ts));
        }
    }

    /**
     * Same conversion as the TB_TS variant with no temperature parameter; tb becomes the
     * isotherm's reference temperature.
     */
    private record YasudaIsotherm() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {
            double a = b[0];
            double log10b = b[1];
            double exp = b[2];
            double kappa = b[3];
            double etaInf = b[4] * a;

            return new MaterialRheology.YasudaFunction(a, pow(10., log10b), 1. - exp * kappa, etaInf, kappa, new Isotherm(OptionalDouble.of(tb)));
        }
    }

    /**
     * c1 and c2 sit at indices 5 and 6, after the five Yasuda parameters.
     */
    private record YasudaC1C2() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double a = b[0];
            double log10b = b[1];
            double exp = b[2];
            double kappa = b[3];
            double etaInf = b[4] * a;
            double c1 = b[5];
            double c2 = b[6];

            return new MaterialRheology.YasudaFunction(a, pow(10., log10b), 1. - exp * kappa, etaInf, kappa, new WlfC1C2(c1, c2, tb));

        }
    }

    /**
     * The Arrhenius parameter e is at index 5.
     */
    private record YasudaArrhenius() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double a = b[0];
            double log10b = b[1];
            double exp = b[2];
            double kappa = b[3];
            double etaInf = b[4] * a;
            double e = b[5];

            return new MaterialRheology.YasudaFunction(a, pow(10., log10b), 1. - exp * kappa, etaInf, kappa, new Arrhenius(e, tb));
        }
    }

    /**
     * k is 10 to the power b[0], n is taken as is, and ts is at index 2.
     */
    private record PotenzTbTs() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10k = b[0];
            double n = b[1];
            double ts = b[2];

            return new MaterialRheology.PowerFunction(pow(10., log10k), n, new WlfTbTs(tb, ts));

        }
    }

    /**
     * Only the two power-law parameters; tb becomes the isotherm's reference temperature.
     */
    private record PotenzIsotherm() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10k = b[0];
            double n = b[1];

            return new MaterialRheology.PowerFunction(pow(10., log10k), n, new Isotherm(OptionalDouble.of(tb)));
        }
    }

    /**
     * c1 and c2 are at indices 2 and 3.
     */
    private record PotenzC1C2() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10k = b[0];
            double n = b[1];
            double c1 = b[2];
            double c2 = b[3];

            return new MaterialRheology.PowerFunction(pow(10., log10k), n, new WlfC1C2(c1, c2, tb));
        }
    }

    /**
     * e is at index 2.
     */
    private record PotenzArrhenius() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10k = b[0];
            double n = b[1];
            double e = b[2];

            return new MaterialRheology.PowerFunction(pow(10., log10k), n, new Arrhenius(e, tb));

        }
    }

    /**
     * Coefficients are taken as fitted, in the order a0, a1, a11, a2, a22, a12, with tb attached
     * as the reference temperature.
     */
    private record Polynomansatz() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double a0 = b[0];
            double a1 = b[1];
            double a11 = b[2];
            double a2 = b[3];
            double a22 = b[4];
            double a12 = b[5];

            return new MaterialRheology.PolynomFunction(a0, a1, a11, a2, a22, a12, OptionalDouble.of(tb));
        }
    }

    /**
     * a and b are fitted as log10 values and raised to the power of ten; c is taken as is, and ts
     * is at index 3.
     */
    private record CarreauTbTs() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {
            double log10a = b[0];
            double log10b = b[1];
            double c = b[2];
            double ts = b[3];

            return new MaterialRheology.CarreauFunction(pow(10., log10a), pow(10., log10b), c, new WlfTbTs(tb, ts));
        }
    }

    /**
     * Same conversion without a temperature parameter.
     */
    private record CarreauIsotherm() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {
            double log10a = b[0];
            double log10b = b[1];
            double c = b[2];

            return new MaterialRheology.CarreauFunction(pow(10., log10a), pow(10., log10b), c, new Isotherm(OptionalDouble.of(tb)));
        }
    }

    /**
     * c1 and c2 are at indices 3 and 4.
     */
    private record CarreauC1C2() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10a = b[0];
            double log10b = b[1];
            double c = b[2];
            double c1 = b[3];
            double c2 = b[4];

            return new MaterialRheology.CarreauFunction(pow(10., log10a), pow(10., log10b), c, new WlfC1C2(c1, c2, tb));
        }
    }

    /**
     * e is at index 3.
     */
    private record CarreauArrhenius() implements RheologyRegressionFunction {
        public MaterialRheology toMaterialRheology(double tb, double[] b) {

            double log10a = b[0];
            double log10b = b[1];
            double c = b[2];
            double e = b[3];

            return new MaterialRheology.CarreauFunction(pow(10., log10a), pow(10., log10b), c, new Arrhenius(e, tb));
        }
    }

    /**
     * Pairs each bounded start value with the BoundMapper that converts it to and from the
     * optimizer's internal space; the index of each pair is the parameter index the records read.
     */
    private record InitialParameters(List<Double> initialBounded, List<BoundMapper> realMapper) {
        public InitialParameters(List<Double> initialBounded, List<BoundMapper> realMapper) {
            // Mismatched lengths would misalign values and mappers, so they are rejected with
            // IllegalArgumentException.
            if (initialBounded.size() != realMapper.size()) {
                throw new IllegalArgumentException("The lists must be equal in length");
            } else {
                this.initialBounded = IntStream.range(0, initialBounded.size())
                        .mapToObj(i -> {
                            // Derives each parameter's clamp range from its mapper; unbounded
                            // mappers fall through to infinite limits, leaving the value
                            // unchanged.
                            double min = switch (realMapper.get(i)) {
                                case MinBoundedParameter(double pMin) -> pMin;
                                case DualBoundedParameter(double x, double y) -> x;
                                default -> Double.NEGATIVE_INFINITY;
                            };

                            double max = switch (realMapper.get(i)) {
                                case MaxBoundedParameter(double pMax) -> pMax;
                                case DualBoundedParameter(double x, double y) -> y;
                                default -> Double.POSITIVE_INFINITY;
                            };

                            // Math.clamp throws IllegalArgumentException when min exceeds max, as
                            // for a Dual bound given in reverse order.
                            return Math.clamp(initialBounded.get(i), min, max);
                        })
                        .toList();
                this.realMapper = realMapper;
            }
        }

        /**
         * Viscosity parameters come first because callers concatenate the temperature part onto
         * them.
         */
        public InitialParameters concat(InitialParameters other) {
            return new InitialParameters(Utils.concatenate(this.initialBounded, other.initialBounded), Utils.concatenate(this.realMapper, other.realMapper));
        }

        /**
         * Converts the clamped bounded values into the internal start vector for the optimizer.
         */
        public double[] bInitial() {
            return IntStream.range(0, initialBounded.size())
                    .mapToDouble(i -> realMapper.get(i).fromBounded(initialBounded.get(i)))
                    .toArray();
        }

        /**
         * Iterates over bInternal's length, so the vector must not be longer than the mapper list.
         */
        public double[] toBounded(double[] bInternal) {
            return IntStream.range(0, bInternal.length)
                    .mapToDouble(i -> realMapper.get(i).toBounded(bInternal[i]))
                    .toArray();
        }
    }

    /**
     * Holds one point's model value together with its derivative with respect to each parameter.
     */
    private record ViscosityResults(double yMod, double[] dyDb) {
        public static ViscosityResults usingDifferenceQuotient(double[] b, double h, Function<double[], Double> fY) {
            var y = fY.apply(b);
            var dyDb = new double[b.length];

            for (int i = 0; i < b.length; i++) {
                var bPrime = Arrays.copyOf(b, b.length);
                // The step is multiplicative: with h = 1 + 1e-6, b[i] = 2 becomes 2.000002, so the
                // step scales with the parameter.
                bPrime[i] *= h;
                var yPrime = fY.apply(bPrime);
                // When b[i] is 0 the step is zero and the quotient is 0/0, giving NaN.
                dyDb[i] = (y - yPrime) / (b[i] - bPrime[i]);
            }
            return new ViscosityResults(y, dyDb);
        }
    }

    private sealed interface RheologyRegressionFunction {
        /**
         * Returns the objective the optimizer calls with internal parameter values. For each
         * measurement point it yields the model value and its numerical gradient.
         */
        default LevenbergMarquardtOptimization.MarquardtOptimizationFunction toMarquardtLevenbergFunction(double bezugsTemp, double[] x, double[] t, InitialParameters initialParameters) {
            return b -> {
                double[] ymod = new double[x.length];
                double[][] dyDb = new double[x.length][];

                for (int i = 0; i < x.length; i++) {
                    double gamma = x[i];
                    double T = t[i];

                    // Each point costs one model build plus one per parameter. Because toBounded
                    // runs inside fY, the derivatives are taken with respect to the internal
                    // values.
                    var res = ViscosityResults.usingDifferenceQuotient(b, 1 + 1e-6, bPrime -> {
                        var func = toMaterialRheology(bezugsTemp, initialParameters.toBounded(bPrime));
                        // gamma is in log10 form and converted back for the shear-stress call; the
                        // result is compared with the transformed y values.
                        return gamma + func.calcShearStressLog10(pow(10., gamma), T);
                    });

                    ymod[i] = res.yMod;
                    dyDb[i] = res.dyDb;
                }

                return new LevenbergMarquardtOptimization.MarquardtEvaluateResults(ymod, dyDb);
            };
        }

        MaterialRheology toMaterialRheology(double bezugsTemp, double[] b);

        /**
         * The switch is exhaustive over the sealed records, so a new record must be added here to
         * compile.
         */
        default Viskositaetsansatz getVisko_Ansatz() {
            return switch (this) {
                case CarreauTbTs _, CarreauC1C2 _, CarreauArrhenius _, CarreauIsotherm _ -> Viskositaetsansatz.CARREAU;
                case YasudaTbTs _, YasudaC1C2 _, YasudaArrhenius _, YasudaIsotherm _ -> Viskositaetsansatz.YASUDA;
                case PotenzTbTs _, PotenzC1C2 _, PotenzArrhenius _, PotenzIsotherm _ -> Viskositaetsansatz.POTENZ;
                case Polynomansatz _ -> Viskositaetsansatz.POLYNOM;
            };
        }

        /**
         * Polynomansatz reports ISOTHERM, which sends it to the generic seeding path and, through
         * the polynomial exclusion in regression, to a fit over all temperatures.
         */
        default Temperaturansatz getTemp_Ansatz() {
            return switch (this) {
                case CarreauIsotherm _, YasudaIsotherm _, PotenzIsotherm _, Polynomansatz _ ->
                        Temperaturansatz.ISOTHERM;
                case CarreauTbTs _, YasudaTbTs _, PotenzTbTs _ -> Temperaturansatz.TB_TS;
                case CarreauC1C2 _, YasudaC1C2 _, PotenzC1C2 _ -> Temperaturansatz.C1_C2;
                case CarreauArrhenius _, YasudaArrhenius _, PotenzArrhenius _ -> Temperaturansatz.ARRHENIUS;
            };
        }

        /**
         * Maps the approach pair to its record; for POLYNOM the temperature approach is ignored.
         */
        static RheologyRegressionFunction forFunctions(Viskositaetsansatz visco, Temperaturansatz temp) {
            return switch (visco) {
                case CARREAU -> switch (temp) {
                    case TB_TS -> new CarreauTbTs();
                    case C1_C2 -> new CarreauC1C2();
                    case ARRHENIUS -> new CarreauArrhenius();
                    case ISOTHERM -> new CarreauIsotherm();
                };
                case YASUDA -> switch (temp) {
                    case TB_TS -> new YasudaTbTs();
                    case C1_C2 -> new YasudaC1C2();
                    case ARRHENIUS -> new YasudaArrhenius();
                    case ISOTHERM -> new YasudaIsotherm();
                };
                case POTENZ -> switch (temp) {
                    case TB_TS -> new PotenzTbTs();
                    case C1_C2 -> new PotenzC1C2();
                    case ARRHENIUS -> new PotenzArrhenius();
                    case ISOTHERM -> new PotenzIsotherm();
                };
                case POLYNOM -> new Polynomansatz();
            };
        }
    }
}
