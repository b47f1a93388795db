/*
 * Builds a density model for a material from its stored attributes, picking one of four kinds from
 * the material's density calculation type. The two pressure-independent kinds, Density and
 * SpecificVolume, each wrap a LinearFunction and turn it into either a density or a
 * specific-volume function, one being the reciprocal of the other. The two Tait kinds are
 * pressure-dependent. Default methods map each concrete kind to its preferred scale, type and
 * degree-of-freedom count through switches that the sealed hierarchy keeps exhaustive.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.Utils;
import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;

import java.util.List;
import java.util.Optional;
import java.util.function.DoubleUnaryOperator;

public sealed interface MaterialDensity permits MaterialDensity.PressureIndependentMaterialDensity, MaterialDensity.PressureDependentMaterialDensity {

	/**
	 * Dispatches on the stored calculation type to the matching factory, which reads that kind's
	 * attributes from the material.
	 */
	static MaterialDensity fromMaterialThrowing(Material mat) throws UndefinedFunctionException, InapplicableAttributeException {
		return switch (mat.getEnum(Attrs.BERECHNUNGSART_DICHTE)) {
			case DICHTE    -> Density.fromMaterialThrowing(mat);
			case VOLUMEN   -> SpecificVolume.fromMaterialThrowing(mat);
			case TAIT      -> TaitFunction.fromMaterialThrowing(mat);
			case TAIT_MELT -> TaitFunction.TaitMeltFunction.fromMaterialThrowing(mat);
		};
	}

	/**
	 * Turns both failures from the throwing factory into an empty Optional instead of passing them
	 * on.
	 */
	static Optional<MaterialDensity> fromMaterial(Material mat) throws InapplicableAttributeException {
		try {
			return Optional.of(fromMaterialThrowing(mat));
		} catch (UndefinedFunctionException | InapplicableAttributeException e) {
			return Optional.empty();
		}

	}

	default DensityScale preferredScale() {
		return switch (this) {
			case Density ignored -> DensityScale.DICHTE;
			case SpecificVolume ignored -> DensityScale.SPEZVOLUMEN;
			case TaitFunction ignored -> DensityScale.SPEZVOLUMEN;
			case TaitFunction.TaitMeltFunction ignored -> DensityScale.SPEZVOLUMEN;
		};
	}

	default BerechnungsartDichte getType() {
		return switch (this) {
			case Density ignored -> BerechnungsartDichte.DICHTE;
			case SpecificVolume ignored -> BerechnungsartDichte.VOLUMEN;
			case TaitFunction ignored -> BerechnungsartDichte.TAIT;
			case TaitFunction.TaitMeltFunction ignored -> BerechnungsartDichte.TAIT_MELT;
		};
	}

	/**
	 * A fixed count per kind; both linear kinds report 2, matching the slope and intercept of
	 * their LinearFunction.
	 */
	default int degreesOfFreedom() {
		return switch (this) {
			case Density ignored -> 2;
			case SpecificVolume ignored -> 2;
			case TaitFunction ignored -> 13;
			case TaitFunction.TaitMeltFunction ignored -> 5;
		};
	}

	enum DensityScale {
		DICHTE,
		SPEZVOLUMEN;

		public int toMeasurementType() {
			return switch (this) {
				case DICHTE -> 102;
				case SPEZVOLUMEN -> 103;
			};
		}

	}

	/**
	 * Stores density directly as a linear function; specific volume is derived as its reciprocal.
	 */
	record Density(LinearFunction func, double referencePressure) implements PressureIndependentMaterialDensity {
		public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(
			Attrs.DICHTE, Attrs.STEIGUNGDICHTE
		);

		@Override
		public DoubleUnaryOperator toDensityFunction() {
			return func::yValue;
		}

		@Override
		public DoubleUnaryOperator toSpecificVolumeFunction() {
			// Reciprocal of the linear value, so a density of 2 at x gives a specific volume of
			// 0.5; a zero value gives an infinite result under double division.
			return x -> 1 / (func.yValue(x));
		}

		public static Density fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
			Utils.checkAttributesSet(Attrs.BERECHNUNGSART_DICHTE, BerechnungsartDichte.DICHTE, ATTRIBUTES, mat);
			double b = mat.getDoubleOrElseNaN(Attrs.DICHTE);
			// The stored slope is negated, so a positive STEIGUNGDICHTE gives a density line that
			// falls as x rises; SpecificVolume uses its slope unchanged.
			double m = -mat.getDoubleOrElseNaN(Attrs.STEIGUNGDICHTE);
			// The reference pressure is NaN when BEZUGSDRUCK does not apply, so callers must test
			// for NaN rather than null.
			double refPressure = mat.isApplicable(Attrs.BEZUGSDRUCK) ? mat.getDoubleOrElseNaN(Attrs.BEZUGSDRUCK) : Double.NaN;
			return new Density(new LinearFunction(m, b), refPressure);
		}
	}

	/**
	 * Mirror of Density: the linear function gives specific volume, and density is its reciprocal.
	 */
	record SpecificVolume(LinearFunction func, double referencePressure) implements PressureIndependentMaterialDensity {
		public static final List<MaterialAttributeKey> ATTRIBUTES = List.of(
			Attrs.SPEZVOLUMEN, Attrs.STEIGUNGSPEZVOLUMEN
		);

		@Override
		public DoubleUnaryOperator toDensityFunction() {
			return x -> 1 / (func.yValue(x));
		}

		@Override
		public DoubleUnaryOperator toSpecificVolumeFunction() {
			return func::yValue;
		}

		public static SpecificVolume fromMaterialThrowing(Material mat) throws UndefinedFunctionException {
			Utils.checkAttributesSet(Attrs.BERECHNUNGSART_DICHTE, BerechnungsartDichte.VOLUMEN, ATTRIBUTES, mat);
			double b = mat.getDoubleOrElseNaN(Attrs.SPEZVOLUMEN);
			double m = mat.getDoubleOrElseNaN(Attrs.STEIGUNGSPEZVOLUMEN);
			double refPressure = mat.isApplicable(Attrs.BEZUGSDRUCK) ? mat.getDoubleOrElseNaN(Attrs.BEZUGSDRUCK) : Double.NaN;
			return new SpecificVolume(new LinearFunction(m, b), refPressure);
		}
	}

	/**
	 * Pressure-dependent kinds expose their behaviour through PressureDependentDensityFunction and
	 * have no toFunction(scale) method.
	 */
	sealed interface PressureDependentMaterialDensity extends MaterialDensity, PressureDependentDensityFunction permits TaitFunction, TaitFunction.TaitMeltFunction {}

	sealed interface PressureIndependentMaterialDensity extends MaterialDensity permits Density, SpecificVolume {
		DoubleUnaryOperator toDensityFunction();

		DoubleUnaryOperator toSpecificVolumeFunction();

		double referencePressure();

		/**
		 * Chooses the direct linear function or its reciprocal, depending on which quantity the
		 * stored line represents.
		 */
		default DoubleUnaryOperator toFunction(DensityScale scale) {
			return switch (scale) {
				case DICHTE -> toDensityFunction();
				case SPEZVOLUMEN -> toSpecificVolumeFunction();
			};
		}
	}
}
