// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a templated eval target "{field}" whose name comes from a field value.
package com.splunk.commons.ast.nodes.expressions;

public class FieldTemplateNode extends FieldNode {
	private static final long serialVersionUID = 1L;

	public FieldTemplateNode(String template) { super(template); }
}
