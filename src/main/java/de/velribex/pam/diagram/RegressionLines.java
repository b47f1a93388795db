package de.velribex.pam.diagram;

/**
 * Static blacklists that hold deleted regression lines and measurement points as values. The whole
 * program shares them, and newRegressionLines empties them.
 */
public class RegressionLines {

    /**
     * Capacities of the blacklists; a delete beyond them is dropped without error. Each array has
     * one extra slot because index 0 is never used.
     */
    private static final int MAX_NUMBER_OF_DELETED_REGRESSION_LINES = 10;
    private static final int MAX_NUMBER_OF_DELETED_MEASUREMENT_POINTS = 1000;

    /**
     * Diagram kinds remembered through setOldDiagram; NONE until one is set.
     */
    public enum OldDiagramType {
        NONE, RHEOLOGY, DENSITY, HEAT, SPECTHERM, ENTHALPIE
    }

    private static int curveIntervall = 0;
    private static int numberOfDeletedRegressionLines = 0;
    // Indizes beginnen bei 1
    private static double deletedRegressionLines[] = new double[MAX_NUMBER_OF_DELETED_REGRESSION_LINES + 1];

    private static int numberOfDeletedMeasurementPoints = 0;
    private static double deletedMeasurementPoints[] = new double[MAX_NUMBER_OF_DELETED_MEASUREMENT_POINTS + 1];

    private static OldDiagramType oldDiagram = OldDiagramType.NONE;

    public static boolean protectRegressionLines = false;

    // Markiert einen Messpunkt als gelöscht. Ist er bereits als gelöscht markiert, geschieht nichts.

    public static void deleteMeasurementPoint(double point) {
        // Slots 1 to the count are live. Matching uses exact double equality, so a value must be
        // passed exactly as it was stored.
        for (int l = 1; l <= numberOfDeletedMeasurementPoints; l++) {
            if (deletedMeasurementPoints[l] == point) {
                return;
            }
        }

        // When all 1000 slots are used, the point is not recorded and the caller is not told.
        if (numberOfDeletedMeasurementPoints < MAX_NUMBER_OF_DELETED_MEASUREMENT_POINTS) {
            numberOfDeletedMeasurementPoints++;
            deletedMeasurementPoints[numberOfDeletedMeasurementPoints] = point;
        }
    }

    // Macht einen als gelöscht makierten Messpunkt wieder sichtbar.

    public static void undeleteMeasurementPoint(double point) {
        for (int l = 1; l <= numberOfDeletedMeasurementPoints; l++) {
            if (deletedMeasurementPoints[l] == point) {
                deletedMeasurementPoints[l] = 0;
                // Moves the last live entry into the freed slot and shrinks the count, so entry
                // order is not kept.
                deletedMeasurementPoints[l] = deletedMeasurementPoints[numberOfDeletedMeasurementPoints];
                numberOfDeletedMeasurementPoints--;
            }
        }
    }

    // Prüft, ob ein Messpunkt als gelöscht markiert ist.

    public static boolean isMeasurementPointDeleted(double point) {
        for (int l = 1; l <= numberOfDeletedMeasurementPoints; l++) {
            if (deletedMeasurementPoints[l] == point) {
                return (true);
            }
        }
        return (false);
    }

    // Aufraeumen bei neuer Messkurve.

    public static void newRegressionLines() {
        // Resets only the counts. Old values past them are never read, because every loop stops at
        // the count.
        numberOfDeletedRegressionLines = 0;
        numberOfDeletedMeasurementPoints = 0;

    }

    // Markiert eine Iterationslinie als gelöscht. Ist sie bereits als gelöscht markiert, geschieht nichts.

    public static void deleteRegressionLine(double line) {
        for (int l = 1; l <= numberOfDeletedRegressionLines; l++) {
            if (deletedRegressionLines[l] == line) {
                return;
            }
        }
        // Once ten lines are recorded, further lines are ignored.
        if (numberOfDeletedRegressionLines < MAX_NUMBER_OF_DELETED_REGRESSION_LINES) {
            numberOfDeletedRegressionLines++;
            deletedRegressionLines[numberOfDeletedRegressionLines] = line;
        }
    }

    // Macht eine als gelöscht makierte Iterationslinie wieder sichtbar. Wird eine Iterationslinie ungelöscht, so wird
    // ein Eintrag im Schwarzlistenarray überfluessig. Die Reihenfolge im Array ist unwichtig.

    public static void undeleteRegressionLine(double line) {
        for (int l = 1; l <= numberOfDeletedRegressionLines; l++) {
            if (deletedRegressionLines[l] == line) {
                deletedRegressionLines[l] = 0;
                deletedRegressionLines[l] = deletedRegressionLines[numberOfDeletedRegressionLines];
                numberOfDeletedRegressionLines--;
            }
        }
    }

    // Prüft, ob eine Iterationslinie als geloescht markiert ist.

    public static boolean isRegressionLineDeleted(double line) {
        for (int l = 1; l <= numberOfDeletedRegressionLines; l++) {
            if (deletedRegressionLines[l] == line) {
                return (true);
            }
        }
        return (false);
    }

    // Setzt das Kurvenintervall.

    public static void setCurveIntervall(int intervall) {
        curveIntervall = intervall;
    }

    // Liefert das Kurvenintervall.

    public static int getCurveIntervall() {
        return (curveIntervall);
    }

    // Merkt sich den Typ des alten Diagramms.

    public static void setOldDiagram(OldDiagramType value) {
        oldDiagram = value;
    }

    public static OldDiagramType getOldDiagram() {
        return (oldDiagram);
    }

}
