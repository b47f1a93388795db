/*
 * Holds measurement triples as three parallel lists (temperature t, value x, value y) that stay
 * the same length and index-aligned, so any method that filters, reorders or transforms them must
 * change all three together. A vector is built from result triples by fromDensityOrVolumeTripels,
 * which can skip points flagged as deleted in the regression diagram. It can then be narrowed to
 * an x interval, sorted, split per temperature or log-transformed, and read back as primitive
 * arrays. Every temperature match uses exact double equality.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Translation;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.gui.IntervalSelectionDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.ResultTripel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

class DoubleTripelVector {

    /**
     * Entry i of t, x and y together forms one triple.
     */
    private ArrayList<Double> t;// variable means temperatur
    private ArrayList<Double> x;// variable means xValues
    private ArrayList<Double> y;// variable means yValues

    /**
     * Create empty DoubleTripelVector
     */
    public DoubleTripelVector() {
        t = new ArrayList<>();
        x = new ArrayList<>();
        y = new ArrayList<>();
    }

    /**
     * Create DoubleTripelVector from Input-Tripel
     */
    public static DoubleTripelVector fromDensityOrVolumeTripels(ResultTripel[] tripel, boolean useRegressionLines) {
        DoubleTripelVector measurmentTripel = new DoubleTripelVector();
        // input2 becomes the temperature, input1 the x value and output the y value; the deletion
        // checks run only when useRegressionLines is true, and a deleted regression line drops
        // every point at that temperature.
        for (ResultTripel element : tripel)
            if (!useRegressionLines || (!RegressionLines.isRegressionLineDeleted(element.input2)
                    && !RegressionLines.isMeasurementPointDeleted(element.input1))) {
                measurmentTripel.addTripel(element.input2, element.input1, element.output);
            }
        return measurmentTripel;
    }

    public void addTripel(double tValue, double xValue, double yValue) {
        t.add(tValue);
        x.add(xValue);
        y.add(yValue);
    }

    public double getTValue(int i) {
        return t.get(i);
    }

    public double getXValue(int i) {
        return x.get(i);
    }

    public double getYValue(int i) {
        return y.get(i);
    }

    public double[] getTArray() {
        return t.stream().mapToDouble(x -> x).toArray();
    }

    public double[] getXArray() {
        return x.stream().mapToDouble(x -> x).toArray();

    }

    public double[] getYArray() {
        return y.stream().mapToDouble(x -> x).toArray();
    }

    public record IntervalSelection(double[] minmax, boolean canceled) {}
    /**
     * Abfrage der dynamischen Parameter und umsetzten in Vektor
     */
    public IntervalSelection intervalSelection(boolean unitTest, double attrMin, double attrMax) throws RegressionException {
        Optional<Double> defaultMin, defaultMax;
        // The default bounds are the smallest and largest x; an empty vector gives empty Optionals
        // and so the error below.
        defaultMin = x.stream().min(Comparator.naturalOrder());
        defaultMax = x.stream().max(Comparator.naturalOrder());

        if (defaultMin.isEmpty() || defaultMax.isEmpty()) 
            throw new RegressionException(Translation.getDefault().getText("TermDynIntervalError"));
        // NaN means no stored bound, so the data range is suggested instead; e.g. attrMin NaN with
        // x = {2, 5, 9} suggests 2.
        var minSugg = Double.isNaN(attrMin) ? defaultMin.get() : attrMin;
        var maxSugg = Double.isNaN(attrMax) ? defaultMax.get() : attrMax;

        double min, max; boolean canceled;
        // Unit tests skip the modal dialog and take the suggested bounds unchanged.
        if (unitTest) {
            min = minSugg;
            max = maxSugg;
            canceled = false;
        } else {
            IntervalSelectionDialog intervalDialog = new IntervalSelectionDialog(PAMFrame.pamFrame, minSugg, maxSugg);
            intervalDialog.setVisible(true);
            min = intervalDialog.getMin();
            max = intervalDialog.getMax();
            // The dialog's close flag is returned as canceled, but the bounds read from the dialog
            // are still applied below.
            canceled = intervalDialog.isClose();
        }
        // Filtering happens before the size checks, so the vector is already narrowed when one of
        // these exceptions is thrown; fewer than two remaining points is an error.
        setVectorInterval(min, max);
        if (x.size() == 0) {
            throw new RegressionException(Translation.getDefault().getText("TermDynIntervalError"));
        } else if (x.size() == 1) {
            throw new RegressionException(Translation.getDefault().getText("TermDynIntervalMeasurement"));
        }
        return new IntervalSelection(new double[]{min, max}, canceled);
    }

    /**
     * Restrict measurement to one interval
     * minValue: Set the minimal border of the interval
     * maxValue: Set the maximal border of the interval
     */
    public void setVectorInterval(double minValue, double maxValue) {
        ArrayList<Double> tempVectorT = new ArrayList<>();
        ArrayList<Double> tempVectorX = new ArrayList<>();
        ArrayList<Double> tempVectorY = new ArrayList<>();

        // Both bounds are inclusive: min 2, max 5 and x = {1, 2, 5, 6} keep the points at 2 and 5.
        // Copying into new lists keeps t, x and y aligned.
        for (int i = 0; i < x.size(); i++) {
            if (minValue <= x.get(i) && x.get(i) <= maxValue) {
                tempVectorT.add(t.get(i));
                tempVectorX.add(x.get(i));
                tempVectorY.add(y.get(i));
            }
        }
        t = tempVectorT;
        x = tempVectorX;
        y = tempVectorY;
    }

    /**
     * Same count as length(); both report the number of triples.
     */
    public int getLength() {
        return x.size();
    }

    public double[] getDiffrentTempretures() {
        // Returns null rather than an empty array when there are no triples.
        if (t.size() == 0) return null;

        // Set.copyOf drops duplicate temperatures and the stream sorts them ascending, e.g. t =
        // {40, 20, 40} gives {20, 40}.
        Set<Double> temperatures = Set.copyOf(t);
        return temperatures.stream().mapToDouble(x -> x).sorted().toArray();
    }

    public double[] getXArrayLog10() {
        // The stored x list is not changed; x of zero gives -Infinity and negative x gives NaN.
        return x.stream().mapToDouble(Math::log10).toArray();
    }

    /**
     * Replaces x with log10(x) and y with log10(x) + log10(y), the log of x*y; e.g. x = 10, y =
     * 100 becomes x = 1, y = 3. t is left as is, and a second call transforms again.
     */
    public void setToLog10AndMixXIntoY() {
        ArrayList<Double> tempX = new ArrayList<>();
        ArrayList<Double> tempY = new ArrayList<>();
        for (int i = 0; i < x.size(); i++) tempX.add(Math.log10(x.get(i)));
        for (int i = 0; i < x.size(); i++) tempY.add(Math.log10(x.get(i)) + Math.log10(y.get(i)));
        x = tempX;
        y = tempY;
    }

    /**
     * Copies, in list order, the x values whose temperature equals bezTemp exactly into an array
     * of length nP, sized by the caller, typically from getNumberOfTripel(bezTemp); if fewer than
     * nP match, the trailing slots stay 0.
     */
    public double[] getXBezugTemp(double bezTemp, int nP) throws RegressionException {
        int j = 0;
        double[] array = new double[nP];

        for (int i = 0; i < x.size(); i++) {
            if (bezTemp == t.get(i)) {
                array[j] = x.get(i);
                j++;
            }
        }
        if (j == 0)
            throw new RegressionException(Translation.getDefault().getText("RefTemperatureError"));

        return array;
    }

    /**
     * Works like getXBezugTemp but collects y values.
     */
    public double[] getYBezugTemp(double bezTemp, int nP) throws RegressionException {
        int j = 0;
        double[] array = new double[nP];
        for (int i = 0; i < y.size(); i++) {
            if (bezTemp == t.get(i)) {
                array[j] = y.get(i);
                j++;
            }
        }
        if (j == 0)
            throw new RegressionException(Translation.getDefault().getText("RefTemperatureError"));

        return array;
    }

    /**
     * The Double element is unboxed for the comparison, so this counts exact numeric matches.
     */
    public int getNumberOfTripel(double bezTemp) {
        int nr = 0;
        for (Double element : t) {
            if (element == bezTemp)
                nr++;
        }
        return nr;
    }

    /**
     * Bubble sort that repeats passes until one makes no swap, ordering by temperature ascending
     * and then by x within equal temperatures; each swap moves t, x and y together so triples stay
     * intact.
     */
    public void sortByTemperatureAndX() {
        boolean sorted = false;
        while (sorted == false) {
            sorted = true;
            for (int i = 0; i < t.size() - 1; i++) {
                // if temperatur1 > temperatur 2 change order
                if (t.get(i) > t.get(i + 1)) {
                    double tempT, tempX, tempY;
                    tempT = t.get(i);
                    t.set(i, t.get(i + 1));
                    t.set(i + 1, tempT);
                    tempX = x.get(i);
                    x.set(i, x.get(i + 1));
                    x.set(i + 1, tempX);
                    tempY = y.get(i);
                    y.set(i, y.get(i + 1));
                    y.set(i + 1, tempY);
                    sorted = false;
                    // Same temperatur but one has higher x value
                } else if (t.get(i).doubleValue() == t.get(i + 1).doubleValue()) {
                    if (x.get(i) > x.get(i + 1)) {
                        double tempT, tempX, tempY;
                        tempT = t.get(i);
                        t.set(i, t.get(i + 1));
                        t.set(i + 1, tempT);
                        tempX = x.get(i);
                        x.set(i, x.get(i + 1));
                        x.set(i + 1, tempX);
                        tempY = y.get(i);
                        y.set(i, y.get(i + 1));
                        y.set(i + 1, tempY);
                        sorted = false;
                    }
                }
            }
        }
    }

    /**
     * Returns one vector per distinct temperature in ascending temperature order, each keeping the
     * original relative order of its triples.
     */
    public DoubleTripelVector[] splitToTemp() {
        double temps[] = getDiffrentTempretures();
        DoubleTripelVector splitTripel[] = new DoubleTripelVector[temps.length];
        for (int i = 0; i < splitTripel.length; i++)
            splitTripel[i] = new DoubleTripelVector();

        for (int i = 0; i < t.size(); i++) {
            double temperature = t.get(i);

            int index = -1;
            for (int j = 0; j < temps.length; j++) {
                // A match always exists because temps was built from this same t list.
                if (temps[j] == temperature) {
                    index = j;
                    break;
                }
            }

            splitTripel[index].addTripel(t.get(i), x.get(i), y.get(i));
        }
        return splitTripel;
    }

    public int length() {
        return x.size();
    }

}
