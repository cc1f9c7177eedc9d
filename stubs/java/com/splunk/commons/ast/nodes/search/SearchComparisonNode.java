// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a search term "field op value" (e.g. index=main, _time<"-1h").
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;

public class SearchComparisonNode extends SearchNode {
	private static final long serialVersionUID = 1L;
	private final FieldNode lhs;
	private final Operator operator;
	private final TypeNode rhs;
	private final SearchModifier modifier;
	private final boolean indexed, lhsQuoted, rhsQuoted, negated;

	public SearchComparisonNode(FieldNode lhs, Operator operator, TypeNode rhs, SearchModifier modifier, boolean indexed,
			boolean lhsQuoted, boolean rhsQuoted, boolean negated) {
		this.lhs = lhs;
		this.operator = operator;
		this.rhs = rhs;
		this.modifier = modifier;
		this.indexed = indexed;
		this.lhsQuoted = lhsQuoted;
		this.rhsQuoted = rhsQuoted;
		this.negated = negated;
	}

	public FieldNode getLhs() { return lhs; }
	public Operator getOperator() { return operator; }
	public TypeNode getRhs() { return rhs; }
	public SearchModifier getModifier() { return modifier; }
	public boolean isIndexed() { return indexed; }
	public boolean isLhsQuoted() { return lhsQuoted; }
	public boolean isRhsQuoted() { return rhsQuoted; }
	public boolean isNegated() { return negated; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
