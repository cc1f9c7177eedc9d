// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: command properties (only registered with Kryo by the callers).
package com.splunk.commons.ast.nodes;

import java.io.Serializable;

public class CommandProperties implements Serializable {
	private static final long serialVersionUID = 1L;
}
