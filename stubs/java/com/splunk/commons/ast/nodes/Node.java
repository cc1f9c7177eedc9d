// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: root of all AST nodes.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV1Formatter;
import java.io.Serializable;

public abstract class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract <T> T accept(NodeVisitor<T> visitor);

	/** The query text of this node (see SplV1Formatter). */
	@Override
	public String toString() { return String.valueOf(accept(new SplV1Formatter())); }
}
