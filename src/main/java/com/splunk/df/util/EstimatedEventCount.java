/*
 * Parses index metadata JSON into index specifiers and event-count metadata, and computes totals
 * from them. Each array element yields one IndexSpecifierVector from its "ssc" array and one
 * IndexSpecifierMeta from its "ec" object. These are stored at the same index in two parallel
 * arrays. Either may be null when its keys are missing, and every method reading the arrays skips
 * nulls. A required key missing inside a present entry makes org.json throw JSONException.
 */
package com.splunk.df.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import com.splunk.df.util.IndexSpecifier.IndexSpecifierVector;
import com.splunk.df.util.IndexSpecifierMeta.BucketMeta;
import com.splunk.df.util.IndexSpecifierMeta.BucketMeta.BucketMetaArray;

public class EstimatedEventCount {

	static final Logger logger = Logger.getLogger(EstimatedEventCount.class);
	private IndexSpecifierVector[] indexSpecifierVectors = new IndexSpecifierVector[0];
	private IndexSpecifierMeta[] indexSpecifierMetaVector = new IndexSpecifierMeta[0];

	public EstimatedEventCount(JSONArray array) {
		indexSpecifierVectors = new IndexSpecifierVector[array.length()];
		indexSpecifierMetaVector = new IndexSpecifierMeta[array.length()];
		for (int i = 0; i < array.length(); i++) {
			indexSpecifierVectors[i] = loadIndexSpecifierVector(array
					.getJSONObject(i));
			indexSpecifierMetaVector[i] = loadIndexSpecifierMeta(array
					.getJSONObject(i));
		}
		
		logger.info(String.format("number of elements in index metadata: %d", array.length()));
	}
	
	/**
	 * Counts bucket meta entries across all elements, not distinct servers. For example, elements
	 * with 3 and 2 entries give 5, and no entries at all gives the floor of 1.
	 */
	public int getSplunkServerCount() {
		int count = 0;
		
		for (int i=0; i < this.indexSpecifierMetaVector.length; i++) {
			IndexSpecifierMeta ismv = this.indexSpecifierMetaVector[i];
			if (ismv != null) {
				count += ismv.getBucketMetaArray().array().length;
			}
		}
		
		logger.info(String.format("bucket server count: %d", count));
		
		// If there are no bucketmeta entries, default to 1 splunk server.
		count = Math.max(count,1);
		
		return count;
	}

	@Override
	public String toString() {
		String output = "";
		for (int i = 0; i < indexSpecifierVectors.length; i++) {
			if (indexSpecifierVectors[i] != null)
				output += indexSpecifierVectors[i].toString();

			if (indexSpecifierMetaVector[i] != null)
				output += indexSpecifierMetaVector[i].toString();
		}
		return output;
	}

	/**
	 * Sums each element's totalEventCount as a long; longValue truncates a fractional number.
	 */
	public long getTotalEventCount() {
		long totalEventCount = 0;

		for (int i = 0; i < indexSpecifierMetaVector.length; i++) {
			if (indexSpecifierMetaVector[i] != null)
				totalEventCount += indexSpecifierMetaVector[i]
						.getTotalEventCount().longValue();
		}

		return totalEventCount;
	}

	private static IndexSpecifierVector loadIndexSpecifierVector(JSONObject json) {

		// A missing "ssc" key or an empty array gives null rather than an empty vector.
		if (!json.has("ssc"))
			return null;

		JSONArray array = json.getJSONArray("ssc");

		if (array.length() == 0)
			return null;

		// IndexSpecifierVector is an inner class, so it needs an enclosing IndexSpecifier; an
		// all-null one is built for that.
		IndexSpecifierVector indexSpecifierVector = new IndexSpecifier().new IndexSpecifierVector();

		for (int i = 0; i < array.length(); i++) {
			indexSpecifierVector.and(loadIndexSpecifier(array.getJSONObject(i)));
		}

		return indexSpecifierVector;
	}

	private static IndexSpecifier loadIndexSpecifier(JSONObject json) {

		// All four keys are required; getString throws when one is absent.
		return new IndexSpecifier(json.getString("index_name"),
				json.getString("index_type"), json.getString("earliest"),
				json.getString("latest"));
	}

	private static IndexSpecifierMeta loadIndexSpecifierMeta(JSONObject ec) {
		if (!ec.has("ec"))
			return null;

		JSONObject json = ec.getJSONObject("ec");

		// All three keys must be present or the element gets no meta. A missing "ec" also gives
		// null.
		if (!json.has("search") || !json.has("bucketMeta")
				|| !json.has("totalEventCount"))
			return null;

		return new IndexSpecifierMeta(json.getString("search"),
				loadBucketMetaArray(json.getJSONArray("bucketMeta")),
				json.getNumber("totalEventCount"));
	}

	private static BucketMetaArray loadBucketMetaArray(JSONArray array) {
		// BucketMetaArray is nested two levels deep, so it needs both enclosing objects, here
		// placeholders with null fields.
		BucketMetaArray bucketMetaArray = new IndexSpecifierMeta().new BucketMeta().new BucketMetaArray();

		for (int i = 0; i < array.length(); i++) {
			bucketMetaArray.and(loadBucketMeta(array.getJSONObject(i)));
		}
		
		logger.info(String.format("size of bucket meta array: %d", array.length()));
		
		return bucketMetaArray;
	}

	/**
	 * Reads "bucketId" as an object with "type" and "value". Type "multivalue" takes value as an
	 * array of strings, and any other type takes it as one string. For example,
	 * {"type":"multivalue","value":["a","b"]} gives two ids, and a missing key gives an empty
	 * array.
	 */
	private static String[] loadBucketId(JSONObject json) {
		ArrayList<String> buckets = new ArrayList<String>();

		if (!json.has("bucketId"))
			return buckets.toArray(new String[0]);

		JSONObject bucketIdJson = json.getJSONObject("bucketId");

		if (bucketIdJson.getString("type").equals("multivalue")) {
			JSONArray array = bucketIdJson.getJSONArray("value");
			for (int i = 0; i < array.length(); i++) {
				buckets.add(array.getString(i));
			}
		} else
			buckets.add(bucketIdJson.getString("value"));

		return buckets.toArray(new String[buckets.size()]);
	}

	/**
	 * Same shape as loadBucketId, but reads numbers from "eventCount"; these become the per-bucket
	 * counts.
	 */
	private static Number[] loadBucketCount(JSONObject json) {
		ArrayList<Number> counts = new ArrayList<Number>();

		if (!json.has("eventCount"))
			return counts.toArray(new Number[0]);

		JSONObject countsJson = json.getJSONObject("eventCount");

		if (countsJson.getString("type").equals("multivalue")) {
			JSONArray array = countsJson.getJSONArray("value");
			for (int i = 0; i < array.length(); i++) {
				counts.add(array.getNumber(i));
			}
		} else
			counts.add(countsJson.getNumber("value"));

		return counts.toArray(new Number[counts.size()]);
	}

	/**
	 * The entry's eventCount comes from "count".value, while "eventCount" feeds the per-bucket
	 * counts. "index", "splunk_server" and "count" must all be objects with a "value" key.
	 */
	private static BucketMeta loadBucketMeta(JSONObject json) {
		return new IndexSpecifierMeta().new BucketMeta(json.getJSONObject(
				"index").getString("value"), json.getJSONObject("splunk_server")
				.getString("value"), loadBucketId(json),
				loadBucketCount(json), json.getJSONObject("count").getNumber(
						"value"));
	}

}
