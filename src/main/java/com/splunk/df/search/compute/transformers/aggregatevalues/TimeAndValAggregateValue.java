/*
 * Tracks the value attached to the earliest or latest timestamp seen, with the direction set by
 * the COMPARE_FUNCTION passed to getInstance. Both accumulate overloads feed a (time, value) Pair
 * into compareAndSet. compareAndSet replaces the held pair only when the new time is strictly
 * before (EARLIEST) or strictly after (LATEST) the held one. getValue builds a new Pair, which is
 * the shape the merge overload reads from another instance. write emits boolean presence flags
 * ahead of time, value and function ordinal, and read consumes them in that same order.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class TimeAndValAggregateValue extends BaseAggregateValue {

    @SuppressWarnings("unused")
    static final Logger logger = Logger.getLogger(TimeAndValAggregateValue.class);
    private Double time = null;
    private Object val = null;
    private COMPARE_FUNCTION compareFunction = null;

    private TimeAndValAggregateValue(double time, Object val, COMPARE_FUNCTION compareFunction) {
        this.time = time;
        this.val = val;
        this.compareFunction = compareFunction;
    }

    private TimeAndValAggregateValue(COMPARE_FUNCTION compareFunction) {
        this.compareFunction = compareFunction;
        // Starting time: Double.MAX_VALUE for EARLIEST, so any real time compares smaller and
        // replaces it; Double.MIN_VALUE for any other function.
        this.time = (compareFunction == COMPARE_FUNCTION.EARLIEST) ? Double.MAX_VALUE : Double.MIN_VALUE;
    }

    public static TimeAndValAggregateValue getInstance(COMPARE_FUNCTION compareFunction) {
        return new TimeAndValAggregateValue(compareFunction);
    }

    public enum COMPARE_FUNCTION {
        EARLIEST, LATEST
    }

    @Override
    public AggregateValue accumulate(Object item) {
        // The item must be a Pair whose first element is the Double time; the cast is unchecked,
        // so a wrong element type only shows up as a ClassCastException inside compareAndSet.
        assert item instanceof Pair;

        @SuppressWarnings("unchecked")
        Pair<Double, Object> timeValPair = (Pair<Double, Object>) item;
        compareAndSet(timeValPair);

        return this;
    }

    @Override
    public AggregateValue accumulate(AggregateValue aggregateValue) {
        assert aggregateValue instanceof TimeAndValAggregateValue;

        @SuppressWarnings("unchecked")
        Pair<Double, Object> timeValPair = (Pair<Double, Object>) aggregateValue.getValue();
        compareAndSet(timeValPair);

        return this;
    }

    private void compareAndSet(Pair<Double, Object> timeValPair) {
        // The strict comparison means ties keep the pair already held. Example: EARLIEST holding
        // 5.0 given (3.0, "a") sets time 3.0 and val "a"; then given (3.0, "b") nothing changes.
        boolean cmpResult = (compareFunction == COMPARE_FUNCTION.EARLIEST) ? (time > (timeValPair.first()))
                : (time < (timeValPair.first()));

        if (cmpResult) {
            time = timeValPair.first();
            val = timeValPair.second();
        }
    }

    @Override
    public Object getValue() {
        return new Pair<Double, Object>(time, val);
    }

    /**
     * Unlike ThresholdAggregateValue, presence is written as booleans and the value goes through
     * the Object overload of Utils.write rather than as its string.
     */
    public static void write(OutputStream os, TimeAndValAggregateValue aggrVal) throws IOException {
        Double time = aggrVal.time;
        if (time == null) {
            Utils.write(os, false);
        } else {
            Utils.write(os, true);
            Utils.write(os, time.doubleValue());
        }

        Object val = aggrVal.val;
        if (val == null) {
            Utils.write(os, false);
        } else {
            Utils.write(os, true);
            Utils.write(os, val);
        }

        COMPARE_FUNCTION compareFunc = aggrVal.compareFunction;
        if (compareFunc == null) {
            Utils.write(os, false);
        } else {
            Utils.write(os, true);
            Utils.write(os, compareFunc.ordinal());
        }
    }

    /**
     * Maps a stored ordinal back to the enum and throws on any unknown id, so stored data depends
     * on the enum's declaration order.
     */
    private static COMPARE_FUNCTION getCompareFunction(int funcId) {
        COMPARE_FUNCTION func = null;

        if (funcId == COMPARE_FUNCTION.EARLIEST.ordinal()) {
            func = COMPARE_FUNCTION.EARLIEST;
        } else if (funcId == COMPARE_FUNCTION.LATEST.ordinal()) {
            func = COMPARE_FUNCTION.LATEST;
        } else {
            throw new RuntimeException(String.format("%d compare function type not supported", funcId));
        }

        return func;
    }

    public static TimeAndValAggregateValue read(InputStream is) throws IOException {
        Double time = null;
        // Flags are read in the order write emitted them: time, value, then function.
        boolean isTimePresent = Utils.readBoolean(is);
        if (isTimePresent) {
            time = Utils.readDouble(is);
        }

        Object val = null;
        boolean isValPresent = Utils.readBoolean(is);
        if (isValPresent) {
            val = Utils.readObject(is);
        }

        COMPARE_FUNCTION compareFunc = null;
        boolean isFuncPresent = Utils.readBoolean(is);
        if (isFuncPresent) {
            int funcId = Utils.readInt(is);
            compareFunc = getCompareFunction(funcId);
        }

        return new TimeAndValAggregateValue(time.doubleValue(), val, compareFunc);
    }
}
