// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "join" command; source 0 is the main pipeline (lhs), source 1 the subsearch (rhs).
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.visitors.NodeVisitor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinCommand extends CommandNode {
	private static final long serialVersionUID = 1L;
	private final JoinType joinType;
	private final List<JoinCondition> conditions;
	private final String lhsAlias, rhsAlias;
	private final int max;
	private final boolean usetime, earlier, overwrite;

	public JoinCommand(CommandNode lhs, CommandNode rhs, JoinType joinType, List<JoinCondition> conditions, String lhsAlias,
			String rhsAlias, int max, boolean usetime, boolean earlier, boolean overwrite) {
		super(new ArrayList<>(Arrays.asList(lhs, rhs)));
		this.joinType = joinType;
		this.conditions = new ArrayList<>(conditions);
		this.lhsAlias = lhsAlias == null ? "" : lhsAlias;
		this.rhsAlias = rhsAlias == null ? "" : rhsAlias;
		this.max = max;
		this.usetime = usetime;
		this.earlier = earlier;
		this.overwrite = overwrite;
	}

	public CommandNode getLhs() { return getSources().size() > 0 ? getSources().get(0) : null; }
	public CommandNode getRhs() { return getSources().size() > 1 ? getSources().get(1) : null; }
	public JoinType getJoinType() { return joinType; }
	public List<JoinCondition> getConditions() { return conditions; }
	/** "" when absent. */
	public String getLhsAlias() { return lhsAlias; }
	public String getRhsAlias() { return rhsAlias; }
	/** Matches kept per lhs row; 0 means all. */
	public int getMax() { return max; }
	public boolean isUsetime() { return usetime; }
	public boolean isEarlier() { return earlier; }
	public boolean isOverwrite() { return overwrite; }

	@Override
	public String getCommandName() { return "join"; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_REPORT; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
