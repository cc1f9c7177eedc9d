/*
 * Holds one serialized result set for a search id and renders the one-line header sent before it,
 * with static helpers for headers that carry no payload.
 */
package com.splunk.df.search;

public class DFSChunkToDispatch implements DFSSearchConstants {
    public DFSChunkToDispatch(String sid, String srSet, boolean queryFinished) {
        this.sid = sid;
        this.srSet = srSet;
        this.queryFinished = queryFinished;
    }

    public int getSRSetSize() {
        // Counts UTF-16 chars via String.length, not encoded bytes.
        return srSet.length();
    }

    public boolean isLastChunk() {
        return queryFinished;
    }

    public String getHeader() {
        int qf = (queryFinished == false) ? 0 : 1;
        // The header is "splunk <SPLUNK_DEFAULT_VERSION>,<sid>,<finished 0 or 1>,<payload
        // length>"; for sid s1 and srSet "abc", not finished, the fields after the version are s1,
        // 0 and 3.
        return String.format("splunk %d,%s,%d,%d", SPLUNK_DEFAULT_VERSION, sid, qf, getSRSetSize());
    }

    public static String getLastChunk(String currentSid) {
        return String.format("splunk %d,%s,%d,%d", SPLUNK_DEFAULT_VERSION, currentSid, 1, 0);
    }

    public static String getErrorChunk(String sid) {
        // Same as getLastChunk, but with a fifth field ", 0" appended after a comma and a space.
        return String.format("splunk %d,%s,%d,%d, %d", SPLUNK_DEFAULT_VERSION, sid, 1, 0, 0);
    }

    public String getSrSet() {
        return srSet;
    }

    private final String sid;
    private final String srSet;
    private final boolean queryFinished;
}
