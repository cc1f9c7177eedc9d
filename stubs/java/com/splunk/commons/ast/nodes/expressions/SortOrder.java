// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: sort direction.
package com.splunk.commons.ast.nodes.expressions;

public enum SortOrder { ASC, DESC }
