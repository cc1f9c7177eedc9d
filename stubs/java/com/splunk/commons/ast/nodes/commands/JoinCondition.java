// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: one join condition "lhs=rhs".
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import java.io.Serializable;

public class JoinCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private final FieldNode lhs;
	private final FieldNode rhs;

	public JoinCondition(FieldNode lhs, FieldNode rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public FieldNode getLhs() { return lhs; }
	public FieldNode getRhs() { return rhs; }
}
