/*
 * Names the two axis scalings and maps each to an integer code.
 */
package de.velribex.pam.model;

public enum AxisScaling {
    LINEAR,
    LOG;

    int toConsts() {
        return this == LINEAR ? 40 : 41;
    }
}
