// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "reverse" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;

import com.splunk.commons.visitors.NodeVisitor;

public class ReverseCommand extends CommandNode {
	private static final long serialVersionUID = 1L;

	public ReverseCommand(CommandNode source) { super(sourceList(source)); }

	@Override
	public String getCommandName() { return "reverse"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
