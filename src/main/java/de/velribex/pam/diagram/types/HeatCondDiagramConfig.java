/*
 * Draws the thermal conductivity regression diagram from two material attributes, keyed in thermal
 * conductivity per temperature and in thermal conductivity, plotted against the heat axis. It does
 * this on screen for one material, as a print image for one material, or for several materials
 * over a temperature range. The single-material paths draw through
 * DiagramUtil.showLinearRegression onto the shared DiagramSurface and then set the RegressionLines
 * old diagram to HEAT. The multi-material path only calls the list overload.
 */
package de.velribex.pam.diagram.types;

import de.velribex.pam.Translation;
import de.velribex.pam.diagram.DiagramSurface;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.RegressionLines;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.PamUnits;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.List;

public record HeatCondDiagramConfig() {

    /**
     * Does the same as showDiagram. It draws with the flag set to true, then turns off the surface
     * legend and records HEAT as the old diagram.
     */
    public static void drawInteractive(Material material, Translation translation, DiagramSurface pamGrphicDiagram, Frame parent) {
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("HeatConductivityYAxis");

        DiagramUtil.showLinearRegression(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT, Attrs.WAERMELEITFAEHIGKEIT, xAxis, yAxis,
                104, true, material, translation,
                parent, pamGrphicDiagram, DiagramTypes.HEATCONDUCTIVITY);

        pamGrphicDiagram.hack_disableLegend();
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);
    }

    /**
     * Draws with the flag set to false, renders at print proportions, takes a PNG snapshot and
     * puts the surface back to its earlier size, so the on-screen diagram keeps its layout. It
     * returns the snapshot wrapped as an image, never FAILED.
     */
    public static ImagePrintResult drawForPrinting(DiagramUtil.AspectRatio aspectRatio, DiagramSurface pamGrphicDiagram, Translation translation, Material material, Frame parent) {
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.ThermalConductivityPerTemperature> nameM = Attrs.STEIGUNGWAERMELEITFAEHIGKEIT;
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.ThermalConductivity> nameB = Attrs.WAERMELEITFAEHIGKEIT;
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("HeatConductivityYAxis");

        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis,
                104, false, material, translation,
                parent, pamGrphicDiagram, DiagramTypes.HEATCONDUCTIVITY);
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);

        // The size is captured before the print resize so that it can be restored once the
        // snapshot is taken.
        Dimension d = pamGrphicDiagram.getSize();
        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis,
                104, false, material, translation,
                parent, pamGrphicDiagram, DiagramTypes.HEATCONDUCTIVITY);
        pamGrphicDiagram.hack_disableLegend();
        // The resize must come before saveComponentAsPNG, or the image would keep the on-screen
        // proportions rather than the requested aspect ratio.
        DiagramUtil.setDimensionsForPrinting(aspectRatio, pamGrphicDiagram);

        BufferedImage result = pamGrphicDiagram.saveComponentAsPNG();

        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);
        // Restoring the captured size undoes the print resize made by setDimensionsForPrinting.
        pamGrphicDiagram.setSize(d);
        return new ImagePrintResult(result);
    }

    /**
     * Shows the thermal conductivity regression line of the given material in the diagram.
     *
     * @param material the material which thermal conductance should be shown
     * @param parent   Swing component
     */
    public static void showDiagram(Material material, Translation translation, DiagramSurface pamGrphicDiagram, Frame parent) {
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.ThermalConductivityPerTemperature> nameM = Attrs.STEIGUNGWAERMELEITFAEHIGKEIT;
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.ThermalConductivity> nameB = Attrs.WAERMELEITFAEHIGKEIT;
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("HeatConductivityYAxis");

        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis,
                104, true, material, translation,
                parent, pamGrphicDiagram, DiagramTypes.HEATCONDUCTIVITY);
        pamGrphicDiagram.hack_disableLegend();
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.HEAT);
    }

    /**
     * Generate the diagram with the thermal regression lines and show them.
     *
     * @param materials      the materials whose regression lines are drawn
     * @param startValue     the start value of the temperature range in the diagram
     * @param endValue       the end value of the temperature range in the diagram
     * @param translation    for translation
     * @param parent         Swing component
     * @param pamGrphicDiagram the {@link DiagramSurface} instance
     */
    public static void drawMultiple(List<Material> materials, double startValue, double endValue, Translation translation, Component parent, DiagramSurface pamGrphicDiagram) {
        // Uses the list overload, with startValue and endValue as the temperature range. Unlike
        // the single-material paths, it neither turns off the legend nor records HEAT, and it does
        // not pass pamGrphicDiagram on.
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("HeatConductivityYAxis");

        DiagramUtil.showLinearRegression(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT, Attrs.WAERMELEITFAEHIGKEIT, xAxis, yAxis,
                materials, startValue, endValue, parent, translation,
                DiagramTypes.HEATCONDUCTIVITY);
    }
}
