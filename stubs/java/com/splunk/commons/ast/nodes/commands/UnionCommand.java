// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "union" command over its sources (subsearches); its run flags come from the "extras" string.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnionCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private Set<String> flags = new HashSet<>();
	private List<IOrdering> sortByFields = new ArrayList<>();

	public UnionCommand(List<CommandNode> sources) { super(sources); }

	/**
	 * Reads comma-separated flags: custom, sort, cursored, coalesce, repartition, and sortby=[-]field (one per sort key,
	 * "-" for descending). null or "" clears them all.
	 */
	public void setExtras(String extras) {
		flags = new HashSet<>();
		sortByFields = new ArrayList<>();
		if (extras == null) return;
		for (String t : extras.split(",")) {
			t = t.trim();
			if (t.startsWith("sortby=")) {
				String f = t.substring(7);
				sortByFields.add(f.startsWith("-") ? new SortNode(f.substring(1), SortOrder.DESC) : new SortNode(f));
			} else if (!t.isEmpty()) {
				flags.add(t.toLowerCase());
			}
		}
	}

	public boolean custom() { return flags.contains("custom"); }
	public boolean sort() { return flags.contains("sort"); }
	public boolean cursored() { return flags.contains("cursored"); }
	public boolean coalesce() { return flags.contains("coalesce"); }
	public boolean repartition() { return flags.contains("repartition"); }
	public List<IOrdering> getSortByFields() { return sortByFields; }

	@Override
	public String getCommandName() { return "union"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_REPORT; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
