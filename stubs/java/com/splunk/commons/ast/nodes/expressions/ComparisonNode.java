// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a comparison "lhs op rhs" of eval/where.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

public class ComparisonNode extends TypeNode {
	private static final long serialVersionUID = 1L;
	private final TypeNode lhs;
	private final Operator operator;
	private final TypeNode rhs;

	public ComparisonNode(TypeNode lhs, Operator operator, TypeNode rhs) {
		this.lhs = lhs;
		this.operator = operator;
		this.rhs = rhs;
	}

	public TypeNode getLhs() { return lhs; }
	public Operator getOperator() { return operator; }
	public TypeNode getRhs() { return rhs; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
