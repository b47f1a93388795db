/*
 * Converts doubles to and from text with a dot as decimal separator. Formatting goes through one
 * DecimalFormat set up once in the static initializer. Parsing also accepts a comma, which it
 * turns into a dot before Double.valueOf reads the string.
 */
package de.velribex.pam.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class Formatting {
    private static final DecimalFormat doubleFormat; 
    
    static {
        doubleFormat = new DecimalFormat(".#");
        // getDecimalFormatSymbols returns a copy, so the changed symbols are set back.
        DecimalFormatSymbols symbols = doubleFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        doubleFormat.setDecimalFormatSymbols(symbols);
        doubleFormat.setMaximumFractionDigits(15);
        doubleFormat.setMinimumIntegerDigits(1);
    }
    
    private Formatting() { } // prevent instantiation  
    
    /**
     * At most 15 fraction digits, and trailing zeros are dropped: 2.50 gives "2.5", 3.0 gives "3",
     * and 0.25 gives "0.25".
     */
    public static String formatDouble(double value) {
        return doubleFormat.format(value);
    }    
    
    /**
     * Blanks around the text are trimmed first, so " 1,5 " parses to 1.5.
     */
    public static double parseDouble(String value) throws NumberFormatException {
    	if(value == null) throw new NumberFormatException("Failed to parse null");
        return Double.valueOf(value.trim().replace(',', '.')); 
    }
}
