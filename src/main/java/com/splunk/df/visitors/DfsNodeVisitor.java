/*
 * Declares one visit overload per aggregate node type, so an implementation handles plain,
 * sparkline and percentage aggregates separately.
 */
package com.splunk.df.visitors;

import com.splunk.df.ast.AggregateNode;
import com.splunk.df.ast.PercentageAggregateNode;
import com.splunk.df.ast.SparklineAggregateNode;

public interface DfsNodeVisitor<T> {
    T visit(AggregateNode aggregateNode);
    T visit(SparklineAggregateNode sparklineAggregateNode);
    T visit(PercentageAggregateNode percentageAggregateNode);
}
