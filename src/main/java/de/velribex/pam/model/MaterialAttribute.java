package de.velribex.pam.model;

import de.velribex.pam.Translation;
import de.velribex.pam.Utils;
import de.velribex.pam.model.MaterialAttributeKey.ChoiceAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DateTimeAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.DoubleAttributeKey;
import de.velribex.pam.model.MaterialAttributeKey.StringAttributeKey;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.measure.Quantity;
import javax.measure.Unit;

/**
 * Represents the definition of a material attribute.
 */
public sealed interface MaterialAttribute {
	/**
	 * Gives the key for this material attribute.
	 */
	public MaterialAttributeKey key();
	
	
	/**
	 * This bit set is tested with Kind.setContains to decide whether the attribute applies to a
	 * kind.
	 */
	public byte kindFlags();
	public byte dbKindFlags();	

	/**
	 * Represents a material attribute that arises from a type choice.
	 */
	public static record ChoiceMaterialAttribute<E extends Enum<E>>(
			ChoiceAttributeKey<E> key,
			Map<Kind, Set<E>> choices,
			Map<Kind, E> defaultValues,
			byte kindFlags,
			byte dbKindFlags) implements MaterialAttribute {
		
		/**
		 * Returns null for a kind without an entry in defaultValues.
		 */
		public E defaultValue(Kind kind) {
			return defaultValues.get(kind);
		}
		
		/**
		 * Helper method for dropdown menus
		 */
		public Vector<Utils.NamedObject<E>> labeledVector(Kind kind, Translation translation) {
			// The list order follows the iteration order of the choice set. The kind must have an
			// entry in choices.
			var choices = choicesForKind(kind);
			return new Vector<>(choices.stream().map(value -> new Utils.NamedObject<>(
					translation.getChoiceLabel(key(), value), value)).collect(Collectors.toList()));
		}
		
		/**
		 * Retrieves the choices available for this kind
		 */
		public Set<E> choicesForKind(Kind kind) {
			return choices.get(kind);
		}
		
		public boolean hasChoice(Kind kind, E choice) {
			// A kind without an entry in choices gives null here and fails on contains.
			return choices.get(kind).contains(choice);
		}
	}

	/**
	 * Represents a material attribute that arises from a double choice
	 */
	public static record DoubleMaterialAttribute<Q extends Quantity<Q>>(
			DoubleAttributeKey<Q> key,
			DoubleAttributeRange range,
			double defaultValue,
			byte kindFlags,
			byte dbKindFlags) implements MaterialAttribute {
		/**
		 * Retrieves the unit stored in the attribute
		 */
		public Unit<Q> unit() {
			// The unit comes from the key, so it always matches the unit that Material uses for
			// quantity conversion.
			return key.defaultUnit();
		}
	}

	
	/**
	 * The allowed range of a double attribute, bounded either by constants or by other attributes.
	 */
	public static record DoubleAttributeRange(
			Optional<DoubleAttributeKey<?>> attributeMin,
			Optional<DoubleAttributeKey<?>> attributeMax,
			double constantMin,
			double constantMax,
			boolean minInclusive,
			boolean maxInclusive) {

		/**
		 * Both bounds are exclusive infinities. Every finite value fits, and infinities do not.
		 */
		public static DoubleAttributeRange anyReal() {
			return DoubleAttributeRange.range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false, false);
		}

		public static DoubleAttributeRange rangeInclusive(double min, double max) {
			return DoubleAttributeRange.range(min, max, true, true);
		}

		/**
		 * Zero is excluded here, while nonNegative() allows it.
		 */
		public static DoubleAttributeRange positive() {
			return greaterThan(0.0);
		}

		public static DoubleAttributeRange nonNegative() {
			return atLeast(0.0);
		}

		/**
		 * The upper bound is positive infinity, exclusive.
		 */
		public static DoubleAttributeRange atLeast(double min) {
			return range(min, Double.POSITIVE_INFINITY, true, false);
		}

		public static DoubleAttributeRange greaterThan(double min) {
			return range(min, Double.POSITIVE_INFINITY, false, false);
		}

		/**
		 * Ranges built here are bounded only by constants, never by other attributes.
		 */
		public static DoubleAttributeRange range(double min, double max, boolean minInclusive, boolean maxInclusive) {
			return new DoubleAttributeRange(
					Optional.empty(), Optional.empty(), min, max, minInclusive, maxInclusive
					);
		}
	}


	/**
	 * Represents a material attribute that arises from a non-enum, string-valued
	 * choice.
	 */
	public static record StringMaterialAttribute(
			StringAttributeKey key,
			int maxLength,
			String defaultValue,
			byte kindFlags,
			byte dbKindFlags
			) implements MaterialAttribute {}

	/**
	 * Represents a material attribute containing datetime data.
	 */
	public static record DateTimeMaterialAttribute(
			DateTimeAttributeKey key,
			LocalDateTime defaultValue,
			byte kindFlags,
			byte dbKindFlags
			) implements MaterialAttribute {}

	
	/*
	 * Convenience attributes and delegates
	 */

	/**
	 * Gives the key name for this material attribute.
	 * Provided for convenience.
	 */
	default String name() {
		return key().name();
	}

	/**
	 * Checks if this material attribute uses a double value.
	 */
	default boolean isDouble() {
		return this instanceof MaterialAttribute.DoubleMaterialAttribute<?>;
	}

	/**
	 * Checks if this material attribute uses an enum.
	 */
	default boolean isChoice() {
		return this instanceof MaterialAttribute.ChoiceMaterialAttribute<?>;
	}

	/**
	 * Checks if this material attribute uses a String value.
	 */
	default boolean isString() {
		return this instanceof MaterialAttribute.StringMaterialAttribute;
	}

	/**
	 * Checks if this material attribute uses a DateTime value.
	 */
	default boolean isDateTime() {
		return this instanceof MaterialAttribute.DateTimeMaterialAttribute;
	}

	/**
	 * Checks if this is a dynamic attribute
	 */
	default boolean isDynamic() {
		// Whether an attribute is dynamic is decided by its key, not by the attribute record.
		return !isStatic();
	}

	default boolean isStatic() {
		return key().isStatic();
	}
	
	/**
	 * Checks if this attribute applies to the given kind.
	 */
	default boolean appliesToKind(Kind kind) {
		return Kind.setContains(kindFlags(), kind);
	}
}
