// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: the "tstats" command (statistics over indexed fields; generating without a source).
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TStatsCommand extends CommandNode {
	private static final long serialVersionUID = 1L;

	/** The tstats options: local=t runs on the search head only, prestats=t emits partial results. */
	public static class Options implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean local, prestats;

		public Options(boolean local, boolean prestats) {
			this.local = local;
			this.prestats = prestats;
		}

		public boolean isLocal() { return local; }
		public boolean isPrestats() { return prestats; }
	}

	private final List<ISelection> aggregates;
	private final List<IGroupBy> byFields;
	private final ISearchPredicate predicate;
	private final String namespace;
	private final Options options;
	private final List<String> datasetInfos;

	public TStatsCommand(List<? extends ISelection> aggregates, List<IGroupBy> byFields, ISearchPredicate predicate,
			String namespace, Options options, List<String> datasetInfos) {
		this(null, aggregates, byFields, predicate, namespace, options, datasetInfos);
	}

	public TStatsCommand(CommandNode source, List<? extends ISelection> aggregates, List<IGroupBy> byFields,
			ISearchPredicate predicate, String namespace, Options options, List<String> datasetInfos) {
		super(sourceList(source));
		this.aggregates = new ArrayList<>(aggregates);
		this.byFields = new ArrayList<>(byFields);
		this.predicate = predicate;
		this.namespace = namespace;
		this.options = options == null ? new Options(false, false) : options;
		this.datasetInfos = datasetInfos == null ? new ArrayList<>() : new ArrayList<>(datasetInfos);
	}

	public List<ISelection> getAggregates() { return aggregates; }
	public List<IGroupBy> getByFields() { return byFields; }
	public IPredicate getPredicate() { return predicate; }
	/** The "from" target (e.g. datamodel=x), or null. */
	public String getNamespace() { return namespace; }
	public Options getOptions() { return options; }
	/** The dataset names the query reads (from the expanded AST). */
	public List<String> getDatasetInfos() { return datasetInfos; }

	/** The tstats to run on the peers: the same query in prestats mode. */
	public static TStatsCommand convertToRemoteCommand(TStatsCommand t) {
		return new TStatsCommand(t.getSource(), t.aggregates, t.byFields, t.predicate, t.namespace,
				new Options(t.options.isLocal(), true), t.datasetInfos);
	}

	/** Plain field by-fields for the stats that merges the remote tstats results. */
	public static List<IGroupBy> normalizeByFields(List<IGroupBy> byFields) {
		List<IGroupBy> l = new ArrayList<>();
		for (IGroupBy b : byFields) l.add(new FieldNode(b.getByName()));
		return l;
	}

	@Override
	public String getCommandName() { return "tstats"; }
	@Override
	protected boolean canGenerate() { return true; }
	@Override
	public CommandType getCommandType() { return CommandType.SP_REPORT; }
	@Override
	public <T> T accept(NodeVisitor<T> visitor) { return visitor.visit(this); }
}
