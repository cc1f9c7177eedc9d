package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class SetAggregateValue extends BaseAggregateValue {

  private Set<Object> objectSet = new HashSet<>();

  public SetAggregateValue() {
  }

  /**
   * Returns the aggregared distinct set value.
   *
   * @return the aggregated distinct set value.
   */
  @Override
  public Object getValue() {
    return objectSet;
  }

  /**
   * Takes in the item to accumulate the distinct set aggregate for. Adds the value, or all values of a given set,
   * to the existing distinct set in the aggregate box and return itself.
   *
   * @param value the value or set to be added with.
   * @return the updated aggregate value
   */
  @Override
  @SuppressWarnings("unchecked")
  public AggregateValue accumulate(Object value) {

    // Set input is unioned in; any other value, null included, is added as a single element.
    if (value instanceof Set)
      objectSet.addAll((Set<Object>) value);
    else
      objectSet.add(value);

    return this;
  }

  /**
   * Accumulates the given distinct set value into the distinct set aggregate box
   *
   * @param aggregateValue the aggregate value to be accumulated in the aggregate box
   */
  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof SetAggregateValue;
    // Adds the other set's elements; the other set itself is not kept.
    objectSet.addAll((Set<Object>) aggregateValue.getValue());
    return this;
  }

  @Override
  public String toString() {
    // Element order follows HashSet iteration and is not stable across runs.
    return ArrayUtils.toString(objectSet.toArray());
  }
}
