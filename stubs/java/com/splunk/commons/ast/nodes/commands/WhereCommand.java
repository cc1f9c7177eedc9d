// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "where" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.visitors.NodeVisitor;

public class WhereCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final IWherePredicate predicate;

	public WhereCommand(CommandNode source, IWherePredicate predicate) {
		super(sourceList(source));
		this.predicate = predicate;
	}

	public IWherePredicate getPredicate() { return predicate; }

	@Override
	public String getCommandName() { return "where"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
