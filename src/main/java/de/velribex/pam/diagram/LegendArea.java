package de.velribex.pam.diagram;

/**
 * An enum with the possible places of a legend within a diagram.
 */
public enum LegendArea {
    /**
     * NOWHERE places no legend; the others are the centre and eight compass positions.
     */
    NOWHERE, CENTER, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST;
}
