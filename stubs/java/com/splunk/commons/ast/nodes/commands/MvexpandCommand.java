// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "mvexpand" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.visitors.NodeVisitor;

public class MvexpandCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final FieldNode fieldNode;
	private final NumberNode limit;

	public MvexpandCommand(CommandNode source, FieldNode fieldNode, NumberNode limit) {
		super(sourceList(source));
		this.fieldNode = fieldNode;
		this.limit = limit;
	}

	public FieldNode getFieldNode() { return fieldNode; }
	/** null when unlimited. */
	public NumberNode getLimit() { return limit; }

	@Override
	public String getCommandName() { return "mvexpand"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
