package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class Star2 extends Symbol {

    private static double A = 0; // A == 0 soll wahrscheinlich heissen:  unbekannte Area
    // Jedesmal, wenn die Flaeche definiert wird,
    // wird die aktuelle Area neu gesetzt, dann wird ueberprueft,
    // ob die letze verwendete Area und die Aktuelle gleich, wenn ja wird die
    // Stencil uebernommen, sonst wird sie neu berechnet
    private static Area stencil = null;

    @Override
    public void initColors() {
        setDrawColor(black);
        setFillColor(lightGray);
    }

    @Override
    protected Area getStencil() {
        // Rebuilt only when Symbol.A has changed. Symbol.A is never 0, so the first call always
        // builds.
        if (A != Symbol.A) {
            A = Symbol.A;
            double w = Math.sqrt(A);
            double f = 0.5 * w; // half width
            // With a factor of 1 the bar is w/2 wide and 1.5w high from (-f, -f); e.g. w = 4 spans
            // x from -2 to 0 and y from -2 to 4.
            stencil = new Area(new Rectangle2D.Double(-f, -f, Integer.parseInt(Config.getE()) * w / 2.0, Integer
                    .parseInt(Config.getE())
                    * w * 1.5));
        }
        return stencil;
    }
}
