/*
 * Names four execution modes with numeric ids 1 to 4 and maps an id back to its constant through a
 * HashMap built on first lookup.
 */
package com.splunk.df.search;

import java.util.HashMap;
import java.util.Map;

public enum DFSExecutionState {
	LOCAL_ONLY(1), FEDERATED_ONLY(2), MIXED_MODE(3), UNKNOWN(4);
	public final int finalId;
	private static Map<Integer, DFSExecutionState> lookupCache = null;
	private static boolean isCacheFilled = false;

	private DFSExecutionState(int t) {
		finalId = t;
	}

	private static void lazyFillCache() {
		Map<Integer, DFSExecutionState> localC = new HashMap<Integer, DFSExecutionState>();
		for (DFSExecutionState searchStatus : DFSExecutionState.values()) {
			localC.put(searchStatus.finalId, searchStatus);
		}
		lookupCache = localC;
		isCacheFilled = true;
	}

	/**
	 * Returns null for an id outside 1 to 4, for example 0.
	 */
	public static DFSExecutionState getSearchState(int lookupVal) {
		if (!isCacheFilled) {
			lazyFillCache();
		}
		return lookupCache.get(lookupVal);
	}
}
