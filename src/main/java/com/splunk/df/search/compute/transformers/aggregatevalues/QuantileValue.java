package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.Utils;
import com.tdunning.math.stats.MergingDigest;
import com.tdunning.math.stats.TDigest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Class to store the quantile aggregate computation value.
 * @see AggregateValue
 */
public class QuantileValue extends BaseAggregateValue {
  private static final long serialVersionUID = 1L;
  private final TDigest digestQuantile;

  public QuantileValue() {
    digestQuantile = TDigest.createMergingDigest(100);
  }

  private QuantileValue(TDigest digestQuantile) {
    this.digestQuantile = digestQuantile;
  }

  /**
   * Takes in the item to accumulate the quantile for.
   * @param qvalue the digest the quantile aggregate is added with.
   * @return the quantile aggregate with the updated digest.
   */
  @Override
  public AggregateValue accumulate(Object qvalue) {
    // A non-TDigest item throws ClassCastException.
    digestQuantile.add((TDigest) qvalue);
    return this;
  }

  /**
   * Accumulates the given aggregate value into the quantile aggregate box
   * @param value the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue value) {
    // Adding a digest into itself would merge the value with itself.
    digestQuantile.add((TDigest) ((QuantileValue)value).getValue());
    return this;
  }

  /**
   * Returns the aggregated quantile value
   * @return the aggregated quantile value
   */
  @Override
  public Object getValue() {
    // Returns the live digest, not a copy.
    return this.digestQuantile;
  }

  /**
   * Returns the quantile value
   * @return the quantile value
   */
  public Double getQuantile(Double quantile) {
    return this.digestQuantile.quantile(quantile);
  }

  /**
   * Writes the QuantileValue to the specified output stream
   * @param os OutputStream object
   * @param val QuantileValue instance to be written into the output stream
   * @throws IOException
   */
  public static void write (OutputStream os, QuantileValue val)
    throws IOException {
    // Layout is an int size followed by that many small-encoded digest bytes.
    int size = val.digestQuantile.smallByteSize();
    ByteBuffer digestBytes = ByteBuffer.allocate(size);
    val.digestQuantile.asSmallBytes(digestBytes);
    Utils.write(os, size);
    os.write(digestBytes.array());
  }

  /**
   * Reads the specified input stream of the byte array and returns QuantileValue object
   * @param is InputStream that is needs to be read
   * @return whose value is read from is and set in the create object
   * @throws IOException
   */
  public static QuantileValue read (InputStream is) throws IOException {
    int size = Utils.readInt(is);
    byte[] buff = new byte[size];
    // a single read may return fewer bytes than requested
    int offset = 0;
    while (offset < size) {
      int n = is.read(buff, offset, size - offset);
      // At end of stream the loop stops early and the rest of the buffer stays zero, so fromBytes
      // then decodes incomplete data.
      if (n < 0) break;
      offset += n;
    }
    TDigest digest = MergingDigest.fromBytes(ByteBuffer.wrap(buff));
    return new QuantileValue(digest);
  }
}
