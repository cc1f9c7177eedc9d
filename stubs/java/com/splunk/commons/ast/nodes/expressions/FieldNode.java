// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a field reference, optionally qualified by a source (formatted "source.name").
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.Objects;

public class FieldNode extends TypeNode implements IGroupBy {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final IPredicate source;

	public FieldNode(String name) { this(name, null); }
	public FieldNode(String name, IPredicate source) { this.name = name; this.source = source; }

	public String getFieldName() { return name; }
	@Override
	public String getByName() { return name; }
	public IPredicate getSource() { return source; }
	/** The field an eval assignment writes to. */
	public FieldNode getAssignmentField() { return this; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldNode) || o.getClass() != getClass()) return false;
		FieldNode f = (FieldNode) o;
		return Objects.equals(name, f.name) && Objects.equals(source == null ? null : source.getNode(), f.source == null ? null : f.source.getNode());
	}

	@Override
	public int hashCode() { return Objects.hashCode(name); }
}
