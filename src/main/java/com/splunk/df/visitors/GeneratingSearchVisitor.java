/*
 * Collects the bounding predicates of every generating search in a pipeline. The walk starts at a
 * command and visits sources before acting on the command itself. Each generating search with a
 * predicate is formatted through a fresh EstimateFederatedSplFormatter and appended to a list.
 * Rest commands only set a flag. Results accumulate across calls, so the getters are read after
 * visiting the root.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * GeneratingSearchVisitor collects the predicates of the generating searches in an AST,
 * formatted with EstimateFederatedSplFormatter.
 */

public class GeneratingSearchVisitor extends NodeVisitor<Object> {
  public static final String ALL_INDEXES = "index=* OR index=_*";
  private List<String> list;
  private boolean nonPredicateGeneratingCommands;

  public GeneratingSearchVisitor() {
    list = new ArrayList<>();
    nonPredicateGeneratingCommands = false;
  }

  public List<String> getPredicates() {
    return list;
  }

  public boolean hasNonPredicateGeneratingCommands() {
    return nonPredicateGeneratingCommands;
  }

  @Override
  public Object visit(Node node) {
    return null;
  }

  @Override
  public CommandNode visit(CommandNode node) {
    for (CommandNode sourceNode : node.getSources()) {
      sourceNode.accept(this);
    }
    return null;
  }

  public Object visit(SearchCommand node) {
    // Sources are visited first, so predicates appear in upstream-first order.
    visit((CommandNode) node);
    if (node.isGenerating() && node.getPredicate() != null) {
      IPredicate predicate = node.getPredicate();
      EstimateFederatedSplFormatter splFormatter = new EstimateFederatedSplFormatter();
      String x = (String) predicate.getNode().accept(splFormatter);
      // An empty result means every term was dropped, so the entry is widened to all indexes
      // rather than stored empty.
      if (x.isEmpty()) {
        x = ALL_INDEXES;
      }
      list.add(x);
      return null;
    }
    return null;
  }

  public Object visit(RestCommand node) {
    visit((CommandNode) node);
    // Marks that a generating command without a predicate is present.
    nonPredicateGeneratingCommands = true;
    return null;
  }

}
