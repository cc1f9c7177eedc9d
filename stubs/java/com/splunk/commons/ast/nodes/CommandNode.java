// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: base of all commands. The tree is persistent: setSource/setSources return a changed copy.
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.commands.FieldProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class CommandNode extends Node implements Cloneable {
	private static final long serialVersionUID = 1L;
	private List<CommandNode> sources;
	private List<FieldProperties> fieldProperties = new ArrayList<>();
	private List<String> columnOrder;
	private Set<String> requiredFields;

	protected CommandNode(List<? extends CommandNode> sources) {
		this.sources = new ArrayList<>(sources);
	}

	/** The source list of a single-sourced command; empty for null. */
	protected static List<CommandNode> sourceList(CommandNode source) {
		List<CommandNode> l = new ArrayList<>();
		if (source != null) l.add(source);
		return l;
	}

	/** The lower-case, interned command name. */
	public abstract String getCommandName();

	public abstract CommandType getCommandType();

	/** The highest type over this command and all its transitive sources, ignoring INTERNAL ones. */
	public CommandType getPipeline() {
		CommandType t = getCommandType() == CommandType.INTERNAL ? CommandType.SP_STREAM : getCommandType();
		for (CommandNode s : sources) {
			CommandType st = s.getPipeline();
			if (st.ordinal() > t.ordinal()) t = st;
		}
		return t;
	}

	/** GENERATING for a command without sources that can produce its own input (see canGenerate). */
	public CommandSourceKind getCommandSourceKind() {
		return sources.isEmpty() && canGenerate() ? CommandSourceKind.GENERATING : CommandSourceKind.NON_GENERATING;
	}

	/** Whether the command can run without a source (search, rest, tstats, from, rdin, and unknown commands). */
	protected boolean canGenerate() { return false; }

	public boolean isGenerating() { return getCommandSourceKind() == CommandSourceKind.GENERATING; }
	public boolean isSingleThreadedIndexerExecution() { return false; }

	public CommandNode getSource() { return sources.isEmpty() ? null : sources.get(0); }
	public List<CommandNode> getSources() { return Collections.unmodifiableList(sources); }
	public boolean isSourceEmpty() { return sources.isEmpty(); }
	public boolean isSingleSourced() { return sources.size() == 1; }
	public boolean isMultiSourced() { return sources.size() > 1; }

	/** A copy whose first source is replaced (the other sources are kept). */
	public CommandNode setSource(CommandNode source) {
		List<CommandNode> l = new ArrayList<>(sources);
		if (l.isEmpty()) l.add(source);
		else l.set(0, source);
		l.remove(null);
		return setSources(l);
	}

	/** A copy with the given sources. */
	public CommandNode setSources(List<CommandNode> sources) {
		CommandNode c = copy();
		c.sources = new ArrayList<>(sources);
		return c;
	}

	/** A shallow copy keeping every field. */
	protected CommandNode copy() {
		try {
			return (CommandNode) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<FieldProperties> getFieldProperties() { return fieldProperties; }
	public void setFieldProperties(List<FieldProperties> fieldProperties) {
		this.fieldProperties = fieldProperties == null ? new ArrayList<>() : new ArrayList<>(fieldProperties);
	}
	public void setColumnOrder(List<String> columnOrder) { this.columnOrder = columnOrder; }
	public void setRequiredFields(Set<String> requiredFields) { this.requiredFields = requiredFields; }
}
