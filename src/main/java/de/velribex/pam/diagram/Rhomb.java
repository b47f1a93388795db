package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

public class Rhomb extends Symbol {

    private static double A = 0; // A == 0 soll wahrscheinlich heissen:  unbekannte Area
								 // Jedesmal, wenn die Flaeche defi-
								 // niert wird, wird die aktuelle Area neu gesetzt,
								 // dann wird ueberprueft, ob die letze verwendete Area und die
								 // Aktuelle gleich sind, wenn ja, wird die Stencil uebernommen, sonst wird
								 // sie neu berechnet
    private static Area stencil = null;

    @Override
    public void initColors() {
	setDrawColor(black);
	setFillColor(orange);
    }

    @Override
    protected Area getStencil() {
	// Stencil cached per class and rebuilt only when Symbol.A has changed. This A starts at 0 and
	// Symbol.A is never 0, so the first call always builds.
	if (A != Symbol.A) {
	    A = Symbol.A;
	    double w = Math.sqrt(A);
	    float f = (float) (Integer.parseInt(Config.getE()) * w / Math.sqrt(2.0)); // width = sqrt(2)*half width
	    GeneralPath p = new GeneralPath();
	    // Corners on the axes at distance f give a diamond centred on the origin; e.g. A = 2 with
	    // a factor of 1 gives f = 1.
	    p.moveTo(0.0f, -f);
	    p.lineTo(f, 0.0f);
	    p.lineTo(0.0f, f);
	    p.lineTo(-f, 0.0f);
	    p.closePath();
	    stencil = new Area(p);
	}
	return stencil;
    }
}
