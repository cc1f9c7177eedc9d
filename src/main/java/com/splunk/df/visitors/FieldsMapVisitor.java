package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.util.DFSVisitorUtil;

import java.util.List;

/**
 * This visitor inserts a fields command with the given fields list below the rdout command, or
 * below the command that precedes rdout. The rdout command must be the last command in the
 * pipeline. It does not work for multi-sourced commands. Pipelines containing tstats are left
 * unchanged.
 */
public class FieldsMapVisitor extends CommandRebuilder {

  private final List<FieldNode> fields;
  private boolean hasRdOutCommand;
  private boolean updatePipeline;

  /**
   * Counts non-rdout commands visited; 2 selects inserting directly under rdout.
   */
  private int commandCount;

  public FieldsMapVisitor(List<FieldNode> fields) {
    this.fields = fields;
    this.hasRdOutCommand = false;
    this.updatePipeline = true;

    this.commandCount = 0;
  }

  @Override
  public CommandNode visit(CommandNode node) {

    // The last command is visited first, so rdout must have been seen
    // before any other command is reached.
    if (!hasRdOutCommand) {
      // Any other command reached before rdout means rdout is not last.
      throw new RuntimeException(
          "The 'rdout' command is not the last command in the pipeline.");
    }

    if (node.isMultiSourced()) {
      throw new RuntimeException(
          "This visitor only works for commands in a single-branch pipeline.");
    }

    commandCount++;

    super.visit(node);
    return node;
  }

  @Override
  public CommandNode visit(RdOutCommand node) {
    hasRdOutCommand = true;
    super.visit(node);

    if (updatePipeline && fields != null && !fields.isEmpty()) {
      // With two commands counted, fields goes straight under rdout; otherwise it goes under
      // rdout's direct source.
      if (commandCount == 2) {
        FieldsCommand fieldsCommand = new FieldsCommand(node.getSource(), fields, false, true);
        return node.setSource(DFSVisitorUtil.rebuild(fieldsCommand));
      } else {
        FieldsCommand fieldsCommand = new FieldsCommand(node.getSource().getSource(), fields, false, true);
        CommandNode fieldsParent = node.getSource().setSource(DFSVisitorUtil.rebuild(fieldsCommand));
        return node.setSource(DFSVisitorUtil.rebuild(fieldsParent));
      }
    }

    return node;
  }

  // A tstats command in the pipeline disables the pipeline update.
  @Override
  public CommandNode visit(TStatsCommand node) {
    // Only takes effect if tstats is visited before rdout finishes its check.
    updatePipeline = false;
    super.visit(node);

    return node;
  }

}
