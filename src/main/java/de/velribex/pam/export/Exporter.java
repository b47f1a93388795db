package de.velribex.pam.export;

import com.fasterxml.jackson.jr.ob.JSONObjectException;

import de.velribex.pam.Config;
import de.velribex.pam.PAMException;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.types.DiagramUtil;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.Mischungsregel;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Temperaturansatz;
import de.velribex.pam.model.Viskositaetsansatz;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports {@link Material} to different formats.
 */
public class Exporter {
	private static final Logger LOGGER = Utils.getLogger(Exporter.class);
	
	private final Translation translation;
	
	public Exporter(Translation translation) {
		// A null translation fails here, at construction, rather than later when an error dialog
		// needs its text.
		this.translation = Objects.requireNonNull(translation);
	}
	
	public void exportMaterialToInternalJson(Material mat, Path path) throws JSONObjectException, IOException {
		// Exceptions reach the caller here. The legacy and PsiRexNg exports instead report
		// failures in a dialog and return normally.
		Files.write(path, JsonInternalFormat.serializeMaterial(mat, false));
	}

	public void exportMaterialToInternalLegacy(Material mat, Path path) {
		// The stream is closed even when serialization fails. A failure can leave a truncated or
		// partly written file behind.
		try(OutputStream os = Files.newOutputStream(path)) {
			LegacyInternalFormat.serialize(os, mat);
		} catch (Exception e) {
			Utils.showErrorMessageDialog(PAMFrame.pamFrame, translation.getText("NoWriteOfExportFile"));
			LOGGER.log(Level.WARNING, "Encountered Exception", e);
		}
	}
	
	public void exportMaterialToPsiRexNg(Material mat, Path path) {
		try {
			// The serializer receives the clock explicitly, so any time it writes comes from UTC.
			Files.write(path, PsiRexNgFormat.serialize(mat, Clock.systemUTC()));
		} catch (Exception e) {
			Utils.showErrorMessageDialog(PAMFrame.pamFrame, translation.getText("NoWriteOfExportFile"));
			LOGGER.log(Level.WARNING, "Encountered Exception", e);
		}
	}

	/**
	 * Exports {@link Material} to another format.
	 * 
	 * @param filterName Desired export format.
	 * @param mat Material to export.
	 * @param path Path to save the export to.
	 * @param warnings Collects non-fatal problems found during export.
	 * @return <code>true</code> on success.
	 * @throws PAMException on any exceptionally handled exception.
	 */
	public boolean exportMaterialToConfigured(String filterName, final Material mat, Path path, List<Warning> warnings) throws PAMException, MixRexPsiException, WrongRegressionException, MissingRegressionResultsException, WrongTempDependencyException {
		//Vor dem Erzeugen von rex:psi Dateien prüfen ob alle Daten gültig sind

		
		if (filterName.equals("REX /PSI (*.mat)")) {checkRexPSI(mat);}
		
		// contains("REX") matches all four REX/PSI keys and also "PSIREXNG". The directory check
		// only adds a warning and never stops the export. The path must have a parent.
		if (filterName.contains("REX")) {checkPsiRexDirectory(path, warnings);}


		
		// Mixture handling only applies when the key and the material kind both match. Otherwise
		// the key falls through unchanged to the plain export at the end.
		if (filterName.equals("REX / PSI (Mischungsdaten P/P)") && mat.kind() == Kind.PLASTIC_PLASTIC) {
			
			// The suffix picks the template. "C" means any Carreau, temperature or wall-shear
			// value is set, "T" means any friction coefficient is set, and "CT" means both. For
			// example, "REX / PSI (Mischungsdaten P/P)" becomes "REX / PSI (Mischungsdaten
			// P/P)CT".
			boolean carreauPar = checkCarreaupar(mat); 
			boolean tripPar = checkTripolog(mat); 
			String format="";

			if(carreauPar) {
				if(tripPar) {
					// The mixing rule is only checked when Carreau values are present. An
					// unsupported rule throws before any file is written.
					if(checkPsiRexMixRule(mat)){
						//Mischung mit Trippel und Carreaup ->	
					format = filterName+"CT";}
					else {throw new MixRexPsiException();}
				
				}
				else {
					if(checkPsiRexMixRule(mat)) {
						//Mischungsdatenformat P/P für alte rexPSI-Versionen
						format = filterName+"C";
						  }
						else {throw new MixRexPsiException();}					
				}
			}
			else {
				if(tripPar) {
					//Mischungsdatenformat P/P für Mischungen aus P/P mit Tripolog, lediglich L-Regler
					format = filterName+"T";
				}
				else {format = filterName; }
			}

			
			// The mixture file is written first. The component exports run whatever this returns,
			// and only this result is returned. If a component export throws, the mixture file
			// already exists.
			boolean success = doMaterialExport(format, mat, path);
			
			
			//auch Export für die Einzelmaterialien:
			Material matA = ((Mixture)mat).matARef;
			Material matB = ((Mixture)mat).matBRef;		
			// Component files go in the same directory as the mixture file, named after the
			// component plus "_RexPsi.mat".
			doMaterialExport("REX /PSI (*.mat)", matA, path.getParent().resolve(matA.getName() + "_RexPsi.mat"));
			doMaterialExport("REX /PSI (*.mat)", matB, path.getParent().resolve(matB.getName() + "_RexPsi.mat"));
			
			return success;
		}
		
		//beim Exportieren wird festgestellt ob Tripolog und Carreau Par gesetzt sind und gibt
		//je nach dem anderen Exportformat weiter
		if (filterName.equals("REX / PSI (Mischungsdaten P/F)") && mat.kind() == Kind.PLASTIC_FILLER) {
			// Unlike the P/P branch, this branch never checks the mixing rule.
			boolean carreauPar = checkCarreaupar(mat); 
			boolean tripPar = checkTripolog(mat); 
						String format ="";
						if(carreauPar) {
							if(tripPar) {
								//Mischung mit Trippel und Carreaup ->	
							format = filterName+"CT";
				}
							else {
								//Mischungsdaten mit nur C-par
								format = filterName+"C";
				}
			}
						else {
							if(tripPar) {
								//Mischungsdaten mit nur Tripolog
								format = filterName+"T";
				}
							else {format = filterName; }
			}


			
			boolean success = doMaterialExport(format, mat, path);
			
			//auch Export für die Einzelmaterialien:
			Material matA = ((Mixture)mat).matARef;
			Material matB = ((Mixture)mat).matBRef;		
			doMaterialExport("REX /PSI (*.mat)", matA, path.getParent().resolve(matA.getName() + "_RexPsi.mat"));
			// In a P/F mixture, component B is written with the filler template and a ".fuell"
			// name.
			doMaterialExport("REX /PSI (*.fuell)", matB, path.getParent().resolve(matB.getName() + "_RexPsi.fuell"));
			
			return success;
		}
		
		
		//insbesondere Export für die REX/PSI Sachen (also Komponentendaten, Mat/Fuell)
		
		return doMaterialExport(filterName, mat, path);
	
	}
	/**
	 * Prüfung ob die Abhängigkeit mit der Viskosität und der Temperatur einem der
	 * Störmodelle entsprechen dieses Störmodell wird exportiert
	 * Guckt ob Carreau alle Attribute hat und ob die Temperaturabhängigkeit korrekt ist
	 *
	 * @param mat Material für das das Modell exportiert wird und danach gecheckt wird
	 */
	private void checkRexPSI(Material mat) throws PAMException, WrongRegressionException, MissingRegressionResultsException, WrongTempDependencyException {
		//checkt ob Mat/Fuell oder Mix in Datenbank

		if(mat.getType().getKind() == Kind.FILLER) {throw new MissingRegressionResultsException();}//dann gibts immer keine Carreaupar! für Tabellenfüller immer shift factors (spline)
		
		// The order of checks decides which exception is thrown. Carreau with ISOTHERM is
		// rejected, but POTENZ with ISOTHERM passes. Each temperature model's parameters are
		// required whatever the regression type.
		Viskositaetsansatz regrType = mat.getEnum(Attrs.VISKOSITAETSANSATZ);
		Temperaturansatz tempType = mat.getEnum(Attrs.TEMPERATURANSATZ);
		//checkt ob die Regression ein Carreau oder Potenzgesetz ist
		if((regrType != Viskositaetsansatz.CARREAU) && (regrType != Viskositaetsansatz.POTENZ)) {throw new WrongRegressionException();}
		
		//checkt ob ein Carreau Isothermansatz vorliegt
		if((regrType ==Viskositaetsansatz.CARREAU) && (tempType== Temperaturansatz.ISOTHERM)) {throw new WrongTempDependencyException();}
		
		//ob alle benötigten Materialparameter für Carreau gefüllt sind
		if( (regrType ==Viskositaetsansatz.CARREAU) && (!mat.isSet(Attrs.NULLVISKOSITAET)||!mat.isSet(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT)||!mat.isSet(Attrs.STEIGUNG)) ) {throw new MissingRegressionResultsException();}
		
		//TB+TS:
		if ( ( tempType == Temperaturansatz.TB_TS)&&(!mat.isSet(Attrs.STANDARDTEMPERATUR)) ) {throw new MissingRegressionResultsException();}

		//WLF
		if ( ( tempType == Temperaturansatz.C1_C2)&&(!mat.isSet(Attrs.WLFKONSTANTE1)||!mat.isSet(Attrs.WLFKONSTANTE2)) ) {throw new MissingRegressionResultsException();}
		
		//Arr
		if ( ( tempType == Temperaturansatz.ARRHENIUS)&&(!mat.isSet(Attrs.AKTIVIERUNGSENERGIE)) ) {throw new MissingRegressionResultsException();}
	}
	/**
	 * Path.endsWith compares whole name elements, so only a parent directory named exactly
	 * "material" passes.
	 */
	private void checkPsiRexDirectory(Path path, List<Warning> warnings) {
		//Prüfen ob "material" ein Verzeichnis im aktuellen Verzeichnis ist
		if (!(path.getParent().endsWith("material"))) {
			warnings.add(Warning.InvalidMaterialFolder);
		}
	}
	private boolean checkPsiRexMixRule(Material mat) {
		//checkt ob die Mischungsregel unterstützt wird
		Mischungsregel mixRule = mat.getEnum(Attrs.MISCHUNGSREGEL);
		
		// An enum switch on a null rule throws NullPointerException. Every rule not listed yields
		// false.
		return switch (mixRule) {
		case TAKAYANAGI, MANTFORD, LOGARITHMISCH -> true;

		default -> false;
		}; 
	}

	/**
	 * This returns true as soon as any one of the listed attributes is set.
	 */
	private boolean checkCarreaupar(Material mat) {
		//checkt ob irgendein Carreau-, Temperatur- oder Wandschubparameter gesetzt ist
		if (!(mat.isSet(Attrs.NULLVISKOSITAET)) && !(mat.isSet(Attrs.REZUEBERGSCHERGESCHWINDIGKEIT))
											&& !(mat.isSet(Attrs.STEIGUNG))
				&& !(mat.isSet(Attrs.BEZUGSTEMP))&&!(mat.isSet(Attrs.STANDARDTEMPERATUR))&&!(mat.isSet(Attrs.WLFKONSTANTE1))&&!(mat.isSet(Attrs.WLFKONSTANTE2))&&!(mat.isSet(Attrs.AKTIVIERUNGSENERGIE))
				&& !(mat.isSet(Attrs.KRIT_WANDSCHUB1))&&!(mat.isSet(Attrs.KRIT_WANDSCHUB2))&&
				!(mat.isSet(Attrs.TEMPERATUR1))&&!(mat.isSet(Attrs.TEMPERATUR2))&&
				!(mat.isSet(Attrs.KRIT_WANDSCHUB1))&&!(mat.isSet(Attrs.KRIT_WANDSCHUB1))) {
			return false;
		}
		return true;
	}
	/**
	 * This returns true if any friction coefficient is set.
	 */
	private boolean checkTripolog(Material mat) {
		//checkt ob Trippelpar gesetzt ist
		if (!(mat.isSet(Attrs.ZYLINDERREIBUNGSKOEFFIZIENT)) && !(mat.isSet(Attrs.INNERERREIBUNGSKOEFFIZIENT))
										&& !(mat.isSet(Attrs.SCHNECKENREIBUNGSKOEFFIZIENT))
										&& !(mat.isSet(Attrs.TEMABHREIBUNGSKOEFFIZIENT))) {
		return false;}
		return true;
	}
	
	/**
	 * Exports a measurement of a {@link Material} to another format.
	 * 
	 * @param filterName Desired export format.
	 * @param material Material holding the measurement.
	 * @param measurementIndex Index of the measurement to export.
	 * @param path Path to save the export to.
	 * @return <code>true</code> on success.
	 * @throws ExportException failed to find corresponding template.
	 */
	public boolean exportMeasurement(String filterName, Material material, int measurementIndex, Path path) throws ExportException {
		// without a second input name the export template with ending b is selected
		// for format "Messreihe2" with Locale 'en' the export template with ending e is selected
		StringBuilder scheme = new StringBuilder().append(filterName);
		// The measurement index must be in range for measurementRefs, and getInputName2 must not
		// return null. Letters are appended in order. For example, "Messreihe2" with an empty
		// second input and language "en" gives "Messreihe2be".
		if(material.measurementRefs[measurementIndex].getInputName2().equals(""))
			scheme.append("b");
		if (filterName.equals ("Messreihe2") && Config.getLanguage().equals("en"))
			scheme.append("e");
		ExportGenerator gen = ExportGenerator.loadGenerator(scheme.toString(), material, measurementIndex);
		gen.generate(measurementIndex);
		return gen.exportToFile(path.toString());
	}

	/**
	 * Exports material to PDF-file.
	 * 
	 * @param material Material to export to pdf.
	 * @param file Target file.
	 * @param pamFrame 
	 * @param picture 
	 * @param commentar extra notes that will be added to the document.
	 * @param aspectRatio 
	 * @return success state.
	 */
	public boolean exportMaterialToPdf(Material material, String file, PAMFrame pamFrame, String picture, String commentar, DiagramUtil.AspectRatio aspectRatio) {
		return ExportGenerator.createPDF(material, file, pamFrame, picture, commentar, aspectRatio);
	}
	
	/**
	 * Exports {@link Material} to another format.
	 * 
	 * @param filterName Desired export format.
	 * @param mat Material to export.
	 * @param path Path to save the export to.
	 * @return <code>true</code> on success.
	 * @throws ExportException on any exceptionally handled exception.
	 */
	private boolean doMaterialExport(String filterName, Material mat, Path path) throws ExportException {
	
		// generate must run before exportToFile.
		ExportGenerator gen = ExportGenerator.loadGenerator(filterName, mat);
		gen.generate();
		return gen.exportToFile(path.toString());
	}
		
	public BufferedImage writePdfTitleToFile(String pictureFile) {
		return ExportGenerator.createPDFTitle(pictureFile);
		
	}
	
	
	//Exception, die geworfen wird, wenn die Mischungsregel von REX/PSI nicht unterstützt wird
	//wird benötigt, um einen Export entsprechend anzubrechen und eine Meldung in einem Dialog auszugeben. 
	// => zumindest unterhalb von ExportException, so dass andere Methoden eine spezielle Fehlerbehandlung einführen können.
	public class MixRexPsiException extends ExportException {
		private static final long serialVersionUID = -5674067319464031460L;
		public MixRexPsiException() {
			super();
		}
		public MixRexPsiException(String message) {
			super(message);
		}
		public MixRexPsiException(Throwable cause) {
			super(cause);
		}
		public MixRexPsiException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	public class MissingRegressionResultsException extends ExportException {
		private static final long serialVersionUID = 6633181615930260514L;
		public MissingRegressionResultsException() {
			super();
		}
		public MissingRegressionResultsException(String message) {
			super(message);
		}
		public MissingRegressionResultsException(Throwable cause) {
			super(cause);
		}
		public MissingRegressionResultsException(String message, Throwable cause) {
			super(message, cause);
		}		
	}
	public class WrongRegressionException extends ExportException {
		private static final long serialVersionUID = -8321836285903084272L;
		public WrongRegressionException() {
			super();
		}
		public WrongRegressionException(String message) {
			super(message);
		}
		public WrongRegressionException(Throwable cause) {
			super(cause);
		}
		public WrongRegressionException(String message, Throwable cause) {
			super(message, cause);
		}		
	}
	public class WrongTempDependencyException extends ExportException {
		private static final long serialVersionUID = -7055681408041537481L;
		public WrongTempDependencyException() {
			super();
		}
		public WrongTempDependencyException(String message) {
			super(message);
		}
		public WrongTempDependencyException(Throwable cause) {
			super(cause);
		}
		public WrongTempDependencyException(String message, Throwable cause) {
			super(message, cause);
		}		
	}
	/**
	 * Warnings are collected in the caller's list and do not stop the export.
	 */
	public enum Warning {
		InvalidMaterialFolder
	}
	/**
	 * Each key must match, character for character including spaces, both the strings compared in
	 * exportMaterialToConfigured and the template names.
	 */
	public enum ExportFormat {
		SIGMA_MAT("SIGMA 10 (Materialdaten)"),
		SIGMA_6_PF("SIGMA 6 (Mischungsdaten P/F)"),
		SIGMA_6_PP("SIGMA 6 (Mischungsdaten P/P)"),
		HTML_PLASTIC("MaterialDaten"),
		HTML_PLASTIC_PLASTIC("MaterialDatenMix"),
		HTML_PLASTIC_FILLER("MaterialDatenMixFill"),
		PDF_MATERIAL("MaterialDaten (.pdf)"),
		WENDELVERTEILER("Wendelverteiler"),
		HTML_MEASUREMENT("Messreihe"),
		CSV_MEASUREMENT2("Messreihe2"),
		REXPSI_CLASSIC_PLASTIC("REX /PSI (*.mat)"),
		REXPSI_CLASSIC_PLASTIC_PLASTIC("REX / PSI (Mischungsdaten P/P)"),
		REXPSI_CLASSIC_PLASTIC_FILLER("REX / PSI (Mischungsdaten P/F)"),
		REXPSI_CLASSIC_FILLER("REX /PSI (*.fuell)"),
		HTML_FILLER("MaterialDatenFill"),
		JSON("JSON"),
		REXPSI_NG("PSIREXNG");

		private final String key;

		private ExportFormat(String key) {
			this.key = key;
		}
		
		public String key() { return key; }
		
		/**
		 * Returns the set of material kinds this format accepts, packed by Kind.toSet. The switch
		 * has no default, so adding a constant forces a new case here.
		 */
		public byte kindSet() {
			return switch (this) {
			case SIGMA_MAT                      -> Kind.toSet(Kind.PLASTIC);
			case SIGMA_6_PF                     -> Kind.toSet(Kind.PLASTIC_FILLER);
			case SIGMA_6_PP                     -> Kind.toSet(Kind.PLASTIC_PLASTIC);
			case HTML_PLASTIC                   -> Kind.toSet(Kind.PLASTIC);
			case HTML_PLASTIC_PLASTIC           -> Kind.toSet(Kind.PLASTIC_PLASTIC);
			case HTML_PLASTIC_FILLER            -> Kind.toSet(Kind.PLASTIC_FILLER);
			case PDF_MATERIAL                   -> Kind.toSet(Kind.PLASTIC, Kind.FILLER, Kind.PLASTIC_PLASTIC, Kind.PLASTIC_FILLER);
			case WENDELVERTEILER                -> Kind.toSet(Kind.PLASTIC);
			case HTML_MEASUREMENT               -> Kind.toSet(Kind.PLASTIC, Kind.PLASTIC_PLASTIC, Kind.PLASTIC_FILLER);
			case CSV_MEASUREMENT2               -> Kind.toSet(Kind.PLASTIC, Kind.PLASTIC_PLASTIC, Kind.PLASTIC_FILLER);
			case REXPSI_CLASSIC_PLASTIC         -> Kind.toSet(Kind.PLASTIC);
			case REXPSI_CLASSIC_PLASTIC_PLASTIC -> Kind.toSet(Kind.PLASTIC_PLASTIC);
			case REXPSI_CLASSIC_PLASTIC_FILLER  -> Kind.toSet(Kind.PLASTIC_FILLER);
			case REXPSI_CLASSIC_FILLER          -> Kind.toSet(Kind.FILLER);
			case HTML_FILLER                    -> Kind.toSet(Kind.FILLER);
			case JSON                           -> Kind.toSet(Kind.PLASTIC, Kind.FILLER, Kind.PLASTIC_PLASTIC, Kind.PLASTIC_FILLER);
			case REXPSI_NG                      -> Kind.toSet(Kind.PLASTIC, Kind.FILLER, Kind.PLASTIC_PLASTIC, Kind.PLASTIC_FILLER);
			};
		}
		
		/**
		 * The kind only matters for REXPSI_NG. The two classic mixture formats use "mix", while
		 * their component files are named ".mat" or ".fuell".
		 */
		public String fileExtension(Kind kind) {
			return switch (this) {
			case SIGMA_MAT                      -> "mat";
			case SIGMA_6_PF                     -> "mis";
			case SIGMA_6_PP                     -> "mis";
			case HTML_PLASTIC                   -> "html";
			case HTML_PLASTIC_PLASTIC           -> "html";
			case HTML_PLASTIC_FILLER            -> "html";
			case PDF_MATERIAL                   -> "pdf";
			case WENDELVERTEILER                -> "mat";
			case HTML_MEASUREMENT               -> "html";
			case CSV_MEASUREMENT2               -> "csv";
			case REXPSI_CLASSIC_PLASTIC         -> "mat";
			case REXPSI_CLASSIC_PLASTIC_PLASTIC -> "mix";
			case REXPSI_CLASSIC_PLASTIC_FILLER  -> "mix";
			case REXPSI_CLASSIC_FILLER          -> "fuell";
			case HTML_FILLER                    -> "html";
			case JSON                           -> "json";
			case REXPSI_NG                      -> switch (kind) {
				case PLASTIC                       -> "xmat";
				case FILLER                        -> "xfuell";
				case PLASTIC_PLASTIC, PLASTIC_FILLER -> "xmix";
				};
			};
		}
		
		/**
		 * Matches the passed {@code fileName} against the supported extensions for this {@link ExportFormat} and adds one if needed.
		 * This is intended to auto-add a format-specific file extension if none has been given by the user.
		 * 
		 * @param fileName File path to a file. Typically provided by user.
		 * @param kind Correct combination of this {@link ExportFormat} and {@link Kind} may differ (existence of) file extensions.
		 * @return Given file path with expected extension.
		 */
		public String checkSuffix(String fileName, Kind kind) {
			// For example, "foo" with CSV_MEASUREMENT2 gives "foo.csv", and "foo.csv" is returned
			// unchanged. endsWith is case-sensitive, so "foo.CSV" becomes "foo.CSV.csv".
			String suffixtest = '.' + fileExtension(kind);
			if (fileName.endsWith(suffixtest)) {
				return fileName;
			}
			else {
				return fileName + suffixtest;
			}
		}
		
		/**
		 * Checks whether or not this {@link ExportFormat} is applicable to a {@link Material}.
		 * 
		 * This method does not guarantee that actual generation can succeed, too!
		 */
		public boolean isApplicable(Material mat) {
			boolean measurementOk = switch (this) {
			// Measurement formats need at least one measurement. A null array counts as none.
			case HTML_MEASUREMENT, CSV_MEASUREMENT2 -> mat.measurementRefs != null && mat.measurementRefs.length != 0;
			default -> true;
			};
			boolean kindOk = Kind.setContains(kindSet(), mat.kind());
			return kindOk && measurementOk;
		}
	}
}
