/*
 * Works out, for each search command, the ordered set of field names its processing needs. One
 * insertion-ordered set is shared by every visit method and changed as commands are visited:
 * stats, fields without removal and table clear it and refill it, rename swaps required new names
 * for their old names, fields with removal drops names, and tail and reverse append referenced
 * fields. The generic visit and the stats visit store the set on the node through
 * setRequiredFields. The isPreOrder flag chooses whether that storing, and the stats, rename,
 * fields and table updates, happen before or after super.visit.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeTraverser;
import com.splunk.df.ast.AggregateNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This visitor determines all fields that are required in processing for each search command.
 * It populates the fields into CommandNode.requiredFields variable in the order relevant to the command's processing.
 */

public class RequiredFieldsOrderVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(RequiredFieldsOrderVisitor.class);
    /**
     * Insertion-ordered so the order produced by a command (table columns, fields list, stats
     * aggregates) is kept; the StatsAggregateRequiredFields helper is given this same set while an
     * aggregate's eval function is walked.
     */
    private LinkedHashSet<String> requiredFields;   // the whole set of fields required for processing.
    private boolean isPreOrder = true;              // updating requiredFields either pre order or post order

    public RequiredFieldsOrderVisitor() {
        this.requiredFields = new LinkedHashSet<>();
    }

    public RequiredFieldsOrderVisitor(boolean isPreOrder) {
        this.requiredFields = new LinkedHashSet<>();
        this.isPreOrder = isPreOrder;
    }

    /**
     * Returns the live set rather than a copy, so later visits and reset calls change what the
     * caller holds.
     */
    public LinkedHashSet<String> getRequiredFields() {
        return  this.requiredFields;
    }

    public int getNumberOfRequiredFields() {
        return this.requiredFields.size();
    }

    /**
     * Clears in place instead of allocating a new set, so the getter and the helper visitor keep
     * referring to this same object.
     */
    private void reset() {
        this.requiredFields.clear();
    }

    @Override
    public CommandNode visit(CommandNode node){
        // Pre-order stores the set as it stands before super.visit runs; post-order stores it
        // afterwards.
        if (isPreOrder) {
            node.setRequiredFields(this.requiredFields);
        }
        super.visit(node);
        if (!isPreOrder) {
            node.setRequiredFields(this.requiredFields);
        }
        return node;
    }

    @Override
    public CommandNode visit(StatsCommand node){
        if (isPreOrder) {
            // Stats replaces the set, so only fields read by its aggregates stay required: an
            // aggregate on field x followed by one whose eval function mentions a and b gives {x,
            // a, b}, whatever the set held before.
            this.reset();
            for (ISelection aggregate : node.getAggregates()) {
                // Each aggregate must be an AggregateNode; any other ISelection makes this cast
                // throw ClassCastException.
                handleAggregate((AggregateNode)aggregate);
            }
            node.setRequiredFields(this.requiredFields);
        }
        super.visit((CommandNode) node);
        if (!isPreOrder) {
            this.reset();
            for (ISelection aggregate : node.getAggregates()) {
                handleAggregate((AggregateNode)aggregate);
            }
            node.setRequiredFields(this.requiredFields);
        }

        return node;
    }

    /**
     * Adds the aggregate's own field name, if any, then every field named inside its eval
     * function; an aggregate with neither adds nothing, and names already present keep their
     * earlier position.
     */
    private void handleAggregate(AggregateNode aggregateNode){
        if (aggregateNode.getField() != null) {
            this.requiredFields.add(aggregateNode.getField().getFieldName());
        }

        if(aggregateNode.getEvalFunc() != null) {
            aggregateNode.getEvalFunc().accept(new TreeTraverser(new StatsAggregateRequiredFields(requiredFields)));
        }
    }

    /**
     * A rename whose new field is required replaces the new name with the old one; both lists are
     * gathered first so the set is not changed while it is being checked.
     */
    @Override
    public CommandNode visit(RenameCommand node) {
        if (isPreOrder) {
            List<RenameNode> renames = node.getRenames();
            LinkedHashSet<String> toRemove = new LinkedHashSet<>();
            LinkedHashSet<String> toAdd = new LinkedHashSet<>();

            // Example: with required {b, c} and rename a AS b, b is removed and a appended, giving
            // {c, a}; a rename whose new name is not required changes nothing.
            for (RenameNode renameNode : renames) {
                if (requiredFields.contains(renameNode.getNewFieldName())) {
                    String fromName = renameNode.getField().getFieldName();
                    String toName = renameNode.getNewFieldName();
                    toRemove.add(toName);
                    toAdd.add(fromName);
                }
            }
            requiredFields.removeAll(toRemove);
            requiredFields.addAll(toAdd);
        }
        super.visit((CommandNode) node);

        return node;
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        if (isPreOrder) {
            LinkedHashSet<String> fields = new LinkedHashSet<>();
            for (FieldNode fieldNode : node.getFields()) {
                fields.add(fieldNode.getFieldName());
            }
            // Removal mode drops the listed names and keeps the order of the rest; keep mode
            // replaces the set with the listed names in list order, so fields y, x gives {y, x}.
            if (node.isRemoveFields()) {
                requiredFields.removeAll(fields);
            } else {
                this.reset();
                requiredFields.addAll(fields);
            }
        }
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(RdInCommand node) {
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(RdOutCommand node) {
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(TailCommand node) {
        // Runs in both modes and only appends: a referenced field already present keeps its
        // position, and fields not marked referenced are ignored.
        for (FieldProperties fp : node.getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(ReverseCommand node) {
        // Same as tail: referenced fields are appended in either mode and nothing is removed.
        for (FieldProperties fp : node.getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(AddInfoCommand node) {
        super.visit((CommandNode) node);
        return node;
    }

    @Override
    public CommandNode visit(TableCommand node) {
        if (isPreOrder) {
            // Collecting to an insertion-ordered set keeps the table's field order, so the insertion
            // order in the set after reset is the column order.
            Set<String> fields = node.getFields().stream().map(FieldNode::getFieldName).collect(Collectors.toCollection(LinkedHashSet::new));
            this.reset();
            requiredFields.addAll(fields);
        }

        super.visit((CommandNode) node);
        return node;
    }

    /**
     * Records the name of each FieldNode it is given into the set passed in and returns false for
     * every node; the walk over the expression is done by the TreeTraverser wrapping it.
     */
    private static class StatsAggregateRequiredFields extends NodeVisitor<Boolean> {

        private final Set<String> fields;

        StatsAggregateRequiredFields(final Set<String> fields) {
            this.fields = fields;
        }

        @Override
        public Boolean visit(final Node node) {
            return false;
        }

        @Override
        public Boolean visit(final FieldNode fieldNode) {
            fields.add(fieldNode.getFieldName());
            return false;
        }
    }
}
