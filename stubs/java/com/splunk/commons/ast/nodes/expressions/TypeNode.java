// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: base of value expressions.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;

public abstract class TypeNode extends Expression {
	private static final long serialVersionUID = 1L;
}
