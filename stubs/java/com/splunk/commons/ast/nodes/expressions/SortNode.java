// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: one sort key (field, order, value type).
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.visitors.NodeVisitor;

public class SortNode extends Expression implements IOrdering {
	private static final long serialVersionUID = 1L;
	private final FieldNode field;
	private final SortOrder sortOrder;
	private final FieldType fieldType;

	public SortNode(String field) { this(field, SortOrder.ASC); }
	public SortNode(String field, SortOrder sortOrder) { this(field, sortOrder, FieldType.AUTO); }
	public SortNode(String field, SortOrder sortOrder, FieldType fieldType) {
		this.field = new FieldNode(field);
		this.sortOrder = sortOrder;
		this.fieldType = fieldType;
	}

	@Override
	public FieldNode getField() { return field; }
	@Override
	public SortOrder getSortOrder() { return sortOrder; }
	@Override
	public FieldType getFieldType() { return fieldType; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
