// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: command classes; the order matters (ordinal > SP_EVENTS means transforming).
package com.splunk.commons.ast.nodes;

public enum CommandType { SP_STREAM, SP_EVENTS, SP_STREAMREPORT, SP_REPORT, INTERNAL, UNKNOWN }
