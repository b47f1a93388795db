/*
 * Draws the specific heat capacity diagram as a linear regression built from the capacity slope
 * and base attributes, with heat on the x-axis and capacity on the y-axis. It can draw one
 * material on screen or for printing, or several materials over a chosen x-range. Each
 * single-material path hands the drawing to DiagramUtil.showLinearRegression with the constant
 * 105. It then hides the legend and records SPECTHERM as the old diagram type in RegressionLines.
 * The print path resizes the surface temporarily and restores the saved size after capturing the
 * image.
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

public record SpecThermCapDiagramConfig() {

    /**
     * Passes true as the boolean flag, where the print path passes false. The legend is switched
     * off only after showLinearRegression has set up the diagram.
     */
    public static void drawInteractive(Material material, Translation translation, DiagramSurface pamGrphicDiagram, Frame parent) {

        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("ThermalCapacityYAxis");

        DiagramUtil.showLinearRegression(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, Attrs.SPEZWAERMEKAPAZITAET, xAxis, yAxis, 105, true, material, translation, parent, pamGrphicDiagram, DiagramTypes.SPECIFICTERMALCAPACITY);

        pamGrphicDiagram.hack_disableLegend();
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);
    }

    public static ImagePrintResult drawForPrinting(DiagramUtil.AspectRatio aspectRatio, DiagramSurface pamGrphicDiagram,
                                                   Translation translation,
                                                   Material material, Frame parent) {
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.SpecificHeatCapacityPerTemperature> nameM = Attrs.STEIGUNGSPEZWAERMEKAPAZITAET;
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.SpecificHeatCapacity> nameB = Attrs.SPEZWAERMEKAPAZITAET;
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("ThermalCapacityYAxis");

        // This first draw uses the surface's current size. The surface is then resized and drawn
        // again, so the captured PNG is laid out for the requested print aspect ratio.
        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis, 105, false, material, translation, parent, pamGrphicDiagram, DiagramTypes.SPECIFICTERMALCAPACITY);
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);

        // The size is saved before setDimensionsForPrinting changes it, so it can be restored once
        // the image has been taken.
        Dimension d = pamGrphicDiagram.getSize();
        DiagramUtil.setDimensionsForPrinting(aspectRatio, pamGrphicDiagram);
        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis, 105, false, material, translation, parent, pamGrphicDiagram, DiagramTypes.SPECIFICTERMALCAPACITY);

        pamGrphicDiagram.hack_disableLegend();
        final BufferedImage result = pamGrphicDiagram.saveComponentAsPNG();
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);

        pamGrphicDiagram.setSize(d); // Restore the original size

        return new ImagePrintResult(result);
    }

    /**
     * Makes the same calls with the same arguments as drawInteractive, including the true flag,
     * the legend suppression and the SPECTHERM marker.
     */
    public static void showDiagram(Material material, Translation translation, DiagramSurface pamGrphicDiagram, Frame parent) {
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.SpecificHeatCapacityPerTemperature> nameM = Attrs.STEIGUNGSPEZWAERMEKAPAZITAET;
        MaterialAttributeKey.DoubleAttributeKey<PamUnits.SpecificHeatCapacity> nameB = Attrs.SPEZWAERMEKAPAZITAET;
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("ThermalCapacityYAxis");

        DiagramUtil.showLinearRegression(nameM, nameB, xAxis, yAxis, 105, true, material, translation, parent, pamGrphicDiagram, DiagramTypes.SPECIFICTERMALCAPACITY);
        pamGrphicDiagram.hack_disableLegend();
        RegressionLines.setOldDiagram(RegressionLines.OldDiagramType.SPECTHERM);
    }

    /**
     * Uses the list overload of showLinearRegression with an explicit x-range. Unlike the
     * single-material paths, it neither disables the legend nor sets the old diagram type.
     */
    public static void drawMultiple(List<Material> materials, double startValue, double endValue, Translation translation, Component parent, DiagramSurface pamGrphicDiagram) {
        String xAxis = translation.getText("HeatXAxis");
        String yAxis = translation.getText("ThermalCapacityYAxis");
        DiagramUtil.showLinearRegression(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET, Attrs.SPEZWAERMEKAPAZITAET, xAxis, yAxis, materials, startValue, endValue, parent, translation, DiagramTypes.SPECIFICTERMALCAPACITY);
    }
}
