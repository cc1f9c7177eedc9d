package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.util.DFSVisitorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts a head command directly after each generating command.
 */
public class HeadNVisitor extends CommandRebuilder {

  private int headN;
  private boolean hasParent;
  private boolean insertHead;

  public HeadNVisitor(int headN) {
    this.headN = headN;
    this.hasParent = false;
    this.insertHead = false;
  }

  @Override
  public CommandNode visit(CommandNode node) {
    List<CommandNode> visitedSources = new ArrayList<>();

    // Once any command with a source is seen, all later generators on this visitor count as having
    // a parent.
    hasParent |= !node.isSourceEmpty();

    // Each branch of a multi-sourced command gets a fresh visitor so flags from one branch do not
    // leak into another.
    for (CommandNode sourceNode : node.getSources()) {
      // new visitor for multi-sourced commands
      visitedSources.add(sourceNode.accept(
          node.isMultiSourced() ? new HeadNVisitor(headN) : this));
    }

    if (node.isGenerating()) {
      // don't touch a generating command that has a parent;
      // the parent inserts the head below itself.
      insertHead = true;

      // The flag set above tells the parent to place the head below itself.
      if (hasParent) {
        return node;
      }

      // Only a generator at the top of the walk wraps itself in a head.
      HeadCommand headCommand = new HeadCommand(node, headN);
      return DFSVisitorUtil.rebuild(headCommand);
    }

    if (!insertHead) {
      // need NOT insert head.
      return node.isSingleSourced()
          ? node.setSource(visitedSources.get(0))
          : node.setSources(visitedSources);
    }

    // A head is inserted only under a single-sourced parent.
    assert node.isSingleSourced();

    // Cleared so ancestors further up do not insert another head.
    insertHead = false;
    // Built on the unvisited source, so rebuilt child nodes are not used here.
    HeadCommand headCommand = new HeadCommand(node.getSource(), headN);
    return node.setSource(DFSVisitorUtil.rebuild(headCommand));
  }

}
