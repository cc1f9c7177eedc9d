// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "noop" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;

import com.splunk.commons.visitors.NodeVisitor;

public class NoOpCommand extends CommandNode {
	private static final long serialVersionUID = 1L;

	public NoOpCommand(CommandNode source) { super(sourceList(source)); }

	@Override
	public String getCommandName() { return "noop"; }
	@Override
	public CommandType getCommandType() { return CommandType.INTERNAL; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
