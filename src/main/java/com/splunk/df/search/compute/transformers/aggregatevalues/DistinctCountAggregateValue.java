package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to store the distinct count aggregate computation value.
 * @see AggregateValue
 */
public class DistinctCountAggregateValue extends BaseAggregateValue {
  private static final long serialVersionUID = 1L;
  private Long count = 0L;

  public DistinctCountAggregateValue(long count) {
    this.count = count;
  }

  public DistinctCountAggregateValue() {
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
    // a non-Long value counts as one distinct value
    if(value instanceof Long)
      this.count = this.count + (Long) value;
    else
      this.count = this.count + 1;

    return this;
  }

  /**
   * Accumulates the given aggregate value into the count aggregate box
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    // The other value's getValue must be a Long, which DistinctCountAggregateValue always
    // provides.
    this.count = this.count + (Long) aggregateValue.getValue();
    return this;
  }

  /**
   * Return the final aggregate value; a positive count becomes one
   */
  @Override
  public AggregateValue floor() {
    if(this.count > 0) {
      return new DistinctCountAggregateValue(1L);
    }
    return this;
  }

  /**
   * Returns a string representation of the current aggregate count value.
   * @return the formatted string.
   */
  @Override
  public String toString()
  {
    return String.format("distinct-count-value:%d", this.count);
  }

  /**
   * Writes the DistinctCountAggregateValue to the specified output stream
   * @param os OutputStream object
   * @param val DistinctCountAggregateValue instance to be written into the output stream
   * @throws IOException
   */
  public static void write (OutputStream os, DistinctCountAggregateValue val)
    throws IOException {
    // Layout is a single long, read back by read below.
    long count = (long) val.getValue();
    Utils.write(os, count);
  }

  /**
   * Reads the specified input stream of the byte array and returns DistinctCountAggregateValue object
   * @param is InputStream that is needs to be read
   * @return whose value is read from is and set in the create object
   * @throws IOException
   */
  public static DistinctCountAggregateValue read (InputStream is) throws IOException {
    long count = Utils.readLong(is);
    return new DistinctCountAggregateValue(count);
  }
}
