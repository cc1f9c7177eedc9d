// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "dedup" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class DedupCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<FieldNode> fields;
	private final int limit;
	private final boolean consecutive, keepEmpty, keepEvents;
	private final List<IOrdering> sortBy;

	public DedupCommand(CommandNode source, List<FieldNode> fields, int limit, boolean consecutive, boolean keepEmpty,
			boolean keepEvents, List<IOrdering> sortBy) {
		super(sourceList(source));
		this.fields = new ArrayList<>(fields);
		this.limit = limit;
		this.consecutive = consecutive;
		this.keepEmpty = keepEmpty;
		this.keepEvents = keepEvents;
		this.sortBy = new ArrayList<>(sortBy);
	}

	public List<FieldNode> getFields() { return fields; }
	/** Events kept per combination of values. */
	public int getLimit() { return limit; }
	public boolean isConsecutive() { return consecutive; }
	public boolean isKeepEmpty() { return keepEmpty; }
	public boolean isKeepEvents() { return keepEvents; }
	public List<IOrdering> getSortBy() { return sortBy; }

	/** The same dedup run over source as a pre-stage (a dedup of a part keeps a superset of the final rows). */
	public CommandNode convertToPreDedup(CommandNode source) { return setSources(sourceList(source)); }

	@Override
	public String getCommandName() { return "dedup"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
