/*
 * Checks a Material's fixed fields and its attributes and collects every problem into a map from
 * attribute key to a set of ValidationError, each wrapping one ValidationErrorDetail record.
 * validationErrors runs the length and presence checks on name, producer, editor, charge number
 * and comment, then the two weight attributes of a Mixture, then each dynamic attribute that
 * applies to the material's kind. validateAttributes runs only the per-attribute part for a chosen
 * key list. An empty map means nothing was found.
 */
package de.velribex.pam.model;

import de.velribex.pam.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import javax.measure.Quantity;

public class MaterialValidator {

	/**
	 * Upper limits in chars, as counted by String.length(), for the fixed text fields checked in
	 * validationErrors; a length equal to the limit passes.
	 */
	public final static int nameMaxLength = 70;
	public final static int producerMaxLength = 100;
	public final static int editorMaxLength = 100;
	public final static int chargeNoMaxLength = 32;
	public final static int commentMaxLength = 1500;
	public final static int stringMaxLength = 20;
	/* =========================================================== *
	 * Validation                                                  *
	 * =========================================================== */

	public static class ValidationError {
		/**
		 * Sealed, with its permitted subtypes being the records below, so a switch over a detail
		 * can be exhaustive.
		 */
		public sealed interface ValidationErrorDetail { }

		public record StringTooLong(int maxLength, int actualLength) implements ValidationErrorDetail { }
		public record StringLineTooLong(int offendingLine, int maxLength, int actualLength) implements ValidationErrorDetail { }
		public record StringContainsIllegalCharacter(String[] illegalChars) implements ValidationErrorDetail { }
		public record DoubleOutOfRange(
				double min, double max,
				boolean minInclusive,
				boolean maxInclusive,
				/* If a bound is taken from an attribute, its key is present */
				Optional<MaterialAttributeKey.DoubleAttributeKey<?>> minAttribute,
				Optional<MaterialAttributeKey.DoubleAttributeKey<?>> maxAttribute,
				double actualValue) implements ValidationErrorDetail {
			/**
			 * Explicit canonical constructor that rejects null Optionals, so a side without a
			 * bounding attribute must pass Optional.empty().
			 */
			public DoubleOutOfRange(double min, double max, boolean minInclusive, boolean maxInclusive, Optional<MaterialAttributeKey.DoubleAttributeKey<?>> minAttribute, Optional<MaterialAttributeKey.DoubleAttributeKey<?>> maxAttribute, double actualValue) {
				this.min = min;
				this.max = max;
				this.minInclusive = minInclusive;
				this.maxInclusive = maxInclusive;
				this.minAttribute = Objects.requireNonNull(minAttribute);
				this.maxAttribute = Objects.requireNonNull(maxAttribute);
				this.actualValue = actualValue;
			}
		}
		public record AttributeMissing() implements ValidationErrorDetail {}
		public final ValidationErrorDetail detail;
		/**
		 * Private, so only this validator creates errors; the class keeps identity equality, so a
		 * set never merges two errors even when their details are equal.
		 */
		private ValidationError(ValidationErrorDetail detail) {
			this.detail = Objects.requireNonNull(detail);
		}
	}

	/**
	 * getName and getString for the checked keys must return non-null strings, since length() is
	 * called on them directly. A name can collect AttributeMissing or StringTooLong, never both,
	 * plus StringContainsIllegalCharacter.
	 */
	public static Map<MaterialAttributeKey, Set<ValidationError>> validationErrors(Material mat) {
		var errors = new HashMap<MaterialAttributeKey, Set<ValidationError>>();
		final var attributes = mat.materialAttributes();
		final BiConsumer<MaterialAttributeKey, ValidationError.ValidationErrorDetail> addValidationError =
		(key, error) -> errors.computeIfAbsent(key, key_ -> new HashSet<>()).add(new ValidationError(error));
		// basic length checks
		if(mat.getName().length()>nameMaxLength)
			addValidationError.accept(Attrs.NAME, new ValidationError.StringTooLong(nameMaxLength,mat.getName().length()));
		if(mat.getString(Attrs.PRODUCER).length()>producerMaxLength)
			addValidationError.accept(Attrs.PRODUCER, new ValidationError.StringTooLong(producerMaxLength,mat.getString(Attrs.PRODUCER).length()));
		if(mat.getString(Attrs.EDITOR).length()>editorMaxLength)
			addValidationError.accept(Attrs.EDITOR, new ValidationError.StringTooLong(editorMaxLength,mat.getString(Attrs.EDITOR).length()));
		if(mat.getString(Attrs.CHARGE_NUMBER).length()>chargeNoMaxLength)
			addValidationError.accept(Attrs.CHARGE_NUMBER, new ValidationError.StringTooLong(chargeNoMaxLength,mat.getString(Attrs.CHARGE_NUMBER).length()));
		// additional mandatory fields and field characters
		if(mat.getName().length()==0)
			addValidationError.accept(Attrs.NAME, new ValidationError.AttributeMissing());
		// Flags the name if it contains any entry of the illegal character list as a substring;
		// the error carries the whole list, not only the entries found.
		if(Arrays.stream(Utils.getIllegalCharacters()).anyMatch((c)->mat.getName().contains(c)))
			addValidationError.accept(Attrs.NAME, new ValidationError.StringContainsIllegalCharacter(Utils.getIllegalCharacters()));
		if(mat.getString(Attrs.PRODUCER).length()==0)
			addValidationError.accept(Attrs.PRODUCER, new ValidationError.AttributeMissing());
		if(mat.getString(Attrs.EDITOR).length()==0)
			addValidationError.accept(Attrs.EDITOR, new ValidationError.AttributeMissing());
		// others
		if(mat.getString(Attrs.COMMENT).length()>commentMaxLength)
			addValidationError.accept(Attrs.COMMENT, new ValidationError.StringTooLong(commentMaxLength,mat.getString(Attrs.COMMENT).length()));
		// property attributes
		if(mat instanceof Mixture mix) {
			// A result is recorded under the weight key only when the dispatcher returns an error.
			validateMaterialAttribute(mix, attributes.get(Attrs.WEIGHT_PROP_A)).ifPresent(e->addValidationError.accept(Attrs.WEIGHT_PROP_A, e));
			validateMaterialAttribute(mix, attributes.get(Attrs.WEIGHT_PROP_B)).ifPresent(e->addValidationError.accept(Attrs.WEIGHT_PROP_B, e));
		}
		final var applicableAttributes = attributes.applicableDynamicAttributes(mat.kind());
		validateAttributes(mat, addValidationError, applicableAttributes);
		return errors;
	}

	/**
	 * Skips the fixed field checks; each key is resolved to its attribute through the material's
	 * attribute set before dispatch.
	 */
	public static Map<MaterialAttributeKey, Set<ValidationError>> validateAttributes(Material mat, List<MaterialAttributeKey> attributeKeys) {
		var errors = new HashMap<MaterialAttributeKey, Set<ValidationError>>();
		final BiConsumer<MaterialAttributeKey, ValidationError.ValidationErrorDetail> addValidationError =
		(key, error) -> errors.computeIfAbsent(key, key_ -> new HashSet<>()).add(new ValidationError(error));
		final var attributes = mat.materialAttributes();
		validateAttributes(mat, addValidationError, attributeKeys.stream().map(attributes::get).toList());
		return errors;
	}

	private static void validateAttributes(
			Material mat,
			BiConsumer<MaterialAttributeKey, ValidationError.ValidationErrorDetail> addValidationError,
			List<MaterialAttribute> applicableAttributes) {
		for(final var attr : applicableAttributes) {
			final var error = validateMaterialAttribute(mat, attr);
			if(error.isPresent()) {
				addValidationError.accept(attr.key(), error.get());
			}
		}
	}

	/**
	 * A pattern switch must be exhaustive, so these four cases cover every MaterialAttribute
	 * variant; choice and date-time attributes never report an error.
	 */
	private static Optional<ValidationError.ValidationErrorDetail> validateMaterialAttribute(Material mat, final MaterialAttribute attribute) {
		return switch(attribute) {
		case MaterialAttribute.DoubleMaterialAttribute<?> doubleAttr -> validateDoubleMaterialAttribute(mat, doubleAttr);
		case MaterialAttribute.ChoiceMaterialAttribute choiceAttr -> Optional.empty();
		case MaterialAttribute.StringMaterialAttribute stringAttr -> validateStringMaterialAttribute(mat, stringAttr);
		case MaterialAttribute.DateTimeMaterialAttribute dateTimeAttr -> Optional.empty();
		};
	}

	/**
	 * Example: bounds 0 inclusive and 100 exclusive with value 100 give lowerCheck 0 <= 100 true
	 * but upperCheck 100 < 100 false, so DoubleOutOfRange is returned.
	 */
	private static <Q extends Quantity<Q>> Optional<ValidationError.ValidationErrorDetail> validateDoubleMaterialAttribute(Material mat, MaterialAttribute.DoubleMaterialAttribute<Q> attribute) {
		final var value = mat.getDoubleOrElseNaN(attribute.key());
		final var doubleType = attribute.range();
		final BiPredicate<Double,Double> lowerCheck;
		final BiPredicate<Double,Double> upperCheck;
		final double lowerBound;
		final double upperBound;
		// Each check is called as test(smaller, larger), so an inclusive side accepts equality and
		// an exclusive side does not.
		lowerCheck = doubleType.minInclusive() ? (a,b)->a <= b : (a,b)->a < b;
		upperCheck = doubleType.maxInclusive() ? (a,b)->a <= b : (a,b)->a < b;
		if(doubleType.attributeMin().isPresent()) {
			// an unset bounding attribute leaves this side of the range open
			final double minVal = mat.getDoubleOrElseNaN(doubleType.attributeMin().get());
			lowerBound = !Double.isNaN(minVal) ? minVal : Double.NEGATIVE_INFINITY;
		} else {
			lowerBound = doubleType.constantMin();
		}
		// A bound read from an unset attribute becomes positive infinity, so only the lower side
		// can fail.
		if(doubleType.attributeMax().isPresent()) {
			final double maxVal = mat.getDoubleOrElseNaN(doubleType.attributeMax().get());
			upperBound = !Double.isNaN(maxVal) ? maxVal : Double.POSITIVE_INFINITY;
		} else {
			upperBound = doubleType.constantMax();
		}
		// An unset value (NaN) passes here, because every comparison with NaN is false and would
		// otherwise report an error.
		if(Double.isNaN(value) || (lowerCheck.test(lowerBound,value) && upperCheck.test(value,upperBound))) {
			return Optional.empty();
		} else {
			// The reported min and max are the resolved bounds, possibly infinite; the Optional
			// keys show which side came from another attribute.
			return Optional.of(
					new ValidationError.DoubleOutOfRange(lowerBound,upperBound,doubleType.minInclusive(),doubleType.maxInclusive(),doubleType.attributeMin(),doubleType.attributeMax(),value));
		}
	}

	private static Optional<ValidationError.ValidationErrorDetail> validateStringMaterialAttribute(Material mat, MaterialAttribute.StringMaterialAttribute attribute) {
		final var value = mat.getString(attribute.key());
		// A string exactly at maxLength passes; only strictly longer values are reported.
		if(attribute.maxLength()<value.length())
			return Optional.of(new ValidationError.StringTooLong(attribute.maxLength(), value.length()));
		return Optional.empty();
	}
}
