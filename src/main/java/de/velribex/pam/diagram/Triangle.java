package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * The DiagramComponent draws symbols representing measurement points. A symbol consists of a core figure (circle, square, ...) with fill color/pattern
 * surrounded by a line of specific color. You may change both colors, but maybe you need a function for this only during debugging. This and any other
 * class derived from Symbol is intended to be used internally only.
 */
public class Triangle extends Symbol {

    private static double A = 0; // A == 0 soll wahrscheinlich heissen:  unbekannte Area

    // jedesmal, wenn die Flaeche definiert wird, wird die aktuelle Area neu gesetzt,
    // dann wird ueberprueft, ob die letze verwendete Area und die aktuelle
    // gleich, wenn ja wird die Stencil uebernommen, sonst wird sie neu berechnet
    private static Area stencil = null;

    @Override
    public void initColors() {
        setDrawColor(black);
        setFillColor(green);
    }

    @Override
    protected Area getStencil() {
        // Rebuilt only when Symbol.A has changed. Symbol.A is never 0, so the first call always
        // builds.
        if (A != Symbol.A) {
            A = Symbol.A;
            // Side of an equilateral triangle of area A, times the Config.getE() factor. Area =
            // √3/4·a², so a = √(4A/√3); e.g. A = √3 gives a = 2.
            double a = Integer.parseInt(Config.getE()) * Math.sqrt(A * (4.0 / Math.sqrt(3.0))); // side length
            float x = (float) (0.5 * a); // half width
            // The apex sits y1 above the origin and the base y2 below it. Their sum, √3·x, is the
            // full height; e.g. x = 1 gives about 1.01 and 0.72.
            float y1 = (float) (7.0 / (4.0 * Math.sqrt(3.0)) * x);  // body of triangle precedes center this far
            float y2 = (float) (5.0 / (4.0 * Math.sqrt(3.0)) * x);  // body of triangle follows center this far
            GeneralPath p = new GeneralPath();
            p.moveTo(0.0f, -y1);
            p.lineTo(x, y2);
            p.lineTo(-x, y2);
            p.closePath();
            stencil = new Area(p);
        }
        return stencil;
    }

}
