// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a visitor that rewrites a tree bottom-up (commands are rebuilt over their rewritten sources).
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import java.util.ArrayList;
import java.util.List;

public class TreeRewriter extends NodeVisitor<Node> {
	private static final long serialVersionUID = 1L;

	public TreeRewriter() {}

	@Override
	public Node visit(Node node) { return node; }

	@Override
	public Node visit(CommandNode node) {
		List<CommandNode> sources = new ArrayList<>();
		for (CommandNode s : node.getSources()) sources.add((CommandNode) s.accept(this));
		return sources.isEmpty() ? node : sources.size() == 1 ? node.setSource(sources.get(0)) : node.setSources(sources);
	}
}
