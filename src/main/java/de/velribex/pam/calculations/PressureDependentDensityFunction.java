/*
 * Models how a material's density depends on temperature and pressure: implementations supply only
 * specificVolumeAt, and density is derived as its reciprocal. The default methods fix the pressure
 * and return temperature-only functions, and atPressure picks either the density view or the
 * specific-volume view by scale. The factory reads the material's density calculation attribute
 * and builds a Tait or Tait-melt function. isPressureDependent accepts exactly those two cases.
 */
package de.velribex.pam.calculations;

import de.velribex.pam.model.Attrs;
import de.velribex.pam.model.BerechnungsartDichte;
import de.velribex.pam.model.InapplicableAttributeException;
import de.velribex.pam.model.Material;

import java.util.function.DoubleUnaryOperator;

public interface PressureDependentDensityFunction {
	double specificVolumeAt(double t, double p);

	/**
	 * Reciprocal of specific volume, so a volume of 0.8 gives a density of 1.25, and a volume of 0
	 * gives infinity.
	 */
	default double densityAt(double t, double p) {
		return 1d / specificVolumeAt(t, p);
	}

	default DoubleUnaryOperator specificVolumeAtPressure(double p) {
		return t -> specificVolumeAt(t, p);
	}

	default DoubleUnaryOperator densityAtPressure(double p) {
		return t -> densityAt(t, p);
	}

	/**
	 * Every DensityScale constant has a case here, so the switch needs no default branch.
	 */
	default DoubleUnaryOperator atPressure(MaterialDensity.DensityScale densityScale, double p) {
		return switch (densityScale) {
			case DICHTE -> densityAtPressure(p);
			case SPEZVOLUMEN -> specificVolumeAtPressure(p);
		};
	}

	/**
	 * Creates a density function for the {@link BerechnungsartDichte} specified in the {@link Attrs#BERECHNUNGSART_DICHTE}
	 * attribute of the given {@link Material mat}.
	 */
	static PressureDependentDensityFunction fromMaterialThrowing(Material mat) throws UndefinedFunctionException,
			InapplicableAttributeException, IllegalArgumentException {
		BerechnungsartDichte dichte = mat.getEnum(Attrs.BERECHNUNGSART_DICHTE);
		return switch (dichte) {
			case TAIT -> TaitFunction.fromMaterialThrowing(mat);
			case TAIT_MELT -> TaitFunction.TaitMeltFunction.fromMaterialThrowing(mat);
			// Any method other than TAIT or TAIT_MELT ends here.
			default -> throw new IllegalArgumentException("Unknown PressureDependentDensityFunction type %s".formatted(dichte));
		};
	}

	static boolean isPressureDependent(BerechnungsartDichte berechnungsartDichte) {
		return berechnungsartDichte == BerechnungsartDichte.TAIT
			|| berechnungsartDichte == BerechnungsartDichte.TAIT_MELT;
	}

	static boolean isPressureDependent(Material material) {
		// Applicability is checked first, so getEnum is only called on materials that have the
		// attribute.
		return material.isApplicable(Attrs.BERECHNUNGSART_DICHTE)
			&& isPressureDependent(material.getEnum(Attrs.BERECHNUNGSART_DICHTE));
	}
}
