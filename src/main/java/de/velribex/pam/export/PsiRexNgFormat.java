/*
 * Turns a material or mixture into the text of a PsiREX-NG ini file and returns it as UTF-8 bytes.
 * serialize picks one of three writers by the material's kind: polymer, filler or mixture. Each
 * writer first emits a shared FileInfo header and then walks its sections, and the mixture writer
 * nests full polymer or filler blocks under its components. IniWriter starts a new "[a/b]" header
 * whenever a key's parent path differs from the previous key's, so the order of calls fixes the
 * file layout. BiMap tables give each enum constant its label in the file.
 */
package de.velribex.pam.export;

import de.velribex.pam.Const;
import de.velribex.pam.io.importing.ParsedFile.ParsePath;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.Carreauart;
import de.velribex.pam.model.FiberLengthDistributionType;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Mischungsregel;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Molekuelstruktur;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.measure.Quantity;
import javax.measure.quantity.Temperature;

import tech.units.indriya.unit.Units;

/**
 * Writes materials and mixtures in PsiREX's own ini-like format.
 */
public class PsiRexNgFormat {
	/**
	 * Serializes the passed material as a PsiREX-NG ini file, returning its bytes.
	 */
	static byte[] serialize(Material material, Clock clock) throws IOException {
		// Closing the inner IniWriter also closes this StringWriter, but closing a StringWriter
		// has no effect, so toString still returns everything written.
		try (var sw = new StringWriter()) {
			try (var file = new IniWriter(sw)) {
				// The arrow switch covers the four Kind constants listed in MAP_KOMPONENTENTYP.
				// Each branch writes the header before the body, so FileInfo is always the first
				// section in the file.
				switch (material.kind()) {
					case PLASTIC -> {
						PolymerFileIo.writeFileHeader(file, clock);
						PolymerFileIo.write(file, ParsePath.of("Material"), material);
					}
					case FILLER -> {
						FuellstoffFileIo.writeFileHeader(file, clock);
						FuellstoffFileIo.write(file, ParsePath.of("Fuellstoff"), material);
					}
					// Both mixture kinds are cast to Mixture, so a material of these kinds must be
					// a Mixture instance or the cast throws ClassCastException.
					case PLASTIC_PLASTIC, PLASTIC_FILLER -> {
						MischungFileIo.writeFileHeader(file, clock);
						MischungFileIo.write(file, ParsePath.of("Mischung"), (Mixture) material);
					}
				}
			}
			return sw.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes the four FileInfo keys that every file type shares; only typeId differs between the
	 * three writers.
	 */
	private static void writeFileInfo(IniWriter file, String typeId, Clock clock) throws IOException {
		file.writeString(ParsePath.of("FileInfo", "FileType"), typeId);
		file.writeString(ParsePath.of("FileInfo", "FileVersion"), "REX18.1");
		// Reads the date from the injected clock rather than the system clock, so tests can fix
		// the written date; it is formatted as ISO year-month-day.
		String date = LocalDate.now(clock).format(DateTimeFormatter.ISO_LOCAL_DATE);
		file.writeString(ParsePath.of("FileInfo", "Date"), date);
		// Builds the app version string as "PAM major.minor.patch" from the three Const numbers.
		file.writeString(ParsePath.of("FileInfo", "AppVersion"), String.format("PAM %d.%d.%d", Const.VERSION_MAJOR, Const.VERSION_MINOR, Const.VERSION_PATCH));
	}

	/**
	 * Field-less record used only as a namespace for the polymer writers. Each writer takes the
	 * section path of the polymer block, so the same code serves a top-level "Material" block and
	 * the "PolymerA"/"PolymerB" blocks inside a mixture.
	 */
	record PolymerFileIo() {
		static final BiMap<Molekuelstruktur> MAP_MOLEKUELSTRUKTUR = BiMap.forEnum(
				Molekuelstruktur.class,
				v -> switch (v) {
					case AMORPH -> "Amorph";
					case TEILKRISTALLIN -> "Teikristallin";
				}
		);

		/**
		 * Both Tait variants map to an empty label, so writeEnum writes "BerechnungsFunktion="
		 * with no value for them.
		 */
		static final BiMap<BerechnungsartDichte> MAP_DICHTEFUNKTION = BiMap.forEnum(
				BerechnungsartDichte.class,
				v -> switch (v) {
					case DICHTE -> "Dichtefunktion";
					case VOLUMEN -> "Volumenfunktion";
					case TAIT, TAIT_MELT -> "";
				}
		);
		static final BiMap<FiberLengthDistributionType> MAP_QUELLE = BiMap.forEnum(
				FiberLengthDistributionType.class,
				v -> switch (v) {
					case NORMAL_DISTRIBUTION -> "Normalverteilung";
					case VALUE_LIST -> "Werteliste";
					case FIXED_LENGTH -> "VorgegebeneLaenge";
				}
		);

		static void writeFileHeader(IniWriter file, Clock clock) throws IOException {
			PsiRexNgFormat.writeFileInfo(file, "PolymerFile", clock);
		}

		/**
		 * Writes Name and Typ directly under the given section, then one subsection per call. The
		 * order of these calls is the order of the sections in the output file.
		 */
		static void write(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeString(section.resolve("Name"), material.getName());
			file.writeString(section.resolve("Typ"), "Polymer");
			writeAllgemeines(file, section.resolve("Allgemeines"), material);
			writeThermodynamik(file, section.resolve("Thermodynamik"), material);
			writeDichte(file, section.resolve("Dichte"), material);
			writeRheologie(file, section.resolve("Rheologie"), material);
			writeTechnologie(file, section.resolve("Technologie"), material);
			writeTribologie(file, section.resolve("Tribologie"), material);
			writeZusatzstoffe(file, section.resolve("Zusatzstoffe"), material);
			writeMolekulargewicht(file, section.resolve("Molekulargewicht"), material);
			writeFaserFuellstoff(file, section.resolve("FaserFuellstoff"), material);
			writeFaserlaengenVerteilung(file, section.resolve("FaserlaengenVerteilung"), material);
		}

		static void writeAllgemeines(IniWriter file, ParsePath section, Material material) throws IOException {
			MaterialFileIo.doWriteAllgemeines(file, section, material);
		}

		static void writeThermodynamik(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeQuantity(section.resolve("TK_TG"), material.getQuantity(Attrs.KRISTALLITSCHMELZTEMPERATUR));
			file.writeQuantity(section.resolve("lambda_F"), material.getQuantity(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF));
			file.writeQuantity(section.resolve("lambda_0"), material.getQuantity(Attrs.WAERMELEITFAEHIGKEIT));
			file.writeQuantity(section.resolve("lambda_m"), material.getQuantity(Attrs.STEIGUNGWAERMELEITFAEHIGKEIT));
			file.writeEnum(section.resolve("molekuelstruktur"), MAP_MOLEKUELSTRUKTUR, material.getEnum(Attrs.MOLEKUELSTRUKTUR));
			file.writeQuantity(section.resolve("cp_0"), material.getQuantity(Attrs.SPEZWAERMEKAPAZITAET));
			file.writeQuantity(section.resolve("cp_m"), material.getQuantity(Attrs.STEIGUNGSPEZWAERMEKAPAZITAET));
			file.writeQuantity(section.resolve("h_A"), material.getQuantity(Attrs.AUFSCHMELZENTHALPIE));
			file.writeQuantity(section.resolve("h_F"), material.getQuantity(Attrs.FESTSTOFFENTHALPIE));
		}

		static void writeDichte(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeQuantity(section.resolve("rho_F"), material.getQuantity(Attrs.FESTSTOFFDICHTE));
			file.writeQuantity(section.resolve("rho_S"), material.getQuantity(Attrs.SCHUETTDICHTE));
			file.writeEnum(section.resolve("BerechnungsFunktion"), MAP_DICHTEFUNKTION, material.getEnum(Attrs.BERECHNUNGSART_DICHTE));
			file.writeQuantity(section.resolve("v_0"), material.getQuantity(Attrs.SPEZVOLUMEN));
			file.writeQuantity(section.resolve("v_m"), material.getQuantity(Attrs.STEIGUNGSPEZVOLUMEN));
			file.writeQuantity(section.resolve("rho_0"), material.getQuantity(Attrs.DICHTE));
			file.writeQuantity(section.resolve("rho_m"), material.getQuantity(Attrs.STEIGUNGDICHTE));
			file.writeQuantity(section.resolve("kappa"), material.getQuantity(Attrs.KAPPA));
		}

		static void writeRheologie(IniWriter file, ParsePath section, Material material) throws IOException {
			MaterialFileIo.doWriteRheologie(file, section, material);
		}

		static void writeTechnologie(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeQuantity(section.resolve("dg_min"), material.getQuantity(Attrs.MINGRANULATDURCHMESSER));
			file.writeQuantity(section.resolve("dg_max"), material.getQuantity(Attrs.MAXGRANULATDURCHMESSER));
			file.writeQuantity(section.resolve("dg_q"), material.getQuantity(Attrs.GRANULATDURCHMESSER));
		}

		static void writeTribologie(IniWriter file, ParsePath section, Material material) throws IOException {
			MaterialFileIo.doWriteTribologie(file, section, material);
		}

		/**
		 * The material parameter is not read; each of the four keys is written through
		 * writeDouble, for example 30000d as "30000.0".
		 */
		static void writeZusatzstoffe(IniWriter file, ParsePath section, Material material) throws IOException {
			// fixed values, independent of the material
			var c11 = 24.55;
			file.writeDouble(section.resolve("c11"), c11);
			var c21 = 0.44;
			file.writeDouble(section.resolve("c21"), c21);
			var c31 = 0.26;
			file.writeDouble(section.resolve("c31"), c31);
			var tauMin = 30000d;
			file.writeDouble(section.resolve("tau_min"), tauMin);
		}

		/**
		 * The zero filters turn a stored value of 0 into an empty Optional, so a zero MFR or MVR
		 * value is written as _INVALID_, the same as a value that was never set.
		 */
		static void writeMolekulargewicht(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeQuantity(section.resolve("MFI"), material.getQuantity(Attrs.MFR).filter(v -> v.getValue().doubleValue() != 0d));
			file.writeQuantity(section.resolve("MFI_Pruefgewicht"), material.getQuantity(Attrs.MFR_TEST_WEIGHT).filter(v -> v.getValue().doubleValue() != 0d));
			file.writeQuantity(section.resolve("MFI_Prueftemperatur"), material.getQuantity(Attrs.MFR_TEST_TEMPERATURE).filter(v -> v.getValue().doubleValue() != 0d));
			file.writeQuantity(section.resolve("MVR"), material.getQuantity(Attrs.MVR).filter(v -> v.getValue().doubleValue() != 0d));
			file.writeQuantity(section.resolve("MVR_Pruefgewicht"), material.getQuantity(Attrs.MVR_TEST_WEIGHT).filter(v -> v.getValue().doubleValue() != 0d));
			file.writeQuantity(section.resolve("MVR_Prueftemperatur"), material.getQuantity(Attrs.MVR_TEST_TEMPERATURE).filter(v -> v.getValue().doubleValue() != 0d));
			// hatMaterialabbau is YES as soon as any one of the five degradation attributes is
			// set. The five values are written below either way, and unset ones come out as
			// _INVALID_.
			var hatMaterialabbau = Stream.of(Attrs.DEGRADATION_TEMP_SENS, Attrs.DEGRADATION_TEMP_SENS_EXP, Attrs.DEGRADATION_SHEAR_RATE_SENS, Attrs.DEGRADATION_SHEAR_SENS_EXP, Attrs.DEGRADATION_REL_FINAL_VISC).anyMatch(material::isSet);
			file.writeBool(section.resolve("hatMaterialabbau"), hatMaterialabbau);
			file.writeQuantity(section.resolve("K_T"), material.getQuantity(Attrs.DEGRADATION_TEMP_SENS));
			file.writeQuantity(section.resolve("n_T"), material.getQuantity(Attrs.DEGRADATION_TEMP_SENS_EXP));
			file.writeQuantity(section.resolve("K_gamma"), material.getQuantity(Attrs.DEGRADATION_SHEAR_RATE_SENS));
			file.writeQuantity(section.resolve("n_gamma"), material.getQuantity(Attrs.DEGRADATION_SHEAR_SENS_EXP));
			file.writeQuantity(section.resolve("eta_U"), material.getQuantity(Attrs.DEGRADATION_REL_FINAL_VISC));
		}

		static void writeFaserFuellstoff(IniWriter file, ParsePath section, Material material) throws IOException {
			boolean hatFasern = material.isSet(Attrs.FASERTYP);
			file.writeBool(section.resolve("hatFasern"), hatFasern);
			// getDoubleOrElseNaN returns NaN for a missing attribute, and NaN never equals
			// anything, so isEGlas is NO unless all three fibre values are present and exactly
			// equal to the Const E-glass numbers.
			boolean isEGlas = material.getDoubleOrElseNaN(Attrs.FASERDICHTE) == Const.EGLAS_FASERDICHTE && material.getDoubleOrElseNaN(Attrs.FASEREMODUL) == Const.EGLAS_EMODUL && material.getDoubleOrElseNaN(Attrs.FASERBRUCHDEHNUNG) == Const.EGLAS_BRUCHDEHNUNG;
			file.writeBool(section.resolve("isEGlas"), isEGlas);
			file.writeString(section.resolve("Name"), material.getString(Attrs.FASERTYP));
			file.writeQuantity(section.resolve("L_N"), material.getQuantity(Attrs.FASERLAENGE));
			file.writeQuantity(section.resolve("D_Fa"), material.getQuantity(Attrs.FASERDURCHMESSER));
			file.writeQuantity(section.resolve("psi_Fa"), material.getQuantity(Attrs.FASERGEWICHTSANTEIL));
			file.writeQuantity(section.resolve("rho_Fa"), material.getQuantity(Attrs.FASERDICHTE));
			file.writeQuantity(section.resolve("E_Fa"), material.getQuantity(Attrs.FASEREMODUL));
			file.writeQuantity(section.resolve("eps_Fa"), material.getQuantity(Attrs.FASERBRUCHDEHNUNG));
		}

		static void writeFaserlaengenVerteilung(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeEnum(section.resolve("Quelle"), MAP_QUELLE, material.getEnum(Attrs.FIBERDIST_TYPE));
			file.writeQuantity(section.resolve("L_N"), material.getQuantity(Attrs.FIBERDIST_FIXED_LENGTH));

			// writeDefaults is true only for a normal distribution that has none of its four
			// parameters set. Any other distribution type, or a normal distribution with even one
			// parameter set, writes the stored values instead.
			var writeDefaults = material.getEnum(Attrs.FIBERDIST_TYPE) == FiberLengthDistributionType.NORMAL_DISTRIBUTION && Stream.of(Attrs.FIBERDIST_EXPECTATION, Attrs.FIBERDIST_VARIANCE, Attrs.FIBERDIST_MAX_LENGTH, Attrs.FIBERDIST_SOLID_DENSITY).allMatch(a -> !material.isSet(a));

			// normal distribution without any parameters set: write default values instead
			if (!writeDefaults) {
				file.writeQuantity(section.resolve("my"), material.getQuantity(Attrs.FIBERDIST_EXPECTATION));
				file.writeQuantity(section.resolve("sigma2"), material.getQuantity(Attrs.FIBERDIST_VARIANCE));
				file.writeQuantity(section.resolve("maxNorm"), material.getQuantity(Attrs.FIBERDIST_MAX_LENGTH));
			} else {
				// The defaults are bare doubles written without unit conversion; Double.toString
				// gives "2.0E-4", "1.0E-8" and "0.002".
				file.writeDouble(section.resolve("my"), 2e-4);
				file.writeDouble(section.resolve("sigma2"), 1e-8);
				file.writeDouble(section.resolve("maxNorm"), 2e-3);
			}

			// The class table comes from the material's measurement of type 107. Each result
			// triple gives one class, using input1 as the class start and output as its share, and
			// keys are numbered from zero. For example, three triples give KlassenCount=3 and the
			// keys KlassenAnfang0 through KlassenAnteil2.
			if (material.hasMeasurementOfType(107)) {
				var measurement = material.getExistingMeasurementOfType(107);
				var anzahl = measurement.resTripelRefs.length;
				file.writeLong(section.resolve("KlassenCount"), anzahl);
				for (var i = 0; i < anzahl; i++) {
					file.writeDouble(section.resolve("KlassenAnfang%d".formatted(i)), measurement.resTripelRefs[i].input1);
					file.writeDouble(section.resolve("KlassenAnteil%d".formatted(i)), measurement.resTripelRefs[i].output);
				}
				file.writeString(section.resolve("ImportFileName"), measurement.text);
			} else {
				// Without such a measurement only the count 0 is written, with no class keys and
				// no ImportFileName.
				file.writeLong(section.resolve("KlassenCount"), 0);
			}

			// Used only on the default path; otherwise the stored solid density is written, or
			// _INVALID_ when it is missing.
			var rhoFMatrix = 800d;
			if (!writeDefaults) {
				file.writeQuantity(section.resolve("RhoFMatrix"), material.getQuantity(Attrs.FIBERDIST_SOLID_DENSITY));
			} else {
				file.writeDouble(section.resolve("RhoFMatrix"), rhoFMatrix);
			}
		}
	}

	record MischungFileIo() {
		/**
		 * Labels the type of component B. The single-material kinds map to an empty label because
		 * writeKomponenten is only reached for mixtures.
		 */
		private static final BiMap<Kind> MAP_KOMPONENTENTYP = BiMap.forEnum(
				Kind.class,
				v -> switch (v) {
					case PLASTIC, FILLER -> "";
					case PLASTIC_PLASTIC -> "Polymer";
					case PLASTIC_FILLER -> "Fuellstoff";
				}
		);

		/**
		 * The mixing rules with an empty label are written as an empty value under BerechnungsArt.
		 */
		private static final BiMap<Mischungsregel> MAP_BERECHNUNGSART = BiMap.forEnum(
				Mischungsregel.class,
				v -> switch (v) {
					case LOGARITHMISCH -> "Logarithisch";
					case MANTFORD -> "Mantford";
					case GRUNBERG -> "";
					case TAYLOR -> "";
					case KATAOKA -> "";
					case TAKAYANAGI -> "Takayanagi";
					case EINSTEIN -> "Einstein";
					case HASHIN -> "Hashin";
				}
		);

		static void writeFileHeader(IniWriter file, Clock clock) throws IOException {
			PsiRexNgFormat.writeFileInfo(file, "MischungFile", clock);
		}

		/**
		 * Unlike the polymer writer, this writer has no Thermodynamik, Dichte or fibre sections;
		 * the rheology lives under Viskositaet/Rheologie.
		 */
		static void write(IniWriter file, ParsePath section, Mixture material) throws IOException {
			file.writeString(section.resolve("Name"), material.getName());
			file.writeString(section.resolve("Typ"), "Mischung");
			writeAllgemeines(file, section.resolve("Allgemeines"), material);
			writeKomponenten(file, section.resolve("Komponenten"), material);
			writeViskositaet(file, section.resolve("Viskositaet"), material);
			writeTribologie(file, section.resolve("Tribologie"), material);
		}

		static void writeAllgemeines(IniWriter file, ParsePath section, Mixture material) throws IOException {
			MaterialFileIo.doWriteAllgemeines(file, section, material);
		}

		static void writeKomponenten(IniWriter file, ParsePath section, Mixture material) throws IOException {
			// The fraction of component A is written once here. Component A is always written as a
			// full polymer block, while component B is written as a polymer or a filler block
			// depending on the mixture kind.
			file.writeEnum(section.resolve("TypKomponenteB"), MAP_KOMPONENTENTYP, material.kind());
			file.writeQuantity(section.resolve("AnteilKomponenteA"), material.getQuantity(Attrs.WEIGHT_PROP_A));
			// The nested block writes its own Name and Typ under [Mischung/Komponenten/PolymerA],
			// followed by all of its polymer subsections.
			PolymerFileIo.write(file, section.resolve("PolymerA"), material.matARef);
			if (material.kind() == Kind.PLASTIC_PLASTIC) {
				PolymerFileIo.write(file, section.resolve("PolymerB"), material.matBRef);
			} else {
				// Material must be a FILLER otherwise
				FuellstoffFileIo.write(file, section.resolve("Fuellstoff"), material.matBRef);
			}
		}

		static void writeViskositaet(IniWriter file, ParsePath section, Mixture material) throws IOException {
			// The Carreau mode decides what BerechnungsArt holds: BERECHNEN writes the label of
			// the chosen mixing rule, and DEFINIEREN writes the fixed word "Vorgabe".
			var carreauart = material.getEnum(Attrs.CARREAUART);
			switch (carreauart) {
				case BERECHNEN -> {
					file.writeEnum(section.resolve("BerechnungsArt"), MAP_BERECHNUNGSART, material.getEnum(Attrs.MISCHUNGSREGEL));
				}
				case DEFINIEREN -> {
					file.writeString(section.resolve("BerechnungsArt"), "Vorgabe");
				}
			}
			MaterialFileIo.doWriteRheologie(file, section.resolve("Rheologie"), material);
		}

		static void writeTribologie(IniWriter file, ParsePath section, Mixture material) throws IOException {
			MaterialFileIo.doWriteTribologie(file, section, material);
		}
	}

	record MaterialFileIo() {
		/**
		 * Writes day.month.year with no zero padding on day or month, a different format from the
		 * ISO date in FileInfo.
		 */
		private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("d.M.y");

		/**
		 * Yasuda and polynomial approaches have no label and are written as an empty value.
		 */
		private static final BiMap<Viskositaetsansatz> MAP_VISKOSITAETSFUNKTION = BiMap.forEnum(
				Viskositaetsansatz.class,
				v -> switch (v) {
					case CARREAU -> "Carreau";
					case YASUDA -> "";
					case POTENZ -> "Potenz";
					case POLYNOM -> "";
				}
		);

		/**
		 * The isotherm approach has no label and is written as an empty value.
		 */
		private static final BiMap<Temperaturansatz> MAP_TEMPERATURVERSCHIEBUNG = BiMap.forEnum(
				Temperaturansatz.class,
				v -> switch (v) {
					case TB_TS -> "WLF_TB_TS";
					case C1_C2 -> "WLF_C1_C2";
					case ARRHENIUS -> "Arrhenius";
					case ISOTHERM -> "";
				}
		);

		/**
		 * Shared by all three writers, so the Allgemeines keys are identical for polymers, fillers
		 * and mixtures.
		 */
		static void doWriteAllgemeines(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeString(section.resolve("Typ"), material.getString(Attrs.TYPE_NAME));
			file.writeString(section.resolve("Hersteller"), material.getString(Attrs.PRODUCER));
			file.writeString(section.resolve("Chargennummer"), material.getString(Attrs.CHARGE_NUMBER));
			file.writeString(section.resolve("Bearbeiter"), material.getString(Attrs.EDITOR));
			file.writeString(section.resolve("Datum"), material.getDateTime(Attrs.DATE_CHANGED).format(DATE_FORMATTER));
			file.writeString(section.resolve("Kommentar"), material.getString(Attrs.COMMENT));
		}

		/**
		 * Shared by polymer rheology and mixture viscosity. Every key is always written, and
		 * values that are missing or not applicable become _INVALID_.
		 */
		static void doWriteRheologie(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeEnum(section.resolve("ViskositaetesFunktion"), MAP_VISKOSITAETSFUNKTION, material.getEnum(Attrs.VISKOSITAETSANSATZ));
			file.writeEnum(section.resolve("Temperaturverschiebung"), MAP_TEMPERATURVERSCHIEBUNG, material.getEnum(Attrs.TEMPERATURANSATZ));
			// Mixtures have no beta; it is written as _INVALID_ like a missing value.
			file.writeQuantity(section.resolve("beta"), material.isApplicable(Attrs.BETA) ? material.getQuantity(Attrs.BETA) : Optional.empty());
			file.writeQuantity(section.resolve("a"), material.getQuantity(Attrs.NULLVISKOSITAET));
			file.writeQuantity(section.resolve("b"), material.getQuantity(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT));
			file.writeQuantity(section.resolve("c"), material.getQuantity(Attrs.STEIGUNG));
			file.writeQuantity(section.resolve("K"), material.getQuantity(Attrs.K));
			file.writeQuantity(section.resolve("n"), material.getQuantity(Attrs.N));
			file.writeQuantity(section.resolve("T_B"), material.getQuantity(Attrs.BEZUGSTEMP));
			file.writeQuantity(section.resolve("T_S"), material.getQuantity(Attrs.STANDARDTEMPERATUR));
			file.writeQuantity(section.resolve("c_1"), material.getQuantity(Attrs.WLFKONSTANTE1));
			file.writeQuantity(section.resolve("c_2"), material.getQuantity(Attrs.WLFKONSTANTE2));
			file.writeQuantity(section.resolve("E"), material.getQuantity(Attrs.AKTIVIERUNGSENERGIE));
			// hatWandgleiten is YES if any one of the four wall-slip attributes is set.
			boolean hatWandgleiten = Stream.of(Attrs.KRIT_WANDSCHUB1, Attrs.KRIT_WANDSCHUB2, Attrs.TEMPERATUR1, Attrs.TEMPERATUR2).anyMatch(material::isSet);
			file.writeBool(section.resolve("hatWandgleiten"), hatWandgleiten);
			file.writeQuantity(section.resolve("tau_krit1"), material.getQuantity(Attrs.KRIT_WANDSCHUB1));
			file.writeQuantity(section.resolve("tau_krit2"), material.getQuantity(Attrs.KRIT_WANDSCHUB2));
			file.writeQuantity(section.resolve("t_krit1"), material.getQuantity(Attrs.TEMPERATUR1));
			file.writeQuantity(section.resolve("t_krit2"), material.getQuantity(Attrs.TEMPERATUR2));
			// k_mat is always NaN here, so it is always written as _INVALID_.
			var kMat = Double.NaN;
			file.writeDouble(section.resolve("k_mat"), kMat);
		}

		static void doWriteTribologie(IniWriter file, ParsePath section, Material material) throws IOException {
			// hatTribologie is YES if any one of the four friction coefficients is set. The
			// coefficients themselves are written regardless, with unset ones as _INVALID_.
			boolean hatTribolobieDaten = Stream.of(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT, Attrs.SCHNECKENREIBUNGSKOEFFIZIENT, Attrs.TEMABHREIBUNGSKOEFFIZIENT, Attrs.INNERERREIBUNGSKOEFFIZIENT).anyMatch(material::isSet);
			file.writeBool(section.resolve("hatTribologie"), hatTribolobieDaten);
			file.writeQuantity(section.resolve("mu_z"), material.getQuantity(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT));
			file.writeQuantity(section.resolve("mu_s"), material.getQuantity(Attrs.SCHNECKENREIBUNGSKOEFFIZIENT));
			file.writeQuantity(section.resolve("mu_z1"), material.getQuantity(Attrs.TEMABHREIBUNGSKOEFFIZIENT));
			file.writeQuantity(section.resolve("mu_i"), material.getQuantity(Attrs.INNERERREIBUNGSKOEFFIZIENT));
		}
	}

	record FuellstoffFileIo() {
		static void writeFileHeader(IniWriter file, Clock clock) throws IOException {
			PsiRexNgFormat.writeFileInfo(file, "FuellstoffFile", clock);
		}

		/**
		 * A filler block has no Typ key, in contrast to the polymer and mixture blocks.
		 */
		static void write(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeString(section.resolve("Name"), material.getName());
			writeAllgemeines(file, section.resolve("Allgemeines"), material);
			writeMaterialdaten(file, section.resolve("Materialdaten"), material);
		}

		static void writeAllgemeines(IniWriter file, ParsePath section, Material material) throws IOException {
			MaterialFileIo.doWriteAllgemeines(file, section, material);
		}

		static void writeMaterialdaten(IniWriter file, ParsePath section, Material material) throws IOException {
			file.writeQuantity(section.resolve("lambda_0"), material.getQuantity(Attrs.WAERMELEITFAEHIGKEIT));
			file.writeQuantity(section.resolve("lambda_f"), material.getQuantity(Attrs.WAERMELEITFAEHIGKEITFESTSTOFF));
			file.writeQuantity(section.resolve("cp_0"), material.getQuantity(Attrs.SPEZWAERMEKAPAZITAET));
			file.writeQuantity(section.resolve("rho_f"), material.getQuantity(Attrs.FESTSTOFFDICHTE));
			file.writeQuantity(section.resolve("rho_s"), material.getQuantity(Attrs.SCHUETTDICHTE));
			file.writeQuantity(section.resolve("dg"), material.getQuantity(Attrs.PRIMPARTIKELDURCHMESSER));
		}
	}

	/**
	 * mapA gives every enum constant its label for writing. mapB is the reverse lookup from a
	 * non-empty label to its constant.
	 */
	private record BiMap<T>(Map<T, String> mapA, Map<String, T> mapB) {
		static <T extends Enum<T>> BiMap<T> forEnum(Class<T> clazz, Function<T, String> func) {
			// toUnmodifiableMap rejects null values, so func must return a label, possibly empty,
			// for every constant.
			Map<T, String> mapA = Arrays.stream(clazz.getEnumConstants()).collect(Collectors.toUnmodifiableMap(t -> t, func));
			// Empty labels are dropped because several constants share "" and would collide as
			// keys. toUnmodifiableMap throws IllegalStateException on duplicate keys, so two
			// constants with the same non-empty label would fail when the class is initialized.
			Map<String, T> mapB = mapA.entrySet().stream().filter(e -> !e.getValue().isEmpty()).collect(Collectors.toUnmodifiableMap(Map.Entry::getValue, Map.Entry::getKey));
			return new BiMap<>(mapA, mapB);
		}
	}

	/**
	 * Holds the section of the last key written; the caller owns nothing else. Closing this writer
	 * closes the Writer passed in.
	 */
	private static class IniWriter implements AutoCloseable {
		// placeholder written for an empty string
		private static final String FILE_IO_EMPTY = "_EMPTYSTRING_";
		// placeholder written for an invalid (NaN) double
		private static final String FILE_IO_INVALID = "_INVALID_";

		private static final String FILE_IO_YES = "YES";
		private static final String FILE_IO_NO = "NO";

		private final Writer writer;
		/**
		 * Starts as an empty path, so the first key whose parent is a real section triggers a
		 * header.
		 */
		private ParsePath currentSection = ParsePath.of();

		IniWriter(Writer writer) {this.writer = writer;}

		void writeString(ParsePath key, String value) throws IOException {
			// Only string values get the empty-string placeholder. writeEnum calls write directly,
			// so an empty enum label is written as "key=".
			write(key, value.isEmpty() ? FILE_IO_EMPTY : value);
		}

		<T extends Enum<T>> void writeEnum(ParsePath key, BiMap<T> map, T value) throws IOException {
			write(key, map.mapA.get(value));
		}

		void writeDouble(ParsePath key, double value) throws IOException {
			write(key, Double.isNaN(value) ? FILE_IO_INVALID : Double.toString(value));
		}

		<Q extends Quantity<Q>> void writeQuantity(ParsePath key, Optional<Quantity<Q>> value) throws IOException {
			// An empty Optional becomes NaN and is written as _INVALID_; a present value is
			// converted first.
			writeDouble(key, value.map(v -> toPsiRexSiUnit(v)).orElse(Double.NaN));
		}

		/**
		 * Chooses the target unit from the quantity's system unit. If that is kelvin, the value is
		 * returned in °C, so 473.15 K is written as 200.0, and a value already in °C stays
		 * unchanged. Any other quantity is converted to its system unit, for example 1 g/cm³
		 * becomes 1000.0 kg/m³. Compound units such as W/(m·K) have a system unit other than
		 * kelvin and are not shifted.
		 */
		private static <Q extends Quantity<Q>> double toPsiRexSiUnit(Quantity<Q> v) {
			// temperatures (system unit K) are written in °C, everything else in its system unit
			if (v.getUnit().getSystemUnit().equals(Units.KELVIN)) {
				return v.asType(Temperature.class).to(Units.CELSIUS).getValue().doubleValue();
			} else {
				return v.toSystemUnit().getValue().doubleValue();
			}
		}

		void writeBool(ParsePath key, boolean value) throws IOException {
			write(key, value ? FILE_IO_YES : FILE_IO_NO);
		}

		void writeLong(ParsePath key, long value) throws IOException {
			write(key, Long.toString(value));
		}

		private void write(ParsePath key, String value) throws IOException {
			// A header is written only when the parent path changes. Keys of one section must
			// therefore be written together; interleaving two sections would repeat their headers.
			var section = key.parent();
			if (!Objects.equals(currentSection, section)) {
				writer.write("[");
				// The path components are joined with "/", so the key Material/Allgemeines/Typ
				// produces the header "[Material/Allgemeines]" and the line "Typ=...".
				writer.write(String.join("/", section.components()));
				writer.write("]\n");
				currentSection = section;
			}
			writer.write(key.last());
			writer.write("=");
			// Newlines and tabs are replaced by the two-character sequences \n and \t, so a
			// multi-line comment stays on a single key line.
			writer.write(value.replace("\n", "\\n").replace("\t", "\\t"));
			writer.write("\n");
		}

		@Override
		public void close() throws IOException {
			// Closes the underlying Writer; serialize relies on this when it leaves its inner try
			// block.
			writer.close();
		}
	}
}
