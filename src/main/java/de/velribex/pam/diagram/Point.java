package de.velribex.pam.diagram;

import java.awt.geom.Point2D;

/**
 * A point used in coordinate systems of diagrams
 */
public final class Point extends Point2D.Double {

    /**
     * Plain Point2D.Double in diagram coordinates; final, so it cannot be subclassed.
     */
    public Point(double x, double y) {
        super(x, y);
    }

}
