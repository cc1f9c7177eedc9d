/*
 * Predicts the order of output columns at each point of a search pipeline, keeping one running
 * list in columnOrder. Stats, table and fields replace or filter the list, rename rewrites names,
 * and rdin seeds it from a per-remote-sid map given to the constructor. Join and union run a fresh
 * child visitor, sharing that map, on each source and merge the children's lists after the current
 * one. Callers read the result from getColumnOrder after the walk.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ColumnOrderVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(ColumnOrderVisitor.class);
    // initialize to an empty list
    private ArrayList<String> columnOrder = new ArrayList<String>();
    /**
     * Looked up by the remote sid of each rdin command; it stays null with the no-argument
     * constructor, and then rdin leaves the order unchanged.
     */
    HashMap<String, ArrayList<String>> fshRemoteSidToColumnOrderMap;

    public ColumnOrderVisitor(){}
    public ColumnOrderVisitor(HashMap<String, ArrayList<String>> fshRemoteSidToSplMap){
        fshRemoteSidToColumnOrderMap = fshRemoteSidToSplMap;
    }

    /**
     * Returns the internal list itself, not a copy; reset, join and union change that list in
     * place, while rename and rdin swap in a new list.
     */
    public ArrayList<String> getColumnOrder() {
        return this.columnOrder;
    }

    private void reset() {
        this.columnOrder.clear();
    }

    @Override
    public CommandNode visit(RdInCommand node) {
        // The sources of an rdin node are not visited here, so the map entry alone decides the
        // order at this point.
        if(fshRemoteSidToColumnOrderMap == null)return node;

        ArrayList<String> remoteColumnOrder = fshRemoteSidToColumnOrderMap.get(node.getRemoteSid());
        if(remoteColumnOrder == null)
            return node;
        // Takes a copy of the map's list, so later in-place changes such as reset() leave the map
        // entry intact.
        this.columnOrder = new ArrayList<>(remoteColumnOrder);
        return node;
    }

    @Override
    public CommandNode visit(CommandNode node) {
        node.setColumnOrder(this.columnOrder);
        super.visit(node);
        return node;
    }

    @Override
    public CommandNode visit(StatsCommand node) {
        // Calls CommandRebuilder's own handling rather than the override above, so stats stamps
        // the order only after clearing it; stats output starts with no predicted columns.
        super.visit((CommandNode) node);
        reset();
        node.setColumnOrder(this.columnOrder);
        return node;
    }

    @Override
    public CommandNode visit(RenameCommand node) {
        super.visit((CommandNode) node);
        List<RenameNode> renames = node.getRenames();

        if (renames.isEmpty()) {
            return node;
        }

        int len = renames.size();
        List<TermMatcher> fromNameArr = new ArrayList<>();
        List<TermMatcher> toNameArr = new ArrayList<>();
        // The loop below reads fromNameArr and toNameArr at the same index i as renames, treating
        // them as parallel lists filled by this call.
        Utils.renameArgsCheckAndTermMatcherCreation(renames,fromNameArr,toNameArr);
        // Maps each current column, as the key, to its name after this command; it starts as
        // identity, and removing a key drops that column.
        Map<String, String> columnMap = new HashMap<>();
        
        for (String column : columnOrder) {
            columnMap.put(column, column);
        }

        for (int i = 0; i < len; i++) {
            RenameNode renameNode = renames.get(i);
            if (renameNode == null) {
                logger.warn("Nothing to rename, skipping.");
            } else {
                /*
                A plain field name that is not a known column.
                If we encounter a rename of the following type,
                eval a=b | rename b as c | rename c as new_c
                we might rename `a` unless we preempt it here.
                 */
                if (fromNameArr.get(i).parts().length == 1
                        && !columnMap.containsKey(renameNode.getFieldName())) {
                    // remove new_c in example
                    if (columnMap.containsKey(renameNode.getNewFieldName())) {
                        // Drops the existing column that already carries the target name, because
                        // the renamed plain field is not one of the known columns.
                        columnMap.remove(renameNode.getNewFieldName());
                    }
                } else { // default case - regular rename resolution
                    // Patterns are matched against the original names in the keys, not names
                    // produced by earlier renames in this command; putting an existing key is not
                    // a structural change, so updating values while iterating keySet does not
                    // fail.
                    for (String origin : columnMap.keySet()) {
                        // skip null or empty column names
                        if (origin == null || origin.length() == 0) {
                            continue;
                        }

                        String toField = Utils.getRenameField(origin, fromNameArr.get(i), toNameArr.get(i));
                        if (toField == null) {
                            continue;
                        }

                        columnMap.put(origin, toField);
                    }
                }
            }
        }

        // Removed columns vanish, and when two columns map to one name only the first position is
        // kept; if getRenameField turns a into b, order [a, b, x] maps to a→b, b→b, x→x and
        // becomes [b, x].
        Set<String> columnSet = new HashSet<>();
        ArrayList<String> newColumnOrder = new ArrayList<>();
        for (String column : this.columnOrder) {
            if (!columnMap.containsKey(column) || columnSet.contains(columnMap.get(column))) {
                continue;
            }

            newColumnOrder.add(columnMap.get(column));
            columnSet.add(columnMap.get(column));
        }

        this.columnOrder = newColumnOrder;
        return node;
    }

    @Override
    public CommandNode visit(FieldsCommand node) {
        super.visit((CommandNode) node);
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        for (FieldNode fieldNode : node.getFields()) {
            fields.add(fieldNode.getFieldName());
        }

        // keepColumnOrder alone leaves the order as is; removal filters out the listed fields, so
        // [a, b, c] minus b gives [a, c]; any other fields command makes the listed fields the
        // whole order, so fields c, a gives [c, a].
        if (node.isKeepColumnOrder() || node.isRemoveFields()) {
            if (node.isRemoveFields() && !this.columnOrder.isEmpty()) {
                LinkedHashSet<String> newColumnOrder = new LinkedHashSet<>();
                for (int i = 0; i < this.columnOrder.size(); i++) {
                    if (!fields.contains(this.columnOrder.get(i))) {
                        newColumnOrder.add(this.columnOrder.get(i));
                    }
                }
                reset();
                this.columnOrder.addAll(newColumnOrder);
            }
        } else {
            reset();
            this.columnOrder.addAll(fields);
        }

        return node;
    }

    /**
     * For source commands join and union, predict what the field order
     * would be, by taking the order obtained from the children. For
     * this, we create branch ColumnOrder visitors.
     */

    @Override
    public CommandNode visit(JoinCommand node) {
        // Seeds the merge with the order before the join; the LinkedHashSet keeps first positions
        // and drops repeats.
        LinkedHashSet<String> combinedColumnOrder = new LinkedHashSet<>(this.columnOrder);

        boolean first = true;

        for (CommandNode sourceNode : node.getSources()) {
            ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
            sourceNode.accept(columnOrderVisitor);
            ArrayList<String> colOrder = columnOrderVisitor.getColumnOrder();
            String alias = first ? node.getLhsAlias() : node.getRhsAlias();
            first = false;

            // The first source takes the left alias and later sources the right one; alias L turns
            // [id, x] into [L.id, L.x], and an empty alias leaves names bare.
            if (!alias.isEmpty()) {
                alias = alias + ".";
                ListIterator<String> colItr = colOrder.listIterator();

                while (colItr.hasNext()) {
                    String col = colItr.next();
                    String newCol = alias;
                    newCol += col;
                    colItr.set(newCol);
                }
            }
            combinedColumnOrder.addAll(columnOrderVisitor.getColumnOrder());
        }
        // replace the columnorder with a combined list of columns
        this.columnOrder.clear();
        this.columnOrder.addAll(combinedColumnOrder);
        return node;
    }

    @Override
    public CommandNode visit(UnionCommand node) {

        // Same merge as join, without aliases: current [a] with sources [a, b] and [b, c] gives
        // [a, b, c].
        LinkedHashSet<String> combinedColumnOrder = new LinkedHashSet<>(this.columnOrder);

        for (CommandNode sourceNode : node.getSources()) {
            ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
            sourceNode.accept(columnOrderVisitor);
            // combine it with the current order
            combinedColumnOrder.addAll(columnOrderVisitor.getColumnOrder());
        }
        // replace the columnorder with a combined list of columns
        this.columnOrder.clear();
        this.columnOrder.addAll(combinedColumnOrder);
        return node;
    }

    @Override
    public CommandNode visit(TableCommand node) {
        super.visit((CommandNode) node);
        // Collected into an insertion-ordered set, so the resulting column order follows the table
        // argument order.
        Set<String> fields = node.getFields().stream().map(FieldNode::getFieldName).collect(Collectors.toCollection(LinkedHashSet::new));
        // The table's fields replace everything predicted before; table a, b, a yields [a, b].
        reset();
        this.columnOrder.addAll(fields);
        return node;
    }
}
