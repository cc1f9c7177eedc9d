/*
 * Checks the by-fields of sort commands against the fields known to come out of the command before
 * them, and rebuilds each sort with only the valid by-fields. One shared set holds those known
 * sortable fields: stats fills it from its column order, join and union merge the sets of their
 * branches, and rename, eval and fields empty it after visiting. An empty set means the sortable
 * fields are unknown, and a sort is then left as is; otherwise a sort with no valid by-field
 * throws DFSException.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.compute.spark.SparkDistributedDataset;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * sort need validation, it needs to know what fields are sortable
 *
 */
public class SortFieldsValidationVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(SortFieldsValidationVisitor.class);

    public static final String NO_SORTABLE_FIELD = "Sort by field(s) do not exist!";
    /**
     * Empty means unknown rather than none sortable; the sort visit skips checking when it is
     * empty.
     */
    private LinkedHashSet<String> knownSortableFields = new LinkedHashSet<>();

    private void reset() {
        knownSortableFields.clear();
    }

    @Override
    public CommandNode visit(JoinCommand node) {
        String lhsAliasPrefix = SparkDistributedDataset.getAliasPrefix(node.getLhsAlias());
        String rhsAliasPrefix = SparkDistributedDataset.getAliasPrefix(node.getRhsAlias());
        boolean unknownSortablesInBranch = false;
        LinkedHashSet<String> sortableFields = new LinkedHashSet<>();
        List<CommandNode> visitedSources = new ArrayList<>();
        boolean first = true;
        for (CommandNode sourceNode : node.getSources()) {
            // Each branch starts from a fresh set so one branch's fields do not leak into the
            // next.
            knownSortableFields = new LinkedHashSet<>();
            visitedSources.add((CommandNode) sourceNode.accept(this));
            if (knownSortableFields.size() == 0) {
                unknownSortablesInBranch = true;
            }
            // Once any branch leaves its set empty, no later branch is collected and the whole
            // join is treated as unknown.
            if (!unknownSortablesInBranch) {
                for (String fieldName : knownSortableFields) {
                    // The first source gets the left alias prefix and every later one the right
                    // prefix; with prefix p, field x is recorded as p followed by x.
                    sortableFields.add((first ? lhsAliasPrefix : rhsAliasPrefix) + fieldName);
                }
            }
            first = false;
        }

        if (!unknownSortablesInBranch) {
            knownSortableFields = sortableFields;
        } else {
            // we could skip, so, do not modify anything
            reset();
        }

        // With no sources the node is returned unchanged; one visited source goes back through
        // setSource, several through setSources.
        if (visitedSources.size() == 0) {
            return node;
        }

        return (visitedSources.size() == 1 ? node.setSource(visitedSources.get(0)) : node.setSources(visitedSources));
    }

    @Override
    public CommandNode visit(UnionCommand node) {
        boolean unknownSortablesInBranch = false;
        LinkedHashSet<String> sortableFields = new LinkedHashSet<>();
        List<CommandNode> visitedSources = new ArrayList<>();
        // As for join, but names are merged without alias prefixes, so a field present in several
        // branches appears once.
        for (CommandNode sourceNode : node.getSources()) {
            knownSortableFields = new LinkedHashSet<>();
            visitedSources.add(sourceNode.accept(this));
            if (knownSortableFields.size() == 0) {
                unknownSortablesInBranch = true;
            }
            if (!unknownSortablesInBranch) {
                for (String fieldName : knownSortableFields) {
                    sortableFields.add(fieldName);
                }
            }
        }

        if (!unknownSortablesInBranch) {
            knownSortableFields = sortableFields;
        } else {
            // we could skip, so, do not modify anything
            reset();
        }

        if (visitedSources.size() == 0) {
            return node;
        }

        return (visitedSources.size() == 1 ? node.setSource(visitedSources.get(0)) : node.setSources(visitedSources));
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        reset();
        List<String> fields = new ArrayList<>();
        node.setColumnOrder(fields);
        // Every name in fields after setColumnOrder becomes sortable, unless any contains '*',
        // which returns with the set left empty so a later sort is not checked.
        for (String field : fields) {
            if (field != null && field.indexOf('*') >= 0) {
                return node;
            }
        }

        knownSortableFields.addAll(fields);
        return node;
    }

    @Override
    public CommandNode visit(SortCommand node) {
        // The base visit runs first and the set is read only after it returns.
        CommandNode resultNode = super.visit((CommandNode) node);
        logger.debug("Sortable fields are: " + knownSortableFields.toString());
        if (knownSortableFields.size() == 0) {
            return resultNode;
        }
        node = (SortCommand)resultNode;
        List<IOrdering> byFields = node.getBy();
        if (byFields.isEmpty()) {
            throw new DFSException(logger, NO_SORTABLE_FIELD);
        }
        // fields starting with "_" are always treated as sortable
        List<IOrdering> validBytFields = new ArrayList<>();
        // Example: with known {a, b} and by-fields a, c, _time, the rebuilt sort keeps a and _time
        // and drops c; by-field c alone throws.
        for (IOrdering byField : byFields) {
            if (byField.getField().getFieldName().startsWith("_") ||
                    knownSortableFields.contains(byField.getField().getFieldName())) {
                validBytFields.add(byField);
            }
        }

        if (validBytFields.size() == 0) {
            throw new DFSException(logger, NO_SORTABLE_FIELD);
        } else {
            // The rebuilt sort keeps the source and count, and unmatched by-fields are dropped
            // without error.
            return new SortCommand(node.getSource(), validBytFields, node.getCount());
        }
    }

    @Override
    public CommandNode visit(RenameCommand node) {
        return passThrough(node);
    }

    @Override
    public CommandNode visit(EvalCommand node) {
        return passThrough(node);
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        return passThrough(node);
    }

    /**
     * Visits the command, then empties the set so a following sort sees unknown fields and is not
     * checked.
     */
    private CommandNode passThrough(CommandNode node) {
        CommandNode resultNode = super.visit(node);
        reset(); // the set is used only by the "next" command
        return resultNode;
    }
}
