// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "sort" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class SortCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<IOrdering> by;
	private final long count;

	/** count 0 means no limit. */
	public SortCommand(CommandNode source, List<IOrdering> by, long count) {
		super(sourceList(source));
		this.by = new ArrayList<>(by);
		this.count = count;
	}

	public List<IOrdering> getBy() { return by; }
	public long getCount() { return count; }

	@Override
	public String getCommandName() { return "sort"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
