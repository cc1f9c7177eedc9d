// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "eval" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class EvalCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final List<AssignmentNode> assignments;

	public EvalCommand(CommandNode source, List<AssignmentNode> assignments) {
		super(sourceList(source));
		this.assignments = new ArrayList<>(assignments);
	}

	public List<AssignmentNode> getAssignments() { return assignments; }

	@Override
	public String getCommandName() { return "eval"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_STREAM; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
