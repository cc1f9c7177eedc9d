// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a field a command uses (referenced) or produces.
package com.splunk.commons.ast.nodes.commands;

import java.io.Serializable;

public class FieldProperties implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final boolean referenced;

	public FieldProperties(String name, boolean referenced) {
		this.name = name;
		this.referenced = referenced;
	}

	public String getName() { return name; }
	public boolean getReferenced() { return referenced; }
}
