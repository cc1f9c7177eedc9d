/*
 * Merges two serialized HyperLogLog sketches into one. Both are rebuilt from bytes, the second is
 * folded into the first, and the merged sketch is serialized back. Any failure is rethrown
 * unchecked.
 */
package com.splunk.df.util;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;

import java.io.Serializable;

public class HyperLogLogUtils implements Serializable{
    
	
    public static byte[] accumulateHLL(byte[] val1, byte[] val2) {
        try {
            HyperLogLog hll1 = HyperLogLog.Builder.build(val1);
            HyperLogLog hll2 = HyperLogLog.Builder.build(val2);
            hll1.addAll(hll2);
            return hll1.getBytes();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }
}
