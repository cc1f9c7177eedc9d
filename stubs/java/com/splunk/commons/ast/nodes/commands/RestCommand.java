// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "rest" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import java.util.LinkedHashMap;
import java.util.Map;
import com.splunk.commons.visitors.NodeVisitor;

public class RestCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final String endpoint;
	private final LinkedHashMap<String, String> options;

	/** A generating rest call of endpoint with its options (e.g. count=0, splunk_server=local). */
	public RestCommand(String endpoint, Map<String, String> options) {
		super(sourceList(null));
		this.endpoint = endpoint;
		this.options = new LinkedHashMap<>(options);
	}

	public String getEndpoint() { return endpoint; }
	public Map<String, String> getOptions() { return options; }

	/** The rest call to run on each peer: the same call. */
	public CommandNode convertToPreRest() { return copy(); }

	@Override
	public String getCommandName() { return "rest"; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_EVENTS; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
