// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: predicate of where/head (an eval expression).
package com.splunk.commons.ast.nodes;

public interface IWherePredicate extends IPredicate {}
