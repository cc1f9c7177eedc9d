// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: base of expression nodes.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;

public abstract class Expression extends Node {
	private static final long serialVersionUID = 1L;

	public static FieldNode field(String name) { return new FieldNode(name); }
}
