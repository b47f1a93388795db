/*
 * Number of values per point: PAIR gives 2, TRIPEL gives 3.
 */
package de.velribex.pam.model;

public enum MeasurementColumns {
	PAIR, TRIPEL;
	public int numberOfValues() {
		return (this == PAIR) ? 2 : 3;
	}
}
