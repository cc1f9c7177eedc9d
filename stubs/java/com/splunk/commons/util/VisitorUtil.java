// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: visitor helpers.
package com.splunk.commons.util;

import com.splunk.commons.ast.nodes.CommandNode;
import java.util.ArrayList;
import java.util.List;

public class VisitorUtil {
	private VisitorUtil() {}

	/** Rebuilds node over recursively rebuilt sources (copies; leaves are returned as they are). */
	public static CommandNode rebuild(CommandNode node) {
		if (node.isSourceEmpty()) return node;
		List<CommandNode> sources = new ArrayList<>();
		for (CommandNode s : node.getSources()) sources.add(rebuild(s));
		return sources.size() == 1 ? node.setSource(sources.get(0)) : node.setSources(sources);
	}
}
