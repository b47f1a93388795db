/*
 * Widens the rectangle by the integer from Config.getE(); position and height pass unchanged, and
 * a non-integer setting throws NumberFormatException.
 */
package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Rectangle2D;

/**
 * A Rectangle used in diagrams
 */
public class Rectangle extends Rectangle2D.Double {

    private static final long serialVersionUID = 6854262509476147977L;

    public Rectangle(double x, double y, double w, double h) {
        super(x, y, Integer.parseInt(Config.getE()) * w, h);
    }

}
