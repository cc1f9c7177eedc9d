// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: how sort compares values: AUTO, numeric, string (lexicographic) or IP.
package com.splunk.commons.ast.nodes.expressions;

public enum FieldType { AUTO, NUM, STR, IP }
