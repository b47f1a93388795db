/*
 * Declares each material attribute key as a public constant, all created through one shared key
 * builder, then freezes them into a key set and uses that set to build a table. For each key, the
 * table records the attribute version it appears in, the material kinds it applies to, and its
 * value range, default, choices or length. Java runs static initializers in textual order, so
 * every key constant must be created before ALL_KEYS calls build(), and ALL_KEYS must exist before
 * TABLE runs generateTable(). A RuntimeException while building the table is logged and rethrown,
 * which aborts class initialization. The name lookup and both list methods read the frozen key
 * set, and the lists they return are fresh copies.
 */
package de.velribex.pam.model;

import de.velribex.pam.Const;
import de.velribex.pam.Utils;
import de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange;
import de.velribex.pam.model.MaterialAttributeKey.Builder;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.KeySet;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.measure.quantity.Area;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Frequency;
import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.quantity.Time;

import static de.velribex.pam.model.Kind.FILLER;
import static de.velribex.pam.model.Kind.PLASTIC;
import static de.velribex.pam.model.Kind.PLASTIC_FILLER;
import static de.velribex.pam.model.Kind.PLASTIC_PLASTIC;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.anyReal;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.greaterThan;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.nonNegative;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.positive;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.range;
import static de.velribex.pam.model.MaterialAttribute.DoubleAttributeRange.rangeInclusive;
import static de.velribex.pam.model.MaterialAttributesVersion.PAM_3_0;
import static de.velribex.pam.model.MaterialAttributesVersion.PAM_3_1;
import static de.velribex.pam.model.PamUnits.*;
import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.util.Optional.empty;

/**
 * Constant collections of metadata keys
 */
public final class Attrs {
  /**
   * Used only in generateTable, to record a failed table build before the exception is rethrown.
   */
  private static final Logger LOGGER = Utils.getLogger(Attrs.class);

  /**
   * Every key constant below is created through this one builder. It is read again only when
   * ALL_KEYS calls build(), so a key declared below ALL_KEYS would be created after build() has
   * already run.
   */
  private static final Builder KEYS = new Builder();

  // Allgemeine Attribute

  public static final StringAttributeKey NAME = KEYS.newStaticStringAttr("name");
  /**
   * Unlike its neighbours, this key is created with newStringAttr instead of newStaticStringAttr,
   * and the table lists it from PAM_3_1 rather than PAM_3_0.
   */
  public static final StringAttributeKey TYPE_NAME = KEYS.newStringAttr("type_name");
  public static final StringAttributeKey PRODUCER = KEYS.newStaticStringAttr("producer");
  public static final StringAttributeKey EDITOR = KEYS.newStaticStringAttr("editor");
  /**
   * DATE_CREATED and DATE_CHANGED are the only date-time keys in the class. The table gives them
   * all four kinds and no length or range.
   */
  public static final DateTimeAttributeKey DATE_CREATED = KEYS.newStaticDateTimeAttr("dateCreated");
  public static final DateTimeAttributeKey DATE_CHANGED = KEYS.newStaticDateTimeAttr("dateChanged");
  public static final StringAttributeKey COMMENT = KEYS.newStaticStringAttr("comment");
  public static final StringAttributeKey CHARGE_NUMBER = KEYS.newStaticStringAttr("chargeNo");

  // Begin Kunststoff-spezifische Attribute

  public static final DoubleAttributeKey<MassFlowRate> MFR =
      KEYS.newStaticDoubleAttr("mfr", GRAM_PER_10MIN);
  /**
   * Declared in KILOGRAM. The MFR and MVR groups each pair a rate with a test weight and a test
   * temperature in CELSIUS, and all six share one table chain.
   */
  public static final DoubleAttributeKey<Mass> MFR_TEST_WEIGHT =
      KEYS.newStaticDoubleAttr("mfrTestWeight", KILOGRAM);
  public static final DoubleAttributeKey<Temperature> MFR_TEST_TEMPERATURE =
      KEYS.newStaticDoubleAttr("mfrTestTemperature", CELSIUS);
  /**
   * Declared per 10 minutes, like MFR. A reading of 12 cm³ per 10 min equals 0.02 cm³ per second.
   */
  public static final DoubleAttributeKey<VolumeFlowRate> MVR =
      KEYS.newStaticDoubleAttr("mvr", CUBIC_CM_PER_10MIN);
  public static final DoubleAttributeKey<Mass> MVR_TEST_WEIGHT =
      KEYS.newStaticDoubleAttr("mvrTestWeight", KILOGRAM);
  public static final DoubleAttributeKey<Temperature> MVR_TEST_TEMPERATURE =
      KEYS.newStaticDoubleAttr("mvrTestTemperature", CELSIUS);
  /**
   * Both shares are in PERCENT. The table limits each to 0 to 100 inclusive with default 50.0, so
   * an untouched blend reads 50.0 + 50.0 = 100.0 percent.
   */
  public static final DoubleAttributeKey<Dimensionless> WEIGHT_PROP_A =
      KEYS.newStaticDoubleAttr("weightPropA", PERCENT);
  public static final DoubleAttributeKey<Dimensionless> WEIGHT_PROP_B =
      KEYS.newStaticDoubleAttr("weightPropB", PERCENT);
  /**
   * A choice key takes only an adapter from its value type. Which values are allowed, and which
   * one is the default, is set later in its table entry.
   */
  public static final ChoiceAttributeKey<Molekuelstruktur> MOLEKUELSTRUKTUR = KEYS.newChoiceAttr(
      "molekuelstruktur", Molekuelstruktur.getAdapter());
  /**
   * From here on, double keys are created with newDoubleAttr, whereas the melt index group above
   * used newStaticDoubleAttr.
   */
  public static final DoubleAttributeKey<Temperature> KRISTALLITSCHMELZTEMPERATUR =
      KEYS.newDoubleAttr("kristallitschmelztemperatur", CELSIUS);
  public static final DoubleAttributeKey<ThermalConductivity> WAERMELEITFAEHIGKEITFESTSTOFF =
      KEYS.newDoubleAttr("waermeleitfaehigkeitfeststoff", WATT_PER_METRE_KELVIN);
  /**
   * Shares WATT_PER_METRE_KELVIN with the solid value above. The slope key that follows is in that
   * unit per degree Celsius, so a slope of 0.001 raises 0.2 W/(m·K) to 0.3 W/(m·K) over 100 °C.
   */
  public static final DoubleAttributeKey<ThermalConductivity> WAERMELEITFAEHIGKEIT =
      KEYS.newDoubleAttr("waermeleitfaehigkeit", WATT_PER_METRE_KELVIN);
  public static final DoubleAttributeKey<ThermalConductivityPerTemperature> STEIGUNGWAERMELEITFAEHIGKEIT =
      KEYS.newDoubleAttr("steigungwaermeleitfaehigkeit", WATT_PER_METRE_KELVIN_CELSIUS);
  public static final DoubleAttributeKey<SpecificHeatCapacity> SPEZWAERMEKAPAZITAET =
      KEYS.newDoubleAttr("spezwaermekapazitaet", JOULE_PER_GRAM_KELVIN);
  public static final DoubleAttributeKey<SpecificHeatCapacityPerTemperature> STEIGUNGSPEZWAERMEKAPAZITAET =
      KEYS.newDoubleAttr("steigungspezwaermekapazitaet", JOULE_PER_GRAM_KELVIN_CELSIUS);
  /**
   * The three enthalpies are in JOULE_PER_GRAM, so 200 J/g equals 200000 J/kg.
   */
  public static final DoubleAttributeKey<SpecificEnergy> AUFSCHMELZENTHALPIE =
      KEYS.newDoubleAttr("aufschmelzenthalpie", JOULE_PER_GRAM);
  public static final DoubleAttributeKey<SpecificEnergy> FESTSTOFFENTHALPIE =
      KEYS.newDoubleAttr("feststoffenthalpie", JOULE_PER_GRAM);
  public static final DoubleAttributeKey<SpecificEnergy> FESTSTOFFENTHALPIE_TG50 =
      KEYS.newDoubleAttr("feststoffenthalpie_tg50", JOULE_PER_GRAM);
  /**
   * THERM_COND_MEASURE_PARAMS, HEAT_CAP_MEASURE_PARAMS and DENSITY_MEASURE_PARAMS all get length
   * 8191 and kinds PLASTIC and FILLER in the table. RHEO_MEASURE_PARAMS also has length 8191 but a
   * different kind set.
   */
  public static final StringAttributeKey THERM_COND_MEASURE_PARAMS =
      KEYS.newStringAttr("therm_cond_measure_params");
  public static final StringAttributeKey HEAT_CAP_MEASURE_PARAMS =
      KEYS.newStringAttr("heat_cap_measure_params");
  /**
   * Eight INTERVAL_* keys exist: MIN and MAX for thermal conductivity, heat capacity, density and
   * rheology. All are in CELSIUS, and none of their table entries sets a range.
   */
  public static final DoubleAttributeKey<Temperature> INTERVAL_THERM_COND_MIN =
      KEYS.newDoubleAttr("interval_therm_cond_min", CELSIUS);
  public static final DoubleAttributeKey<Temperature> INTERVAL_THERM_COND_MAX =
      KEYS.newDoubleAttr("interval_therm_cond_max", CELSIUS);
  public static final DoubleAttributeKey<Temperature> INTERVAL_HEAT_CAP_MIN =
      KEYS.newDoubleAttr("interval_heat_cap_min", CELSIUS);
  public static final DoubleAttributeKey<Temperature> INTERVAL_HEAT_CAP_MAX =
      KEYS.newDoubleAttr("interval_heat_cap_max", CELSIUS);
  /**
   * Density keys are in GRAM_PER_CUBIC_CM, so 1.2 g/cm³ equals 1200 kg/m³.
   */
  public static final DoubleAttributeKey<MassDensity> FESTSTOFFDICHTE =
      KEYS.newDoubleAttr("feststoffdichte", GRAM_PER_CUBIC_CM);
  public static final DoubleAttributeKey<MassDensity> SCHUETTDICHTE =
      KEYS.newDoubleAttr("schuettdichte", GRAM_PER_CUBIC_CM);
  public static final ChoiceAttributeKey<BerechnungsartDichte> BERECHNUNGSART_DICHTE =
      KEYS.newChoiceAttr("berechnungsart_dichte", BerechnungsartDichte.getAdapter());
  public static final DoubleAttributeKey<Pressure> BEZUGSDRUCK =
      KEYS.newDoubleAttr("bezugsdruck", BAR);
  public static final DoubleAttributeKey<MassDensity> DICHTE =
      KEYS.newDoubleAttr("dichte", GRAM_PER_CUBIC_CM);
  public static final DoubleAttributeKey<DensityPerTemperature> STEIGUNGDICHTE =
      KEYS.newDoubleAttr("steigungdichte", GRAM_PER_CUBIC_CM_PER_CELSIUS);
  /**
   * KAPPA is declared per pascal, B9 per bar and BETA per megapascal. Since 1 bar = 1e5 Pa, a
   * value of 1e-9 per Pa reads 1e-4 per bar and 1e-3 per MPa.
   */
  public static final DoubleAttributeKey<AreaByForce> KAPPA =
      KEYS.newDoubleAttr("kappa", ONE_PER_PASCAL);
  /**
   * Declared in cm³ per gram, while B1S, B1M and B7 use mm³ per gram. 0.8 cm³/g equals 800 mm³/g.
   */
  public static final DoubleAttributeKey<SpecificVolume> SPEZVOLUMEN =
      KEYS.newDoubleAttr("spezvolumen", CUBIC_CM_PER_GRAM);
  public static final DoubleAttributeKey<SpecificVolumePerTemperature> STEIGUNGSPEZVOLUMEN =
      KEYS.newDoubleAttr("steigungspezvolumen", CUBIC_CM_PER_GRAM_PER_CELSIUS);
  /**
   * This is the first of thirteen B keys: B1S to B4S, B1M to B4M, and B5 to B9. The table gives
   * every one PAM_3_1, PLASTIC only, and anyReal.
   */
  public static final DoubleAttributeKey<SpecificVolume> B1S =
      KEYS.newDoubleAttr("b1s", CUBIC_MM_PER_GRAM);
  public static final DoubleAttributeKey<SpecificVolumePerTemperature> B2S =
      KEYS.newDoubleAttr("b2s", CUBIC_MM_PER_GRAM_PER_KELVIN);
  public static final DoubleAttributeKey<Pressure> B3S = KEYS.newDoubleAttr("b3s", BAR);
  public static final DoubleAttributeKey<TemperatureKoefficient> B4S =
      KEYS.newDoubleAttr("b4s", ONE_PER_KELVIN);
  public static final DoubleAttributeKey<SpecificVolume> B1M =
      KEYS.newDoubleAttr("b1m", CUBIC_MM_PER_GRAM);
  public static final DoubleAttributeKey<SpecificVolumePerTemperature> B2M =
      KEYS.newDoubleAttr("b2m", CUBIC_MM_PER_GRAM_PER_KELVIN);
  public static final DoubleAttributeKey<Pressure> B3M = KEYS.newDoubleAttr("b3m", BAR);
  public static final DoubleAttributeKey<TemperatureKoefficient> B4M =
      KEYS.newDoubleAttr("b4m", ONE_PER_KELVIN);
  /**
   * B5 is in CELSIUS while CROSS_D2 is in KELVIN. 150 °C corresponds to 423.15 K.
   */
  public static final DoubleAttributeKey<Temperature> B5 = KEYS.newDoubleAttr("b5", CELSIUS);
  /**
   * Kelvin per bar. CROSS_D3 uses kelvin per pascal, and 1 K/bar equals 1e-5 K/Pa.
   */
  public static final DoubleAttributeKey<TemperatureByPressure> B6 =
      KEYS.newDoubleAttr("b6", KELVIN_PER_BAR);
  public static final DoubleAttributeKey<SpecificVolume> B7 =
      KEYS.newDoubleAttr("b7", CUBIC_MM_PER_GRAM);
  public static final DoubleAttributeKey<TemperatureKoefficient> B8 =
      KEYS.newDoubleAttr("b8", ONE_PER_KELVIN);
  public static final DoubleAttributeKey<AreaByForce> B9 = KEYS.newDoubleAttr("b9", ONE_PER_BAR);
  public static final StringAttributeKey DENSITY_MEASURE_PARAMS =
      KEYS.newStringAttr("density_measure_params");
  public static final DoubleAttributeKey<Temperature> INTERVAL_DENSITY_MIN =
      KEYS.newDoubleAttr("interval_density_min", CELSIUS);
  public static final DoubleAttributeKey<Temperature> INTERVAL_DENSITY_MAX =
      KEYS.newDoubleAttr("interval_density_max", CELSIUS);
  /**
   * The allowed values and defaults of VISKOSITAETSANSATZ, TEMPERATURANSATZ and CARREAUART are
   * fixed only in their table entries.
   */
  public static final ChoiceAttributeKey<Viskositaetsansatz> VISKOSITAETSANSATZ =
      KEYS.newChoiceAttr("viskositaetsansatz", Viskositaetsansatz.getAdapter());
  public static final ChoiceAttributeKey<Temperaturansatz> TEMPERATURANSATZ =
      KEYS.newChoiceAttr("temperaturansatz", Temperaturansatz.getAdapter());
  public static final ChoiceAttributeKey<Carreauart> CARREAUART =
      KEYS.newChoiceAttr("carreauart", Carreauart.getAdapter());
  public static final DoubleAttributeKey<Temperature> BEZUGSTEMP =
      KEYS.newDoubleAttr("bezugstemp", CELSIUS);
  public static final DoubleAttributeKey<DynamicViscosity> NULLVISKOSITAET =
      KEYS.newDoubleAttr("nullviskositaet", PASCAL_SECOND);
  public static final DoubleAttributeKey<Time> REZUEBERGSCHERGESCHWINDIGKEIT =
      KEYS.newDoubleAttr("rezuebergschergeschwindigkeit", SECOND);
  public static final DoubleAttributeKey<Dimensionless> STEIGUNG =
      KEYS.newDoubleAttr("steigung", ONE);
  public static final DoubleAttributeKey<DynamicViscosity> ETA_INFINITY =
      KEYS.newDoubleAttr("eta_infinity", PASCAL_SECOND);
  public static final DoubleAttributeKey<Dimensionless> EXPONENT =
      KEYS.newDoubleAttr("exponent", ONE);
  public static final DoubleAttributeKey<Dimensionless> K =
      KEYS.newDoubleAttr("K", PA_SECOND_POWER_N);
  public static final DoubleAttributeKey<Dimensionless> N = KEYS.newDoubleAttr("n", ONE);
  public static final DoubleAttributeKey<Dimensionless> A0 = KEYS.newDoubleAttr("a0", ONE);
  public static final DoubleAttributeKey<Dimensionless> A1 = KEYS.newDoubleAttr("a1", ONE);
  public static final DoubleAttributeKey<Dimensionless> A2 = KEYS.newDoubleAttr("a2", ONE);
  public static final DoubleAttributeKey<Dimensionless> A11 = KEYS.newDoubleAttr("a11", ONE);
  public static final DoubleAttributeKey<Dimensionless> A12 = KEYS.newDoubleAttr("a12", ONE);
  public static final DoubleAttributeKey<Dimensionless> A22 = KEYS.newDoubleAttr("a22", ONE);
  /**
   * Like KRISTALLITSCHMELZTEMPERATUR, this key is limited in the table to values above
   * Const.ABSOLUTE_ZERO.
   */
  public static final DoubleAttributeKey<Temperature> STANDARDTEMPERATUR =
      KEYS.newDoubleAttr("standardtemperatur", CELSIUS);
  public static final DoubleAttributeKey<AreaByForce> BETA =
      KEYS.newDoubleAttr("beta", ONE_PER_MEGA_PASCAL);
  public static final DoubleAttributeKey<Dimensionless> WLFKONSTANTE1 =
      KEYS.newDoubleAttr("wlfkonstante1", ONE);
  public static final DoubleAttributeKey<Temperature> WLFKONSTANTE2 =
      KEYS.newDoubleAttr("wlfkonstante2", CELSIUS);
  public static final DoubleAttributeKey<MolarEnergy> AKTIVIERUNGSENERGIE =
      KEYS.newDoubleAttr("aktivierungsenergie", JOULE_PER_MOLE);
  /**
   * N/mm² equals MPa. A critical wall shear of 0.2 N/mm² is 200000 Pa, the unit CROSS_TAU_STAR
   * uses.
   */
  public static final DoubleAttributeKey<Pressure> KRIT_WANDSCHUB1 =
      KEYS.newDoubleAttr("krit_wandschub1", NEWTON_PER_SQUARE_MILLIMETRE);
  public static final DoubleAttributeKey<Pressure> KRIT_WANDSCHUB2 =
      KEYS.newDoubleAttr("krit_wandschub2", NEWTON_PER_SQUARE_MILLIMETRE);
  public static final DoubleAttributeKey<Temperature> TEMPERATUR1 =
      KEYS.newDoubleAttr("temperatur1", CELSIUS);
  public static final DoubleAttributeKey<Temperature> TEMPERATUR2 =
      KEYS.newDoubleAttr("temperatur2", CELSIUS);
  public static final DoubleAttributeKey<Dimensionless> GRUNBERGKONSTANTE =
      KEYS.newDoubleAttr("grunbergkonstante", ONE);
  public static final ChoiceAttributeKey<Mischungsregel> MISCHUNGSREGEL =
      KEYS.newChoiceAttr("mischungsregel", Mischungsregel.getAdapter());
  /**
   * The seven CROSS_* keys are all listed from PAM_3_1 through addKindDbOnly for PLASTIC and both
   * blend kinds, with no range.
   */
  public static final DoubleAttributeKey<Dimensionless> CROSS_N =
      KEYS.newDoubleAttr("cross_n", ONE);
  public static final DoubleAttributeKey<Pressure> CROSS_TAU_STAR =
      KEYS.newDoubleAttr("cross_tau_star", PA);
  public static final DoubleAttributeKey<DynamicViscosity> CROSS_D1 =
      KEYS.newDoubleAttr("cross_d1", PASCAL_SECOND);
  public static final DoubleAttributeKey<Temperature> CROSS_D2 =
      KEYS.newDoubleAttr("cross_d2", KELVIN);
  public static final DoubleAttributeKey<TemperatureByPressure> CROSS_D3 =
      KEYS.newDoubleAttr("cross_d3", KELVIN_PER_PASCAL);
  public static final DoubleAttributeKey<Dimensionless> CROSS_A1 =
      KEYS.newDoubleAttr("cross_a1", ONE);
  public static final DoubleAttributeKey<Dimensionless> CROSS_A2_TILDE =
      KEYS.newDoubleAttr("cross_a2_tilde", ONE);
  public static final StringAttributeKey RHEO_MEASURE_PARAMS =
      KEYS.newStringAttr("rheo_measure_params");
  public static final DoubleAttributeKey<Temperature> INTERVAL_RHEO_MIN =
      KEYS.newDoubleAttr("interval_rheo_min", CELSIUS);
  public static final DoubleAttributeKey<Temperature> INTERVAL_RHEO_MAX =
      KEYS.newDoubleAttr("interval_rheo_max", CELSIUS);

  // End Kunststoff-spezifische Attribute

  // Begin Füllstoff-spezifische Attribute

  public static final StringAttributeKey GRANULATFORM = KEYS.newStringAttr("granulatform");
  /**
   * Declared in N/mm², while ZUGFESTIGKEIT uses N/m². 1 N/mm² equals 1e6 N/m².
   */
  public static final DoubleAttributeKey<Pressure> SCHERSPANNUNG =
      KEYS.newDoubleAttr("scherspannung", NEWTON_PER_SQUARE_MILLIMETRE);
  public static final DoubleAttributeKey<Length> GRANULATDURCHMESSER =
      KEYS.newDoubleAttr("granulatdurchmesser", MILLIMETRE);
  public static final DoubleAttributeKey<Length> MAXGRANULATDURCHMESSER =
      KEYS.newDoubleAttr("maxgranulatdurchmesser", MILLIMETRE);
  public static final DoubleAttributeKey<Length> MINGRANULATDURCHMESSER =
      KEYS.newDoubleAttr("mingranulatdurchmesser", MILLIMETRE);
  public static final DoubleAttributeKey<Pressure> ZUGFESTIGKEIT =
      KEYS.newDoubleAttr("zugfestigkeit", NEWTON_PER_SQUARE_METRE);
  /**
   * Micrometre, while the granulate diameters above are in millimetre. A 2 mm granulate is 2000
   * µm.
   */
  public static final DoubleAttributeKey<Length> PRIMPARTIKELDURCHMESSER =
      KEYS.newDoubleAttr("primpartikeldurchmesser", MICROMETRE);
  public static final DoubleAttributeKey<Dimensionless> POROESITAET =
      KEYS.newDoubleAttr("poroesitaet", ONE);

  // End Füllstoff-spezifische Attribute

  // Begin Reibungskoeffizienten

  public static final DoubleAttributeKey<Dimensionless> SCHNECKENREIBUNGSKOEFFIZIENT =
      KEYS.newDoubleAttr("schneckenreibungskoeffizient", ONE);
  /**
   * The four friction coefficients are dimensionless and bounded between 0 and 1 in the table,
   * each with its own boundary flags. The reference pressure after them is in BAR.
   */
  public static final DoubleAttributeKey<Dimensionless> INNERERREIBUNGSKOEFFIZIENT =
      KEYS.newDoubleAttr("innererreibungskoeffizient", ONE);
  public static final DoubleAttributeKey<Dimensionless> ZYLINDERREIBUNGSKOEFFIZIENT =
      KEYS.newDoubleAttr("zylinderreibungskoeffizient", ONE);
  public static final DoubleAttributeKey<Dimensionless> TEMABHREIBUNGSKOEFFIZIENT =
      KEYS.newDoubleAttr("temabhreibungskoeffizient", ONE);
  public static final DoubleAttributeKey<Pressure> TRIBOLOGY_REFERENCE_PRESSURE =
      KEYS.newDoubleAttr("tribology_reference_pressure", BAR);

  // End Reibungskoeffizienten

  // Begin Polymer-Attribute

  public static final DoubleAttributeKey<MolarMass> ZAHLENMITTELMOLEKUELMASSE =
      KEYS.newDoubleAttr("zahlenMittelMolekuelmasse", GRAM_PER_MOLE);
  /**
   * Each of the seven polymer keys here is listed from PAM_3_0 for all four kinds, with anyReal as
   * its range.
   */
  public static final DoubleAttributeKey<MolarMass> GEWICHTSMITTELMOLEKUELMASSE =
      KEYS.newDoubleAttr("gewichtsmittelMolekuelmasse", GRAM_PER_MOLE);
  public static final DoubleAttributeKey<Dimensionless> POLYDISPERISITAET =
      KEYS.newDoubleAttr("polydisperisitaet", ONE);
  /**
   * dl/g for viscosity numbers and g/l for concentrations. 1 dl/g equals 100 cm³/g, and 5 g/l
   * equals 0.5 g/dl.
   */
  public static final DoubleAttributeKey<SpecificVolume> INTRINSISCHEVISKOSITAET =
      KEYS.newDoubleAttr("intrinsischeViskositaet", DECILITRE_PER_GRAM);
  public static final DoubleAttributeKey<MassDensity> KONZENTRATION =
      KEYS.newDoubleAttr("konzentration", GRAM_PER_LITRE);
  public static final DoubleAttributeKey<SpecificVolume> VISKOSITAETSZAHL =
      KEYS.newDoubleAttr("viskositaetszahl", DECILITRE_PER_GRAM);
  public static final DoubleAttributeKey<MassDensity> KONZENTRATIONVISKOSITAET =
      KEYS.newDoubleAttr("konzentrationViskositaet", GRAM_PER_LITRE);

  // End Polymer-Attribute

  // Begin Degradation-Attribute

  public static final DoubleAttributeKey<Temperature> TMPEMPFINDLICHKEIT =
      KEYS.newDoubleAttr("tmpEmpfindlichkeit", CELSIUS);
  /**
   * TMPEMPFINDLICHKEIT, SCHERGESCHWINDIGKEITEMPF and VERWEILZEITEMPF are added for all four kinds
   * at PAM_3_0, and the same four kinds are removed again at PAM_3_1.
   */
  public static final DoubleAttributeKey<Frequency> SCHERGESCHWINDIGKEITEMPF =
      KEYS.newDoubleAttr("schergeschwindigkeitempf", ONE_PER_SECOND);
  public static final DoubleAttributeKey<Time> VERWEILZEITEMPF =
      KEYS.newDoubleAttr("verweilzeitempf", SECOND);
  /**
   * The five DEGRADATION_* keys appear only from PAM_3_1 and only for PLASTIC. Four are positive;
   * the relative final viscosity lies between 0 and 1.
   */
  public static final DoubleAttributeKey<Temperature> DEGRADATION_TEMP_SENS =
      KEYS.newDoubleAttr("degradation_temp_sens", CELSIUS);
  public static final DoubleAttributeKey<Dimensionless> DEGRADATION_TEMP_SENS_EXP =
      KEYS.newDoubleAttr("degradation_temp_sens_exp", ONE);
  public static final DoubleAttributeKey<Frequency> DEGRADATION_SHEAR_RATE_SENS =
      KEYS.newDoubleAttr("degradation_shear_rate_sens", ONE_PER_SECOND);
  public static final DoubleAttributeKey<Dimensionless> DEGRADATION_SHEAR_SENS_EXP =
      KEYS.newDoubleAttr("degradation_shear_sens_exp", ONE);
  public static final DoubleAttributeKey<Dimensionless> DEGRADATION_REL_FINAL_VISC =
      KEYS.newDoubleAttr("degradation_rel_final_visc", ONE);

  // End Degradation-Attribute

  // Begin Fiber-Attribute

  public static final StringAttributeKey FASERTYP = KEYS.newStringAttr("fasertyp");
  /**
   * Fiber lengths and diameters are in MICROMETRE, shares and elongation in PERCENT, and the
   * modulus in MEGA_PASCAL, so 70000 MPa equals 70 GPa.
   */
  public static final DoubleAttributeKey<Length> FASERLAENGE =
      KEYS.newDoubleAttr("faserlaenge", MICROMETRE);
  public static final DoubleAttributeKey<Length> FASERDURCHMESSER =
      KEYS.newDoubleAttr("faserdurchmesser", MICROMETRE);
  public static final DoubleAttributeKey<Dimensionless> FASERGEWICHTSANTEIL =
      KEYS.newDoubleAttr("fasergewichtsanteil", PERCENT);
  public static final DoubleAttributeKey<MassDensity> FASERDICHTE =
      KEYS.newDoubleAttr("faserdichte", GRAM_PER_CUBIC_CM);
  public static final DoubleAttributeKey<Pressure> FASEREMODUL =
      KEYS.newDoubleAttr("faseremodul", MEGA_PASCAL);
  public static final DoubleAttributeKey<Dimensionless> FASERBRUCHDEHNUNG =
      KEYS.newDoubleAttr("faserbruchdehnung", PERCENT);

  // Part 1: How to retrieve fiber lengths
  public static final ChoiceAttributeKey<FiberLengthDistributionType> FIBERDIST_TYPE =
      KEYS.newChoiceAttr("fiberdist_type", FiberLengthDistributionType.getAdapter());
  // Normal distribution
  public static final DoubleAttributeKey<Length> FIBERDIST_EXPECTATION =
      KEYS.newDoubleAttr("fiberdist_expectation", MICROMETRE);
  /**
   * The variance of a length is in squared length units. An expectation of 300 µm with a spread of
   * 50 µm gives a variance of 50 × 50 = 2500 µm².
   */
  public static final DoubleAttributeKey<Area> FIBERDIST_VARIANCE =
      KEYS.newDoubleAttr("fiberdist_variance", SQUARE_MICROMETRE);
  public static final DoubleAttributeKey<Length> FIBERDIST_MAX_LENGTH =
      KEYS.newDoubleAttr("fiberdist_max_length", MICROMETRE);
  // Fixed length
  public static final DoubleAttributeKey<Length> FIBERDIST_FIXED_LENGTH =
      KEYS.newDoubleAttr("fiberdist_fixed_length", MICROMETRE);
  /**
   * Same unit as FASERDICHTE. The table lists it from PAM_3_1 for PLASTIC only and requires a
   * positive value.
   */
  public static final DoubleAttributeKey<MassDensity> FIBERDIST_SOLID_DENSITY =
      KEYS.newDoubleAttr("fiberdist_solid_density", GRAM_PER_CUBIC_CM);

  // End Fiber-Attribute

  // CO2-Bilanzierungsattribut
  public static final DoubleAttributeKey<Dimensionless> CO2_BILANZIERUNG =
      KEYS.newDoubleAttr("co2_bilanzierung", ONE);

  /**
   * Must stay below the last key declaration, so that build() sees every key. It must also stay
   * above TABLE, because generateTable reads it and would otherwise find null.
   */
  private static final KeySet ALL_KEYS = KEYS.build();
  /**
   * Kunststoff-Attribut-Tabelle
   */
  public static final MaterialAttributeTable TABLE = generateTable();

  /**
   * Describes each key in ALL_KEYS through a builder chain that ends in done(), then builds the
   * table once. Runs only once, from TABLE's static initializer.
   */
  private static MaterialAttributeTable generateTable() {
    // This code runs during static initialization. A rethrown RuntimeException reaches the first
    // user of Attrs as ExceptionInInitializerError, and later uses then fail with
    // NoClassDefFoundError.
    try {
      // The table builder is bound to the frozen key set. describeAttribute is then called for the
      // key constants declared above.
      final MaterialAttributeTableBuilder builder = MaterialAttributeTable.newBuilder(ALL_KEYS);

      // Each of the eight general attributes applies to all four kinds. String attributes also get
      // a length through expandLength, such as 70 here and 1500 for COMMENT.
      builder.describeAttribute(NAME).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(70).done();
      builder.describeAttribute(TYPE_NAME).since(PAM_3_1)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(70).done();
      builder.describeAttribute(PRODUCER).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(100).done();
      builder.describeAttribute(EDITOR).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(100).done();
      builder.describeAttribute(DATE_CREATED).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(DATE_CHANGED).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(COMMENT).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(1500).done();
      builder.describeAttribute(CHARGE_NUMBER).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).expandLength(32).done();

      // The chain puts PLASTIC and FILLER under PAM_3_0 with anyReal and default 0.0. It then
      // calls since(PAM_3_1) before adding the blend kinds, so those kinds come with the later
      // version. The next five keys repeat this chain.
      builder.describeAttribute(MFR).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(MFR_TEST_WEIGHT).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(MFR_TEST_TEMPERATURE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(MVR).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(MVR_TEST_WEIGHT).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(MVR_TEST_TEMPERATURE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(DoubleAttributeRange.anyReal()).setDefault(0.0).since(PAM_3_1)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      // Both shares are limited to blend kinds, inclusive 0 to 100, default 50.0.
      builder.describeAttribute(WEIGHT_PROP_A).since(PAM_3_0)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(rangeInclusive(0.0, 100.0)).setDefault(50.0).done();
      builder.describeAttribute(WEIGHT_PROP_B).since(PAM_3_0)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(rangeInclusive(0.0, 100.0)).setDefault(50.0).done();
      // PLASTIC only, with two choices and AMORPH as the default.
      builder.describeAttribute(MOLEKUELSTRUKTUR).since(PAM_3_0).addKind(PLASTIC)
          .addChoice(Molekuelstruktur.AMORPH).addChoice(Molekuelstruktur.TEILKRISTALLIN)
          .setDefault(Molekuelstruktur.AMORPH).done();
      builder.describeAttribute(KRISTALLITSCHMELZTEMPERATUR).since(PAM_3_0).addKind(PLASTIC)
          .setRange(greaterThan(Const.ABSOLUTE_ZERO)).done();
      // Conductivities and heat capacity must be positive for PLASTIC and FILLER. Their slopes use
      // anyReal and apply to PLASTIC only, so a slope may be zero or negative.
      builder.describeAttribute(WAERMELEITFAEHIGKEITFESTSTOFF).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(positive()).done();
      builder.describeAttribute(WAERMELEITFAEHIGKEIT).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(positive()).done();
      builder.describeAttribute(STEIGUNGWAERMELEITFAEHIGKEIT).since(PAM_3_0).addKind(PLASTIC)
          .setRange(anyReal()).done();
      builder.describeAttribute(SPEZWAERMEKAPAZITAET).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(positive()).done();
      builder.describeAttribute(STEIGUNGSPEZWAERMEKAPAZITAET).since(PAM_3_0).addKind(PLASTIC)
          .setRange(anyReal()).done();
      builder.describeAttribute(AUFSCHMELZENTHALPIE).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(FESTSTOFFENTHALPIE).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      // The only enthalpy added at PAM_3_1. The other two date from PAM_3_0.
      builder.describeAttribute(FESTSTOFFENTHALPIE_TG50).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(THERM_COND_MEASURE_PARAMS).since(PAM_3_1)
          .addKind(PLASTIC, FILLER).expandLength(8191).done();
      builder.describeAttribute(HEAT_CAP_MEASURE_PARAMS).since(PAM_3_1)
          .addKind(PLASTIC, FILLER).expandLength(8191).done();
      // The interval keys pass through without setRange. Only their version and kind are recorded.
      builder.describeAttribute(INTERVAL_THERM_COND_MIN).since(PAM_3_1)
          .addKind(PLASTIC).done();

      builder.describeAttribute(INTERVAL_THERM_COND_MAX).since(PAM_3_1)
          .addKind(PLASTIC).done();
      builder.describeAttribute(INTERVAL_HEAT_CAP_MIN).since(PAM_3_1)
          .addKind(PLASTIC).done();
      builder.describeAttribute(INTERVAL_HEAT_CAP_MAX).since(PAM_3_1)
          .addKind(PLASTIC).done();
      builder.describeAttribute(FESTSTOFFDICHTE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(positive()).done();
      builder.describeAttribute(SCHUETTDICHTE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(positive()).done();
      // DICHTE and VOLUMEN are offered from PAM_3_0, with DICHTE as the default. TAIT and
      // TAIT_MELT join only after the chain switches to PAM_3_1.
      builder.describeAttribute(BERECHNUNGSART_DICHTE).since(PAM_3_0)
          .addKind(Kind.PLASTIC)
          .addChoice(BerechnungsartDichte.DICHTE).addChoice(BerechnungsartDichte.VOLUMEN)
          .setDefault(BerechnungsartDichte.DICHTE)
          .since(PAM_3_1)
          .addChoice(BerechnungsartDichte.TAIT).addChoice(BerechnungsartDichte.TAIT_MELT)
          .done();
      builder.describeAttribute(BEZUGSDRUCK).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(DICHTE).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      // The slopes use nonNegative() where the neighbouring absolute densities and volumes use
      // positive().
      builder.describeAttribute(STEIGUNGDICHTE).since(PAM_3_0).addKind(PLASTIC)
          .setRange(nonNegative()).done();
      // KAPPA, BETA and SCHNECKENREIBUNGSKOEFFIZIENT share bounds 0 to 1 and the flag pair true,
      // false.
      builder.describeAttribute(KAPPA).since(PAM_3_0).addKind(PLASTIC)
          .setRange(range(0.0, 1.0, true, false)).done();
      builder.describeAttribute(SPEZVOLUMEN).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(STEIGUNGSPEZVOLUMEN).since(PAM_3_0)
          .addKind(PLASTIC).setRange(nonNegative()).done();
      // Every B coefficient gets the same chain: PAM_3_1, PLASTIC, anyReal.
      builder.describeAttribute(B1S).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B2S).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B3S).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B4S).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B1M).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B2M).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B3M).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B4M).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B5).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B6).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B7).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B8).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(B9).since(PAM_3_1).addKind(PLASTIC).setRange(anyReal()).done();
      builder.describeAttribute(DENSITY_MEASURE_PARAMS).since(PAM_3_1)
          .addKind(PLASTIC, FILLER).expandLength(8191).done();
      builder.describeAttribute(INTERVAL_DENSITY_MIN).since(PAM_3_1).addKind(PLASTIC).done();
      builder.describeAttribute(INTERVAL_DENSITY_MAX).since(PAM_3_1).addKind(PLASTIC).done();
      // Four choices with default CARREAU, for PLASTIC and both blend kinds. TEMPERATURANSATZ
      // follows the same shape with default TB_TS.
      builder.describeAttribute(VISKOSITAETSANSATZ).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .addChoice(Viskositaetsansatz.CARREAU).addChoice(Viskositaetsansatz.YASUDA)
          .addChoice(Viskositaetsansatz.POTENZ).addChoice(Viskositaetsansatz.POLYNOM)
          .setDefault(Viskositaetsansatz.CARREAU).done();
      builder.describeAttribute(TEMPERATURANSATZ).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .addChoice(Temperaturansatz.TB_TS).addChoice(Temperaturansatz.C1_C2)
          .addChoice(Temperaturansatz.ARRHENIUS).addChoice(Temperaturansatz.ISOTHERM)
          .setDefault(Temperaturansatz.TB_TS).done();
      // Only the two blend kinds get CARREAUART, with default BERECHNEN.
      builder.describeAttribute(CARREAUART).since(PAM_3_0)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER)
          .addChoice(Carreauart.BERECHNEN).addChoice(Carreauart.DEFINIEREN)
          .setDefault(Carreauart.BERECHNEN).done();
      builder.describeAttribute(BEZUGSTEMP).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(NULLVISKOSITAET).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(positive()).done();
      builder.describeAttribute(REZUEBERGSCHERGESCHWINDIGKEIT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(positive()).done();
      // The upper bound is 1.0 with no numeric lower bound. The flag pair false, true matches
      // EXPONENT and N, whose bounds are 0 to 1.
      builder.describeAttribute(STEIGUNG).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(NEGATIVE_INFINITY, 1.0, false, true)).done();
      // upper bound is the zero viscosity
      builder.describeAttribute(ETA_INFINITY).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(new DoubleAttributeRange(empty(), Optional.of(NULLVISKOSITAET), 0, POSITIVE_INFINITY, true, false)).done();
      builder.describeAttribute(EXPONENT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, false, true)).done();
      // K must be positive. The neighbouring N is bounded to 0 to 1 like EXPONENT.
      builder.describeAttribute(K).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(positive()).done();
      builder.describeAttribute(N).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, false, true)).done();
      // The six coefficients A0 to A22 all accept any real value.
      builder.describeAttribute(A0).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(A1).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(A2).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(A11).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(A12).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(A22).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).setRange(anyReal()).done();
      builder.describeAttribute(STANDARDTEMPERATUR).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(greaterThan(Const.ABSOLUTE_ZERO)).done();
      // The only key in this viscosity block listed for PLASTIC alone.
      builder.describeAttribute(BETA).since(PAM_3_0).addKind(PLASTIC)
          .setRange(range(0.0, 1.0, true, false)).done();
      // The two WLF constants are the only numeric defaults in the viscosity block, and their
      // values come from Const.
      builder.describeAttribute(WLFKONSTANTE1).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).setDefault(Const.WLF_KONSTANTE_C1).done();
      builder.describeAttribute(WLFKONSTANTE2).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).setDefault(Const.WLF_KONSTANTE_C2).done();
      // Declared in J/mol and required to be positive.
      builder.describeAttribute(AKTIVIERUNGSENERGIE).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(positive()).done();
      // The wall shear limits and the two temperatures all take anyReal.
      builder.describeAttribute(KRIT_WANDSCHUB1).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(KRIT_WANDSCHUB2).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(TEMPERATUR1).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(TEMPERATUR2).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      // Blend kinds only, inclusive 0 to 10, with no default.
      builder.describeAttribute(GRUNBERGKONSTANTE).since(PAM_3_0)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(rangeInclusive(0.0, 10.0)).done();
      // Choices differ per kind. PLASTIC_PLASTIC gets six rules with default LOGARITHMISCH, and
      // PLASTIC_FILLER gets EINSTEIN and HASHIN with default EINSTEIN.
      builder.describeAttribute(MISCHUNGSREGEL).since(PAM_3_0)
          .addKind(PLASTIC_PLASTIC, PLASTIC_FILLER)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.LOGARITHMISCH)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.MANTFORD)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.GRUNBERG)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.TAYLOR)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.KATAOKA)
          .addChoiceForKind(PLASTIC_PLASTIC, Mischungsregel.TAKAYANAGI)
          .setDefaultForKind(PLASTIC_PLASTIC, Mischungsregel.LOGARITHMISCH)
          .addChoiceForKind(PLASTIC_FILLER, Mischungsregel.EINSTEIN)
          .addChoiceForKind(PLASTIC_FILLER, Mischungsregel.HASHIN)
          .setDefaultForKind(PLASTIC_FILLER, Mischungsregel.EINSTEIN)
          .done();
      // The CROSS_* entries use addKindDbOnly rather than addKind and set no range.
      builder.describeAttribute(CROSS_N).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_TAU_STAR).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_D1).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_D2).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_D3).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_A1).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(CROSS_A2_TILDE).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER).done();

      // Listed through addKind for PLASTIC and both blend kinds, but through addKindDbOnly for
      // FILLER.
      builder.describeAttribute(RHEO_MEASURE_PARAMS).since(PAM_3_1)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .addKindDbOnly(FILLER)
          .expandLength(8191).done();
      builder.describeAttribute(INTERVAL_RHEO_MIN).since(PAM_3_1)
          .addKind(PLASTIC).done();
      builder.describeAttribute(INTERVAL_RHEO_MAX).since(PAM_3_1)
          .addKind(PLASTIC).done();
      // Length 127. It dates from PAM_3_1, while the other keys of the filler block date from
      // PAM_3_0.
      builder.describeAttribute(GRANULATFORM).since(PAM_3_1).addKind(PLASTIC, FILLER)
          .expandLength(127).done();
      // Though declared in the filler block, SCHERSPANNUNG and GRANULATDURCHMESSER are listed for
      // PLASTIC only.
      builder.describeAttribute(SCHERSPANNUNG).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(GRANULATDURCHMESSER).since(PAM_3_0).addKind(PLASTIC)
          .setRange(positive()).done();
      // By the same layout as ETA_INFINITY, whose second slot holds the upper-bound attribute, the
      // first slot makes GRANULATDURCHMESSER the lower bound here. With a 3 mm diameter, the
      // maximum may not go below 3 mm.
      builder.describeAttribute(MAXGRANULATDURCHMESSER).since(PAM_3_0).addKind(PLASTIC)
          .setRange(new DoubleAttributeRange(
              Optional.of(GRANULATDURCHMESSER), Optional.empty(),
              NEGATIVE_INFINITY, POSITIVE_INFINITY, true, false
          )).done();
      // GRANULATDURCHMESSER bounds this key from above, and the numeric lower limit is 0. With a 3
      // mm diameter, the minimum must lie between 0 and 3 mm.
      builder.describeAttribute(MINGRANULATDURCHMESSER).since(PAM_3_0).addKind(PLASTIC)
          .setRange(new DoubleAttributeRange(
              Optional.empty(), Optional.of(GRANULATDURCHMESSER),
              0, POSITIVE_INFINITY, false, true
          )).done();
      // ZUGFESTIGKEIT, PRIMPARTIKELDURCHMESSER and POROESITAET apply to FILLER alone, each with
      // anyReal.
      builder.describeAttribute(ZUGFESTIGKEIT).since(PAM_3_0).addKind(FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(PRIMPARTIKELDURCHMESSER).since(PAM_3_0).addKind(FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(POROESITAET).since(PAM_3_0).addKind(FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(SCHNECKENREIBUNGSKOEFFIZIENT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, true, false)).done();
      // Same 0 to 1 bounds as SCHNECKENREIBUNGSKOEFFIZIENT, but both flags are false, so the
      // endpoints are treated differently.
      builder.describeAttribute(INNERERREIBUNGSKOEFFIZIENT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, false, false)).done();
      builder.describeAttribute(ZYLINDERREIBUNGSKOEFFIZIENT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, false, false)).done();
      builder.describeAttribute(TEMABHREIBUNGSKOEFFIZIENT).since(PAM_3_0)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(range(0.0, 1.0, false, false)).done();
      // Added at PAM_3_1, later than the four coefficients, and required to be positive.
      builder.describeAttribute(TRIBOLOGY_REFERENCE_PRESSURE).since(PAM_3_1)
          .addKind(PLASTIC, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(positive()).done();
      builder.describeAttribute(ZAHLENMITTELMOLEKUELMASSE).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(GEWICHTSMITTELMOLEKUELMASSE).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(POLYDISPERISITAET).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(INTRINSISCHEVISKOSITAET).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(KONZENTRATION).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(VISKOSITAETSZAHL).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(KONZENTRATIONVISKOSITAET).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal()).done();
      // Kinds are added at PAM_3_0, and removeKind for the same four kinds follows the switch to
      // PAM_3_1.
      builder.describeAttribute(TMPEMPFINDLICHKEIT).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal())
          .since(PAM_3_1).removeKind(PLASTIC ,FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(SCHERGESCHWINDIGKEITEMPF).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal())
          .since(PAM_3_1).removeKind(PLASTIC ,FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).done();
      builder.describeAttribute(VERWEILZEITEMPF).since(PAM_3_0)
          .addKind(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(anyReal())
          .since(PAM_3_1).removeKind(PLASTIC ,FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER).done();

      // The degradation sensitivities and exponents must be positive, for PLASTIC only.
      builder.describeAttribute(DEGRADATION_TEMP_SENS).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(DEGRADATION_TEMP_SENS_EXP).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(DEGRADATION_SHEAR_RATE_SENS).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(DEGRADATION_SHEAR_SENS_EXP).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      // Bounds 0 to 1 with both flags false, the same as INNERERREIBUNGSKOEFFIZIENT.
      builder.describeAttribute(DEGRADATION_REL_FINAL_VISC).since(PAM_3_1)
          .addKind(PLASTIC).setRange(DoubleAttributeRange.range(0,1,false,false)).done();

      // Length 32, the same as CHARGE_NUMBER.
      builder.describeAttribute(FASERTYP).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .expandLength(32).done();
      // The six fiber doubles apply to PLASTIC and FILLER with anyReal.
      builder.describeAttribute(FASERLAENGE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(FASERDURCHMESSER).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(FASERGEWICHTSANTEIL).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(FASERDICHTE).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(FASEREMODUL).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();
      builder.describeAttribute(FASERBRUCHDEHNUNG).since(PAM_3_0).addKind(PLASTIC, FILLER)
          .setRange(anyReal()).done();

      // Here the default is set before the three choices are added; other choice entries add their
      // choices first.
      builder.describeAttribute(FIBERDIST_TYPE).since(PAM_3_1).addKind(PLASTIC)
          .setDefault(FiberLengthDistributionType.NORMAL_DISTRIBUTION)
          .addChoice(FiberLengthDistributionType.FIXED_LENGTH)
          .addChoice(FiberLengthDistributionType.NORMAL_DISTRIBUTION)
          .addChoice(FiberLengthDistributionType.VALUE_LIST)
          .done();
      // The expectation takes any real value. Variance, maximum length, fixed length and solid
      // density must be positive.
      builder.describeAttribute(FIBERDIST_EXPECTATION).since(PAM_3_1).addKind(PLASTIC)
          .setRange(anyReal()).done();
      builder.describeAttribute(FIBERDIST_VARIANCE).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(FIBERDIST_MAX_LENGTH).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(FIBERDIST_FIXED_LENGTH).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();
      builder.describeAttribute(FIBERDIST_SOLID_DENSITY).since(PAM_3_1).addKind(PLASTIC)
          .setRange(positive()).done();

      // Given to all four kinds, but only through addKindDbOnly.
      builder.describeAttribute(CO2_BILANZIERUNG).since(PAM_3_1)
          .addKindDbOnly(PLASTIC, FILLER, PLASTIC_PLASTIC, PLASTIC_FILLER)
          .setRange(DoubleAttributeRange.anyReal()).done();

      // Runs once, after all entries are described, and its result becomes TABLE.
      return builder.build();
    } catch (RuntimeException exc) {
      // Logged at SEVERE, and the same exception object is rethrown so that callers still see its
      // original type and stack.
      LOGGER.log(Level.SEVERE, "Failed to initialize MaterialAttributeTable!", exc);
      throw exc;
    }
  }

  /**
   * Looks the name up only in the dynamic attribute map. Under the Map.get contract, an unknown
   * name gives null rather than an exception.
   */
  public static MaterialAttributeKey dynamicWithName(final String name) {
    return ALL_KEYS.dynamicAttributes().get(name);
  }

  public static List<MaterialAttributeKey> dynamicAttributes() {
    // Copies into a new ArrayList on each call, in the map's encounter order, so changing the list
    // leaves ALL_KEYS untouched.
    return new ArrayList<>(ALL_KEYS.dynamicAttributes().sequencedValues());
  }

  public static List<MaterialAttributeKey> attributes() {
    // Same copy rule as dynamicAttributes, but over the full attribute map.
    return new ArrayList<>(ALL_KEYS.attributes().sequencedValues());
  }

  /**
   * Private, so the class holds only static members and is never instantiated.
   */
  private Attrs() {}
}
