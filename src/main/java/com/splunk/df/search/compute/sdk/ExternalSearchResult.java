/*
 * Record contract made of named fields: callers read field names and values, and build records by
 * adding, removing or merging fields. The add, createNew and merge methods return a record rather
 * than void, so callers should use the returned record.
 */
package com.splunk.df.search.compute.sdk;

import java.io.Serializable;
import java.util.HashMap;

public interface ExternalSearchResult extends Serializable {

	/**
	 * Returns an array of field names
	 * @return
	 */
	String[] getFieldNames();
	
	Object getFieldValue(String fieldName);
	
	ExternalSearchResult addField(String fieldName, Object value);
	
	ExternalSearchResult createNew(HashMap<String,Object> newFields, String[] fieldsToRemove, Object[] values);
	
	ExternalSearchResult createNew(String toAdd, Object value);
	
	ExternalSearchResult merge(ExternalSearchResult other);
}
