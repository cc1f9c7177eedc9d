// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: comparison operators with their query text.
package com.splunk.commons.ast.nodes.expressions;

public enum Operator {
	EQUAL("="), NOT_EQUAL("!="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="), GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">=");

	private final String spl;

	Operator(String spl) { this.spl = spl; }

	public String toSplOperator() { return spl; }

	/** The operator for its text; "==" is read as "=". */
	public static Operator fromSpl(String op) {
		for (Operator o : values()) if (o.spl.equals(op)) return o;
		if (op.equals("==")) return EQUAL;
		throw new IllegalArgumentException("Unknown operator: " + op);
	}
}
