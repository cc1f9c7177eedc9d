// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: join type.
package com.splunk.commons.ast.nodes.expressions;

public enum JoinType { INNER, LEFT, RIGHT, OUTER, FULL }
