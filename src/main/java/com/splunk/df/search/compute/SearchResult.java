/*
 * Defines the record that the operator interfaces take and return: a serializable, comparable set
 * of field values keyed by FieldMeta. FieldMeta carries a field's name plus a sequence, a type and
 * an intermediary flag, but equality and hashing depend on the name alone, so any two metas with
 * the same name address the same map entry. FieldMeta also builds companion metas whose names put
 * a fixed prefix before the field's name, creating each one lazily and once per instance.
 * SRContext counts results in a partition, and the abstract methods leave storage, seeds, sids,
 * tags and context to implementations.
 */
package com.splunk.df.search.compute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface SearchResult extends Serializable, ComputeEngineConstants, Comparable {

	/**
	 * Metas created through newFieldMeta, concat or the derived-name getters start as UNKNOWN;
	 * setType can change that later.
	 */
	enum FieldType { TIME_FIELD, STR_FIELD, UNKNOWN }

	/**
	 * Nested in an interface, so the class is implicitly public and static, and instances need no
	 * enclosing result.
	 */
	public class FieldMeta implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String fieldName;
		/**
		 * Cached at construction from fieldName, which must be non-null for the four-argument
		 * constructor; the no-arg constructor stores -1 instead.
		 */
		private final int hashCode;
		/**
		 * sequence and type are mutable but take no part in equals or hashCode, so changing them
		 * does not move a meta within a hash map.
		 */
		private int sequence;
		private FieldType type;
		private final boolean intermediary;
		/**
		 * Lazily filled caches for the derived companion metas: each getter creates its meta on
		 * the first call and returns the same instance afterwards. These fields are not transient,
		 * so filled caches travel with a serialized meta.
		 */
		private FieldMeta mvName = null;
		private FieldMeta prestatsCountName;
		private FieldMeta prestatsSumName;
		private FieldMeta prestatsSumSquaredName;
		private FieldMeta prestatsMVFieldName;
		private FieldMeta prestatsPercName;
		private FieldMeta prestatsEarliestTimeName;
		private FieldMeta prestatsLatestTimeName;
		private FieldMeta prestatsSparklineName;
		private FieldMeta prestatsListName;
		private FieldMeta prestatsThresholdMin;
		private FieldMeta prestatsThresholdMax;
		private FieldMeta prestatsThresholdMinStr;
		private FieldMeta prestatsThresholdMaxStr;
		private FieldMeta prestatsThresholdFirst;
		private FieldMeta prestatsThresholdLast;

		/**
		 * Leaves fieldName null and hashCode -1; methods that read the name need a meta built with
		 * a name.
		 */
		public FieldMeta() {
			this.fieldName = null;
			this.hashCode = -1;
			this.intermediary = false;
		}
		public FieldMeta(final String fieldName, int sequence, FieldType type, final boolean intermediary) {
			this.fieldName = fieldName;
			this.hashCode = fieldName.hashCode();
			this.sequence = sequence;
			this.type = type;
			this.intermediary = intermediary;
		}

		/**
		 * Derived metas come from newFieldMeta, so they carry sequence -1, type UNKNOWN and
		 * intermediary false, whatever this meta's own values are.
		 */
		public FieldMeta getPrestatsListName() {
			if (this.prestatsListName == null) {
				this.prestatsListName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_li_", fieldName));
			}
			return this.prestatsListName;
		}

		public FieldMeta getPrestatsSparklineName() {
			if (this.prestatsSparklineName == null) {
				this.prestatsSparklineName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_sl_", fieldName));
			}
			return this.prestatsSparklineName;
		}

		public FieldMeta getPrestatsEarliestTimeName() {
			if (this.prestatsEarliestTimeName == null) {
				this.prestatsEarliestTimeName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_et_", fieldName));
			}
			return this.prestatsEarliestTimeName;
		}
		public FieldMeta getPrestatsLatestTimeName() {
			if (this.prestatsLatestTimeName == null) {
				this.prestatsLatestTimeName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_lt_", fieldName));
			}
			return this.prestatsLatestTimeName;
		}
		public FieldMeta getPrestatsPercName() {
			if (this.prestatsPercName == null) {
				this.prestatsPercName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_rd_", fieldName));
			}
			return this.prestatsPercName;
		}
		public FieldMeta getPrestatsMVFieldName() {
			if (this.prestatsMVFieldName == null) {
				this.prestatsMVFieldName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_vm_", fieldName));
			}
			return this.prestatsMVFieldName;
		}
		public FieldMeta getPrestatsSumSquaredName() {
			if (this.prestatsSumSquaredName == null) {
				this.prestatsSumSquaredName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_ss_", fieldName));
			}
			return this.prestatsSumSquaredName;
		}
		public FieldMeta getMvName() {
			if (this.mvName == null) {
				this.mvName = FieldMeta.newFieldMeta(String.format("%s%s", "__mv_", fieldName));
			}
			return this.mvName;
		}
		/**
		 * Example: for a meta named bytes this returns a meta named psrsvd_nc_bytes, and repeat
		 * calls return that same object.
		 */
		public FieldMeta getPrestatsCountName() {
			if (this.prestatsCountName == null) {
				this.prestatsCountName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_nc_", fieldName));
			}
			return this.prestatsCountName;
		}
		public FieldMeta getPrestatsSumName() {
			if (this.prestatsSumName == null) {
				this.prestatsSumName = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_sm_", fieldName));
			}
			return this.prestatsSumName;
		}
		public static FieldMeta newFieldMeta(final String fieldName) {
			return new FieldMeta(fieldName, -1, FieldType.UNKNOWN, false);
		}
		/**
		 * Differs from newFieldMeta only in letting the caller set intermediary.
		 */
		public static FieldMeta newFieldMeta_(final String fieldName, final boolean intermediary) {
			return new FieldMeta(fieldName, -1, FieldType.UNKNOWN, intermediary);
		}
		/**
		 * intermediary is final, so this returns a copy with the same name, sequence and type
		 * instead of changing this meta; the copy starts with empty derived caches.
		 */
		public FieldMeta setIsIntermediary(final boolean intermediary) {
			return new FieldMeta(this.fieldName, this.sequence, this.type, intermediary);
		}
		public boolean isIntermediary() {
			return intermediary;
		}
		public String fieldName() {
			return this.fieldName;
		}
		public int hashCode() {
			return this.hashCode;
		}
		public int sequence() {
			return this.sequence;
		}
		public void setSequence(int sequence) {
			this.sequence = sequence;
		}
		public FieldType type() {
			return this.type;
		}
		public void setType(FieldType type) {
			this.type = type;
		}
		public int length() {
			return this.fieldName.length();
		}
		public char charAt(int idx) {
			return this.fieldName.charAt(idx);
		}
		/**
		 * The new name is this name followed by rhs's name, with sequence reset to -1 and type to
		 * UNKNOWN, while intermediary comes from this meta and not from rhs. Example: a concat b
		 * yields ab.
		 */
		public FieldMeta concat(final FieldMeta rhs) {
			return new FieldMeta(String.format("%s%s", fieldName(), rhs.fieldName()), -1, FieldType.UNKNOWN, intermediary);
		}
		/**
		 * Compares names only and casts rhs without a type check, so rhs must be a FieldMeta. Two
		 * metas with the same name but different sequence, type or intermediary flag are equal,
		 * which matches hashCode.
		 */
		@Override
		public boolean equals(final Object rhs) {
			return this.fieldName.equals(((FieldMeta)rhs).fieldName());
		}
		/**
		 * prepend and reset keep sequence, type and intermediary but build a new name, so the
		 * result hashes and compares by that new name.
		 */
		public FieldMeta prepend(final String prefix) {
			return new FieldMeta(String.format("%s%s", prefix, this.fieldName), this.sequence, this.type, this.intermediary);
		}
		public FieldMeta reset(final String newFieldName) {
			return new FieldMeta(newFieldName, this.sequence, this.type, this.intermediary);
		}
		public String toString() {
			return fieldName;
		}
		/**
		 * The threshold getters follow the same lazy pattern as the other derived getters, each
		 * with its own prefix.
		 */
		public FieldMeta getPrestatsThresholdMin() {
			if (this.prestatsThresholdMin == null) {
				this.prestatsThresholdMin = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_nn_", fieldName));
			}
			return this.prestatsThresholdMin;
		}
		
		public FieldMeta getPrestatsThresholdMax() {
			if (this.prestatsThresholdMax == null) {
				this.prestatsThresholdMax = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_nx_", fieldName));
			}
			return this.prestatsThresholdMax;
		}
		
		public FieldMeta getPrestatsThresholdMinStr() {
			if (this.prestatsThresholdMinStr == null) {
				this.prestatsThresholdMinStr = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_sn_", fieldName));
			}
			return this.prestatsThresholdMinStr;
		}
		
		public FieldMeta getPrestatsThresholdMaxStr() {
			if (this.prestatsThresholdMaxStr == null) {
				this.prestatsThresholdMaxStr = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_sx_", fieldName));
			}
			return this.prestatsThresholdMaxStr;
		}
		
		public FieldMeta getPrestatsThresholdFirst() {
			if (this.prestatsThresholdFirst == null) {
				this.prestatsThresholdFirst = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_fi_", fieldName));
			}
			return this.prestatsThresholdFirst;
		}
		
		public FieldMeta getPrestatsThresholdLast() {
			if (this.prestatsThresholdLast == null) {
				this.prestatsThresholdLast = FieldMeta.newFieldMeta(String.format("%s%s", "psrsvd_la_", fieldName));
			}
			return this.prestatsThresholdLast;
		}
	}
	
	/**
	 * Holds a running count for one partition: each addSrsInPartition call adds one to a long
	 * counter that starts at zero.
	 */
	public class SRContext implements Serializable {
		private static final long serialVersionUID = 1L;
		private long numSrsInPartiton = 0;
		public SRContext(int parId) {
		}
		public void addSrsInPartition() {
			++numSrsInPartiton;
		}
		public long getSrsInPartition() {
			return numSrsInPartiton;
		}
	}
	
	/**
	 * Each override only forwards to HashMap, so behaviour matches HashMap; with FieldMeta keys,
	 * lookups therefore match by field name.
	 */
	public class SRHashMap<K, V> extends HashMap<K, V> {
		private static final long serialVersionUID = 1L;
		public SRHashMap(int size) {
			super(size);
		}
		public SRHashMap() {
			super();
		}
		public SRHashMap(int size, float ratio) {
			super(size, ratio);
		}
		public SRHashMap(Map<K, V> rhs) {
			super(rhs);
		}
		@Override
		public V get(Object rhs) {
			return super.get(rhs);
		}
		@Override
		public V put(K key, V value) {
			return super.put(key, value);
		}
		@Override
		public V remove(Object rhs) {
			return super.remove(rhs);
		}
		@Override
		public boolean remove(Object key, Object value) {
			return super.remove(key, value);
		}
		@Override
		public V replace(K key, V value) {
			return super.replace(key, value);
		}
	}
	/**
	 * Interface fields are implicitly public, static and final, so every SearchResult shares this
	 * one _time meta; calling setSequence or setType on it changes it for all users.
	 */
	public FieldMeta _TIME_FIELD_META = FieldMeta.newFieldMeta("_time");

	public abstract FieldMeta[] getFieldNames();
	public abstract Object[] getFieldValues();
	public abstract SRHashMap<FieldMeta, Object> getDataMap();
	public abstract LinkedHashMap<FieldMeta, Object> getLinkedDataMap();
	public abstract Object getFieldValue(final FieldMeta fieldMeta);
	public abstract int getSize();
	public abstract boolean containsField(final FieldMeta fm);
	public abstract void updateField(final FieldMeta fm, final Object val);
	public abstract void setField(final FieldMeta fm, final Object value);
	public abstract void unsetField(final FieldMeta fm);
	public abstract boolean isEmpty();
	/**
	 * seed is boxed, and SearchResultComparator uses it to break a tie only when both results
	 * return a non-null seed.
	 */
	public abstract void setSeed(long rhs);
	public abstract Long seed();
	public abstract void renameField(final FieldMeta origField, final FieldMeta newField);
	public abstract void setSid(final String sid);
	public abstract String sid();
	public abstract SearchResult filterMVs();
	public abstract void setContext(SRContext lhs);
	public abstract SRContext getContext();
	public abstract void tagObject(Object lhs);
	public abstract Object getTaggedObject();
	public abstract void unsetTag();
}
