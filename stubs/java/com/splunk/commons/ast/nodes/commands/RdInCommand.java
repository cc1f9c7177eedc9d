// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "rdin" command.
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import java.util.ArrayList;
import java.util.List;
import com.splunk.commons.visitors.NodeVisitor;

public class RdInCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final String remoteSid;
	private final boolean scaled;
	private final List<String> availableFields;

	/** Reads the results that the remote jobs of remoteSid send (generating). */
	public RdInCommand(String remoteSid, boolean scaled) { this(remoteSid, scaled, new ArrayList<>()); }
	public RdInCommand(String remoteSid, boolean scaled, List<String> availableFields) {
		super(sourceList(null));
		this.remoteSid = remoteSid;
		this.scaled = scaled;
		this.availableFields = new ArrayList<>(availableFields);
	}

	public String getRemoteSid() { return remoteSid; }
	public boolean isScaled() { return scaled; }
	public List<String> getAvailableFields() { return availableFields; }

	@Override
	public String getCommandName() { return "rdin"; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.INTERNAL; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
