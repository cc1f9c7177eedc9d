/*
 * Serializable wrapper around one SearchResult value whose equality and hash come entirely from
 * that value.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.util.Utils;

import java.io.Serializable;

public class SplunkRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SearchResult val;

    public SplunkRecord(SearchResult val) {
        this.val = val;
    }

    public SplunkRecord() {
        this.val = null;
    }

    public SearchResult getVal() {
        return val;
    }

    @Override
    public String toString() {
        return Utils.dump(this);
    }

    @Override
    public int hashCode() {
        // Requires a non-null val; the no-argument constructor leaves it null.
        return val.hashCode();
    }

    @Override
    public boolean equals(Object rhs) {
        // Any SplunkRecord, subclasses included, is compared on val alone; a hash mismatch returns
        // false before equals runs.
        if (!(rhs instanceof SplunkRecord)) {
            return false;
        }
        SplunkRecord rhsRec = (SplunkRecord) rhs;
        SearchResult rhsVal = rhsRec.val;
        if (val.hashCode() != rhsVal.hashCode()) {
            return false;
        }
        if (!val.equals(rhsVal)) {
            return false;
        }
        return true;
    }
}
