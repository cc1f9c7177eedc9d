/*
 * Holds one search result row in two forms kept side by side: a map from field metadata to value
 * for lookup, and parallel name and value arrays that hashing, equality, ordering and export read.
 * Constructors fill both forms from arrays, pairs, another result, a CSV record or ready-made
 * parts. The mutators write the map first, then rebuild both arrays from the map's keys and values
 * and mark the cached hash dirty. hashCode reuses its cached value until a mutator or setSeed
 * marks it dirty again. filterMVs builds a new result where "__mv_" marker fields expand their
 * companion field and are themselves dropped.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.MultiValueFieldParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

public class SearchResultImpl implements SearchResult {
	static final Logger logger = Logger.getLogger(SearchResultImpl.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Last computed hash; only returned while dirty is false and hashCodeCalculated is true.
	 */
	private int cachedHashCode;
	private boolean dirty = true;
	private boolean hashCodeCalculated = false;
	private String sid;
	/**
	 * Null means no seed; the protected accessors translate null to and from -1, so a seed of -1
	 * cannot be held through them.
	 */
	private Long seed;
	private Object tag = null;
	
	protected int _getCachedHashCode() {
		return cachedHashCode;
	}

	protected void _setCachedHashCode(int cachedHashCode) {
		this.cachedHashCode = cachedHashCode;
	}

	protected boolean _getDirty() {
		return dirty;
	}

	protected void _setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	protected boolean _getHashCodeCalculated() {
		return hashCodeCalculated;
	}

	protected void _setHashCodeCalculated(boolean hashCodeCalculated) {
		this.hashCodeCalculated = hashCodeCalculated;
	}

	protected long _getSeed() {
		if (this.seed != null) return this.seed;
		return -1;
	}

	protected void _setSeed(long seed) {
		if (seed == -1) this.seed = null;
		else this.seed = seed;
	}

	protected String _getSid() {
		return sid;
	}

	protected void _setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * The no-arg constructor leaves this null; every other constructor sets it.
	 */
	private final SRHashMap<FieldMeta, Object> data;
	private FieldMeta[] fieldNames;

	/**
	 * Index i here belongs to fieldNames[i]; equals, compareTo and hashCode walk these arrays, not
	 * the map.
	 */
	private Object[] fieldValues;
	private int size;
	/**
	 * Transient, so it is not serialized and reads back as null.
	 */
	private transient SRContext context = null;
	
	SearchResultImpl() {
		this.data = null;
	}

	/**
	 * Both arrays are kept by reference, not copied. If a name repeats, the map keeps the later
	 * value while the arrays and size still count both entries.
	 */
	SearchResultImpl(FieldMeta[] fieldNames, Object[] fieldValues) {
		SRHashMap<FieldMeta, Object> localData = new SRHashMap<FieldMeta, Object>(
				fieldNames.length * 2);
		this.fieldNames = fieldNames;
		this.fieldValues = fieldValues;
		int len = fieldNames.length;
		this.size = len;
		for (int i = 0; i < len; i++) {
			localData.put(fieldNames[i], fieldValues[i]);
		}
		this.data = localData;
	}
	
	SearchResultImpl(List<Pair<FieldMeta,Object>> pairs) {
		size = pairs.size();
		fieldNames = new FieldMeta[size];
		fieldValues = new Object[size];
		data = new SRHashMap<>(size);
		for (int i = 0; i < size; i++) {
			FieldMeta fieldName = pairs.get(i).first();
			Object fieldValue = pairs.get(i).second();
			fieldNames[i] = fieldName;
			fieldValues[i] = fieldValue;
			data.put(fieldName, fieldValue);
		}
	}

	/**
	 * The arrays are copied with arraycopy, so reassigning slots here does not touch src, but the
	 * value objects themselves are shared.
	 */
	SearchResultImpl(SearchResult src) {
		SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(src.getDataMap());
		FieldMeta[] srcFlds = src.getFieldNames();
		Object[] srcVals = src.getFieldValues();
		FieldMeta[] fields = new FieldMeta[srcFlds.length];
		Object[] vals = new Object[srcVals.length];
		System.arraycopy(src.getFieldNames(), 0, fields, 0, srcFlds.length);
		System.arraycopy(srcVals, 0, vals, 0, srcVals.length);
		this.data = data;
		this.fieldNames = fields; 
		this.fieldValues = vals;
		this.size = fieldNames.length;
	}
	
	/**
	 * Everything is taken by reference; the caller must pass a map and arrays that agree.
	 */
	SearchResultImpl(SRHashMap<FieldMeta, Object> data, FieldMeta[] fieldNames, Object[] fieldValues) {
		this.data = data;
		this.fieldNames = fieldNames;
		this.fieldValues = fieldValues;
		this.size = this.fieldNames.length;
	}
	
	/**
	 * Fields beyond the record width get no map entry and a null array value, and extra CSV
	 * columns are ignored. For example, 3 fields and 2 values give size 3, 2 map entries and
	 * fieldValues[2] null.
	 */
	SearchResultImpl(FieldMeta[] fieldNames, CSVRecord csvData) {
		FieldMeta fieldName = null;
		Object fieldValue = null;
		String fieldValueStr = null;
		FieldType type = null;
		
		// Track the bounds for the two arrays; identical="metadata.size()", potentially differing="dataSize" 
		final int metadataSize = fieldNames.length;
		final int dataSize = csvData.size();
		// Sized for all fields even when the record has fewer values; missing trailing values stay null
		SRHashMap<FieldMeta, Object> localData = new SRHashMap<FieldMeta, Object>(metadataSize * 2);
		data = localData;
		this.size = metadataSize;
		this.fieldNames = fieldNames;
		this.fieldValues = new Object[metadataSize];
		
		for (int i = 0; i < metadataSize; i++) {
			fieldName = fieldNames[i];
			fieldValue = null;
			if (i < dataSize) {
				fieldValueStr = csvData.get(i);
				type = fieldName.type();
				fieldValue = getFieldValue(fieldName, type, fieldValueStr);
				localData.put(fieldName, fieldValue);
				this.fieldValues[i] = fieldValue;
			}
		}
	}

	/**
	 * Mixes each name and value pairwise in array order with multiplier 31, then the seed if set.
	 * For one field whose name hashes to 2 and value to 3, with no seed: (1*31+2)*31+3 = 1026.
	 */
	private int getHashCode(FieldMeta[] fieldNames, Object[] fieldValues) {
		if ((!this.dirty) && (this.hashCodeCalculated)) {
			return this.cachedHashCode;
		}
		int prime = 31;
		int hashCode = 1;
		int size = fieldNames.length;
		for (int i = 0; i < size; i++) {
			FieldMeta fieldName = fieldNames[i];
			hashCode = hashCode * 31 + (fieldName != null ? fieldName.hashCode() : 0);
			Object fieldValue = fieldValues[i];
			hashCode = hashCode * 31 + (fieldValue != null ? fieldValue.hashCode() : 0);
		}
		if (this.seed != null) {
			hashCode = hashCode * 31 + this.seed.hashCode();
		}
		this.cachedHashCode = hashCode;
		this.hashCodeCalculated = true;
		this.dirty = false;
		return this.cachedHashCode;
	}

	/**
	 * A TIME_FIELD always becomes a TimeField. Otherwise, text equal to the string form of a
	 * NullField becomes that NullField, and anything else becomes a StringField.
	 */
	private static Object getFieldValue(FieldMeta fieldName, FieldType type, String fieldValueStr) {
		if (type.equals(FieldType.TIME_FIELD)) {
			return new SearchResultFactory.TimeField(fieldValueStr);
		}
		SearchResultFactory.NullField nullValue = new SearchResultFactory.NullField(true);
		String value = fieldValueStr;
		if (value.equals(nullValue.toString())) {
			return nullValue;
		}
		return new SearchResultFactory.StringField(value);
	}

	@Override
	public Object getFieldValue(FieldMeta fieldName) {
		return this.data.get(fieldName);
	}

	@Override
	public FieldMeta[] getFieldNames() {
		return this.fieldNames;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	/**
	 * Checks cheap things first: size, then the cached hash, then values index by index. Names are
	 * not compared on their own; they count only through the hash.
	 */
	public boolean equals(Object rhs) {
		if (rhs == null) {
			return false;
		}
		if (rhs == this) {
			return true;
		}
		SearchResult rhsSr = (SearchResult) rhs;
		if (rhsSr.getSize() != this.getSize()) {
			return false;
		}
		if (this.hashCode() != rhsSr.hashCode()) {
			return false;
		}
		int len = this.fieldNames.length;
		int i = 0;
		Object rhsVal = null;
		Object lhsVal = null;
		Object[] rhsVals = rhsSr.getFieldValues();
		Object[] lhsVals = this.fieldValues;
		for (i = 0; i < len; i++) {
			rhsVal = rhsVals[i];
			lhsVal = lhsVals[i];
			if ((lhsVal == null) && (rhsVal == null)) {
				continue;
			}
			if ((lhsVal == null) && (rhsVal != null)) {
				return false;
			}
			if ((lhsVal != null) && (rhsVal == null)) {
				return false;
			}
			// The same object in both slots needs no further check.
			if (lhsVal != rhsVal) {
				// FAIL FAST ON HASHCODE
				if (lhsVal.hashCode() != rhsVal.hashCode()) {
					return false;
				}
				// IF HASHCODE OF BOTH VALUES ARE THE SAME, WASTE SOME PERFORMANCE TO ENSURE IT'S THE SAME STRING-AS-STRING
				// mvFields can be created in the following ways: 
				//   1. mv command creates a string of values separated with space with empty string as fallback when result value is empty
				//   2. mvexpand creates an array of string where each entry is a single value in multivalue field
				// In a search like the following, it's impossible to tell if the mv field comes from 1 or 2 and thus, has to be handled by comparing
				// string representations of them
				// | mvexpand mv | stats values(mv)
				if (rhsVal instanceof String && lhsVal instanceof SearchResultFactory.StringField) {
					lhsVal = ((SearchResultFactory.StringField) lhsVal).toString();
				}
				if (lhsVal instanceof String && rhsVal instanceof SearchResultFactory.StringField) {
					rhsVal = ((SearchResultFactory.StringField) rhsVal).toString();
				}
				//   * When comparing Strings with Strings, be strict
				//   * When comparing StringField with StringField, no special handling is needed
				//   * When only ONE of the values are String, convert the other one to String and compare them as if they are Strings
				if (! lhsVal.equals(rhsVal)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean containsField(FieldMeta fieldName) {
		return this.data.containsKey(fieldName);
	}

	@Override
	public SRHashMap<FieldMeta, Object> getDataMap() {
		return this.data;
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public LinkedHashMap<FieldMeta, Object> getLinkedDataMap() {
		// Follows fieldNames order, so the result keeps array order even where the map iterates
		// differently.
		LinkedHashMap dataMap = new LinkedHashMap();
		FieldMeta[] fieldNames = getFieldNames();
		for (FieldMeta fieldName : fieldNames) {
			dataMap.put(fieldName, this.data.get(fieldName));
		}
		return dataMap;
	}

	public int hashCode() {
		return getHashCode(this.fieldNames, this.fieldValues);
	}

	@Override
	public Object[] getFieldValues() {
		return this.fieldValues;
	}

	@Override
	public String toString() {
		// Iterates the map's keys rather than the arrays. Array values are printed element by
		// element instead of as an array reference.
		String[] arr = new String[this.data.size()];
		int i = 0;
		for (FieldMeta fm : this.data.keySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(fm.fieldName());
			sb.append("=");
			Object val = this.data.get(fm);
			if (val instanceof Object[]) {
				sb.append(Arrays.toString((Object[])val));
			} else {
				sb.append(val);
			}
			arr[i++] = sb.toString();
		}
		return Arrays.toString(arr);
	}

	@Override
	public void updateField(FieldMeta fieldName, Object fieldValue) {
		this.data.put(fieldName, fieldValue);
		this.fieldNames = this.data.keySet().toArray(new FieldMeta[this.fieldNames.length]);
		this.fieldValues = this.data.values().toArray(new Object[this.fieldValues.length]);
		this.dirty = true;
	}

	@Override
	public void setField(FieldMeta fieldName, Object fieldValue) {
		this.data.put(fieldName, fieldValue);
		this.size = this.data.size();
		this.fieldNames = this.data.keySet().toArray(new FieldMeta[this.size]);
		this.fieldValues = this.data.values().toArray(new Object[this.size]);
		this.dirty = true;
	}

	@Override
	public void unsetField(FieldMeta fieldName) {
		this.data.remove(fieldName);
		this.size = this.data.size();
		this.fieldNames = this.data.keySet().toArray(new FieldMeta[this.size]);
		this.fieldValues = this.data.values().toArray(new Object[this.size]);
		this.dirty = true;
	}

	@Override
	public boolean isEmpty() {
		return this.data.isEmpty();
	}

	@Override
	public void renameField(FieldMeta oldName, FieldMeta newName) {
		this.data.put(newName, this.data.remove(oldName));
		this.size = this.data.size();
		this.fieldNames = this.data.keySet().toArray(new FieldMeta[this.size]);
		this.fieldValues = this.data.values().toArray(new Object[this.size]);
		this.dirty = true;
	}

	@Override
	public int compareTo(Object rhs) {
		Object rhsVal = null;
		Object lhsVal = null;
		SearchResult rhsSr = (SearchResult) rhs;
		Object[] rhsVals = rhsSr.getFieldValues();
		FieldMeta[] lhsFields = getFieldNames();
		Object[] lhsVals = getFieldValues();
		int len = Math.min(lhsFields.length, rhsVals.length);
		for (int i = 0; i < len; i++) {
			lhsVal = lhsVals[i];
			rhsVal = rhsVals[i];
			int ret = SearchResultFactory.getInstance().compareTo(lhsVal, rhsVal);
			if (ret != 0) {
				return ret;
			}
		}
		return Integer.compare(lhsFields.length, rhsVals.length);
	}

	@Override
	public void setSid(String sid) {
		this.sid = sid;
	}

	@Override
	public String sid() {
		return this.sid;
	}

	@Override
	public SearchResult filterMVs() {
		FieldMeta[] fields = this.fieldNames;
		Object[] vals = this.fieldValues;
		int len = fields.length;
		ArrayList<FieldMeta> retFlds = new ArrayList<SearchResult.FieldMeta>(len);
		ArrayList<Object> retVals = new ArrayList<Object>(len);
		SRHashMap<FieldMeta, Object> data = new SRHashMap<>(len * 2);
		FieldMeta field;
		Object val;
		String mvPrefix = "__mv_";
		HashMap<String, String> mvFields = new HashMap<>();
		// First pass: each field named "__mv_X" with a non-null, non-empty value records X mapped
		// to that value's string form.
		for (int i = 0; i < len; i++) {
			field = fields[i];
			// LOGIC TO UNCOMPRESS MV FIELDS PUT IN PLACE FOR EXPORT
			if ((field.length() >= mvPrefix.length())
					&& (field.fieldName().startsWith(mvPrefix))
					&& (vals[i] != null) && (String.valueOf(vals[i]).length() != 0)) {
				mvFields.put(field.fieldName().substring(mvPrefix.length()), String.valueOf(vals[i]));
			}
		}
		for (int i = 0; i < len; i++) {
			field = fields[i];
			val = vals[i];
			// LOGIC TO UNCOMPRESS MV FIELDS PUT IN PLACE FOR EXPORT
			if (mvFields.containsKey(field.fieldName())) {
				retFlds.add(field);
				Object[] parsedValues;
				// An array value is used as is; otherwise the marker's string is parsed. Either
				// way the values are joined with single spaces, so Object[]{"a","b"} becomes "a
				// b".
				if (val instanceof Object[]) {
					parsedValues = (Object[])val;
				} else {
					parsedValues = MultiValueFieldParser.parse(mvFields.get(field.fieldName()));
				}
				String parsedValuesStr = Arrays.stream(parsedValues).map(obj -> obj.toString()).collect(Collectors.joining(" "));
				retVals.add(parsedValuesStr);
				data.put(field, parsedValuesStr);
			} else if ((field.length() < mvPrefix.length())
					|| (! field.fieldName().startsWith(mvPrefix))) {
				// mv marker fields themselves are dropped
				retFlds.add(field);
				retVals.add(val);
				data.put(field, val);
			}
		}
		// Copies the lists into arrays so the new result gets the same parallel name and value
		// layout as every other constructor.
		len = retFlds.size();
		FieldMeta[] retFldsArr = new FieldMeta[len];
		Object[] retValsArr = new Object[len];
		for (int i = 0; i < len; i++) {
			retFldsArr[i] = retFlds.get(i);
			retValsArr[i] = retVals.get(i);
		}
		// Only the sid is carried over; seed, context and tag are not set on the new result.
		SearchResult ret = SearchResultFactory.getInstance().createSearchResult(data, retFldsArr, retValsArr);
		if (this.sid != null) {
			ret.setSid(sid);
		}
		return ret;
	}

	@Override
	public void setSeed(long seed) {
		// Marking dirty makes the next hashCode include the new seed.
		this.seed = seed;
		this.dirty = true;
	}

	@Override
	public Long seed() {
		return this.seed;
	}

	@Override
	public void setContext(SRContext ctx) {
		this.context = ctx;
	}

	@Override
	public SRContext getContext() {
		return this.context;
	}

	@Override
	public Object getTaggedObject() {
		return this.tag;
	}

	@Override
	public void tagObject(Object tag) {
		// The tag takes no part in hashCode, equals or compareTo.
		this.tag = tag;
	}

	@Override
	public void unsetTag() {
		this.tag = null;
	}
}
