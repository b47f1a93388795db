/*
 * Holds the diagram fonts as static state shared by all callers, plus spacing values derived from
 * their sizes. loadFonts first restores built-in serif defaults and then applies each font size
 * that Config supplies, so an absent setting falls back to the default rather than to an earlier
 * value. calcOffsetsAndSize must run after loadFonts, and again after any later load, because the
 * size and offset getters return only what it last computed; calling it before loadFonts fails on
 * the still null fonts.
 */
package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.Font;

public class DiagramFonts {
    private static Font headerFont;
    private static double headerFontSize;
    private static double headerInnerOffset;
    private static double headerOuterOffset;
    private static double headerSpacing;
    private static Font valueFont;
    private static double valueFontSize;
    private static double valueInnerOffset;
    private static double valueOuterOffset;

    private static Font valueExponentFont;
    private static double valueExponentFontSize;
    private static double valueExponentOffset;

    private static Font axisMarkerFont;

    public static Font getLegendFont() {
        return legendFont;
    }

    private static Font legendFont;

    public static void loadFonts() {
        resetFonts();
        Config.getCaptionFontSize().ifPresent(DiagramFonts::setCaptionFontSize);
        Config.getLegendFontSize().ifPresent(DiagramFonts::setLegendFontSize);
        Config.getAxeslabilingFontSize().ifPresent(DiagramFonts::setAxeslabilingFontSize);
        Config.getAxesUnitsFontSize().ifPresent(DiagramFonts::setAxesUnitsFontSize);
    }

    private static void resetFonts() {
        headerFont = new Font("serif", Font.BOLD, 25);
        valueFont = new Font("serif", Font.PLAIN, 20);
        valueExponentFont = new Font("serif", Font.PLAIN, 16);
        axisMarkerFont = new Font("serif", Font.PLAIN, 23);
        legendFont = new Font("serif", Font.PLAIN, 20);
    }

    private static void setCaptionFontSize(int size) {
        headerFont = new Font("serif", Font.BOLD, size);
    }

    private static void setLegendFontSize(int size) {
        legendFont = new Font("serif", Font.PLAIN, size);
    }

    private static void setAxeslabilingFontSize(int size) {
        axisMarkerFont = new Font("serif", Font.PLAIN, size);
    }

    /**
     * The exponent font is four points smaller than the value font, floored at zero; size 18 gives
     * 14, size 3 gives 0.
     */
    private static void setAxesUnitsFontSize(int size) {
        valueFont = new Font("serif", Font.PLAIN, size);
        valueExponentFont = new Font("serif", Font.PLAIN, size - 4 > 0 ? size - 4 : 0);
    }

    public static float getLegendFontSize2D() {
        return legendFont.getSize2D();
    }

    public static float getValueExponetFontSize2D() {
        return valueExponentFont.getSize2D();
    }

    public static float getAxisMarkerFontSize2D() {
        return axisMarkerFont.getSize2D();
    }

    public static Font getValueFont() {
        return valueFont;
    }

    public static Font getValueExponentFont() {
        return valueExponentFont;
    }

    /**
     * Header offsets are three quarters of the header size and the spacing one quarter, so the
     * default 25 gives 18.75 and 6.25; value offsets are half the value size.
     */
    public static void calcOffsetsAndSize() {
        headerFontSize = headerFont.getSize2D();
        headerOuterOffset = headerFontSize * 0.75;
        headerInnerOffset = headerFontSize * 0.75;
        headerSpacing = headerFontSize * 0.25;

        valueFontSize = valueFont.getSize2D();
        valueInnerOffset = valueFontSize * 0.5;
        valueOuterOffset =valueFontSize * 0.5;
        valueExponentFontSize = valueExponentFont.getSize2D();
        // When the exponent font is no larger than the value font the offset is half the exponent
        // size, e.g. defaults 16 and 20 give 8; otherwise it is the exponent size minus half the
        // value size, e.g. 30 and 20 give 20.
        valueExponentOffset = valueExponentFontSize <= valueFontSize ? valueExponentFontSize * 0.5 : valueExponentFontSize - valueFontSize * 0.5;
    }

    public static double getValueExponentOffset() {
        return valueExponentOffset;
    }

    public static double getValueFontSize() {
        return valueFontSize;
    }

    public static double getValueInnerOffset() {
        return valueInnerOffset;
    }

    public static double getValueOuterOffset() {
        return valueOuterOffset;
    }

    public static double getHeaderFontSize() {
        return headerFontSize;
    }

    public static double getHeaderSpacing() {
        return headerSpacing;
    }

    public static double getHeaderOuterOffset() {
        return headerOuterOffset;
    }

    public static double getHeaderInnerOffset() {
        return headerInnerOffset;
    }

    public static Font getHeaderFont() {
        return headerFont;
    }

    public static Font getAxisMarkerFont() {
        return axisMarkerFont;
    }
}
