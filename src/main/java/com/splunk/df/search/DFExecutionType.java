/*
 * Maps numeric ids to execution types, using a lookup map that the first getSearchState call
 * builds from each constant's id.
 */
package com.splunk.df.search;

import java.util.HashMap;
import java.util.Map;

public enum DFExecutionType {
    UNKNOWN(0),
    STREAMING(1),
    BATCH(2);

    public final int finalId;

    DFExecutionType(int id) {
        finalId = id;
    }

    private static Map<Integer, DFExecutionType> lookupCache = null;

    private static boolean isCacheFilled = false;

    // private map will be lazily initialized on first search lookup
    private static void lazyFillCache() {
        Map<Integer, DFExecutionType> localC = new HashMap<Integer, DFExecutionType>();

        for (DFExecutionType searchStatus : DFExecutionType.values()) {
            localC.put(searchStatus.finalId, searchStatus);
        }

        lookupCache = localC;

        isCacheFilled = true;
    }

    /**
     * Returns the constant whose id equals lookupVal, so 2 gives BATCH; an id with no constant,
     * such as 7, makes the map lookup return null.
     */
    public static DFExecutionType getSearchState(int lookupVal) {
        if (!isCacheFilled)
            lazyFillCache();

        return lookupCache.get(lookupVal);
    }
}
