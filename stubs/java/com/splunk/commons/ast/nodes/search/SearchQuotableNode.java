// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a free-text search term.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;

public class SearchQuotableNode extends SearchNode {
	private static final long serialVersionUID = 1L;
	private final String term;
	private final boolean quoted;

	public SearchQuotableNode(String term, boolean quoted) {
		this.term = term;
		this.quoted = quoted;
	}

	public String getTerm() { return term; }
	public boolean isQuoted() { return quoted; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
