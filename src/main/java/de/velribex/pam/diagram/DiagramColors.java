/*
 * Thirteen named color choices for diagram elements, carrying no per-constant data.
 */
package de.velribex.pam.diagram;

public enum DiagramColors {
    WHITE,
    LIGHT_GRAY,
    GRAY,
    DARK_GRAY,
    BLACK,
    RED,

    YELLOW,

    BLUE,

    ORANGE,

    GREEN,

    LILAC,

    VARIABLE,
    VARIABLE_DARK,
}
