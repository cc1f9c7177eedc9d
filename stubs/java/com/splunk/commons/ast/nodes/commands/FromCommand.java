// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "from" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.visitors.NodeVisitor;

public class FromCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final DatasetReference dataset;

	public FromCommand(CommandNode source, DatasetReference dataset) {
		super(sourceList(source));
		this.dataset = dataset;
	}

	public DatasetReference getDataset() { return dataset; }

	@Override
	public String getCommandName() { return "from"; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
