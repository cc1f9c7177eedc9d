// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the internal "rdout" command: a remote job sends its results to the given receivers.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RdOutCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private List<HostPort> hostPorts;
	private final List<IGroupBy> byFields;
	private final RDPartition partitioning;

	public RdOutCommand(CommandNode source, List<HostPort> hostPorts, RDPartition partitioning) {
		this(source, hostPorts, new ArrayList<>(), partitioning);
	}

	/** With Hash partitioning, rows go to the receiver chosen by a hash of the byFields values. */
	public RdOutCommand(CommandNode source, List<HostPort> hostPorts, List<IGroupBy> byFields, RDPartition partitioning) {
		super(sourceList(source));
		this.hostPorts = new ArrayList<>(hostPorts);
		this.byFields = new ArrayList<>(byFields);
		this.partitioning = partitioning;
	}

	/** A copy over source that sends to hostPorts. */
	public CommandNode setSource(CommandNode source, List<HostPort> hostPorts) {
		RdOutCommand c = (RdOutCommand) setSource(source);
		c.hostPorts = new ArrayList<>(hostPorts);
		return c;
	}

	public List<HostPort> getHostPorts() { return hostPorts; }
	public List<IGroupBy> getByFields() { return byFields; }
	public RDPartition getPartitioning() { return partitioning; }
	/** The comma-joined by-field names ("" without). */
	public String getPartitionkeys() { return byFields.stream().map(IGroupBy::getByName).collect(Collectors.joining(",")); }

	@Override
	public String getCommandName() { return "rdout"; }
	@Override
	public CommandType getCommandType() { return CommandType.INTERNAL; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
