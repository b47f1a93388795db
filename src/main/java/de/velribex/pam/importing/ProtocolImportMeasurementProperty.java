/*
 * Turns one row of protocol-import settings, given as a string array, into a measurement
 * description: a type, a sub-type, an input or output role, a display name, a unit choice and a
 * log-scaling flag. The constructor resolves the type, sub-type, in/out and unit cells through the
 * nested enums' lookup methods. Those methods match text case- and space-insensitively against
 * English literals and the DE and EN translations, and fall back to a default constant when
 * nothing matches. Missing cells get derived defaults: the role from the type and sub-type pair,
 * scaling from the type, and names from the translated enum names. Accessors then read or
 * overwrite the parsed fields; setUnitValue also strips brackets, and getMeasurmentType turns the
 * type into a numeric code.
 */
package de.velribex.pam.importing;

import de.velribex.pam.Translation;

@SuppressWarnings("restriction")
public class ProtocolImportMeasurementProperty {

	/**
	 * Main kind of measurement a row describes; FREE_MEASURMENT_TYPE is the fallback for any text
	 * that matches none of the others.
	 */
	public enum ProtocolImportMeasurementType  {
		FREE_MEASURMENT_TYPE, VISCOSITY, DENSITY, SPEC_VOLUME, THERMAL_CONDUCTIVITY, HEAT_CAPACITY, ENTHALPY;
		
		/**
		 * Tries the candidates in a fixed order and returns the first hit, so if one key's
		 * translation equals a later candidate's text, the earlier constant wins. A null argument
		 * throws NullPointerException inside compare, because value.toLowerCase() is called first.
		 */
		public static ProtocolImportMeasurementType getProtocolImportMeasurementType(String x) {
			if(compare("viscosity", "Viskositaet", x)) return VISCOSITY;
			if(compare("density", "Dichte", x)) return DENSITY;
			if(compare("SpecVolumen", "SpezVolumen", x)) return SPEC_VOLUME;
			if(compare("ThermalConductivity", "Waermeleitfaehigkeit", x)) return THERMAL_CONDUCTIVITY;
			if(compare("HeatCapacity", "SpezWaermekapazitaet", x)) return HEAT_CAPACITY;
			if(compare("entalpy", "Enthalpy", x)) return ENTHALPY;
			return FREE_MEASURMENT_TYPE;
		}
		
		/**
		 * Display text in the default language; the only constant not tested above,
		 * FREE_MEASURMENT_TYPE, gets the "FreierMesstyp" text.
		 */
		public String getName() {
			if(this == VISCOSITY) return Translation.getDefault().getText("Viskositaet");
			if(this == DENSITY) return Translation.getDefault().getText("Density");
			if(this == SPEC_VOLUME) return Translation.getDefault().getText("SpezVolumen");
			if(this == THERMAL_CONDUCTIVITY) return Translation.getDefault().getText("HeatConductivityTT");
			if(this == HEAT_CAPACITY) return Translation.getDefault().getText("SpezWaermekapazitaet");
			if(this == ENTHALPY) return Translation.getDefault().getText("Enthalpy");
			return Translation.getDefault().getText("FreierMesstyp");
		}
		
		// Case- and space-insensitive match against the plain name and its German and English translations
		private static boolean compare(String enString, String deVariableName, String value ) {
			boolean equal = false;
			// Both sides are lowercased and stripped of spaces, so "Heat Capacity" becomes
			// "heatcapacity" and matches "HeatCapacity". Only the space character is removed, not
			// tabs or other whitespace. Because of the short-circuit "equal ||", later
			// translations are not looked up once a match is found.
			equal = equal || value.toLowerCase().replace(" ", "").equals(enString.replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("DE").getText(deVariableName).replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("EN").getText(deVariableName).replace(" ", "").toLowerCase());
			return equal;
		}

		/**
		 * Default unit text per type and role: the outer switch picks the type and an inner switch
		 * expression over all three roles picks the unit, e.g. VISCOSITY with INPUT_VALUE_2 gives
		 * "1/s". Types without a second input return an empty string for INPUT_VALUE_2, and
		 * FREE_MEASURMENT_TYPE returns empty for every role.
		 */
		public static String getDefaultUnit(ProtocolImportMeasurementType modType, ProtocolImportMeasurementInOut value) {
			switch (modType) {
			case FREE_MEASURMENT_TYPE:
				return "";
			case VISCOSITY:
				return switch (value) {
	            	case INPUT_VALUE_1 -> "°C";
	            	case INPUT_VALUE_2 -> "1/s";
	            	case OUTPUT_VALUE -> "Pas";
	        	};
			case DENSITY:
				return switch (value) {
					case INPUT_VALUE_1 -> "°C";
            		case INPUT_VALUE_2 -> "bar";
            		case OUTPUT_VALUE -> "g/cm³";
	        	};
			case SPEC_VOLUME:
				return switch (value) {
					case INPUT_VALUE_1 -> "°C";
            		case INPUT_VALUE_2 -> "bar";
            		case OUTPUT_VALUE -> "cm³/g";
	        	};
			case THERMAL_CONDUCTIVITY:
				return switch (value) {
					case INPUT_VALUE_1 -> "°C";
            		case INPUT_VALUE_2 -> "";
            		case OUTPUT_VALUE -> "W/(mK)";
            	};
			case HEAT_CAPACITY:
				return switch (value) {
					case INPUT_VALUE_1 -> "°C";
            		case INPUT_VALUE_2 -> "";
            		case OUTPUT_VALUE -> "J/(gK)";
    	        };
			case ENTHALPY:
				return switch (value) {
    	        	case INPUT_VALUE_1 -> "°C";
                	case INPUT_VALUE_2 -> "";
                	case OUTPUT_VALUE -> "J/g";
	            };
			}
			// The outer switch is a statement, which Java does not treat as exhaustive over an
			// enum, so this return is needed to compile even though every constant returns above.
			return "";
		}
	}
	
	/**
	 * Quantities that one column of a measurement can hold; OTHER is the fallback and has no
	 * display name.
	 */
	public enum ProtocolImportMeasurementSubTypes {
		TEMPERATURE, ENTHALPY, HEAT_CAPACITY, THERMAL_CONDUCTIVITY, PRESSURE, DENSITY, VISCOSITY, SHEAR_RATE, SPEC_VOLUME, OTHER;
		
		/**
		 * Checked in order with the first match winning, as in the type lookup; TEMPERATURE,
		 * PRESSURE and SHEAR_RATE exist only as sub-types and are tried first.
		 */
		public static ProtocolImportMeasurementSubTypes getProtocolImportMeasurementType(String x) {
			if(compare("Temperatur", "Temperatur", x)) return TEMPERATURE;
			if(compare("pressure", "Druck", x)) return PRESSURE;
			if(compare("shearRate", "Schergeschwindigkeit", x)) return SHEAR_RATE;
			if(compare("viscosity", "Viskositaet", x)) return VISCOSITY;
			if(compare("density", "Dichte", x)) return DENSITY;
			if(compare("SpecVolumen", "SpezVolumen", x)) return SPEC_VOLUME;
			if(compare("ThermalConductivity", "Waermeleitfaehigkeit", x)) return THERMAL_CONDUCTIVITY;
			if(compare("HeatCapacity", "SpezWaermekapazitaet", x)) return HEAT_CAPACITY;
			if(compare("entalpy", "Enthalpy", x)) return ENTHALPY;
			return OTHER;
		}
		
		/**
		 * Same rule as ProtocolImportMeasurementType.compare; each of the three enums keeps its
		 * own private copy, so a change to matching must be made in all three.
		 */
		private static boolean compare(String enString, String deVariableName, String value ) {
			boolean equal = false;
			equal = equal || value.toLowerCase().replace(" ", "").equals(enString.replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("DE").getText(deVariableName).replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("EN").getText(deVariableName).replace(" ", "").toLowerCase());
			return equal;
		}
		
		/**
		 * Returns an empty string for OTHER, which the outer constructor treats as having no known
		 * name and replaces with the raw cell text.
		 */
		public String getName() {
			if(this == TEMPERATURE) return Translation.getDefault().getText("Temperatur");
			if(this == PRESSURE) return Translation.getDefault().getText("Druck"); 
			if(this == SHEAR_RATE) return Translation.getDefault().getText("Schergeschwindigkeit"); 
			if(this == VISCOSITY) return Translation.getDefault().getText("Viskositaet");
			if(this == DENSITY) return Translation.getDefault().getText("Density");
			if(this == SPEC_VOLUME) return Translation.getDefault().getText("SpezVolumen");
			if(this == THERMAL_CONDUCTIVITY) return Translation.getDefault().getText("HeatConductivityTT");
			if(this == HEAT_CAPACITY) return Translation.getDefault().getText("SpezWaermekapazitaet");
			if(this == ENTHALPY) return Translation.getDefault().getText("Enthalpy");
			return "";
		}
	}
	
	public enum ProtocolImportMeasurementInOut { //Ein-/Ausgang für Messkurve
		INPUT_VALUE_1, INPUT_VALUE_2, OUTPUT_VALUE;
		
		/**
		 * Recognizes "iv1", "iv2", "ov" and their translations through compare, or the short forms
		 * "x1", "x2", "y" after trimming and lowercasing; unrecognized text falls back to
		 * INPUT_VALUE_1. The short forms are trimmed rather than space-stripped, so " y " matches.
		 */
		public static ProtocolImportMeasurementInOut getInOut(String value) {
			if(compare("iv1", "MeasurementInputValue1", value) || value.trim().toLowerCase().equals("x1")) return INPUT_VALUE_1;
			if(compare("iv2", "MeasurementInputValue2", value) || value.trim().toLowerCase().equals("x2")) return INPUT_VALUE_2;
			if(compare("ov", "MeasurementOutputValue", value) || value.trim().toLowerCase().equals("y")) return OUTPUT_VALUE;
			return INPUT_VALUE_1;
		}
		
		private static boolean compare(String enString, String deVariableName, String value ) {
			boolean equal = false;
			equal = equal || value.toLowerCase().replace(" ", "").equals(enString.replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("DE").getText(deVariableName).replace(" ", "").toLowerCase());
			equal = equal || value.toLowerCase().replace(" ", "").equals(Translation.getForLanguage("EN").getText(deVariableName).replace(" ", "").toLowerCase());
			return equal;
		}
		
		/**
		 * Derives the role when the row leaves the in/out cell empty: for every listed type,
		 * temperature is the first input, shear rate or pressure the second input, and the
		 * sub-type named like the type itself the output. Any pair not listed, such as DENSITY
		 * with SHEAR_RATE or any FREE_MEASURMENT_TYPE row, returns INPUT_VALUE_1.
		 */
		public static ProtocolImportMeasurementInOut getInOutByMeasurmentSubType(ProtocolImportMeasurementType measurmentType, ProtocolImportMeasurementSubTypes measurmentSubType) {
			if(measurmentType == ProtocolImportMeasurementType.VISCOSITY) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.SHEAR_RATE) return INPUT_VALUE_2;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.VISCOSITY) return OUTPUT_VALUE;
			}
			else if(measurmentType == ProtocolImportMeasurementType.DENSITY) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.PRESSURE) return INPUT_VALUE_2;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.DENSITY) return OUTPUT_VALUE;
			}
			else if(measurmentType == ProtocolImportMeasurementType.SPEC_VOLUME) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.PRESSURE) return INPUT_VALUE_2;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.SPEC_VOLUME) return OUTPUT_VALUE;
			}
			else if(measurmentType == ProtocolImportMeasurementType.THERMAL_CONDUCTIVITY) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.THERMAL_CONDUCTIVITY) return OUTPUT_VALUE;
			}
			else if(measurmentType == ProtocolImportMeasurementType.HEAT_CAPACITY) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.HEAT_CAPACITY) return OUTPUT_VALUE;
			}
			else if(measurmentType == ProtocolImportMeasurementType.ENTHALPY) {
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.TEMPERATURE) return INPUT_VALUE_1;
				if(measurmentSubType == ProtocolImportMeasurementSubTypes.ENTHALPY) return OUTPUT_VALUE;
			}
			return INPUT_VALUE_1;
		}
		
		/**
		 * Default log-scaling flag. The result depends only on modType, so VISCOSITY gives true
		 * for every role and all other types give false. As a switch expression without a default,
		 * it stops compiling if a type is added without a case.
		 */
		public static boolean getScalingByMeasurmentInOut(ProtocolImportMeasurementType modType, ProtocolImportMeasurementInOut value) {
			return switch (modType) {
				case FREE_MEASURMENT_TYPE -> false;
				case VISCOSITY -> true;
				case DENSITY -> false;
				case SPEC_VOLUME -> false;
				case THERMAL_CONDUCTIVITY -> false;
				case HEAT_CAPACITY -> false;
				case ENTHALPY -> false;
			};
		}
		
	}

	/**
	 * How a row gives its unit: DEFAULT for a blank cell, one of the NEXTCELLINPUT constants when
	 * the cell equals the matching marker string from ProtocolImportProperty, or VALUE when the
	 * cell text is itself the unit.
	 */
	public enum ProtocolImportMeasurementUnit {
		DEFAULT, VALUE, NEXTCELLINPUTRIGHT, NEXTCELLINPUTDOWN, NEXTCELLINPUTLEFT, NEXTCELLINPUTUP;
		
		/**
		 * Null or blank text returns DEFAULT before any other check, so toLowerCase is never
		 * called on null. The marker comparisons trim and lowercase both sides, and any other text
		 * becomes VALUE.
		 */
		public static ProtocolImportMeasurementUnit getUnit(String x) {
			if(x == null || x.trim().isEmpty())
				return DEFAULT;
			if(x.toLowerCase().trim().equals(ProtocolImportProperty.nextCellInputRight.toLowerCase().trim()))
				return NEXTCELLINPUTRIGHT;
			if(x.toLowerCase().trim().equals(ProtocolImportProperty.nextCellInputDown.toLowerCase().trim()))
				return NEXTCELLINPUTDOWN;
			if(x.toLowerCase().trim().equals(ProtocolImportProperty.nextCellInputLeft.toLowerCase().trim()))
				return NEXTCELLINPUTLEFT;
			if(x.toLowerCase().trim().equals(ProtocolImportProperty.nextCellInputUp.toLowerCase().trim()))
				return NEXTCELLINPUTUP;
			return VALUE;
		}
	}

	/**
	 * Expects at least five cells: type, sub-type, in/out, name and unit. Cells 0 and 1 must not
	 * be null, since their lookups call toLowerCase on them. Cells 2 to 4 may be null and then
	 * take derived defaults.
	 */
	public ProtocolImportMeasurementProperty(String[] element) {
		measurementType = ProtocolImportMeasurementType.getProtocolImportMeasurementType(element[0]);
		measurementSubType = ProtocolImportMeasurementSubTypes.getProtocolImportMeasurementType(element[1]);
		measurmentSubTypeName = measurementSubType.getName();
		// An unrecognized sub-type (OTHER) has an empty name, so the original cell text is kept
		// for display instead.
		if(measurmentSubTypeName.equals("")) {
			measurmentSubTypeName = element[1];
		}
		// A "log" or "lin" marker in the in/out column sets the scaling explicitly and is stripped before parsing
		if(element[2] == null) {
			// The role must be derived before scaling, because getScalingByMeasurmentInOut
			// receives it as an argument.
			inOutType = ProtocolImportMeasurementInOut.getInOutByMeasurmentSubType(measurementType, measurementSubType);
			setLogScaling(ProtocolImportMeasurementInOut.getScalingByMeasurmentInOut(measurementType, inOutType));
		}
		else if(element[2].toLowerCase().contains("log") == true) {
			setLogScaling(true);
			element[2] = element[2].toLowerCase().replace("log", "");
			inOutType = ProtocolImportMeasurementInOut.getInOut(element[2]);
		}	
		else if(element[2].toLowerCase().contains("lin") == true) {
			setLogScaling(false);
			element[2] = element[2].toLowerCase().replace("lin", "");
			inOutType = ProtocolImportMeasurementInOut.getInOut(element[2]);
		}
		else {
			// Without a marker, scaling is derived from the type, just as in the null case.
			inOutType = ProtocolImportMeasurementInOut.getInOut(element[2]);
			setLogScaling(ProtocolImportMeasurementInOut.getScalingByMeasurmentInOut(measurementType, inOutType));
		}
		// A given name is taken verbatim; otherwise the translated type name is used, e.g. the
		// FREE_MEASURMENT_TYPE text for an unknown type.
		if(element[3] != null)
			measurmentName = element[3];
		else measurmentName = measurementType.getName();
		unitType = ProtocolImportMeasurementUnit.getUnit(element[4]);
		// Only a literal unit is stored. It is assigned directly rather than through setUnitValue,
		// so brackets are kept here; for the other unit kinds, unitValue keeps its empty default.
		if(unitType == ProtocolImportMeasurementUnit.VALUE) {
			unitValue = element[4];
		}
	}
	
	/**
	 * Field initializers run before the constructor body even though they are declared after it,
	 * so these defaults hold for anything the constructor does not assign.
	 */
	private ProtocolImportMeasurementType measurementType = ProtocolImportMeasurementType.FREE_MEASURMENT_TYPE;
	private ProtocolImportMeasurementSubTypes measurementSubType = ProtocolImportMeasurementSubTypes.OTHER;
	private ProtocolImportMeasurementInOut inOutType = ProtocolImportMeasurementInOut.INPUT_VALUE_1;
	private ProtocolImportMeasurementUnit unitType = ProtocolImportMeasurementUnit.DEFAULT;
	private String unitValue = "";
	private String measurmentName = "Free Measurment";
	private String measurmentSubTypeName = "x1";
	private boolean logScaling = false;
	
	public ProtocolImportMeasurementType getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(ProtocolImportMeasurementType measurementType) {
		this.measurementType = measurementType;
	}

	public ProtocolImportMeasurementSubTypes getMeasurementSubType() {
		return measurementSubType;
	}

	public void setMeasurementSubType(ProtocolImportMeasurementSubTypes measurementSubType) {
		this.measurementSubType = measurementSubType;
	}

	public ProtocolImportMeasurementInOut getInOutType() {
		return inOutType;
	}

	public void setInOutType(ProtocolImportMeasurementInOut inOutType) {
		this.inOutType = inOutType;
	}

	public String getMeasurmentName() {
		return measurmentName;
	}

	public void setMeasurmentName(String measurmentName) {
		this.measurmentName = measurmentName;
	}
	
	public String getMeasurmentSubTypeName() {
		return measurmentSubTypeName;
	}

	public void setMeasurmentSubTypeName(String measurmentSubTypeName) {
		this.measurmentSubTypeName = measurmentSubTypeName;
	}

	/**
	 * Maps the type to a fixed integer code, 100 to 106 in declaration order; the exhaustive
	 * switch expression fails to compile if a constant is added without a code.
	 */
	public int getMeasurmentType() {
		return switch (getMeasurementType()) {
			case FREE_MEASURMENT_TYPE -> 100;
			case VISCOSITY -> 101;
			case DENSITY -> 102;
			case SPEC_VOLUME -> 103;
			case THERMAL_CONDUCTIVITY -> 104;
			case HEAT_CAPACITY -> 105;
			case ENTHALPY -> 106;
		};
	}

	public ProtocolImportMeasurementUnit getUnitType() {
		return unitType;
	}

	public void setUnitType(ProtocolImportMeasurementUnit unitType) {
		this.unitType = unitType;
	}

	public String getUnitValue() {
		return unitValue;
	}

	/**
	 * Removes only the first "[" and then the first "]" that remains, e.g. "[Pas]" becomes "Pas",
	 * while "[a][b]" becomes "a[b]". A null argument throws NullPointerException at the first
	 * contains call.
	 */
	public void setUnitValue(String unitValue) {
		if(unitValue.contains("[")) {
			int pos = unitValue.indexOf("[");
			unitValue = unitValue.substring(0, pos) + unitValue.substring(pos + 1);
		}
		if(unitValue.contains("]")) {
			int pos = unitValue.indexOf("]");
			unitValue = unitValue.substring(0, pos) + unitValue.substring(pos +1);
		}
		this.unitValue = unitValue;
	}

	public boolean isLogScaling() {
		return logScaling;
	}

	/**
	 * The constructor sets this either from an explicit log/lin marker or from
	 * getScalingByMeasurmentInOut.
	 */
	public void setLogScaling(boolean logScaling) {
		this.logScaling = logScaling;
	}


	
}
