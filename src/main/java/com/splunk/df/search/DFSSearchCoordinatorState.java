package com.splunk.df.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerations for DFS search coordinator (DFC) state
 *
 */
public enum DFSSearchCoordinatorState implements Serializable {

    // fixed indicator definitions, so only add to it - never remove (just stop using)
    //todo: we need a state for DFC that accounts for being recovered, if needed
    UNKNOWN(0),   // Unknown; typically concurrency error
    /**
     * finalId values are fixed and must stay equal to declaration order, because the coordinator
     * reports states to the DFM by ordinal().
     */
    READYTOAUNCH(1),  // all info is present to launch the DFC instance
    RUNNING(2),      // DFC instance is running
    FAILED(3),       // DFC failed to come up or failed to run correctly, we should pull up a new one
    PENDING_SHUTDOWN(4), //DFC is in the process of being shutdown
    SHUTDOWN(5);       // the DFC has been shutdown, we can clean up any state associated with it
    public final int finalId; //The identifier

    /**
     * constructor
     * @param id given id
     */
    private DFSSearchCoordinatorState(int id) {
        finalId = id;
    }

    /** Checks if an int is a valid state.
     *
     * @param value
     * @return true if the value is a valid state
     */
    public static boolean isValid(int value){
        boolean status=false;
        // The range is hard-coded to the current ids 0..5 and must be widened when a constant is
        // added.
        if(value >= 0 && value<= 5) {
            status=true;
        }
        return status;
    }

    private static  Map<Integer,DFSSearchCoordinatorState> lookupCache = null;
    private static  boolean isCacheFilled = false;

    /**
     * Racing threads each build an identical map, and the last assignment wins.
     */
    private static void lazyFillCache() {
        Map<Integer,DFSSearchCoordinatorState> localC  = new HashMap<Integer,DFSSearchCoordinatorState> ();
        // don't worry about a two threads getting in here, deterministic
        for (DFSSearchCoordinatorState processStatus : DFSSearchCoordinatorState.values()) {
            localC.put(processStatus.finalId, processStatus);
        }
        lookupCache = localC;
        isCacheFilled = true;
    }

    /**
     *  Based on the value of the state, the corresponding enum is returned
     * @param lookupVal
     * @return corresponding state
     */
    public static  DFSSearchCoordinatorState getSearchExecutorState(int lookupVal) {
        // Returns null for an id with no matching constant.
        if ( !isCacheFilled ) lazyFillCache();
        return lookupCache.get(lookupVal);
    }

}
