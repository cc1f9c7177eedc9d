package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.CommandRebuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * FieldListAdditionVisitor helps to append additional fields into "field" command existing in pipelines
 */

public class FieldListAdditionVisitor extends CommandRebuilder {
  static final Logger logger = Logger.getLogger(FieldListAdditionVisitor.class);
  private Set<String> additionalFields;

  /**
   * The set is filled by stats visits and read by later fields visits, so one instance carries
   * state across the whole pipeline walk.
   */
  public FieldListAdditionVisitor() {
    super();
    additionalFields = new HashSet<String>();
  }

  @Override
  public CommandNode visit(StatsCommand node) {

    // Collect by fields and add to the additionalFields set.
    List<IGroupBy> groupBys = node.getByFields();
    for (IGroupBy groupBy : groupBys) {
      // Group-by names from every stats command visited so far are collected; duplicates collapse
      // in the set.
      additionalFields.add(groupBy.getByName());
    }
    // Invoke regular rebuilder for stats
    return super.visit((CommandNode) node);
  }

  @Override
  public CommandNode visit(FieldsCommand node) {

    // Invoke regular rebuilder for fields
    CommandNode visitedNode = super.visit((CommandNode) node);
    // A removing fields command is left alone, since adding group-by names to it would drop them.
    if (node.isRemoveFields()) {
      return visitedNode;
    }
    List<FieldNode> existingFieldNodes = node.getFields();
    List<FieldNode> newFieldNodes = new ArrayList<FieldNode>();

    // A copy of group by fields in stats.
    Set<String> copy = new HashSet<String>(additionalFields);

    // For all field nodes already in field command, remove it from the group by list in stats if
    // exists. It will leave a list of fields missing in field command.
    for (FieldNode existingFieldNode : existingFieldNodes) {
      newFieldNodes.add(existingFieldNode);
      copy.remove(existingFieldNode.getFieldName());
    }

    // If the group by key set is empty, all the fields are already in
    // field command. No need for additional field.
    if (copy.size() == 0) {
      // Nothing missing, so the rebuilt node is returned unchanged.
      return visitedNode;
    }

    // Keep adding each of the missing fields into field command.
    for (String newField : copy) {
      newFieldNodes.add(new FieldNode(newField));
    }

    // Existing fields keep their order and the missing ones follow in set iteration order.
    return new FieldsCommand(visitedNode.getSource(), newFieldNodes,
        node.isRemoveFields(), node.isKeepColumnOrder());
  }
}
