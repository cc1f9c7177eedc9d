/*
 * Keeps a running count, sum and sum of squares, and merges either a raw nested pair or another
 * such aggregate by adding each part, so the three totals grow together.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.splunk.df.search.compute.sdk.Pair;

public class CountSumAndSumSqAggregateValue extends BaseAggregateValue {
  private Long count = 0L;
  private Double sum = 0D;
  private Double sumSq = 0D;

  @Override
  public AggregateValue accumulate(Object item) {
    assert item instanceof Pair<?, ?>;
    // The item must have the shape (count, (sum, sumSq)); for example, adding (2, (5.0, 13.0)) to
    // (1, (3.0, 9.0)) gives (3, (8.0, 22.0)).
    Pair<Long, Pair<Double,Double>> ctSumAndSumSqPair = (Pair<Long, Pair<Double, Double>>) item;
    this.count += ctSumAndSumSqPair.first();
    this.sum += ctSumAndSumSqPair.second().first();
    this.sumSq += ctSumAndSumSqPair.second().second();
    return this;
  }

  @Override
  public AggregateValue accumulate(AggregateValue aggregateValue) {
    assert aggregateValue instanceof CountSumAndSumSqAggregateValue;
    Pair<Long, Pair<Double,Double>> ctSumAndSumSqPair = (Pair<Long, Pair<Double, Double>>) aggregateValue.getValue();
    this.count += ctSumAndSumSqPair.first();
    this.sum += ctSumAndSumSqPair.second().first();
    this.sumSq += ctSumAndSumSqPair.second().second();
    return this;
  }

  @Override
  public Object getValue() {
    return new Pair<>(this.count, new Pair<>(this.sum, this.sumSq));
  }
}
