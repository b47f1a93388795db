/*
 * Holds one entry of an import protocol and writes its values into a Material. The entry has an
 * orientation type parsed from a keyword, plus a list of string-array elements whose first cell
 * names a property. setElements classifies each element as a measurement or a recognized Property
 * and builds a property list that runs parallel to the elements. setProperties relies on that
 * list, so it must come after setElements. For each element it writes one value into the Material,
 * parsing dates and decimal numbers and showing a warning dialog when parsing fails; names that
 * are not recognized go to setDynamicAttribute, which matches them against the material's dynamic
 * attributes.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.Mischungsregel;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.time.LocalDateTime;
import java.util.ArrayList;

public class ProtocolImportProperty {
	
	/**
	 * Keywords for the orientation type; getProtocolImportPropertyType compares them after
	 * lowercasing and trimming both sides.
	 */
	private static String columnIndex       = "column";
	private static String rowIndex          = "row";
	
	/**
	 * The trailing space is removed by trim during comparison, so the input "nextcellinputright"
	 * matches NEXTCELLINPUTRIGHT.
	 */
	public static String nextCellInputRight = "NextCellInputRight ";
	public static String nextCellInputDown  = "NextCellInputDown ";
	public static String nextCellInputLeft  = "NextCellInputLeft ";
	public static String nextCellInputUp    = "NextCellInputUp ";
	
	public static enum ProtocolImportPropertyTypes {
		ROW, COLUMN, NEXTCELLINPUTRIGHT, NEXTCELLINPUTDOWN, NEXTCELLINPUTLEFT, NEXTCELLINPUTUP;
		
		/**
		 * Returns null when no keyword matches; for example " Row " matches ROW. A null s throws a
		 * NullPointerException.
		 */
		public static ProtocolImportPropertyTypes getProtocolImportPropertyType(String s) {
			if(s.toLowerCase().trim().equals(rowIndex.toLowerCase().trim())) {
				return ROW;
			} else if(s.toLowerCase().trim().equals(columnIndex.toLowerCase().trim())) {
				return COLUMN;
			} else if(s.toLowerCase().trim().equals(nextCellInputRight.toLowerCase().trim())) {
				return NEXTCELLINPUTRIGHT;
			} else if(s.toLowerCase().trim().equals(nextCellInputDown.toLowerCase().trim())) {
				return NEXTCELLINPUTDOWN;
			} else if(s.toLowerCase().trim().equals(nextCellInputLeft.toLowerCase().trim())) {
				return NEXTCELLINPUTLEFT;
			} else if(s.toLowerCase().trim().equals(nextCellInputUp.toLowerCase().trim())) {
				return NEXTCELLINPUTUP;
			}
			return null;
		}
	}
	
	public static enum Property {
		MATERIAL_NAME, MATERIAL_TYPE, PRODUCER, EDITOR, DATE, COMMENT, BATCH_NR, MFR, MFR_TEST_WEIGHT, MFR_TEST_TEMPERATURE, MVR, MVR_TEST_WEIGHT, MVR_TEST_TEMPERATURE, OTHER, MEASURMENT;
		
		/**
		 * Checks run in order and the first match wins. The MFR and MVR variants share the
		 * translation keys TestWeight and TEST_TEMPERATURE, so input equal to one of those
		 * translations always resolves to the MFR variant. Any input that matches nothing returns
		 * OTHER.
		 */
		public static Property getProtocolImportPropertyType(String s) {
			if(compare("MaterialName", "MaterialName", s)) {
				return MATERIAL_NAME;
			} else if(compare("MaterialType", "MaterialType", s)) {
				return MATERIAL_TYPE;
			} else if(compare("Producer", "Producer", s)) {
				return PRODUCER;
			} else if(compare("Editor", "Editor", s)) {
				return EDITOR;
			} else if(compare("Date", "Date", s)) {
				return DATE;
			} else if(compare("Comment", "Comment", s)) {
				return COMMENT;
			} else if(compare("BatchNr", "LoadNr", s)) {
				return BATCH_NR;
			} else if(compare("MFR", "MFR", s)) {
				return MFR;
			} else if(compare("MFR Test weight", "TestWeight", s)) {
				return MFR_TEST_WEIGHT;
			} else if(compare("MFR TEST TEMPERATURE", "TEST_TEMPERATURE", s)) {
				return MFR_TEST_TEMPERATURE;
			} else if(compare("MVR", "MVR", s)) {
				return MVR;
			} else if(compare("MVR Test weight", "TestWeight", s)) {
				return MVR_TEST_WEIGHT;
			} else if(compare("MVR TEST TEMPERATURE", "TEST_TEMPERATURE", s)) {
				return MVR_TEST_TEMPERATURE;
			} 
			return OTHER;
		}
		
		/**
		 * Removes spaces and lowercases the input, then compares it with the English name and with
		 * the German and English translations of dataAccessName; for example "MFR Test Weight"
		 * becomes "mfrtestweight" and equals the name.
		 */
		private static boolean compare(String name, String dataAccessName, String stringValue) {
			boolean equal = false;
			equal = equal || stringValue.toLowerCase().replace(" ", "").equals(name.replace(" ", "").toLowerCase());
			equal = equal || stringValue.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("DE").getText(dataAccessName).replace(" ", "").toLowerCase());
			equal = equal || stringValue.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("EN").getText(dataAccessName).replace(" ", "").toLowerCase());
			return equal;
		}
	}
	
	/**
	 * Index 0 of each array holds the property name; a non-null index 1 marks the element as a
	 * measurement.
	 */
	private ArrayList<String[]> elements = new ArrayList<String[]>();
	private ProtocolImportPropertyTypes type;
	/**
	 * Parallel to elements: the entry at index i classifies elements.get(i).
	 */
	private final ArrayList<Property> property = new ArrayList<ProtocolImportProperty.Property>();
	/**
	 * Contains only the measurement elements, in order, so its indices do not line up with
	 * elements.
	 */
	private final ArrayList<ProtocolImportMeasurementProperty> measurementProperty = new ArrayList<ProtocolImportMeasurementProperty>();
	private String protocolIdentifier;
	
	public ArrayList<String[]> getElements() {
		return elements;
	}
	
	/**
	 * type must be set beforehand; a null type throws a NullPointerException here.
	 */
	public boolean isMeasurment() {
		if(type.equals(ProtocolImportPropertyTypes.COLUMN) || type.equals(ProtocolImportPropertyTypes.ROW)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both lists are appended to on each call and are never cleared.
	 */
	public void setElements(ArrayList<String[]> elements) {
		this.elements = elements;
		for (int i = 0; i < elements.size(); i++) {
			String[] element = elements.get(i);
			// A measurement element still gets a MEASURMENT slot in property, which keeps the
			// property indices aligned with elements.
			if(checkIfMeasurmentProperty(element)) {
				property.add(Property.MEASURMENT);
				measurementProperty.add(new ProtocolImportMeasurementProperty(element));
			} else {
				property.add(Property.getProtocolImportPropertyType(element[0]));
			}
		}
	}

	/**
	 * Needs arrays with at least two cells; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	private boolean checkIfMeasurmentProperty(String[] element) {
		if(element[0] != null && element[1] != null) {
			return true;
		}
		return false;
	}

	public ProtocolImportPropertyTypes getType() {
		return type;
	}
	
	public void setType(ProtocolImportPropertyTypes type) {
		this.type = type;
	}
	
	public String getProtocolIdentifier() {
		return protocolIdentifier;
	}

	public void setProtocolIdentifier(String protocolIdentifier) {
		this.protocolIdentifier = protocolIdentifier;
	}

	/**
	 * An unknown keyword leaves type null.
	 */
	public void setType(String stringType) {
		type = ProtocolImportPropertyTypes.getProtocolImportPropertyType(stringType);
	}

	/**
	 * Passes the same value for every classified element, together with that element's name, which
	 * is used for the dynamic lookup.
	 */
	public void setProperties(Material mat, boolean newMaterial, String value) {
		for (int i = 0; i < property.size(); i++) {
			setProperty(mat, newMaterial, value, property.get(i), elements.get(i)[0]);
		}
	}

	private void setProperty(Material mat, boolean newMaterial, String value, Property property, String propName) {
		switch (property) {
		case MATERIAL_NAME:
			// The name is written only for new materials, so an existing material keeps its name.
			if(newMaterial) {
				mat.setName(value);
			}
			break;
		case PRODUCER:
			// A blank value keeps an existing producer and writes "k.A." only when none is set
			// yet.
			if(!value.trim().isEmpty()) {
				mat.setString(Attrs.PRODUCER, value);
			} else if(mat.getString(Attrs.PRODUCER) == null || mat.getString(Attrs.PRODUCER).trim().isEmpty()) {
				mat.setString(Attrs.PRODUCER, "k.A.");
			}
			break;
		case EDITOR:
			if(!value.trim().isEmpty()) {
				mat.setString(Attrs.EDITOR, value);
			}
			break;
		case DATE:
			try {
				// First attempt parses day.month.year, for example "05.03.2021" gives 5 March 2021
				// at midnight. Input such as "5,3,2021" has no dot, so indexOf returns -1, the
				// substring call throws, and the comma form is tried next.
				int day = Integer.parseInt(value.substring(0, value.indexOf(".")));
				value = value.substring(value.indexOf(".") + 1);
				int month = Integer.parseInt(value.substring(0, value.indexOf(".")));
				value = value.substring(value.indexOf(".") + 1);
				int year = Integer.parseInt(value);
				mat.setDateTime(Attrs.DATE_CREATED,  LocalDateTime.of(year, month, day, 0, 0, 0, 0));
			} catch (Exception e) {
				try {
					int day = Integer.parseInt(value.substring(0, value.indexOf(",")));
					value = value.substring(value.indexOf(",") + 1);
					int month = Integer.parseInt(value.substring(0, value.indexOf(",")));
					value = value.substring(value.indexOf(",") + 1);
					int year = Integer.parseInt(value);
					mat.setDateTime(Attrs.DATE_CREATED,  LocalDateTime.of(year, month, day, 0, 0, 0, 0));
				} catch (Exception e2) {
					// Neither format parsed, so DATE_CREATED stays unchanged and only a warning
					// appears.
					Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": " + Translation.getDefault().getText("Date"));
				}
			}
			break;
		case COMMENT:
			// Unlike EDITOR, there is no blank check here, so an empty value overwrites the
			// comment.
			mat.setString(Attrs.COMMENT, value);
			break;
		case BATCH_NR:
			mat.setString(Attrs.CHARGE_NUMBER, value);
			break;
		case MFR:
			try {
				// A decimal comma is converted first, so "2,5" parses as 2.5. On failure nothing
				// is written for this attribute and a warning dialog appears.
				mat.setDouble(Attrs.MFR, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MFR") + ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		case MFR_TEST_WEIGHT:
			try {
				mat.setDouble(Attrs.MFR_TEST_WEIGHT, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MFR") + " "+  Translation.getDefault().getText("TEST_WEIGHT") +  ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		case MFR_TEST_TEMPERATURE:
			try {
				mat.setDouble(Attrs.MFR_TEST_TEMPERATURE, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MFR") + " "+  Translation.getDefault().getText("TEST_TEMPERATURE") +  ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		case MVR:
			try {
				mat.setDouble(Attrs.MVR, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MVR") + ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		case MVR_TEST_WEIGHT:
			try {
				mat.setDouble(Attrs.MVR_TEST_WEIGHT, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MVR") + " "+  Translation.getDefault().getText("TEST_WEIGHT") +  ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		case MVR_TEST_TEMPERATURE:
			try {
				mat.setDouble(Attrs.MVR_TEST_TEMPERATURE, Double.parseDouble(value.replace(",", ".")));
			} catch(NumberFormatException nfe) {
				Utils.showWarningMessage(PAMFrame.pamFrame, Translation.getDefault().getText("ParseError") + ": "  + Translation.getDefault().getText("MVR") + " "+  Translation.getDefault().getText("TEST_TEMPERATURE") +  ", " + Translation.getDefault().getText("ValueSetToNull"));
			}
			break;
		default:
			// OTHER, MATERIAL_TYPE and MEASURMENT all land here and are looked up by element name.
			setDynamicAttribute(mat, value, propName);
			break;
		}
	}

	/**
	 * Scans every dynamic attribute of the material and writes each one whose name equals propName
	 * with spaces removed, ignoring case.
	 */
	public static void setDynamicAttribute(Material mat, String value, String propName) {
		for (MaterialAttribute attrInfo : mat.dynamicAttributes()) {
			if(attrInfo.name().equalsIgnoreCase(propName.replace(" ", ""))) {
				switch (attrInfo.key()) {
				// Pattern-matching switch on the key's type chooses how the text value is
				// converted.
				case MaterialAttributeKey.DoubleAttributeKey<?> key:
					try {
						// Unparsable numbers are skipped silently and leave the attribute as it
						// was.
						mat.setDouble(key, Double.parseDouble(value.replace(",", ".")));
					} catch (NumberFormatException e) {
						// ignored
					}
					break;
				case MaterialAttributeKey.ChoiceAttributeKey<?> key:
					// Removing spaces and lowercasing makes "E, Tb" into "e,tb", which selects
					// ARRHENIUS.
					String sanitizedValue = value.replace(" ", "").strip().toLowerCase();
					if(key == Attrs.TEMPERATURANSATZ) {
						mat.setEnum(Attrs.TEMPERATURANSATZ, switch(sanitizedValue) {
						case "e,tb" -> Temperaturansatz.ARRHENIUS;
						case "tb,ts" -> Temperaturansatz.TB_TS;
						case "c1,c2" -> Temperaturansatz.C1_C2;
						// Text that is not recognized falls back to a fixed default for each
						// choice rather than leaving the value unchanged.
						default -> Temperaturansatz.TB_TS;
						});
					} else if(key == Attrs.BERECHNUNGSART_DICHTE){
						mat.setEnum(Attrs.BERECHNUNGSART_DICHTE, switch(sanitizedValue) {
							case "dichte" -> BerechnungsartDichte.DICHTE;
							case "volumen" -> BerechnungsartDichte.VOLUMEN;
							default -> BerechnungsartDichte.DICHTE;
							});
					} else 	if(key == Attrs.MOLEKUELSTRUKTUR) {
						mat.setEnum(Attrs.MOLEKUELSTRUKTUR, switch(sanitizedValue) {
						case "amorph" -> Molekuelstruktur.AMORPH;
						case "teilkristallin" -> Molekuelstruktur.TEILKRISTALLIN;
						default -> Molekuelstruktur.AMORPH;
						});
					} else 	if(key == Attrs.VISKOSITAETSANSATZ) {
						mat.setEnum(Attrs.VISKOSITAETSANSATZ, switch(sanitizedValue) {
						case "carreau" -> Viskositaetsansatz.CARREAU;
						case "yasuda" -> Viskositaetsansatz.YASUDA;
						case "potenz" -> Viskositaetsansatz.POTENZ;
						case "polynom" -> Viskositaetsansatz.POLYNOM;
						default -> Viskositaetsansatz.CARREAU;
						});
					} else 	if(key == Attrs.MISCHUNGSREGEL) {
						mat.setEnum(Attrs.MISCHUNGSREGEL, switch(sanitizedValue) {
						case "logarithmisch" -> Mischungsregel.LOGARITHMISCH;
						case "hashin" -> Mischungsregel.HASHIN;
						case "takayanagi" -> Mischungsregel.TAKAYANAGI;
						case "einstein" -> Mischungsregel.EINSTEIN;
						// Both spellings map to the same rule, as they also do on the next line.
						case "kataoka", "katoka" -> Mischungsregel.KATAOKA;
						case "mantford", "mantfort" -> Mischungsregel.MANTFORD;
						case "taylor" -> Mischungsregel.TAYLOR;
						case "grunberg" -> Mischungsregel.GRUNBERG;
						default -> Mischungsregel.LOGARITHMISCH;
						});
					}
					// Choice keys other than the five listed are left unchanged.
					break;
				case MaterialAttributeKey.StringAttributeKey key:
					mat.setString(key, value);
					break;
				case MaterialAttributeKey.DateTimeAttributeKey key:
					// A date-time attribute whose name matches ends the import with a
					// RuntimeException.
					throw new RuntimeException("unreachable");
				}
			}
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList<ProtocolImportMeasurementProperty> getMeasurmentProperties() {
		return measurementProperty;
	}

	public ArrayList<Property> getProperties() {
		return property;
	}
	
}
