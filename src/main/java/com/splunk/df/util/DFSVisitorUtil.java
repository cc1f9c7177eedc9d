/*
 * Rebuilds a command tree bottom-up: every source is rebuilt first and then set back on its
 * parent. A single source is set through setSource and several through setSources. A node with no
 * sources is returned as it is.
 */
package com.splunk.df.util;

import com.splunk.commons.ast.nodes.CommandNode;

import java.util.ArrayList;
import java.util.List;

public class DFSVisitorUtil {

	public static CommandNode rebuild(CommandNode node) {
		List<CommandNode> visitedSources = new ArrayList<>();
		for (CommandNode sourceNode : node.getSources()) {
			visitedSources.add(rebuild(sourceNode));
		}
		if (visitedSources.isEmpty()) {
			return node;
		} else if (visitedSources.size() == 1) {
			return node.setSource(visitedSources.get(0));
		} else {
			return node.setSources(visitedSources);
		}
	}

	public enum JobStatus {
		GENERATING_STATE, DFS_STATE, SPLUNK_SH_STATE, FSH_STATE, UNDEFINED_STATE
	}

}
