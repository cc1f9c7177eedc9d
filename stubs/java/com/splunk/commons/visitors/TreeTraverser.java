// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: visits a node and all its descendants in pre-order with an inner visitor.
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.*;
import com.splunk.commons.ast.nodes.expressions.*;
import com.splunk.commons.ast.nodes.search.*;
import java.util.ArrayList;
import java.util.List;

/** The inner visitor's result TRUE means "skip this node's children"; any other result continues. */
public class TreeTraverser extends NodeVisitor<Object> {
	private static final long serialVersionUID = 1L;
	private final NodeVisitor<?> visitor;

	public TreeTraverser(NodeVisitor<?> visitor) { this.visitor = visitor; }

	@Override
	public Object visit(Node node) {
		if (Boolean.TRUE.equals(node.accept(visitor))) return null;
		for (Object c : children(node)) if (c instanceof Node) ((Node) c).accept(this);
		return null;
	}

	@Override
	public Object visit(CommandNode node) { return visit((Node) node); }

	private static List<Object> children(Node n) {
		List<Object> l = new ArrayList<>();
		if (n instanceof FunctionNode) l.addAll(((FunctionNode) n).getArguments());
		else if (n instanceof ComparisonNode) { l.add(((ComparisonNode) n).getLhs()); l.add(((ComparisonNode) n).getRhs()); }
		else if (n instanceof AssignmentNode) { l.add(((AssignmentNode) n).getField()); l.add(((AssignmentNode) n).getExpression()); }
		else if (n instanceof AliasNode) l.add(((AliasNode) n).getExpression());
		else if (n instanceof FieldNode) l.add(node(((FieldNode) n).getSource()));
		else if (n instanceof SortNode) l.add(((SortNode) n).getField());
		else if (n instanceof SearchFunctionNode) l.addAll(((SearchFunctionNode) n).getArguments());
		else if (n instanceof SearchComparisonNode) { l.add(((SearchComparisonNode) n).getLhs()); l.add(((SearchComparisonNode) n).getRhs()); }
		else if (n instanceof CommandNode) {
			l.addAll(((CommandNode) n).getSources());
			if (n instanceof SearchCommand) l.add(node(((SearchCommand) n).getPredicate()));
			if (n instanceof WhereCommand) l.add(node(((WhereCommand) n).getPredicate()));
			if (n instanceof HeadCommand) l.add(node(((HeadCommand) n).getPredicate()));
			if (n instanceof EvalCommand) l.addAll(((EvalCommand) n).getAssignments());
			if (n instanceof StatsCommand) { l.addAll(((StatsCommand) n).getAggregates()); l.addAll(((StatsCommand) n).getByFields()); }
			if (n instanceof TStatsCommand) {
				l.addAll(((TStatsCommand) n).getAggregates());
				l.addAll(((TStatsCommand) n).getByFields());
				l.add(node(((TStatsCommand) n).getPredicate()));
			}
		}
		return l;
	}

	private static Node node(IPredicate p) { return p == null ? null : p.getNode(); }
}
