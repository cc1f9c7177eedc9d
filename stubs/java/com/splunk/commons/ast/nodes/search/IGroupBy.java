// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a by-field of stats/tstats/jobpartition/rdout.
package com.splunk.commons.ast.nodes.search;

public interface IGroupBy {
	String getByName();
}
