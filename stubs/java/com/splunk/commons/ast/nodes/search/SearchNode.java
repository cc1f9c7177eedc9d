// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: base of search-predicate nodes.
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.Node;

public abstract class SearchNode extends Node {
	private static final long serialVersionUID = 1L;
}
