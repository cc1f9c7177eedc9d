/*
 * Stores records as text and reads them back with org.json. write renders the whole batch into one
 * string, one line per record shaped as { key: {...}, value: {...}}, with the key member only for
 * SplunkKVRecord. The reader iterator joins lines up to the marker, parses the record, and
 * rebuilds each SearchResult with fields in written order, which keyOrder recovers from the raw
 * text. Values that are not String, Long or Integer travel as Base64 Java serialization and
 * convertToType restores them. end writes nothing, so reading stops at end of input.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Text serdes. Each record is one JSON object followed by a line holding only "$$EOR$$". Every
 * field is stored as a [value string, type ordinal, intermediary] array.
 */
public class JsonSerdes implements Serdes, ComputeEngineConstants {

	final static Logger logger = Logger.getLogger(JsonSerdes.class);
	
	/**
	 * Ordinals are written into the data (STRING 0, LONG 1, INTEGER 2, OBJECT 3), so reordering or
	 * inserting constants changes how existing text is decoded.
	 */
	private enum Type {
		STRING,
		LONG,
		INTEGER,
		OBJECT;
	}
	
	/**
	 * String, Long and Integer values are written as text; any other value (the engine's text
	 * fields, doubles, multivalues, aggregators) as its Java serialization in Base64.
	 */
	private static Type getType(Object val) {
		if(val instanceof String)
			return Type.STRING;
		
		if(val instanceof Long)
			return Type.LONG;
		if(val instanceof Integer)
			return Type.INTEGER;
		
		return Type.OBJECT;
	}

	/**
	 * Encodes a value for the first slot of its field array. A null value falls to OBJECT and is
	 * serialized as a null reference; a value that is not Serializable makes writeObject throw,
	 * surfaced as UncheckedIOException.
	 */
	private static String toText(Object val) {
		if(getType(val) != Type.OBJECT)
			return val.toString();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(val);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
	
	@Override
	public void write(Flushable flushable, Iterator<SplunkRecord> srs) throws IOException {
		
		// Only a Flushable from this class's createWriter has a BufferedWriter source; others
		// throw ClassCastException.
		BufferedWriter bw = (BufferedWriter)flushable.source();
		// The whole batch is built in memory as one string before anything is written, and nothing
		// reaches the stream until the Flushable is flushed.
		String json = toJson(srs);

		bw.write(json);
	}
	
	@Override
	public Iterator<SplunkRecord> read(Flushable flushable, InputStream is) throws IOException {

		// Reads with the platform default charset, as the OutputStreamWriter in createWriter
		// writes, so writer and reader must share that default for non-ASCII text.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		return new Iterator<SplunkRecord>(){

			// Lookahead slot filled by hasNext and cleared by next; eof latches at end of input.
			private SplunkRecord sr;
			private boolean eof = false;
			@Override
			public boolean hasNext() {
				try {
					if(sr != null)
						return true;
					if(eof)
						return false;
					String currLine = br.readLine();
					if(currLine == null) {
						eof = true;
						// Closing the BufferedReader also closes the caller's InputStream.
						br.close();
						return false;
					}
					// Lines are joined without newlines; writer output keeps each record on one
					// line, so the loop normally reads just the marker and appends nothing.
					StringBuilder rec = new StringBuilder();
					rec.append(currLine);
					// a record runs until the end-of-record marker line or the end of input
					while(true) {
						currLine = br.readLine();
						// The length and leading-character tests are shortcuts; equals decides the
						// match.
						if(currLine == null || (!currLine.isEmpty() && currLine.length() == "$$EOR$$".length()
								&& currLine.charAt(0) == '$' && currLine.charAt(1) == '$' && currLine.equals("$$EOR$$")))
							break;
						rec.append(currLine);
					}
					String recStr = rec.toString();
					JSONObject recJson = new JSONObject(recStr);
					SearchResult keySr = null;
					// A record without a key member becomes a plain SplunkRecord.
					if(recJson.has("key")) {
						JSONObject keyJson = recJson.getJSONObject("key");
						// Field order comes from the raw text via keyOrder, because a JSONObject's
						// keys() need not follow the written order.
						keySr = fromJson(keyJson, keyOrder(recStr, "key").iterator());
					}
					// A missing value member throws JSONException, which the catch below rethrows.
					JSONObject valJson = recJson.getJSONObject("value");
					SearchResult valSr = fromJson(valJson, keyOrder(recStr, "value").iterator());
					if(keySr != null) {
						sr = new SplunkKVRecord(keySr, valSr);
						return true;
					}
					sr = new SplunkRecord(valSr);
					return true;
					
				} catch(Throwable t) {
					// Any read or parse failure is printed and rethrown unchecked, so the caller's
					// loop stops with an exception.
					t.printStackTrace();
					throw new RuntimeException(t);
				}
			}

			@Override
			public SplunkRecord next() {
				if(sr == null && !hasNext()) {
					logger.error(String.format("no records available in temp"));
					throw new RuntimeException(String.format("no records available in temp"));
				}
				
				SplunkRecord ret = sr;
				sr = null;
				
				return ret;
			}
		};
	}

	/**
	 * Nothing is written here; the reader relies on end of input instead of a terminating marker.
	 */
	@Override
	public void end(Flushable flushable) {
	}
	
	/**
	 * Example: two records produce four lines, each record line followed by a marker line.
	 */
	private static String toJson(Iterator<SplunkRecord> srs) {
		StringBuilder sb = new StringBuilder();
		
		while(srs.hasNext()) {
			SplunkRecord sr = srs.next();
			String srJson = toJson(sr);
			
			sb.append(srJson).append("\n").append("$$EOR$$").append("\n");
		}
		
		return sb.toString();
	}

	/**
	 * Emits fields in getFieldNames order, pairing each with getFieldValues at the same index; a
	 * result with no fields gives {}.
	 */
	private static String toJson(SearchResult sr) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		
		FieldMeta[] fieldNames = sr.getFieldNames();
		Object[] fieldValues = sr.getFieldValues();
		int len = fieldNames.length;
		for(int i = 0; i < len; ++i) {
			String fieldName = fieldNames[i].fieldName();
			Object fieldValue = fieldValues[i];
			// Each value is stored as its string plus its type ordinal and whether the field is an
			// intermediary (stats drops those from its keys). For example, Integer 10 in field
			// KeyField2 becomes "KeyField2":["10",2,false]. Field names and values are quoted, so
			// embedded newlines or quotes do not break the line framing.
			sb.append(JSONObject.quote(fieldName)).append(":[").append(JSONObject.quote(toText(fieldValue))).append(",").append(getType(fieldValue).ordinal())
					.append(",").append(fieldNames[i].isIntermediary()).append("]");
			
			if(i < len - 1)
				sb.append(",");
		}
		
		sb.append("}");
		
		return sb.toString();
	}

	private static String toJson(SplunkRecord sr) {
		StringBuilder sb = new StringBuilder();
		
		if(sr instanceof SplunkKVRecord) {
			SplunkKVRecord kvSr = (SplunkKVRecord)sr;
			// The member names key and value are written unquoted; org.json's tokenizer accepts
			// that, and keyOrder compares them as plain strings.
			sb.append("{ key: ").append(toJson(kvSr.getKey())).append(", value: ").append(toJson(kvSr.getVal())).append("}");
		} else {
			sb.append("{ value: ").append(toJson(sr.getVal())).append("}");
		}
		
		return sb.toString();
	}
	
	private SearchResult fromJson(JSONObject json) {
		return fromJson(json, json.keys());
	}

	/**
	 * Lists the field names of the named member object of a record in the order they were
	 * written.
	 */
	private static List<String> keyOrder(String recStr, String member) {
		// Walks the record text with a tokenizer instead of parsing it into a map; this first
		// nextClean consumes the outer opening brace.
		JSONTokener x = new JSONTokener(recStr);
		x.nextClean();
		// Each mismatched member is skipped as name, colon, whole value and comma; e.g. when
		// looking for value in { key: {...}, value: {...}}, the key member is skipped and value
		// then matches.
		while(!member.equals(x.nextValue().toString())) {
			x.nextClean();
			x.nextValue();
			x.nextClean();
		}
		// Consumes the colon after the matched name; the next nextClean consumes the member
		// object's opening brace.
		x.nextClean();
		List<String> keys = new ArrayList<String>();
		x.nextClean();
		// A closing brace here means the member object is empty; otherwise back() unreads the
		// character so nextValue sees the first field name.
		if(x.nextClean() == '}')
			return keys;
		x.back();
		// Each pass takes a field name (nextValue returns a quoted name without its quotes), skips
		// the colon and the field's array, and continues while a comma follows.
		do {
			keys.add(x.nextValue().toString());
			x.nextClean();
			x.nextValue();
		} while(x.nextClean() == ',');
		return keys;
	}

	/**
	 * Rebuilds a SearchResult from the field arrays; a name in keyStrs that is absent from json
	 * makes getJSONArray throw JSONException.
	 */
	private SearchResult fromJson(JSONObject json, Iterator<String> keyStrs) {
		
		SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>();
		
		ArrayList<FieldMeta> fields = new ArrayList<FieldMeta>();
		ArrayList<Object> vals = new ArrayList<Object>();
		
		// Field order follows keyStrs, which the reader takes from the record text in written
		// order.
		while(keyStrs.hasNext()) {
			String keyStr = keyStrs.next();
			JSONArray valArr = json.getJSONArray(keyStr);
			// The intermediary flag from slot 2 is carried into the new FieldMeta.
			FieldMeta field = FieldMeta.newFieldMeta_(keyStr, valArr.getBoolean(2));
			String valStr = valArr.getString(0);
			int type = valArr.getInt(1);
			
			Object val = convertToType(type, valStr);
			
			fields.add(field);
			vals.add(val);
			
			// The map and the two parallel lists receive each field together, so the lists keep
			// keyStrs order for the result.
			data.put(field, val);
		}
		
		return SearchResultFactory.getInstance().createSearchResult(data, fields, vals);
	}

	/**
	 * Any ordinal other than LONG, INTEGER or OBJECT, including STRING (0) and unknown values,
	 * yields the raw string. A malformed number throws NumberFormatException.
	 */
	private static Object convertToType(int typeInt, String valStr) {
		if(typeInt == Type.OBJECT.ordinal()) {
			// Invalid Base64 makes decode throw IllegalArgumentException, which this catch does
			// not cover.
			try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(valStr)))) {
				return ois.readObject();
			} catch(IOException | ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		if(typeInt == Type.LONG.ordinal()) {
			return Long.valueOf(valStr);
		}
		if(typeInt == Type.INTEGER.ordinal()) {
			return Integer.valueOf(valStr);
		}
		
		return valStr;
	}
	
	
	@Override
	public Flushable createWriter(OutputStream os) {
		
		// Writes with the default charset through a BufferedWriter; output stays buffered until
		// flush.
		final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

		return new Flushable() {
			boolean ended = false;
			@Override
			public void flush() throws IOException {
				// Once ended, flush does nothing, so pending text must be flushed before end().
				if(ended)
					return;
				bw.flush();
			}

			@Override
			public Object source() {
				return bw;
			}

			@Override
			public void end() {
				// Ending a second time throws.
				if(ended) {
					throw new RuntimeException(String.format("cannot end a flushable which is already ended"));
				}

				ended = true;
			}

			@Override
			public boolean ended() {
				return ended;
			}
		};
	}

	
	/**
	 * Round-trip demo: two key/value records are written, flushed into a byte array, read back and
	 * printed.
	 */
	public static void main(String[] args) {
		
		FieldMeta keyFld1 = FieldMeta.newFieldMeta("KeyField1");
		Object keyVal1 = "KeyVal1";
		FieldMeta keyFld2 = FieldMeta.newFieldMeta("KeyField2");
		Object keyVal2 = 10;
		SRHashMap<FieldMeta, Object> keyData = new SRHashMap<FieldMeta, Object>();
		FieldMeta[] keyFields = new FieldMeta[2];
		Object[] keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		FieldMeta valFld1 = FieldMeta.newFieldMeta("ValueField1");
		Object valVal1 = "ValVal1";
		FieldMeta valFld2 = FieldMeta.newFieldMeta("ValField2");
		Object valVal2 = 20;
		SRHashMap<FieldMeta, Object> valData = new SRHashMap<FieldMeta, Object>();
		FieldMeta[] valFields = new FieldMeta[2];
		Object[] valVals = new Object[2];
		valFields[0] = valFld1;
		valFields[1] = valFld2;
		valVals[0] = valVal1;
		valVals[1] = valVal2;
		valData.put(valFld1, valVal1);
		valData.put(valFld2, valVal2);
		SearchResult valSr = SearchResultFactory.getInstance().createSearchResult(valData, valFields, valVals);
		
		List<SplunkRecord> kvSrs = new ArrayList<SplunkRecord>();
		SplunkKVRecord kvSr = new SplunkKVRecord(keySr, valSr);
		kvSrs.add(kvSr);

		
		keyFld1 = FieldMeta.newFieldMeta("KeyField1_1");
		keyVal1 = "KeyVal1_1";
		keyFld2 = FieldMeta.newFieldMeta("KeyField2_1");
		keyVal2 = 30;
		keyData = new SRHashMap<FieldMeta, Object>();
		keyFields = new FieldMeta[2];
		keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		valFld1 = FieldMeta.newFieldMeta("ValueField1");
		valVal1 = "ValVal1";
		valFld2 = FieldMeta.newFieldMeta("ValField2");
		valVal2 = 40;
		valData = new SRHashMap<FieldMeta, Object>();
		valFields = new FieldMeta[2];
		valVals = new Object[2];
		valFields[0] = valFld1;
		valFields[1] = valFld2;
		valVals[0] = valVal1;
		valVals[1] = valVal2;
		valData.put(valFld1, valVal1);
		valData.put(valFld2, valVal2);
		valSr = SearchResultFactory.getInstance().createSearchResult(valData, valFields, valVals);
		
		kvSr = new SplunkKVRecord(keySr, valSr);
		kvSrs.add(kvSr);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			JsonSerdes sd = new JsonSerdes();
			
			Flushable flushable = sd.createWriter(baos);
			sd.write(flushable, kvSrs.iterator());
			sd.end(flushable);
			// The flush pushes the buffered text into baos; without it the reader sees empty input
			// and yields no records.
			flushable.flush();

			byte[] serData = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(serData);
			// Iteration ends at end of input and then closes bais.
			Iterator<SplunkRecord> srsIter = sd.read(flushable, bais);
			while(srsIter.hasNext()) {
				SplunkKVRecord locKvSr = (SplunkKVRecord)srsIter.next();
				System.out.println(String.format("deser key: %s, value: %s", locKvSr.getKey().toString(), locKvSr.getVal().toString()));
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		
	}


}
