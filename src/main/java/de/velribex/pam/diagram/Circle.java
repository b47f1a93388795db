package de.velribex.pam.diagram;

import de.velribex.pam.Config;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

class Circle extends Symbol {
	private static double A = 0;
	private static Area stencil;
	
	public Circle() {}
	
	@Override
	public void initColors() {
		setDrawColor(Symbol.black);
		setFillColor(Symbol.blue);
	}
	
	@Override
	protected Area getStencil() {
		// One stencil is shared by all circles and rebuilt only when Symbol.A changes. Radius
		// follows from area: A = 4π gives r = 2 and w = 4.
		if (A != Symbol.A) {
			A = Symbol.A;
			double r = Math.sqrt(A/Math.PI);
			double w = 2*r;
			// Width and height are multiplied by Config.getE() parsed as an int; the circle
			// stays centred on the origin.
			int e = Integer.parseInt(Config.getE());
			stencil = new Area(new Ellipse2D.Double(-e*r, -e*r, e*w, e*w));
		}
		return stencil;
	}
}
