/*
 * Names the type a file entry is parsed into, and valueClass returns its runtime class. The double
 * variant also carries a measurement unit, and the choice variant carries the enum class its
 * values belong to, which is also what valueClass returns.
 */
package de.velribex.pam.io.text;

import java.time.LocalDateTime;

import javax.measure.Unit;

public sealed interface StoredType<T> {
    Class<T> valueClass();

    public record StoredDoubleType(Unit<?> unit) implements StoredType<Double> {
        @Override
        public Class<Double> valueClass() {
            return Double.class;
        }
    }

    public record StoredChoiceType<T extends Enum<T>>(Class<T> clazz) implements StoredType<T> {
        @Override
        public Class<T> valueClass() {
            return clazz;
        }
    }

    public record StoredStringType() implements StoredType<String> {
        @Override
        public Class<String> valueClass() {
            return String.class;
        }
    }

    public record StoredTimestampType() implements StoredType<LocalDateTime> {
        @Override
        public Class<LocalDateTime> valueClass() {
            return LocalDateTime.class;
        }
    }
}
