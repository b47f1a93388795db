/*
 * Holds one export definition's texts and number-format settings in package-visible fields that
 * the constructor fills.
 */
package de.velribex.pam.export;

class Export {
		String name;
		String seperator;
		String header;
		String dataFormat;
		String footer;
		String dfltFormat;
		boolean formatDotToComma; 
		
		/**Konstruktor für die Klasse Export.
		 */
		Export(String name, String seperator, String header, String dataFormat, String footer, String dfltFormat, boolean formatDotToComma) {
			this.name = name;
			this.seperator  = seperator;
			// A null header, data format or footer becomes an empty string, and a null default
			// format becomes "#####0.00"; name and separator are stored as given and may stay
			// null.
			this.header     = header != null ? header : "";
			this.dataFormat = dataFormat != null ? dataFormat : "";
			this.footer     = footer != null ? footer : "";
			this.dfltFormat = dfltFormat != null ? dfltFormat : "#####0.00";
			this.formatDotToComma = formatDotToComma;
		}
	
}
