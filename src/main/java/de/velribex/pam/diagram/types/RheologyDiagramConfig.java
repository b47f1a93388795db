package de.velribex.pam.diagram.types;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.calculations.MaterialRheology;
import de.velribex.pam.calculations.RegressionFunction;
import de.velribex.pam.calculations.RheologyRegression;
import de.velribex.pam.calculations.StabilityIndex;
import de.velribex.pam.calculations.UndefinedFunctionException;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSequence;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.gui.Formatting;
import de.velribex.pam.gui.GraphicParametersDialog;
import de.velribex.pam.gui.MultiMaterialDataDialog;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.PamUnits;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

/**
 * Holds only static entry points for the rheology diagrams. The record has no components, so
 * instances carry no state.
 */
public record RheologyDiagramConfig() {

    /**
     * Used only when a rheology function is drawn without a measurement and gives no reference
     * temperature of its own.
     */
    private static final double FALLBACK_TEMPERATURE = 200; //Grad Celsius

    /**
     * Input to drawSingle. Bounds is the final x range used for every bounded function curve.
     */
    public record PreparedDrawSingle(Material material, Optional<MaterialRheology> rheologyFunc, boolean hasMeasurement, Utils.Bounds bounds) { }

    /**
     * Sealed, so the switch in drawForPrinting covers both outcomes without a default branch.
     */
    public sealed interface PrepareDrawSingleResult {
        /**
         * The function may be empty while a measurement exists. The error may then be present too,
         * so success does not mean the function was built.
         */
        public record PrepareDrawSingleSuccess(
                Material material, Optional<MaterialRheology> rheologyFunc, boolean hasMeasurement,
                Optional<Utils.Bounds> derivedBounds, Optional<UndefinedFunctionException.UndefinedFunctionInfo<?>> error
        ) implements PrepareDrawSingleResult {

            public PreparedDrawSingle withBounds(Utils.Bounds bounds) {
                return new PreparedDrawSingle(material, rheologyFunc, hasMeasurement, bounds);
            }
        }

        /**
         * The error is empty when the material is not applicable for VISKOSITAETSANSATZ and has no
         * measurement.
         */
        public record PrepareDrawSingleFailure(Optional<UndefinedFunctionException.UndefinedFunctionInfo<?>> error) implements PrepareDrawSingleResult { }
    }

    //This function prepares the material for the generation of the diagram
    public static PrepareDrawSingleResult prepareDrawSingle(Material material) {

        Optional<UndefinedFunctionException.UndefinedFunctionInfo<?>> error = Optional.empty();

        Optional<MaterialRheology> rheologyFunc;
        // A function is only attempted when the material declares a viscosity approach. Otherwise
        // the diagram relies on the measurement alone.
        if (material.isApplicable(Attrs.VISKOSITAETSANSATZ)) {
            try {
                rheologyFunc = Optional.of(MaterialRheology.fromMaterialThrowing(material));
            }
            catch (UndefinedFunctionException pe) {
                // Not rethrown. The info is kept so the caller can warn while still drawing the
                // measurement points.
                error = Optional.of(pe.info());
                rheologyFunc = Optional.empty();
            }
        }
        else {
            rheologyFunc = Optional.empty();
        }

        // Type 101 is the measurement read throughout this file. prepareDrawSingle, drawSingle and
        // addFunctionWithMeasurement all look it up by this code.
        boolean hasMeasurement = material.hasMeasurementOfType(101);

        if (rheologyFunc.isEmpty() && !hasMeasurement) {
            // No measurement and no rheology function -> nothing available to draw.
            return new PrepareDrawSingleResult.PrepareDrawSingleFailure(error);
        }

        // Prepare bounds
        final Optional<Utils.Bounds> derivedBounds;
        if (hasMeasurement) {
            Measurement meas = material.getExistingMeasurementOfType(101);
            // The x range spans the smallest to largest input2 of the result triplets. An empty
            // array leaves both optionals empty, and the caller then falls back to default bounds.
            OptionalDouble xfirst = Arrays.stream(meas.resTripelRefs).mapToDouble(t -> t.input2).min();
            OptionalDouble xlast = Arrays.stream(meas.resTripelRefs).mapToDouble(t -> t.input2).max();

            if (xfirst.isPresent() && xlast.isPresent()) {
                derivedBounds = Optional.of(new Utils.Bounds(xfirst.getAsDouble(), xlast.getAsDouble()));
            } else {
                derivedBounds = Optional.empty();
            }
        } else {
            derivedBounds = Optional.empty();
        }

        return new PrepareDrawSingleResult.PrepareDrawSingleSuccess(material, rheologyFunc, hasMeasurement, derivedBounds, error);
    }

    /**
     * The surface is resized for printing before drawing, so the snapshot is taken at print
     * dimensions.
     */
    public static ImagePrintResult drawForPrinting(DiagramUtil.AspectRatio aspectRatio, DiagramSurface pamGrphicDiagram, Translation translation, Material material, Frame parent) {
        Dimension d = pamGrphicDiagram.getSize();
        DiagramUtil.setDimensionsForPrinting(aspectRatio, pamGrphicDiagram);

        PrepareDrawSingleResult result = RheologyDiagramConfig.prepareDrawSingle(material);

        switch (result) {
            case PrepareDrawSingleResult.PrepareDrawSingleSuccess succ -> {

                // The warning does not stop drawing. Measurement points are still plotted without
                // the function.
                if (succ.error.isPresent())
                    DiagramUtil.showWarningMessage(translation, parent, succ.error.get());

                // Default bounds are used when no measurement provides them
                final PreparedDrawSingle prep = succ.withBounds(succ.derivedBounds.orElse(new Utils.Bounds(0.1, 10000)));

                // Printing never draws a target-temperature line.
                RheologyDiagramConfig.drawSingle(OptionalDouble.empty(), prep, translation, pamGrphicDiagram);
                BufferedImage image = pamGrphicDiagram.saveComponentAsPNG();
                // This must come after saveComponentAsPNG, otherwise the image would be taken at
                // the on-screen size.
                pamGrphicDiagram.setSize(d); // Restore the original size
                RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.RHEOLOGY);

                return new ImagePrintResult(image);

            }
            case PrepareDrawSingleResult.PrepareDrawSingleFailure failure -> {

                pamGrphicDiagram.setSize(d); // Restore the original size
                return ImagePrintResult.FAILED;

            }
        }
    }

    /**
     * Draws all the data associated with a material in a single Diagram. Can, additionally, also target a particular
     * temperature.
     * @param targetTemp If this temperature is present, a line will be drawn to show how this library will approximate
     *                   rheological behaviour at the target temperature, from the data it has available.
     */
    public static void drawSingle(OptionalDouble targetTemp, PreparedDrawSingle prep, Translation translation, DiagramSurface pamGrphicDiagram) {
        final Material material = prep.material;
        final Optional<MaterialRheology> rheologyFunc = prep.rheologyFunc;
        final boolean hasMeasurement = prep.hasMeasurement;
        final Utils.Bounds bounds = prep.bounds;
        // The diagram type differs when a target temperature is given, so it must be chosen before
        // any sequence is added.
        final DiagramDataSet data = new DiagramDataSet(targetTemp.isPresent() ? DiagramTypes.RHEOLOGIEWITHTARGET : DiagramTypes.RHEOLOGIE);
        data.addHeaderLabel(material.getName());
        setLabels(data, translation);
        if (hasMeasurement) {
            addFunctionWithMeasurement(material, translation, rheologyFunc, data, bounds);
        }
        else {
            // With neither a measurement nor a function, nothing is set on the surface and it
            // keeps its previous data set.
            if (rheologyFunc.isPresent())
                addFunctionWithoutMeasurement(translation, rheologyFunc.get(), data, bounds);
            else
                return;
        }
        // if a target temperature is given, additionally draw the function shifted to that temperature
        if (targetTemp.isPresent() && rheologyFunc.isPresent()) {
            // Appended after the main sequences, so the target curve is the last sequence in the
            // data set.
            addLineWithPoints(translation, data, rheologyFunc.get(), targetTemp.getAsDouble(), bounds);
        }
        // The stability index compares the measurement against the function, so both must exist.
        if (hasMeasurement && rheologyFunc.isPresent()) {
            Measurement measurement = material.getExistingMeasurementOfType(101);
            calcStability(data, measurement, rheologyFunc.get(), translation);
        }
        pamGrphicDiagram.setDiagramDataSet(data);
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.RHEOLOGY);
    }

    private static void calcStability(DiagramDataSet data, Measurement measurement, MaterialRheology materialRheology, Translation translation) {

        double stability = StabilityIndex.calculate(measurement, materialRheology);

        // Rounded to three decimals for the legend, e.g. 0.98765 becomes 0.988.
        String bestimmtheit = Formatting.formatDouble(Utils.round(stability, 3));
        data.addLegendEntry(new DiagramDataSet.AdditionalLegendEntry(translation.getText("StabilityIndex") + ":", bestimmtheit));
    }

    //When the material has a measurement, the individual PointSequences are drawn, together with the rheology function where available
    private static void addFunctionWithMeasurement(Material material, Translation translation, Optional<MaterialRheology> rheologyFunc, DiagramDataSet data, Utils.Bounds bounds) {
        final Measurement measurement = material.getExistingMeasurementOfType(101);

        final double[] temperatures = measurement.getTemperatures();
        // The loops below index this list by temperature index. It must hold at least one entry
        // per temperature, in the same order.
        final List<PointSequence> pointSequences = DiagramUtil.preparePointSequences(measurement, translation);

        //If the rheology function is temperature-dependent, we draw a function for each temperature
        if (rheologyFunc.filter(MaterialRheology::isTemperatureDependent).isPresent()) {
            final MaterialRheology func = rheologyFunc.get();
            for (int i = 0; i < temperatures.length; i++) {
                // Each temperature gets its own unbounded curve, so these curves are not clipped
                // to the measurement's x range.
                data.addSequence(new DiagramSequence(pointSequences.get(i), Optional.of(DiagramSequence.DiagramFunction.unbounded(func.atTemperature(temperatures[i])))));
            }
        }
        //If the function is present, but not temperature-dependent, just add the reference function.
        else if (rheologyFunc.isPresent()) {
            final MaterialRheology func = rheologyFunc.get();

            // NaN means no reference temperature. Every comparison with NaN is false, so no index
            // matches and the label falls back to the function type. The match tolerance is
            // relative: a reference of 200 matches temperatures within 0.02. A reference at or
            // below zero gives a tolerance that is not positive, so nothing matches. If several
            // temperatures match, any one of them is taken.
            double refTemperature = func.getReferenceTemperature().orElse(Double.NaN);

            // The measurement is "equal" to the function at the reference temperature. Find the index of the measurement,
            // where we shall draw the rheology function over top.
            int indexOfRefTemp = IntStream.range(0, temperatures.length)
                    .filter(j -> Math.abs(temperatures[j] - refTemperature) < refTemperature * 0.0001)
                    .findAny().orElse(-1);

            // However, if the reference temperature does not have a corresponding measurement, then we have to draw it as
            // a separate call to addSequence. Otherwise, we can leave this index and ignore this if-block
            if (indexOfRefTemp == -1) {
                // A separate sequence with no points, clipped to bounds, unlike the unbounded
                // curves attached to measurements.
                String label = labelForTemperature(translation, func, refTemperature);
                data.addSequence(new DiagramSequence(label, refTemperature, List.of(), Optional.of(new DiagramSequence.DiagramFunction(
                        func.atTemperature(refTemperature), bounds))));
            }

            // Draw all measurements with their point sequences, but already set the function for the reference temperature value
            for (int i = 0; i < temperatures.length; i++) {
                PointSequence sequence = pointSequences.get(i);

                final Optional<DiagramSequence.DiagramFunction> diagramFunction;
                if (i == indexOfRefTemp) {
                    // This uses the measured temperature, which lies within tolerance of the
                    // reference.
                    diagramFunction = Optional.of(DiagramSequence.DiagramFunction.unbounded(func.atTemperature(temperatures[i])));
                }
                else {
                    diagramFunction = Optional.empty();
                }
                data.addSequence(new DiagramSequence(sequence, diagramFunction));
            }
        }
        else {
            // Just draw the point sequences without any functions
            for (PointSequence ps : pointSequences) {
                data.addSequence(new DiagramSequence(ps, Optional.empty()));
            }
        }
    }

    /**
     * The label is the formatted temperature with the Celsius unit. When the temperature is NaN,
     * the translated name of the function type is used instead.
     */
    private static String labelForTemperature(Translation translation, MaterialRheology func, double refTemperature) {
        final String label;
        if (!Double.isNaN(refTemperature)) {
            label = Formatting.formatDouble(refTemperature) + " " + translation.getUnitName(PamUnits.CELSIUS);
        } else {
            label = translation.getChoiceLabel(Attrs.VISKOSITAETSANSATZ, func.getType());
        }
        return label;
    }

    //If there is no measurement the formula is drawn for the reference temperature
    private static void addFunctionWithoutMeasurement(Translation translation, MaterialRheology rheologyFunc, DiagramDataSet data, Utils.Bounds xInterval) {
        final double temperature = rheologyFunc.getReferenceTemperature().orElse(FALLBACK_TEMPERATURE);

        // Clipped to the given interval, which in the printing path defaults to 0.1 through 10000.
        final DiagramSequence.DiagramFunction diagramFunction = new DiagramSequence.DiagramFunction(rheologyFunc.atTemperature(temperature), xInterval);
        final DiagramSequence sequence = new DiagramSequence(labelForTemperature(translation, rheologyFunc, temperature), temperature, List.of(), Optional.of(diagramFunction));

        data.addSequence(sequence);
    }

    //add the function at the given temperature and, if available, its temperature shift factor to the legend
    private static void addLineWithPoints(Translation translation, DiagramDataSet data, MaterialRheology rheologyFunc, double temperature, Utils.Bounds bounds) {

        final DoubleUnaryOperator additionalFunc = rheologyFunc.atTemperature(temperature);
        // An empty point sequence. It only carries the legend label for the attached function.
        final PointSequence generatedPoints = new PointSequence();
        generatedPoints.setLegendLabel(Formatting.formatDouble(temperature) + " \u00b0C");
        data.addSequence(new DiagramSequence(generatedPoints, Optional.of(new DiagramSequence.DiagramFunction(additionalFunc, bounds))));

        // The shift factor appears only when the function has a temperature dependency. It is
        // rounded to three decimals like the stability index.
        Optional<Double> tempFactor = rheologyFunc.getTemperatureDependency().map(td -> td.at(temperature));
        if (tempFactor.isPresent()) {
            data.addLegendEntry(new DiagramDataSet.AdditionalLegendEntry(
                    translation.getText("TemperaturShiftFactor") + ":",
                    Formatting.formatDouble(Utils.round(tempFactor.get(), 3))));
        }

    }

    /**
     * Creates a diagram with viscosity on the y-axis and shear rate on the x-axis.
     * Adds only the function of multiple materials. The reference temperature can be chosen via the textfield "Auswahl bei"
     */
    public static void drawMultiple(Material[] materials, final double startValue, final double endValue, final double[] refTemperature, Component parent, DiagramSurface pamGrphicDiagram, GraphicParametersDialog parametersDialog) {
        DiagramDataSet data = new DiagramDataSet(DiagramTypes.RHEOLOGIE);
        Translation translation = Translation.getDefault();
        setLabels(data, translation);
        int counter = 0;
        for (int i = 0; i < materials.length; i++) {
            if (materials[i] != null) {
                // A reference of -1000 makes the code use the material's BEZUGSTEMP instead. In
                // that case materials whose regression is invalid are skipped without a message.
                // refTemperature and referenceTextField must be at least as long as materials.
                if (!(refTemperature[i] == MultiMaterialDataDialog.TEMPERATURE_UNDEFINED && MultiMaterialDataDialog.regressionIsInvalid(materials[i]))) {
                    try {
                        RegressionFunction regrFunc;
                        // The compare temperature from the dialog overrides any per-material
                        // reference.
                        if (parametersDialog.isCompareTempretureSelected()) {
                            //draw function with the temperature entered by user in the "Auswahl bei" textfield of the parameter window
                            regrFunc = RheologyRegression.getRegressionFunction(materials[i], parametersDialog.getCompareTempreture());
                        } else if (refTemperature[i] == MultiMaterialDataDialog.TEMPERATURE_UNDEFINED) {
                            regrFunc = RheologyRegression.getRegressionFunction(materials[i], materials[i].getDoubleNonNull(Attrs.BEZUGSTEMP));
                        } else {
                            regrFunc = RheologyRegression.getRegressionFunction(materials[i], refTemperature[i]);
                        }
                        final String legendLabel;
                        // The legend label follows the same precedence as the function choice, but
                        // reads the selected item of the per-material field.
                        if (parametersDialog.isCompareTempretureSelected()) {
                            legendLabel = materials[i].getName() + "  " + Formatting.formatDouble(parametersDialog.getCompareTempreture()) + "\u00B0C";
                        } else if (parametersDialog.referenceTextField[i].getSelectedItem() != null) {
                            legendLabel = materials[i].getName() + "  " + parametersDialog.referenceTextField[i].getSelectedItem() + "\u00B0C";
                        } else {
                            legendLabel = materials[i].getName() + "  " + Formatting.formatDouble(materials[i].getDoubleOrElseNaN(Attrs.BEZUGSTEMP)) + "\u00B0C";
                        }
                        data.addSequence(new DiagramSequence(legendLabel, 0.0, List.of(), Optional.of(new DiagramSequence.DiagramFunction(regrFunc::yValue, new Utils.Bounds(startValue, endValue)))));
                        counter++;
                    } catch (Exception ex) {
                        Utils.showMessageDialog(materials[i].getName() + ":\n\n" + ex.getMessage(), parent);
                    }
                }
            }
        }
        // The result goes to the main frame's diagram, which is brought to the front. With no
        // sequence added, only a message is shown.
        if (counter > 0) {
            PAMFrame.pamFrame.getDiagram().setDiagramDataSet(data);
            PAMFrame.pamFrame.toFront();
        } else {
            Utils.showMessageDialog(translation.getText("NoDiagramCouldBePainted"), parent);
        }
    }

    private static void setLabels(DiagramDataSet data, Translation translation) {
        // Both axes are logarithmic, so shear rates and viscosities must be positive to appear.
        data.setXAxisLogarithmic(true);
        data.setYAxisLogarithmic(true);
        data.setXAxisMarkerLabel(translation.getText("ViscosityXAxis"));
        data.setYAxisMarkerLabel(translation.getText("ViscosityYAxis"));
    }
}
