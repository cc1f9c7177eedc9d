// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: one rename "field AS newName" (both may hold * wildcards).
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import java.io.Serializable;

public class RenameNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private final FieldNode field;
	private final String newFieldName;

	public RenameNode(FieldNode field, String newFieldName) {
		this.field = field;
		this.newFieldName = newFieldName;
	}

	public FieldNode getField() { return field; }
	public String getFieldName() { return field.getFieldName(); }
	public String getNewFieldName() { return newFieldName; }
}
