// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a named dataset read by "from" (kind e.g. "savedsearch", "datamodel", "federated").
package com.splunk.commons.datasets;

import java.io.Serializable;

public class DatasetReference implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String kind;
	private final String name;

	public DatasetReference(String kind, String name) {
		this.kind = kind == null ? null : kind.intern();
		this.name = name;
	}

	/** Interned, so it may be compared with ==. */
	public String getKind() { return kind; }
	public String getName() { return name; }
}
