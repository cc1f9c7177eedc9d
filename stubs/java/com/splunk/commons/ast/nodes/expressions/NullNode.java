// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the null literal.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

public class NullNode extends TypeNode {
	private static final long serialVersionUID = 1L;

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
