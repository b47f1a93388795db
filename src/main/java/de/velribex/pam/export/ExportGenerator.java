/*
 * Turns a material, or a mixture with its two components, into either template-driven export text
 * or a PDF report. For text exports, loadGenerator reads a TOML scheme resource and its optional
 * choice table. The constructor then fills a map keyed by upper-cased field names with material,
 * attribute and date values. generate expands the scheme's header, per-row data format and footer
 * by replacing marker-delimited fields, and exportToFile writes the buffered text. createPDF
 * instead builds a scheme-less generator, rounds its map and lays out attribute tables, diagrams
 * and paged value tables with the com.lowagie PDF library. The map and output buffer belong to one
 * instance, while the diagram size fields are static and are set by createPDF.
 */
package de.velribex.pam.export;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.moandjiezana.toml.Toml;

import de.velribex.pam.Config;
import de.velribex.pam.Const;
import de.velribex.pam.PamIcons;
import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.diagram.DiagramDataSet;
import de.velribex.pam.diagram.DiagramTypes;
import de.velribex.pam.diagram.types.DensityDiagramConfig;
import de.velribex.pam.diagram.types.DiagramUtil.AspectRatio;
import de.velribex.pam.diagram.types.EnthalpyDiagramConfig;
import de.velribex.pam.diagram.types.HeatCondDiagramConfig;
import de.velribex.pam.diagram.types.ImagePrintResult;
import de.velribex.pam.diagram.types.RheologyDiagramConfig;
import de.velribex.pam.diagram.types.SpecThermCapDiagramConfig;
import de.velribex.pam.gui.Formatting;
import de.velribex.pam.gui.PAMFrame;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttribute;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;
import de.velribex.pam.model.Mixture;
import de.velribex.pam.model.Temperaturansatz;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** Erzeugt Exporte (Textformate und PDF) aus Materialdaten. */
public class ExportGenerator {
  private static final Logger LOGGER = Utils.getLogger(ExportGenerator.class);

  /**
   * Size in points that addDiagramImg gives every diagram image. createPDF sets both fields for
   * the chosen aspect ratio before any diagram is added: 500 by 250 for portrait and 650 by 500
   * for landscape. Because they are static, the values of the latest createPDF call stay in force
   * until the next one.
   */
  private static int WIDTH_OF_DIAGRAM = 500;
  private static int HEIGHT_OF_DIAGRAM = 250;

  /**
   * Maximale Anzahl an Wertetabellen, die von einer PDF erzeugt werden können. Bei Bedarf
   * anpassen.
   */
  private static final int MAX_NUMBER_OF_VALUE_TABLES = 100;

  /** Maximale Anzahl an nebeneinander darzustellenden Wertepaaren auf der ersten Seite. */
  private static final int MAX_VALUES_FOR_FIRST_SIDE = 24;

  /** Maximale Anzahl an nebeneinander darzustellenden Wertepaaren auf den folgenden Seiten. */
  private static final int MAX_VALUES_FOR_FOLLOWING_SIDES = 44;

  /**
   * searchCurve returns this when no measurement has the requested type, and callers compare
   * against it before using the result as an index into measurementRefs.
   */
  private static final int NOINDEX = -1;
  /**
   * setCopyright draws this text near the bottom of a page; newPage and the table-writing code
   * call it once content has been placed.
   */
  private static final String COPYRIGHT = "Copyright Example Lab Ltd";
  /**
   * Delimits a field in the scheme text, which runs from one marker to the next, as in
   * #MatInfo:name#. The scheme constructors replace this default with the scheme's separator.
   * getResult cuts exactly one character from each end of a field, so the marker is expected to be
   * one character long.
   */
  private String fieldMarker = "#";
  /**
   * Collects the text of every processExportDescription call in order. Nothing clears it, so each
   * further generate call appends another copy of the expanded text.
   */
  private final StringBuilder output = new StringBuilder();
  /**
   * Null only for the PDF generator. addValue, createAdjustedAttributeValue and
   * createAdjustedChoice test for null. getResult, applyTransformation and addChoiceToMap read the
   * scheme directly, so they need a scheme-based instance.
   */
  private final Export exportScheme;
  private final Material material;
  /**
   * Field values keyed by upper-cased name, so template fields match regardless of case, but
   * getValue callers must pass upper-case keys. A Hashtable rejects null values, which addValue
   * avoids by storing "" instead. roundDoubles later swaps this map for a HashMap in the PDF path.
   */
  private Map<String, Object> values = new Hashtable<>();
  /**
   * Rows from the scheme's choices table that turn the stored number of a choice attribute into
   * export text. The PDF constructor leaves the list empty, so choice values there keep their
   * numeric or label form.
   */
  private final List<ChoiceTableRow> exportAttrChoices;

  /**
   * Called by createPDF. It leaves the map empty and the marker at its default, so createPDF fills
   * the map itself with prepareMap() and then rounds it.
   */
  private ExportGenerator(Material material) {
    this.exportScheme = null;
    this.material = material;
    this.exportAttrChoices = Collections.emptyList();
  }

  /** Installiert das Exportschema und baut eine Tabelle mit allen möglichen Werten auf */
  private ExportGenerator(
      Export exportScheme, Material material, int index, List<ChoiceTableRow> exportAttrChoices) {
    // Builds a generator for exports that include one measurement; prepareMap(index) adds that
    // measurement's input and output names and units on top of the material data.
    this.fieldMarker = exportScheme.seperator;
    this.exportScheme = exportScheme;
    this.material = material;
    // A null choice list is rejected here, so every scheme-based instance can loop over it in
    // addChoiceToMap and createAdjustedChoice without a check.
    this.exportAttrChoices = Objects.requireNonNull(exportAttrChoices);
    // Runs last because building the map reads exportScheme: addValue uses formatDotToComma and
    // addChoiceToMap uses the scheme name.
    this.prepareMap(index);
  }

  /** Installiert das Exportschema und baut eine Tabelle mit allen möglichen Werten auf */
  private ExportGenerator(
      Export exportScheme, Material material, List<ChoiceTableRow> exportAttrChoices) {
    // Builds a generator for header and footer exports without measurement rows. prepareMap() also
    // applies the scheme-specific unit conversions and choice labels of
    // createAdjustedAttributeValue.
    this.fieldMarker = exportScheme.seperator;
    this.exportScheme = exportScheme;
    this.material = material;
    this.exportAttrChoices = Objects.requireNonNull(exportAttrChoices);
    // Must follow the field assignments, because prepareMap() tests the scheme name for the REX
    // and SIGMA handling.
    this.prepareMap();
  }

  /** Adds an attribute as value to the map. */
  private void addValue(String attrName, Object value) {
    // Null becomes the empty string, so a missing attribute is written as nothing instead of
    // making the Hashtable throw.
    if (value == null) {
      value = "";
    }
    // For schemes with formatDotToComma, a Double is stored already formatted by
    // Formatting.formatDouble. As a String it then bypasses applyTransformation in getResult, so
    // the scheme's defaultformat pattern does not apply to it.
    if (value instanceof Double
        && this.exportScheme != null
        && this.exportScheme.formatDotToComma) {
      // Upper-casing here and in getResult makes #matinfo:name# and #MatInfo:name# resolve to the
      // same entry.
      values.put(attrName.toUpperCase(), Formatting.formatDouble((Double) value));
    } else {
      values.put(attrName.toUpperCase(), value);
    }
  }

  /**
   * Lookup used by the PDF code. The name is trimmed but not upper-cased, so callers pass keys
   * such as MATATTR:STEIGUNG. A missing key gives "", which addLine treats as a row to leave out.
   * A Double is formatted with Formatting.formatDouble, and any other value with toString.
   */
  private String getValue(String name) {
    name = name.trim();
    Object val = values.get(name);
    if (val == null) return "";
    if (val instanceof Double) {
      return Formatting.formatDouble(((Double) val));
    }
    return val.toString();
  }

  /** Aufbauen der Map */
  private void prepareMap(int indeX) {
    // Fills the map for the measurement at indeX, which must be a valid index into measurementRefs
    // with a non-null entry. addValue turns keys such as Input1 and OutputUnit into INPUT1 and
    // OUTPUTUNIT.
    addValue("Input1", material.measurementRefs[indeX].getInputName1());
    // Measurements without a second input get the translated not-available text here and also for
    // InputUnit2, which tests the same input name rather than the unit.
    addValue(
        "Input2",
        material.measurementRefs[indeX].getInputName2() == null
            ? Translation.getDefault().getText("ExpAttrNotAvailable")
            : material.measurementRefs[indeX].getInputName2());
    addValue("Output", material.measurementRefs[indeX].getOutputName());
    addValue("InputUnit1", material.measurementRefs[indeX].getInputUnit1());
    addValue(
        "InputUnit2",
        material.measurementRefs[indeX].getInputName2() == null
            ? Translation.getDefault().getText("ExpAttrNotAvailable")
            : material.measurementRefs[indeX].getInputUnit2());
    addValue("OutputUnit", material.measurementRefs[indeX].getOutputUnit());
    // General material fields. The creation and change dates must be set, because their values are
    // formatted without a null check.
    addValue("MatInfo:name", material.getName());
    addValue("MatInfo:Text", material.getString(Attrs.COMMENT));
    addValue("MatInfo:type", material.typeRef.name);
    addValue("MatInfo:producer", material.getString(Attrs.PRODUCER));
    addValue("MatInfo:editor", material.getString(Attrs.EDITOR));
    addValue("MatInfo:chargeno", material.getString(Attrs.CHARGE_NUMBER));
    addValue("MatInfo:datecreate", material.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
    addValue("MatInfo:datechange", material.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));
    // For a mixture, the component fields are stored under the MatInfoA and MatInfoB prefixes,
    // next to the mixture's two weight proportions.
    if (this.material instanceof Mixture mix) {
      addValue("MatInfo:matAProp", mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A));
      addValue("MatInfo:matBProp", mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B));
      addValue("MatInfoA:name", mix.matARef.getName());
      addValue("MatInfoA:type", mix.matARef.typeRef.name);
      addValue("MatInfoA:producer", mix.matARef.getString(Attrs.PRODUCER));
      addValue("MatInfoA:editor", mix.matARef.getString(Attrs.EDITOR));
      addValue("MatInfoA:chargeno", mix.matARef.getString(Attrs.CHARGE_NUMBER));
      addValue("MatInfoA:datecreate", mix.matARef.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
      addValue("MatInfoA:datechange", mix.matARef.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));
      addValue("MatInfoB:name", mix.matBRef.getName());
      addValue("MatInfoB:type", mix.matBRef.typeRef.name);
      addValue("MatInfoB:producer", mix.matBRef.getString(Attrs.PRODUCER));
      addValue("MatInfoB:editor", mix.matBRef.getString(Attrs.EDITOR));
      addValue("MatInfoB:chargeno", mix.matBRef.getString(Attrs.CHARGE_NUMBER));

      addValue("MatInfoB:datecreate", mix.matBRef.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
      addValue("MatInfoB:datechange", mix.matBRef.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));

      // Holds the mixture's comment, or the placeholder _EMPTYSTRING_ when that comment is empty.
      addValue(
          "MatInfoB:Text",
          material.getString(Attrs.COMMENT).equals("")
              ? "_EMPTYSTRING_"
              : material.getString(Attrs.COMMENT));
    }

    // Dynamic attributes use the prefix MatAttr, and for a mixture also MatAttrA and MatAttrB for
    // the components. This gives keys such as MATATTRA: followed by the upper-cased attribute
    // name.
    addExtensionToMap(this.material, "MatAttr");
    if (this.material instanceof Mixture mix) {
      addExtensionToMap(mix.matARef, "MatAttrA");
      addExtensionToMap(mix.matBRef, "MatAttrB");
    }

    // Put directly with upper-case keys, bypassing addValue. NL holds the platform line separator,
    // so a template writes a line break as a field, e.g. #NL# with the default marker.
    Date now = new Date();
    values.put("SYSTEMDATE", Utils.dateFormat2.format(now));
    values.put("SYSTEMTIME", Utils.timeFormat.format(now));
    values.put("NL", System.getProperty("line.separator"));
  }

  /**
   * Stores raw dynamic attribute values for the measurement export. A set number is stored as its
   * Double, and an unset one as null, which addValue turns into "". A choice goes through the
   * scheme's choice table, a string is kept as is, and a date becomes a java.sql.Timestamp, whose
   * toString gives JDBC escape format. Unlike createAdjustedAttributeValue, it applies no unit
   * conversion or choice-label mapping.
   */
  private void addExtensionToMap(Material mat, String prefix) throws NumberFormatException {
    for (MaterialAttribute attr : mat.dynamicAttributes()) {
      String attrName = prefix + ":" + attr.name();
      Object attrValue = switch (attr.key()) {
        case DoubleAttributeKey<?> key ->
            mat.isSet(key) ? mat.getDoubleOrElseNaN(key) : null;
        case ChoiceAttributeKey<?> key -> addChoiceToMap(mat, key);
        case StringAttributeKey key -> mat.getString(key);
        case DateTimeAttributeKey key -> Timestamp.valueOf(mat.getDateTime(key));
      };
      addValue(attrName, attrValue);
    }
  }

  /**
   * Returns the text of the first row whose scheme name, attribute key name and stored number all
   * match. Without a match the result is null, which addValue stores as "", so an untranslated
   * choice is exported empty.
   */
  private <T extends Enum<T>> String addChoiceToMap(
      Material mat, ChoiceAttributeKey<T> key) {
    // toStored turns the enum constant into the number that the choice table is keyed on.
    int storedValue = key.toStored(mat.getEnum(key));
    for (ChoiceTableRow attrChoice : exportAttrChoices) {
      if (this.exportScheme.name.equals(attrChoice.filterName)
          && key.name().equals(attrChoice.attributeName)
          && Objects.equals(storedValue, attrChoice.storedValue)) {
        return attrChoice.choiceValue;
      }
    }

    return null;
  }

  /**
   * Fills the map for exports without measurement rows and for the PDF. Unlike prepareMap(int), it
   * adds the MFR and MVR values with their test conditions and the component comments under
   * MatInfoA:text and MatInfoB:text. It also passes every dynamic attribute through
   * createAdjustedAttributeValue instead of storing it raw.
   */
  private void prepareMap() {

    // Only the scheme with exactly this name gets the field Data, which holds the current time as
    // a Timestamp that getResult writes with toString.
    if (this.exportScheme != null && Objects.equals(this.exportScheme.name, "REX /PSI (*.mat)")) {

      Timestamp currentTimeStap = new Timestamp(System.currentTimeMillis());
      addValue("Data", currentTimeStap);
    }

    addValue("MatInfo:Text", material.getString(Attrs.COMMENT));
    addValue("MatInfo:name", material.getName());
    addValue("MatInfo:type", material.typeRef.name);
    addValue("MatInfo:producer", material.getString(Attrs.PRODUCER));
    addValue("MatInfo:editor", material.getString(Attrs.EDITOR));
    // getDoubleOrElseNaN yields NaN for an unset value, so these keys exist even when the material
    // lacks the value.
    addValue("MatInfo:MFR", material.getDoubleOrElseNaN(Attrs.MFR));
    addValue("MatInfo:MFRTestWeight", material.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT));
    addValue(
        "MatInfo:MFRTestTemperature", material.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE));
    addValue("MatInfo:MVR", material.getDoubleOrElseNaN(Attrs.MVR));
    addValue("MatInfo:MVRTestWeight", material.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT));
    addValue(
        "MatInfo:MVRTestTemperature", material.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE));
    addValue("MatInfo:chargeno", material.getString(Attrs.CHARGE_NUMBER));
    addValue("MatInfo:datecreate", material.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
    addValue("MatInfo:datechange", material.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));
    if (this.material instanceof Mixture mix) {
      addValue("MatInfoA:name", mix.matARef.getName());
      addValue("MatInfoA:type", mix.matARef.typeRef.name);
      addValue("MatInfoA:producer", mix.matARef.getString(Attrs.PRODUCER));
      addValue("MatInfoA:editor", mix.matARef.getString(Attrs.EDITOR));
      addValue("MatInfoA:chargeno", mix.matARef.getString(Attrs.CHARGE_NUMBER));
      addValue("MatInfoA:datecreate", mix.matARef.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
      addValue("MatInfoA:datechange", mix.matARef.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));
      addValue("MatInfoA:text", mix.matARef.getString(Attrs.COMMENT));
      addValue("MatInfo:matAProp", mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_A));
      addValue("MatInfo:matBProp", mix.getDoubleOrElseNaN(Attrs.WEIGHT_PROP_B));
      addValue("MatInfoA:MFR", mix.matARef.getDoubleOrElseNaN(Attrs.MFR));
      addValue("MatInfoA:MFRTestWeight", mix.matARef.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT));
      addValue(
          "MatInfoA:MFRTestTemperature",
          mix.matARef.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE));
      addValue("MatInfoA:MVR", mix.matARef.getDoubleOrElseNaN(Attrs.MVR));
      addValue("MatInfoA:MVRTestWeight", mix.matARef.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT));
      addValue(
          "MatInfoA:MVRTestTemperature",
          mix.matARef.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE));
      addValue("MatInfoB:name", mix.matBRef.getName());
      addValue("MatInfoB:type", mix.matBRef.typeRef.name);
      addValue("MatInfoB:producer", mix.matBRef.getString(Attrs.PRODUCER));
      addValue("MatInfoB:editor", mix.matBRef.getString(Attrs.EDITOR));
      addValue("MatInfoB:chargeno", mix.matBRef.getString(Attrs.CHARGE_NUMBER));

      addValue("MatInfoB:datecreate", mix.matBRef.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
      addValue("MatInfoB:datechange", mix.matBRef.getDateTime(Attrs.DATE_CHANGED).format(Utils.DATE_FORMAT));
      addValue("MatInfoB:text", mix.matBRef.getString(Attrs.COMMENT));
      addValue("MatInfoB:MFR", mix.matBRef.getDoubleOrElseNaN(Attrs.MFR));
      addValue("MatInfoB:MFRTestWeight", mix.matBRef.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT));
      addValue(
          "MatInfoB:MFRTestTemperature",
          mix.matBRef.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE));
      addValue("MatInfoB:MVR", mix.matBRef.getDoubleOrElseNaN(Attrs.MVR));
      addValue("MatInfoB:MVRTestWeight", mix.matBRef.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT));
      addValue(
          "MatInfoB:MVRTestTemperature",
          mix.matBRef.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE));
    }

    // The main material's attributes are passed true, so unset numbers can get the REX filler
    // value. A mixture's component attributes are passed false and keep "" for unset numbers. The
    // unit conversions apply to both, because they depend only on the scheme.
    for (MaterialAttribute attribute : material.dynamicAttributes()) {
      Object adjustedValue = createAdjustedAttributeValue(material, attribute, true);
      addValue("MatAttr:" + attribute.name(), adjustedValue);
    }
    if (this.material instanceof Mixture mix) {

      for (MaterialAttribute attribute : mix.matARef.dynamicAttributes()) {
        Object adjustedValue = createAdjustedAttributeValue(mix.matARef, attribute, false);
        addValue("MatAttrA:" + attribute.name(), adjustedValue);
      }
      for (MaterialAttribute attribute : mix.matBRef.dynamicAttributes()) {
        Object adjustedValue = createAdjustedAttributeValue(mix.matBRef, attribute, false);
        addValue("MatAttrB:" + attribute.name(), adjustedValue);
      }
    }

    Date now = new Date();
    values.put("SYSTEMDATE", Utils.dateFormat2.format(now));
    values.put("SYSTEMTIME", Utils.timeFormat.format(now));
    values.put("NL", System.getProperty("line.separator"));
  }

  /**
   * Returns the value stored for one dynamic attribute in the header-and-footer map and in the PDF
   * map. Numbers may be converted for the target format, choices become scheme text or labels,
   * strings are kept, and dates become text in Utils.DATE_FORMAT.
   */
  private Object createAdjustedAttributeValue(
      Material mat, MaterialAttribute attribute, boolean maybeAdjustValueForRex) {
    Object adjustedValue;
    switch(attribute.key()) {
      case DoubleAttributeKey<?> key -> {
        if (!mat.isSet(key)) {
          // Any scheme whose name contains REX matches here, not just the exact name tested in
          // prepareMap(). For the main material, unset numbers then read 0.000000.
          if (maybeAdjustValueForRex && this.exportScheme != null && this.exportScheme.name.contains("REX")) {
            adjustedValue = "0.000000";
          } else {
            adjustedValue = "";
          }
        } else {
          // SIGMA and REX/PSI files give the filler's primary particle diameter in mm and REX/PSI
          // the viscosity number in cm³/g, as their importers read them; PAM stores µm and dl/g.
          // The granule diameter is in mm in both.
          if (attribute.key() == Attrs.PRIMPARTIKELDURCHMESSER
              && this.exportScheme != null
              && (this.exportScheme.name.contains("SIGMA") || this.exportScheme.name.contains("REX"))) {
            // Example: a stored 50.0 is exported as 0.05.
            adjustedValue = mat.getDoubleOrElseNaN(key) / 1000;
          } else if (attribute.key() == Attrs.VISKOSITAETSZAHL
              && this.exportScheme != null
              && this.exportScheme.name.contains("REX")) {
            // Example: a stored 1.2 is exported as 120.0.
            adjustedValue = mat.getDoubleOrElseNaN(key) * 100;
          } else {
            adjustedValue = mat.getDoubleOrElseNaN(key);
          }
        }
      }
      case ChoiceAttributeKey<?> key -> {
        adjustedValue = createAdjustedChoice(mat, attribute, key);
      }
      case StringAttributeKey key -> {
        adjustedValue = mat.getString(key);
      }
      case DateTimeAttributeKey key -> {
        // Dates are stored as formatted text, so getResult writes them as they are, without the
        // defaultformat pattern.
        adjustedValue = mat.getDateTime(key).format(Utils.DATE_FORMAT);
      }
    }
    return adjustedValue;
  }

  /**
   * Starts from the stored number as a Double and lets the scheme's choice table replace it with
   * text. It then passes the result through molekuelstruktur, tempAnsatz and mischungsregel, each
   * of which acts only on its own attribute. Example: temperaturansatz stored as 21 with no table
   * row gives 21.0, whose text "21.0" tempAnsatz turns into WLF(C1,C2).
   */
  private <T extends Enum<T>> Object createAdjustedChoice(
      Material mat, MaterialAttribute attribute, ChoiceAttributeKey<T> key) {
    int stored = key.toStored(mat.getEnum(key));
    // The cast to double makes toString give forms such as 30.0, which the label methods compare
    // against. An unmapped choice is then formatted like any other number.
    Object adjustedValue = (double) stored;
    for (ChoiceTableRow attrChoice : exportAttrChoices) {
      // The loop does not stop at a match, so when several rows match, the last one wins.
      if (this.exportScheme != null
          && this.exportScheme.name.equals(attrChoice.filterName)
          && attribute.name().equals(attrChoice.attributeName)
          && stored == attrChoice.storedValue) {
        adjustedValue = attrChoice.choiceValue;
      }
    }
    adjustedValue = molekuelstruktur(attribute, adjustedValue);
    adjustedValue = tempAnsatz(attribute, adjustedValue);
    adjustedValue = mischungsregel(attribute, adjustedValue);
    return adjustedValue;
  }

  /**
   * Replaces the numbers 30.0 and 31.0 of molekuelstruktur with the translated amorphous and
   * semi-crystalline labels. Text from the choice table passes unchanged unless it equals one of
   * these numbers.
   */
  private Object molekuelstruktur(MaterialAttribute attribute, Object adjustedValue) {
    if (attribute.name().equals("molekuelstruktur")) {
      if (adjustedValue.toString().equals("30.0")) {
        adjustedValue = Translation.getDefault().getText("Amorphous");
      }
      if (adjustedValue.toString().equals("31.0")) {
        adjustedValue = Translation.getDefault().getText("SemiCristalline");
      }
    }
    return adjustedValue;
  }

  /**
   * Replaces the numbers of temperaturansatz with model names. Any other value, including text
   * from the choice table, is returned unchanged.
   */
  private Object tempAnsatz(MaterialAttribute attribute, Object adjustedValue) {
    if (attribute.name().equals("temperaturansatz")) {
      if (adjustedValue.toString().equals("20.0")) {
        adjustedValue = "WLF(Tb,Ts)";
      }
      if (adjustedValue.toString().equals("21.0")) {
        adjustedValue = "WLF(C1,C2)";
      }
      if (adjustedValue.toString().equals("22.0")) {
        adjustedValue = "Arrhenius(E,Tb)";
      }
      if (adjustedValue.toString().equals("29.0")) {
        adjustedValue = "Isotherm";
      }
    }
    return adjustedValue;
  }

  /**
   * Matches by substring rather than equality, testing 60 up to 67 in that order, so the first
   * code found in the text decides the name. Values containing none of them pass unchanged.
   */
  private Object mischungsregel(MaterialAttribute attribute, Object adjustedValue) {
    if (attribute.name().equals("mischungsregel")) {
      if (adjustedValue.toString().contains("60")) {
        adjustedValue = "Logarithmisch";
      } else if (adjustedValue.toString().contains("61")) {
        adjustedValue = "Mantfort";
      } else if (adjustedValue.toString().contains("62")) {
        adjustedValue = "Grunberg";
      } else if (adjustedValue.toString().contains("63")) {
        adjustedValue = "Taylor";
      } else if (adjustedValue.toString().contains("64")) {
        adjustedValue = "Kataoka";
      } else if (adjustedValue.toString().contains("65")) {
        adjustedValue = "Takayanagi";
      } else if (adjustedValue.toString().contains("66")) {
        adjustedValue = "Einstein";
      } else if (adjustedValue.toString().contains("67")) {
        adjustedValue = "Hashin";
      }
    }
    return adjustedValue;
  }

  /**
   * Formats a number with the scheme's defaultformat pattern. DecimalFormat takes its symbols from
   * the default locale when it is constructed, so the locale is English only for the constructor,
   * which gives '.' and ',' as separators. The old default is restored before formatting, because
   * the symbols are fixed by then.
   */
  private String applyTransformation(double arg) {
    Locale defaultLoc = Locale.getDefault();
    Locale.setDefault(Locale.ENGLISH);

    double result = arg;
    String decFormat;
    decFormat = this.exportScheme.dfltFormat;
    // This pattern has a grouping separator six digits from the end and no fraction part, so
    // multiplying by a million prints six decimals behind a comma. Example: 1.5 becomes 1500000,
    // printed as 1,500000. 0.25 gives 0,250000 because the pattern asks for seven integer digits.
    if (decFormat.equals("####0,000000")) result = arg * 1000000;

    DecimalFormat format = new DecimalFormat(decFormat);
    Locale.setDefault(defaultLoc);
    return format.format(result);
  }

  /**
   * Resolves a field inside the measurement data lines. The marker characters are cut off and the
   * name is upper-cased, so #Meas:input1# looks up MEAS:INPUT1. An unknown name gives the
   * translated not-available text, whereas getResult(String) gives "". A Double goes through
   * applyTransformation and anything else through toString, which prints the Integer NR as plain
   * digits.
   */
  private String getResult(String field, int k) {
    String result = "";
    String call = field.substring(1, field.length() - 1);
    Object value = values.get(call.toUpperCase());
    if (value == null) {
      result = Translation.getDefault().getText("ExpAttrNotAvailable");
    } else if (value instanceof Double) {
      double arg = (Double) value;
      result = applyTransformation(arg);

    } else {
      result = value.toString();
    }
    return result;
  }

  /**
   * Resolves a field in header or footer text. The lookup is case-insensitive, but the comment
   * special cases compare the field name as written. So only a field spelled exactly MatInfo:Text
   * gets them. A missing key gives "".
   */
  private String getResult(String field) {
    String result = "";
    String call = field.substring(1, field.length() - 1);
    String argument = call;
    Object value = values.get(argument.toUpperCase());
    if (value == null) {
      result = "";
    } else {
      // For SIGMA schemes the comment is rejoined without blank lines. Any field whose value is
      // the empty string, such as an unset number from createAdjustedAttributeValue, becomes the
      // placeholder _EMPTYSTRING_.
      if (this.exportScheme.name.contains("SIGMA")) {
        if (argument.equals("MatInfo:Text")) {
          value = formatStringForSigma(material.getString(Attrs.COMMENT));
        }
        if (value.equals("")) value = "_EMPTYSTRING_";
      }

      // The REX/PSI scheme gets the comment wrapped by formatStringForRex; this test uses the
      // exact scheme name.
      if (this.exportScheme.name.equals("REX /PSI (*.mat)") && argument.equals("MatInfo:Text")) {
        value = formatStringForRex(material.getString(Attrs.COMMENT));
      }
      // The HTML schemes get the comment with its lines joined by HTML line breaks, read from the
      // material rather than from the map.
      if ((this.exportScheme.name.equals("Messreihe")
              || this.exportScheme.name.equals("Messreiheb")
              || this.exportScheme.name.equals("MaterialDaten"))
          && argument.equals("MatInfo:Text")) {
        value = formatStringForHTML(material.getString(Attrs.COMMENT));
      }

      // Numbers go through the scheme's defaultformat pattern. Strings, including numbers
      // pre-formatted by addValue and formatted dates, are written with toString.
      if (value instanceof Double) {
        if (this.exportScheme.name.contains("SIGMA")) {
          double arg = (Double) value;
          result = applyTransformation(arg);
          result = applyTransformation(arg);

        } else {
          double arg = (Double) value;
          result = applyTransformation(arg);
          result = applyTransformation(arg);
        }

      } else {
        result = value.toString();
      }
    }
    return result;
  }

  /**
   * Generiert das Output durch Suchen des Feldmarkers im Sourcestring und Ersetzen durch den aus
   * den Messungen ermittelten Wert
   */
  private void processExportDescription(String exportStr) {
    int argPos;
    int endArgPos;

    // Copies the text up to the next marker, then takes the span up to and including the following
    // marker as a field and appends its value. Example with marker #: "Name: #MatInfo:name##NL#"
    // gives "Name: ", the name, the line separator and an empty rest. Every opening marker needs a
    // closing one: otherwise indexOf returns -1, endArgPos becomes 0 and substring throws.
    int parsePos = 0;
    do {
      argPos = exportStr.indexOf(fieldMarker, parsePos);
      if (argPos > -1) {
        String staticText = exportStr.substring(parsePos, argPos);
        output.append(staticText);
        endArgPos = exportStr.indexOf(fieldMarker, argPos + 1) + 1;
        String result = getResult(exportStr.substring(argPos, endArgPos));
        output.append(result);
        parsePos = endArgPos;
      } else {
        // ein Resttext, der nur aus "null" besteht, wird nicht ausgegeben
        if (!exportStr.substring(parsePos).trim().equals("null"))
          output.append(exportStr.substring(parsePos));
      }
    } while (argPos > -1);
  }

  /**
   * Generiert das Output durch Suchen des Feldmarkers im Sourcestring und Ersetzen durch den aus
   * den Messungen ermittelten Wert
   */
  private void processExportDescription(String exportStr, int kk) {
    int argPos;
    int endArgPos;

    // Same scan as processExportDescription(String), but fields resolve through getResult(String,
    // int), and the rest after the last field is appended even when it reads null.
    int parsePos = 0;
    do {
      argPos = exportStr.indexOf(fieldMarker, parsePos);
      if (argPos > -1) {
        String staticText = exportStr.substring(parsePos, argPos);
        output.append(staticText);
        endArgPos = exportStr.indexOf(fieldMarker, argPos + 1) + 1;
        String result = getResult(exportStr.substring(argPos, endArgPos), kk);
        output.append(result);
        parsePos = endArgPos;
      } else {
        output.append(exportStr.substring(parsePos));
      }
    } while (argPos > -1);
  }

  /** @param j - measurement index */
  private void processDataFormatDescription(int j) {
    // Expands the scheme's dataFormat once per result row of measurement j. The Meas fields and NR
    // are overwritten for each row, so the map holds only the current row while its line is built.
    // NR counts from 1 and is stored as an Integer. Example: three rows give three copies of
    // dataFormat with NR 1, 2 and 3.
    for (int i = 0; i < material.measurementRefs[j].resTripelRefs.length; i++) {
      addValue("Meas:input1", material.measurementRefs[j].resTripelRefs[i].input1);
      // A missing second input is stored as "", so two-input formats print an empty field rather
      // than the not-available text.
      if (material.measurementRefs[j].resTripelRefs[i].input2 != null)
        addValue("Meas:input2", material.measurementRefs[j].resTripelRefs[i].input2);
      else addValue("Meas:input2", "");
      addValue("Meas:output", material.measurementRefs[j].resTripelRefs[i].output);
      values.put("NR", i + 1);
      processExportDescription(this.exportScheme.dataFormat, j);
    }
  }

  /**
   * Header and footer only, for generators built without a measurement index; nothing reaches disk
   * until exportToFile.
   */
  void generate() throws ExportException {
    processExportDescription(this.exportScheme.header);
    processExportDescription(this.exportScheme.footer);
  }

  /**
   * Writes the header, one data line per result row, then the footer. The rows are skipped when
   * the measurement slot is null, but index must still lie inside measurementRefs.
   */
  void generate(int index) {
    processExportDescription(this.exportScheme.header, index);
    if (this.material.measurementRefs[index] != null) {
      processDataFormatDescription(index);
    }
    processExportDescription(this.exportScheme.footer, index);
  }

  /** Exportiert die Messdaten in eine Datei */
  boolean exportToFile(String fileName) {
    // Writes the buffered text as UTF-8, replacing any existing file. Any exception, including one
    // from the logo copy below, shows an error dialog, is logged and makes the method return
    // false.
    try {
      PrintWriter writer =
          new PrintWriter(new BufferedWriter(new FileWriter(fileName, StandardCharsets.UTF_8)));
      writer.write(output.toString());
      writer.close();
      // HTML-Export: Logo-Datei neben die Exportdatei legen
      if (this.exportScheme.name.contains("MaterialDaten")
          || this.exportScheme.name.equals("Messreihe")) {
        // The test matches every scheme name containing MaterialDaten but only the exact name
        // Messreihe, so Messreiheb gets no logo. The export file is already written and closed
        // when the logo is copied.
        try (InputStream is = ExportGenerator.class.getResourceAsStream("Pamlogo.gif") ) {
          byte[] data = is.readAllBytes();
          Files.write(Paths.get(fileName).resolveSibling("Pamlogo.gif"), data);
        }
      }
    } catch (Exception e) {
      Utils.showErrorMessageDialog(
          PAMFrame.pamFrame, Translation.getDefault().getText("NoWriteOfExportFile"));
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
      return false;
    }
    return true;
  }

  /** Springt in die Dynattributes und holt sich das Label */
  private static String selectLabelFromDynattributes(String name) {
    // Turns an attribute name into the translated HTML label of the matching dynamic attribute.
    // PDF cells print text literally, which is why the label a<sub>0</sub> is reduced below.
    Translation translation = Translation.getDefault();
    MaterialAttributeKey dynamicWithName = Attrs.dynamicWithName(name);
    // A label passed as text already, e.g. "Zugfestigkeit" from the translation, is used as is.
    if (dynamicWithName == null) return name;
    String result = translation.getLabelHtml(dynamicWithName);
    //Übersetzung: "a<sub>0</sub>" zurück zu "a0"
    if(result.equals("a<sub>0</sub>")){
      result = "a0";
    }

    return result;
  }

  /** Verwendet den String für eine Überschrift */
  private static String writeHeadline(String text) {

    String[] words = text.split(" ");
    // For language de, only the first letter of the whole text is capitalised. Otherwise every
    // word except des, of, on and the is capitalised, e.g. "heat capacity of the melt" becomes
    // "Heat Capacity of the Melt". Splitting on single spaces yields empty words for doubled or
    // leading spaces, and writeUp throws on an empty word.
    if (Config.getLanguage().equals("de")) {
      return writeUp(text);
    } else {
      for (int l = 0; l < words.length; l++) {
        if (!words[l].equals("des")
            && !words[l].equals("of")
            && !words[l].equals("on")
            && !words[l].equals("the")) {
          words[l] = writeUp(words[l]);
        }
      }
      return String.join(" ", words);
    }
  }

  /** Schreibt den ersten Buchstaben des Strings groß */
  private static String writeUp(String word) {

    if (word == null) return "";
    // An empty string throws StringIndexOutOfBoundsException, because substring(0, 1) needs one
    // character.
    word = word.substring(0, 1).toUpperCase() + word.substring(1);
    return word;
  }

  /**
   * Formatiert Editorbemerkungstext aus dem PAM HTML-tauglich
   *
   * @param orgText Editierter Text
   * @return Formatierter Text
   */
  private static String formatStringForHTML(String orgText) {

    if (orgText == null) return "";
    // StringTokenizer skips empty tokens, so blank lines and trailing line breaks are dropped. The
    // remaining lines are joined with "<BR>&nbsp;".
    StringTokenizer formatedText = new StringTokenizer(orgText, "\n");
    StringBuilder returnText = new StringBuilder();
    String text;
    int i = 0;
    while (formatedText.hasMoreTokens()) {
      i = i + 1;
      text = formatedText.nextToken();
      returnText.append(text);
      if (formatedText.hasMoreTokens()) returnText.append("<BR>&nbsp;");
    }

    return returnText.toString();
  }

  /**
   * Formatiert Editorbemerkungstext aus dem PAM Rex-tauglich
   *
   * @param orgText Editierter Text
   * @return Formatierter Text
   */
  private static String formatStringForRex(String orgText) {

    // Wraps each comment line into chunks of 65 characters. The very first chunk is written bare,
    // and every later chunk, whether in the first line or a following one, starts with "bem.: ".
    // The tokenizer drops blank lines.
    if (orgText == null) return "";

    StringTokenizer formatedText = new StringTokenizer(orgText, "\n");
    StringBuilder returnText = new StringBuilder();
    String zwischenText;
    String ausgabeText;
    // zeile counts chunks over the whole comment and is never reset, so the prefix depends on a
    // chunk's position in the whole text, not within its line.
    int zeile = 1;

    while (formatedText.hasMoreTokens()) {
      zwischenText = formatedText.nextToken();
      int tokenLaenge = zwischenText.length();
      ausgabeText = "";
      int anfang = 0;
      while (anfang < zwischenText.length()) {
        if (zeile == 1) {
          // Example: a first line of 150 characters gives characters 0 to 64 and a line break,
          // then "bem.: " with characters 65 to 129 and a line break, then "bem.: " with
          // characters 130 to 149.
          if (tokenLaenge > 65) {
            ausgabeText = ausgabeText + zwischenText.substring(anfang, anfang + 65) + "\n";
            tokenLaenge = tokenLaenge - 65;
            anfang = anfang + 65;
          } else {
            ausgabeText = ausgabeText + zwischenText;
            anfang = zwischenText.length();
          }
        }
        // This test sees zeile before the increment below, and the first pass leaves it at 1, so
        // no chunk is written twice in one pass.
        if (zeile > 1) {
          if (tokenLaenge > 65) {
            ausgabeText =
                ausgabeText + "bem.: " + (zwischenText.substring(anfang, anfang + 65) + "\n");
            tokenLaenge = tokenLaenge - 65;
            anfang = anfang + 65;
          } else {
            ausgabeText = ausgabeText + "bem.: " + (zwischenText.substring(anfang));
            anfang = zwischenText.length();
          }
        }
        zeile++;
      }
      returnText.append(ausgabeText);

      if (formatedText.hasMoreTokens()) returnText.append("\n");
    }

    return returnText.toString();
  }

  /**
   * Formatiert Editorbemerkungenstext aus dem PAM SIGMA-tauglich
   *
   * @param orgText Editierter Text
   * @return Formatierter Text
   */
  private static String formatStringForSigma(String orgText) {

    // Drops blank lines and joins the rest with line breaks. A null comment becomes the
    // placeholder itself. An empty comment gives "", which getResult then replaces with the same
    // placeholder.
    if (orgText == null) orgText = "_EMPTYSTRING_";
    StringTokenizer formatedText = new StringTokenizer(orgText, "\n");
    StringBuilder returnText = new StringBuilder();
    String text;
    int i = 0;

    while (formatedText.hasMoreTokens()) {
      i = i + 1;
      text = formatedText.nextToken();
      returnText.append(text);
      if (formatedText.hasMoreTokens()) returnText.append("\n");
    }

    return returnText.toString();
  }

  /** Fügt Zelle mit Kopfüberschriftformatierung der aktuellen zelle hinzu */
  private static void addNewHeaderCell(PdfPTable tb, String text) {

    // Header cell with a fixed height of 15, so the row does not grow with the text.
    // addNewHeaderCell2 is the same without the fixed height and is used for the wrapped column
    // headers of the value tables.
    PdfPCell cell =
        new PdfPCell(
            new Phrase(text, FontFactory.getFont("Helvetica", FontFactory.defaultEncoding, 10, 0)));
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
    cell.setBackgroundColor(new Color(138, 218, 246));
    cell.setFixedHeight(15);
    tb.addCell(cell);
  }

  /** Fügt Zelle mit Kopfüberschriftformatierung der aktuellen zelle hinzu */
  private static void addNewHeaderCell2(PdfPTable tb, String text) {

    PdfPCell cell =
        new PdfPCell(
            new Phrase(text, FontFactory.getFont("Helvetica", FontFactory.defaultEncoding, 10, 0)));
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
    cell.setBackgroundColor(new Color(138, 218, 246));

    tb.addCell(cell);
  }

  /**
   * Fügt Zelle der aktuellen zelle hinzu
   *
   * @param text Hinzuzufügender Text
   */
  private static void addNewCell(PdfPTable tb, String text) {

    // Plain body cell in 10 point Helvetica, aligned left and centred vertically; addLine builds
    // each attribute row from four of these.
    PdfPCell cell =
        new PdfPCell(
            new Phrase(text, FontFactory.getFont("Helvetica", FontFactory.defaultEncoding, 10, 0)));
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
    tb.addCell(cell);
  }

  /**
   * Fügt zwei Tabellen nebeneinander ein
   *
   * @param docu zu verwendendes PDF-Dokument
   * @param tb1 Erste Tabelle
   * @param tb2 Zweite Tabelle
   */
  private static void sideBySide(Document docu, PdfPTable tb1, PdfPTable tb2) {

    // Places the two tables in the cells of a one-row outer table, so they stand next to each
    // other with equal widths. A DocumentException from adding it is caught here and not reported,
    // and the caller carries on without these tables.
    try {
      PdfPTable tb = new PdfPTable(2);
      PdfPCell cell1 = new PdfPCell();
      PdfPCell cell2 = new PdfPCell();
      cell1.addElement(tb1);
      cell2.addElement(tb2);
      cell1.disableBorderSide(15);
      cell2.disableBorderSide(15);
      tb.addCell(cell1);
      tb.addCell(cell2);
      docu.add(tb);

    } catch (DocumentException exc) {

    }
  }

  /**
   * Fügt drei Tabellen nebeneinander ein
   *
   * @param docu zu verwendendes PDF-Dokument
   * @param tb1 Erste Tabelle
   * @param tb2 Zweite Tabelle
   * @param tb3 Dritte Tabelle
   */
  private static void sideBySide(Document docu, PdfPTable tb1, PdfPTable tb2, PdfPTable tb3) {

    // Same layout with three columns, for measurements that allow three value tables per row.
    try {
      PdfPTable tb = new PdfPTable(3);
      PdfPCell cell1 = new PdfPCell();
      PdfPCell cell2 = new PdfPCell();
      PdfPCell cell3 = new PdfPCell();
      cell1.addElement(tb1);
      cell2.addElement(tb2);
      cell3.addElement(tb3);
      cell1.disableBorderSide(15);
      cell2.disableBorderSide(15);
      cell3.disableBorderSide(15);
      tb.addCell(cell1);
      tb.addCell(cell2);
      tb.addCell(cell3);
      docu.add(tb);

    } catch (DocumentException exc) {

    }
  }

  /**
   * Fügt in eine Zelle ein Paragraph ein
   *
   * @param docu zu verwendendes PDF-Dokument
   * @param para einzufügendes Paragraph
   */
  private static void inTheMiddle(Document docu, Paragraph para) {

    // Centres a heading by placing it in the middle cell of a three-column table with relative
    // widths 180, 400 and 10, leaving the outer cells empty.
    try {
      PdfPTable tb = new PdfPTable(3);
      PdfPCell cell1 = new PdfPCell();
      PdfPCell cell2 = new PdfPCell();
      PdfPCell cell3 = new PdfPCell();
      cell2.addElement(para);
      float[] widths = new float[3];
      widths[0] = 180;
      widths[1] = 400;
      widths[2] = 10;
      tb.setWidths(widths);
      cell1.disableBorderSide(15);
      cell2.disableBorderSide(15);
      cell3.disableBorderSide(15);
      cell2.setHorizontalAlignment(Element.ALIGN_MIDDLE);
      tb.addCell(cell1);
      tb.addCell(cell2);
      tb.addCell(cell3);
      docu.add(tb);
    } catch (DocumentException exc) {

    }
  }

  /**
   * Sucht einen bestimmten Kurventyp raus und gibt seinen Index zurück
   *
   * @param curveType Typ der gesuchten Kurve
   * @return Index der gesuchten Kurve
   */
  private static int searchCurve(Material material, int curveType) {

    // Linear scan that returns the index of the first measurement with the given type, or NOINDEX
    // when none has it.
    int index = NOINDEX;
    for (int i = 0; i < material.measurementRefs.length; i++) {
      if (material.measurementRefs[i].type == curveType) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Setzt Namen herausformatiert ein
   *
   * @param name Name der übergeben werden soll
   * @return Übergebener Name herausformatiert
   */
  private static String changeHeaderName(String name) {

    // Inserts a space after a hyphen so the narrow value-table header cells can wrap long input
    // names. Temperature is tested before Temperatur because Temperatur is a prefix of Temperature
    // and would match it as well.
    if (name.contains("Schergeschwindigkeit"))
      return "Scherge- schwindig- keit";
    else if (name.contains("Temperature")) return "Tempe- rature";
    else if (name.contains("Temperatur")) return "Tempe- ratur";
    else if (name.contains("Wärmekapazität")) return "Spez. Wärme- kapazität";
    else if (name.contains("Wärmeleitfähigkeit")) return "Wärme- leitfähigkeit";

    return name;
  }

  /**
   * Rundet einen Wert auf eine beliebige Nachkommastelle
   *
   * @param value Wert
   * @param places Stelle, auf die gerundet werden soll
   * @return Berechneter Wert
   */
  private static double round(double value, int places) {

    // Rounds half up to the given number of places. BigDecimal.valueOf works from the Double's
    // shortest decimal text, so 2.675 to two places gives 2.68, where the binary value alone would
    // round to 2.67. The value must be finite, since BigDecimal.valueOf throws
    // NumberFormatException for NaN and infinity; roundDoubles checks this before calling.
    if (places < 0) throw new IllegalArgumentException();
    BigDecimal bd = BigDecimal.valueOf(value);
    bd = bd.setScale(places, RoundingMode.HALF_UP);
    return bd.doubleValue();
  }

  /**
   * Packt Kopf einer Tabelle zusammen
   *
   * @param index Index der Testreihe
   * @param tb Zu erweiternde Tabelle
   */
  private static void addHeaderToTable(Material material, int index, PdfPTable tb) {

    // Builds the column headers: each name is wrapped by changeHeaderName and followed by its unit
    // in brackets. The second input column appears only when noOfValues is not 2, the same test
    // addValuesToTable uses, so the header lines up with the table's noOfValues columns.
    String input1 = material.measurementRefs[index].getInputName1();
    String input2 = material.measurementRefs[index].getInputName2();
    String output = material.measurementRefs[index].getOutputName();
    input1 = changeHeaderName(input1);
    if (input2 != null) input2 = changeHeaderName(input2);
    output = changeHeaderName(output);
    input1 = input1 + " [" + material.measurementRefs[index].getInputUnit1() + "]";
    input2 = input2 + " [" + material.measurementRefs[index].getInputUnit2() + "]";
    output = output + " [" + material.measurementRefs[index].getOutputUnit() + "]";
    addNewHeaderCell2(tb, "" + input1);
    if (material.measurementRefs[index].noOfValues != 2) addNewHeaderCell2(tb, "" + input2);
    addNewHeaderCell2(tb, "" + output);
  }

  /** Berechnet maximale Wertetabellenanzahl pro Seite */
  private static int maxTablesSideBySide(Material material, int index) {
    // Tables per row of the page: 2 when a measurement has three values per row, otherwise
    // noOfValues + 1, so a measurement with two values gets 3 tables side by side.
    return (material.measurementRefs[index].noOfValues == 3)
        ? material.measurementRefs[index].noOfValues - 1
        : material.measurementRefs[index].noOfValues + 1;
  }

  /** Berechnet maximale Wertepaaranzahl pro Seite */
  private static int maxValuesSideBySide(Material material, int index) {
    // Column count of each value table, one column per value in a result row.
    return material.measurementRefs[index].noOfValues;
  }

  /** Packt Werte in tabelle */
  private static void addValuesToTable(
      Material material, int index, int from, int to, PdfPTable tb) {

    // Adds rows from through to, both inclusive. Each value is rounded to 8 places here, since
    // these numbers come from the measurement rather than the rounded map. The second input is
    // written only when it is present and noOfValues is not 2.
    boolean addAllowed = false;
    if (material.measurementRefs[index].noOfValues != 2) addAllowed = true;
    for (int i = from; i <= to; i++) {
      addNewCell(
          tb,
          Formatting.formatDouble(round(material.measurementRefs[index].resTripelRefs[i].input1, 8)));
      if ((material.measurementRefs[index].resTripelRefs[i].input2 != null) && addAllowed)
        addNewCell(
            tb,
            Formatting.formatDouble(
                round(material.measurementRefs[index].resTripelRefs[i].input2, 8)));
      addNewCell(
          tb,
          Formatting.formatDouble(round(material.measurementRefs[index].resTripelRefs[i].output, 8)));
    }
  }

  /** Berechnet Anzahl der Werte */
  private static int numberOfValues(Material material, int index) {
    // Index of the last result row, i.e. one less than the row count. Callers test > 0 for at
    // least two rows and use it as an inclusive upper bound. Example: 100 rows give 99.
    return material.measurementRefs[index].resTripelRefs.length - 1;
  }

  /** Ermittelt das Maximum zweier Integer-Werte */
  private static int max(int a, int b) {

    if (a > b) return a;
    return b;
  }

  /** Ermittelt das Minimum zweier Integer-Werte */
  private static int min(int a, int b) {

    if (a > b) return b;
    return a;
  }

  /**
   * Erzeugt die benötigten Tabellen
   *
   * @param document zu verwendendes PDF-Dokument
   * @param cb Content
   * @param index Index der Testreihe
   */
  private static void generateValueTables(
      Document document, PdfContentByte cb, Material material, int index, BufferedImage pdfTitle) {

    int numberOfValueTables = 0;
    // Value tables are counted from 1, so slot 0 stays empty and the array holds at most
    // MAX_NUMBER_OF_VALUE_TABLES tables. Because of the cap below, rows beyond the last table are
    // not shown.
    PdfPTable vtb[] = new PdfPTable[MAX_NUMBER_OF_VALUE_TABLES + 1];
    int numberOfValues = numberOfValues(material, index);
    int maxTablesSideBySide = maxTablesSideBySide(material, index);
    int maxValuesSideBySide = maxValuesSideBySide(material, index);
    // Counts the value tables needed. First-page tables hold up to 24 rows, and there are at most
    // maxTablesSideBySide of them. Every later table holds up to 44 rows, and a partial remainder
    // adds one more table. Example with noOfValues 3 and 100 rows: 100/24 = 4, capped to 2. The
    // 52 rows left give 52/44 = 1, plus 1 for the remainder of 8, so 4 tables.
    int numberOfRows = numberOfValues + 1;
    int numberOfTables = numberOfRows / MAX_VALUES_FOR_FIRST_SIDE;
    if (numberOfTables > maxTablesSideBySide) numberOfTables = maxTablesSideBySide;
    int firstSideTables = numberOfTables;
    numberOfTables =
        numberOfTables + (max(numberOfRows - firstSideTables * MAX_VALUES_FOR_FIRST_SIDE, 0) / MAX_VALUES_FOR_FOLLOWING_SIDES);
    // With fewer than 24 rows, e.g. 10, no first-page table is counted, but this remainder adds
    // one table, which the loop then fills with the first-page size.
    if (max(numberOfRows - (firstSideTables * MAX_VALUES_FOR_FIRST_SIDE), 0)
            % MAX_VALUES_FOR_FOLLOWING_SIDES
        > 0) numberOfTables++;
    numberOfTables = min(numberOfTables, MAX_NUMBER_OF_VALUE_TABLES);
    int to;
    int from = 0;
    // Tables up to maxTablesSideBySide take 24 rows and later ones 44, with to cut to the last row
    // index. In the example above this gives rows 0 to 23, 24 to 47, 48 to 91 and 92 to 99.
    for (numberOfValueTables = 1; numberOfValueTables <= numberOfTables; numberOfValueTables++) {
      vtb[numberOfValueTables] = new PdfPTable(maxValuesSideBySide);
      if (numberOfValueTables <= maxTablesSideBySide) to = from + MAX_VALUES_FOR_FIRST_SIDE - 1;
      else to = from + MAX_VALUES_FOR_FOLLOWING_SIDES - 1;
      to = min(to, numberOfValues);
      addHeaderToTable(material, index, vtb[numberOfValueTables]);
      addValuesToTable(material, index, from, to, vtb[numberOfValueTables]);

      // A group is written when it is full or when the last table is reached. The remainder gives
      // the group's size, with 0 meaning a full group. Example with groups of 3 and 7 tables: 3 at
      // the third table, 3 at the sixth and 1 at the seventh.
      if ((numberOfValueTables) % maxTablesSideBySide == 0
          || numberOfValueTables == numberOfTables) {
        int numberOfTablesSideBySide = numberOfValueTables % maxTablesSideBySide;
        if (numberOfTablesSideBySide == 0) numberOfTablesSideBySide = maxTablesSideBySide;
        if (numberOfValueTables > maxTablesSideBySide) {
          newPage(document, cb, pdfTitle);
        }
        try {
          // For rows of two or three tables, the missing places in a short group are filled with
          // empty tables of the same column count, so each table keeps the width it has in a full
          // row.
          if (numberOfTablesSideBySide == 1) {
            if (maxTablesSideBySide == 3)
              sideBySide(
                  document,
                  vtb[numberOfValueTables],
                  new PdfPTable(maxValuesSideBySide),
                  new PdfPTable(maxValuesSideBySide));
            else if (maxTablesSideBySide == 2)
              sideBySide(document, vtb[numberOfValueTables], new PdfPTable(maxValuesSideBySide));
            else document.add(vtb[numberOfValueTables]);
          }
          if (numberOfTablesSideBySide == 2) {
            if (maxTablesSideBySide == 3)
              sideBySide(
                  document,
                  vtb[numberOfValueTables - 1],
                  vtb[numberOfValueTables],
                  new PdfPTable(maxValuesSideBySide));
            else
              sideBySide(document, vtb[numberOfValueTables - 1], vtb[numberOfValueTables]);
          }
          if (numberOfTablesSideBySide == 3)
            sideBySide(
                document,
                vtb[numberOfValueTables - 2],
                vtb[numberOfValueTables - 1],
                vtb[numberOfValueTables]);
        } catch (DocumentException exc) {

        }
      }
      from = to + 1;
    }
  }

  /**
   * Erzeugt einen String, der die verwendete Viskositätsfunktion spezifiziert
   *
   * @return String mit verwendeter Viskositätsfunktion
   */
  private static String getViscosity(Material material) {
    // Name of the viscosity model; createPDF and addPlasticToPDF compare it with these strings to
    // choose the parameter rows. The switch expression lists the constants without a default, so
    // an added constant stops compilation until it is handled here.
    return switch(material.getEnum(Attrs.VISKOSITAETSANSATZ)) {
      case CARREAU -> "Carreau";
      case YASUDA -> "Yasuda";
      case POTENZ -> "Potenz";
      case POLYNOM -> "Polynom";
    };
  }

  /**
   * Setzt den Bildanfang für des Dokument
   *
   * @param document zu verwendendes PDF-Dokument
   * @param pdfTitle Bild für den Anfang
   */
  private static void setTitlePicture(Document document, BufferedImage pdfTitle) {

    // Converts the title image and adds it indented 50 points. Any failure, including a null image
    // from createPDFTitle, is shown as an error dialog, and the page goes on without a title.
    try {
      Image img = toPdfImage(pdfTitle);
      img.scaleAbsoluteWidth(500);
      img.scaleAbsoluteHeight(60);
      img.scalePercent(60f);
      img.setIndentationLeft(50);
      document.add(img);
    } catch (Exception e) {

      Utils.showErrorMessageDialog(PAMFrame.pamFrame, e.getMessage());
    }
  }

  /**
   * Setzt einen neuen Seitenanfang.
   *
   * @param document zu verwendendes PDF-Dokument
   */
  private static void newPage(Document document, PdfContentByte cb, BufferedImage pdfTitle) {
    document.newPage();
    setTitlePicture(document, pdfTitle);
    setCopyright(cb);
  }

  static BufferedImage createPDFTitle(String picture) {

    // Lays the header icon and the picture from the given file side by side in a frame, then
    // captures the frame as an image. The frame is made visible first because Component.paintAll
    // draws only while the component is showing; saveComponentAsPNG disposes it afterwards.
    TitleGenerator titleGenerator = new TitleGenerator(PamIcons.KOPFZEILE, new ImageIcon(picture));

    titleGenerator.setVisible(true);
    return titleGenerator.generateTitle();
  }

  /**
   * Schreibt den Copyright-Vermerk auf die Seite.
   *
   * @param cb Content
   */
  private static void setCopyright(PdfContentByte cb) {
    try {

      BaseFont bf = BaseFont.createFont("Helvetica-Oblique", FontFactory.defaultEncoding, false);

      cb.beginText();
      cb.setFontAndSize(bf, 8);
      cb.setTextMatrix(35, 60);
      cb.showText(COPYRIGHT);
      cb.endText();
    } catch (IOException | DocumentException e) {
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
    }
  }

  private static void addLine(
      PdfPTable table,
      String attributeName,
      String abk,
      String einheit,
      ExportGenerator expGen,
      String headline) {
    // Row whose label is looked up from the dynamic attribute named by headline.
    addLine(table, attributeName, abk, einheit, expGen, true, headline);
  }

  private static void addLineNoAutoLabel(
          PdfPTable table,
          String attributeName,
          String abk,
          String einheit,
          ExportGenerator expGen,
          String headline) {
    // Row whose headline is printed exactly as passed.
    addLine(table, attributeName, abk, einheit, expGen, false, headline);
  }

  private static void addLine(
          PdfPTable table,
          String attributeName,
          String abk,
          String einheit,
          ExportGenerator expGen,
          boolean doSelectLabelFromDynattributes,
          String headline) {
    // Adds label, abbreviation, value and unit, the four columns of the attribute tables, only
    // when the map holds a non-empty value for attributeName; otherwise the table is left
    // unchanged.
    if (!expGen.getValue(attributeName).isEmpty()) {

      // hier zu Beginn der Zeile, wird extrahiert woher das Label genommen wird
      if (doSelectLabelFromDynattributes) {
        // The automatic label is the translated attribute label run through writeHeadline; a
        // headline that names no dynamic attribute is kept as given.
        addNewCell(table, writeHeadline(selectLabelFromDynattributes(headline)));
      } else {
        addNewCell(table, headline);
      }
      addNewCell(table, abk);
      addNewCell(table, expGen.getValue(attributeName));
      addNewCell(table, einheit);
    }
  }
  /**
   * Erzeugt ein Pdf-Dokument
   *
   * @return true - Export erfolgreich false - Export nicht erfolgreich
   */
  static boolean createPDF(
      Material material,
      String file,
      PAMFrame pamFrame,
      String picture,
      String commentar,
      AspectRatio aspectRatio) {

    // Opens the target once and writes placeholder text to check that it is writable before any
    // title or diagram work starts. On failure it returns false without a message. The
    // FileOutputStream given to PdfWriter later truncates the file.
    File testfile = new File(file);
    try {
      FileWriter tester = new FileWriter(testfile, Utils.NATIVE_ENCODING);
      tester.write("xxxxx");
      tester.close();
    } catch (IOException e) {
      return false;
    }

    // depending on the selected aspectRatio PDF-Image appears landscape or portrait
    final float landscapeRotationAngle;
    // Sets the static diagram size for this report. Every branch uses a rotation of 270 degrees,
    // which addDiagramImg applies only for LANDSCAPE.
    switch (aspectRatio) {
      case PORTRAIT:
        WIDTH_OF_DIAGRAM = 500;
        HEIGHT_OF_DIAGRAM = 250;
        landscapeRotationAngle = 270;
        break;
      case LANDSCAPE:
        WIDTH_OF_DIAGRAM = 650;
        HEIGHT_OF_DIAGRAM = 500;
        landscapeRotationAngle = 270;
        break;
      default:
        landscapeRotationAngle = 270;
    }

    // Built once and reused on every page that newPage starts.
    BufferedImage pdfTitle = createPDFTitle(picture);

    ExportGenerator expGen = new ExportGenerator(material);
    // prepareMap() must come before roundDoubles, which copies the map. Afterwards getValue sees
    // numbers rounded to 8 places, e.g. 3.141592653589793 as 3.14159265.
    expGen.prepareMap();
    roundDoubles(expGen);
    // Margins in points: 20 on the left and 10 on the right, top and bottom.
    Document document =
        new Document(PageSize.A4, 20, 10, 10, 10); // schmale Ränder
    try {
      float widths[] = new float[2];
      float widths2[] = new float[4];
      PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
      writer.setPageEvent(
          new PdfPageEventHelper() {
            // Whenever a page ends, writes the page number centred between the margins, 10 points
            // above the bottom margin. On A4 with these margins the centre is (585 - 20) / 2 + 20
            // = 302.5 and the height is 20.
            @Override
            public void onEndPage(PdfWriter writer, Document doc) {
              Font ffont = new Font(Font.UNDEFINED, 10, Font.ITALIC);

              Phrase p = new Phrase(doc.getPageNumber() + "", ffont);

              ColumnText.showTextAligned(
                  writer.getDirectContent(),
                  Element.ALIGN_CENTER,
                  p,
                  (doc.right() - doc.left()) / 2 + doc.leftMargin(),
                  doc.bottom() + 10,
                  0);
            }
          });

      document.open();
      PdfContentByte cb = writer.getDirectContent();
      setTitlePicture(document, pdfTitle);
      Font headerFont =
          FontFactory.getFont("Helvetica-Bold", FontFactory.defaultEncoding, 14, Font.UNDERLINE);
      inTheMiddle(
          document, new Paragraph(Translation.getDefault().getText("EvaluationOfMaterialData"), headerFont));
      // Two-column information table, label and value, with relative widths 80 and 220 across 83.5
      // percent of the page width.
      PdfPTable tb = new PdfPTable(2);
      widths[0] = 80f;
      widths[1] = 220f;
      document.addCreator(Translation.getDefault().generateText("Version", Const.HUMAN_READABLE_VERSION));
      document.addTitle(Translation.getDefault().getText("EvaluationOfMaterialData") + " (" + material.getName() + ")");
      tb.setWidths(widths);
      tb.setWidthPercentage((float) 83.5);
      // The labels and the combined type depend on which components are fillers: two fillers,
      // filler A with a plastic, plastic A with filler B, or two plastics.
      if (material instanceof Mixture mix) {
        addNewHeaderCell(tb, Translation.getDefault().getText("MixturePDF"));
        addNewHeaderCell(tb, mix.getName());
        if (mix.matARef.kind() == Kind.FILLER) {
          if (mix.matBRef.kind() == Kind.FILLER) {
            addNewCell(tb, Translation.getDefault().getText("FillerA"));
            addNewCell(tb, mix.matARef.getName());
            addNewCell(tb, Translation.getDefault().getText("FillerB"));
            addNewCell(tb, mix.matBRef.getName());
            addNewCell(tb, Translation.getDefault().getText("MaterialType"));
            addNewCell(
                tb,
                Translation.getDefault().getText("Filler") + "_" + Translation.getDefault().getText("Filler"));
          } else {
            addNewCell(tb, Translation.getDefault().getText("Filler"));
            addNewCell(tb, mix.matARef.getName());
            addNewCell(tb, Translation.getDefault().getText("Material"));
            addNewCell(tb, mix.matBRef.getName());
            addNewCell(tb, Translation.getDefault().getText("MaterialType"));
            addNewCell(
                tb,
                Translation.getDefault().getText("Plastics")  + "_" + Translation.getDefault().getText("Filler"));
          }
        } else if (mix.matBRef.kind() == Kind.FILLER) {
          addNewCell(tb, Translation.getDefault().getText("Material"));
          addNewCell(tb, mix.matARef.getName());
          addNewCell(tb, Translation.getDefault().getText("Filler"));
          addNewCell(tb, mix.matBRef.getName());
          addNewCell(tb, Translation.getDefault().getText("MaterialType"));
          addNewCell(
              tb, Translation.getDefault().getText("Plastics") + "_" + Translation.getDefault().getText("Filler"));
        } else {
          addNewCell(tb, Translation.getDefault().getText("materialA"));
          addNewCell(tb, mix.matARef.getName());
          addNewCell(tb, Translation.getDefault().getText("materialB"));
          addNewCell(tb, mix.matBRef.getName());
          addNewCell(tb, Translation.getDefault().getText("MaterialType"));
          addNewCell(tb, Translation.getDefault().getText("Plastics") + "_" + Translation.getDefault().getText("Plastics"));
        }

        String mischungsregel;
        // Maps the numeric mixing-rule codes 60.0 to 67.0 to names. A value that is already a
        // name, as createAdjustedChoice produces through mischungsregel, is shown unchanged.
        if ((mischungsregel = expGen.getValue("MATATTR:MISCHUNGSREGEL")).trim().equals("60.0"))
          mischungsregel = "Logarithmisch";
        else if (mischungsregel.trim().equals("61.0")) mischungsregel = "Mantfort";
        else if (mischungsregel.trim().equals("62.0")) mischungsregel = "Grunberg";
        else if (mischungsregel.trim().equals("63.0")) mischungsregel = "Taylor";
        else if (mischungsregel.trim().equals("64.0")) mischungsregel = "Kataoka";
        else if (mischungsregel.trim().equals("65.0")) mischungsregel = "Takayanagi";
        else if (mischungsregel.trim().equals("66.0")) mischungsregel = "Einstein";
        else if (mischungsregel.trim().equals("67.0")) mischungsregel = "Hashin";
        addNewCell(tb, Translation.getDefault().getText("viscosityFunction"));
        addNewCell(tb, mischungsregel);
        addNewCell(tb, Translation.getDefault().getText("propA"));
        addNewCell(tb, expGen.getValue("MATINFO:MATAPROP") + "%");
        addNewCell(tb, Translation.getDefault().getText("propB"));
        addNewCell(tb, expGen.getValue("MATINFO:MATBPROP") + "%");

        addNewCell(tb, Translation.getDefault().getText("MeasurementEditor2"));
        addNewCell(tb, mix.getString(Attrs.EDITOR));
        addNewCell(tb, Translation.getDefault().getText("Date"));
        addNewCell(tb, mix.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
        // The caller's comment is shown only when it is non-empty; it must not be null.
        if (!commentar.isEmpty()) {
          addNewCell(tb, Translation.getDefault().getText("Comment"));
          addNewCell(tb, commentar);
        }
        document.add(new Paragraph("          "));

        // Rheology table: a header row, the calculation-mode row, then one row per set parameter.
        // The mode row is added unconditionally, so addTableIfNotEmpty always keeps this table.
        PdfPTable tb2 = new PdfPTable(4);
        dynamicSetWidth(tb2);
        addNewHeaderCell(tb2, Translation.getDefault().getText("RheologicMaterialData") + ":");
        addNewHeaderCell(tb2, "");
        addNewHeaderCell(tb2, "");
        addNewHeaderCell(tb2, "");

        addNewCell(tb2, Translation.getDefault().getText("ModeOfCalculation"));
        addNewCell(tb2, getViscosity(material));
        addNewCell(tb2, expGen.getValue("MATATTR:TEMPERATURANSATZ"));
        addNewCell(tb2, "");

        // The parameter rows depend on the viscosity model, and each addLine drops rows whose
        // value is empty.
        if (getViscosity(material).equals("Carreau")) {
          addLine(tb2, "MATATTR:NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
          addLine(
              tb2,
              "MATATTR:REZUEBERGSCHERGESCHWINDIGKEIT",
              "B",
              "s",
              expGen,
              "rezuebergschergeschwindigkeit");
          addLine(tb2, "MATATTR:STEIGUNG", "C", "", expGen, "steigung");
        } else if (getViscosity(material).equals("Yasuda")) {
          addLine(tb2, "MATATTR:NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
          addLine(
              tb2,
              "MATATTR:REZUEBERGSCHERGESCHWINDIGKEIT",
              "B",
              "s",
              expGen,
              "rezuebergschergeschwindigkeit");
          addLine(tb2, "MATATTR:STEIGUNG", "C", "", expGen, "steigung");
          addLineNoAutoLabel(tb2, "MATATTR:ETA_INFINITY", "eta oo", "Pas", expGen, "Eta oo");
          addLine(tb2, "MATATTR:EXPONENT", "k", "", expGen, "exponent");
        } else if (getViscosity(material).equals("Potenz")) {
          addLine(tb2, "MATATTR:K", "K", "Pas", expGen, "K");
          addLine(tb2, "MATATTR:N", "n", "", expGen, "n");
        } else if (getViscosity(material).equals("Polynom")) {
          addLineNoAutoLabel(tb2, "MATATTR:A0", "", "", expGen, "a0");
          addLineNoAutoLabel(tb2, "MATATTR:A1", "", "", expGen, "a1");
          addLineNoAutoLabel(tb2, "MATATTR:A2", "", "", expGen, "a2");
          addLineNoAutoLabel(tb2, "MATATTR:A11", "", "", expGen, "a11");
          addLineNoAutoLabel(tb2, "MATATTR:A12", "", "", expGen, "a12");
          addLineNoAutoLabel(tb2, "MATATTR:A22", "", "", expGen, "a22");
        }
        addLine(tb2, "MATATTR:BEZUGSTEMP", "Tb", "°C", expGen, "bezugstemp");
        addLine(tb2, "MATATTR:STANDARDTEMPERATUR", "Ts", "°C", expGen, "standardtemperatur");

        addLine(tb2, "MATATTR:WLFKONSTANTE1", "c1", "", expGen, "wlfkonstante1");
        addLine(tb2, "MATATTR:WLFKONSTANTE2", "c2", "°C", expGen, "wlfkonstante2");

        addLine(tb2, "MATATTR:AKTIVIERUNGSENERGIE", "E", "J/mol", expGen, "aktivierungsenergie");

        addLine(tb2, "MATATTR:KRIT_WANDSCHUB1", "k1", "N/mm²", expGen, "krit_wandschub1");
        addLine(tb2, "MATATTR:KRIT_WANDSCHUB2", "k2", "N/mm²", expGen, "krit_wandschub2");
        addLine(tb2, "MATATTR:TEMPERATUR1", "temp1", "°C", expGen, "temperatur1");
        addLine(tb2, "MATATTR:TEMPERATUR2", "temp2", "°C", expGen, "temperatur2");

        // Tribology table; addTableIfNotEmpty keeps it only when at least one coefficient row was
        // written.
        PdfPTable tb3 = new PdfPTable(4);
        dynamicSetWidth(tb3);
        addNewHeaderCell(tb3, Translation.getDefault().getText("TribologicalData") + ":");
        addNewHeaderCell(tb3, "");
        addNewHeaderCell(tb3, "");
        addNewHeaderCell(tb3, "");
        addLine(
            tb3,
            "MATATTR:ZYLINDERREIBUNGSKOEFFIZIENT",
            "mue z",
            "",
            expGen,
            "zylinderreibungskoeffizient");
        addLine(
            tb3,
            "MATATTR:SCHNECKENREIBUNGSKOEFFIZIENT",
            "mue s",
            "",
            expGen,
            "schneckenreibungskoeffizient");
        addLine(tb3, "MATATTR:TEMABHREIBUNGSKOEFFIZIENT", "mue z1", "", expGen, "temabhreibungskoeffizient");
        addLine(tb3, "MATATTR:INNERERREIBUNGSKOEFFIZIENT", "mue i", "", expGen, "innererreibungskoeffizient");

        // The tables are written only after all their rows are known, so tables holding just their
        // header row are left out.
        addTableIfNotEmpty(document, tb);
        addTableIfNotEmpty(document, tb2);
        addTableIfNotEmpty (document, tb3);
        setCopyright(cb);

        // Each measurement type that is present with at least two rows gets its own page: heading,
        // diagram and value tables. The types are searched in the fixed order 101, 105, 106, 104,
        // 102.
        int index = searchCurve(material, 101);
        if (index != NOINDEX && numberOfValues(material, index) > 0) {
          newPage(document, cb, pdfTitle);

          // The main frame draws this diagram for the chosen aspect ratio; addDiagramImg skips it
          // when no image came back.
          ImagePrintResult printedImage = pamFrame.print_rheologieGraphicMenuItem(aspectRatio);
          inTheMiddle(
              document,
              new Paragraph(Translation.getDefault().getText("HeadlineRheologicMeasurements"), headerFont));

          addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
          generateValueTables(document, cb, material, index, pdfTitle);
        }
        index = searchCurve(material, 105);
        if (index != NOINDEX && numberOfValues(material, index) > 0) {
          newPage(document, cb, pdfTitle);

          ImagePrintResult printedImage = pamFrame.print_specThermCapGraphicMenuItem(aspectRatio);
          inTheMiddle(
              document, new Paragraph(Translation.getDefault().getText("ThermalCapacityTT"), headerFont));

          addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
          generateValueTables(document, cb, material, index, pdfTitle);
        }
        index = searchCurve(material, 106);
        if (index != NOINDEX && numberOfValues(material, index) > 0) {
          newPage(document, cb, pdfTitle);

          ImagePrintResult printedImage = pamFrame.print_enthalpieGrahicMenuItem(aspectRatio);
          inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Enthalpy"), headerFont));

          addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
          generateValueTables(document, cb, material, index, pdfTitle);
        }
        index = searchCurve(material, 104);
        if (index != NOINDEX && numberOfValues(material, index) > 0) {
          newPage(document, cb, pdfTitle);

          ImagePrintResult printedImage = pamFrame.print_heatCondGraphicMenuItem(aspectRatio);
          inTheMiddle(
              document,
              new Paragraph(Translation.getDefault().getText("HeatConductivityTT"), headerFont));

          addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
          generateValueTables(document, cb, material, index, pdfTitle);
        }
        index = searchCurve(material, 102);
        if (index != NOINDEX && numberOfValues(material, index) > 0) {
          newPage(document, cb, pdfTitle);

          ImagePrintResult printedImage = pamFrame.print_densityGraphicMenuItem(aspectRatio);
          inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Density"), headerFont));

          addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
          generateValueTables(document, cb, material, index, pdfTitle);
        }

        // Each component follows on its own pages. A filler gets a heading and addFillerToPDF
        // under the A or B keys; a plastic goes through addPlasticToPDF, which starts its page
        // itself.
        if (mix.matARef.kind() == Kind.FILLER) {
          newPage(document, cb, pdfTitle);
          inTheMiddle(
              document, new Paragraph(Translation.getDefault().getText("Filler") + ": " + mix.matARef.getName(), headerFont));
          addFillerToPDF(
              mix.matARef, widths2, widths2, document, expGen, cb, index, headerFont, true, true);
        } else {
          addPlasticToPDF(
              mix.matARef,
              widths,
              widths2,
              commentar,
              document,
              expGen,
              cb,
              index,
              pamFrame,
              headerFont,
              true,
              aspectRatio,
              pdfTitle);
        }

        if (mix.matBRef.kind() == Kind.FILLER) {
          newPage(document, cb, pdfTitle);
          inTheMiddle(
              document, new Paragraph(Translation.getDefault().getText("Filler") + ": " + mix.matBRef.getName(), headerFont));
          addFillerToPDF(
              mix.matBRef, widths2, widths2, document, expGen, cb, index, headerFont, false, true);
        } else {
          addPlasticToPDF(
              mix.matBRef,
              widths,
              widths2,
              commentar,
              document,
              expGen,
              cb,
              index,
              pamFrame,
              headerFont,
              false,
              aspectRatio,
              pdfTitle);
        }

      } else {
        // Single material: the name heads the information table.
        addNewHeaderCell(tb, Translation.getDefault().getText("MaterialName"));
        addNewHeaderCell(tb, material.getName());

        if (material.kind() == Kind.FILLER) {
          // A filler gets only the filler tables with unprefixed keys and no measurement sections.
          // The table started above is not added, because addFillerToPDF builds its own.
          addFillerToPDF(
              material, widths2, widths2, document, expGen, cb, 0, headerFont, true, false);
        } else {
          addNewCell(tb, Translation.getDefault().getText("MaterialType"));
          addNewCell(tb, material.typeRef.name);
          addNewCell(tb, Translation.getDefault().getText("MeasurementEditor2"));
          addNewCell(tb, material.getString(Attrs.EDITOR));
          addNewCell(tb, Translation.getDefault().getText("Date"));
          addNewCell(tb, material.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
          if (!commentar.isEmpty()) {
            addNewCell(tb, Translation.getDefault().getText("Comment"));
            addNewCell(tb, commentar);
          }
          // The information table is added directly, so it appears in any case; the later tables
          // go through addTableIfNotEmpty.
          document.add(new Paragraph("          "));
          document.add(tb);

          PdfPTable tb2 = new PdfPTable(4);
          tb2.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb2);

          addNewHeaderCell(tb2, Translation.getDefault().getText("RheologicMaterialData") + ":");
          addNewHeaderCell(tb2, "");
          addNewHeaderCell(tb2, "");
          addNewHeaderCell(tb2, "");

          addNewCell(tb2, Translation.getDefault().getText("ModeOfCalculation"));
          addNewCell(tb2, getViscosity(material));
          addNewCell(tb2, expGen.getValue("MATATTR:TEMPERATURANSATZ"));
          addNewCell(tb2, "");

          if (getViscosity(material).equals("Carreau")) {
            addLine(tb2, "MATATTR:NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
            addLine(
                tb2,
                "MATATTR:REZUEBERGSCHERGESCHWINDIGKEIT",
                "B",
                "s",
                expGen,
                "rezuebergschergeschwindigkeit");
            addLine(tb2, "MATATTR:STEIGUNG", "C", "", expGen, "steigung");
          } else if (getViscosity(material).equals("Yasuda")) {
            addLine(tb2, "MATATTR:NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
            addLine(
                tb2,
                "MATATTR:REZUEBERGSCHERGESCHWINDIGKEIT",
                "B",
                "s",
                expGen,
                "rezuebergschergeschwindigkeit");
            addLine(tb2, "MATATTR:STEIGUNG", "C", "", expGen, "steigung");
            addLineNoAutoLabel(tb2, "MATATTR:ETA_INFINITY", "eta oo", "Pas", expGen, "Eta oo");
            addLine(tb2, "MATATTR:EXPONENT", "k", "", expGen, "exponent");
          } else if (getViscosity(material).equals("Potenz")) {
            addLine(tb2, "MATATTR:K", "K", "Pas", expGen, "K");
            addLine(tb2, "MATATTR:N", "n", "", expGen, "n");
          } else if (getViscosity(material).equals("Polynom")) {
            addLineNoAutoLabel(tb2, "MATATTR:A0", "", "", expGen, "a0");
            addLineNoAutoLabel(tb2, "MATATTR:A1", "", "", expGen, "a1");
            addLineNoAutoLabel(tb2, "MATATTR:A2", "", "", expGen, "a2");
            addLineNoAutoLabel(tb2, "MATATTR:A11", "", "", expGen, "a11");
            addLineNoAutoLabel(tb2, "MATATTR:A12", "", "", expGen, "a12");
            addLineNoAutoLabel(tb2, "MATATTR:A22", "", "", expGen, "a22");
          }
          addLine(tb2, "MATATTR:BEZUGSTEMP", "Tb", "°C", expGen, "bezugstemp");
          addLine(tb2, "MATATTR:STANDARDTEMPERATUR", "Ts", "°C", expGen, "standardtemperatur");
          addLine(tb2, "MATATTR:BETA", "beta", "1/MPa", expGen, "beta");

          // With the C1_C2 approach the stored constants are shown when set. With TB_TS the fixed
          // constants from Const are written as rows regardless of the map.
          if (material.getEnum(Attrs.TEMPERATURANSATZ).equals(Temperaturansatz.C1_C2)) {

            addLine(tb2, "MATATTR:WLFKONSTANTE1", "C1", "°C", expGen, "wlfkonstante1");

            addLine(tb2, "MATATTR:WLFKONSTANTE2", "C2", "°C", expGen, "wlfkonstante2");
          } else if (material.getEnum(Attrs.TEMPERATURANSATZ).equals(Temperaturansatz.TB_TS)) {

            addNewCell(tb2, writeHeadline(selectLabelFromDynattributes("wlfkonstante1")));
            addNewCell(tb2, "C1");
            addNewCell(tb2, Formatting.formatDouble(Const.WLF_KONSTANTE_C1));
            addNewCell(tb2, "");

            addNewCell(tb2, writeHeadline(selectLabelFromDynattributes("wlfkonstante2")));
            addNewCell(tb2, "C2");
            addNewCell(tb2, Formatting.formatDouble(Const.WLF_KONSTANTE_C2));
            addNewCell(tb2, "°C");
          }
          addLine(tb2, "MATATTR:AKTIVIERUNGSENERGIE", "E", "J/mol", expGen, "aktivierungsenergie");

          PdfPTable tb3 = new PdfPTable(4);
          tb3.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb3);
          addNewHeaderCell(
              tb3, Translation.getDefault().getText("ThermodynamicDataDensity") + ":");
          addNewHeaderCell(tb3, "");
          addNewHeaderCell(tb3, "");
          addNewHeaderCell(tb3, "");
          addLine(tb3, "MATATTR:FESTSTOFFDICHTE", "rho f", "g/cm³", expGen, "feststoffdichte");
          addLine(tb3, "MATATTR:SCHUETTDICHTE", "rho s", "g/cm³", expGen, "schuettdichte");

          // Label for the melt density: the translated text with 0°C. When BEZUGSDRUCK is
          // non-blank, the second translated text, the reference pressure and bar are appended.
          String insert = Translation.getDefault().getText("MeltDensity") + " " + "0°C";

          if (!expGen.getValue("MATATTR:BEZUGSDRUCK").trim().equals("")) {
            insert = insert + " " + Translation.getDefault().getText("MeltDensity2") + " "
                    + expGen.getValue("MATATTR:BEZUGSDRUCK") + " bar";
          }
          addLineNoAutoLabel(
              tb3,
              "MATATTR:DICHTE",
              "rho 0",
              "g/cm³",
              expGen,
              insert);

          addLine(
              tb3, "MATATTR:STEIGUNGDICHTE", "rho m", "(g/cm³)/°C", expGen, "steigungdichte");
          addLine(tb3, "MATATTR:KAPPA", "kappa", "1/Pa", expGen, "kappa");

          PdfPTable tb4 = new PdfPTable(4);
          tb4.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb4);
          addNewHeaderCell(tb4, Translation.getDefault().getText("ThermodynamicData") + ":");
          addNewHeaderCell(tb4, "");
          addNewHeaderCell(tb4, "");
          addNewHeaderCell(tb4, "");
          addLine(
              tb4,
              "MATATTR:KRISTALLITSCHMELZTEMPERATUR",
              "Tk/Tg",
              "°C",
              expGen,
              "kristallitschmelztemperatur");
          addLineNoAutoLabel(tb4, "MATATTR:SPEZWAERMEKAPAZITAET", "cp0", "kJ/(kg*K)", expGen, Translation.getDefault().getText("HeatCapacityOfMelt") + " 0°C");
          addLine(
              tb4,
              "MATATTR:STEIGUNGSPEZWAERMEKAPAZITAET",
              "cpm",
              "J/(g*K*°C)",
              expGen,
              "steigungspezwaermekapazitaet");
          addLineNoAutoLabel(tb4, "MATATTR:WAERMELEITFAEHIGKEIT", "lambda 0", "W/(m*K)", expGen, Translation.getDefault().getText("HeatConductivityOfMelt") + " 0°C" );

          addLine(
              tb4,
              "MATATTR:STEIGUNGWAERMELEITFAEHIGKEIT",
              "lambda m",
              "W/(m*K*°C)",
              expGen,
              "steigungwaermeleitfaehigkeit");

          addLine(
              tb4,
              "MATATTR:WAERMELEITFAEHIGKEITFESTSTOFF",
              "lambda f",
              "W/(m*K)",
              expGen,
              "waermeleitfaehigkeitfeststoff");

          // Molekülstruktur
          addNewCell(
                  tb4,
                  writeHeadline(selectLabelFromDynattributes("molekuelstruktur"))
                          + " "
                          + Translation.getDefault().getText("ofMaterial"));
          addNewCell(tb4, "");
          // This row is written unconditionally, so the table holds it even when the structure is
          // unset. Its value may already be a translated label from molekuelstruktur.
          addNewCell(tb4, expGen.getValue("MATATTR:MOLEKUELSTRUKTUR"));
          addNewCell(tb4, "");

          addLine(tb4, "MATATTR:AUFSCHMELZENTHALPIE", "hA", "J/g", expGen, "aufschmelzenthalpie");
          addLine(tb4, "MATATTR:FESTSTOFFENTHALPIE", "hF", "J/g", expGen, "feststoffenthalpie");

          PdfPTable tb5 = new PdfPTable(4);
          tb5.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb5);
          addNewHeaderCell(tb5, Translation.getDefault().getText("TechnologicalData") + ":");
          addNewHeaderCell(tb5, "");
          addNewHeaderCell(tb5, "");
          addNewHeaderCell(tb5, "");
          addLine(tb5, "MATATTR:MINGRANULATDURCHMESSER", "Dg,min", "mm", expGen, "mingranulatdurchmesser");
          addLine(tb5, "MATATTR:MAXGRANULATDURCHMESSER", "Dg,max", "mm", expGen, "maxgranulatdurchmesser");
          addLine(tb5, "MATATTR:GRANULATDURCHMESSER", "d", "mm", expGen, "granulatdurchmesser");
          addLine(tb5, "MATATTR:SCHERSPANNUNG", "TScher", "N/mm²", expGen, "scherspannung");

          PdfPTable tb6 = new PdfPTable(4);
          tb6.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb6);
          addNewHeaderCell(tb6, Translation.getDefault().getText("TribologicalData") + ":");
          addNewHeaderCell(tb6, "");
          addNewHeaderCell(tb6, "");
          addNewHeaderCell(tb6, "");
          addLine(
              tb6,
              "MATATTR:ZYLINDERREIBUNGSKOEFFIZIENT",
              "mue z",
              "",
              expGen,
              "zylinderreibungskoeffizient");
          addLine(
              tb6,
              "MATATTR:SCHNECKENREIBUNGSKOEFFIZIENT",
              "mue s",
              "",
              expGen,
              "schneckenreibungskoeffizient");

          addLine(tb6, "MATATTR:TEMABHREIBUNGSKOEFFIZIENT", "mue z1", "", expGen, "temabhreibungskoeffizient");
          addLine(tb6, "MATATTR:INNERERREIBUNGSKOEFFIZIENT", "mue i", "", expGen, "innererreibungskoeffizient");

          PdfPTable tb7 = new PdfPTable(4);
          tb7.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb7);
          addNewHeaderCell(tb7, Translation.getDefault().getText("Makromolekular") + ":");
          addNewHeaderCell(tb7, "");
          addNewHeaderCell(tb7, "");
          addNewHeaderCell(tb7, "");
          addLine(
              tb7,
              "MATATTR:ZAHLENMITTELMOLEKUELMASSE",
              "Mn",
              "g/mol",
              expGen,
              "zahlenMittelMolekuelmasse");
          addLine(
              tb7,
              "MATATTR:GEWICHTSMITTELMOLEKUELMASSE",
              "Mw",
              "g/mol",
              expGen,
              "gewichtsmittelMolekuelmasse");

          // Polydispersity is left out when it formats the same as zero. Comparing the two
          // formatted strings keeps the test in the same number format.
          if (!Formatting.formatDouble(0.0).equals(expGen.getValue("MATATTR:POLYDISPERISITAET")))
            addLine(tb7, "MATATTR:POLYDISPERISITAET", "PD", "", expGen, "polydisperisitaet");

          addLine(
              tb7,
              "MATATTR:INTRINSISCHEVISKOSITAET",
              "c_IV",
              "cm³/g",
              expGen,
              "intrinsischeViskositaet");
          addLine(tb7, "MATATTR:KONZENTRATION", "Mn", "g/mol", expGen, "konzentration");
          addLine(tb7, "MATATTR:VISKOSITAETSZAHL", "VZ", "dL/g", expGen, "viskositaetszahl");
          addLine(
              tb7,
              "MATATTR:KONZENTRATIONVISKOSITAET",
              "c_VZ",
              "g/l",
              expGen,
              "konzentrationViskositaet");

          // The MFR row appears only when its formatted value differs from formatted zero. Its
          // label names the test conditions, or --- when MFR is exactly 0. Example: MFR 12.5 at
          // 230.0 and 2.16 gives Melt Flow Rate [230.0°C; 2.16kg].
          if (!Formatting.formatDouble(0.0).equals(expGen.getValue("MATINFO:MFR")))
            addLineNoAutoLabel(
                tb7,
                "MATINFO:MFR",
                Translation.getDefault().getText("MFR"),
                "g/10min",
                expGen,
                "Melt Flow Rate ["
                    + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                        ? Double.toString(
                            material.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE))
                        : "---")
                    + "°C"
                    + "; "
                    + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                        ? Double.toString(material.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT))
                        : "---")
                    + "kg"
                    + "]");
          if (!Formatting.formatDouble(0.0).equals(expGen.getValue("MATINFO:MVR")))
            addLineNoAutoLabel(
                tb7,
                "MATINFO:MVR",
                Translation.getDefault().getText("MVR"),
                "cm³/10min",
                expGen,
                "Melt Volume Rate ["
                    + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                        ? Double.toString(
                            material.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE))
                        : "---")
                    + "°C"
                    + "; "
                    + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                        ? Double.toString(material.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT))
                        : "---")
                    + "kg"
                    + "]");

          PdfPTable tb8 = new PdfPTable(4);
          tb8.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb8);
          addNewHeaderCell(tb8, Translation.getDefault().getText("ParamMaterialabbau") + ":");
          addNewHeaderCell(tb8, "");
          addNewHeaderCell(tb8, "");
          addNewHeaderCell(tb8, "");
          addLine(tb8, "MATATTR:TMPEMPFINDLICHKEIT", "T_0", "°C", expGen, "tmpEmpfindlichkeit");
          addLine(tb8, "MATATTR:SCHERGESCHWINDIGKEITEMPF", "T_0", "°C", expGen, "schergeschwindigkeitempf");
          addLine(tb8, "MATATTR:VERWEILZEITEMPF", "tv_0", "s", expGen, "verweilzeitempf");

          // faserabbauParam
          PdfPTable tb9 = new PdfPTable(4);
          tb9.setWidthPercentage((float) 83.5);
          dynamicSetWidth(tb9);
          addNewHeaderCell(
                  tb9,
                  Translation
                          .getDefault()
                          .getText(
                                  "faserabbauTab") + ":");
          addNewHeaderCell(tb9, "");
          addNewHeaderCell(tb9, "");
          addNewHeaderCell(tb9, "");
          addLine(tb9, "MATATTR:FASERTYP", "", "", expGen, "fasertyp");
          addLine(tb9, "MATATTR:FASERLAENGE", "L_N", "\u00b5m", expGen, "faserlaenge");
          addLine(tb9, "MATATTR:FASERDURCHMESSER", "D_Fa", "\u00b5m", expGen, "faserdurchmesser");
          addLine(tb9, "MATATTR:FASERGEWICHTSANTEIL", "psi_Fa", "%", expGen, "fasergewichtsanteil");
          addLine(tb9, "MATATTR:FASERDICHTE", "rho_Fa", "g/cm^3", expGen, "faserdichte");
          addLine(tb9, "MATATTR:FASEREMODUL", "E_Fa", "MPa", expGen, "faseremodul");
          addLine(tb9, "MATATTR:FASERBRUCHDEHNUNG", "eps_Fa", "%", expGen, "faserbruchdehnung");

          addTableIfNotEmpty(document, tb2);
          addTableIfNotEmpty(document, tb3);
          addTableIfNotEmpty (document, tb4);
          addTableIfNotEmpty(document, tb5);
          setCopyright(cb);

          if (anyTableNotEmpty(tb6, tb7, tb8, tb9)) {
            document.newPage();
            addTableIfNotEmpty(document, tb6);
            addTableIfNotEmpty(document, tb7);
            addTableIfNotEmpty(document, tb8);
            addTableIfNotEmpty(document, tb9);
            setCopyright(cb);
          }

          // Messkurven
          int index = searchCurve(material, 101);
          if (index != NOINDEX && numberOfValues(material, index) > 0) {
            newPage(document, cb, pdfTitle);

            ImagePrintResult printedImage = pamFrame.print_rheologieGraphicMenuItem(aspectRatio);
            inTheMiddle(
                document,
                new Paragraph(
                    Translation.getDefault().getText("HeadlineRheologicMeasurements"), headerFont));

            addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
            generateValueTables(document, cb, material, index, pdfTitle);
          }

          index = searchCurve(material, 105);
          if (index != NOINDEX && numberOfValues(material, index) > 0) {
            newPage(document, cb, pdfTitle);

            ImagePrintResult printedImage = pamFrame.print_specThermCapGraphicMenuItem(aspectRatio);
            inTheMiddle(
                document,
                new Paragraph(Translation.getDefault().getText("ThermalCapacityTT"), headerFont));

            addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
            generateValueTables(document, cb, material, index, pdfTitle);
          }

          index = searchCurve(material, 106);
          if (index != NOINDEX && numberOfValues(material, index) > 0) {
            newPage(document, cb, pdfTitle);

            ImagePrintResult printedImage = pamFrame.print_enthalpieGrahicMenuItem(aspectRatio);
            inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Enthalpy"), headerFont));

            addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
            generateValueTables(document, cb, material, index, pdfTitle);
          }

          index = searchCurve(material, 104);
          if (index != NOINDEX && numberOfValues(material, index) > 0) {
            newPage(document, cb, pdfTitle);

            ImagePrintResult printedImage = pamFrame.print_heatCondGraphicMenuItem(aspectRatio);
            inTheMiddle(
                document,
                new Paragraph(Translation.getDefault().getText("HeatConductivityTT"), headerFont));

            addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
            generateValueTables(document, cb, material, index, pdfTitle);
          }

          index = searchCurve(material, 102);
          if (index != NOINDEX && numberOfValues(material, index) > 0) {
            newPage(document, cb, pdfTitle);

            ImagePrintResult printedImage = pamFrame.print_densityGraphicMenuItem(aspectRatio);
            inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Density"), headerFont));

            addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
            generateValueTables(document, cb, material, index, pdfTitle);
          }
        }
      }
    } catch (Exception e) {
      // Any failure is logged, the document is closed to finish the file, and false is returned;
      // what was added so far stays in the file.
      LOGGER.log(Level.WARNING, "Encountered Exception", e);
      document.close();
      return false;
    }
    pamFrame.showDiagramm();
    document.close();

    return true;
  }

  public static Image toPdfImage(BufferedImage bufferedImage)
      throws IOException, BadElementException, MalformedURLException {
    // Encodes the image losslessly as PNG in memory and lets the PDF library read the bytes; a
    // null image makes ImageIO.write throw IllegalArgumentException.
    ByteArrayOutputStream imageBaos = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "png", imageBaos);
    return Image.getInstance(imageBaos.toByteArray());
  }

  private static void addTableIfNotEmpty(Document document, PdfPTable tb3) throws DocumentException {
    // More than one row means at least one data row below the header row, so a table with only its
    // header is left out.
    if (tb3.getRows().size() > 1) {
      document.add(tb3);
    }
  }

  private static boolean anyTableNotEmpty(PdfPTable... tables) {
    for (PdfPTable table : tables) {
      if (table.getRows().size() > 1) {
        return true;
      }
    }
    return false;
  }

  private static void roundDoubles(ExportGenerator expGen) {
    // Replaces the map with the HashMap built by Collectors.toMap, with every finite Double rounded
    // to 8 places; keys and other values are kept.
    expGen.values =
        expGen.values.entrySet().stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    e -> {
                      // Example: 0.123456789 becomes 0.12345679. NaN is kept as it is, because
                      // round would throw on it.
                      if (e.getValue() instanceof Double d && Double.isFinite(d))
                        return round(d, 8);
                      else return e.getValue();
                    }));
  }

  private static void addPlasticToPDF(
      Material material,
      float[] widths,
      float[] widths2,
      String commentar,
      Document document,
      ExportGenerator expGen,
      PdfContentByte cb,
      int index,
      PAMFrame pamFrame,
      Font headerFont,
      boolean isMatA,
      AspectRatio aspectRatio,
      BufferedImage pdfTitle)
      throws Exception {
    // The component's curves are drawn on the main window's diagram; it goes back to the type it
    // showed, which createPDF redraws for the main window's material.
    final DiagramTypes shownType = pamFrame.pamGrphicDiagram.getDiagramType();
    // Starts the component's first page. mat selects the key prefix, so MATATTR + A + :NAME looks
    // up the MATATTRA keys that prepareMap() stored for component A.
    newPage(document, cb, pdfTitle);
    String mat;
    if (isMatA) {
      mat = "A";
    } else {
      mat = "B";
    }
    inTheMiddle(document, new Paragraph("Material: " + material.getName(), headerFont));
    PdfPTable tb = new PdfPTable(2);
    final float landscapeRotationAngle = 270;
    widths[0] = 80f;
    widths[1] = 220f;
    addNewHeaderCell(tb, Translation.getDefault().getText("MaterialName"));
    addNewHeaderCell(tb, material.getName());
    addNewCell(tb, Translation.getDefault().getText("MaterialType"));
    addNewCell(tb, material.typeRef.name);
    addNewCell(tb, Translation.getDefault().getText("MeasurementEditor2"));
    addNewCell(tb, material.getString(Attrs.EDITOR));
    addNewCell(tb, Translation.getDefault().getText("Date"));
    addNewCell(tb, material.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
    // Shown only when the caller passed a non-empty comment, but the text shown is the component's
    // own comment.
    if (!commentar.isEmpty()) {
      addNewCell(tb, Translation.getDefault().getText("Comment"));
      addNewCell(tb, material.getString(Attrs.COMMENT));
    }
    document.add(new Paragraph("          "));
    PdfPTable tb2 = new PdfPTable(4);
    dynamicSetWidth(tb2);
    addNewHeaderCell(tb2, Translation.getDefault().getText("RheologicMaterialData") + ":");
    addNewHeaderCell(tb2, "");
    addNewHeaderCell(tb2, "");
    addNewHeaderCell(tb2, "");
    addNewCell(tb2, Translation.getDefault().getText("ModeOfCalculation"));
    addNewCell(tb2, getViscosity(material));
    // The component's temperaturansatz already carries its model name from createAdjustedChoice
    // when it matched one of the codes in tempAnsatz.
    addNewCell(tb2, expGen.getValue("MATATTR" + mat + ":TEMPERATURANSATZ"));
    addNewCell(tb2, "");

    if (getViscosity(material).equals("Carreau")) {
      addLine(
          tb2, "MATATTR" + mat + ":NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
      addLine(
          tb2,
          "MATATTR" + mat + ":REZUEBERGSCHERGESCHWINDIGKEIT",
          "B",
          "s",
          expGen,
          "rezuebergschergeschwindigkeit");
      addLine(tb2, "MATATTR" + mat + ":STEIGUNG", "C", "", expGen, "steigung");
    } else if (getViscosity(material).equals("Yasuda")) {
      addLine(
          tb2, "MATATTR" + mat + ":NULLVISKOSITAET", "A", "Pa*s", expGen, "nullviskositaet");
      addLine(
          tb2,
          "MATATTR" + mat + ":REZUEBERGSCHERGESCHWINDIGKEIT",
          "B",
          "s",
          expGen,
          "rezuebergschergeschwindigkeit");
      addLine(tb2, "MATATTR" + mat + ":STEIGUNG", "C", "", expGen, "steigung");
      addLineNoAutoLabel(
          tb2, "MATATTR" + mat + ":ETA_INFINITY", "eta oo", "Pas", expGen, "Eta oo");
      addLine(tb2, "MATATTR" + mat + ":EXPONENT", "k", "", expGen, "exponent");
    } else if (getViscosity(material).equals("Potenz")) {
      addLine(tb2, "MATATTR" + mat + ":K", "K", "Pas", expGen, "K");
      addLine(tb2, "MATATTR" + mat + ":N", "n", "", expGen, "n");
    } else if (getViscosity(material).equals("Polynom")) {
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A0", "", "", expGen, "a0");
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A1", "", "", expGen, "a1");
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A2", "", "", expGen, "a2");
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A11", "", "", expGen, "a11");
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A12", "", "", expGen, "a12");
      addLineNoAutoLabel(tb2, "MATATTR" + mat + ":A22", "", "", expGen, "a22");
    }
    addLine(tb2, "MATATTR" + mat + ":BEZUGSTEMP", "Tb", "°C", expGen, "bezugstemp");
    addLine(
        tb2, "MATATTR" + mat + ":STANDARDTEMPERATUR", "Ts", "°C", expGen, "standardtemperatur");
    addLine(tb2, "MATATTR" + mat + ":BETA", "beta", "1/MPa", expGen, "beta");

    // MFR and MVR rows from the MatInfoA or MatInfoB keys; addLine keeps them whenever the value
    // is non-empty, without the zero test used in the single-material report.
    addLineNoAutoLabel(
        tb2,
        "MATINFO" + mat + ":MFR",
        Translation.getDefault().getText("MFR"),
        "g/10min",
        expGen,
        "Melt Flow Rate ["
            + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE))
                : "---")
            + "°C"
            + "; "
            + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT))
                : "---")
            + "kg"
            + "]");
    addLineNoAutoLabel(
        tb2,
        "MATINFO" + mat + ":MVR",
        Translation.getDefault().getText("MVR"),
        "cm³/10min",
        expGen,
        "Melt Volume Rate ["
            + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE))
                : "---")
            + "°C"
            + "; "
            + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT))
                : "---")
            + "kg"
            + "]");

    PdfPTable tb3 = new PdfPTable(4);
    dynamicSetWidth(tb3);
    addNewHeaderCell(tb3, Translation.getDefault().getText("ThermodynamicDataDensity") + ":");
    addNewHeaderCell(tb3, "");
    addNewHeaderCell(tb3, "");
    addNewHeaderCell(tb3, "");
    addLine(tb3, "MATATTR" + mat + ":FESTSTOFFDICHTE", "rho f", "g/cm³", expGen, "feststoffdichte");
    addLine(tb3, "MATATTR" + mat + ":SCHUETTDICHTE", "rho s", "g/cm³", expGen, "schuettdichte");

    // Same label as for a single material, but built from this component's reference pressure.
    StringBuilder insert = new StringBuilder().append(Translation.getDefault().getText("MeltDensity"))
            .append(" ")
            .append("0°C");

    if (!expGen.getValue("MATATTR" + mat + ":BEZUGSDRUCK").trim().equals("")) {
      insert.append(" ").append(Translation.getDefault().getText("MeltDensity2"))
              .append(" ").append(expGen.getValue("MATATTR" + mat + ":BEZUGSDRUCK"))
              .append(" bar");
    }

    addLine(
        tb3,
        "MATATTR" + mat + ":DICHTE",
        "rho 0",
        "g/cm³",
        expGen,
      insert.toString());

    addLine(
        tb3,
        "MATATTR" + mat + ":STEIGUNGDICHTE",
        "rho m",
        "(g/cm³)/°C",
        expGen,
        "steigungdichte");
    addLine(tb3, "MATATTR" + mat + ":KAPPA", "kappa", "1/Pa", expGen, "kappa");
    PdfPTable tb4 = new PdfPTable(4);
    dynamicSetWidth(tb4);
    addNewHeaderCell(tb4, Translation.getDefault().getText("ThermodynamicData") + ":");
    addNewHeaderCell(tb4, "");
    addNewHeaderCell(tb4, "");
    addNewHeaderCell(tb4, "");
    addLine(
        tb4,
        "MATATTR" + mat + ":KRISTALLITSCHMELZTEMPERATUR",
        "Tk/Tg",
        "°C",
        expGen,
        "kristallitschmelztemperatur");
    addLine(tb4, "MATATTR" + mat + ":SPEZWAERMEKAPAZITAET", "cp0", "kJ/(kg*K)", expGen, Translation.getDefault().getText("HeatCapacityOfMelt") + " 0°C");
    addLine(
        tb4,
        "MATATTR" + mat + ":STEIGUNGSPEZWAERMEKAPAZITAET",
        "cpm",
        "J/(g*K*°C)",
        expGen,
        "steigungspezwaermekapazitaet");
    addLine(tb4, "MATATTR" + mat + ":WAERMELEITFAEHIGKEIT", "lambda 0", "W/(m*K)", expGen, Translation.getDefault().getText("HeatConductivityOfMelt") + " 0°C" );
    addLine(
        tb4,
        "MATATTR" + mat + ":STEIGUNGWAERMELEITFAEHIGKEIT",
        "lambda m",
        "W/(m*K*°C)",
        expGen,
        "steigungwaermeleitfaehigkeit");
    addLine(
        tb4,
        "MATATTR" + mat + ":WAERMELEITFAEHIGKEITFESTSTOFF",
        "lambda f",
        "W/(m*K)",
        expGen,
        "waermeleitfaehigkeitfeststoff");
    // Molekülstruktur
    addNewCell(
        tb4,
        writeHeadline(selectLabelFromDynattributes("molekuelstruktur"))
            + " "
            + Translation.getDefault().getText("ofMaterial"));
    addNewCell(tb4, "");
    addNewCell(tb4, expGen.getValue("MATATTR" + mat + ":MOLEKUELSTRUKTUR"));
    addNewCell(tb4, "");
    addLine(
        tb4, "MATATTR" + mat + ":AUFSCHMELZENTHALPIE", "hA", "J/g", expGen, "aufschmelzenthalpie");
    addLine(tb4, "MATATTR" + mat + ":FESTSTOFFENTHALPIE", "hF", "J/g", expGen, "feststoffenthalpie");

    PdfPTable tb5 = new PdfPTable(4);
    dynamicSetWidth(tb5);
    addNewHeaderCell(tb5, Translation.getDefault().getText("TechnologicalData") + ":");
    addNewHeaderCell(tb5, "");
    addNewHeaderCell(tb5, "");
    addNewHeaderCell(tb5, "");
    addLine(tb5, "MATATTR" + mat + ":MINGRANULATDURCHMESSER", "Dg,min", "mm", expGen, "mingranulatdurchmesser");
    addLine(tb5, "MATATTR" + mat + ":MAXGRANULATDURCHMESSER", "Dg,max", "mm", expGen, "maxgranulatdurchmesser");
    addLine(tb5, "MATATTR" + mat + ":GRANULATDURCHMESSER", "d", "mm", expGen, "granulatdurchmesser");
    addLine(tb5, "MATATTR" + mat + ":SCHERSPANNUNG", "TScher", "N/mm²", expGen, "scherspannung");

    setCopyright(cb);
    PdfPTable tb6 = new PdfPTable(4);
    dynamicSetWidth(tb6);
    addNewHeaderCell(tb6, Translation.getDefault().getText("TribologicalData") + ":");
    addNewHeaderCell(tb6, "");
    addNewHeaderCell(tb6, "");
    addNewHeaderCell(tb6, "");
    addLine(
        tb6,
        "MATATTR" + mat + ":ZYLINDERREIBUNGSKOEFFIZIENT",
        "mue z",
        "",
        expGen,
        "zylinderreibungskoeffizient");
    addLine(
        tb6,
        "MATATTR" + mat + ":SCHNECKENREIBUNGSKOEFFIZIENT",
        "mue s",
        "",
        expGen,
        "schneckenreibungskoeffizient");
    addLine(tb6, "MATATTR" + mat + ":TEMABHREIBUNGSKOEFFIZIENT", "mue z1", "", expGen, "temabhreibungskoeffizient");
    addLine(tb6, "MATATTR" + mat + ":INNERERREIBUNGSKOEFFIZIENT", "mue i", "", expGen, "innererreibungskoeffizient");

    addTableIfNotEmpty(document, tb);
    addTableIfNotEmpty(document, tb2);
    addTableIfNotEmpty (document, tb3);
    addTableIfNotEmpty(document,tb4);
    addTableIfNotEmpty(document, tb5);
    addTableIfNotEmpty(document, tb6);
    setCopyright(cb);

    // Measurement sections for the component, drawn onto the main window's diagram with this
    // material through the diagram configs rather than the main frame's print methods.
    index = searchCurve(material, 101);
    if (index != NOINDEX && numberOfValues(material, index) > 0) {
      newPage(document, cb, pdfTitle);
      inTheMiddle(
          document, new Paragraph(Translation.getDefault().getText("HeadlineRheologicMeasurements"), headerFont));

      ImagePrintResult printedImage = RheologyDiagramConfig.drawForPrinting(aspectRatio, pamFrame.pamGrphicDiagram, Translation.getDefault(), material, pamFrame);
      addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
      generateValueTables(document, cb, material, index, pdfTitle);
    }
    index = searchCurve(material, 105);
    if (index != NOINDEX && numberOfValues(material, index) > 0) {
      newPage(document, cb, pdfTitle);
      inTheMiddle(
          document, new Paragraph(Translation.getDefault().getText("ThermalCapacityTT"), headerFont));

      ImagePrintResult printedImage = SpecThermCapDiagramConfig.drawForPrinting(aspectRatio, pamFrame.pamGrphicDiagram, Translation.getDefault(), material, pamFrame);
      addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
      generateValueTables(document, cb, material, index, pdfTitle);
    }
    index = searchCurve(material, 106);
    if (index != NOINDEX && numberOfValues(material, index) > 0) {
      newPage(document, cb, pdfTitle);
      inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Enthalpy"), headerFont));

      ImagePrintResult printedImage = EnthalpyDiagramConfig.drawForPrinting(aspectRatio, pamFrame.pamGrphicDiagram, Translation.getDefault(), material, pamFrame);
      addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
      generateValueTables(document, cb, material, index, pdfTitle);
    }
    index = searchCurve(material, 104);
    if (index != NOINDEX && numberOfValues(material, index) > 0) {
      newPage(document, cb, pdfTitle);
      inTheMiddle(
          document, new Paragraph(Translation.getDefault().getText("HeatConductivityTT"), headerFont));

      ImagePrintResult printedImage = HeatCondDiagramConfig.drawForPrinting(aspectRatio, pamFrame.pamGrphicDiagram, Translation.getDefault(), material, pamFrame);
      addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
      generateValueTables(document, cb, material, index, pdfTitle);
    }
    index = searchCurve(material, 102);
    if (index != NOINDEX && numberOfValues(material, index) > 0) {
      newPage(document, cb, pdfTitle);
      inTheMiddle(document, new Paragraph(Translation.getDefault().getText("Density"), headerFont));

      ImagePrintResult printedImage = DensityDiagramConfig.printSingle(aspectRatio, pamFrame.pamGrphicDiagram, Translation.getDefault(), material, pamFrame);
      addDiagramImg(document, aspectRatio, landscapeRotationAngle, printedImage);
      generateValueTables(document, cb, material, index, pdfTitle);
    }
    pamFrame.pamGrphicDiagram.setDiagramDataSet(new DiagramDataSet(shownType));
  }

  /**
   * Adds a diagram at the current static size, indented 23 points on the left and 15 on the right;
   * an empty result adds nothing. For LANDSCAPE the 650 by 500 image is rotated so its 650 point
   * side runs down the page, because the A4 width less margins is only 565 points.
   */
  private static void addDiagramImg(
      Document document,
      AspectRatio aspectRatio,
      float landscapeRotationAngle,
      ImagePrintResult printResult)
      throws IOException, BadElementException, MalformedURLException, DocumentException {
    if (printResult.img().isEmpty()) {
      return;
    }
    Image image = toPdfImage(printResult.img().get());
    image.scaleAbsoluteWidth(WIDTH_OF_DIAGRAM);
    image.scaleAbsoluteHeight(HEIGHT_OF_DIAGRAM);
    image.setIndentationLeft(23);
    image.setIndentationRight(15);
    if (aspectRatio == AspectRatio.LANDSCAPE) {
      image.setRotationDegrees(landscapeRotationAngle);
    }
    document.add(image);
  }

  private static void addFillerToPDF(
      Material material,
      float[] widths,
      float[] widths2,
      Document document,
      ExportGenerator expGen,
      PdfContentByte cb,
      int index,
      Font headerFont,
      boolean isMatA,
      boolean mix)
      throws Exception {
    String mat;
    // Key prefix: A or B inside a mixture, empty for a single filler, giving keys such as
    // MATATTRA:NAME or MATATTR:NAME.
    if (mix) {
      if (isMatA) {
        mat = "A";
      } else {
        mat = "B";
      }
    } else {
      mat = "";
    }

    PdfPTable tb = new PdfPTable(2);
    widths[0] = 80f;
    widths[1] = 220f;
    addNewHeaderCell(tb, Translation.getDefault().getText("MaterialName"));

    addNewHeaderCell(tb, material.getName());
    addNewCell(tb, Translation.getDefault().getText("MaterialType"));
    addNewCell(tb, material.typeRef.name);
    addNewCell(tb, Translation.getDefault().getText("MeasurementEditor2"));
    addNewCell(tb, material.getString(Attrs.EDITOR));
    addNewCell(tb, Translation.getDefault().getText("Date"));
    addNewCell(tb, material.getDateTime(Attrs.DATE_CREATED).format(Utils.DATE_FORMAT));
    // The comment row depends on the material's own comment being non-null, not on the caller's
    // comment as for plastics.
    if (material.getString(Attrs.COMMENT) != null) {
      addNewCell(tb, Translation.getDefault().getText("Comment"));
      addNewCell(tb, material.getString(Attrs.COMMENT));
    }

    document.add(new Paragraph("          "));

    PdfPTable tb2 = new PdfPTable(4);
    dynamicSetWidth(tb2);
    addNewHeaderCell(tb2, Translation.getDefault().getText("RheologicMaterialData") + ":");
    addNewHeaderCell(tb2, "");
    addNewHeaderCell(tb2, "");
    addNewHeaderCell(tb2, "");

    // Same MFR and MVR rows as for plastic components, kept whenever the value is non-empty.
    addLineNoAutoLabel(
        tb2,
        "MATINFO" + mat + ":MFR",
        Translation.getDefault().getText("MFR"),
        "g/10min",
        expGen,
        "Melt Flow Rate ["
            + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MFR_TEST_TEMPERATURE))
                : "---")
            + "°C"
            + "; "
            + (material.getDoubleOrElseNaN(Attrs.MFR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MFR_TEST_WEIGHT))
                : "---")
            + "kg"
            + "]");
    addLineNoAutoLabel(
        tb2,
        "MATINFO" + mat + ":MVR",
        Translation.getDefault().getText("MVR"),
        "cm³/10min",
        expGen,
        "Melt Volume Rate ["
            + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MVR_TEST_TEMPERATURE))
                : "---")
            + "°C"
            + "; "
            + (material.getDoubleOrElseNaN(Attrs.MVR) != 0
                ? Double.toString(material.getDoubleOrElseNaN(Attrs.MVR_TEST_WEIGHT))
                : "---")
            + "kg"
            + "]");

    PdfPTable tb3 = new PdfPTable(4);
    dynamicSetWidth(tb3);
    addNewHeaderCell(tb3, Translation.getDefault().getText("ThermodynamicDataDensity") + ":");
    addNewHeaderCell(tb3, "");
    addNewHeaderCell(tb3, "");
    addNewHeaderCell(tb3, "");

    addLine(
        tb3, "MATATTR" + mat + ":FESTSTOFFDICHTE", "rho f", "g/cm³", expGen,
        "feststoffdichte");
    addLine(tb3, "MATATTR" + mat + ":SCHUETTDICHTE", "rho s", "g/cm³", expGen,
        "schuettdichte");

    PdfPTable tb4 = new PdfPTable(4);
    dynamicSetWidth(tb4);
    addNewHeaderCell(tb4, Translation.getDefault().getText("ThermodynamicData") + ":");
    addNewHeaderCell(tb4, "");
    addNewHeaderCell(tb4, "");
    addNewHeaderCell(tb4, "");

    addLine(tb4, "MATATTR" + mat + ":SPEZWAERMEKAPAZITAET", "cp0", "kJ/(kg*K)", expGen, Translation.getDefault().getText("HeatCapacityOfMelt") + " 0°C");
    addLine(tb4, "MATATTR" + mat + ":WAERMELEITFAEHIGKEIT", "lambda 0", "W/(m*K)", expGen, Translation.getDefault().getText("HeatConductivityOfMelt") + " 0°C" );
    addLine(
        tb4,
        "MATATTR" + mat + ":WAERMELEITFAEHIGKEITFESTSTOFF",
        "lambda f",
        "W/(m*K)",
        expGen,
        "waermeleitfaehigkeitfeststoff");

    PdfPTable tb5 = new PdfPTable(4);
    dynamicSetWidth(tb5);
    addNewHeaderCell(tb5, Translation.getDefault().getText("TechnologicalData") + ":");
    addNewHeaderCell(tb5, "");
    addNewHeaderCell(tb5, "");
    addNewHeaderCell(tb5, "");

    addLine(tb5, "MATATTR" + mat + ":ZUGFESTIGKEIT", "sigma f", "N/m²", expGen,
            Translation.getDefault().getText("zugfestigkeit"));
    addLine(tb5, "MATATTR" + mat + ":PRIMPARTIKELDURCHMESSER", "d", "mm", expGen,
            Translation.getDefault().getText("primpartikeldurchmesser"));
    addLine(tb5, "MATATTR" + mat + ":POROESITAET", "epsilon", "", expGen,
            Translation.getDefault().getText("poroesitaet"));

    addTableIfNotEmpty(document, tb);
    addTableIfNotEmpty(document, tb2);
    addTableIfNotEmpty(document, tb3);
    addTableIfNotEmpty(document,tb4);
    addTableIfNotEmpty(document, tb5);
    setCopyright(cb);
  }

  /** Initializes a template for export. */
  static ExportGenerator loadGenerator(String name, Material mat, int index) {
    final Translation translation = Translation.getDefault();
    // Loads the scheme and its choice rows from the resource named after the scheme; the generator
    // below fills its map for measurement index right away.
    ExportAndChoices loaded = loadFromTomlAndDisplayExceptions(name, translation);

    return new ExportGenerator(loaded.export, mat, index, loaded.choices);
  }

  /** Initializes a template for export. */
  static ExportGenerator loadGenerator(String name, Material mat) {
    final Translation translation = Translation.getDefault();
    // Same load, for a generator without measurement rows.
    ExportAndChoices loaded = loadFromTomlAndDisplayExceptions(name, translation);

    return new ExportGenerator(loaded.export, mat, loaded.choices);
  }


  private static final ExportAndChoices loadFromTomlAndDisplayExceptions(String name, final Translation translation) {
    // Only IOException is handled here, with a dialog and a log entry. A resource that does not
    // exist gives a null stream, which fails in load with a NullPointerException that reaches the
    // caller.
    try (InputStream is = makeExportStream(name)) {
      return load(is);
    } catch (IOException e) {
      Utils.showErrorMessageDialog(
          PAMFrame.pamFrame, translation.getText("NoReadOfEXPORT2"));
      LOGGER.log(Level.WARNING, "Encountered Exception", e);

      return null;
    }
  }

  private static InputStream makeExportStream(String name) {
    // These characters are passed to Utils.replaceIllegalChars with "_" as the replacement before
    // ".toml" is appended; the relative resource name is resolved against this class's package.
    String[] illegalChars = {"/", "*", " ", "(", ")", ","};
    return ExportGenerator.class.getResourceAsStream(
        Utils.replaceIllegalChars(name, illegalChars, "_") + ".toml");
  }

  private static final ExportAndChoices load(InputStream is)
      throws FileNotFoundException, IOException {
    // The name key is required, because switching on a null String throws NullPointerException.
    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
      Toml toml = new Toml().read(reader);
      Map<String, Object> table = toml.toMap();
      final String name         = (String) table.get("name");
      // Six scheme names take their header from an HTML resource instead of the TOML header. For
      // language en, the file name gets a trailing b, e.g. HTMLTemplate2b.html for Messreihe.
      String htmlTemplateName   = switch (name) {
        case "MaterialDatenFill" -> "HTMLTemplateFill";
        case "MaterialDaten"     -> "HTMLTemplate1";
        case "MaterialDatenMixFill" -> "HTMLTemplateMixFill";
        case "Messreihe"         -> "HTMLTemplate2";
        case "Messreiheb"        -> "HTMLTemplate3";
        case "MaterialDatenMix"  -> "HTMLTemplateMix";
        default -> "";
      };
      final String header;
      if (htmlTemplateName.isEmpty()) {
        header = (String) table.get("header");
      } else {
        String fileName;
        if(Config.getLanguage().equals("en")) {
           fileName = htmlTemplateName + "b.html";
        } else {
           fileName = htmlTemplateName + ".html";
        }
        // Read with the platform default charset and rejoined with the platform line separator.
        // For an empty file the first readLine gives null, and the header becomes the text null,
        // which processExportDescription(String) leaves out as a rest text.
        try (InputStream htmlIs = ExportGenerator.class.getResourceAsStream(fileName);
             InputStreamReader htmlReader = new InputStreamReader(htmlIs);
             BufferedReader in = new BufferedReader(htmlReader)) {
          String line = in.readLine();
          StringBuilder impFileString = new StringBuilder();
          impFileString.append(line);
          for (line = in.readLine(); line != null; line = in.readLine()) {
            impFileString.append(System.lineSeparator() + line);
          }
          header = impFileString.toString();
        }
      }
      // formatDotToComma defaults to false when the TOML has no such key; the other values are
      // passed as read and may be null.
      Export export =
          new Export(
              name,
              (String) table.get("separator"),
              header,
              (String) table.get("dataformat"),
              (String) table.get("footer"),
              (String) table.get("defaultformat"),
              Optional.ofNullable((Boolean) table.get("formatDotToComma")).orElse(false));
      // The choices table maps attribute names to tables whose keys are stored numbers written as
      // text. Each key is parsed as a double and cut to an int, so "21" and "21.0" both give 21.
      Map<String, Map<String, String>> choiceTable = (Map<String, Map<String, String>>) table.get("choices");
      List<ChoiceTableRow> choiceRows = new ArrayList<>();
      if (choiceTable != null) {
        for (Map.Entry<String, Map<String, String>> attrEntry : choiceTable.entrySet()) {
          for (Map.Entry<String, String> valueEntry : attrEntry.getValue().entrySet()) {
            // Each row is tagged with this scheme's name, which addChoiceToMap and
            // createAdjustedChoice compare with the generator's scheme.
            ChoiceTableRow row = new ChoiceTableRow(export.name, attrEntry.getKey(), (int) Double.valueOf(valueEntry.getKey()).doubleValue(), valueEntry.getValue());
            choiceRows.add(row);
          }
        }
      }

      return new ExportAndChoices(export, choiceRows);
    }
  }

  private static final ExportAndChoices loadFromToml(Path path) throws IOException {
    // Reads a scheme file from disk with the same parser as the resources; DebugLoadConfig calls
    // it.
    try (InputStream is = Files.newInputStream(path)) {
      return load(is);
    }
  }

  /** Sets fixed column widths for a dynamic attributes table. */
  private static void dynamicSetWidth(PdfPTable tb) throws DocumentException {
    // Relative widths for label, abbreviation, value and unit. 40 + 20 + 25 + 15 = 100, so each is
    // a percentage of the table width.
    tb.setWidths(new float[] { 40f, 20f, 25f, 15f });
  }

  /**
   * Frame used to compose the PDF title strip. Its size is the two icon widths side by side and
   * the taller icon's height, and paint draws both icons on white.
   */
  private static class TitleGenerator extends Frame {
    private static final long serialVersionUID = 5988481741199837053L;
    private final ImageIcon pictureLeft;
    private final ImageIcon pictureRight;
    private final int x1, x2, y;

    private TitleGenerator(ImageIcon pictureLeft, ImageIcon pictureRight) {
      this.pictureLeft = pictureLeft;
      this.pictureRight = pictureRight;
      this.x1 = pictureLeft.getIconWidth();
      this.x2 = pictureRight.getIconWidth();
      // Example: icons of 300 by 60 and 200 by 80 give a frame of 500 by 80.
      this.y = max(pictureLeft.getIconHeight(), pictureRight.getIconHeight());
      setSize(x1 + x2, y);
    }

    @Override
    public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setColor(Color.WHITE);
      // The capture image has no alpha channel, so the white fill gives the strip a defined
      // background around the icons.
      g2d.fillRect(0, 0, getWidth(), getHeight());
      g2d.setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
      // The left icon starts at (1, 1) and the right one at x1, the left icon's width, both
      // measured from the frame's top left.
      g2d.drawImage(pictureLeft.getImage(), 1, 1, this);
      g2d.drawImage(pictureRight.getImage(), x1, 1, this);

      g2d.setFont(new java.awt.Font("Helvetica", java.awt.Font.BOLD, 25));
      g2d.setColor(Color.BLACK);
    }

    private BufferedImage saveComponentAsPNG() throws Exception {
      Component cmp = this;
      // Sized to the frame's bounds; paintAll then draws the frame and its icons into the image's
      // graphics.
      BufferedImage buffImg = new BufferedImage(cmp.getBounds().width, cmp.getBounds().height, BufferedImage.TYPE_INT_RGB);
      Graphics2D gfx2D = buffImg.createGraphics();
      cmp.paintAll(gfx2D);
      // Releases the frame's native resources once the strip is captured, closing the window that
      // createPDFTitle showed.
      dispose();
      return buffImg;
    }

    private BufferedImage generateTitle() {
      // repaint only schedules a paint; the capture itself paints synchronously through paintAll.
      // Any failure is logged and null is returned, which setTitlePicture then reports in an error
      // dialog.
      repaint();

      try {
        return saveComponentAsPNG();
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Encountered Exception", e);
      }

      return null;
    }
  }


  /**
   * Parses a scheme file from disk and discards the result, so reading or parsing errors surface
   * as exceptions.
   */
  public static void DebugLoadConfig(Path path) throws IOException {
    loadFromToml(path);
  }

  /**
   * Pairs a loaded scheme with the choice rows read from the same TOML source.
   */
  private static class ExportAndChoices {
    public final Export export;
    public final List<ChoiceTableRow> choices;

    public ExportAndChoices(Export export, List<ChoiceTableRow> choices) {
      this.export = export;
      this.choices = choices;
    }

  }

  /**
   * One choice translation: for the scheme filterName and the attribute attributeName, the stored
   * number storedValue is exported as choiceValue.
   */
  private static record ChoiceTableRow(String filterName, String attributeName, int storedValue, String choiceValue) {}

}
