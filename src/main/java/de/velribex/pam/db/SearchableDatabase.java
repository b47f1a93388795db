/*
 * Describes search requests against the material store as plain data. A query is either a single
 * keyword, or a material kind with a list of constrained attributes. Each constrained attribute
 * pairs a target, which is a typed attribute key or the material type, with constraints. The type
 * parameter T ties a target to the value type its constraints carry, so a Double target takes
 * Double bounds and a choice target takes its enum constants. Implementations of search walk this
 * structure, build their own query and return the matching materials.
 */
package de.velribex.pam.db;

import de.velribex.pam.model.Kind;
import de.velribex.pam.model.Material;
import de.velribex.pam.model.MaterialAttributeKey;
import de.velribex.pam.model.MaterialType;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

public interface SearchableDatabase {

    sealed interface Query permits KeywordQuery, AttributeQuery {}

    record KeywordQuery(String keyword) implements Query {}

    record AttributeQuery (
            Kind kind,
            List<ConstrainedAttribute<?>> attributes)
            implements Query {}

    /**
     * One end of a range; isInclusive decides whether the value itself still matches.
     */
    record Bound<T> (
            T value,
            boolean isInclusive
    ) {}
    sealed interface AttributeConstraint<T>
            permits RangeConstraint, EqualityConstraint, ContainsConstraint {}
    record RangeConstraint<T> (
            Optional<Bound<T>> lowerBound,
            Optional<Bound<T>> upperBound
    ) implements AttributeConstraint<T> {
        /**
         * Builds start <= x < end, e.g. ofHalfOpen(1.0, 2.0) matches 1.0 but not 2.0.
         */
        public static <T> RangeConstraint<T> ofHalfOpen(T start, T end){
            var lowerBound = new Bound<>(start, true);
            var upperBound = new Bound<>(end, false);
            return new RangeConstraint<>(Optional.of(lowerBound), Optional.of(upperBound));
        }
        /**
         * True only when neither bound is set, so the range restricts nothing.
         */
        public boolean isUnconstrained (){
            if(lowerBound.isEmpty() && upperBound.isEmpty())
                return true;
            else
                return false;
        }
    }
    record EqualityConstraint<T> (Relation relation, T constant) implements AttributeConstraint<T>  {
        public enum Relation {EQUALS, NOT_EQUALS}
    }
    record ContainsConstraint<T>(String substring) implements AttributeConstraint<T> {
        /**
         * Hands the substring back typed as T so it can flow through the same generic value path
         * as the other constraints; the cast is unchecked and only yields a real T when T is
         * String.
         */
        public T constant() {return (T) substring;}
    }

    sealed interface ConstraintTarget<T>
            permits AttributeConstraintTarget, TypeConstraintTarget {}
    sealed interface AttributeConstraintTarget<T> extends ConstraintTarget<T>
            permits ChoiceConstraintTarget, DateTimeConstraintTarget, DoubleConstraintTarget, StringConstraintTarget {
        MaterialAttributeKey attribute();
    }
    record DoubleConstraintTarget(MaterialAttributeKey.DoubleAttributeKey<?> attribute) implements AttributeConstraintTarget<Double> {}
    record ChoiceConstraintTarget<E extends Enum<E>>(MaterialAttributeKey.ChoiceAttributeKey<E> attribute) implements AttributeConstraintTarget<E> {}

    record StringConstraintTarget(MaterialAttributeKey.StringAttributeKey attribute) implements AttributeConstraintTarget<String> {}

    record DateTimeConstraintTarget(MaterialAttributeKey.DateTimeAttributeKey attribute) implements AttributeConstraintTarget<LocalDateTime> {}
    record TypeConstraintTarget() implements ConstraintTarget<MaterialType> {}

    /**
     * All constraints in the list apply to this one target; how they combine is left to the
     * implementation.
     */
    record ConstrainedAttribute<T> (ConstraintTarget<T> target,
                                    List<AttributeConstraint<T>> constraints) {}

    Material[] search(Query query) throws SQLException;
}
