/*
 * Base of the point markers: each subclass builds a cached shape, its stencil, sized from the
 * shared area A, and the constructor adds that shape into this Area and sets the subclass colours.
 * createSymbol chooses the subclass by index and then adjusts the fill colour for the requested
 * DiagramColors, after which translate places the marker and render paints it. setArea must be
 * called before symbols are created, since a symbol keeps the shape it was built with.
 */
package de.velribex.pam.diagram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * The DiagramComponent draws symbols representing measurement points. A symbol consists of a core figure (circle, square, ...) with fill color/pattern
 * surrounded by a line of specific color. You may change both colors, but maybe you need a function for this only during debugging. This and any other
 * class derived from Symbol is intended to be used internally only.
 */
public abstract class Symbol extends Area {
    public static final Color white = new Color(255, 255, 255);
    public static final Color lightGray = new Color(192, 192, 192);
    public static final Color gray = new Color(128, 128, 128);
    public static final Color darkGray = new Color(96, 96, 96);
    public static final Color black = new Color(0, 0, 0);
    public static final Color red = new Color(255, 0, 0);
    public static final Color yellow = new Color(230, 230, 0);
    public static final Color blue = new Color(0, 0, 255);
    public static final Color orange = new Color(255, 128, 0);
    public static final Color green = new Color(0, 160, 0);
    public static final Color lilac = new Color(255, 64, 255);
    /**
     * Target area shared by the subclasses; those such as Square keep their own last value and
     * rebuild their stencil only when it differs from this one.
     */
    protected static double A = 1;
    private Color drawColor;
    private Color fillColor;

    public Symbol() {
	add(getStencil());
	initColors();
    }

    /**
     * Non-positive values are ignored, so 0 or -5 leave the previous area in place.
     */
    public static void setArea(double A) {
	if (A > 0) {
	    Symbol.A = A;
	}
    }

    /**
     * Measures the stencil for the current area, not this translated shape, so it ignores
     * position; a Square with area 16 and a factor of 1 from Config.getE() gives 4.
     */
    public double getDiameter() {
	return Math.max(getStencil().getBounds2D().getWidth(), getStencil().getBounds2D().getHeight());
    }

    public void initColors() {
        setDrawColor(black);
        setFillColor(gray); // Wird aus dem Konstruktor aufgerufen,
        // benoetigt hier aber u.U. Initialisierungen durch die abgeleitete Klasse.
    }

    public void setDrawColor(Color c) {
        if (c != null) {
            drawColor = c;
	    }
    }

    public Color getDrawColor() {
	return drawColor;
    }

    public void setFillColor(Color c) {
        if (c != null) {
            fillColor = c;
        }
    }

    /**
     * Integer division scales each channel to two thirds, e.g. orange (255, 128, 0) becomes (170,
     * 85, 0).
     */
    private void darkenFillColor() {
        fillColor = new Color(fillColor.getRed() * 2 / 3, fillColor.getGreen() * 2 / 3, fillColor.getBlue() * 2 / 3);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void translate(double tx, double ty) {
        transform(AffineTransform.getTranslateInstance(tx, ty));
    }

    public void render(Graphics2D g2) {
        if (g2 == null) {
            return;
        }
        // Filling before drawing keeps the outline on top of the fill.
        g2.setColor(fillColor);
        g2.fill(this);
        g2.setColor(drawColor);
        g2.draw(this);
    }

    protected abstract Area getStencil();

    /**
     * Indices 0 to 6 pick a shape and any other index falls back to Circle; VARIABLE keeps the
     * subclass fill, VARIABLE_DARK darkens it, a named colour replaces it, and any other value
     * leaves it, while the draw colour is never changed here.
     */
    protected static Symbol createSymbol(int symbolIndex, DiagramColors lineColor) {
        Symbol symbol = null;
        if (symbolIndex == 0) {
            symbol = new Circle();
        } else if (symbolIndex == 1) {
            symbol = new Square();
        } else if (symbolIndex == 2) {
            symbol = new Triangle();
        }
        else if (symbolIndex == 3) {
            symbol = new Rhomb();
        } else if (symbolIndex == 4) {
            symbol = new Star();
        } else if (symbolIndex == 5) {
            symbol = new Star2();
        } else if (symbolIndex == 6) {
            symbol = new Star3();
        } else {
            symbol = new Circle();
        }

        if (lineColor == DiagramColors.VARIABLE) {
            return symbol;
        }
        if (lineColor == DiagramColors.VARIABLE_DARK) {
            symbol.darkenFillColor();
            return symbol;
        }
        // Symbolfuellfarbe = vom Benutzer gewaehlte Farbe
        if (lineColor == DiagramColors.WHITE) {
            symbol.setFillColor(white);
        } else if (lineColor == DiagramColors.LIGHT_GRAY) {
            symbol.setFillColor(lightGray);
        } else if (lineColor == DiagramColors.GRAY) {
            symbol.setFillColor(gray);
        } else if (lineColor == DiagramColors.DARK_GRAY) {
            symbol.setFillColor(darkGray);
        } else if (lineColor == DiagramColors.BLACK) {
            symbol.setFillColor(black);
        } else if (lineColor == DiagramColors.RED) {
            symbol.setFillColor(red);
        } else if (lineColor == DiagramColors.YELLOW) {
            symbol.setFillColor(yellow);
        } else if (lineColor == DiagramColors.BLUE) {
            symbol.setFillColor(blue);
        } else if (lineColor == DiagramColors.ORANGE) {
            symbol.setFillColor(orange);
        } else if (lineColor == DiagramColors.GREEN) {
            symbol.setFillColor(green);
        } else if (lineColor == DiagramColors.LILAC) {
            symbol.setFillColor(lilac);
        }

        return symbol;
    }
}
