/*
 * Rebuilds stats and tstats commands so that their aggregate selections become AggregateNode
 * objects or the sparkline and percentage variants. Each visit first lets the base TreeRewriter
 * handle the command. It then passes the aggregates through reAggregate and builds a new command
 * that copies every other setting from the rewritten one. reAggregate unwraps aliases, picks the
 * node type from the function name, and throws a DFSException on selections it cannot convert.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.ast.PercentageAggregateNode;
import com.splunk.df.ast.SparklineAggregateNode;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts aggregates, that were mined by the dfs job from SPL in their submitted form,
 * in a way that they can be appropriately applied to each of the results returned by the datasources.
 */
public class DfsReAggregator extends TreeRewriter {

    /**
     * Convert aggregated functions to their corresponding AST semantics
     * @param aggregates the functions to be converted
     * @return list of converted aggregates
     */
    private List<ISelection> reAggregate(List<ISelection> aggregates) {
        // Holds one converted node per input selection, in input order.
        List<ISelection> newAggregates = new ArrayList<>();
        for (ISelection aggregate : aggregates) {
            FieldNode asField = null;
            // An alias such as count(x) AS n is unwrapped: n is kept for the new node and the
            // wrapped expression is converted.
            if (aggregate instanceof AliasNode) {
                asField = ((AliasNode) aggregate).getAlias();
                aggregate = (ISelection) ((AliasNode) aggregate).getExpression();
            }
            if (!(aggregate instanceof FunctionNode)) {
                throw new DFSException(String.format("Unable to re-aggregate %1$s", aggregate.getClass()));
            }

            FunctionNode functionNode = (FunctionNode) aggregate;
            String functionName = functionNode.getFunctionName();
            AggregateFunction fn = AggregateFunction.fromString(functionName);
            AggregateNode newAggregateNode;
            if (fn.equals(AggregateFunction.SPARKLINE)) {
                if (functionNode.getArguments().size() < 1) {
                    throw new DFSException(String.format(
                            "Expected at least one argument for function %s. Instead, got %d",
                            functionName, functionNode.getArguments().size()));
                }
                // The first argument must be a nested aggregate and any second one a StringNode
                // timespan; sparkline(count(x)) gives inner function count, field x and a null
                // timespan, and an inner function without arguments gives a null field.
                FunctionNode sparklineAggFunctionNode = (FunctionNode)functionNode.getArguments().get(0);
                AggregateFunction sparklineAggFunction = AggregateFunction.fromString(sparklineAggFunctionNode.getFunctionName());
                FieldNode fieldNode = sparklineAggFunctionNode.getArguments().isEmpty() ? null : (FieldNode)sparklineAggFunctionNode.getArguments().get(0);
                StringNode timespan = functionNode.getArguments().size() == 1 ? null : (StringNode)functionNode.getArguments().get(1);
                newAggregateNode = new SparklineAggregateNode(sparklineAggFunction, fieldNode, timespan, asField);
            }
            else if (fn.equals(AggregateFunction.PERC_X) || fn.equals(AggregateFunction.EXACTPERC_X)
                    || fn.equals(AggregateFunction.UPPERPERC_X)) {
                // Percentile functions need exactly a field and a numeric percentile; intValue
                // truncates the number, so 99.9 becomes 99.
                if (functionNode.getArguments().size() != 2) {
                    throw new DFSException(String.format(
                            "Expected two arguments for function %s. Instead, got %d",
                            functionName, functionNode.getArguments().size()));
                }
                FieldNode fieldNode = (FieldNode)functionNode.getArguments().get(0);
                NumberNode percentile = (NumberNode)functionNode.getArguments().get(1);
                newAggregateNode = new PercentageAggregateNode(fn, fieldNode, asField,
                                        ((Number)percentile.getValue()).intValue());
            }
            else {
                // No argument gives a null field, as in count(); a field argument becomes the
                // field; any other first argument is cast to FunctionNode and kept as an
                // expression, and later arguments are not read.
                if (functionNode.getArguments().isEmpty()) {
                    newAggregateNode = new AggregateNode(fn, null, asField, null, null);
                }
                else if (functionNode.getArguments().get(0) instanceof FieldNode) {
                    newAggregateNode = new AggregateNode(fn, (FieldNode) functionNode.getArguments().get(0), asField, null, null);
                }
                else {
                    newAggregateNode = new AggregateNode(fn, null, asField, null, (FunctionNode) functionNode.getArguments().get(0));
                }
            }
            // Every branch above assigns the node, so this check, active only with assertions
            // enabled, cannot fail.
            assert newAggregateNode != null;
            newAggregates.add(newAggregateNode);
        }
        return newAggregates;
    }

    @Override
    public Node visit(StatsCommand statsCommand) {
        // Works on the command returned by the base rewriter rather than the input, and takes the
        // source from that result.
        StatsCommand cmd = (StatsCommand) super.visit(statsCommand);
        CommandNode newSource = cmd.getSource();
        List<ISelection> aggregates = reAggregate(cmd.getAggregates());
        return new StatsCommand(newSource, aggregates,
                cmd.getByFields(),
                cmd.getPartitions(), cmd.getAllnum(), cmd.getDelim(),
                cmd.isPrestatsMode(), cmd.getFieldProperties(), cmd.isPreComputed());
    }

    @Override
    public Node visit(TStatsCommand tstatsCommand) {
        TStatsCommand cmd = (TStatsCommand) super.visit(tstatsCommand);
        // A generating tstats has no upstream command, so it is rebuilt with the constructor that
        // takes no source.
        CommandNode source = cmd.isGenerating() ? null : cmd.getSource();
        List<ISelection> aggregates = reAggregate(cmd.getAggregates());
        if (source == null) {
            return new TStatsCommand(aggregates, cmd.getByFields(),
                    (ISearchPredicate) cmd.getPredicate(),
                    cmd.getNamespace(), cmd.getOptions(), cmd.getDatasetInfos());
        } else {
            return new TStatsCommand(source, aggregates, cmd.getByFields(),
                    (ISearchPredicate) cmd.getPredicate(),
                    cmd.getNamespace(), cmd.getOptions(), cmd.getDatasetInfos());
        }
    }
}
