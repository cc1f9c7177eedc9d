// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: modifier of a search value: none, TERM(x) or CASE(x).
package com.splunk.commons.ast.nodes.search;

public enum SearchModifier { NONE, TERM, CASE }
