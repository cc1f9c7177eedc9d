package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to store the list aggregate computation value.
 * @see AggregateValue
 */
public class ListAggregateValue extends BaseAggregateValue {
  static final Logger logger = Logger.getLogger(ListAggregateValue.class);
  /**
   * Element order is kept, and accumulateToLimit caps the size at maxLimit.
   */
  private List<String> valuesList = new ArrayList<>();
  private int maxLimit;

  public ListAggregateValue(int maxLimit) {
    this.maxLimit = maxLimit;
  }

  /**
   * Returns the aggregared list value.
   *
   * @return the aggregated list value.
   */
  @Override
  public Object getValue() {
    return valuesList;
  }

  /**
   * Takes in the item to accumulate the list string aggregate for. Adds the list string to the existing list
   * of list string aggregate in the aggregate box, up to the max limit, and return itself.
   *
   * @param value the list string to be added with.
   * @return the updated aggregate value
   */
  @Override
  public AggregateValue accumulate(Object value) {
    List<String> list;

    if (value instanceof List) {
      list = (List<String>) value;
    } else {
      list = new ArrayList<>(1);
      // A non-List value must be a String, or the cast throws; null is added as a null element.
      list.add((String) value);
    }
    accumulateToLimit(list);
    return this;
  }

  /**
   * Accumulates the given list value into the list aggregate box
   *
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof ListAggregateValue;
    accumulateToLimit((List<String>) aggregateValue.getValue());
    return this;
  }

  private void accumulateToLimit(List listToAdd) {
    int currSize = valuesList.size();
    // A null list is ignored, and once the limit is reached further input is dropped silently.
    if(currSize < maxLimit && null != listToAdd) {
      // Takes only as many items as room remains. For example, with maxLimit 5, 3 held and a list
      // of 4, 2 are added.
      int listIndex = Math.min(maxLimit - currSize, listToAdd.size());
      // subList is a view, but addAll copies the elements in, so later changes to the source list
      // are not seen.
      valuesList.addAll(listToAdd.subList(0, listIndex));
    }
  }

  /**
   * Lowering the limit does not trim values already held; it only blocks further additions.
   */
  public void setMaxLimit(int maxLimit){
    this.maxLimit = maxLimit;
  }
}
