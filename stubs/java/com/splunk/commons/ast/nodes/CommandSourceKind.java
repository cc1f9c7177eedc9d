// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: whether a command generates its own input.
package com.splunk.commons.ast.nodes;

public enum CommandSourceKind { GENERATING, NON_GENERATING }
