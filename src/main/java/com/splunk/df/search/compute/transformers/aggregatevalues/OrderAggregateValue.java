package com.splunk.df.search.compute.transformers.aggregatevalues;

import org.apache.log4j.Logger;

/**
 * Class to store first/last aggregate computation value.
 * @see AggregateValue
 */
public class OrderAggregateValue extends BaseAggregateValue {

  static final Logger logger = Logger.getLogger(OrderAggregateValue.class);
  private Object val = null;
  private COMPARE_FUNCTION compareFunction;

  private OrderAggregateValue(COMPARE_FUNCTION compareFunction){
    this.compareFunction = compareFunction;
  }

  public static OrderAggregateValue getInstance(COMPARE_FUNCTION compareFunction){
    return new OrderAggregateValue(compareFunction);
  }

  /**
   * Takes in the item to accumulate the first/last value for. If the value has previously not been initialized it sets
   * it to input value and if the function is "LAST" then it sets the new non-null value
   * @param item the item the value aggregate is updated with.
   * @return the value aggregate with the updated value
   */
  @Override
  public AggregateValue accumulate(Object item) {
    // FIRST keeps the first non-null value; a null item leaves it unset, so a later item can still
    // fill it.
    if(compareFunction == COMPARE_FUNCTION.FIRST){
      if(val == null)
        val = item;
      else
        return this;
    } else {
      // LAST keeps the most recent non-null item, so nulls never clear a value.
      if(item != null)
        val = item;
    }
    return this;
  }

  /**
   * Accumulates the given aggregate value into the value aggregate box
   * @param aggregateValue the aggregate value to be accumulated in the value aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof OrderAggregateValue;
    // Merge order matters: with FIRST, the receiving value wins if it is already set.
    if (compareFunction == COMPARE_FUNCTION.FIRST) {
      if(val == null)
        val = aggregateValue.getValue();
      else
        return this;
    } else {
      if (aggregateValue.getValue() != null)
        val = aggregateValue.getValue();
    }
    return this;
  }

  /**
   * Returns the value value
   * @return the aggregated value value
   */
  @Override
  public Object getValue() {
    return this.val;
  }

  public enum COMPARE_FUNCTION { FIRST,
    LAST }
}
