package de.velribex.pam.calculations;

import de.velribex.pam.Utils;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.gui.PressureControlledDensityOutput;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.ResultTripel;

import java.util.Arrays;
import java.util.logging.Logger;

public class PressureControlledDensityRegression {
    private static final Logger LOGGER = Utils.getLogger(PressureControlledDensityRegression.class);

    public static boolean startRegression(Material material, Measurement measurement) {
        // T, P, rho in arrays
        double T[][];
        double P[][];
        double rhoGemessen[][];
        double[][] data = getData(measurement);
        T = new double[][] { data[0] };
        P = new double[][] { data[1] };
        rhoGemessen = new double[][] { data[2] };
        // Zwei Temperaturen aus den Input Arrays
        double temp1 = T[0][0];
        // The second temperature is read at index length/3+1 of the temperature-sorted data, or at
        // the next point with a different temperature, so at least two points are needed.
        double temp2 = T[0][T[0].length / 3 + 1];
        for (int n = T[0].length / 3 + 1; n < T[0].length && temp2 == temp1; n++) {
            temp2 = T[0][n];
        }

        //Input
        double[][] gradientNullpoints = getGradientNullpoints(T[0], P[0], rhoGemessen[0], temp1, temp2);

        double[] gradient = gradientNullpoints[0];
        double[] nullPoint = gradientNullpoints[1];

        // Regression der Geraden 1. Ordnung für die Steigung und den Nullpunkt
        double[] start = { 0, 0 };
        // Two passes: a coarse fit from (0,0) with tolerance 0.01, then a refinement from that
        // result with 1e-7.
        double[] startValue = regressionGrad(start, P[0], gradient, 0.01, 0.1);
        double[] resultGrad = regressionGrad(startValue, P[0], gradient, 0.0000001, 0.1);
        startValue = regressionNull(start, P[0], nullPoint, 0.01, 0.1);
        double[] resultNull = regressionNull(startValue, P[0], nullPoint, 0.0000001, 0.1);

        // Mittlerer Druck
        double pMittel = 0.001;
        // Mittlere Temperatur
        double tMittel = 0;
        for (int n = 0; n < T[0].length && n < P[0].length; n++) {
            tMittel += T[0][n];
        }
        tMittel = tMittel / T[0].length;

        // Dichte bei mittlerem Druck und Temperatur
        double pMittelTMittel = 1;
        for (int n = 0; n < P[0].length && n < T[0].length && n < rhoGemessen[0].length; n++) {
            // Takes the density of the last point at the mean temperature and pressure 100. If no
            // point matches, the value stays 1.
            if (Math.abs(T[0][n] - tMittel) < 0.000001 && Math.abs(P[0][n] - 100) < 0.000001) {
                pMittelTMittel = rhoGemessen[0][n];
            }
        }

        // Berechnung von rhoReinPhase
        double k1 = (resultGrad[0] * pMittel + resultGrad[1]) * tMittel;
        double k2 = (resultNull[0] * pMittel + resultNull[1]);
        double k3 = (k1 + k2) / pMittelTMittel;
        double rhoReinPhase = 1 / k3;

        // Only values in (0,1) are stored, rounded to 6 decimals (0.12345678 becomes 0.123457).
        // Otherwise the material is left unchanged.
        if (0 < rhoReinPhase && rhoReinPhase < 1) {
            rhoReinPhase = (Math.round(rhoReinPhase * 1000000)) / 1000000d;
            material.setDouble(Attrs.KAPPA, rhoReinPhase);
            return true;
        }
        else {
            return false;
        }
    }

    /*
    Aufgabe: Findet in den Measurements die doppelten Temperaturen
    Eingabe:
       Temp1 - Die erste Temperatur
       Temp2 - Die zweite Temperatur(alternativ die Temperatur mit sich am öftesten wiederholender Temperatur)
       gradientNullpoints[] - Die Gesamtheit aller Druecke, Temperaturen, Rhos
    Ausgabe:
       Double[] - double Arrays mit allen Nullpunkte und den Gradienten
    Hilfsvariablen:
       count - Besagt wie oft die Temperatur wiederholt wird
    */
    private static double[][] getGradientNullpoints(double[] x, double[] y, double[] z, double temp1, double temp2) {

        // Ermittle die Indizes der Temperaturen
        int i = 0;
        int i2 = 0;
        boolean geht = false;
        // Each index stops advancing once it reaches its temperature. Both temperatures must occur
        // in x.
        while (i < x.length && i2 < x.length && !geht) {

            if (x[i] != temp1)
                i++;
            if (x[i2] != temp2)
                i2++;

            if (x[i] == temp1 && x[i2] == temp2)
                geht = true;

        }

        if (!geht)
            LOGGER.warning("Temperatur nicht gefunden");

        // Zähle, wie oft sich beide Temperaturen wiederholen
        int count = 0;
        // Counts the rows where both temperature runs still hold. This relies on the two runs
        // listing pressures in the same order.
        while (count + i < x.length && count + i2 < x.length && temp1 == x[count + i] && temp2 == x[count + i2]) {

            count++;

        }

        // Erzeuge auf Basis von count ein double-Array und fülle es
        double[][] gradientNullpoints = new double[2][count];

        // Für den Fall das Drücke beider Temperaturen nicht gleich sind
        for (int n = 0; n < gradientNullpoints[0].length; n++) {
            // Both branches compute the same values; a pressure mismatch is only logged. Example:
            // T 20 and 40, rho 1.0 and 0.98 give slope -0.001 and intercept 1.02. Equal
            // temperatures divide by zero.
            if (y[i + n] == y[i2 + n]) {

                // Füllt Steigung
                gradientNullpoints[0][n] = (z[i2 + n] - z[i + n]) / (temp2 - temp1);

                // Füllt Nullpunkt(=beta)
                gradientNullpoints[1][n] = z[i + n] - gradientNullpoints[0][n] * temp1;
            }
            else {
                gradientNullpoints[0][n] = (z[i2 + n] - z[i + n]) / (temp2 - temp1);

                // Füllt Nullpunkt(=beta)
                gradientNullpoints[1][n] = z[i + n] - gradientNullpoints[0][n] * temp1;
                LOGGER.warning("Drueke passen nicht");
            }
        }

        // Schicke die Gradient-Nullpoint Daten zurück
        return gradientNullpoints;
    }

    public static void showResult(double result){
        var OutputDialog = new PressureControlledDensityOutput(result);
        OutputDialog.setVisible(true);
    }

    /**
     * Reads temperature, pressure and density (1 / output) of the measurement, sorted by temperature
     */
    private static double[][] getData(Measurement measurement) {
        ResultTripel[] tripel = measurement.resTripelRefs;

        // take care of available data
        int size = tripel.length;
        int size2 = 0;
        for (int i = 0; i< size;i++){
            // Both passes apply the same deletion test, so size2 matches the number of filled
            // columns.
            if (RegressionLines.isRegressionLineDeleted(tripel[i].input1) || RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) continue;
            size2++;
        }
        double[][] data = new double[3][size2];

        // fill array, skipping deleted points
        int j = 0;
        for (int i = 0; i< size;i++){
            if (RegressionLines.isRegressionLineDeleted(tripel[i].input1) || RegressionLines.isMeasurementPointDeleted(tripel[i].input2)) continue;
            data[0][j] = tripel[i].input1;
            data[1][j] = tripel[i].input2;
            // An output of 0 gives an infinite density.
            data[2][j] = 1/tripel[i].output;
            j++;
        }
        data = sortDataArrayAsc(data);
        return data;    }


    /**
     * Sorts the columns of the data array ascending by the first row
     */
    private static double[][] sortDataArrayAsc(double[][] data) {

        // Whole columns are swapped so T, P and rho stay together. Columns with equal temperatures
        // are not kept in input order.
        double[] dummyTmp = data[0].clone();
        Arrays.sort(dummyTmp);
        for (int m = 0; m<dummyTmp.length;m++){
            if (dummyTmp[m] != data[0][m]){
                int oldIndex = 0;
                for (int k = m; k<dummyTmp.length;k++) {
                    if (data[0][k] == dummyTmp[m]) oldIndex = k;
                }
                double tmpX = data[0][m];
                double tmpY = data[1][m];
                double tmpZ = data[2][m];
                data[0][m]= data[0][oldIndex];
                data[1][m]= data[1][oldIndex];
                data[2][m]= data[2][oldIndex];
                data[0][oldIndex] = tmpX;
                data[1][oldIndex] = tmpY;
                data[2][oldIndex] = tmpZ;
            }
        }
        return data;
    }

    /*
     * return regression line for data point pairs
     * speciefied by startvalue regression line specefied
     * minradius: final maximum difference to optimum
     * radius: starting maximum difference (for all individual values to optimum)
     */
    private static double[] regressionGrad(double[] startValue, double[] xValue, double[] yValue, double minRadius,
            double radius) {
        double[] min = startValue;
        int points = 4;

        double[] minGitter = minGitterGrad(min, radius, points, xValue, yValue);

        // The loop ends only after radius <= 0.01·minRadius. Example: 0.1 with minRadius 0.01
        // stops after 10 halvings. The intercept tolerance is scaled like the grid (×1000 here,
        // ×10000 in regressionNull).
        while (Math.abs(min[0] - minGitter[0]) > minRadius
                || (Math.abs(min[1] - minGitter[1]) > minRadius * 1000) || radius  > 0.01 * minRadius) {
            min = minGitter;
            minGitter = minGitterGrad(min, radius, points, xValue, yValue);
            if (min[0] - minGitter[0] < radius
                    && Math.abs(min[1] - minGitter[1]) < radius * 1000 ) {
                radius = radius / 2;
            }
        }

        return minGitter;
    }

    // see above
    private static double[] regressionNull(double[] startValue, double[] xValue, double[] yValue, double minRadius,
            double radius) {
        double[] min = startValue;
        int points = 4;

        double[] minGitter = minGitterNull(min, radius, points, xValue, yValue);

        while (Math.abs(min[0] - minGitter[0]) > minRadius
                || (Math.abs(min[1] - minGitter[1]) > minRadius * 10000) || radius  > 0.01 * minRadius) {
            min = minGitter;
            minGitter = minGitterNull(min, radius, points, xValue, yValue);
            if (min[0] - minGitter[0] < radius
                    && Math.abs(min[1] - minGitter[1]) < radius * 10000) {
                radius = radius / 2;
            }
        }

        return minGitter;
    }

    // Hilfsmethode
    private static double[] minGitterNull(double[] startValue, double radius, double points, double[] xValue,
            double[] yValue) {

        double[] min = startValue;
        double squaremin = squareError(min, xValue, yValue);

        for (int m = 0; m < points; m++) {

            for (int b = 0; b < points; b++) {

                // With 4 points, offsets are -r, -r/2, 0 and r/2; +r is never tried. The intercept
                // offsets are scaled by 10000 (by 1000 in minGitterGrad). The start point is kept
                // unless a candidate is strictly better.
                double[] value = { startValue[0] - radius + radius / (points / 2) * m,
                        startValue[1] - radius * 10000 + (radius * 10000 / (points / 2)) * b };

                double squareError = squareError(value, xValue, yValue);

                if (squareError < squaremin) {
                    min = value;
                    squaremin = squareError;
                }
            }
        }

        return min;
    }

    // Hilfsmethode
    private static double[] minGitterGrad(double[] startValue, double radius, double points, double[] xValue,
            double[] yValue) {

        double[] min = startValue;
        double squaremin = squareError(min, xValue, yValue);

        for (int m = 0; m < points; m++) {

            for (int b = 0; b < points; b++) {

                double[] value = { startValue[0] - radius + radius / (points / 2) * m,
                        startValue[1] - radius * 1000 + (radius * 1000 / (points / 2)) * b };

                double squareError = squareError(value, xValue, yValue);

                if (squareError < squaremin) {
                    min = value;
                    squaremin = squareError;
                }
            }
        }

        return min;
    }

    // square error for regression line (value) to data points (p, yValue)
    private static double squareError(double[] value, double[] p, double[] yValue) {

        double sum = 0;
        // Only pairs present in both arrays are summed.
        for (int i = 0; i < p.length && i < yValue.length; i++) {
            sum = sum + Math.pow((yValue[i] - function(value, p[i])), 2);
        }
        return sum;

    }

    // value[0] steigung, value[1] y-Achsenabschnitt
    private static double function(double[] value, double p) {
        return value[0] * p + value[1];
    }



}
