package de.velribex.pam.io.importing;

/**
 * Names one of the two components of a mixture.
 */
public enum MaterialAOrB {
	MATERIAL_A,
	MATERIAL_B
}
