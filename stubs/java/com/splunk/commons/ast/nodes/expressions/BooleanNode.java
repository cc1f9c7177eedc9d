// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a boolean literal.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

public class BooleanNode extends TypeNode {
	private static final long serialVersionUID = 1L;
	private final boolean value;

	public BooleanNode(boolean value) { this.value = value; }

	public Boolean getValue() { return value; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
