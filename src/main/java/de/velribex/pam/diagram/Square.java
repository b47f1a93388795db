package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * The DiagramComponent draws symbols representing measurement points. A symbol consists of a core figure (circle, square, ...) with fill color/pattern
 * surrounded by a line of specific color. You may change both colors, but maybe you need a function for this only during debugging. This and any other
 * class derived from Symbol is intended to be used internally only.
 */
public class Square extends Symbol {
    private static double A = 0; // A == 0 soll wahrscheinlich heissen: unbekannte Area
    private static Area stencil = null;

    @Override
    public void initColors() {
	setDrawColor(black);
	setFillColor(red);
    }

    @Override
    protected Area getStencil() {
	// Rebuilt only when Symbol.A has changed. Symbol.A is never 0, so the first call always
	// builds.
	if (A != Symbol.A) {
	    A = Symbol.A;
	    double w = Math.sqrt(A);
	    double f = 0.5 * w; // half width
	    // Starting at (-e*f, -e*f) centres the square on the origin for any Config.getE() factor
	    // e; e.g. A = 16 and e = 1 give w = 4 and a square from -2 to 2.
	    int e = Integer.parseInt(Config.getE());
	    stencil = new Area(new Rectangle2D.Double(-e * f, -e * f, e * w, e * w));
	}
	return stencil;
    }
}
