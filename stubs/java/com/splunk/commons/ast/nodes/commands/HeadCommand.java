// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "head" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.visitors.NodeVisitor;

public class HeadCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final NumberNode limit;
	private final IWherePredicate predicate;
	private final BooleanNode nullIsMatch, keeplast;

	public HeadCommand(CommandNode source, int limit) { this(source, new NumberNode((long) limit), null, false, false); }

	/** limit is null when only a predicate bounds the output. */
	public HeadCommand(CommandNode source, NumberNode limit, IWherePredicate predicate, boolean nullIsMatch, boolean keeplast) {
		super(sourceList(source));
		this.limit = limit;
		this.predicate = predicate;
		this.nullIsMatch = new BooleanNode(nullIsMatch);
		this.keeplast = new BooleanNode(keeplast);
	}

	public NumberNode getLimit() { return limit; }
	public IWherePredicate getPredicate() { return predicate; }
	public BooleanNode getNullIsMatch() { return nullIsMatch; }
	public BooleanNode getKeeplast() { return keeplast; }

	/** The same head run over source as a pre-stage. */
	public CommandNode convertToPreHead(CommandNode source) { return setSources(sourceList(source)); }

	@Override
	public String getCommandName() { return "head"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
