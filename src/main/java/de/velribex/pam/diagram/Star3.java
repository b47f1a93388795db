package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

public class Star3 extends Symbol {

    private static double A = 0; // A == 0 soll wahrscheinlich heissen:  unbekannte Area
    // Jedesmal, wenn die Flaeche definiert wird,
    // wird die aktuelle Area neu gesetzt, dann wird ueberprueft,
    // ob die letze verwendete Area und die Aktuelle gleich, wenn ja wird die
    // Stencil uebernommen, sonst wird sie neu berechnet
    private static Area stencil = null;

    @Override
    public void initColors() {
        setDrawColor(black);
        setFillColor(yellow);
    }

    @Override
    protected Area getStencil() {
        // Rebuilt only when Symbol.A has changed. Symbol.A is never 0, so the first call always
        // builds.
        if (A != Symbol.A) {
            A = Symbol.A;
            double w = Math.sqrt(A);
            float f = (float) (Integer.parseInt(Config.getE()) * w / Math.sqrt(2.0)); // width = sqrt(2)*half width
            GeneralPath p = new GeneralPath();
            // Triangle through (0, -f), (-f, 0) and (f, f), with f = w/√2 times the Config.getE()
            // factor; e.g. A = 8 and a factor of 1 give f = 2.
            p.moveTo(0.0f, -f);
            p.lineTo(-f, 0.0f);
            p.lineTo(f, f);
            p.closePath();
            stencil = new Area(p);
        }
        return stencil;
    }
}
