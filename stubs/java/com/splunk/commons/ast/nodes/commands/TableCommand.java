// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "table" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class TableCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<FieldNode> fields;

	public TableCommand(CommandNode source, List<FieldNode> fields) {
		super(sourceList(source));
		this.fields = new ArrayList<>(fields);
	}

	public List<FieldNode> getFields() { return fields; }

	@Override
	public String getCommandName() { return "table"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
