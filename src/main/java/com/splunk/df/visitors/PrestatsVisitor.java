package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.ast.AggregateNode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/*
This visitor prepares stats command for prestats reduction
and also other prestats unsupported functions are also updated with replacements
which can be used by other visitor
 */
public class PrestatsVisitor extends CommandRebuilder {

    @Override
    public CommandNode visit(CommandNode node) {
        return node;
    }

    /**
     * In prestats mode, estdc and estdc_error are replaced by a distinct count aggregate, and
     * other aggregates are kept in order.
     */
    @Override
    public CommandNode visit(StatsCommand node) {
        //If Prestats Mode is disabled then you can return as is.
        if (node.isPrestatsMode()) {
            List<AggregateNode> aggregatesList = new LinkedList<>();
            List<AggregateNode> replacedESTDCAggNodes = new LinkedList<>();
            List<FieldNode> distinctCountFields = new LinkedList<>();

            for (ISelection s : (List<ISelection>)node.getAggregates()) {
                AggregateNode aggNode = (AggregateNode)s;
                //Use distinct count function in place of estdc and estdc_error function

                if (aggNode.getFunction() == AggregateFunction.ESTDC ||
                        aggNode.getFunction() == AggregateFunction.ESTDC_ERROR) {

                    String asName = aggNode.getAsName();
                    // With no alias the replacement is named after the distinct count function and
                    // field, e.g. field "user" gives the DISTINCT_COUNT name followed by "(user)".
                    if (asName.isEmpty()) {
                        asName = AggregateFunction.DISTINCT_COUNT.toString() + "(" + aggNode.getField().getFieldName() + ")";
                    }
                    // Every estdc or estdc_error seen is kept.
                    replacedESTDCAggNodes.add(new AggregateNode(
                            AggregateFunction.DISTINCT_COUNT ,
                            aggNode.getField() , asName));

                } else if (aggNode.getFunction() == AggregateFunction.DISTINCT_COUNT ||
                        aggNode.getFunction() == AggregateFunction.DC) {
                    distinctCountFields.add(aggNode.getField());
                    aggregatesList.add(aggNode);
                } else {
                    aggregatesList.add(aggNode);
                }
            }
            /*
                We need to add distinct count agg only in the case
                distinct count on the same field is not present in list.
             */
            for (AggregateNode replacedESTDCAggNode : replacedESTDCAggNodes) {
                if (!distinctCountFields.contains(replacedESTDCAggNode.getField())) {
                    aggregatesList.add(replacedESTDCAggNode);
                }
            }
            AggregateNode[] aggregates = new AggregateNode[aggregatesList.size()];
            aggregates = aggregatesList.toArray(aggregates);
            //Build the new stats command.
            return new StatsCommand(node.getSource(),
                                    Arrays.asList(aggregates),
                                    node.getByFields(), node.getPartitions(),
                                    node.getAllnum(),node.getDelim(),
                                    true, node.getFieldProperties(), node.isPreComputed());
        }
        return node;
    }

}
