// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: implicit AND of search terms.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;
import java.util.List;

public class SearchAndNode extends SearchFunctionNode {
	private static final long serialVersionUID = 1L;

	public SearchAndNode(List<? extends SearchNode> arguments) { super("AND", arguments); }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
