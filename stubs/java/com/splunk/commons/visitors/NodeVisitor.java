// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: visitor base with double dispatch.
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.*;
import com.splunk.commons.ast.nodes.expressions.*;
import com.splunk.commons.ast.nodes.search.*;
import java.io.Serializable;

/**
 * Every node's accept() calls the visit overload of its own class. Each command overload defaults to visit(CommandNode),
 * which visits the sources and then visit(Node); expression and search overloads default to visit(Node), AND/OR to
 * visit(SearchFunctionNode).
 */
public abstract class NodeVisitor<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract T visit(Node node);

	public T visit(CommandNode node) {
		for (CommandNode s : node.getSources()) s.accept(this);
		return visit((Node) node);
	}

	public T visit(AddInfoCommand node) { return visit((CommandNode) node); }
	public T visit(DedupCommand node) { return visit((CommandNode) node); }
	public T visit(EvalCommand node) { return visit((CommandNode) node); }
	public T visit(FieldsCommand node) { return visit((CommandNode) node); }
	public T visit(FromCommand node) { return visit((CommandNode) node); }
	public T visit(HeadCommand node) { return visit((CommandNode) node); }
	public T visit(JobPartitionerCommand node) { return visit((CommandNode) node); }
	public T visit(JoinCommand node) { return visit((CommandNode) node); }
	public T visit(MvexpandCommand node) { return visit((CommandNode) node); }
	public T visit(NoOpCommand node) { return visit((CommandNode) node); }
	public T visit(RdInCommand node) { return visit((CommandNode) node); }
	public T visit(RdOutCommand node) { return visit((CommandNode) node); }
	public T visit(RenameCommand node) { return visit((CommandNode) node); }
	public T visit(RestCommand node) { return visit((CommandNode) node); }
	public T visit(ReverseCommand node) { return visit((CommandNode) node); }
	public T visit(SearchCommand node) { return visit((CommandNode) node); }
	public T visit(SortCommand node) { return visit((CommandNode) node); }
	public T visit(StatsCommand node) { return visit((CommandNode) node); }
	public T visit(TStatsCommand node) { return visit((CommandNode) node); }
	public T visit(TableCommand node) { return visit((CommandNode) node); }
	public T visit(TailCommand node) { return visit((CommandNode) node); }
	public T visit(UnionCommand node) { return visit((CommandNode) node); }
	public T visit(UnknownCommand node) { return visit((CommandNode) node); }
	public T visit(WhereCommand node) { return visit((CommandNode) node); }

	public T visit(FieldNode node) { return visit((Node) node); }
	public T visit(FunctionNode node) { return visit((Node) node); }
	public T visit(StringNode node) { return visit((Node) node); }
	public T visit(NumberNode node) { return visit((Node) node); }
	public T visit(NullNode node) { return visit((Node) node); }
	public T visit(BooleanNode node) { return visit((Node) node); }
	public T visit(ComparisonNode node) { return visit((Node) node); }
	public T visit(AliasNode node) { return visit((Node) node); }
	public T visit(AssignmentNode node) { return visit((Node) node); }
	public T visit(SortNode node) { return visit((Node) node); }
	public T visit(SearchComparisonNode node) { return visit((Node) node); }
	public T visit(SearchQuotableNode node) { return visit((Node) node); }
	public T visit(SearchFunctionNode node) { return visit((Node) node); }
	public T visit(SearchAndNode node) { return visit((SearchFunctionNode) node); }
	public T visit(SearchOrNode node) { return visit((SearchFunctionNode) node); }
}
