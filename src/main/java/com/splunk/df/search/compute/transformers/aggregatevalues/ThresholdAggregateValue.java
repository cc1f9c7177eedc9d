/*
 * Keeps a running minimum or maximum of accumulated values. The direction is MIN or MAX, chosen
 * through the enum passed to getInstance. Each accumulate call either stores the first value or
 * hands the new item to compareAndSet. compareAndSet compares numerically when both sides parse as
 * doubles, compares as strings when neither does, and otherwise keeps the numeric side. write and
 * read carry the value as its string form plus the function ordinal, each behind an int presence
 * flag, so read must consume the fields in the order write produced them.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ThresholdAggregateValue extends BaseAggregateValue {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    static final Logger logger = Logger.getLogger(ThresholdAggregateValue.class);
    /**
     * Current threshold, null until a non-null item arrives; after read it holds the String that
     * write produced, whatever type it had before.
     */
    private Object val = null;
    private THRESHOLD_FUNCTION thresholdFunction = null;

    private ThresholdAggregateValue(THRESHOLD_FUNCTION thresholdFunction) {
        this.thresholdFunction = thresholdFunction;
    }

    /**
     * Used only by read to rebuild a deserialized instance.
     */
    private ThresholdAggregateValue(Object val, THRESHOLD_FUNCTION function) {
        this.thresholdFunction = function;
        this.val = val;
    }

    public static ThresholdAggregateValue getInstance(THRESHOLD_FUNCTION thresholdFunction) {
        return new ThresholdAggregateValue(thresholdFunction);
    }

    public enum THRESHOLD_FUNCTION {
        MIN, MAX
    }

    @Override
    public AggregateValue accumulate(Object item) {
        // The first item is stored without comparison, so it may be non-numeric; a null item
        // leaves the slot empty for the next call.
        if (val == null) {
            val = item;
        } else {
            compareAndSet(item);
        }

        return this;
    }

    @Override
    public AggregateValue accumulate(AggregateValue aggregateValue) {
        assert aggregateValue instanceof ThresholdAggregateValue;

        // Only the other instance's current value is merged; a null value there hits the early
        // return in compareAndSet and leaves this value as is.
        Object item = aggregateValue.getValue();
        compareAndSet(item);

        return this;
    }

    private void compareAndSet(Object item) {
        int result = 0;
        // A current value whose string form is empty counts as unset and is replaced by the item,
        // even a null one.
        if (null == val || val.toString().isEmpty()) {
            val = item;
            return;
        }

        /* a missing or empty item leaves the current value unchanged */
        if (null == item || item.toString().isEmpty()) {
            return;
        }

        // Each side is parsed on its own; a NumberFormatException leaves that side null, which
        // marks it as non-numeric for the branches below.
        Double doubleVal = null;
        try {
            doubleVal = Double.parseDouble(val.toString());
        } catch (NumberFormatException ne) {
        /* FALLTHROUGH */
        }
        Double doubleItem = null;
        try {
            doubleItem = Double.parseDouble(item.toString());
        } catch (NumberFormatException ne) {
        /* FALLTHROUGH */
        }

        /* if val and item are numbers of any format, compare numerically */
        if (doubleVal != null && doubleItem != null) {
            // Ties keep the item: for MIN the current value survives only when strictly smaller,
            // for MAX only when strictly larger. Example: MAX with val "10" and item "9.5" gives
            // compareTo 1, so "10" is kept as the original object, not the parsed double.
            result = doubleVal.compareTo(doubleItem);
            val = (thresholdFunction == THRESHOLD_FUNCTION.MIN) ? (result < 0 ? val : item)
                    : (result > 0 ? val : item);
            return;
        }

        /* if val and item are non number, compare lexographically */
        if (doubleVal == null && doubleItem == null) {
            // Plain string order, not numeric: with MIN, "abc" against "abd" gives a negative
            // result and keeps "abc".
            result = val.toString().compareTo(item.toString());
            val = (thresholdFunction == THRESHOLD_FUNCTION.MIN) ? (result < 0 ? val : item)
                    : (result > 0 ? val : item);
            return;
        }

        /* mixed number and non number: the numeric one wins */
        if (doubleVal == null) {
            val = doubleItem;
        } else {
            val = doubleVal;
        }
    }

    @Override
    public Object getValue() {
        return val;
    }

    /**
     * Layout: int 1 or 0 for the value, the value's toString if present, int 1 or 0 for the
     * function, then its ordinal if present.
     */
    public static void write(OutputStream os, ThresholdAggregateValue aggrVal) throws IOException {
        if (aggrVal.val == null) {
            Utils.write(os, 0);
        } else {
            Utils.write(os, 1);
        }

        if (aggrVal.val != null) {
            Utils.write(os, aggrVal.val.toString());
        }
        if (aggrVal.thresholdFunction == null) {
            Utils.write(os, 0);
        } else {
            Utils.write(os, 1);
        }
        if (aggrVal.thresholdFunction != null) {
            Utils.write(os, aggrVal.thresholdFunction.ordinal());
        }
    }

    public static ThresholdAggregateValue read(InputStream is) throws IOException {
        // Any flag other than 1 counts as absent.
        boolean isValPresent = Utils.readInt(is) == 1;
        Object val = null;
        if (isValPresent) {
            val = Utils.readString(is);
        }

        THRESHOLD_FUNCTION func = null;
        boolean isFuncPresent = Utils.readInt(is) == 1;
        if (isFuncPresent) {
            int funcType = Utils.readInt(is);
            // Ordinals are matched against the current enum, so reordering MIN and MAX would swap
            // the function for data already written.
            if (funcType == THRESHOLD_FUNCTION.MAX.ordinal()) {
                func = THRESHOLD_FUNCTION.MAX;
            } else if (funcType == THRESHOLD_FUNCTION.MIN.ordinal()) {
                func = THRESHOLD_FUNCTION.MIN;
            } else {
                throw new RuntimeException(String.format("%d func type not supported", funcType));
            }
        }

        return new ThresholdAggregateValue(val, func);
    }
}
