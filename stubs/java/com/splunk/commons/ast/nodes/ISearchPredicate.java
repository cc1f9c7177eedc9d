// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: predicate of search/tstats (a search tree).
package com.splunk.commons.ast.nodes;

public interface ISearchPredicate extends IPredicate {}
