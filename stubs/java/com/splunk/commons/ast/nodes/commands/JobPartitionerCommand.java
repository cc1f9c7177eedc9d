// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "jobpartition" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class JobPartitionerCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final String jobPartitionName;
	private final List<IGroupBy> byFields;

	public JobPartitionerCommand(CommandNode source, String jobPartitionName) { this(source, jobPartitionName, new ArrayList<>()); }
	public JobPartitionerCommand(CommandNode source, String jobPartitionName, List<IGroupBy> byFields) {
		super(sourceList(source));
		this.jobPartitionName = jobPartitionName;
		this.byFields = byFields == null ? new ArrayList<>() : new ArrayList<>(byFields);
	}

	public String getJobPartitionName() { return jobPartitionName; }
	public List<IGroupBy> getByFields() { return byFields; }

	@Override
	public String getCommandName() { return "jobpartition"; }
	@Override
	public CommandType getCommandType() { return CommandType.INTERNAL; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
