package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.ComputeEngineConstants;

import java.io.Serializable;

/**
 * An aggregate value is the object used to aggregate a value given an aggregate function.
 * For example, a COUNT aggregate on the args [attribute=colors] will be initialized with an
 * aggregate object with value = 0 and every accumulate call adds to this aggregate object.
 * This object needs to implement the methods below to get added to the ComputeEngine.
 */
public interface AggregateValue extends Serializable, ComputeEngineConstants {
  /**
   * Accumulates the given object into this aggregate value. Return itself once accumulated.
   * @param item
   * @return
   */
  public AggregateValue accumulate(Object item);
  /**
   * Accumulates the given aggregate into this aggregate value. Return itself once accumulated.
   * @param aggregateValue
   * @return
   */
  public AggregateValue accumulate(AggregateValue aggregateValue);
  /**
   * Get the aggregate value
   */
  public Object getValue();
  /**
   * Return the final aggregate value
   */
  public AggregateValue floor();
}
