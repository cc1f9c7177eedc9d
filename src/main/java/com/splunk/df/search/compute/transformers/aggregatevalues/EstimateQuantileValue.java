/*
 * Merges t-digest quantile sketches while holding only their small-byte encoding; each merge
 * decodes both sides, adds them and encodes again, and getQuantile decodes once more to answer.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.tdunning.math.stats.MergingDigest;
import com.tdunning.math.stats.TDigest;

import java.nio.ByteBuffer;

/**
 * Stores the digest only as small-encoded bytes, so each merge decodes, adds and re-encodes. The
 * bytes are kept as an array, which Java serialization and Kryo take (a ByteBuffer they do not).
 */
public class EstimateQuantileValue extends BaseAggregateValue {
  private static final long serialVersionUID = 1L;
  private byte[] digestBytes;

  public EstimateQuantileValue() {
    // A new value starts as an empty merging digest already encoded, so the first merge always has
    // bytes to decode.
    TDigest digestQuantile = TDigest.createMergingDigest(100);
    ByteBuffer digestBuffer = ByteBuffer.allocate(digestQuantile.smallByteSize());
    digestQuantile.asSmallBytes(digestBuffer);
    digestBytes = digestBuffer.array();
  }

  @Override
  public AggregateValue accumulate(Object item) {
    assert item instanceof ByteBuffer;
    doAccumulation((ByteBuffer) item);
    return this;
  }

  @Override
  public AggregateValue accumulate(AggregateValue value) {
    assert value instanceof EstimateQuantileValue;
    doAccumulation((ByteBuffer) value.getValue());
    return this;
  }


  @Override
  public Object getValue() {
    // Wraps the stored array without copying, so the buffer and this aggregate share state.
    return ByteBuffer.wrap(this.digestBytes);
  }

  public Double getQuantile(Double quantile) {
    TDigest digestQuantile = MergingDigest.fromBytes(ByteBuffer.wrap(digestBytes));
    return digestQuantile.quantile(quantile);
  }

  private void doAccumulation(ByteBuffer byteBuffer) {
    // Only the backing array of the incoming buffer is read, from its start, whatever the buffer's
    // position is.
    TDigest tmpDigest = MergingDigest.fromBytes(ByteBuffer.wrap(byteBuffer.array()));
    TDigest digestQuantile = MergingDigest.fromBytes(ByteBuffer.wrap(digestBytes));
    digestQuantile.add(tmpDigest);
    // Sizing the buffer by smallByteSize makes its array hold exactly the encoding.
    ByteBuffer digestBuffer = ByteBuffer.allocate(digestQuantile.smallByteSize());
    digestQuantile.asSmallBytes(digestBuffer);
    digestBytes = digestBuffer.array();
  }
}
