/*
 * Maps FSH execution types to integer ids and back, and reads or writes a type on a stream as one
 * int through Utils. Each constant's finalId equals its ordinal, 0 to 4 in declaration order. That
 * is why getFSHExecutionState, which looks up by finalId, agrees with read and write, which use
 * ordinal().
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the execution type for FSH queries.
 */
public enum FSHSplunkExecutionType implements Serializable {
    UNDEFINED(0),
    SH(1),
    SH_SHUFFLE(2),
    SH_SHUFFLE_FROM_QUAKE(3),
    FABRIC(4);

    /**
     * Id given in the constructor. It matches ordinal() only because the constants are declared in
     * id order, so inserting a constant in the middle would shift the numbers read and write use
     * but not finalId.
     */
    public final int finalId;
    private static Map<Integer, FSHSplunkExecutionType> lookupCache = null;
    private static boolean isCacheFilled = false;

    FSHSplunkExecutionType(int id) {
        this.finalId = id;
    }

    /**
     * Builds the map in a local variable and assigns it in one step before setting the flag, so
     * lookupCache is never seen half-filled.
     */
    private static void lazyFillCache() {
        Map<Integer, FSHSplunkExecutionType> localC = new HashMap<>();
        for (FSHSplunkExecutionType searchStatus : FSHSplunkExecutionType.values()) {
            localC.put(searchStatus.finalId, searchStatus);
        }
        lookupCache = localC;
        isCacheFilled = true;
    }

    /**
     * Fills the cache on the first call. An id with no constant, such as 7, returns null rather
     * than throwing.
     */
    public static FSHSplunkExecutionType getFSHExecutionState(int lookupVal) {
        if (!isCacheFilled) {
            lazyFillCache();
        }
        return lookupCache.get(lookupVal);
    }

    /**
     * Reads one int and matches it against ordinals, so 3 gives SH_SHUFFLE_FROM_QUAKE. A value
     * such as 5 or -1 throws an unchecked RuntimeException instead of an IOException.
     */
    public static FSHSplunkExecutionType read(InputStream is)
        throws IOException {
        int executionType = Utils.readInt(is);
        if (executionType == UNDEFINED.ordinal()) {
            return UNDEFINED;
        }
        else if (executionType == SH.ordinal()) {
            return SH;
        }
        else if (executionType == SH_SHUFFLE.ordinal()) {
            return SH_SHUFFLE;
        }
        else if (executionType == SH_SHUFFLE_FROM_QUAKE.ordinal()) {
            return SH_SHUFFLE_FROM_QUAKE;
        }
        else if (executionType == FABRIC.ordinal()) {
            return FABRIC;
        }
        else {
            throw new RuntimeException(String.format("executionType=%d not supported", executionType));
        }
    }

    /**
     * Writes the ordinal, the same number read expects back.
     */
    public static void write(OutputStream os, FSHSplunkExecutionType executionType)
        throws IOException {
        Utils.write(os, executionType.ordinal());
    }
}
