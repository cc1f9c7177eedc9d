package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CountAndSumAggregateValue extends BaseAggregateValue {
    private static final long serialVersionUID = 1L;

    private Long count = 0L;
    private Double sum = 0.0;

    public CountAndSumAggregateValue() {}

    /**
     * Package-private so only read and code in this package can build a prefilled value.
     */
    CountAndSumAggregateValue(long count, double sum) {
        this.count = count;
        this.sum = sum;
    }

    @Override
    public AggregateValue accumulate(Object item) {
        // The assert runs only with -ea; without it a wrong type fails at the casts or unboxing
        // below.
        assert item instanceof Pair<?, ?>;
        Pair<Long, Double> ctSumPair = (Pair<Long, Double>) item;
        // The item pair carries count first and sum second, matching getValue.
        this.count += ctSumPair.first();
        this.sum += ctSumPair.second();
        return this;
    }

    @Override
    public AggregateValue accumulate(AggregateValue aggregateValue) {
        assert aggregateValue instanceof CountAndSumAggregateValue;
        // getValue builds a new Pair, so this reads a snapshot of the other value's fields.
        Pair<Long, Double> ctSumPair = (Pair<Long, Double>) aggregateValue.getValue();
        this.count += ctSumPair.first();
        this.sum += ctSumPair.second();
        return this;
    }

    @Override
    public Object getValue() {
        // Returns a fresh Pair on each call; changing it does not touch this aggregate.
        return new Pair<>(this.count, this.sum);
    }

    /**
   * Writes the CountAndSumAggregateValue to the specified output stream
   * @param os OutputStream object
   * @param val CountAndSumAggregateValue instance to be written into the output stream
   * @throws IOException
   */
  public static void write (OutputStream os, CountAndSumAggregateValue val)
    throws IOException {
    Pair<Long, Double> pair = (Pair<Long, Double>) val.getValue();
    long count = pair.first();
    double sum = pair.second();
    // Field order is count then sum; read depends on the same order.
    Utils.write(os, count);
    Utils.write(os, sum);
  }

    /**
     * Reads the specified input stream of the byte array and returns CountAndSumAggregateValue object
     * @param is InputStream that is needs to be read
     * @return whose value is read from is and set in the create object
     * @throws IOException
     */
    public static CountAndSumAggregateValue read (InputStream is) throws IOException {
        long count = Utils.readLong(is);
        double sum = Utils.readDouble(is);
        return new CountAndSumAggregateValue(count, sum);
    }
}
