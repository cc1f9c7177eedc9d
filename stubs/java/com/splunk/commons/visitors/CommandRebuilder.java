// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a visitor that rebuilds a command tree bottom-up.
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import java.util.ArrayList;
import java.util.List;

/** Every command is rebuilt as a copy over its visited sources; subclasses override the commands they change. */
public class CommandRebuilder extends NodeVisitor<CommandNode> {
	private static final long serialVersionUID = 1L;

	public CommandRebuilder() {}

	@Override
	public CommandNode visit(Node node) { return null; }

	@Override
	public CommandNode visit(CommandNode node) {
		List<CommandNode> sources = new ArrayList<>();
		for (CommandNode s : node.getSources()) sources.add(s.accept(this));
		return sources.isEmpty() ? node : sources.size() == 1 ? node.setSource(sources.get(0)) : node.setSources(sources);
	}
}
