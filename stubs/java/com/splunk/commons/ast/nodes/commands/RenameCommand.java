// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "rename" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class RenameCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<RenameNode> renames;

	public RenameCommand(CommandNode source, List<RenameNode> renames) {
		super(sourceList(source));
		this.renames = new ArrayList<>(renames);
	}

	public List<RenameNode> getRenames() { return renames; }

	@Override
	public String getCommandName() { return "rename"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
