/*
 * Holds application-wide constants: version and build data read at class initialisation from a
 * properties resource on the classpath, and plain numeric codes for material, data, function and
 * option types. Field initialisers run in textual order, so the version fields are filled before
 * the static block builds the version strings from them. If build.properties is present, the build
 * counts as a production build; otherwise build.dev.properties supplies the values and the build
 * date is today. A missing numeric key or an unreadable resource fails class initialisation, so
 * the first use of Const then throws.
 */
package de.velribex.pam;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Properties;

/**
 * Konstantenklasse
 * 
 */
public class Const
{

	/**
	 * Each of these calls opens and parses the properties resource afresh. For a missing key,
	 * Integer.parseInt receives null and throws NumberFormatException.
	 */
	public static final int    VERSION_MAJOR      = Const.parseIntFromProperties("version.major");
	public static final int    VERSION_MINOR      = Const.parseIntFromProperties("version.minor");
	public static final int    VERSION_PATCH      = Const.parseIntFromProperties("version.patch");
	/**
	 * An absent suffix yields "", which selects the short version format below.
	 */
	public static final String VERSION_SUFFIX     = Const.readFromProperties("version.suffix", "");
	public static final int    VERSION_REVISION   = Const.parseIntFromProperties("generated.revision");
	public static LocalDate BUILD_DATE;
	public static final boolean DONGLE_CHECKS;
	public static final boolean IS_RUNNING_IN_ECLIPSE;
	
	public static final String HUMAN_READABLE_VERSION;
	public static final String CURRENT_INTERNAL_VERSION;
	
	private static String readFromProperties(String key, String defaultValue) {
		InputStream propsStream = Const.class.getResourceAsStream("/de/velribex/pam/resources/build.properties");
		Properties prop = new Properties();
		try {
			boolean fromMavenBuild = false;
			// try-with-resources accepts a null resource and simply skips closing it, which is how
			// a missing resource is tolerated here.
			try (InputStreamReader propsReader = propsStream != null ? new InputStreamReader(propsStream, StandardCharsets.UTF_8) : null) {
				if (propsReader != null) {
					prop.load(propsReader);
					// Records that the production file was found so the dev file is not loaded on
					// top of it; if neither file exists, every key returns its default.
					fromMavenBuild = true;
				}
			}
			if (!fromMavenBuild) {
				propsStream = Const.class.getResourceAsStream("/de/velribex/pam/resources/build.dev.properties");
				try (InputStreamReader propsReader = propsStream != null ? new InputStreamReader(propsStream, StandardCharsets.UTF_8) : null) {
					if (propsReader != null) {
						prop.load(propsReader);
					}
				}
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to initialize resources from properties file!?!", e);
		}
		return prop.getProperty(key, defaultValue);
	}
	
	private static int parseIntFromProperties(String key) {
		return Integer.parseInt(Const.readFromProperties(key, null));
	}
	
	static {
		// This is the same test readFromProperties uses to pick its file, so the build date and
		// IS_RUNNING_IN_ECLIPSE agree with the values that were loaded.
		boolean isProductionBuild = Const.class.getResource("/de/velribex/pam/resources/build.properties") != null;
		if (isProductionBuild) {
			// LocalDate.parse expects the ISO year-month-day form and throws if the key is missing
			// or formatted differently.
			BUILD_DATE = LocalDate.parse(Const.readFromProperties("generated.build-date", null));
		}
		else {
			BUILD_DATE = LocalDate.now();
		}
		// Boolean.parseBoolean returns false for null and for anything other than "true" in any
		// letter case, so a missing key turns the checks off.
		boolean dongleChecks = Boolean.parseBoolean(Const.readFromProperties("generated.dongle-check", null));
		DONGLE_CHECKS = dongleChecks;
		IS_RUNNING_IN_ECLIPSE = !isProductionBuild;
		// With 3, 1, 4 and suffix "beta" this gives "3.1.4-beta"; with an empty suffix it gives
		// "3.1.4", which is what CURRENT_INTERNAL_VERSION always holds.
		HUMAN_READABLE_VERSION = VERSION_SUFFIX.isEmpty() ? String.format("%d.%d.%d", VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH) :  String.format("%d.%d.%d-%s", VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH, VERSION_SUFFIX);
		CURRENT_INTERNAL_VERSION = String.format("%d.%d.%d",VERSION_MAJOR, VERSION_MINOR, VERSION_PATCH);
	}
	
    public static final int UNKNOWN = -1;
    
    public static final int PLASTIC = 1;
    public static final int FILLER = 2;
    public static final int PLASTIC_PLASTIC = 3;
    public static final int PLASTIC_FILLER = 4;
    
    public static final int DOUBLE = 11;
    public static final int STRING = 12;
    public static final int DATE = 13;
    public static final int TIME = 14;
    public static final int TIMESTAMP = 15;
    
    /**
     * Codes are unique only within their group: COMBOBOX and PLASTIC are both 1, so a value has to
     * be read in the context of its group.
     */
    public static final int FIELD = 0;
    public static final int COMBOBOX = 1;
    
    /**
     * Codes in this block and the viscosity types below interleave between 19 and 29, so value
     * ranges cannot tell the groups apart.
     */
    public static final int TB_TS = 20;
    public static final int C1_C2 = 21; // Siehe WLF
    public static final int ARRHENIUS =22; 
    public static final int ISOTHERM = 29;
    public static final int DOSCARREAU = 19;
    
	/**
	 * Typen fuer Viskositätsfunktionen
	 */
    public static final int CARREAU = 23;
    public static final int YASUDA = 24;
    public static final int POTENZ = 25;
    public static final int POLYNOM = 26;
    
    /**
	 * Typen fuer Dichtefunktionen
	 */
    public static final int DENSITY = 33;
    public static final int HOLE = 34;
    public static final int DICHTE_FKT = 27;
    public static final int VOLUMEN_FKT = 28;
    public static final int TAIT_FKT = 120;
    public static final int TAIT_MELT_FKT = 121;

    /**
	 * Typen fuer kritische Scherung
	 */
    public static final int AMORPH = 30;
    public static final int TEILKRISTALLIN = 31;
    public static final int ENTHALPIEORIENTIERT = 32;
    public static final int UNBEKANNT = 50;
    public static final int DEFINIERT = 51;
    
    public static final int LOGARITHMISCH = 60;
    public static final int MANTFORT = 61;
    public static final int GRUNBERG = 62;
    public static final int TAYLOR = 63;
    public static final int KATAOKA = 64;
    public static final int TAKAYANAGI = 65;
    
    public static final int EINSTEIN = 66;
    public static final int HASHIN = 67;
    
    public static final int SLENDER_BODY = 70;
    public static final int SMALL_DEFORMATION = 71;
    public static final int EINF_SCHERSTROEMUNG = 72;
    public static final int APPROXIMIERT_WU = 73;
    public static final int MIN_DURCHMESSER = 74;
    public static final int DE_BRUIN = 75;
    public static final int APPROXIMIERT_GRACE = 76; 
    
    public static final int BERECHNEN = 80;
    public static final int DEFINIEREN = 81;
    
    
    public static final int LINEAR = 40;
    public static final int LOG = 41;

    public static final int FREIERTYP = 100;
    public static final int VISKOSITAET = 101;
    public static final int DICHTE = 102;
    public static final int SPEZVOLUMEN = 103;
    public static final int WAERMELEITFAEHIGKEIT = 104;
    public static final int WAERMEKAPAZITAET = 105;
    public static final int ENTHALPIE = 106;
    public static final int FASERLAENGENVERTEILUNG = 107;
    
    /**
     * These lie above every other code here, so they do not collide with any type value.
     */
    public static final int OK = 10000;
    public static final int CANCEL = 10001;

    /**
     * Universal gas constant in J/(mol·K).
     */
    public static final double R = 8.314;
    
    public final static int KRITERIUM_BESTIMMTHEIT = 500;
    public final static int KRITERIUM_SUMMEFEHLERQUADRATE = 501;
    public final static int KRITERIUM_STANDARDFEHLER = 502;
    
    public static final double WLF_KONSTANTE_C1 = 8.86;
    public static final double WLF_KONSTANTE_C2 = 101.6;
    
    public static final int FASERTYP_EGLAS = 600;
    public static final int FASERTYP_USERDEFINED = 601;
    
    public static final int NORMAL_DISTRIBUTION = 90;
    public static final int VALUE_LIST = 91;
    public static final int FIXED_LENGTH = 92;
    
    /**
     * Absolute zero in degrees Celsius; subtracting it converts Celsius to kelvin, e.g. 20 −
     * (−273.15) = 293.15.
     */
    public static final double ABSOLUTE_ZERO = -273.15;
    
    public final static double EGLAS_FASERDICHTE = 2.57;
    public final static double EGLAS_EMODUL = 73000.0;
    public final static double EGLAS_BRUCHDEHNUNG = 4.3;
}
