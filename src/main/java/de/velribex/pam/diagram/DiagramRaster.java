package de.velribex.pam.diagram;

/**
 * An enum containing possible rasters for diagrams.
 */
public enum DiagramRaster {
    /**
     * Ordered from no raster to the finest raster. Keep that order if code compares these by
     * ordinal.
     */
    NO_RASTER, ROUGH_RASTER, FINE_RASTER;
}
