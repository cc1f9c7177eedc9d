/*
 * Holds the event-count metadata for one index-metadata element: the search string, a list of
 * per-bucket entries and the total event count. BucketMeta is one entry with its index, server,
 * bucket ids, per-bucket counts and event count. BucketMetaArray collects entries in order. Both
 * are non-static inner classes, so a BucketMetaArray needs a BucketMeta inside an
 * IndexSpecifierMeta. The no-argument constructors give all-null placeholders for that purpose.
 */
package com.splunk.df.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class IndexSpecifierMeta {

	static final Logger logger = Logger.getLogger(IndexSpecifierMeta.class);
	private final String search;
	private final BucketMeta.BucketMetaArray bucketMetaArray;
	private final Number totalEventCount;

	public IndexSpecifierMeta() {
		search = null;
		bucketMetaArray = null;
		totalEventCount = null;
	}

	public IndexSpecifierMeta(String search, BucketMeta.BucketMetaArray bucketMetaArray,
			Number totalEventCount) {
		this.search = search;
		this.bucketMetaArray = bucketMetaArray;
		this.totalEventCount = totalEventCount;
	}

	/**
	 * Ends with a newline, so EstimatedEventCount.toString prints each meta on its own line.
	 */
	@Override
	public String toString() {
		return "{" + getSearch() + ", "
				+ getBucketMetaArray().toString() + ", "
				+ getTotalEventCount() + "}\n";
	}

	public String getSearch() {
		return this.search;
	}

	public BucketMeta.BucketMetaArray getBucketMetaArray() {
		return this.bucketMetaArray;
	}

	public Number getTotalEventCount() {
		return this.totalEventCount;
	}

	public final class BucketMeta {
		private final String indexName;
		private final String serverId;
		private final String[] bucketId;
		private final Number[] bucketCount;
		private final Number eventCount;

		public BucketMeta() {
			indexName = null;
			serverId = null;
			bucketId = null;
			bucketCount = null;
			eventCount = null;
		}

		public BucketMeta(String indexName, String serverId,
				String[] bucketId, Number[] bucketCount, Number eventCount) {
			this.indexName = indexName;
			this.serverId = serverId;
			this.bucketId = bucketId;
			this.bucketCount = bucketCount;
			this.eventCount = eventCount;
		}

		@Override
		public String toString() {
			return "{" + getIndexName() + ", " + getServerId() + ", "
					+ Arrays.toString(getBucketId()) + ", "
					+ Arrays.toString(getBucketCount()) + ", " + getEventCount()
					+ "}";
		}

		public String getIndexName() {
			return this.indexName;
		}

		public String getServerId() {
			return this.serverId;
		}

		/**
		 * Returns the held array itself, not a copy.
		 */
		public String[] getBucketId() {
			return this.bucketId;
		}

		public Number[] getBucketCount() {
			return this.bucketCount;
		}

		public Number getEventCount() {
			return this.eventCount;
		}
		
		public final class BucketMetaArray {
			private final ArrayList<BucketMeta> bucketMetaArray = new ArrayList<BucketMeta>();

			public BucketMetaArray() {};
			
			/**
			 * Returns this for chaining; entries keep insertion order.
			 */
			public BucketMetaArray and(BucketMeta bucketMeta) {
				this.bucketMetaArray.add(bucketMeta);
				return this;
			}
				
			/**
			 * Builds a fresh array on each call.
			 */
			public BucketMeta[] array() {
				return this.bucketMetaArray.toArray(new BucketMeta[this.bucketMetaArray.size()]);
			}

			@Override
			public String toString() {
				return Arrays.toString(array());
			}

		}	
	}
}
