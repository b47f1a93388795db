package de.velribex.pam.calculations;

import java.util.List;

/**
 * Work-in-progress representation of a measurement sequence at constant pressure
 */
record WipSequence(
        List<Double> temperatures,
        List<Double> volumes
) {
}
