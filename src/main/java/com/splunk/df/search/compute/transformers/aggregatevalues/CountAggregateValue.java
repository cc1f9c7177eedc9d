package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to store the count aggregate computation value.
 * @see AggregateValue
 */
public class CountAggregateValue extends BaseAggregateValue {
  private static final long serialVersionUID = 1L;
  private Long count = 0L;

  public CountAggregateValue(long count) {
    this.count = count;
  }

  public CountAggregateValue() {
    this.count = 0L;
  }
  
  /**
   * Returns the aggregated count value
   * @return the aggregated count value
   */
  @Override
  public Object getValue() {
    return this.count;
  }

  /**
   * Takes in the item to accumulate the count for. Basically adds the item count to the existing
   * count and returns itself.
   * @param value the item the count aggregate is added with.
   * @return the count aggregate with the updated count
   */
  @Override
  public AggregateValue accumulate(Object value) {
    // The item must be a Long; the cast throws ClassCastException for any other type, and
    // NullPointerException on unboxing a null.
    this.count = this.count + (Long) value;
    return this;
  }

  /**
   * Accumulates the given aggregate value into the count aggregate box
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    // Works with any aggregate whose getValue returns a Long, not only another
    // CountAggregateValue.
    this.count = this.count + (Long) aggregateValue.getValue();
    return this;
  }


  /**
   * Writes the CountAggregateValue to the specified output stream
   * @param os OutputStream object
   * @param val CountAggregateValue instance to be written into the output stream
   * @throws IOException
   */
  public static void write (OutputStream os, CountAggregateValue val)
    throws IOException {
    // Layout is a single long; read must consume exactly the same field so the stream stays
    // aligned.
    long count = (long) val.getValue();
    Utils.write(os, count);
  }

  /**
   * Reads the specified input stream of the byte array and returns CountAggregateValue object
   * @param is InputStream that is needs to be read
   * @return whose value is read from is and set in the create object
   * @throws IOException
   */
  public static CountAggregateValue read (InputStream is) throws IOException {
    // Mirrors write: one long, nothing else.
    long count = Utils.readLong(is);
    return new CountAggregateValue(count);
  }
}
