package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.df.search.FSHMetricsInfoList;
import com.splunk.df.search.FSHSidToPeerList;
import com.splunk.df.search.FederatedDataSetInfoList;
import com.splunk.df.search.FederatedDeploymentInfo;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.Aggregator;
import com.splunk.df.search.compute.transformers.AggregatorFactory;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;
import com.splunk.df.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVRecord;

/**
 * Creates, combines, compares and serializes search results. Stateless; one instance serves the
 * driver and every executor.
 */
public class SearchResultFactory {
	private static final SearchResultFactory instance = new SearchResultFactory();

	/**
	 * Value tags of the binary format, one byte ahead of each value. They are persisted in shuffle
	 * and spill files, so new tags go at the end.
	 */
	private static final int NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, DOUBLE = 4, BOOLEAN = 5, MULTIVALUE = 6,
			NULL_FIELD = 7, TIME_FIELD = 8, STRING_FIELD = 9, IP_ADDRESS = 10, PAIR = 11, AGGREGATOR = 12,
			AGGREGATE_VALUE = 13, SEARCH_RESULT = 14, DEPLOYMENT_INFO = 15, DATA_SET_INFO_LIST = 16,
			SEARCH_ENDPOINT = 17, SID_TO_PEER_LIST = 18, METRICS_INFO_LIST = 19, JAVA_OBJECT = 20;

	/**
	 * Ranks of the value order in compareTo: nulls, numbers, IP addresses, text, anything else.
	 */
	private static final int NULL_RANK = 0, NUMBER_RANK = 1, IP_RANK = 2, TEXT_RANK = 3, OTHER_RANK = 4;

	private SearchResultFactory() {
	}

	public static SearchResultFactory getInstance() {
		return instance;
	}

	/**
	 * Stands for a missing value. The flag is kept as given (true for nulls in data, false in sort
	 * and dedup keys) and takes part in equality. Its text is the empty string, as in CSV.
	 */
	public static class NullField implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean flag;

		public NullField(boolean flag) {
			this.flag = flag;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof NullField && ((NullField) o).flag == flag;
		}

		@Override
		public int hashCode() {
			return Boolean.hashCode(flag);
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A field value kept as its raw text: equal to a value of the same class with the same text.
	 */
	private abstract static class TextField implements Serializable {
		private static final long serialVersionUID = 1L;
		final String text;

		TextField(String text) {
			this.text = text;
		}

		@Override
		public boolean equals(Object o) {
			// Comparing exact classes keeps a TimeField and a StringField with the same text
			// unequal.
			return o != null && o.getClass() == getClass() && ((TextField) o).text.equals(text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * The raw text of a _time value; it orders by its numeric value when the text is a number.
	 */
	public static class TimeField extends TextField {
		private static final long serialVersionUID = 1L;

		public TimeField(String text) {
			super(text);
		}
	}

	/**
	 * Raw text read from input; it orders as a number when the text is a number.
	 */
	public static class StringField extends TextField {
		private static final long serialVersionUID = 1L;

		public StringField(String text) {
			super(text);
		}
	}

	/**
	 * A value sorted as an IP address: dotted IPv4 addresses by their numeric value, before any
	 * other text, which orders lexicographically.
	 */
	public static class IPAddress implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String text;
		private final long address;

		public IPAddress(String text) {
			this.text = text;
			this.address = parseIPv4(text);
		}

		private static long parseIPv4(String text) {
			// The -1 limit keeps trailing empty parts. So "1.2.3.4." splits into 5 parts and is
			// rejected; with the default limit it would become 4 parts and be accepted.
			String[] parts = text.trim().split("\\.", -1);
			if (parts.length != 4) {
				return -1;
			}
			long address = 0;
			for (String part : parts) {
				// At most three ASCII-checked digits keep parseInt in range. Leading zeros are
				// allowed, so "010" reads as 10.
				if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
					return -1;
				}
				int octet = Integer.parseInt(part);
				if (octet > 255) {
					return -1;
				}
				address = (address << 8) | octet;
			}
			return address;
		}

		int compareTo(IPAddress rhs) {
			// Invalid addresses sort after all valid ones. Two invalid ones tie on -1 and fall
			// through to text order.
			if ((address < 0) != (rhs.address < 0)) {
				return address < 0 ? 1 : -1;
			}
			int ret = Long.compare(address, rhs.address);
			return ret != 0 ? ret : text.compareTo(rhs.text);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IPAddress && ((IPAddress) o).text.equals(text);
		}

		@Override
		public int hashCode() {
			return text.hashCode();
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static StringField createStringField(String text) {
		return new StringField(text);
	}

	/**
	 * Type of a CSV column: TIME_FIELD for _time, STR_FIELD otherwise.
	 */
	public static SearchResult.FieldType getType(FieldMeta field) {
		return "_time".equals(field.fieldName()) ? SearchResult.FieldType.TIME_FIELD : SearchResult.FieldType.STR_FIELD;
	}

	public SearchResult createSearchResult(FieldMeta[] fieldNames, Object[] fieldValues) {
		return new SearchResultImpl(fieldNames, fieldValues);
	}

	/**
	 * Keeps the given map and arrays as they are.
	 */
	public SearchResult createSearchResult(SRHashMap<FieldMeta, Object> data, FieldMeta[] fieldNames, Object[] fieldValues) {
		return new SearchResultImpl(data, fieldNames, fieldValues);
	}

	public SearchResult createSearchResult(SRHashMap<FieldMeta, Object> data, List<FieldMeta> fieldNames, List<Object> fieldValues) {
		return new SearchResultImpl(data, fieldNames.toArray(new FieldMeta[fieldNames.size()]), fieldValues.toArray());
	}

	/**
	 * Keeps the given map; the arrays follow the map's order.
	 */
	public SearchResult createSearchResult(SRHashMap<FieldMeta, Object> data) {
		return new SearchResultImpl(data, data.keySet().toArray(new FieldMeta[data.size()]), data.values().toArray());
	}

	public SearchResult createSearchResult(FieldMeta fieldName, Object fieldValue) {
		return new SearchResultImpl(new FieldMeta[] { fieldName }, new Object[] { fieldValue });
	}

	public SearchResult createSearchResult(List<Pair<FieldMeta, Object>> fields) {
		return new SearchResultImpl(fields);
	}

	public SearchResult createSearchResult(FieldMeta[] fieldNames, CSVRecord record) {
		return new SearchResultImpl(fieldNames, record);
	}

	public SearchResult emptyResult() {
		return new SearchResultImpl(new FieldMeta[0], new Object[0]);
	}

	/**
	 * Copies the arrays and the map (not the values) and keeps sid and seed.
	 */
	public SearchResult cloneSearchResult(SearchResult src) {
		SearchResult clone = new SearchResultImpl(src);
		copyIdentity(src, clone);
		return clone;
	}

	/**
	 * Fields of lhs, then those of rhs; a field in both keeps its place in lhs and takes the value
	 * of rhs. The result keeps the sid and seed of lhs.
	 */
	public SearchResult merge(SearchResult lhs, SearchResult rhs) {
		LinkedHashMap<FieldMeta, Object> fields = lhs.getLinkedDataMap();
		// putAll replaces the value of a key already present without moving it. That is what keeps
		// a shared field at its place in lhs.
		fields.putAll(rhs.getLinkedDataMap());
		return derive(lhs, fields);
	}

	/**
	 * A copy without the fields whose FieldMeta is marked intermediary.
	 */
	public SearchResult removeIntermediaries(SearchResult sr) {
		LinkedHashMap<FieldMeta, Object> fields = sr.getLinkedDataMap();
		fields.keySet().removeIf(field -> field != null && field.isIntermediary());
		return derive(sr, fields);
	}

	/**
	 * A new result with the field added last (replacing a field of the same name); sr itself is
	 * not changed.
	 */
	public SearchResult appendToSearchResult(SearchResult sr, FieldMeta fieldName, Object fieldValue) {
		LinkedHashMap<FieldMeta, Object> fields = sr.getLinkedDataMap();
		// Removing first moves an existing field to the end; put alone would keep it at its old
		// place.
		fields.remove(fieldName);
		fields.put(fieldName, fieldValue);
		return derive(sr, fields);
	}

	public boolean containsOnlyNullVals(SearchResult sr) {
		for (Object value : sr.getDataMap().values()) {
			if (value != null && !(value instanceof NullField)) {
				return false;
			}
		}
		return true;
	}

	private static SearchResult derive(SearchResult src, LinkedHashMap<FieldMeta, Object> fields) {
		// The field array must hold no null name, since write and writeFieldMeta read each name's
		// fields.
		fields.remove(null);
		int size = fields.size();
		FieldMeta[] names = new FieldMeta[size];
		Object[] values = new Object[size];
		SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(size * 2);
		int i = 0;
		for (Map.Entry<FieldMeta, Object> field : fields.entrySet()) {
			names[i] = field.getKey();
			values[i++] = field.getValue();
			data.put(field.getKey(), field.getValue());
		}
		SearchResult ret = new SearchResultImpl(data, names, values);
		copyIdentity(src, ret);
		return ret;
	}

	private static void copyIdentity(SearchResult src, SearchResult dst) {
		dst.setSid(src.sid());
		// Without a seed in src, dst keeps whatever seed it already has.
		if (src.seed() != null) {
			dst.setSeed(src.seed());
		}
	}

	/**
	 * Name-keyed view of the fields for expression evaluation; NullField values become null.
	 */
	public static HashMap<String, Object> convert(SRHashMap<FieldMeta, Object> data) {
		HashMap<String, Object> ret = new HashMap<String, Object>(data.size() * 2);
		for (Map.Entry<FieldMeta, Object> field : data.entrySet()) {
			if (field.getKey() != null) {
				Object value = field.getValue();
				// If two FieldMetas share a name, the one iterated last wins.
				ret.put(field.getKey().fieldName(), value instanceof NullField ? null : value);
			}
		}
		return ret;
	}

	/**
	 * FieldMeta-keyed map; names found in fieldNames keep that FieldMeta, others get a new one.
	 */
	public static SRHashMap<FieldMeta, Object> convert(HashMap<String, Object> data, FieldMeta[] fieldNames) {
		HashMap<String, FieldMeta> known = new HashMap<String, FieldMeta>(fieldNames.length * 2);
		for (FieldMeta field : fieldNames) {
			// If a name appears twice in fieldNames, the later FieldMeta is used.
			known.put(field.fieldName(), field);
		}
		SRHashMap<FieldMeta, Object> ret = new SRHashMap<FieldMeta, Object>(data.size() * 2);
		for (Map.Entry<String, Object> field : data.entrySet()) {
			FieldMeta name = known.get(field.getKey());
			ret.put(name != null ? name : FieldMeta.newFieldMeta(field.getKey()), field.getValue());
		}
		return ret;
	}

	/**
	 * Converts a sort or dedup key to the requested sort type: AUTO and NUM turn numeric text into
	 * a Double, STR gives the text (ordered lexicographically), IP an IPAddress. Null and NullField
	 * pass through; multivalues are converted element by element.
	 */
	public Object convertValue(Object value, FieldType type) {
		if (value == null || value instanceof NullField || type == null) {
			return value;
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Object[] ret = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				ret[i] = convertValue(values[i], type);
			}
			return ret;
		}
		switch (type) {
		case AUTO:
		case NUM:
			// Booleans are kept as they are, so in compareTo they still rank as text, not numbers.
			if (value instanceof Number || value instanceof Boolean) {
				return value;
			}
			Double number = parseNumber(value.toString());
			// Text that is not a number stays as given; for example, "abc" is returned unchanged.
			return number != null ? number : value;
		case STR:
			// Numbers also become text here, so 10 sorts before 9 because "10" < "9".
			return value.toString();
		case IP:
			return value instanceof IPAddress ? value : new IPAddress(value.toString());
		default:
			return value;
		}
	}

	/**
	 * Total order over field values. Null and NullField come first and tie with each other; then
	 * numbers (Number values, and StringField/TimeField text that reads as a number) in numeric
	 * order, equal numbers ordered by their text; then IPAddresses; then text (String, other
	 * StringField/TimeField text, Boolean) lexicographically; then anything else by class name and
	 * text. A multivalue compares element by element, then by length; a single value compares as a
	 * multivalue of one.
	 */
	public int compareTo(Object lhs, Object rhs) {
		int lhsRank = rank(lhs);
		int rhsRank = rank(rhs);
		// Nulls are settled before multivalues, so a null or NullField sorts before any
		// multivalue. Inside a multivalue, the recursive call puts them first again.
		if (lhsRank == NULL_RANK || rhsRank == NULL_RANK) {
			return Integer.compare(lhsRank, rhsRank);
		}
		// This must come before the rank test, because an Object[] ranks OTHER and would otherwise
		// always sort last. As an example, 5 against [5, 1] compares as [5] against [5, 1] and
		// gives -1.
		if (lhs instanceof Object[] || rhs instanceof Object[]) {
			return compareMultivalues(asMultivalue(lhs), asMultivalue(rhs));
		}
		if (lhsRank != rhsRank) {
			return Integer.compare(lhsRank, rhsRank);
		}
		switch (lhsRank) {
		case NUMBER_RANK:
			int ret = compareNumbers(lhs, rhs);
			// Equal numbers break ties by text, so "1" sorts before "1.0" and "01" before "1".
			// Integer 1 and Long 1 both read "1" and tie.
			return ret != 0 ? ret : lhs.toString().compareTo(rhs.toString());
		case IP_RANK:
			return ((IPAddress) lhs).compareTo((IPAddress) rhs);
		case TEXT_RANK:
			return lhs.toString().compareTo(rhs.toString());
		default:
			ret = lhs.getClass().getName().compareTo(rhs.getClass().getName());
			return ret != 0 ? ret : String.valueOf(lhs).compareTo(String.valueOf(rhs));
		}
	}

	private static int rank(Object value) {
		if (value == null || value instanceof NullField) {
			return NULL_RANK;
		}
		if (value instanceof Number) {
			return NUMBER_RANK;
		}
		if (value instanceof StringField || value instanceof TimeField) {
			// A text's rank depends on its content, so the same class can rank as number or as
			// text. "NaN" and "Infinity" fail parseNumber and rank as text.
			return parseNumber(value.toString()) != null ? NUMBER_RANK : TEXT_RANK;
		}
		if (value instanceof IPAddress) {
			return IP_RANK;
		}
		if (value instanceof String || value instanceof Boolean) {
			return TEXT_RANK;
		}
		return OTHER_RANK;
	}

	private static int compareNumbers(Object lhs, Object rhs) {
		if (isIntegral(lhs) && isIntegral(rhs)) {
			// Comparing as longs keeps values above 2^53 apart. 9007199254740993 and
			// 9007199254740992 would be equal as doubles.
			return Long.compare(((Number) lhs).longValue(), ((Number) rhs).longValue());
		}
		// Double.compare puts NaN after every other number and -0.0 before 0.0.
		return Double.compare(toDouble(lhs), toDouble(rhs));
	}

	private static boolean isIntegral(Object value) {
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	private static double toDouble(Object value) {
		// Only NUMBER_RANK values get here, so for text parseNumber has already succeeded and the
		// unboxing cannot meet null.
		return value instanceof Number ? ((Number) value).doubleValue() : parseNumber(value.toString());
	}

	private static Object[] asMultivalue(Object value) {
		return value instanceof Object[] ? (Object[]) value : new Object[] { value };
	}

	private int compareMultivalues(Object[] lhs, Object[] rhs) {
		int len = Math.min(lhs.length, rhs.length);
		for (int i = 0; i < len; i++) {
			int ret = compareTo(lhs[i], rhs[i]);
			if (ret != 0) {
				return ret;
			}
		}
		// When one is a prefix of the other, the shorter comes first: [1] < [1, 2].
		return Integer.compare(lhs.length, rhs.length);
	}

	/**
	 * The number a text stands for, or null. Only plain decimal notation (with optional sign,
	 * fraction and exponent) counts; the first and last characters are checked before parsing so
	 * ordinary words cost no exception.
	 */
	private static Double parseNumber(String text) {
		int len = text.length();
		if (len == 0) {
			return null;
		}
		char first = text.charAt(0);
		char last = text.charAt(len - 1);
		// These checks reject text that Double.valueOf would still accept: "1f" and "2d" by the
		// last character, " 5" and "NaN" by the first. "5." passes and reads as 5.0, and "1e3"
		// reads as 1000.0.
		if (!(isDigit(first) || first == '-' || first == '+' || first == '.') || !(isDigit(last) || last == '.')) {
			return null;
		}
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Binary form of a result: sid (presence flag, text), seed (-1 for none), field count, then per
	 * field its FieldMeta (name, sequence, type byte, intermediary byte) and its tagged value.
	 * Fields follow the result's field order with the values of its data map; map entries missing
	 * from the field array follow at the end.
	 */
	public static void write(OutputStream os, SearchResult sr) throws IOException {
		String sid = sr.sid();
		Long seed = sr.seed();
		// The reader expects this flag before the sid text, so the two must stay in this order.
		Utils.write(os, sid != null);
		if (sid != null) {
			Utils.write(os, sid);
		}
		Utils.write(os, seed != null ? seed.longValue() : -1L);
		SRHashMap<FieldMeta, Object> data = sr.getDataMap();
		Collection<FieldMeta> fields = fieldOrder(sr.getFieldNames(), data);
		Utils.write(os, fields.size());
		for (FieldMeta field : fields) {
			writeFieldMeta(os, field);
			// The value comes from the data map, not from the value array, so the map's value wins
			// when the two differ.
			writeValue(os, data.get(field));
		}
	}

	/**
	 * Reads what write wrote. IO errors are rethrown unchecked, as Kryo serializers cannot throw
	 * checked exceptions.
	 */
	public static SearchResultImpl readSr(InputStream is) {
		try {
			return readResult(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes nothing: the readers of the types that mark a null value with a flag consume only the
	 * flag.
	 */
	public static void writeNullValue(OutputStream os) throws IOException {
	}

	public static void writeArrayList(OutputStream os, ArrayList<String> list) throws IOException {
		Utils.write(os, list.size());
		for (String item : list) {
			Utils.write(os, item);
		}
	}

	public static ArrayList<String> readArrayList(InputStream is) throws IOException {
		int size = Utils.readInt(is);
		ArrayList<String> list = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			list.add(Utils.readString(is));
		}
		return list;
	}

	private static Collection<FieldMeta> fieldOrder(FieldMeta[] names, SRHashMap<FieldMeta, Object> data) {
		LinkedHashSet<FieldMeta> order = new LinkedHashSet<FieldMeta>(names.length * 2);
		for (FieldMeta name : names) {
			// A name with no map entry is skipped rather than written with a null value.
			if (name != null && data.containsKey(name)) {
				order.add(name);
			}
		}
		// order holds distinct map keys, so equal sizes mean every key is already in it.
		if (order.size() == data.size()) {
			return order;
		}
		// entries put into the map directly
		LinkedHashSet<FieldMeta> all = new LinkedHashSet<FieldMeta>(order);
		all.addAll(data.keySet());
		// A null key cannot be written, because writeFieldMeta needs a name.
		all.remove(null);
		return all;
	}

	private static SearchResultImpl readResult(InputStream is) throws IOException {
		String sid = Utils.readBoolean(is) ? Utils.readString(is) : null;
		long seed = Utils.readLong(is);
		int size = Utils.readInt(is);
		FieldMeta[] names = new FieldMeta[size];
		Object[] values = new Object[size];
		for (int i = 0; i < size; i++) {
			names[i] = readFieldMeta(is);
			values[i] = readValue(is);
		}
		SearchResultImpl sr = new SearchResultImpl(names, values);
		sr._setSid(sid);
		sr._setSeed(seed);
		return sr;
	}

	private static void writeFieldMeta(OutputStream os, FieldMeta field) throws IOException {
		Utils.write(os, field.fieldName());
		Utils.write(os, field.sequence());
		// 0 stands for no type and any other byte for ordinal + 1, so the order of FieldType
		// constants is part of the persisted format.
		os.write(field.type() != null ? field.type().ordinal() + 1 : 0);
		os.write(field.isIntermediary() ? 1 : 0);
	}

	private static FieldMeta readFieldMeta(InputStream is) throws IOException {
		String name = Utils.readString(is);
		int sequence = Utils.readInt(is);
		int type = readByte(is);
		// Any byte other than 1 reads as false.
		boolean intermediary = readByte(is) == 1;
		return new FieldMeta(name, sequence, type == 0 ? null : SearchResult.FieldType.values()[type - 1], intermediary);
	}

	private static int readByte(InputStream is) throws IOException {
		// InputStream.read returns -1 at the end of the stream; without this check, that -1 would
		// be taken as a tag or a type.
		int b = is.read();
		if (b < 0) {
			throw new EOFException("search result truncated");
		}
		return b;
	}

	private static void writeValue(OutputStream os, Object value) throws IOException {
		byte[] aggregateBytes;
		if (value == null) {
			os.write(NULL);
		} else if (value instanceof String) {
			os.write(STRING);
			Utils.write(os, (String) value);
		} else if (value instanceof Integer) {
			os.write(INTEGER);
			Utils.write(os, ((Integer) value).intValue());
		} else if (value instanceof Long) {
			os.write(LONG);
			Utils.write(os, ((Long) value).longValue());
		} else if (value instanceof Double) {
			os.write(DOUBLE);
			Utils.write(os, ((Double) value).doubleValue());
		} else if (value instanceof Boolean) {
			os.write(BOOLEAN);
			Utils.write(os, ((Boolean) value).booleanValue());
		} else if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			os.write(MULTIVALUE);
			Utils.write(os, values.length);
			for (Object item : values) {
				writeValue(os, item);
			}
		} else if (value instanceof NullField) {
			os.write(NULL_FIELD);
			Utils.write(os, ((NullField) value).flag);
		} else if (value instanceof TimeField) {
			os.write(TIME_FIELD);
			Utils.write(os, value.toString());
		} else if (value instanceof StringField) {
			os.write(STRING_FIELD);
			Utils.write(os, value.toString());
		} else if (value instanceof IPAddress) {
			os.write(IP_ADDRESS);
			Utils.write(os, value.toString());
		} else if (value instanceof Pair) {
			os.write(PAIR);
			writeValue(os, ((Pair<?, ?>) value).first());
			writeValue(os, ((Pair<?, ?>) value).second());
		} else if ((value instanceof Aggregator || value instanceof AggregateValue)
				&& (aggregateBytes = aggregateBytes(value)) != null) {
			os.write(value instanceof Aggregator ? AGGREGATOR : AGGREGATE_VALUE);
			os.write(aggregateBytes);
		} else if (value instanceof SearchResult) {
			os.write(SEARCH_RESULT);
			write(os, (SearchResult) value);
		} else if (value instanceof FederatedDeploymentInfo) {
			os.write(DEPLOYMENT_INFO);
			FederatedDeploymentInfo.write(os, (FederatedDeploymentInfo) value);
		} else if (value instanceof FederatedDataSetInfoList) {
			os.write(DATA_SET_INFO_LIST);
			FederatedDataSetInfoList.write(os, (FederatedDataSetInfoList) value);
		} else if (value instanceof SplunkSearchEndpoint) {
			os.write(SEARCH_ENDPOINT);
			SplunkSearchEndpoint.write(os, (SplunkSearchEndpoint) value);
		} else if (value instanceof FSHSidToPeerList) {
			os.write(SID_TO_PEER_LIST);
			FSHSidToPeerList.write(os, (FSHSidToPeerList) value);
		} else if (value instanceof FSHMetricsInfoList) {
			os.write(METRICS_INFO_LIST);
			FSHMetricsInfoList.write(os, (FSHMetricsInfoList) value);
		} else {
			// any other value (e.g. BigDecimal, aggregators without a compact form) goes through
			// Java serialization
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Serializing into a buffer first means the length can be written before the bytes. It
			// also means a NotSerializableException leaves nothing of this value in os, not even
			// the tag.
			try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
				out.writeObject(value);
			}
			os.write(JAVA_OBJECT);
			Utils.write(os, buf.size());
			buf.writeTo(os);
		}
	}

	/**
	 * The compact AggregatorFactory form of an aggregator or aggregate value, or null when that
	 * form does not cover it: it handles only some classes and functions and some value types, so
	 * the bytes are used only if they read back.
	 */
	private static byte[] aggregateBytes(Object value) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (value instanceof Aggregator) {
				AggregatorFactory.write(buf, (Aggregator) value);
			} else {
				AggregatorFactory.write(buf, (AggregateValue) value);
			}
			byte[] bytes = buf.toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			if (value instanceof Aggregator) {
				AggregatorFactory.readAggregator(in);
			} else {
				AggregatorFactory.readAggregatorValue(in);
			}
			// A successful read must use up exactly the written bytes. Leftover bytes mean reader
			// and writer disagree, so the compact form is refused.
			return in.available() == 0 ? bytes : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static Object readValue(InputStream is) throws IOException {
		int tag = readByte(is);
		switch (tag) {
		case NULL:
			return null;
		case STRING:
			return Utils.readString(is);
		case INTEGER:
			return Utils.readInt(is);
		case LONG:
			return Utils.readLong(is);
		case DOUBLE:
			return Utils.readDouble(is);
		case BOOLEAN:
			return Utils.readBoolean(is);
		case MULTIVALUE:
			Object[] values = new Object[Utils.readInt(is)];
			for (int i = 0; i < values.length; i++) {
				values[i] = readValue(is);
			}
			return values;
		case NULL_FIELD:
			return new NullField(Utils.readBoolean(is));
		case TIME_FIELD:
			return new TimeField(Utils.readString(is));
		case STRING_FIELD:
			return new StringField(Utils.readString(is));
		case IP_ADDRESS:
			return new IPAddress(Utils.readString(is));
		case PAIR:
			// first is read into a local so that it is read before second, in the same order the
			// writer wrote them.
			Object first = readValue(is);
			return new Pair<Object, Object>(first, readValue(is));
		case AGGREGATOR:
			return AggregatorFactory.readAggregator(is);
		case AGGREGATE_VALUE:
			return AggregatorFactory.readAggregatorValue(is);
		case SEARCH_RESULT:
			return readResult(is);
		case DEPLOYMENT_INFO:
			return FederatedDeploymentInfo.read(is);
		case DATA_SET_INFO_LIST:
			return FederatedDataSetInfoList.read(is);
		case SEARCH_ENDPOINT:
			return SplunkSearchEndpoint.read(is);
		case SID_TO_PEER_LIST:
			return FSHSidToPeerList.read(is);
		case METRICS_INFO_LIST:
			return FSHMetricsInfoList.read(is);
		case JAVA_OBJECT:
			byte[] bytes = new byte[Utils.readInt(is)];
			// readFully keeps reading until the array is full, since a single read may return
			// fewer bytes; a stream that ends early throws EOFException.
			new DataInputStream(is).readFully(bytes);
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		default:
			// A tag outside the known list, for example one from a different tag list, stops
			// reading here rather than misreading the bytes that follow.
			throw new IOException(String.format("unknown search result value tag: %d", tag));
		}
	}
}
