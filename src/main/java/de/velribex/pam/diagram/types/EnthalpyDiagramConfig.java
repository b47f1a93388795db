/*
 * Builds the enthalpy diagram for one material from its measurement of type 106, either on screen
 * or as a PNG image for printing. drawSingle splits the measurement's points at a threshold on
 * input1 into a solid and a fluid sequence. It attaches regression curves from EnthalpieRegression
 * only for TEILKRISTALLIN materials, then installs the data set on the given surface.
 * drawForPrinting resizes the surface for the aspect ratio, draws, captures the image and restores
 * the original size. showDiagram is a simpler path that plots all points as one sequence with only
 * the solid regression curve, and every successful path records ENTHALPIE through
 * RegressionLines.setOldDiagram.
 */
package de.velribex.pam.diagram.types;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.EnthalpieRegression;
import de.velribex.pam.calculations.RegressionException;
import de.velribex.pam.calculations.RegressionFunction;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.MissingDataException;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.ResultTripel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.logging.Level;

public class EnthalpyDiagramConfig {
    public static ImagePrintResult drawForPrinting(DiagramUtil.AspectRatio aspectRatio,
                                                   DiagramSurface pamGrphicDiagram,
                                                   Translation translation,
                                                   Material material,
                                                   Window parent) {
        // The current size is kept so it can be restored after the print-sized render, on the
        // failure path as well as on success.
        final Dimension d = pamGrphicDiagram.getSize();

        DiagramUtil.setDimensionsForPrinting(aspectRatio, pamGrphicDiagram);
        // drawSingle installs the data set on the surface, so it must run after the resize and
        // before saveComponentAsPNG captures the component.
        try {
            drawSingle(material, translation, pamGrphicDiagram);
        } catch (PAMException e) {
            // Restoring the size before returning FAILED keeps the on-screen diagram at its
            // earlier layout.
            pamGrphicDiagram.setSize(d);
            return ImagePrintResult.FAILED;
        }

        final BufferedImage result = pamGrphicDiagram.saveComponentAsPNG();

        pamGrphicDiagram.setSize(d);
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.ENTHALPIE);
        return new ImagePrintResult(result);
    }

    public static void drawInteractive(Material material,
                                       Translation translation,
                                       DiagramSurface pamGrphicDiagram,
                                       final Frame parent) {
        try {
           // drawSingle sets the data set only as its last steps, so on an exception the surface
           // keeps its previous diagram and the user sees the trimmed message as a warning.
           drawSingle(material, translation, pamGrphicDiagram);
       } catch (PAMException pe) {
           Utils.showWarningMessage(parent,
                   translation.generateText("AttrPAMException", pe.getMessage().trim()));
       }
    }

    private static void drawSingle(Material material,
                            Translation translation,
                            DiagramSurface pamGrphicDiagram) throws PAMException, MissingDataException, RegressionException {
        final String xAxis = translation.getText("HeatXAxis");
        final String yAxis = translation.getText("EnthalpyYAxis");
        Measurement measurement;

        measurement = material.getMeasurementOfType(106);

        // The regression runs only for TEILKRISTALLIN, the only structure whose drawing uses its
        // functions.
        final EnthalpieRegression.EnthalpyRegressionResults regr =
                material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.TEILKRISTALLIN ?
                        EnthalpieRegression.regressTheEnthalpie(material, measurement) :
                        null;

        // Points at or above this value count as fluid; for example a melting temperature of 160
        // gives a threshold of 160 for TEILKRISTALLIN and 210 for AMORPH.
        final double fluidThreshold = material.getDoubleNonNull(Attrs.KRISTALLITSCHMELZTEMPERATUR) +
                                      (material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.AMORPH ?
                                              50 :
                                              0);

        // The copy carries the measurement's other fields into the sequence while the points are
        // replaced; with threshold 160, a point with input1 160 lands here and one with 159.9 in
        // the solid set.
        Measurement measFluid = measurement.copy();
        measFluid.resTripelRefs = Arrays.stream(measurement.resTripelRefs)
                                        .filter(t -> t.input1 >= fluidThreshold)
                                        .toArray(ResultTripel[]::new);
        final PointSequence pointSequenceFluid = DiagramUtil.prepareSinglePointSequence(measFluid, translation);
        final RegressionFunction functionFluid;
        // regr is non-null exactly when the structure is TEILKRISTALLIN, so repeating this check
        // keeps regr from being dereferenced when no regression ran.
        if (material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.TEILKRISTALLIN) {
            functionFluid = RegressionFunction.from(regr.fluidFunc());
        } else {
            functionFluid = null;
        }

        Measurement measSolid = measurement.copy();
        measSolid.resTripelRefs = Arrays.stream(measurement.resTripelRefs)
                                        .filter(t -> t.input1 < fluidThreshold)
                                        .toArray(ResultTripel[]::new);
        final PointSequence pointSequenceSolid = DiagramUtil.prepareSinglePointSequence(measSolid, translation);
        final RegressionFunction functionSolid;
        if (material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.TEILKRISTALLIN) {
            functionSolid = RegressionFunction.from(regr.solidFunc());
        } else {
            functionSolid = null;
        }

        // setLabelsFromMeasurement still supplies the material header and the logarithmic axis
        // flags from the measurement's scaling codes, although its axis labels are replaced below.
        final DiagramDataSet data = new DiagramDataSet(DiagramTypes.ENTALPHY);
        DiagramUtil.setLabelsFromMeasurement(data, measurement, material);

        data.addSequence(pointSequenceSolid, functionSolid);
        data.addSequence(pointSequenceFluid, functionFluid);
        // Explicitly overwrite the labels from setLabelsFromMeasurement
        data.setXAxisMarkerLabel(xAxis);
        data.setYAxisMarkerLabel(yAxis);

        // The legend is off because both sequences carry the same default measurement name from
        // prepareSinglePointSequence.
        data.setHasLegend(false);

        pamGrphicDiagram.setDiagramDataSet(data);
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.ENTHALPIE);
    }


    /**
     * Unlike drawSingle, the points are not split at a threshold, and for TEILKRISTALLIN only the
     * solid regression function is drawn, over the whole measurement.
     */
    public static void showDiagram(Material material,
                                   Translation translation,
                                   DiagramSurface pamGrphicDiagram,
                                   Frame parent) {

        try {
            final String xAxis = translation.getText("HeatXAxis");
            final String yAxis = translation.getText("EnthalpyYAxis");
            final Measurement measurement = material.getMeasurementOfType(106);
            final DiagramDataSet data = new DiagramDataSet(DiagramTypes.ENTALPHY);
            DiagramUtil.setLabelsFromMeasurement(data, measurement, material);

            final PointSequence pointSequence = DiagramUtil.prepareSinglePointSequence(measurement, translation);
            data.setXAxisLogarithmic(false);
            data.setYAxisLogarithmic(false);
            data.setXAxisMarkerLabel(xAxis);
            data.setYAxisMarkerLabel(yAxis);

            if (material.getEnum(Attrs.MOLEKUELSTRUKTUR) == Molekuelstruktur.TEILKRISTALLIN) {
                final EnthalpieRegression.EnthalpyRegressionResults regr =
                        EnthalpieRegression.regressTheEnthalpie(material,
                                measurement);
                data.addSequence(pointSequence, RegressionFunction.from(regr.solidFunc()));
            } else {
                data.addSequence(pointSequence, null);
            }

            pamGrphicDiagram.setDiagramDataSet(data);
            RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.ENTHALPIE);

        } catch (PAMException pe) {
            // The exception is matched by its translated text, so only the NoSuchType case reaches
            // the user as a warning; every other PAMException is only logged and the diagram stays
            // unchanged.
            if (pe.getMessage().equals(translation.getText("NoSuchType"))) {
                Utils.showWarningMessage(parent, translation.getText("NoSuchType"));
            } else {
                PAMFrame.LOGGER.log(Level.WARNING, "Encountered Exception", pe);
            }
        }
    }
}
