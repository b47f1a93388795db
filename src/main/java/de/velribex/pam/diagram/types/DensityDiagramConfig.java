/*
 * Builds density and specific-volume diagrams for one or several materials and fills a
 * DiagramSurface with them. For a single material, prepareDrawSingle picks a density function and
 * a measured scale and derives x bounds from the measurement. A caller fixes the bounds via
 * withBounds and passes the PreparedDrawSingle to drawSingle. drawSingle adds measured points,
 * fitted curves, an optional isobar and a standard-error legend entry. drawMultiple overlays one
 * curve per material, and printSingle runs prepare and draw at print size, captures a PNG and
 * restores the surface size.
 */
package de.velribex.pam.diagram.types;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils.Bounds;
import de.velribex.pam.calculations.MaterialDensity;
import de.velribex.pam.calculations.MaterialDensity.DensityScale;
import de.velribex.pam.calculations.UndefinedFunctionException;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramSequence;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.PointSequence;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Measurement;
import de.velribex.pam.model.PamUnits;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

import static de.velribex.pam.Utils.round;
import static de.velribex.pam.gui.Formatting.formatDouble;

/**
 * Record without components, used only as a holder for static methods and nested result types.
 */
public record DensityDiagramConfig() {

    /**
     * Pressure, labelled in bar by labelForPressure, at which pressure-dependent functions are
     * evaluated when no measured or requested pressure applies.
     */
    private static final double FALLBACK_PRESSURE = 100.;

    /**
     * Begins the process to draw a line image for the given Material
     */
    public static PrepareDrawSingleResult prepareDrawSingle(Material material) {
        // Kept outside the try so a failed function construction can still be reported to the
        // caller alongside a successful result based on measurements.
        Optional<UndefinedFunctionException> error = Optional.empty();

        Optional<MaterialDensity> densityFunc;
        // A function is only attempted when the density calculation attribute applies; a
        // construction failure is captured instead of propagated.
        if(material.isApplicable(Attrs.BERECHNUNGSART_DICHTE)) {
            try {
                densityFunc = Optional.of(MaterialDensity.fromMaterialThrowing(material));
            } catch(UndefinedFunctionException pe) {
                error = Optional.of(pe);
                densityFunc = Optional.empty();
            }
        } else {
            densityFunc = Optional.empty();
        }

        // Puts the function's preferred scale first; with no function, or a function preferring
        // specific volume, SPEZVOLUMEN is checked first.
        MaterialDensity.DensityScale[] typeOrder;
        if(densityFunc.isPresent() && densityFunc.get().preferredScale() == MaterialDensity.DensityScale.DICHTE) {
            typeOrder = new MaterialDensity.DensityScale[]{MaterialDensity.DensityScale.DICHTE, MaterialDensity.DensityScale.SPEZVOLUMEN};
        } else {
            typeOrder = new MaterialDensity.DensityScale[]{MaterialDensity.DensityScale.SPEZVOLUMEN, MaterialDensity.DensityScale.DICHTE};
        }

        Optional<MaterialDensity.DensityScale> availableMeasurement;
        // The first scale in typeOrder that has a measurement wins, e.g. a function preferring
        // DICHTE with only specific-volume data yields SPEZVOLUMEN.
        if(material.hasMeasurementOfType(typeOrder[0].toMeasurementType())) {
            availableMeasurement = Optional.of(typeOrder[0]);
        } else if(material.hasMeasurementOfType(typeOrder[1].toMeasurementType())) {
            availableMeasurement = Optional.of(typeOrder[1]);
        } else {
            availableMeasurement = Optional.empty();
        }

        // Fails only when there is neither a function nor any measurement, so a success always
        // carries at least one of them.
        if(densityFunc.isEmpty() && availableMeasurement.isEmpty()) {
            return new PrepareDrawSingleResult.PrepareDrawSingleFailure(error);
        }

        Optional<Bounds> derivedBounds;
        if(availableMeasurement.isPresent()) {
            Measurement meas = material.getExistingMeasurementOfType(availableMeasurement.get().toMeasurementType());
            // Bounds span the smallest to largest input1 of the measured triples, e.g. inputs 20,
            // 150 and 80 give Bounds(20, 150); with no triples both are empty and no bounds are
            // derived.
            var xfirst = Arrays.stream(meas.resTripelRefs).mapToDouble(t -> t.input1).min();
            var xlast = Arrays.stream(meas.resTripelRefs).mapToDouble(t -> t.input1).max();
            if(xfirst.isPresent() && xlast.isPresent()) {
                derivedBounds = Optional.of(new Bounds(xfirst.getAsDouble(), xlast.getAsDouble()));
            } else {
                derivedBounds = Optional.empty();
            }
        } else {
            derivedBounds = Optional.empty();
        }

        // The captured error is passed on even on success so the caller can show a warning.
        return new PrepareDrawSingleResult.PrepareDrawSingleSuccess(material, densityFunc, availableMeasurement, derivedBounds, error);
    }

    /**
     * @param additionalPressure a pressure for which to display a isobar on the diagram
     */
    public static void drawSingle(OptionalDouble additionalPressure, PreparedDrawSingle prep, Translation translation,
                                  DiagramSurface pamGrphicDiagram) {
        Material material = prep.material;
        Optional<MaterialDensity> densityFunc = prep.densityFunc;
        // Null here means no measurement is plotted and only the function is drawn.
        MaterialDensity.DensityScale availableMeasurement = prep.availableMeasurement.orElse(null);
        Bounds bounds = prep.bounds;

        // The diagram type depends only on whether an isobar pressure was requested.
        DiagramDataSet data = new DiagramDataSet(additionalPressure.isPresent() ? DiagramTypes.DENSITY_AT_PRESSURE : DiagramTypes.DENSIY);
        data.addHeaderLabel(material.getName());
        // The y-axis label follows the measured scale when present, otherwise the function's
        // preferred scale.
        setLabels(translation, data, availableMeasurement != null ? availableMeasurement
                : densityFunc.map(MaterialDensity::preferredScale).orElse(null));

        MaterialDensity.DensityScale densityScale;
        // The measured scale takes priority so fitted curves use the same units as the plotted
        // points.
        if(availableMeasurement != null) {
            densityScale = availableMeasurement;
            addFunctionWithMeasurement(material, translation, densityFunc, availableMeasurement, data, bounds);
        } else if(densityFunc.isPresent()) {
            densityScale = densityFunc.get().preferredScale();
            addFunctionWithoutMeasurement(translation, densityFunc.get(), data, bounds);
        } else {
            // Neither source present: the surface keeps its previous data set and no diagram type
            // is recorded.
            return;
        }

        MaterialDensity density;
        // The isobar is only added for pressure-dependent functions; a pressure-independent
        // function ignores the requested pressure.
        if(densityFunc.isPresent() && additionalPressure.isPresent()) {
            density = densityFunc.get();
            if(density instanceof MaterialDensity.PressureDependentMaterialDensity func) {
                addLineWithPoints(data, func, additionalPressure.getAsDouble(), densityScale, bounds);
            }
        }

        // The standard error needs both measured triples and a pressure-dependent function to
        // evaluate residuals.
        if(availableMeasurement != null && densityFunc.isPresent()) {
            density = densityFunc.get();
            if(density instanceof MaterialDensity.PressureDependentMaterialDensity func) {
                Measurement measurement = material.getExistingMeasurementOfType(availableMeasurement.toMeasurementType());
                calcStandardError(availableMeasurement, data, measurement, func);
            }
        }

        pamGrphicDiagram.setDiagramDataSet(data);
        // Records density as the last drawn diagram kind in RegressionLines' shared state.
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.DENSITY);
    }

    public static void drawMultiple(List<Material> materials, Bounds temperatureRange, DiagramSurface pamGrphicDiagram,
                                    Translation translation)
            throws NoFunctionsException {
        // Functions stay index-aligned with materials so the loop below can pair them by position.
        List<Optional<MaterialDensity>> functions = materials.stream().map(MaterialDensity::fromMaterial).toList();
        // An empty materials list also throws, because allMatch on an empty stream is true.
        if(functions.stream().allMatch(Optional::isEmpty))
            throw new NoFunctionsException();
        // One specific-volume preference switches the whole diagram to SPEZVOLUMEN so all curves
        // share one y-axis, e.g. two DICHTE materials and one SPEZVOLUMEN material give
        // SPEZVOLUMEN.
        DensityScale scale = functions.stream().flatMap(Optional::stream)
                .anyMatch(d -> d.preferredScale() == MaterialDensity.DensityScale.SPEZVOLUMEN) ?
                MaterialDensity.DensityScale.SPEZVOLUMEN : MaterialDensity.DensityScale.DICHTE;

        DiagramDataSet data = new DiagramDataSet(DiagramTypes.DENSIY);
        setLabels(translation, data, scale);

        for(int i = 0; i < materials.size(); i++) {
            Material mat = materials.get(i);
            Optional<MaterialDensity> funcOpt = functions.get(i);
            if(funcOpt.isEmpty())
                continue;
            MaterialDensity func = funcOpt.get();
            // Pressure-dependent functions are evaluated at FALLBACK_PRESSURE;
            // pressure-independent ones are converted directly to the chosen scale.
            DoubleUnaryOperator regrFunc =
                    switch(func) {
                        case MaterialDensity.PressureDependentMaterialDensity pdFunc -> pdFunc.atPressure(scale,
                                FALLBACK_PRESSURE);
                        case MaterialDensity.PressureIndependentMaterialDensity piFunc -> piFunc.toFunction(scale);
                    };
            // Each material contributes a sequence with no points, labelled by its name, with the
            // curve limited to temperatureRange.
            data.addSequence(new DiagramSequence(mat.getName(), 0d, List.of(),
                    Optional.of(new DiagramSequence.DiagramFunction(regrFunc, temperatureRange))));
        }
        pamGrphicDiagram.setDiagramDataSet(data);
    }

    public static ImagePrintResult printSingle(DiagramUtil.AspectRatio aspectRatio, DiagramSurface pamGrphicDiagram,
                                               Translation translation, Material material,
                                               Frame parent) {
        // The current size is saved so both branches can restore it after resizing for printing.
        Dimension d = pamGrphicDiagram.getSize();
        DiagramUtil.setDimensionsForPrinting(aspectRatio, pamGrphicDiagram);

        PrepareDrawSingleResult result = DensityDiagramConfig.prepareDrawSingle(material);
        switch(result) {
            case PrepareDrawSingleResult.PrepareDrawSingleFailure _:
                pamGrphicDiagram.setSize(d);
                return ImagePrintResult.FAILED;
            case PrepareDrawSingleResult.PrepareDrawSingleSuccess succ:
                // A function construction error does not stop printing; it is shown as a warning
                // and the measurement-based diagram is still drawn.
                if(succ.error.isPresent()) {
                    DiagramUtil.showWarningMessage(translation, parent, succ.error.get().info());
                }
                // Without measured bounds the curve is drawn over the fixed range 0 to 300.
                PreparedDrawSingle prep = succ.withBounds(succ.derivedBounds.orElse(new Bounds(0, 300)));
                // The printed image never contains an isobar.
                DensityDiagramConfig.drawSingle(OptionalDouble.empty(), prep, translation, pamGrphicDiagram);
                BufferedImage image = pamGrphicDiagram.saveComponentAsPNG();
                pamGrphicDiagram.setSize(d);
                RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.DENSITY);
                return new ImagePrintResult(image);
        }
    }

    private static void addLineWithPoints(DiagramDataSet data, MaterialDensity.PressureDependentMaterialDensity func,
                                          double additionalPressure, MaterialDensity.DensityScale densityScale, Bounds bounds) {
        // The isobar is the function evaluated at the requested pressure, attached to an empty
        // point sequence whose legend label is the formatted pressure with "bar" and clipped to
        // the shared bounds.
        DoubleUnaryOperator additionalFunc = func.atPressure(densityScale, additionalPressure);
        PointSequence generatedPoints = new PointSequence();
        generatedPoints.setLegendLabel(formatDouble(additionalPressure) + " bar");
        data.addSequence(new DiagramSequence(generatedPoints, Optional.of(new DiagramSequence.DiagramFunction(additionalFunc, bounds))));
    }

    private static void addFunctionWithoutMeasurement(final Translation translation, MaterialDensity densityFunc,
                                                      DiagramDataSet data, Bounds xInterval) {
        MaterialDensity.DensityScale preferredScale = densityFunc.preferredScale();
        // Both function kinds are labelled with the fallback pressure, so the type-label branch of
        // labelForPressure is not reached from here.
        final double pressure = FALLBACK_PRESSURE;
        DoubleUnaryOperator operator =
                switch(densityFunc) {
                    case MaterialDensity.PressureDependentMaterialDensity func ->
                            func.atPressure(preferredScale, pressure);
                    case MaterialDensity.PressureIndependentMaterialDensity func -> func.toFunction(preferredScale);
                };
        data.addSequence(new DiagramSequence(
                labelForPressure(translation, densityFunc.getType(), pressure),
                0d,
                List.of(),
                Optional.of(new DiagramSequence.DiagramFunction(operator, xInterval))
        ));
    }

    private static void setLabels(Translation translation, DiagramDataSet data,
                                  MaterialDensity.DensityScale preferredScale) {
        // Density diagrams always use linear axes.
        data.setXAxisLogarithmic(false);
        data.setYAxisLogarithmic(false);
        data.setXAxisMarkerLabel(translation.getText("HeatXAxis"));
        String text =
                switch(preferredScale) {
                    case DICHTE -> translation.getText("DensityYAxisDensity");
                    case SPEZVOLUMEN -> translation.getText("DensityYAxisVolume");
                };
        data.setYAxisMarkerLabel(text);
    }

    private static void addFunctionWithMeasurement(final Material material, final Translation translation,
                                                   Optional<MaterialDensity> densityFunc,
                                                   MaterialDensity.DensityScale availableMeasurement,
                                                   DiagramDataSet data, Bounds bounds) {
        Measurement measurement = material.getExistingMeasurementOfType(availableMeasurement.toMeasurementType());
        // Pressures and point sequences are used as index-aligned lists; the loops below index
        // pointSequences by position in pressures.
        final double[] pressures = measurement.getPressures();
        List<PointSequence> pointSequences = DiagramUtil.preparePointSequences(measurement, translation);

        // The null case covers a missing function and plots the measured points without curves.
        switch(densityFunc.orElse(null)) {
            case null:
                for(PointSequence ps : pointSequences) {
                    data.addSequence(new DiagramSequence(ps,
                            Optional.empty()));
                }
                break;
            case MaterialDensity.PressureDependentMaterialDensity func:
                // Each measured pressure gets its own unbounded curve from the pressure-dependent
                // function at that pressure.
                for(int i = 0; i < pressures.length; i++) {
                    data.addSequence(new DiagramSequence(
                            pointSequences.get(i),
                            Optional.of(
                                    DiagramSequence.DiagramFunction.unbounded(
                                            func.atPressure(availableMeasurement, pressures[i]))
                            )
                    ));
                }
                break;
            case MaterialDensity.PressureIndependentMaterialDensity func:
                double refPressure = func.referencePressure();
                // Finds a measured pressure within 0.01 % of the reference pressure, e.g.
                // reference 100 gives tolerance 0.01, so 100.005 matches and 100.02 does not; a
                // NaN reference never matches and yields -1.
                int indexOfRefPressure = IntStream.range(0, pressures.length)
                        .filter(i -> Math.abs(pressures[i] - refPressure) < refPressure * .0001)
                        .findAny()
                        .orElse(-1);

                // When no measured pressure matches, the function is drawn as its own labelled
                // sequence clipped to bounds instead of being attached to a point sequence.
                if(indexOfRefPressure == -1) {
                    final String label =
                            labelForPressure(translation, func.getType(), refPressure);
                    data.addSequence(new DiagramSequence(
                            label,
                            0d,
                            List.of(),
                            Optional.of(new DiagramSequence.DiagramFunction(func.toFunction(availableMeasurement), bounds))
                    ));
                }
                for(int i = 0; i < pressures.length; i++) {
                    PointSequence sequence = pointSequences.get(i);
                    Optional<DiagramSequence.DiagramFunction> diagramFunc;
                    // Only the point sequence at the matching pressure carries the curve; the
                    // other pressures show points alone.
                    if(i == indexOfRefPressure) {
                        diagramFunc = Optional.of(DiagramSequence.DiagramFunction.unbounded(
                                func.toFunction(availableMeasurement)));
                    } else {
                        diagramFunc = Optional.empty();
                    }
                    data.addSequence(new DiagramSequence(sequence, diagramFunc));
                }
                break;
        }
    }

    private static String labelForPressure(final Translation translation, BerechnungsartDichte type,
                                           double refPressure) {
        String label;
        // A NaN reference pressure falls back to the display label of the calculation type.
        if(!Double.isNaN(refPressure)) {
            label = formatDouble(refPressure) + " " + translation.getUnitName(PamUnits.BAR);
        } else {
            label = translation.getChoiceLabel(Attrs.BERECHNUNGSART_DICHTE, type);
        }
        return label;
    }

    private static void calcStandardError(MaterialDensity.DensityScale availableMeasurement, DiagramDataSet data,
                                          Measurement measurement, MaterialDensity.PressureDependentMaterialDensity func) {
        // Residual standard error: squared residuals between measured output and the function at
        // (input1, input2) are summed and divided by n minus the function's degrees of freedom
        // before taking the root, e.g. 10 triples, 3 degrees of freedom and sum 0.0007 give 0.0001
        // and S = 0.01.
        double sqr;
        double mqr;
        double sigma_hat;
        switch(availableMeasurement) {
            case DICHTE:
                sqr = Arrays.stream(measurement.resTripelRefs)
                        .mapToDouble(t -> Math.pow(t.output - func.densityAt(t.input1, t.input2), 2))
                        .sum();
                mqr = sqr / (measurement.resTripelRefs.length - func.degreesOfFreedom());
                sigma_hat = Math.sqrt(mqr);
                // The value is rounded to three decimals and shown with the density unit.
                data.addLegendEntry(new DiagramDataSet.AdditionalLegendEntry("S:", formatDouble(round(sigma_hat, 3)) +
                        " g/cm\u00B3"));
                break;
            case SPEZVOLUMEN:
                sqr = Arrays.stream(measurement.resTripelRefs)
                        .mapToDouble(t -> Math.pow(t.output - func.specificVolumeAt(t.input1, t.input2), 2))
                        .sum();
                mqr = sqr / (measurement.resTripelRefs.length - func.degreesOfFreedom());
                sigma_hat = Math.sqrt(mqr);
                // Same computation against specific volume, shown with the specific-volume unit.
                data.addLegendEntry(new DiagramDataSet.AdditionalLegendEntry("S:", formatDouble(round(sigma_hat, 3)) +
                        " cm\u00B3/g"));
                break;
        }
    }

    //region Record Definitions
    public record PreparedDrawSingle(
            Material material,
            Optional<MaterialDensity> densityFunc,
            Optional<DensityScale> availableMeasurement,
            Bounds bounds) {}

    /**
     * Sealed so printSingle can switch over exactly the success and failure cases without a
     * default branch.
     */
    public sealed interface PrepareDrawSingleResult {

        record PrepareDrawSingleSuccess(Material material,
                                        Optional<MaterialDensity> densityFunc,
                                        Optional<DensityScale> availableMeasurement,
                                        Optional<Bounds> derivedBounds,
                                        Optional<UndefinedFunctionException> error) implements
                PrepareDrawSingleResult {

            /**
             * Turns a success into drawable input by fixing bounds, e.g. the derived bounds or a
             * caller-chosen range.
             */
            public PreparedDrawSingle withBounds(Bounds bounds) {
                return new PreparedDrawSingle(material, densityFunc, availableMeasurement, bounds);
            }
        }

        /**
         * The error is empty when the attribute did not apply and no measurement exists, and
         * present when function construction failed.
         */
        record PrepareDrawSingleFailure(Optional<UndefinedFunctionException> error) implements PrepareDrawSingleResult {}
    }

    /**
     * Thrown by drawMultiple when no material yields a density function.
     */
    public static class NoFunctionsException extends Exception {}
    //endregion
}
