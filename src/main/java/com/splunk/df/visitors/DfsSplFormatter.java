package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.ast.PercentageAggregateNode;
import com.splunk.df.ast.SparklineAggregateNode;

/**
 * Formats DFS aggregate nodes back to SPL, emitting either the default aggregate name alone or
 * "name AS field" when an explicit alias was given.
 */
public class DfsSplFormatter extends SplV1Formatter implements
    DfsNodeVisitor<String> {

  /**
   * When an eval function is present it replaces the field in the default name; otherwise the
   * plain field is used.
   */
  @Override
  public String visit(AggregateNode node) {
    // first, determine what the aggregate default name should be, this
    // is a combination of the aggregate function and the field
    FieldNode aggAndField =
        node.getEvalFunc() == null ? AggregateNode.createDefaultAsField(
            node.getFunction(), node.getField()) : AggregateNode
            .createDefaultAsField(node.getFunction(), node.getEvalFunc());

    // change ' to "
    String aggAndFieldName =
        aggAndField.getFieldName().replaceAll("\'", "\"");

    // A default alias would repeat the same name, so the AS clause is dropped.
    if (node.hasDefaultAsName()) {
      // so if this is the case, then we just return the name
      return aggAndFieldName;
    }

    // otherwise we return it's name AS field name e.g. sum(x) AS sum_x
    return String.format("%1$s AS %2$s", aggAndFieldName,
        visit(node.getAsField(), true));
  }

  /**
   * The time span value is part of the default name, so two sparklines differing only in span get
   * different names.
   */
  @Override
  public String visit(SparklineAggregateNode node) {
    // first, determine what the aggregate default name should be, this
    // is a combination of the aggregate function and the field
    FieldNode aggAndField =
        SparklineAggregateNode.createDefaultAsField(
            node.getSparklineAggregateFunction(),
            node.getField(),
            node.getTimeSpan().getValue());

    // change ' to "
    String aggAndFieldName =
        aggAndField.getFieldName().replaceAll("\'", "\"");

    if (node.hasDefaultAsName()) {
      // so if this is the case, then we just return the name
      return aggAndFieldName;
    }

    // otherwise we return it's name AS field name e.g. sum(x) AS sum_x
    return String.format("%1$s AS %2$s", aggAndFieldName,
        visit(node.getAsField(), true));
  }

  /**
   * The percentage is part of the default name, so each percentile of the same field gets its own
   * name.
   */
  @Override
  public String visit(PercentageAggregateNode node) {
    // first, determine what the aggregate default name should be, this
    // is a combination of the aggregate function and the field
    FieldNode aggAndField =
        PercentageAggregateNode.createDefaultAsField(node.getFunction(),
            node.getField(), node.getPercentage());

    // change ' to "
    String aggAndFieldName =
        aggAndField.getFieldName().replaceAll("\'", "\"");

    if (node.hasDefaultAsName()) {
      // so if this is the case, then we just return the name
      return aggAndFieldName;
    }

    // otherwise we return it's name AS field name e.g. sum(x) AS sum_x
    return String.format("%1$s AS %2$s", aggAndFieldName,
        visit(node.getAsField(), true));
  }


}
