// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a predicate wrapping its expression or search tree.
package com.splunk.commons.ast.nodes;

public interface IPredicate {
	Node getNode();
}
