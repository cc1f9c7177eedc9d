// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a function call; operators are functions named + - * / % . AND OR XOR NOT.
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.List;

public class FunctionNode extends TypeNode implements ISelection {
	private static final long serialVersionUID = 1L;
	private final String functionName;
	private final List<TypeNode> arguments;

	public FunctionNode(String functionName) { this(functionName, new ArrayList<>()); }
	public FunctionNode(String functionName, List<? extends TypeNode> arguments) {
		this.functionName = functionName;
		this.arguments = new ArrayList<>(arguments);
	}

	public String getFunctionName() { return functionName; }
	public List<TypeNode> getArguments() { return arguments; }
	/** The default output column: the call text, or the bare name without arguments (e.g. count). */
	@Override
	public FieldNode getOutputField() { return new FieldNode(arguments.isEmpty() ? functionName : toString()); }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
