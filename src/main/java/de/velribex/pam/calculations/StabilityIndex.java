/*
 * Computes a goodness-of-fit score between measured points and regression functions: 1 minus the
 * ratio of squared residuals to total squared deviation, taken over log10 values. The point
 * sequences and their regression functions come either from a material's measurement, grouped by
 * the first input value, or directly as lists; the static calculate wraps the list path for a
 * measurement and a MaterialRheology. A sequence whose legend contains "bar" counts only when it
 * matches the reference-pressure label. The last result is kept in static fields shared by every
 * instance and reused for an equal function list.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.Point;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.diagram.types.DiagramUtil;
import de.velribex.pam.gui.Formatting;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StabilityIndex {

    private static final Logger LOGGER = Utils.getLogger(StabilityIndex.class);

    private Material material;

    /**
     * Legend text of the reference-pressure sequence, built as a number plus " bar"; while it
     * stays empty, calculate uses only sequences whose labels lack "bar".
     */
    private String bezugsdruck = "";

    /**
     * Kept index-aligned with regressionFunctions: the material constructor adds one function for
     * each new sequence, and calculate looks up the function at the same index.
     */
    private final List<PointSequence> pointSequences;
    private final List<RegressionFunction> regressionFunctions;

    /**
     * Shared by every instance: calculate stores its function list here and the matching result in
     * oldIndex, and a later call returns oldIndex without computing when its list is non-empty and
     * equal element by element.
     */
    private static List<RegressionFunction> regressionFunctionsOld = new ArrayList<>();
    private static double oldIndex;

    /**
     * Starts true so that any early return from the material constructor makes calculate return 0;
     * only a completed grouping loop or the list constructors clear it.
     */
    private boolean initialisationFailed = true;

    public StabilityIndex(Material mat) {
        pointSequences = new ArrayList<>();
        regressionFunctions = new ArrayList<>();
        this.material = mat;
        if (material == null) {
            return;
        }

        if (material.measurementRefs == null) {
            return;
        }
        Measurement measurement = null;
        // When several measurements have type 101, the last one in the list wins, since the loop
        // keeps overwriting.
        for (Measurement measurementRef : material.measurementRefs) {
            if (measurementRef.type == 101) {
                measurement = measurementRef;
            }
        }
        if (measurement == null) {
            return;
        }
        // Replaced on the first triple because lastVal is still null, so this instance never
        // receives points; it only keeps points non-null.
        PointSequence points = new PointSequence();

        Double lastVal = null;
        for (ResultTripel resTripelRef : measurement.resTripelRefs) {

            double xVal = resTripelRef.input2;
            double yVal = resTripelRef.output;
            Double val = resTripelRef.input1;

            // A new sequence starts whenever input1 differs from the previous triple, so the
            // triples must be ordered by it: input1 values 180, 180, 200, 180 give three
            // sequences, the last with one point.
            if (lastVal == null || lastVal.doubleValue() != val.doubleValue()) {
                points = new PointSequence();
                points.setTemperature(val);
                points.setLegendLabel(Formatting.formatDouble(val) + " " + measurement.inputUnit1);
                RegressionFunction regressionFunction;
                try {
                    regressionFunction = RheologyRegression.getRegressionFunction(material, val);
                } catch (PAMException e) {
                    LOGGER.log(Level.WARNING, "Encountered Exception", e);
                    // Returns with initialisationFailed still true, so calculate ignores the
                    // sequences built so far.
                    return;
                }
                pointSequences.add(points);
                regressionFunctions.add(regressionFunction);
            }
            points.addPoint(new Point(xVal, yVal));
            lastVal = val;
        }
        this.initialisationFailed = false;
        // A missing reference-pressure attribute only leaves bezugsdruck empty; the instance stays
        // usable.
        try {
            bezugsdruck = Formatting.formatDouble(mat.getDoubleNonNull(Attrs.BEZUGSDRUCK)) + " bar";
        } catch (PAMException e) {
        }
    }

    public StabilityIndex(List<PointSequence> pointSequences, List<RegressionFunction> regressionFunctions) {
        this.pointSequences = pointSequences;
        this.regressionFunctions = regressionFunctions;
        initialisationFailed = false;
    }

    public StabilityIndex(List<PointSequence> pointSequences, List<RegressionFunction> regressionFunctions, double bezugsdruck) {
        this(pointSequences, regressionFunctions);
        // Uses Java's default double text, so 200 becomes "200.0 bar"; a sequence counts only if
        // its legend has exactly that text.
        this.bezugsdruck = bezugsdruck + " bar";
    }

    public double calculate() {

        if (initialisationFailed) {
            return 0;
        }

        // reuse the last result when the same regression functions were evaluated before
        if (!regressionFunctionsOld.isEmpty() && Objects.equals(regressionFunctions, regressionFunctionsOld)) {
            return oldIndex;
        }

        // This first pass only sizes the arrays; it uses the same label filter as the second pass,
        // so NP never exceeds the total even after deleted points are skipped.
        int totalNumberOfPoints = 0;
        for (PointSequence points : pointSequences) {
            if (points.getLegendLabel().equals(bezugsdruck)
                || !(points.getLegendLabel().contains("bar"))) {
                totalNumberOfPoints += points.getNumberOfPoints();
            }
        }
        if (totalNumberOfPoints == 0) {
            return 0;
        }

        try {
            Point point;

            int NP = 0;
            RegressionFunction regressionFunction;

            double y[] = new double[totalNumberOfPoints];
            double Ymod[] = new double[totalNumberOfPoints];

            for (int i = 0; i < pointSequences.size(); ++i) {
                PointSequence points = pointSequences.get(i);
                if (!((points.getLegendLabel().equals(bezugsdruck) ||
                        !(points.getLegendLabel().contains("bar"))))) {
                    continue;
                }

                // A sequence that passed the filter with "bar" in its label is the
                // reference-pressure one, and it takes the last function in the list instead of
                // the one at its own index.
                if (!points.getLegendLabel().contains("bar")) {
                    regressionFunction = regressionFunctions.get(i);
                } else {
                    regressionFunction = regressionFunctions.get(regressionFunctions.size() - 1);
                }

                double numberOfPoints = points.getNumberOfPoints();
                double temperature = points.getTemperature();
                // A count of 0 skips the whole sequence, both for a deleted regression line at
                // this temperature and for a missing function.
                if (RegressionLines.isRegressionLineDeleted(temperature)) {
                    numberOfPoints = 0;
                }

                if (regressionFunction == null) {
                    numberOfPoints = 0;
                }

                for (int j = 0; j < numberOfPoints; ++j) {
                    point = points.getPoint(j);
                    double x = point.getX();
                    if (!(RegressionLines.isMeasurementPointDeleted(x))) {
                        double yNP = point.getY();
                        final double YmodNP = regressionFunction.yValue(x);
                        // Measured and model values both go to log10 space, so each residual is
                        // the log of their ratio.
                        y[NP] = Math.log10(yNP);
                        Ymod[NP] = Math.log10(YmodNP);
                        ++NP;
                    }
                }
            }
            if (NP == 0) {
                return 0.0;
            }

            final double ymittel;
            double Summe_y = 0;
            for (int i = 0; i < NP; ++i) {
                Summe_y = Summe_y + y[i];
            }
            // Example: y = 1, 2, 3 and Ymod = 1.1, 2, 2.9 give a mean of 2, squared residuals of
            // 0.02 and a total deviation of 2, so the result is 1 - 0.01 = 0.99. When all y are
            // equal, the total is 0, the ratio becomes infinite or NaN, and the clamp or the
            // rounding below turns the result into 0.
            ymittel = Summe_y / (double) NP;

            double SummeFehlerQuadrate = 0;
            double Bestimmtheit1 = 0;
            for (int i = 0; i < NP; ++i) {
                SummeFehlerQuadrate = SummeFehlerQuadrate + Math.pow(Ymod[i] - y[i], 2);
                Bestimmtheit1 = Bestimmtheit1 + Math.pow(y[i] - ymittel, 2);
            }
            double Bestimmtheit = 1 - (SummeFehlerQuadrate / Bestimmtheit1);
            if (Bestimmtheit < 0) {
                Bestimmtheit = 0;
            }
            // Rounds to seven decimal places: 0.123456789 scales to 1234567.89, rounds to 1234568
            // and returns 0.1234568.
            Bestimmtheit = Math.round(Bestimmtheit * 10000000) / 10000000d;

            // Stores the result and the function list in the shared static fields; the assignment
            // through this still writes the static field.
            oldIndex = Bestimmtheit;
            this.regressionFunctionsOld = this.regressionFunctions;
            return Bestimmtheit;
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            this.oldIndex = 0;
            return 0;
        }
    }

    /**
     * Builds one regression function per prepared sequence from the rheology at that sequence's
     * temperature, so both lists line up by index, then runs the instance calculation with the
     * same label filter.
     */
    public static double calculate(Measurement measurement, MaterialRheology materialRheology) {
        List<PointSequence> pointSequences = DiagramUtil.preparePointSequences(measurement, Translation.getDefault());
        List<RegressionFunction> regressionFuncs = pointSequences.stream()
            .map(ps -> materialRheology.atTemperature(ps.getTemperature()))
            .map(RegressionFunction::from)
            .toList();
        StabilityIndex stability = new StabilityIndex(pointSequences, regressionFuncs);
        return stability.calculate();
    }

}
