/*
 * Immutable record of an index's name, type, and earliest and latest bounds, plus
 * IndexSpecifierVector, an appendable list of such records. The vector is a non-static inner
 * class, so creating one needs an enclosing IndexSpecifier. The all-null no-argument constructor
 * supplies that, as EstimatedEventCount uses it.
 */
package com.splunk.df.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class IndexSpecifier {

	static final Logger logger = Logger.getLogger(IndexSpecifier.class);
	private final String indexName;
	private final String indexType;
	private final String indexEarliest;
	private final String indexLatest;

	public IndexSpecifier() {
		indexName = null;
		indexType = null;
		indexEarliest = null;
		indexLatest = null;
	}

	public IndexSpecifier(String indexName, String indexType,
			String indexEarliest, String indexLatest) {
		this.indexName = indexName;
		this.indexType = indexType;
		this.indexEarliest = indexEarliest;
		this.indexLatest = indexLatest;
	}

	@Override
	public String toString() {
		return "{" + getIndexName() + ", " + getIndexType() + ", "
				+ getIndexEarliest() + ", " + getIndexLatest() + "}";
	}

	public String getIndexName() {
		return this.indexName;
	}

	public String getIndexType() {
		return this.indexType;
	}

	public String getIndexEarliest() {
		return this.indexEarliest;
	}

	public String getIndexLatest() {
		return this.indexLatest;
	}

	public final class IndexSpecifierVector {
		private final ArrayList<IndexSpecifier> indexSpecifierVector = new ArrayList<IndexSpecifier>();

		public IndexSpecifierVector() {};
		
		/**
		 * Returns this so appends can be chained.
		 */
		public IndexSpecifierVector and(IndexSpecifier indexSpecifier) {
			this.indexSpecifierVector.add(indexSpecifier);
			return this;
		}

		@Override
		public String toString() {
			return Arrays.toString(array());
		}

		/**
		 * Returns a new array in insertion order on each call, so changes to it do not affect the
		 * vector.
		 */
		public IndexSpecifier[] array() {
			return this.indexSpecifierVector.toArray(new IndexSpecifier[this.indexSpecifierVector.size()]);
		}
	}
}
