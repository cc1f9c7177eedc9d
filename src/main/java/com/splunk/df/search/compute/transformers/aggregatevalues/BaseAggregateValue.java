package com.splunk.df.search.compute.transformers.aggregatevalues;

/**
 * Base AggregateValue contains the base implementation
 */

public abstract class BaseAggregateValue implements AggregateValue {
  /**
   * Default for values whose accumulated state is already final; returns the same instance, not a
   * copy.
   */
  @Override
  public AggregateValue floor() {
      return this;
    }
}
