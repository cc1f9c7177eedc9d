// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a stats/tstats aggregate (FunctionNode or AliasNode).
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;

public interface ISelection {
	/** The column the aggregate writes. */
	FieldNode getOutputField();
}
