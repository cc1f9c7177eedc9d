package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.compute.ComputeEngineConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Visitor that tracks which fields order the event stream as it passes
 * through the SPL commands of a pipeline.
 *
 * Commands such as stats, sort, rename, fields, reverse, eval and union
 * change or remove that order.
 */
public class OrderInfoVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(OrderInfoVisitor.class);

    /**
     * Ordered list of the fields that order the stream, most significant first; empty means no
     * known order.
     */
    private ArrayList<CommandOrderInfo> commandOrderInfo = new ArrayList<>();

    public OrderInfoVisitor() {
        // start with a default order entry
        commandOrderInfo.add(new CommandOrderInfo());
    }

    public ArrayList<CommandOrderInfo> getPipelineOrderInfo() {
        return commandOrderInfo;
    }

    private void reset() {
        commandOrderInfo.clear();
    }

    private void setOrderInfo(CommandNode node) {
        // Commands ranked above SP_EVENTS in CommandType drop any known order.
        if (node.getCommandType().ordinal() > CommandType.SP_EVENTS.ordinal()) {
            reset();
        }
    }

	/**
	 * Removes order entries whose field is already listed earlier.
	 */
    private void dedup() {

        HashSet<String> fields = new HashSet<>();
        Iterator<CommandOrderInfo> it = commandOrderInfo.iterator();

        // dedup order info fields
        while (it.hasNext()) {
            String field = it.next().getOrderField();
            // The first occurrence of a field wins, so a duplicate made by a rename keeps the
            // earlier, more significant position.
            if (fields.isEmpty() || !fields.contains(field)) {
                // have a field we havnt seen, continue
                fields.add(field);

            }
            else {
                // duplicate found, remove it
                it.remove();
            }
        }
    }

    @Override
    public CommandNode visit(CommandNode node) {
        // The base visit runs first so the children are handled bottom-up and this command sees
        // the order coming out of its source.
        super.visit(node);

        // reset order info for any transformative ops
        setOrderInfo(node);

        return node;
    }


    @Override
    public CommandNode visit(StatsCommand node) {
        super.visit((CommandNode) node);
        setOrderInfo(node);

        // stats output is ordered ascending by its by fields
        if (!node.isPrestatsMode()){
            List<IGroupBy> byFields = node.getByFields();
            if (byFields != null) {
                for (IGroupBy groupBy : byFields) {
                    CommandOrderInfo co = new CommandOrderInfo();
                    co.reset();
                    co.setOrderField(groupBy.getByName());
                    co.setAscending(true);
                    commandOrderInfo.add(co);
                }
            }
        }

        return node;
    }

    @Override
    public CommandNode visit(RenameCommand node) {
        super.visit((CommandNode) node);

        List<RenameNode> renames = node.getRenames();
        for (int ci = 0; ci < commandOrderInfo.size(); ci++) {  // no iterator as we need to set an element by index
            for (RenameNode renameNode : renames) {
                if (renameNode.getFieldName().equals(commandOrderInfo.get(ci).getOrderField())) {
                    CommandOrderInfo co = new CommandOrderInfo();
                    co.reset();
                    co.setOrderField(renameNode.getNewFieldName());
                    co.setAscending(commandOrderInfo.get(ci).getAscending());
                    // A new entry replaces the old one in place, so the position in the order is
                    // kept; entries are not changed directly.
                    commandOrderInfo.set(ci, co);
                }
            }
        }
        
        // remove duplicates the renames may have created
        dedup();

        return node;
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        super.visit((CommandNode) node);

        // Keeping column order leaves the row order as it is, and so does an empty field list.
        if (node.isKeepColumnOrder()) return node;

        List<FieldNode> fields = node.getFields();
        if (fields.isEmpty()) return node;

        HashSet<String> fieldNames = new HashSet<>();
        for (FieldNode fieldNode : fields) {
            fieldNames.add(fieldNode.getFieldName());
        }

        Iterator<CommandOrderInfo> it = commandOrderInfo.iterator();

        while (it.hasNext()) {
            String field = it.next().getOrderField();
            // if is a '-' and matches (fields are removed)
            // or if is a '+' and not matches (fields are removed)
            // we can't maintain order
            if (node.isRemoveFields() == fieldNames.contains(field)) {
                it.remove();
            }
        }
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
    public CommandNode visit(ReverseCommand node) {

        super.visit((CommandNode) node);

        // simply flip the sort direction
        for (Iterator<CommandOrderInfo> it = commandOrderInfo.iterator(); it.hasNext();) {
            CommandOrderInfo co = it.next();
            co.setAscending(!co.getAscending());
        }

        return node;
    }

    @Override
    public CommandNode visit(SortCommand node) {
        super.visit((CommandNode) node);

        List<IOrdering> ordering = node.getBy();

        // no extra ordering on current list ?
        if (ordering.isEmpty()) return node;

        // clear and add the new sort list
        reset();

        for (IOrdering order : ordering) {
            CommandOrderInfo co = new CommandOrderInfo();
            co.reset();
            co.setOrderField(order.getField().getFieldName());
            co.setAscending(order.getSortOrder() == SortOrder.ASC);
            commandOrderInfo.add(co);
        }

        return node;
    }


    @Override
    public CommandNode visit(SearchCommand node) {

        super.visit((CommandNode) node);

        // reset order info for any transformative ops
        setOrderInfo(node);

        return node;
    }


    @Override
    public CommandNode visit(EvalCommand node) {

        super.visit((CommandNode) node);

        List<AssignmentNode> assignments = node.getAssignments();

        for (AssignmentNode assignmentNode : assignments) {
            // An assignment to the time field or to an order field clears the order; assignments
            // to other fields keep it.
            String assigned = assignmentNode.getField().getAssignmentField().getFieldName();
            if (assigned.equals(ComputeEngineConstants.SPLUNK_TIME_FIELD.fieldName())
                    || commandOrderInfo.stream().anyMatch(co -> assigned.equals(co.getOrderField()))) {
                // explicit assignment of _time or of an order field, so assume order no longer exists
                reset();
                break;
            }
        }

        return node;
    }

    @Override
    public CommandNode visit(UnionCommand node) {
        super.visit((CommandNode) node);

        // order is not maintained across a union
        reset();

        return node;
    }



}
