// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: OR of search terms.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;
import java.util.List;

public class SearchOrNode extends SearchFunctionNode {
	private static final long serialVersionUID = 1L;

	public SearchOrNode(List<? extends SearchNode> arguments) { super("OR", arguments); }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
