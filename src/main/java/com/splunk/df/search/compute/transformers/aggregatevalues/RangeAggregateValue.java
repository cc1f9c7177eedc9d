package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

import org.apache.log4j.Logger;

/**
 * Class to store the range aggregate computation value.
 * @see AggregateValue
 */
public class RangeAggregateValue extends BaseAggregateValue {
  static final Logger logger = Logger.getLogger(RangeAggregateValue.class);
  /**
   * Both bounds start unset (null), so the first merged value sets them. For example,
   * merging (5, 9) into a new value gives (5, 9).
   */
  private Double min = null;
  private Double max = null;

  /**
   * Takes in the item to accumulate the range for. Sets the range to the given min/max pair
   * and return itself.
   * @param item the min/max pair to be set.
   * @return the updated aggregate value
   */

  @Override
  public AggregateValue accumulate(Object item) {
    // Replaces both bounds outright and does not widen them.
    Pair<Double, Double> range = (Pair<Double, Double>) item;
    min = range.first();
    max = range.second();
    return this;
  }

  /**
   * Accumulates the given range value into the range aggregate box
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */

  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof RangeAggregateValue;
    Pair<Double, Double> item = (Pair<Double, Double>) aggregateValue.getValue();
    //update min
    if (null != item.first() && (null == min || min > item.first())) {
      min = item.first();
    }
    if (null != item.second() && (null == max || max < item.second())) {
      max = item.second();
    }
    return this;
  }

  /**
   * Returns the aggregated range value
   * @return the aggregated range value
   */
  @Override
  public Object getValue() {
    // Returns a new Pair each call.
    return new Pair<Double, Double>(min, max);
  }
}
