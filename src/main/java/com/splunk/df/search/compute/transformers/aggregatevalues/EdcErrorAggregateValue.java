package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.util.HyperLogLogUtils;

public class EdcErrorAggregateValue extends BaseAggregateValue {

  private EdcErrorInfo edcErrorInfo = new EdcErrorInfo();

  public EdcErrorAggregateValue() {
  }

  /**
   * Returns the aggregared edc error value for the key: an EdcErrorInfo holding the hyperloglog bytes and a set of distinct edc error objects.
   *
   * @return the aggregated edc error value.
   */
  @Override
  public Object getValue() {
    // Returns the live EdcErrorInfo, so changes made through it alter this aggregate.
    return edcErrorInfo;
  }

  /**
   * Takes in the item to accumulate the edc error string aggregate for. Add the new edc error aggregate to the existing error aggregate
   * in the aggregate box and return itself.
   *
   * @param value the edc error aggregate to be added with.
   * @return the updated aggregate value
   */
  @Override
  public AggregateValue accumulate(Object value) {
    // The assert runs only with -ea; otherwise a wrong type fails at the cast.
    assert value instanceof EdcErrorInfo;

    EdcErrorInfo info = (EdcErrorInfo) value;
    // The set is unioned and the hyperloglog bytes merged, so both carry the same inputs.
    edcErrorInfo.objectSet.addAll(info.objectSet);
    edcErrorInfo.hllBytes = HyperLogLogUtils.accumulateHLL(edcErrorInfo.hllBytes, info.hllBytes);

    return this;
  }

  /**
   * Accumulates the given edc error aggregate value into the edc error aggregate box
   *
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof EdcErrorAggregateValue;
    // Calls getValue twice; both calls return the same live object.
    edcErrorInfo.hllBytes = HyperLogLogUtils.accumulateHLL(edcErrorInfo.hllBytes, ((EdcErrorInfo) aggregateValue.getValue()).hllBytes);
    edcErrorInfo.objectSet.addAll(((EdcErrorInfo) aggregateValue.getValue()).objectSet);
    return this;
  }

}
