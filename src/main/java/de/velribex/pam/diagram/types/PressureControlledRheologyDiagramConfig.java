/*
 * Builds and shows a log-log viscosity diagram of one material at two pressures. showDiagram
 * checks beta, gets the dataset from getsedlackRegressionData, puts it on the shared surface and
 * then opens a SedlackOutput dialog showing beta. Any PAMException from building the data is
 * logged, and nothing is shown.
 */
package de.velribex.pam.diagram.types;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.Point;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.gui.Formatting;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.gui.SedlackOutput;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;

import java.awt.Frame;
import java.util.logging.Level;

public class PressureControlledRheologyDiagramConfig {
    public static void showDiagram(Material material, Translation translation, DiagramSurface pamGrphicDiagram, Frame parent) {
        // A missing or zero beta skips the diagram.
        if (!Double.isNaN(material.getDoubleOrElseNaN(Attrs.BETA)) && material.getDoubleOrElseNaN(Attrs.BETA) != 0) {
            try {
                DiagramDataSet data = null;
                data = getsedlackRegressionData(material, translation);

                pamGrphicDiagram.setVisible(true);
                pamGrphicDiagram.zoomToFullSize();
                pamGrphicDiagram.setDiagramDataSet(data);

                SedlackOutput OutputDialog = new de.velribex.pam.gui.SedlackOutput(material.getDoubleOrElseNaN(Attrs.BETA));
                OutputDialog.setLocationRelativeTo(parent);
                OutputDialog.setVisible(true);

            } catch (PAMException e) {
                PAMFrame.LOGGER.log(Level.WARNING, "Encountered Exception", e);
            }
        }
    }

    /**
     * Declares PAMException, which showDiagram catches and logs.
     */
    public static DiagramDataSet getsedlackRegressionData(Material material, Translation translation) throws PAMException {
        DiagramDataSet data = new DiagramDataSet(DiagramTypes.PRESSURECONTROLLEDREHOLOGY);
        data.setXAxisLogarithmic(true);
        data.setYAxisLogarithmic(true);
        data.addHeaderLabel(material.getName());
        data.setYAxisMarkerLabel(translation.getText("ViscosityYAxis"));
        data.setXAxisMarkerLabel(translation.getText("ViscosityXAxis"));

        // The x values are 19 fixed shear rates from 10 to 1000, spaced in steps that suit the
        // logarithmic axis.
        double[] newg = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

        double nullViscosity = material.getDoubleNonNull(Attrs.NULLVISKOSITAET);
        double shearRateReciprocal = material.getDoubleNonNull(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT);
        double slope = material.getDoubleNonNull(Attrs.STEIGUNG);

        double[] etac = new double[newg.length];
        for (int i = 0; i < newg.length; i++) {
            // The base viscosity is nullViscosity / (1 + shearRateReciprocal * rate) ^ slope. For
            // example, 1000, 0.01 and 0.5 at rate 300 give 1000 / 4^0.5 = 500. A slope of 0 gives
            // a flat line at nullViscosity.
            etac[i] = nullViscosity / (Math.pow(1 + (shearRateReciprocal * newg[i]), slope));
        }

        double[] pressure = {0.1, 10};
        double[] pressures = pressure;
        for (double element : pressures) {
            double[] eta = new double[newg.length];
            for (int j = 0; j < newg.length; j++) {
                // This equals etac * e^(beta * (p - 10)), so at p = 10 the curve is etac itself,
                // and at p = 0.1 it is scaled by e^(-9.9 * beta).
                eta[j] = Math.exp(material.getDoubleOrElseNaN(Attrs.BETA) * (element - 10) + Math.log(etac[j]));
            }

            PointSequence points = new PointSequence();
            // Multiplying by 10 turns the pressure into bar for the label, so 0.1 becomes 1 bar
            // and 10 becomes 100 bar. This fits beta being shown in 1/MPa.
            points.setLegendLabel(Formatting.formatDouble(element * 10)+" bar");
            for (int j = 0; j < newg.length; j++) {
                double xVal = newg[j];
                double yVal = eta[j];

                points.addPoint(new Point(xVal, yVal));
            }
            data.addSequence(points, null);
        }
        double beta = material.getDoubleOrElseNaN(Attrs.BETA);
        // Beta is rounded with Utils.round to 5 before formatting and is shown as its own legend
        // line, separate from the two curves.
        data.addLegendEntry(new DiagramDataSet.AdditionalLegendEntry("Beta:", Formatting.formatDouble(Utils.round(beta, 5)) + " 1/MPa"));

        return data;
    }
}
