// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a number literal (Long for integers, Double otherwise).
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

public class NumberNode extends TypeNode {
	private static final long serialVersionUID = 1L;
	private final Number value;

	public NumberNode(Number value) { this.value = value; }

	public Number getValue() { return value; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
	/** Integral values print without a fraction ("10", never "10.0"). */
	@Override
	public String toString() {
		double d = value.doubleValue();
		if (!(value instanceof Double || value instanceof Float)) return String.valueOf(value.longValue());
		return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
	}
}
