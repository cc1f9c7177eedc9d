/*
 * Expands all and default aggregates in a stats command into one aggregate per function in
 * ALL_AGGFUNCTIONS other than RATE, while keeping aggregates written explicitly. A first pass
 * keeps the explicit aggregates in order and builds, per field, a map of expanded nodes; a second
 * pass removes from those maps any function already requested explicitly for the same field; a
 * third appends what is left. Every other command is returned unchanged.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.ast.AggregateNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatsExpanderVisitor  extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(StatsExpanderVisitor.class);

    @Override
    public CommandNode visit(CommandNode node) {
        return node;
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        int length = node.getAggregates().size();
        List<AggregateNode> aggregatesList = new LinkedList<>();
        Map<String, Map<AggregateFunction, AggregateNode>> aggMap = new LinkedHashMap<>();

        for(int i = 0; i < length; ++i) {
            AggregateNode aggNode = (AggregateNode) node.getAggregates().get(i);
            // An all or default aggregate must have a field, since its name is read without a null
            // check; a second one on the same field replaces the first one's map, so that field is
            // expanded once.
            if (aggNode.getFunction() == AggregateFunction.ALL || aggNode.getFunction() == AggregateFunction.DEFAULT) {
                Map<AggregateFunction, AggregateNode> tempMap = new LinkedHashMap<>();
                for (AggregateFunction aggregateFunction : AggregateFunction.ALL_AGGFUNCTIONS) {
                    if (aggregateFunction == AggregateFunction.RATE) {
                        continue;
                    }
                    // Each expanded node is named function(field), so function f on field bytes
                    // gives f(bytes).
                    String asName = aggregateFunction.toString() + "(" + aggNode.getField().getFieldName() + ")";
                    AggregateNode newAggNode = new AggregateNode(aggregateFunction, aggNode.getField(), asName);
                    tempMap.put(aggregateFunction, newAggNode);
                }
                aggMap.put(aggNode.getField().getFieldName(),tempMap);
            } else {
                aggregatesList.add(aggNode);
            }
        }

        for(int i = 0; i < length; ++i) {
            AggregateNode aggNode = (AggregateNode) node.getAggregates().get(i);
            if (!(aggNode.getFunction() == AggregateFunction.ALL || aggNode.getFunction() == AggregateFunction.DEFAULT)) {
                // assumes the aggregate node has a single aggregate function and a single field name
                String fieldName = null;
                // The name comes from the field, else from the as-field; with neither, the
                // aggregate cannot be matched and a RuntimeException is thrown.
                if (aggNode.getField() != null ) {
                    fieldName = aggNode.getField().getFieldName();
                    logger.debug(String.format("using aggregator node field name: %s",fieldName));
                } else if ( aggNode.getAsField() != null ) {
                    fieldName = aggNode.getAsField().getFieldName();
                    logger.debug(String.format("using aggregator node as-field name since field name was not found: %s",fieldName));
                }
                if ( fieldName == null ) {
                    throw new RuntimeException(
                            String.format("could not find field name in the aggregator node: %s", aggNode.getDefaultName()));
                }
                // Example: with f(x) and all(x), f is removed from x's expansion so f(x) appears
                // only once; a map emptied this way is dropped.
                Map<AggregateFunction, AggregateNode> tempMap = aggMap.get(fieldName);
                if (tempMap != null) {
                    AggregateNode tempNode = tempMap.get(aggNode.getFunction());
                    if (tempNode != null) {
                        tempMap.remove(aggNode.getFunction());
                        if (tempMap.size() == 0) {
                            aggMap.remove(aggNode.getField().getFieldName());
                        }
                    }
                }
            }
        }

        // Expanded nodes follow the explicit ones, grouped by field in first-seen order and,
        // within a field, in the order ALL_AGGFUNCTIONS yields them.
        for (Map.Entry<String, Map<AggregateFunction, AggregateNode>> entry: aggMap.entrySet()) {
            for (Map.Entry<AggregateFunction, AggregateNode> inner_entry: entry.getValue().entrySet()) {
                aggregatesList.add(inner_entry.getValue());
            }
        }

        AggregateNode[] aggregates = new AggregateNode[aggregatesList.size()];
        aggregates = aggregatesList.toArray(aggregates);
        // Builds a new StatsCommand with the same source, by-fields and settings but the rebuilt
        // aggregate list.
        return new StatsCommand(node.getSource(), Arrays.asList(aggregates), node.getByFields(), node.getPartitions(), node.getAllnum(), node.getDelim(), false, node.getFieldProperties(), node.isPreComputed());
    }
}
