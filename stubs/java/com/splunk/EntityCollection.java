// Replacement for the outside SDK class com.splunk.EntityCollection: the named entries (e.g. the
// stanzas of a configuration file) under one REST path (stand-in written from the callers in
// src/main/java).
package com.splunk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityCollection extends HashMap<String, Entity> {

	/** Reads GET &lt;path&gt;: every {@code entry[i]} becomes {@code name -> Entity(content)}. */
	EntityCollection(Service service, String path) {
		try {
			JSONArray entries = service.json("GET", path, new Args()).getJSONArray("entry");
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				put(entry.getString("name"), new Entity(entry.getJSONObject("content")));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + path, e);
		}
	}
}
