package com.splunk.df.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Search state is maintained at each search executor level so that it can inform DFW caching module if needed
 */
public enum DFSSearchState {
    
    // fixed state indicator definitions, so only add to it - never remove (just stop using)
    INIT(0),        // search is being initialized
    RUN(1),         // search is executing normally
    PAUSE(2),       // search is (expected) to be resumed
    CANCEL(3),      // search is being canceled
    /**
     * Ids are looked up by value, so each constant's id must stay unique.
     */
    FINALIZE(4),
    STOP(5);        /// search has been stopped in a normal manner
    public final int finalId; //The identifier

    
    /**
	 * constructor
	 * @param id given id
	 */
    private DFSSearchState(int id) {
		finalId = id;
	}
    
    private static Map<Integer, DFSSearchState> lookupCache = null;
    private static boolean isCacheFilled = false;

    /**
     * Racing threads each build an identical map, and the last assignment wins.
     */
    private static void lazyFillCache() {
        Map<Integer, DFSSearchState> localC = new HashMap<Integer, DFSSearchState>();
        // don't worry about a two threads getting in here, deterministic
        for (DFSSearchState searchStatus : DFSSearchState.values()) {
            localC.put(searchStatus.finalId, searchStatus);
        }
        lookupCache = localC;
        isCacheFilled = true;
    }
    
	/**
	 * Based on the value of the search state, the corresponding enum is returned
	 * @param lookupVal corresponding id value
	 * @return corresponding search state
	 */
    public static DFSSearchState getSearchState(int lookupVal) {
        if (!isCacheFilled)
            lazyFillCache();
        // Returns null for an id with no matching constant.
        return lookupCache.get(lookupVal);
    }
}
