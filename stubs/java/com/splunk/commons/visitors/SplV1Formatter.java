// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: formats
// nodes back to query text. A command formats as the whole pipeline ending at it ("search index=main | stats count").
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.*;
import com.splunk.commons.ast.nodes.expressions.*;
import com.splunk.commons.ast.nodes.search.*;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SplV1Formatter extends NodeVisitor<String> {
	private static final long serialVersionUID = 1L;
	private static final Set<String> INFIX = Set.of("+", "-", "*", "/", "%", ".", "AND", "OR", "XOR");

	public SplV1Formatter() {}

	@Override
	public String visit(Node node) { return ""; }

	/** A command without its own overload: "name". */
	@Override
	public String visit(CommandNode node) { return pipe(node, node.getCommandName()); }

	// ---- commands

	@Override
	public String visit(SearchCommand node) { return pipe(node, words("search", pred(node.getPredicate()))); }

	@Override
	public String visit(EvalCommand node) {
		return pipe(node, "eval " + node.getAssignments().stream().map(a -> a.accept(this)).collect(Collectors.joining(", ")));
	}

	@Override
	public String visit(WhereCommand node) { return pipe(node, words("where", pred(node.getPredicate()))); }

	@Override
	public String visit(FieldsCommand node) { return pipe(node, "fields " + (node.isRemoveFields() ? "- " : "") + fields(node.getFields())); }

	@Override
	public String visit(TableCommand node) { return pipe(node, "table " + fields(node.getFields())); }

	@Override
	public String visit(RenameCommand node) {
		return pipe(node, "rename " + node.getRenames().stream().map(r -> visit(r.getField(), true) + " AS " + visit(new FieldNode(r.getNewFieldName()), true))
				.collect(Collectors.joining(", ")));
	}

	@Override
	public String visit(HeadCommand node) {
		String head = node.getPredicate() == null ? words("head", node.getLimit() == null ? "" : node.getLimit().toString())
				: words("head (" + pred(node.getPredicate()) + ")", node.getLimit() == null ? "" : "limit=" + node.getLimit());
		return pipe(node, head + (node.getNullIsMatch().getValue() ? " null=true" : "") + (node.getKeeplast().getValue() ? " keeplast=true" : ""));
	}

	@Override
	public String visit(TailCommand node) { return pipe(node, "tail " + node.getLimit()); }

	@Override
	public String visit(SortCommand node) { return pipe(node, words("sort", node.getCount() > 0 ? String.valueOf(node.getCount()) : "", orderings(node.getBy()))); }

	@Override
	public String visit(ReverseCommand node) { return pipe(node, "reverse"); }

	@Override
	public String visit(DedupCommand node) {
		return pipe(node, words("dedup", node.getLimit() != 1 ? String.valueOf(node.getLimit()) : "", fields(node.getFields()),
				node.isKeepEvents() ? "keepevents=true" : "", node.isKeepEmpty() ? "keepempty=true" : "",
				node.isConsecutive() ? "consecutive=true" : "", node.getSortBy().isEmpty() ? "" : "sortby " + orderings(node.getSortBy())));
	}

	@Override
	public String visit(MvexpandCommand node) {
		return pipe(node, words("mvexpand", visit(node.getFieldNode()), node.getLimit() == null ? "" : "limit=" + node.getLimit()));
	}

	@Override
	public String visit(StatsCommand node) {
		return pipe(node, words("stats", node.isPrestatsMode() ? "prestats=t" : "", node.getPartitions() != 1 ? "partitions=" + node.getPartitions() : "",
				node.getAllnum() ? "allnum=t" : "", " ".equals(node.getDelim()) ? "" : "delim=" + quote(node.getDelim()),
				aggregates(node.getAggregates()), byClause(node.getByFields())));
	}

	@Override
	public String visit(TStatsCommand node) {
		String p = pred(node.getPredicate());
		return pipe(node, words("tstats", node.getOptions().isPrestats() ? "prestats=t" : "", node.getOptions().isLocal() ? "local=t" : "",
				aggregates(node.getAggregates()), node.getNamespace() == null ? "" : "from " + node.getNamespace(),
				p.isEmpty() ? "" : "where " + p, byClause(node.getByFields())));
	}

	@Override
	public String visit(RestCommand node) {
		return pipe(node, words("rest", node.getEndpoint(), node.getOptions().entrySet().stream()
				.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" "))));
	}

	@Override
	public String visit(FromCommand node) {
		String kind = node.getDataset().getKind();
		return pipe(node, "from " + (kind == null ? "" : kind + ":") + node.getDataset().getName());
	}

	@Override
	public String visit(JoinCommand node) {
		boolean aliased = !node.getLhsAlias().isEmpty() || !node.getRhsAlias().isEmpty();
		boolean sameNames = node.getConditions().stream().allMatch(c -> c.getLhs().equals(c.getRhs()));
		String conditions = aliased || !sameNames
				? "where " + node.getConditions().stream().map(c -> prefixed(node.getLhsAlias(), c.getLhs()) + "=" + prefixed(node.getRhsAlias(), c.getRhs()))
						.collect(Collectors.joining(" "))
				: node.getConditions().stream().map(c -> visit(c.getLhs())).collect(Collectors.joining(", "));
		String join = words("join", "type=" + node.getJoinType().name().toLowerCase(),
				node.getLhsAlias().isEmpty() ? "" : "left=" + node.getLhsAlias(), node.getRhsAlias().isEmpty() ? "" : "right=" + node.getRhsAlias(),
				node.getMax() != 1 ? "max=" + node.getMax() : "", node.isUsetime() ? "usetime=true" : "", node.isEarlier() ? "" : "earlier=false",
				node.isOverwrite() ? "" : "overwrite=false", node.getConditions().isEmpty() ? "" : conditions,
				node.getRhs() == null ? "" : "[" + node.getRhs().accept(this) + "]");
		return node.getLhs() == null ? "| " + join : node.getLhs().accept(this) + " | " + join;
	}

	@Override
	public String visit(UnionCommand node) {
		return "| union " + node.getSources().stream().map(s -> "[" + s.accept(this) + "]").collect(Collectors.joining(" "));
	}

	@Override
	public String visit(UnknownCommand node) { return pipe(node, words(node.getCommandName(), node.getArguments().trim())); }

	@Override
	public String visit(RdInCommand node) { return pipe(node, "rdin sid=" + quote(node.getRemoteSid())); }

	@Override
	public String visit(RdOutCommand node) {
		return pipe(node, words("rdout", "partitioning=" + node.getPartitioning(),
				node.getByFields().isEmpty() ? "" : "partitionkeys=" + quote(node.getPartitionkeys()),
				"hostports=" + quote(node.getHostPorts().stream().map(HostPort::toString).collect(Collectors.joining(",")))));
	}

	@Override
	public String visit(JobPartitionerCommand node) {
		return pipe(node, words("jobpartition", "name=" + node.getJobPartitionName(),
				node.getByFields().isEmpty() ? "" : "by " + node.getByFields().stream().map(b -> visit(new FieldNode(b.getByName()))).collect(Collectors.joining(", "))));
	}

	@Override
	public String visit(NoOpCommand node) { return pipe(node, "noop"); }

	@Override
	public String visit(AddInfoCommand node) { return pipe(node, "addinfo"); }

	// ---- expressions

	@Override
	public String visit(FieldNode node) { return visit(node, false); }

	/** A field name, quoted when needed: with ' (an eval field reference), or with " when doubleQuote (an AS name). */
	public String visit(FieldNode field, boolean doubleQuote) {
		String name = field.getFieldName();
		if (StringUtils.isQuoteNeeded(name) && !name.startsWith("'") && !name.startsWith("\"")) {
			name = doubleQuote ? quote(name) : "'" + name.replace("'", "\\'") + "'";
		}
		return field.getSource() == null ? name : field.getSource().getNode().accept(this) + "." + name;
	}

	@Override
	public String visit(StringNode node) { return quote(node.getValue()); }

	@Override
	public String visit(NumberNode node) { return node.toString(); }

	@Override
	public String visit(NullNode node) { return "null()"; }

	@Override
	public String visit(BooleanNode node) { return node.getValue() ? "true()" : "false()"; }

	/** name(a, b); the operators + - * / % . AND OR XOR infix and NOT prefix, with compound operands in parentheses. */
	@Override
	public String visit(FunctionNode node) {
		String name = node.getFunctionName();
		List<String> args = node.getArguments().stream().map(a -> operand(a)).collect(Collectors.toList());
		if (INFIX.contains(name) && args.size() > 1) return String.join(" " + name + " ", args);
		if ((name.equals("-") || name.equals("+")) && args.size() == 1) return name + args.get(0);
		if (name.equals("NOT") && args.size() == 1) return "NOT " + args.get(0);
		return name + "(" + node.getArguments().stream().map(a -> a.accept(this)).collect(Collectors.joining(", ")) + ")";
	}

	@Override
	public String visit(ComparisonNode node) {
		return operand(node.getLhs()) + node.getOperator().toSplOperator() + operand(node.getRhs());
	}

	@Override
	public String visit(AliasNode node) { return node.getExpression().accept(this) + " AS " + visit(node.getAlias(), true); }

	@Override
	public String visit(AssignmentNode node) { return visit(node.getField()) + "=" + node.getExpression().accept(this); }

	@Override
	public String visit(SortNode node) { return ordering(node); }

	// ---- search predicates

	@Override
	public String visit(SearchComparisonNode node) {
		String lhs = node.getLhs().accept(this);
		String rhs = node.getRhs() instanceof StringNode ? ((StringNode) node.getRhs()).getValue() : node.getRhs().accept(this);
		if (node.isLhsQuoted() && !lhs.startsWith("\"")) lhs = quote(lhs);
		if (node.isRhsQuoted()) rhs = quote(rhs);
		return applyNegation(lhs + node.getOperator().toSplOperator() + applyModifier(rhs, node.getModifier()), node.isNegated());
	}

	@Override
	public String visit(SearchQuotableNode node) { return node.isQuoted() ? quote(node.getTerm()) : node.getTerm(); }

	/** NOT x, or name(a, b) for other search functions. */
	@Override
	public String visit(SearchFunctionNode node) {
		List<String> args = asSplList(node.getArguments(), true);
		return node.getFunctionName().equals("NOT") && args.size() == 1 ? "NOT " + args.get(0)
				: node.getFunctionName() + "(" + String.join(", ", args) + ")";
	}

	@Override
	public String visit(SearchAndNode node) { return String.join(" ", asSplList(node.getArguments(), true)); }

	@Override
	public String visit(SearchOrNode node) { return String.join(" OR ", asSplList(node.getArguments(), true)); }

	/** TERM(x) or CASE(x) for those modifiers; spl unchanged for NONE. */
	public String applyModifier(String spl, SearchModifier modifier) {
		return modifier == null || modifier == SearchModifier.NONE ? spl : modifier.name() + "(" + spl + ")";
	}

	public String applyNegation(String spl, boolean negated) { return negated ? "NOT " + spl : spl; }

	/** Each argument formatted; with parenthesize, AND/OR arguments are wrapped in (…). */
	public List<String> asSplList(List<? extends Node> args, boolean parenthesize) {
		List<String> l = new ArrayList<>();
		for (Node a : args) {
			String s = a.accept(this);
			l.add(parenthesize && (a instanceof SearchAndNode || a instanceof SearchOrNode) ? "(" + s + ")" : s);
		}
		return l;
	}

	// ---- helpers

	/** The source pipeline, then " | " and text; a generating command other than search gets a leading "| ". */
	private String pipe(CommandNode node, String text) {
		List<CommandNode> sources = node.getSources();
		if (sources.isEmpty()) return node instanceof SearchCommand ? text : "| " + text;
		StringBuilder sb = new StringBuilder(sources.get(0).accept(this)).append(" | ").append(text);
		for (int i = 1; i < sources.size(); i++) sb.append(" [").append(sources.get(i).accept(this)).append("]");
		return sb.toString();
	}

	private String pred(IPredicate p) { return p == null || p.getNode() == null ? "" : p.getNode().accept(this); }

	private String operand(Node n) {
		String s = n.accept(this);
		boolean compound = n instanceof ComparisonNode
				|| n instanceof FunctionNode f && (INFIX.contains(f.getFunctionName()) || f.getFunctionName().equals("NOT"));
		return compound ? "(" + s + ")" : s;
	}

	private String fields(List<FieldNode> fields) { return fields.stream().map(this::visit).collect(Collectors.joining(", ")); }

	private String aggregates(List<ISelection> aggregates) {
		return aggregates.stream().map(a -> ((Node) a).accept(this)).collect(Collectors.joining(", "));
	}

	private String byClause(List<? extends IGroupBy> by) {
		return by.isEmpty() ? "" : "by " + by.stream().map(b -> b instanceof Node ? ((Node) b).accept(this) : b.getByName()).collect(Collectors.joining(", "));
	}

	private String orderings(List<IOrdering> by) { return by.stream().map(this::ordering).collect(Collectors.joining(", ")); }

	private String ordering(IOrdering o) {
		String f = visit(o.getField());
		if (o.getFieldType() != null && o.getFieldType() != FieldType.AUTO) f = o.getFieldType().name().toLowerCase() + "(" + f + ")";
		return (o.getSortOrder() == SortOrder.DESC ? "-" : "") + f;
	}

	private String prefixed(String alias, FieldNode f) { return alias.isEmpty() ? visit(f) : alias + "." + visit(f); }

	private static String words(String... parts) {
		return java.util.Arrays.stream(parts).filter(p -> p != null && !p.isEmpty()).collect(Collectors.joining(" "));
	}

	private static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
