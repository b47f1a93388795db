/*
 * Ordered attribute versions; ordinals index per-version arrays, LATEST is last, COUNT their
 * number.
 */
package de.velribex.pam.model;

public enum MaterialAttributesVersion {
	
	PAM_3_0,
	PAM_3_1;
	
	public static final MaterialAttributesVersion LATEST = values()[values().length-1];
	public static final int COUNT = LATEST.ordinal() + 1; 
}
