// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "search" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.visitors.NodeVisitor;

public class SearchCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final ISearchPredicate predicate;

	/** A generating search when source is null, a filter otherwise; predicate may be null. */
	public SearchCommand(CommandNode source, ISearchPredicate predicate) {
		super(sourceList(source));
		this.predicate = predicate;
	}

	public ISearchPredicate getPredicate() { return predicate; }

	@Override
	public String getCommandName() { return "search"; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
