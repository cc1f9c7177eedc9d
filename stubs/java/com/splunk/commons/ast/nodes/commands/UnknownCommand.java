// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "unknown" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class UnknownCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String arguments;

	/** Any command the AST does not model, kept as its name and raw argument text. */
	public UnknownCommand(List<CommandNode> sources, String name, String arguments) {
		super(sources);
		this.name = name.toLowerCase().intern();
		this.arguments = arguments == null ? "" : arguments;
	}

	public String getArguments() { return arguments; }

	@Override
	public String getCommandName() { return name; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.UNKNOWN; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
