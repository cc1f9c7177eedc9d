/*
 * Pairs a key SearchResult with the value held by SplunkRecord, converts to and from Pair, and
 * defines equality over both halves while hashing on the key alone.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

public class SplunkKVRecord extends SplunkRecord {
    private static final long serialVersionUID = 1L;

    private final SearchResult key;

    public SplunkKVRecord(SearchResult key, SearchResult val) {
        super(val);
        this.key = key;
    }

    public SplunkKVRecord() {
        super(null);
        this.key = null;
    }

    /**
     * Pair order is key first, value second; toPair rebuilds the same order.
     */
    public SplunkKVRecord(Pair<SearchResult, SearchResult> kvSr) {
        super(kvSr.second());
        this.key = kvSr.first();
    }

    public SearchResult getKey() {
        return key;
    }

    @Override
    public String toString() {
        return Utils.dump(this);
    }

    public Pair<SearchResult, SearchResult> toPair() {
        return new Pair<>(key, getVal());
    }

    @Override
    public int hashCode() {
        // Hashes only the key, so records with equal keys share a bucket and equals then separates
        // them by value; requires a non-null key.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof SplunkKVRecord)) {
            return false;
        }
        SplunkKVRecord rhsKv = (SplunkKVRecord)rhs;
        SearchResult rhsKey = rhsKv.key;
        // Unequal hash codes return false before the fuller equals call, first for keys, then for
        // values; both records need a non-null key and value.
        if (rhsKey.hashCode() != key.hashCode()) {
            return false;
        }
        if (!key.equals(rhsKey)) {
            return false;
        }

        SearchResult lhsVal = getVal();
        SearchResult rhsVal = rhsKv.getVal();
        if (lhsVal.hashCode() != rhsVal.hashCode()) {
            return false;
        }
        if (!lhsVal.equals(rhsVal)) {
            return false;
        }
        return true;
    }
}
