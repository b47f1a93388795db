/*
 * Adds only a constructor passing the end points (x1, y1) and (x2, y2) to Line2D.Double.
 */
package de.velribex.pam.diagram;

import java.awt.geom.Line2D;

/**
 * A line used in diagrams
 */
public class Line extends Line2D.Double {

    private static final long serialVersionUID = 1924838464737227495L;

    public Line(double x1, double y1, double x2, double y2) {
        super(x1, y1, x2, y2);
    }

}
