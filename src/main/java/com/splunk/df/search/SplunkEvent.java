package com.splunk.df.search;

import com.splunk.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class SplunkEvent extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 *  Logger
	 */
	
	static Logger logger  = null; 
	static
	{
		PropertyConfigurator.configure(System.getenv("DFS_HOME") + "/spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
		logger = Logger.getLogger(SplunkEvent.class);
	}
	
	//Creates empty event with fields to be populated
	//using the metadata fields names and corresponding
	//ordinally corresponding values in the data record
	public SplunkEvent(CSVRecord metadata,
			           CSVRecord data) {
		super();
		int metdataSize = metadata.size();
		int dataSize = data.size();
		// Fields pair by position; extra metadata names without values are skipped, extra data
		// values are ignored.
		for (int i = 0; i < metdataSize; i++) {
			String fieldName = metadata.get(i);
			if ( i >= dataSize ) {
				logger.info("Metadata is larger than data, metadata: " + metadata + ", data: " + data);
				break;
			}
			String fieldValue = data.get(i);
			//directly operate on the map
			super.put(fieldName, fieldValue);
		}
	}
	
	SplunkEvent(Event event) {
		super();
		Iterator<String> ie = event.keySet().iterator();
		while ( ie.hasNext() ) {
			String fieldName = ie.next();
			String fieldValue = event.get(fieldName);
			//directly operate on the map
			super.put(fieldName, fieldValue);
		}
	}
	
	public SplunkEvent() {
		super();
	}
	
	public SplunkEvent(String[] fieldNames, 
					   String[] fieldValues) {
		super();
		// fieldValues must be at least as long as fieldNames, or this throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			String fieldValue = fieldValues[i];
			//directly operate on the map
			super.put(fieldName, fieldValue);
		}
	}
	
	public SplunkEvent(List<String> fieldNames, 
			           List<String> fieldValues) {
		super();
		for(int i = 0; i < fieldNames.size(); i++) {
			String fieldName = fieldNames.get(i);
			String fieldValue = fieldValues.get(i);
			//directly operate on the map
			super.put(fieldName, fieldValue);
		}
	}
	
	/**
	 * Get an empty event
	 */
	public static SplunkEvent emptyEvent() {
		return new SplunkEvent();
	}
	
	
	public static SplunkEvent newEvent(String key, String value) {
		SplunkEvent event = new SplunkEvent();
		event.put(key, value);
		return event;
	}
	
	public String getMetadata()
	{
		Iterator<String> ie = this.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (ie.hasNext()) {
			String field = ie.next();
			// Field names and values are quoted without escaping, so an embedded quote breaks the
			// CSV line.
			sb.append("\"" + field + "\"");
			if ( ie.hasNext() ) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Values come out in the same map iteration order as getMetadata, which keeps each value under
	 * its header as long as the map is not modified in between.
	 */
	public void getData(StringBuilder sb)	{
		Iterator<String> ie = this.values().iterator();
		while(ie.hasNext()) {
			String value = ie.next();
			sb.append("\"").append(String.valueOf(value).replace("\"", "\"\"")).append("\"");
			if (ie.hasNext()) {
				sb.append(",");
			}
		}
	}
	
	public String getData()	{
		StringBuilder sb = new StringBuilder();
		getData(sb);
		return sb.toString();
	}
	
	/**
	 * Serialize this event into a JSON string
	 */
	public String toJson() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		Iterator<String> fieldNames = this.keySet().iterator();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			String fieldValue = this.get(fieldName);
			// Names and values are escaped with JSONObject.quote so the result is valid
			// JSON.
			sb.append(JSONObject.quote(String.valueOf(fieldName))).append(":")
			.append(JSONObject.quote(String.valueOf(fieldValue)));
			if (fieldNames.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Serialize this event into a JSON string that is escaped - used for search command channel
	 */
	public String toEscapedJson() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		Iterator<String> fieldNames = this.keySet().iterator();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			String fieldValue = this.get(fieldName);
			// Each quote is written as backslash-quote so the result can sit inside another quoted
			// string.
			sb.append(JSONObject.quote(String.valueOf(fieldName)).replace("\\", "\\\\").replace("\"", "\\\"")).append(":")
			.append(JSONObject.quote(String.valueOf(fieldValue)).replace("\\", "\\\\").replace("\"", "\\\""));
			if (fieldNames.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Deserialize a JSON string into this SplunkEvent
	 * 
	 * @param jsonStr - JSON representation of a Splunk event
	 * @throws JSONException
	 */
	public SplunkEvent fromJson(String jsonStr) throws JSONException {
		JSONObject eventJson = new JSONObject(jsonStr);
		Iterator<String> fieldNames = eventJson.keys();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			// getString throws for fields that are not strings; existing entries with other keys
			// are kept.
			String fieldValue = eventJson.getString(fieldName);
			this.put(fieldName, fieldValue);
		}
		return this;
	}
	
	public long getTime() {
		String timeStr = this.get("_time");
		// Throws NumberFormatException if _time is missing or not an integer.
		long time = Long.valueOf(timeStr);
		return time;
	}
}
