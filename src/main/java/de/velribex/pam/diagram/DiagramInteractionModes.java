package de.velribex.pam.diagram;

/**
 * An enum containing possible interaction modes
 */
public enum DiagramInteractionModes {
    /**
     * Adding a constant makes any exhaustive switch over this enum fail to compile until the new
     * constant is handled.
     */
    NO_INTERACTION, ZOOM_IN_INTERACTION, MEASURE_INTERACTION;
}
