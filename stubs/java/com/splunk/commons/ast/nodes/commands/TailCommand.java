// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "tail" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;

import com.splunk.commons.visitors.NodeVisitor;

public class TailCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final long limit;

	public TailCommand(CommandNode source, long limit) {
		super(sourceList(source));
		this.limit = limit;
	}

	public long getLimit() { return limit; }

	@Override
	public String getCommandName() { return "tail"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
