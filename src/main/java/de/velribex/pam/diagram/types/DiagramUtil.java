package de.velribex.pam.diagram.types;

import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.LinearFunction;
import de.velribex.pam.calculations.UndefinedFunctionException;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSequence;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.Point;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.gui.Formatting;
import de.velribex.pam.gui.IntervalSelectionDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.MissingDataException;
import de.velribex.pam.model.ResultTripel;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Static helpers that fill a DiagramDataSet from measurements and material attributes. The class
 * holds no state besides the logger.
 */
public class DiagramUtil {
    private static final Logger LOGGER = Utils.getLogger(DiagramUtil.class);

    /*
     * Soll die Aspekt-Verhältnisse des Diagramms zum Drucken festlegen
     */
    public enum AspectRatio {
        PORTRAIT,
        LANDSCAPE
    }


    /**
     * Prepare data for plotting from a measurement (set labels and create point sequences)
     * @return point sequences that are part of the measurement as good as possible
     * @param data Diagram data set to receive labels
     * @param m Measurement to examine
     * @param material Material to retrieve name from
     * @param translation PAM translation to support translated diagram labels
     */
    public static List<PointSequence> prepareMeasurementData(DiagramDataSet data,
                                                             Measurement m,
                                                             Material material,
                                                             Translation translation) {
        setLabelsFromMeasurement(data, m, material);
        return preparePointSequences(m, translation);
    }


    /**
     * Set labels from measurement & material
     * @param data Diagram data set to receive labels
     * @param m Measurement to examine
     * @param material Material to retrieve name from
     */
    public static void setLabelsFromMeasurement(DiagramDataSet data,
                                                Measurement m,
                                                Material material) {
        // Only scaling code 41 makes an axis logarithmic. Any other value leaves it linear.
        data.setXAxisLogarithmic(m.inputScaling1 == 41);
        data.setYAxisLogarithmic(m.outputScaling == 41);
        data.addHeaderLabel(material.getName());

        // label x axis depending on type of measurement
        if (m.noOfValues == 2) {
            data.setXAxisMarkerLabel(m.getInputName1() + " [" + m.getInputUnit1() + "]");
            data.setYAxisMarkerLabel(m.getOutputName() + " [" + m.getOutputUnit() + "]");

        } else if (m.type == 102 || m.type == 103) {
            // Use input 1 as x axis
            data.setXAxisMarkerLabel(m.getInputName1() + " [" + m.getInputUnit1() + "]");
            data.setYAxisMarkerLabel(m.getOutputName() + " [" + m.getOutputUnit() + "]");

        } else {
            data.setXAxisMarkerLabel(m.getInputName2() + " [" + m.getInputUnit2() + "]");
            data.setYAxisMarkerLabel(m.getOutputName() + " [" + m.getOutputUnit() + "]");
        }
    }


    /**
     * Transform measurement data in to one ore more point sequence ready for plotting
     * @param m Measurement to convert
     * @return List of point sequences contained in measurement
     */
    public static List<PointSequence> preparePointSequences(Measurement m, Translation translation) {
        // noOfValues == 2 is tested first, so it wins even for types 102 and 103. With no triplets
        // this branch yields one empty sequence, while the grouping branches yield an empty list.
        if (m.noOfValues == 2) {
            // 1sequence: values 1 vs values 2
            final PointSequence points = prepareSinglePointSequence(m, translation);
            return List.of(points);
        } else if (m.type == 102 || m.type == 103) {
            // sequences: temperature dependent double sequences
            m.sortForDensity();
            final List<PointSequence> pointSequences = new ArrayList<>();
            PointSequence points = new PointSequence();
            Double lastVal = null;
            for(ResultTripel resTripelRef: m.resTripelRefs){
                final double xVal = resTripelRef.input1;
                final double yVal = resTripelRef.output;
                final Double val = resTripelRef.input2;
                // Compares primitive values because != on two Double objects compares references.
                // lastVal is null only for the first triplet.
                if (lastVal == null || lastVal.doubleValue() != val.doubleValue()) {
                    points = new PointSequence();
                    points.setLegendLabel(Formatting.formatDouble(val) + " " + m.inputUnit2);
                    // The parameter value becomes both the legend text (formatted, plus the input
                    // unit) and the sequence temperature.
                    points.setTemperature(val);
                    pointSequences.add(points);
                }
                points.addPoint(new Point(xVal, yVal));
                lastVal = val;
            }
            return pointSequences;
        } else {
            // sequences: one double sequence
            final List<PointSequence> pointSequences = new ArrayList<>();
            PointSequence points = new PointSequence();
            Double lastVal = null;
            // No sorting happens here, so a new sequence starts at every change of input1 in the
            // stored order.
            for(ResultTripel resTripelRef: m.resTripelRefs) {
                final double xVal = resTripelRef.input2;
                final double yVal = resTripelRef.output;
                final Double val = resTripelRef.input1;
                if (lastVal == null || lastVal.doubleValue() != val.doubleValue()) {
                    points = new PointSequence();
                    points.setLegendLabel(Formatting.formatDouble(val) + " " + m.inputUnit1);
                    points.setTemperature(val);
                    pointSequences.add(points);
                }
                points.addPoint(new Point(xVal, yVal));
                lastVal = val;
            }
            return pointSequences;
        }
    }


    /**
     * Create a single point sequence that contains all point of the measurement
     * @param m Measurement to use as source
     * @return Point sequence containing points of measurement
     */
    public static PointSequence prepareSinglePointSequence(Measurement m, Translation translation) {
        // Keeps the stored triplet order and ignores input2. Every result carries the same
        // DefaultMeasurementName legend, even when the array is empty.
        PointSequence points = new PointSequence();
        for(ResultTripel resTripelRef: m.resTripelRefs){
            final double xVal = resTripelRef.input1;
            final double yVal = resTripelRef.output;
            points.addPoint(new Point(xVal, yVal));
        }
        points.setLegendLabel(translation.getText("DefaultMeasurementName"));
        return points;
    }


    /**
     * Prepare plotting from a DoubleAttribute and maybe a measurement of the specified {@code mType}
     *
     * @param data Diagram data set to prepare
     * @throws MissingDataException          When m,b are missing
     * @throws InapplicableAttributeException When mAttr or bAttr is not available for the material
     * @param nameM attribute key of the slope m
     * @param nameB attribute key of the intercept b
     * @param xAxis label for axis X
     * @param yAxis label for axis Y
     * @param mType type of the measurement that is required
     * @param material Material to be examined
     * @param translation Translation used to find apt labels
     * @param parent used for the dialog
     */
    public static void prepareLinearFunction(DiagramDataSet data,
                                             MaterialAttributeKey.DoubleAttributeKey<?> nameM,
                                             MaterialAttributeKey.DoubleAttributeKey<?> nameB,
                                             String xAxis,
                                             String yAxis,
                                             int mType,
                                             Material material,
                                             Translation translation,
                                             Frame parent) throws MissingDataException, InapplicableAttributeException {
        // Both coefficients are read before anything is written. A missing attribute therefore
        // throws while data is still untouched.
        final double m = material.getDoubleNonNull(nameM);
        final double b = material.getDoubleNonNull(nameB);
        boolean measurementAvailable = material.hasMeasurementOfType(mType);
        if (measurementAvailable) {
            // There exists a measurement that can be painted
            Measurement measurement = material.getExistingMeasurementOfType(mType);

            List<PointSequence> pointSequences =
                    prepareMeasurementData(data, measurement, material, translation);
            LinearFunction regrFunc = new LinearFunction(m, b);

            // Set the visible range of the regression from crystal melting point to max input of the measurement
            if (mType == 104) {
                try {
                    final double min = material.getDoubleNonNull(Attrs.KRISTALLITSCHMELZTEMPERATUR);
                    double max = Arrays.stream(measurement.resTripelRefs)
                            .mapToDouble((ResultTripel tripel) -> tripel.input1)
                            .max()
                            .orElse(Double.NEGATIVE_INFINITY);
                    regrFunc.setXInterval(min, max);
                } catch (MissingDataException ignore) {
                    // Do nothing
                }
            }
            // Only the first sequence carries the regression line. The remaining sequences are
            // drawn as plain points.
            data.addSequence(pointSequences.get(0), regrFunc);
            for (int i = 1; i < pointSequences.size(); i++) {
                data.addSequence(pointSequences.get(i), null);
            }

        } else {
            // If there is no measurement, ask user for min & max x value
            IntervalSelectionDialog selectionDialog = new IntervalSelectionDialog(parent, 0.0, 300.0);
            selectionDialog.setLocationRelativeTo(parent);
            selectionDialog.setVisible(true);

            if (!selectionDialog.isClose()) {
                LinearFunction regrFunc = new LinearFunction(m, b);
                // Without a measurement there is nothing to derive labels from. The axes are
                // forced linear and the caller's labels are used.
                data.setXAxisLogarithmic(false);
                data.setYAxisLogarithmic(false);
                data.addHeaderLabel(material.getName());
                data.setXAxisMarkerLabel(xAxis);
                data.setYAxisMarkerLabel(yAxis);
                regrFunc.setXInterval(selectionDialog.getMin(), selectionDialog.getMax());
                data.addSequence(null, regrFunc);
            }
        }
    }


    /**
     * Will attempt to create and set a diagram data set for the linear regression defined by {@code m} and {@code b}
     *
     * @param nameM
     *            attribute key of the slope m
     * @param nameB
     *            attribute key of the intercept b
     *
     * @param xAxis
     *            label for axis X
     * @param yAxis
     *            label for axis Y
     * @param mType
     *            type of the measurement that is required
     * @param showWarning
     *            whether warning will be shown
     * @param pamGrphicDiagram
     *            the diagram that our data set will be added to
     * @param material
     *            Material to be examined
     * @param translation
     *            Translation used to find apt labels
     * @param parent
     *            used for the dialog
     */
    public static void showLinearRegression(MaterialAttributeKey.DoubleAttributeKey<?> nameM,
                                            MaterialAttributeKey.DoubleAttributeKey<?> nameB,
                                            String xAxis,
                                            String yAxis,
                                            int mType,
                                            boolean showWarning,
                                            Material material,
                                            Translation translation,
                                            Frame parent,
                                            DiagramSurface pamGrphicDiagram,
                                            DiagramTypes diagramType)
    {
        try {
            final DiagramDataSet data = new DiagramDataSet(diagramType);
            prepareLinearFunction(data, nameM, nameB, xAxis, yAxis, mType, material, translation, parent);
            // This is reached whenever prepareLinearFunction returns normally. That includes the
            // case where the dialog was closed, which installs an empty data set. On
            // MissingDataException the surface keeps its previous data.
            pamGrphicDiagram.setDiagramDataSet(data);
        } catch (MissingDataException me) {
            if (showWarning) {
                Utils.showWarningMessage(parent,
                                         translation.generateText("AttrPAMException", me.getMessage().trim()));
            }
        }
    }


    /**
     * set the dimensions of the diagram in the GUI
     *
     * @param aspectRatio
     *         Aspect ratio of the diagram on the printed image
     * @param pamGrphicDiagram
     *         the diagram the dimensions will be applied to
     */
    public static void setDimensionsForPrinting(AspectRatio aspectRatio,
                                                DiagramSurface pamGrphicDiagram) {
        // The size is changed in place. Callers read getSize() beforehand and restore it after
        // exporting, as drawForPrinting does.
        switch (aspectRatio) {
            case PORTRAIT :
                // Ratio 2:1
                pamGrphicDiagram.setSize(1600, 800);
                break;

            case LANDSCAPE :
                // Ratio 1.3:1
                pamGrphicDiagram.setSize(2600, 2000);
                break;
        }
    }


    /**
     * Will paint all given materials (m,b) values that are non-null to the standard diagram
     *
     * @param nameM
     *            M attribute key (in materials)
     * @param nameB
     *            B attribute key (in materials)
     * @param xAxis
     *            X axis label
     * @param yAxis
     *            Y axis label
     * @param materials
     *            {@link List} of {@link Material}s
     */
    public static void showLinearRegression(MaterialAttributeKey.DoubleAttributeKey<?> nameM,
                                            MaterialAttributeKey.DoubleAttributeKey<?> nameB,
                                            String xAxis,
                                            String yAxis,
                                            List<Material> materials,
                                            double startValue,
                                            double endValue,
                                            Component parent,
                                            Translation translation,
                                            DiagramTypes diagramType)
    {
        final DiagramDataSet data = new DiagramDataSet(diagramType);
        data.setXAxisLogarithmic(false);
        data.setYAxisLogarithmic(false);
        data.setXAxisMarkerLabel(xAxis);
        data.setYAxisMarkerLabel(yAxis);
        // Counts only the materials that produced a sequence. The main diagram is replaced only if
        // at least one did.
        int counter = 0;
        for (Material mat : materials) {
            try {
                final double m = mat.getDoubleNonNull(nameM);
                final double b = mat.getDoubleNonNull(nameB);
                double funcStartValue = startValue;
                // Only when the intercept key is WAERMELEITFAEHIGKEIT does the line start no
                // earlier than KRISTALLITSCHMELZTEMPERATUR. For example, startValue 20 and a
                // temperature of 160 give a line from 160 to endValue. If the temperature is
                // missing, startValue is kept.
                if (Objects.equals(nameB, Attrs.WAERMELEITFAEHIGKEIT)) {
                    try {
                        funcStartValue = Math.max(startValue, mat.getDoubleNonNull(Attrs.KRISTALLITSCHMELZTEMPERATUR));
                    } catch (MissingDataException ignored) {
                        // Just use startValue
                    }
                }
                DiagramSequence.DiagramFunction function =
                        new DiagramSequence.DiagramFunction((new LinearFunction(m, b))::yValue,
                                new Utils.Bounds(funcStartValue, endValue));
                final DiagramSequence sequence =
                        new DiagramSequence(mat.getName(), 0.0, List.of(), Optional.of(function));
                data.addSequence(sequence);
                counter++;
            } catch (PAMException pe) {
                LOGGER.log(Level.WARNING, "Encountered Exception", pe);
                Utils.showMessageDialog(mat.getName() + "\n\n" + pe.getMessage(), parent);
            }
        }
        if (counter > 0) {
            // The result goes to the main frame's diagram, not to a surface passed in by the
            // caller.
            PAMFrame.pamFrame.getDiagram().setDiagramDataSet(data);
            PAMFrame.pamFrame.toFront();
        } else {
            Utils.showMessageDialog(translation.getText("NoDiagramCouldBePainted"), parent);
        }
    }


    /**
     * Shows one warning per call, chosen by info.cause(). A cause without a case here shows
     * nothing.
     */
    public static <TType extends Enum<TType>> void showWarningMessage(
            Translation translation,
            Frame parent,
            UndefinedFunctionException.UndefinedFunctionInfo<TType> info)
    {
        final String choiceLabel =
                translation.getChoiceLabel(info.key(), info.function());
        switch (info.cause()) {
            case NOT_AVAILABLE -> {
                final String msg = translation.generateText("FunctionNotAvailable", choiceLabel);
                Utils.showWarningMessage(parent, msg);
            }
            case MISSING_ATTRIBUTES -> {
                // Missing attributes appear as translated HTML labels joined with ", ".
                final String attributeList = info.missingAttributes()
                        .stream()
                        .map(translation::getLabelHtml)
                        .collect(Collectors.joining(", "));
                final String msg = translation.generateText("FunctionMissingAttributes", choiceLabel, attributeList);
                Utils.showWarningMessage(parent, msg);
            }
        }
    }
}
