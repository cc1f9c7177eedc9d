// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a search operator over sub-predicates (AND, OR, NOT).
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.List;

public class SearchFunctionNode extends SearchNode {
	private static final long serialVersionUID = 1L;
	private final String functionName;
	private final List<SearchNode> arguments;

	public SearchFunctionNode(String functionName, List<? extends SearchNode> arguments) {
		this.functionName = functionName;
		this.arguments = new ArrayList<>(arguments);
	}

	public String getFunctionName() { return functionName; }
	public List<SearchNode> getArguments() { return arguments; }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
