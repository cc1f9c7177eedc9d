// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "fields" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class FieldsCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<FieldNode> fields;
	private final boolean removeFields, keepColumnOrder;

	public FieldsCommand(CommandNode source, List<FieldNode> fields, boolean removeFields, boolean keepColumnOrder) {
		super(sourceList(source));
		this.fields = new ArrayList<>(fields);
		this.removeFields = removeFields;
		this.keepColumnOrder = keepColumnOrder;
	}

	public List<FieldNode> getFields() { return fields; }
	public boolean isRemoveFields() { return removeFields; }
	public boolean isKeepColumnOrder() { return keepColumnOrder; }

	@Override
	public String getCommandName() { return "fields"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
