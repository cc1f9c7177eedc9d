// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: one eval assignment "field=expression".
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.visitors.NodeVisitor;

public class AssignmentNode extends Expression {
	private static final long serialVersionUID = 1L;
	private final FieldNode field;
	private final TypeNode expression;

	public AssignmentNode(FieldNode field, TypeNode expression) {
		this.field = field;
		this.expression = expression;
	}

	public FieldNode getField() { return field; }
	public TypeNode getExpression() { return expression; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
