/*
 * Collects the unit constants the model uses, together with quantity marker interfaces that
 * javax.measure does not define, in an enum with no constants so it is never instantiated. Each
 * unit is built from Indriya's SI Units by metric prefixes, pow, multiply and divide, then given
 * its quantity type by asType. Static fields are initialised in textual order. A constant that
 * uses another, such as SQUARE_MICROMETRE using MICROMETRE or ONE_PER_BAR using BAR, must
 * therefore stay below it.
 */
package de.velribex.pam.model;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Area;
import javax.measure.quantity.Dimensionless;
import javax.measure.quantity.Frequency;
import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;
import javax.measure.quantity.Power;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.quantity.Time;
import javax.measure.quantity.Volume;

import tech.units.indriya.AbstractUnit;
import tech.units.indriya.unit.BaseUnit;
import tech.units.indriya.unit.Units;

/**
 * Units used in the model, together with the quantity types that the
 * standard quantities do not cover.
 */
public enum PamUnits {

	;
	/**
	 * Dimensionless unit used as the numerator of the reciprocal units 1/Pa, 1/K, 1/MPa and 1/bar.
	 */
	public static final Unit<Dimensionless> ONE = AbstractUnit.ONE;

	/**
	 * Quantity type for reciprocal pressure: 1/Pa equals m²/N, an area divided by a force.
	 */
	public interface AreaByForce extends Quantity<AreaByForce> {
	}

	/**
	 * Quantity type for per-kelvin coefficients, with unit 1/K.
	 */
	public interface TemperatureKoefficient extends Quantity<TemperatureKoefficient> {
	}

	public static final Unit<Length> METRE = Units.METRE;
	public static final Unit<Length> MICROMETRE = MetricPrefix.MICRO( Units.METRE );
	public static final Unit<Length> CENTIMETRE = MetricPrefix.CENTI( Units.METRE );
	public static final Unit<Length> MILLIMETRE = MetricPrefix.MILLI( Units.METRE );
	/**
	 * 1 mm² is 1e-6 m².
	 */
	@SuppressWarnings("rawtypes")
	public static final Unit<Area> SQUARE_MILLIMETRE = MetricPrefix.MILLI( Units.METRE ).pow( 2 ).asType( (Class) Area.class );
	public static final Unit<Volume> CUBIC_METRE = Units.CUBIC_METRE;

	/**
	 * 1 cm² is 1e-4 m².
	 */
	public static final Unit<Area> SQUARE_CENTIMETRE = MetricPrefix.CENTI( Units.METRE ).pow( 2 ).asType( Area.class );
	public static final Unit<Area> SQUARE_METRE = Units.SQUARE_METRE;
	/**
	 * Uses MICROMETRE, so it must stay below that field. 1 µm² is 1e-12 m².
	 */
	public static final Unit<Area> SQUARE_MICROMETRE = MICROMETRE.pow( 2 ).asType( Area.class );
	/**
	 * 1 cm³ is 1e-6 m³, the same as one millilitre.
	 */
	public static final Unit<Volume> CUBIC_CENTIMETRE = MetricPrefix.CENTI( Units.METRE ).pow( 3 ).asType( Volume.class );

	public static final Unit<Time> SECOND = Units.SECOND;

	public static final Unit<Volume> LITRE = Units.LITRE;
	/**
	 * One tenth of a litre, 100 cm³.
	 */
	public static final Unit<Volume> DECILITRE = MetricPrefix.DECI( Units.LITRE );

	public static final Unit<Dimensionless> PERCENT = Units.PERCENT;

	public static final Unit<Temperature> KELVIN = Units.KELVIN;
	public static final Unit<Power> WATT = Units.WATT;

	public static final Unit<Mass> KILOGRAM = Units.KILOGRAM;

	public static final Unit<Pressure> PA = Units.PASCAL;
	/**
	 * 1 MPa is 1e6 Pa.
	 */
	public static final Unit<Pressure> MEGA_PASCAL = MetricPrefix.MEGA( Units.PASCAL );

	public static final Unit<AreaByForce> ONE_PER_PASCAL = ONE.divide( Units.PASCAL ).asType( AreaByForce.class );
	public static final Unit<TemperatureKoefficient> ONE_PER_KELVIN = ONE.divide( Units.KELVIN ).asType( TemperatureKoefficient.class );
	/**
	 * A value of 2 per MPa equals 2e-6 per Pa, since 1/MPa is 1e-6/Pa.
	 */
	public static final Unit<AreaByForce> ONE_PER_MEGA_PASCAL = ONE.divide( MEGA_PASCAL ).asType( AreaByForce.class );
	@SuppressWarnings("rawtypes")
	public static final Unit<Dimensionless> PA_SECOND_POWER_N = (Unit) new BaseUnit( "Pa s^n" );
	/**
	 * unit of frequency to show 1/time
	 */
	public static final Unit<Frequency> ONE_PER_SECOND = Units.HERTZ;

	/**
	 * Ten minutes is 600 s, so 1 g/10min is 1/600 g/s, about 0.00167 g/s.
	 */
	public static final Unit<MassFlowRate> GRAM_PER_10MIN = Units.GRAM.divide( Units.MINUTE.multiply( 10 ) ).asType( MassFlowRate.class );
	/**
	 * 1 cm³/10min is 1e-6 m³ over 600 s.
	 */
	public static final Unit<VolumeFlowRate> CUBIC_CM_PER_10MIN = CUBIC_CENTIMETRE.divide( Units.MINUTE.multiply( 10 ) ).asType( VolumeFlowRate.class );
	
	public static final Unit<MolarEnergy> JOULE_PER_MOLE = Units.JOULE.divide( Units.MOLE ).asType( MolarEnergy.class );
	public static final Unit<SpecificEnergy> JOULE_PER_GRAM = Units.JOULE.divide( Units.GRAM ).asType( SpecificEnergy.class );
	
	
	public static final Unit<Temperature> CELSIUS = Units.CELSIUS;
	/**
	 * 1 g/cm³ is 1000 kg/m³.
	 */
	public static final Unit<MassDensity> GRAM_PER_CUBIC_CM = Units.GRAM.divide( CUBIC_CENTIMETRE ).asType( MassDensity.class );
	public static final Unit<MolarMass> GRAM_PER_MOLE = Units.GRAM.divide( Units.MOLE ).asType( MolarMass.class );
	/**
	 * 1 N/mm² is 1e6 Pa, the same size as one megapascal.
	 */
	public static final Unit<Pressure> NEWTON_PER_SQUARE_MILLIMETRE = Units.NEWTON.divide( SQUARE_MILLIMETRE ).asType( Pressure.class );
	/**
	 * 1 g/L is 1 kg/m³.
	 */
	public static final Unit<MassDensity> GRAM_PER_LITRE = Units.GRAM.divide( LITRE ).asType( MassDensity.class );
	/**
	 * 1 dL/g is 100 cm³/g.
	 */
	public static final Unit<SpecificVolume> DECILITRE_PER_GRAM = DECILITRE.divide( Units.GRAM ).asType( SpecificVolume.class );
	public static final Unit<SpecificHeatCapacity> JOULE_PER_GRAM_KELVIN = Units.JOULE.divide( Units.GRAM.multiply( KELVIN ) ).asType( SpecificHeatCapacity.class );
	public static final Unit<ThermalConductivity> WATT_PER_METRE_KELVIN = WATT.divide( Units.METRE.multiply( KELVIN ) ).asType( ThermalConductivity.class );
	public static final Unit<Pressure> NEWTON_PER_SQUARE_METRE = Units.NEWTON.divide( SQUARE_METRE ).asType( Pressure.class );
	/**
	 * A step of 1 °C has the size of 1 K, so dividing by KELVIN gives the per-degree rate.
	 */
	public static final Unit<DensityPerTemperature> GRAM_PER_CUBIC_CM_PER_CELSIUS = GRAM_PER_CUBIC_CM.divide( KELVIN ).asType( DensityPerTemperature.class );
	public static final Unit<SpecificVolume> CUBIC_CM_PER_GRAM = CUBIC_CENTIMETRE.divide( Units.GRAM ).asType( SpecificVolume.class );
	public static final Unit<SpecificVolumePerTemperature> CUBIC_CM_PER_GRAM_PER_CELSIUS = CUBIC_CM_PER_GRAM.divide( KELVIN ).asType( SpecificVolumePerTemperature.class );
	/**
	 * Built from PA and SECOND, so both must be declared above it.
	 */
	public static final Unit<DynamicViscosity> PASCAL_SECOND = PA.multiply( SECOND ).asType( DynamicViscosity.class );
	
	/**
	 * Declared here so that KELVIN_PER_BAR and ONE_PER_BAR below can use it.
	 */
	public static final Unit<Pressure> BAR = PA.multiply( 100_000 ); //	A bar is defined as 100,000 Pa
	/**
	 * Joule\Gramm\Kelvin\Celsius unit
	 */
	public static final Unit<SpecificHeatCapacityPerTemperature> JOULE_PER_GRAM_KELVIN_CELSIUS = JOULE_PER_GRAM_KELVIN.divide( KELVIN ).asType( SpecificHeatCapacityPerTemperature.class );
	/**
	 * unit for Thermalconductivity per Celsius
	 */
	public static final Unit<ThermalConductivityPerTemperature> WATT_PER_METRE_KELVIN_CELSIUS = WATT_PER_METRE_KELVIN.divide( KELVIN ).asType( ThermalConductivityPerTemperature.class );
	/**
	 * 1 mm³/g is 1e-3 cm³/g.
	 */
	public static final Unit<SpecificVolume> CUBIC_MM_PER_GRAM = MetricPrefix.MILLI( Units.METRE ).pow( 3 ).divide( Units.GRAM ).asType( SpecificVolume.class );
	public static final Unit<SpecificVolumePerTemperature> CUBIC_MM_PER_GRAM_PER_KELVIN = CUBIC_MM_PER_GRAM.divide( KELVIN ).asType( SpecificVolumePerTemperature.class );
	/**
	 * 1 K/bar is 1e-5 K/Pa.
	 */
	public static final Unit<TemperatureByPressure> KELVIN_PER_BAR = KELVIN.divide( BAR ).asType( TemperatureByPressure.class );
	public static final Unit<TemperatureByPressure> KELVIN_PER_PASCAL = KELVIN.divide( PA ).asType( TemperatureByPressure.class );
	/**
	 * Nested interfaces are not subject to field initialisation order, so they may sit anywhere in
	 * the enum.
	 */
	public interface TemperatureByPressure extends Quantity<TemperatureByPressure> {
	}

	/**
	 * 1/bar is 1e-5/Pa, the same quantity type as ONE_PER_PASCAL.
	 */
	public static final Unit<AreaByForce> ONE_PER_BAR = ONE.divide( BAR ).asType( AreaByForce.class );
	
	/**
	 * The marker interfaces from here down declare no methods. They only serve as type arguments
	 * for Unit and Quantity.
	 */
	public interface SpecificEnergy extends Quantity<SpecificEnergy> {
	}

	public interface SpecificVolumePerTemperature extends Quantity<SpecificVolumePerTemperature> {
	}

	public interface DensityPerTemperature extends Quantity<DensityPerTemperature> {
	}

	public interface ThermalConductivityPerTemperature extends Quantity<ThermalConductivityPerTemperature> {
	}

	public interface SpecificHeatCapacityPerTemperature extends Quantity<SpecificHeatCapacityPerTemperature> {
	}

	public interface SpecificVolume extends Quantity<SpecificVolume> {
	}

	public interface ThermalConductivity extends Quantity<ThermalConductivity> {
	}

	public interface MassDensity extends Quantity<MassDensity> {
	}

	public interface SpecificHeatCapacity extends Quantity<SpecificHeatCapacity> {
	}
	public interface MolarEnergy extends Quantity<MolarEnergy> {
	}

	public interface MolarMass extends Quantity<MolarMass> {
	}
	public interface DynamicViscosity extends Quantity<DynamicViscosity> {
	}
	
	/**
	 * use cubic_centimeter_per_time ml per 10 minutes default mfr for plastics
	 */
	public interface VolumeFlowRate extends Quantity<VolumeFlowRate> {
	}
	/**
	 * mass per time unit, used for mfr in g/10min
	 *
	 */
	public interface MassFlowRate extends Quantity<MassFlowRate> {
	} 

}
