// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: event order of a pipeline (default: _time descending).
package com.splunk.commons.ast.nodes;

import java.io.Serializable;

public class CommandOrderInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String orderField;
	private boolean ascending;

	public CommandOrderInfo() { reset(); }

	public void reset() { orderField = "_time"; ascending = false; }
	public String getOrderField() { return orderField; }
	public void setOrderField(String orderField) { this.orderField = orderField; }
	public boolean getAscending() { return ascending; }
	public void setAscending(boolean ascending) { this.ascending = ascending; }
}
