// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the one implementation of the predicate interfaces; it holds the predicate's node.
package com.splunk.commons.ast.nodes;

import java.io.Serializable;

public class Predicate implements IWherePredicate, ISearchPredicate, Serializable {
	private static final long serialVersionUID = 1L;
	private final Node node;

	public Predicate(Node node) { this.node = node; }

	@Override
	public Node getNode() { return node; }

	@Override
	public String toString() { return node.toString(); }
}
