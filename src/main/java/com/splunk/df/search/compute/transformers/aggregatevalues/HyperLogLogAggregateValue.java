/*
 * Merges HyperLogLog cardinality sketches kept as serialized bytes; raw byte arrays and other such
 * aggregates both go through the same utility, which replaces the stored bytes each time.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.df.util.HyperLogLogUtils;

import org.apache.log4j.Logger;

public class HyperLogLogAggregateValue extends BaseAggregateValue {
  final static Logger logger = Logger.getLogger(ThresholdAggregateValue.class);
  private byte[] hllBytes;


  @Override
  public Object getValue() {
    return hllBytes;
  }

  public HyperLogLogAggregateValue() {
    try{
      // Starts from the bytes of an empty sketch so the first merge has a base, and any failure is
      // rethrown unchecked.
      hllBytes = (new HyperLogLog(16)).getBytes();
    }catch(Exception e){
      throw new RuntimeException(e);
    }
  }

  @Override
  public AggregateValue accumulate(Object value) {
    // Only a serialized sketch is expected here; the assert runs only when assertions are enabled.
    assert value instanceof byte[];
    byte[] valueToBeCombined=(byte [])value;
    this.hllBytes = HyperLogLogUtils.accumulateHLL(this.hllBytes, valueToBeCombined);
    return this;
  }

  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof HyperLogLogAggregateValue;
    byte[] valueToBeCombined=(byte [])aggregateValue.getValue();
    this.hllBytes = HyperLogLogUtils.accumulateHLL(this.hllBytes, valueToBeCombined);
    return this;
  }

}
