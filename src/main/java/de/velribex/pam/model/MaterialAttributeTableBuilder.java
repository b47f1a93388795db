/*
 * Builds a MaterialAttributeTable that describes, for every attribute key, how the attribute looks
 * in each MaterialAttributesVersion. describeAttribute registers a typed handle for a key, and the
 * handle is then configured by chained calls. since(version) moves editing forward to a later
 * version, and the setters and kind calls change only that version's slot. Each handle keeps one
 * slot per version in parallel arrays and copies the previous slot forward when since advances.
 * build has every handle write its slots into one flat array, ordered version by version, and
 * wraps that array with the key set.
 */
package de.velribex.pam.model;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.measure.Quantity;

final class MaterialAttributeTableBuilder {

	/**
	 * Lets build write any handle into the flat array without knowing its value type; an
	 * implementation puts one attribute per version at dest[version * stride + offset].
	 */
	private sealed interface AttributeHandle permits ChoiceAttributeHandle, DateTimeAttributeHandle, DoubleAttributeHandle, StringAttributeHandle {
		public void saveAttributes(MaterialAttribute[] dest, int offset, int stride);
	}
	
	/**
	 * Every per-version array here is indexed by MaterialAttributesVersion ordinal, and curr is
	 * the slot being edited; curr only ever moves forward.
	 */
	sealed abstract class AttributeHandleBase permits ChoiceAttributeHandle, DateTimeAttributeHandle, DoubleAttributeHandle, StringAttributeHandle {
		
		/**
		 * Bit kind.ordinal() of each byte marks that kind, so a byte has room only for ordinals 0
		 * to 7.
		 */
		protected final byte[] kindFlags; //Stores the enable-at-attribute-level flags
		protected final byte[] dbKindFlags; //The same as kindFlags, but includes database-only attributes too
		
		/**
		 * Starts at the first version, so setters called before any since() configure version 0.
		 */
		protected int curr = 0;
		
		protected AttributeHandleBase() {
			this.kindFlags = new byte[MaterialAttributesVersion.COUNT];
			this.dbKindFlags = new byte[MaterialAttributesVersion.COUNT];
			
			this.kindFlags[0] = 0;
			this.dbKindFlags[0] = 0;
		}
		
		/**
		 * Validates the slot being left, so an incomplete version fails at once. A request for the
		 * current or an earlier version returns without change, so this method never rewrites an
		 * earlier slot. Otherwise the subclass fields and both flag bytes are copied from slot
		 * curr into every slot from curr+1 to newVers. For example, curr 0 and newVers 1 copies
		 * slot 0 into slot 1, and then curr becomes 1.
		 */
		protected final void sinceImpl(MaterialAttributesVersion version) {
			final int newVers = version.ordinal();
			
			this.validateCurrentData();
			
			if(newVers <= curr) {
				return;
			}
			
			// This must run before curr changes, because the subclass reads slot curr as the
			// source of the copy.
			this.fillFieldsUpTo(newVers);
			
			Arrays.fill(this.kindFlags,   curr+1, newVers + 1, this.kindFlags[curr]);
			Arrays.fill(this.dbKindFlags, curr+1, newVers + 1, this.dbKindFlags[curr]);
			
			curr = newVers;
		}

		/**
		 * Enables the kinds in both flag bytes of the current version only. For example, kinds
		 * with ordinals 0 and 2 OR the mask 0b101 into both bytes, and later versions inherit this
		 * on the next since.
		 */
		protected final void addKindImpl(Kind... kinds) {
			byte newFlags = 0;
			for(var kind : kinds) {
				newFlags |= (1 << kind.ordinal());
			}
			this.kindFlags[curr] |= newFlags;
			this.dbKindFlags[curr] |= newFlags;
		}
		
		/**
		 * Clears the kinds from kindFlags alone, so a kind added earlier stays set in dbKindFlags
		 * and becomes database-only from this version on.
		 */
		protected final void removeKindImpl(Kind... kinds) {
			byte newFlags = 0;
			for(var kind : kinds) {
				newFlags |= (1 << kind.ordinal());
			}
			this.kindFlags[curr] &= ~ newFlags;
		}
		
		protected final void addKindDbOnlyImpl(Kind... kinds) {
			byte newFlags = 0;
			for(var kind : kinds) {
				newFlags |= (1 << kind.ordinal());
			}
			this.dbKindFlags[curr] |= newFlags;
		}
		
		/**
		 * This method will be called only with versions greater than {@link #curr}
		 * @param newVers index of target version
		 */
		protected abstract void fillFieldsUpTo(int newVers);
		
		/**
		 * Runs on slot curr before since or done leaves it; an implementation throws to reject an
		 * incomplete version.
		 */
		protected abstract void validateCurrentData();
		
		/**
		 * Fills every slot up to LATEST and validates the current slot even when curr is already
		 * LATEST. Without this call, slots after curr keep their array defaults (null, 0 or 0.0),
		 * and build would save them as they are.
		 */
		public final void done() {
			this.sinceImpl(MaterialAttributesVersion.LATEST);
		}
	}
	
	/**
	 * Handle for numeric attributes of quantity type Q, storing a value range and a default per
	 * version.
	 */
	final class DoubleAttributeHandle <Q extends Quantity<Q>> extends AttributeHandleBase implements AttributeHandle {
		private final MaterialAttributeKey.DoubleAttributeKey<Q> key;
		
		private final MaterialAttribute.DoubleAttributeRange[] range;
		private final double[] defaultValue;
		
		private DoubleAttributeHandle(MaterialAttributeKey.DoubleAttributeKey<Q> key) {
			this.key = key;
			
			this.range = new MaterialAttribute.DoubleAttributeRange[MaterialAttributesVersion.COUNT];
			this.defaultValue = new double[MaterialAttributesVersion.COUNT];
			
			// Version 0 starts with an unrestricted range and NaN as the default.
			this.range[0] = MaterialAttribute.DoubleAttributeRange.anyReal();
			this.defaultValue[0] = Double.NaN;
		}
		
		public DoubleAttributeHandle<Q> since(MaterialAttributesVersion version) {
			this.sinceImpl(version);
			return this;
		}
		
		@Override
		protected void fillFieldsUpTo(int newVers) {
			// Later slots receive the same range object as slot curr, not a copy of it.
			Arrays.fill(this.range,        curr+1, newVers + 1, this.range       [curr]);
			Arrays.fill(this.defaultValue, curr+1, newVers + 1, this.defaultValue[curr]);
		}
	
		@Override
		protected void validateCurrentData() {
			// Slot 0 starts non-null and later slots are copied forward, so only setRange(null)
			// can trigger this.
			if(this.range[curr] == null) {
				throw new RuntimeException("The value of range was not set!");
			}
		}
		
		public DoubleAttributeHandle<Q> addKind(Kind... kinds) {
			this.addKindImpl(kinds);
			return this;
		}

		public DoubleAttributeHandle<Q> removeKind(Kind... kinds) {
			this.removeKindImpl(kinds);
			return this;
		}

		public DoubleAttributeHandle<Q> addKindDbOnly(Kind... kinds) {
			this.addKindDbOnlyImpl(kinds);
			return this;
		}

		public DoubleAttributeHandle<Q> setRange(MaterialAttribute.DoubleAttributeRange range) {
			this.range[curr] = range;
			return this;
		}

		public DoubleAttributeHandle<Q> setDefault(double value) {
			this.defaultValue[curr] = value;
			return this;
		}
		
		@Override
		public void saveAttributes(MaterialAttribute[] dest, int offset, int stride) {
			// For example, with stride 10 (the key count) and offset 3 (this key's index), the
			// version 1 attribute lands in dest[13].
			for(int i = 0; i< this.kindFlags.length; ++i) {
				dest[i*stride + offset] = new MaterialAttribute.DoubleMaterialAttribute<Q>(
					this.key, this.range[i], this.defaultValue[i], this.kindFlags[i], this.dbKindFlags[i]);
			}
		}
	}
	
	/**
	 * Handle for enumerated attributes: in each version, every Kind has its own set of allowed
	 * values and its own default.
	 */
	final class ChoiceAttributeHandle <T extends Enum<T>> extends AttributeHandleBase implements AttributeHandle {
		private final MaterialAttributeKey.ChoiceAttributeKey<T> key;
		
		private final EnumMap<Kind, Set<T>>[] availableChoices;
		private final EnumMap<Kind, T>[] defaultValuesByKind;
		
		private ChoiceAttributeHandle(MaterialAttributeKey.ChoiceAttributeKey<T> key) {
			this.key = key;
			
			this.availableChoices = new EnumMap[MaterialAttributesVersion.COUNT];
			this.defaultValuesByKind = new EnumMap[MaterialAttributesVersion.COUNT];
			
			// Every set starts empty, so an enabled version fails validation until at least one
			// choice is added.
			this.availableChoices[0] = new EnumMap<Kind,Set<T>>(Kind.class);
			//At minimum all four kinds named in Kind.value enabled by default
			//The actual valid kinds for an attribute will depend on kindFlags
			this.availableChoices[0].put(Kind.PLASTIC, EnumSet.noneOf(key.adapter().enumClass()));
			this.availableChoices[0].put(Kind.FILLER, EnumSet.noneOf(key.adapter().enumClass()));
			this.availableChoices[0].put(Kind.PLASTIC_PLASTIC, EnumSet.noneOf(key.adapter().enumClass()));
			this.availableChoices[0].put(Kind.PLASTIC_FILLER, EnumSet.noneOf(key.adapter().enumClass()));
			this.defaultValuesByKind[0] = new EnumMap<Kind,T>(Kind.class);
		}
		
		public ChoiceAttributeHandle<T> since(MaterialAttributesVersion version) {
			this.sinceImpl(version);
			return this;
		}
		
		@Override
		protected void fillFieldsUpTo(int newVers) {
			//The loop below already prepares the EnumMap in curr+1. If curr already 
			//is the element before newVers, we don't need to prepare the same map twice
			if(curr < newVers - 1) {
				// The intermediate slots share the map objects of curr instead of copies; curr
				// only advances past them, so they are never edited again.
				Arrays.fill(this.availableChoices,    curr+1, newVers, this.availableChoices   [curr]);
				Arrays.fill(this.defaultValuesByKind, curr+1, newVers, this.defaultValuesByKind[curr]);
			}
			
			//To copy sets we need a deep copy
			this.availableChoices[newVers] = new EnumMap<Kind,Set<T>>(Kind.class);
			for(var entry : this.availableChoices[curr].entrySet()) {
				this.availableChoices[newVers].put(entry.getKey(), EnumSet.copyOf(entry.getValue()));
			}
			
			// A shallow EnumMap copy is enough here because the values are enum constants.
			this.defaultValuesByKind[newVers] = new EnumMap<Kind, T>(this.defaultValuesByKind[curr]);
		}

		@Override
		protected void validateCurrentData() {
			// A version with no kind enabled needs neither choices nor a default; database-only
			// bits are not counted here.
			if(this.kindFlags[curr] == 0) {
				return;
			}
			
			// Both checks look at all kinds together: one non-empty set for any kind passes, and
			// so does a default for any single kind.
			if(this.availableChoices[curr].values().stream().allMatch(Set::isEmpty)) {
				throw new RuntimeException("No available choice were provided!");
			}
			if(this.defaultValuesByKind[curr].isEmpty()) {
				throw new RuntimeException("No default value was set!");
			}
		}
		
		public ChoiceAttributeHandle<T> addKind(Kind... kinds) {
			this.addKindImpl(kinds);
			return this;
		}

		public ChoiceAttributeHandle<T> removeKind(Kind... kinds) {
			this.removeKindImpl(kinds);
			return this;
		}

		public ChoiceAttributeHandle<T> addKindDbOnly(Kind... kinds) {
			this.addKindDbOnlyImpl(kinds);
			return this;
		}
		
		public ChoiceAttributeHandle<T> addChoice(T value) {
			// Only kinds enabled in the current kindFlags receive the value, so addKind must come
			// first; kinds added only through addKindDbOnly are skipped. setDefault follows the
			// same rule.
			for(Kind kind : Kind.setToList(this.kindFlags[curr])) {
				this.addChoiceForKind(kind, value);
			}
			return this;
		}
	
		public ChoiceAttributeHandle<T> addChoiceForKind(Kind kind, T value) {
			this.availableChoices[curr].get(kind).add(value);
			return this;
		}

		public ChoiceAttributeHandle<T> setDefault(T value) {
			for(Kind kind : Kind.setToList(this.kindFlags[curr])) {
				this.setDefaultForKind(kind, value);
			}
			return this;
		}

		public ChoiceAttributeHandle<T> setDefaultForKind(Kind kind, T value) {
			this.defaultValuesByKind[curr].put(kind, value);
			return this;
		}
		
		@Override
		public void saveAttributes(MaterialAttribute[] dest, int offset, int stride) {
			for(int i = 0; i< this.kindFlags.length; ++i) {
				dest[i*stride + offset] = new MaterialAttribute.ChoiceMaterialAttribute<T>(
					this.key, 
					this.availableChoices[i], 
					this.defaultValuesByKind[i], 
					this.kindFlags[i], this.dbKindFlags[i]);
			}
		}
	}
	
	final class StringAttributeHandle extends AttributeHandleBase implements AttributeHandle {
		private final MaterialAttributeKey.StringAttributeKey key;
		
		private final int[] maxLength;
		private final String[] defaultValue;
		
		private StringAttributeHandle(MaterialAttributeKey.StringAttributeKey key) {
			this.key = key;
			
			this.maxLength = new int[MaterialAttributesVersion.COUNT];
			this.defaultValue = new String[MaterialAttributesVersion.COUNT];
			
			// Slot 0 starts with a maximum length of 0 and an empty default, so the first length
			// change has to be expandLength.
			this.maxLength[0] = 0;
			this.defaultValue[0] = "";
		}
		
		public StringAttributeHandle since(MaterialAttributesVersion version) {
			this.sinceImpl(version);
			return this;
		}
		
		@Override
		protected void fillFieldsUpTo(int newVers) {
			Arrays.fill(this.maxLength,    curr+1, newVers + 1, this.maxLength   [curr]);
			Arrays.fill(this.defaultValue, curr+1, newVers + 1, this.defaultValue[curr]);
		}

		@Override
		protected void validateCurrentData() {}
		
		public StringAttributeHandle addKind(Kind... kinds) {
			this.addKindImpl(kinds);
			return this;
		}

		public StringAttributeHandle removeKind(Kind... kinds) {
			this.removeKindImpl(kinds);
			return this;
		}

		public StringAttributeHandle addKindDbOnly(Kind... kinds) {
			this.addKindDbOnlyImpl(kinds);
			return this;
		}
		
		/**
		 * Requires a strictly larger length: from 0, expandLength(50) succeeds, and a second
		 * expandLength(50) throws.
		 */
		public StringAttributeHandle expandLength(int newLength) {
			if(newLength <= this.maxLength[curr]) {
				throw new RuntimeException(
					"Attempted to \"\"\"expand\"\"\" the attribute %s from %d to %d characters".formatted(
						this.key.name(), this.maxLength[curr], newLength
					)
				);
			}
			this.maxLength[curr] = newLength;
			return this;
		}

		/**
		 * The reverse of expandLength: newLength must be strictly below the current limit.
		 */
		public StringAttributeHandle shrinkLength(int newLength) {
			if(newLength >= this.maxLength[curr]) {
				throw new RuntimeException(
					"Attempted to \"\"\"shrink\"\"\" the attribute %s from %d to %d characters".formatted(
						this.key.name(), this.maxLength[curr], newLength
					)
				);
			}
			this.maxLength[curr] = newLength;
			return this;
		}

		public StringAttributeHandle setDefault(String value) {
			this.defaultValue[curr] = value;
			return this;
		}
		
		@Override
		public void saveAttributes(MaterialAttribute[] dest, int offset, int stride) {
			for(int i = 0; i< this.kindFlags.length; ++i) {
				dest[i*stride + offset] = new MaterialAttribute.StringMaterialAttribute(
					this.key, 
					this.maxLength[i], 
					this.defaultValue[i],
					this.kindFlags[i], this.dbKindFlags[i]);
			}
		}
	}
	
	final class DateTimeAttributeHandle extends AttributeHandleBase implements AttributeHandle {
		private final MaterialAttributeKey.DateTimeAttributeKey key;
		
		private final LocalDateTime[] defaultValue;
		
		private DateTimeAttributeHandle(MaterialAttributeKey.DateTimeAttributeKey key) {
			this.key = key;
			
			this.defaultValue = new LocalDateTime[MaterialAttributesVersion.COUNT];
			// This stays the default in every version until setDefault is called.
			this.defaultValue[0] = LocalDateTime.MIN;
		}
		
		public DateTimeAttributeHandle since(MaterialAttributesVersion version) {
			this.sinceImpl(version);
			return this;
		}
		
		@Override
		protected void fillFieldsUpTo(int newVers) {
			Arrays.fill(this.defaultValue, curr+1, newVers + 1, this.defaultValue[curr]);
		}

		@Override
		protected void validateCurrentData() {
			//Nothing to check
		}
		
		public DateTimeAttributeHandle addKind(Kind... kinds) {
			this.addKindImpl(kinds);
			return this;
		}

		public DateTimeAttributeHandle removeKind(Kind... kinds) {
			this.removeKindImpl(kinds);
			return this;
		}

		public DateTimeAttributeHandle addKindDbOnly(Kind... kinds) {
			this.addKindDbOnlyImpl(kinds);
			return this;
		}
		
		public DateTimeAttributeHandle setDefault(LocalDateTime value) {
			this.defaultValue[curr] = value;
			return this;
		}
		
		@Override
		public void saveAttributes(MaterialAttribute[] dest, int offset, int stride) {
			for(int i = 0; i< this.kindFlags.length; ++i) {
				dest[i*stride + offset] = new MaterialAttribute.DateTimeMaterialAttribute(
					this.key,
					this.defaultValue[i], this.kindFlags[i], this.dbKindFlags[i]
				);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private final HashMap<MaterialAttributeKey, AttributeHandle> handles = new HashMap<>();
	/**
	 * Its count() sets the row width of the built array, and each key's index() selects the
	 * column.
	 */
	private final MaterialAttributeKey.KeySet keySet;
	
	public MaterialAttributeTableBuilder(MaterialAttributeKey.KeySet keySet) {
		this.keySet = keySet;
	}
	
	/**
	 * The map keeps one handle per key, so describing the same key again replaces the earlier
	 * handle and all of its configuration.
	 */
	public <Q extends Quantity<Q>> DoubleAttributeHandle<Q> describeAttribute(MaterialAttributeKey.DoubleAttributeKey<Q> key) {
		final var handle = new DoubleAttributeHandle<Q>(key);
		this.handles.put(key, handle);
		return handle;
	}
	
	public <T extends Enum<T>> ChoiceAttributeHandle<T> describeAttribute(MaterialAttributeKey.ChoiceAttributeKey<T> key) {
		final var handle = new ChoiceAttributeHandle<T>(key);
		this.handles.put(key, handle);
		return handle;
	}
	
	public StringAttributeHandle describeAttribute(MaterialAttributeKey.StringAttributeKey key) {
		final var handle = new StringAttributeHandle(key);
		this.handles.put(key, handle);
		return handle;
	}
	
	public DateTimeAttributeHandle describeAttribute(MaterialAttributeKey.DateTimeAttributeKey key) {
		final var handle = new DateTimeAttributeHandle(key);
		this.handles.put(key, handle);
		return handle;
	}
	
	/**
	 * Puts each attribute at version * keyCount + key.index(). Keys without a handle leave null
	 * slots. No handle is validated or finished here, so each needs done() first.
	 */
	public MaterialAttributeTable build() {
		final int keyCount = this.keySet.count();
		
		var arr = new MaterialAttribute[keyCount * MaterialAttributesVersion.COUNT];
		
		for(Map.Entry<MaterialAttributeKey, AttributeHandle> entry : this.handles.entrySet()) {
			final MaterialAttributeKey key = entry.getKey();
			final AttributeHandle handle = entry.getValue();
			
			handle.saveAttributes(arr, key.index(), keyCount);
		}
		
		return new MaterialAttributeTable(arr, this.keySet);
	}
}
