package de.velribex.pam.diagram;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * The DiagramComponent draws symbols representing measurement points. A symbol consists of a core figure (circle, square, ...) with fill color/pattern
 * surrounded by a line of specific color. You may change both colors, but maybe you need a function for this only during debugging. This and any other
 * class derived from Symbol is intended to be used internally only.
 */
public class Star extends Symbol {

    private static double A = 0;
    // A == 0 soll wahrscheinlich heissen:  unbekannte Area
    // jedesmal, wenn die Flaeche definiert wird, wird die aktuelle Area neu gesetzt,
    // dann wird ueberprueft, ob die letze verwendete Area und die aktuelle
    // gleich, wenn ja wird die Stencil uebernommen, sonst wird sie neu berechnet
    private static Area stencil = null;

    @Override
    public void initColors() {
        setDrawColor(black);
        setFillColor(lilac);
    }

    @Override
    protected Area getStencil() {
        // Rebuilt only when Symbol.A has changed. Symbol.A is never 0, so the first call always
        // builds.
        if (A != Symbol.A) {
            A = Symbol.A;
            // Truncated to an int, so an area below 1 gives f = 0 and an empty shape; e.g. A = 10
            // gives f = 3.
            int f = (int) (Math.sqrt(A)); // half width
            GeneralPath p = new GeneralPath();
            // Two outlines between the corners (-f, f) and (f, -f), each passing through a point
            // at plus or minus f/2. Area closes each open subpath. No Config.getE() factor is
            // applied here.
            p.moveTo(-f, f);
            p.lineTo(f, -f);
            p.lineTo(-f / 2.0, -f / 2.0);
            p.lineTo(-f, f);
            p.lineTo(f / 2.0, f / 2.0);
            p.moveTo(f, -f);
            p.lineTo(-f, f);
            p.lineTo(f / 2.0, f / 2.0);
            p.lineTo(f, -f);
            p.lineTo(-f / 2.0, -f / 2.0);
            stencil = new Area(p);
        }
        return stencil;
    }

}
