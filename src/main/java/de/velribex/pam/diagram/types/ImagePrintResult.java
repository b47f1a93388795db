/*
 * Holds a diagram print result: either an image, or empty as in FAILED.
 */
package de.velribex.pam.diagram.types;

import java.awt.image.BufferedImage;
import java.util.Optional;

/**
 * @param img optional buffered image
 */
public record ImagePrintResult(Optional<BufferedImage> img) {
    public static final ImagePrintResult FAILED = new ImagePrintResult(Optional.empty());

    /**
     * Optional.of rejects null, so only pass a real image here and use FAILED otherwise.
     */
    public ImagePrintResult(BufferedImage img) {
        this(Optional.of(img));
    }
}
