// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a string literal; toString() is the raw value.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;
import java.util.Objects;

public class StringNode extends TypeNode {
	private static final long serialVersionUID = 1L;
	private final String value;

	public StringNode(String value) { this.value = value; }

	public String getValue() { return value; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
	@Override
	public String toString() { return value; }
	@Override
	public boolean equals(Object o) { return o instanceof StringNode && Objects.equals(value, ((StringNode) o).value); }
	@Override
	public int hashCode() { return Objects.hashCode(value); }
}
