// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: checks a remote job before it is sent: every command has an input (a source or its own generating one).
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.HeadCommand;

/**
 * With strict, an invalid job throws IllegalStateException. shouldShortCircuit is set when the job holds a head, so the
 * remote search may stop once enough rows are sent; startPaused is always false.
 */
public class ValidationVisitor extends NodeVisitor<Object> {
	private static final long serialVersionUID = 1L;
	private final boolean strict;
	private boolean shouldShortCircuit;

	public ValidationVisitor(boolean strict) { this.strict = strict; }

	@Override
	public Object visit(Node node) { return null; }

	@Override
	public Object visit(CommandNode node) {
		if (strict && node.isSourceEmpty() && !node.isGenerating()) {
			throw new IllegalStateException("Command " + node.getCommandName() + " has no input");
		}
		if (node instanceof HeadCommand) shouldShortCircuit = true;
		for (CommandNode s : node.getSources()) s.accept(this);
		return null;
	}

	public boolean getShouldShortCircuit() { return shouldShortCircuit; }
	public boolean isStartPaused() { return false; }
}
