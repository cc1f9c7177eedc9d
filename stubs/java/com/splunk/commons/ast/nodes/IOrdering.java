// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a sort key.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.SortOrder;

public interface IOrdering {
	FieldNode getField();
	SortOrder getSortOrder();
	FieldType getFieldType();
}
