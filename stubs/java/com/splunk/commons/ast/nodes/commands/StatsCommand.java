// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "stats" command (prestats mode: partial results that a later stats merges).
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.List;

public class StatsCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<ISelection> aggregates;
	private final List<IGroupBy> byFields;
	private final int partitions;
	private final boolean allnum;
	private final String delim;
	private final boolean prestatsMode, preComputed;

	public StatsCommand(CommandNode source, List<? extends ISelection> aggregates, List<IGroupBy> byFields) {
		this(source, aggregates, byFields, 1, false, " ", false, new ArrayList<>(), false);
	}

	public StatsCommand(CommandNode source, List<? extends ISelection> aggregates, List<IGroupBy> byFields, int partitions,
			boolean allnum, String delim, boolean prestatsMode, List<FieldProperties> fieldProperties, boolean preComputed) {
		super(sourceList(source));
		this.aggregates = new ArrayList<>(aggregates);
		this.byFields = byFields == null ? new ArrayList<>() : new ArrayList<>(byFields);
		this.partitions = partitions;
		this.allnum = allnum;
		this.delim = delim;
		this.prestatsMode = prestatsMode;
		this.preComputed = preComputed;
		setFieldProperties(fieldProperties);
	}

	public List<ISelection> getAggregates() { return aggregates; }
	public List<IGroupBy> getByFields() { return byFields; }
	public int getPartitions() { return partitions; }
	public boolean getAllnum() { return allnum; }
	public String getDelim() { return delim; }
	public boolean isPrestatsMode() { return prestatsMode; }
	/** Whether the eval(...) inputs of the aggregates were already computed into fields. */
	public boolean isPreComputed() { return preComputed; }

	/** The same stats over source in prestats mode. */
	public CommandNode convertToPrestats(CommandNode source) {
		return new StatsCommand(source, aggregates, byFields, partitions, allnum, delim, true, getFieldProperties(), preComputed);
	}

	/** Appends the output columns to columnOrder: the by-fields, then each aggregate's output name. */
	@Override
	public void setColumnOrder(List<String> columnOrder) {
		for (IGroupBy b : byFields) columnOrder.add(b.getByName());
		for (ISelection a : aggregates) columnOrder.add(a.getOutputField().getFieldName());
		super.setColumnOrder(columnOrder);
	}

	@Override
	public String getCommandName() { return "stats"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_REPORT; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
