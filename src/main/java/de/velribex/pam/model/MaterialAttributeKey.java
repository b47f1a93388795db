package de.velribex.pam.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.SequencedMap;

import javax.measure.Quantity;
import javax.measure.Unit;

public sealed interface MaterialAttributeKey {
	/**
	 * Indexes occupy the lower 24 bits, so the largest index is 0x00FF_FFFF and the flags start at
	 * bit 24 without overlapping it. A double at index 5 stores 5 | DOUBLE_STORAGE_FLAG =
	 * 0x0100_0005.
	 */
	static final int MAX_STORAGE_INDEX = 0x00FF_FFFF;
	static final int DOUBLE_STORAGE_FLAG = 0x1 << 24;
	static final int STATIC_STORAGE_FLAG = 0x1 << 25;

	/**
	 * A MaterialAttributeKey for a String attribute
	 * 
	 * @param name The name of the key
	 * @param index The index among all attributes. Double and object attributes share the same index space, thus having unique indexes.
	 */
	public record StringAttributeKey(String name, int storageInfo, int index) implements MaterialAttributeKey {
	}

	/**
	 * attributes holds every key and dynamicAttributes only the non-static ones, both in creation
	 * order. doubleCount and objectCount are the next free storage indexes, which equal the number
	 * of keys of each storage type.
	 */
	public record KeySet(SequencedMap<String, MaterialAttributeKey> attributes, SequencedMap<String, MaterialAttributeKey> dynamicAttributes,
			 int doubleCount, int objectCount) {
		
		/**
		 * This is the number of distinct index() values, and it is the per-version stride in
		 * MaterialAttributeTable.
		 */
		public int count() {
			return doubleCount + objectCount;
		}
	}
	
	/**
	 * A MaterialAttributeKey for a Numerical attribute
	 * 
	 * @param name The name of the key
	 * @param defaultUnit The unit that will be used if this attribute is saved in an {@link MaterialAttributes} or {@link StaticMaterialAttributes}, without a unit being explicitly specified.
	 * @param index The index among all attributes. Double and object attributes share the same index space, thus having unique indexes.
	 */
	public record DoubleAttributeKey<Q extends Quantity<Q>>(String name, Unit<Q> defaultUnit, int storageInfo, int index) implements MaterialAttributeKey {
	}

	/**
	 * A MaterialAttributeKey for a date-time attribute
	 */
	public record DateTimeAttributeKey(String name, int storageInfo, int index) implements MaterialAttributeKey {
	}

	public static interface ChoiceAttributeAdapter<T extends Enum<T>> {
		Class<T> enumClass();
		List<T> values();
		int toStored(T val);
		Optional<T> fromStored(int storedVal);
		String toName(T val);
		Optional<T> fromName(String name);
	}

	/**
	 * A MaterialAttributeKey for a choice attribute
	 * 
	 * Values of {@code T} are converted to and from their stored form by the
	 * {@link ChoiceAttributeAdapter}.
	 */
	public record ChoiceAttributeKey<T extends Enum<T>>(String name, ChoiceAttributeAdapter<T> adapter, int storageInfo, int index) implements MaterialAttributeKey {
		public Class<T> enumClass() {
			return adapter.enumClass();
		}

		public List<T> values() {
			return adapter.values();
		}

		public T castValue(Object val) throws ClassCastException {
			return enumClass().cast(val);
		}

		public int toStored(T val) {
			return adapter.toStored(val);
		}

		public Optional<T> fromStored(int storedVal) {
			return adapter.fromStored(storedVal);
		}
		public String toName(T val) {
			return adapter.toName(val);
		}
		public Optional<T> fromName(String name) {
			return adapter.fromName(name);
		}
	}

	String name();

	/**
	 * Returns the information and flags needed to store the data in the attribute
	 * the key refers to.
	 * 
	 * For Double attributes, this returns the index into the double storage array
	 * on the lower 24 bits. The 25th bit (bit 24) is set for double attributes.
	 * 
	 * For object attributes, this returns the index into the object storage array.
	 * The 26th bit (bit 25) is set for static attributes.
	 * 
	 * To index the array, the bit flags have to be removed.
	 */
	int storageInfo();
	int index();
	
	/**
	 * True when bit 25 is set, which only the deprecated static factory methods do.
	 */
	default boolean isStatic() {
		if ((storageInfo() & STATIC_STORAGE_FLAG) != 0x0) {
			return true;
		}
		return false;
	}
	
	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	/**
	 * index() is doubleIndex + objectIndex before the increment, so keys get 0, 1, 2, ... in
	 * creation order whatever their type. For example, adding a double, then a string, then a
	 * double gives indexes 0, 1, 2 and storage indexes 0, 0, 1, where both doubles carry
	 * DOUBLE_STORAGE_FLAG.
	 */
	public static class Builder {
		private SequencedMap<String, MaterialAttributeKey> attributes = new LinkedHashMap<>();
		private SequencedMap<String, MaterialAttributeKey> dynamicAttributes = new LinkedHashMap<>();
		private int doubleIndex = 0;
		private int objectIndex = 0;

		public <Q extends Quantity<Q>> DoubleAttributeKey<Q> newDoubleAttr(String name, Unit<Q> unit) {
			// This is checked before the increment, so index MAX_STORAGE_INDEX is still accepted.
			// One more would reach the flag bits.
			if (doubleIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			DoubleAttributeKey<Q> val = new DoubleAttributeKey<Q>(name, unit, doubleIndex | DOUBLE_STORAGE_FLAG, (doubleIndex + objectIndex));
			doubleIndex++;
			putDynamicAttribute(name, val);
			return val;
		}
		
		@Deprecated
		public <Q extends Quantity<Q>> DoubleAttributeKey<Q> newStaticDoubleAttr(String name, Unit<Q> unit) {
			if (doubleIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			DoubleAttributeKey<Q> val = new DoubleAttributeKey<Q>(name, unit, doubleIndex | DOUBLE_STORAGE_FLAG | STATIC_STORAGE_FLAG, (doubleIndex + objectIndex));
			doubleIndex++;
			putAttribute(name, val);
			return val;
		}

		public <T extends Enum<T>> ChoiceAttributeKey<T> newChoiceAttr(String name, ChoiceAttributeAdapter<T> adapter) {
			if (objectIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			// Object keys carry no type flag, so a clear bit 24 marks object storage.
			ChoiceAttributeKey<T> val = new ChoiceAttributeKey<>(name, adapter, objectIndex, (doubleIndex + objectIndex));
			objectIndex++;
			putDynamicAttribute(name, val);
			return val;
		}

		public StringAttributeKey newStringAttr(String name) {
			if (objectIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			StringAttributeKey val = new StringAttributeKey(name, objectIndex, (doubleIndex + objectIndex));
			objectIndex++;
			putDynamicAttribute(name, val);
			return val;
		}
		
		@Deprecated
		public StringAttributeKey newStaticStringAttr(String name) {
			if (objectIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			StringAttributeKey val = new StringAttributeKey(name, objectIndex | STATIC_STORAGE_FLAG, (doubleIndex + objectIndex));
			objectIndex++;
			putAttribute(name, val);
			return val;
		}

		public DateTimeAttributeKey newDateTimeAttr(String name) {
			if (objectIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			DateTimeAttributeKey val = new DateTimeAttributeKey(name, objectIndex, (doubleIndex + objectIndex));
			objectIndex++;
			putDynamicAttribute(name, val);
			return val;
		}

		@Deprecated
		public DateTimeAttributeKey newStaticDateTimeAttr(String name) {
			if (objectIndex > MAX_STORAGE_INDEX) {
				throw new IllegalStateException();
			}
			DateTimeAttributeKey val = new DateTimeAttributeKey(name, objectIndex | STATIC_STORAGE_FLAG, (doubleIndex + objectIndex));
			objectIndex++;
			putAttribute(name, val);
			return val;
		}
		
		/**
		 * Names must be unique across all key kinds, static or not.
		 */
		private void putAttribute(String name, MaterialAttributeKey val) {
			if (attributes.putIfAbsent(name, val) != null) {
				throw new RuntimeException("Duplicate name %s!".formatted(name));
			}
		}
		
		/**
		 * Dynamic keys go into both maps. Static keys go only into attributes.
		 */
		private void putDynamicAttribute(String name, MaterialAttributeKey val) {
			dynamicAttributes.put(name, val);
			putAttribute(name, val);
		}

		/**
		 * The maps are handed over without copying and the fields are cleared, so any later add
		 * throws NullPointerException. The builder is single-use.
		 */
		public KeySet build() {
			KeySet result = new KeySet(attributes, dynamicAttributes, doubleIndex, objectIndex);
			attributes = null;
			dynamicAttributes = null;
			return result;
		}
	}

}
