// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: "expression AS alias" (a named stats/tstats aggregate).
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.visitors.NodeVisitor;

public class AliasNode extends TypeNode implements ISelection {
	private static final long serialVersionUID = 1L;
	private final TypeNode expression;
	private final FieldNode alias;

	public AliasNode(TypeNode expression, FieldNode alias) {
		this.expression = expression;
		this.alias = alias;
	}

	public TypeNode getExpression() { return expression; }
	public FieldNode getAlias() { return alias; }
	@Override
	public FieldNode getOutputField() { return alias; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
