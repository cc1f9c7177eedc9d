// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: reads a
// query AST from JSON (format: stubs/AST-JSON.md). One object per command, {"command": name, "sources": [...], options};
// expressions and search predicates are objects with a "type".
package com.splunk.commons.ast;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Predicate;
import com.splunk.commons.ast.nodes.commands.*;
import com.splunk.commons.ast.nodes.expressions.*;
import com.splunk.commons.ast.nodes.search.*;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/** Malformed input throws IllegalArgumentException. Both flags are accepted and ignored: every variant is read. */
public class JsonParser {
	private static final Set<String> INDEXED = Set.of("index", "host", "source", "sourcetype", "splunk_server");
	private static final Pattern PERCENTILE = Pattern.compile("(perc|exactperc|upperperc)(\\d+(\\.\\d+)?)");

	public JsonParser() {}

	public JsonParser(boolean enableDatasetSerializationShorthand, boolean enableByFieldsTypeNodeSerializationFormat) {}

	/** The command tree whose root is the given command object. */
	public Node parse(JSONObject source) {
		return command(source);
	}

	private CommandNode command(JSONObject o) {
		String name = o.getString("command");
		List<CommandNode> sources = list(o.optJSONArray("sources"), i -> command((JSONObject) i));
		CommandNode src = sources.isEmpty() ? null : sources.get(0);
		CommandNode c;
		switch (name) {
			case "search": c = new SearchCommand(src, o.has("predicate") ? new Predicate(search(o.getJSONObject("predicate"))) : null); break;
			case "eval": c = new EvalCommand(src, list(o.getJSONArray("assignments"), a -> assignment((JSONObject) a))); break;
			case "where": c = new WhereCommand(src, new Predicate(expr(o.getJSONObject("predicate")))); break;
			case "fields":
				c = new FieldsCommand(src, fields(o.getJSONArray("fields")), o.optBoolean("remove"), o.optBoolean("keepColumnOrder"));
				break;
			case "table": c = new TableCommand(src, fields(o.getJSONArray("fields"))); break;
			case "rename":
				c = new RenameCommand(src, list(o.getJSONArray("renames"),
						r -> new RenameNode(new FieldNode(((JSONObject) r).getString("from")), ((JSONObject) r).getString("to"))));
				break;
			case "head": {
				boolean hasPredicate = o.has("predicate");
				NumberNode limit = o.has("limit") ? new NumberNode(o.getLong("limit")) : hasPredicate ? null : new NumberNode(10L);
				c = new HeadCommand(src, limit, hasPredicate ? new Predicate(expr(o.getJSONObject("predicate"))) : null,
						o.optBoolean("null"), o.optBoolean("keeplast"));
				break;
			}
			case "tail": c = new TailCommand(src, o.optLong("limit", 10)); break;
			case "sort": c = new SortCommand(src, orderings(o.getJSONArray("by")), o.optLong("count", 0)); break;
			case "reverse": c = new ReverseCommand(src); break;
			case "dedup":
				c = new DedupCommand(src, fields(o.getJSONArray("fields")), o.optInt("limit", 1), o.optBoolean("consecutive"),
						o.optBoolean("keepempty"), o.optBoolean("keepevents"), orderings(o.optJSONArray("sortby")));
				break;
			case "mvexpand":
				c = new MvexpandCommand(src, new FieldNode(o.getString("field")), o.has("limit") ? new NumberNode(o.getLong("limit")) : null);
				break;
			case "stats":
				c = new StatsCommand(src, aggregates(o.getJSONArray("aggregates")), byFields(o.optJSONArray("by")), o.optInt("partitions", 1),
						o.optBoolean("allnum"), o.optString("delim", " "), o.optBoolean("prestats"), new ArrayList<>(), o.optBoolean("precomputed"));
				break;
			case "tstats":
				c = new TStatsCommand(src, aggregates(o.getJSONArray("aggregates")), byFields(o.optJSONArray("by")),
						o.has("predicate") ? new Predicate(search(o.getJSONObject("predicate"))) : null, o.optString("namespace", null),
						new TStatsCommand.Options(o.optBoolean("local"), o.optBoolean("prestats")), list(o.optJSONArray("datasets"), String::valueOf));
				break;
			case "join": {
				if (sources.size() != 2) throw new IllegalArgumentException("join needs 2 sources (main pipeline, subsearch)");
				List<JoinCondition> conditions = list(o.getJSONArray("conditions"),
						j -> new JoinCondition(new FieldNode(((JSONObject) j).getString("lhs")), new FieldNode(((JSONObject) j).getString("rhs"))));
				c = new JoinCommand(sources.get(0), sources.get(1), JoinType.valueOf(o.optString("type", "inner").toUpperCase()), conditions,
						o.optString("left", ""), o.optString("right", ""), o.optInt("max", 1), o.optBoolean("usetime"),
						o.optBoolean("earlier", true), o.optBoolean("overwrite", true));
				break;
			}
			case "union": c = new UnionCommand(sources); break;
			case "rest": {
				Map<String, String> options = new LinkedHashMap<>();
				JSONObject opts = o.optJSONObject("options");
				if (opts != null) for (String k : opts.keySet()) options.put(k, String.valueOf(opts.get(k)));
				c = new RestCommand(o.getString("endpoint"), options);
				break;
			}
			case "from": c = new FromCommand(src, dataset(o.get("dataset"))); break;
			case "rdin": c = new RdInCommand(o.getString("sid"), o.optBoolean("scaled", true), list(o.optJSONArray("fields"), String::valueOf)); break;
			case "rdout":
				c = new RdOutCommand(src, list(o.optJSONArray("hostports"), h -> hostPort(String.valueOf(h))), byFields(o.optJSONArray("by")),
						RDPartition.valueOf(o.optString("partitioning", "VirtualPartitioning")));
				break;
			case "jobpartition": c = new JobPartitionerCommand(src, o.getString("name"), byFields(o.optJSONArray("by"))); break;
			case "noop": c = new NoOpCommand(src); break;
			case "addinfo": c = new AddInfoCommand(src); break;
			default: c = new UnknownCommand(sources, name, o.optString("arguments", "")); break;
		}
		if (!(c instanceof JoinCommand || c instanceof UnionCommand || c instanceof UnknownCommand) && sources.size() > 1) {
			throw new IllegalArgumentException("Command " + name + " takes one source");
		}
		if (o.has("fieldProperties")) {
			c.setFieldProperties(list(o.getJSONArray("fieldProperties"),
					p -> new FieldProperties(((JSONObject) p).getString("name"), ((JSONObject) p).optBoolean("referenced"))));
		}
		return c;
	}

	// ---- expressions

	private TypeNode expr(JSONObject o) {
		String type = o.getString("type");
		switch (type) {
			case "field": return field(o);
			case "string": return new StringNode(String.valueOf(o.get("value")));
			case "number": return new NumberNode(number(o.getNumber("value")));
			case "bool": return new BooleanNode(o.getBoolean("value"));
			case "null": return new NullNode();
			case "function": return new FunctionNode(o.getString("name"), list(o.optJSONArray("args"), a -> expr((JSONObject) a)));
			case "compare": return new ComparisonNode(expr(o.getJSONObject("lhs")), Operator.fromSpl(o.getString("op")), expr(o.getJSONObject("rhs")));
			case "alias": return new AliasNode(expr(o.getJSONObject("expression")), new FieldNode(o.getString("as")));
			default: throw new IllegalArgumentException("Unknown expression type: " + type);
		}
	}

	private FieldNode field(JSONObject o) {
		return new FieldNode(o.getString("name"), o.has("source") ? new Predicate(expr(o.getJSONObject("source"))) : null);
	}

	private AssignmentNode assignment(JSONObject a) {
		String f = a.getString("field");
		FieldNode field = f.length() > 2 && f.startsWith("{") && f.endsWith("}") ? new FieldTemplateNode(f) : new FieldNode(f);
		return new AssignmentNode(field, expr(a.getJSONObject("expression")));
	}

	/** An aggregate is a function expression, "as" names its output column; perc95 is read as perc(field, 95). */
	private List<ISelection> aggregates(JSONArray a) {
		return list(a, i -> {
			JSONObject o = (JSONObject) i;
			TypeNode e = expr(o);
			if (e instanceof FunctionNode) {
				Matcher m = PERCENTILE.matcher(((FunctionNode) e).getFunctionName());
				if (m.matches()) {
					List<TypeNode> args = new ArrayList<>(((FunctionNode) e).getArguments());
					args.add(new NumberNode(number(Double.valueOf(m.group(2)))));
					e = new FunctionNode(m.group(1), args);
				}
			}
			if (o.has("as") && !(e instanceof AliasNode)) e = new AliasNode(e, new FieldNode(o.getString("as")));
			if (!(e instanceof ISelection)) throw new IllegalArgumentException("Not an aggregate: " + o);
			return (ISelection) e;
		});
	}

	/** By-fields as names, or as field expressions. */
	private List<IGroupBy> byFields(JSONArray a) {
		return list(a, b -> b instanceof JSONObject ? field((JSONObject) b) : new FieldNode(String.valueOf(b)));
	}

	private List<FieldNode> fields(JSONArray a) { return list(a, f -> f instanceof JSONObject ? field((JSONObject) f) : new FieldNode(String.valueOf(f))); }

	private List<IOrdering> orderings(JSONArray a) {
		return list(a, i -> {
			JSONObject o = (JSONObject) i;
			return new SortNode(o.getString("field"), SortOrder.valueOf(o.optString("order", "asc").toUpperCase()),
					FieldType.valueOf(o.optString("type", "auto").toUpperCase()));
		});
	}

	// ---- search predicates

	private SearchNode search(JSONObject o) {
		String type = o.getString("type");
		switch (type) {
			case "and": return new SearchAndNode(list(o.getJSONArray("args"), a -> search((JSONObject) a)));
			case "or": return new SearchOrNode(list(o.getJSONArray("args"), a -> search((JSONObject) a)));
			case "not": return new SearchFunctionNode("NOT", List.of(search(o.getJSONObject("arg"))));
			case "term": return new SearchQuotableNode(o.getString("value"), o.optBoolean("quoted", o.getString("value").matches(".*[\\s\"|=()\\[\\]].*")));
			case "compare": {
				String field = o.getString("field");
				String value = String.valueOf(o.get("value"));
				return new SearchComparisonNode(new FieldNode(field), Operator.fromSpl(o.optString("op", "=")), new StringNode(value),
						SearchModifier.valueOf(o.optString("modifier", "none").toUpperCase()), o.optBoolean("indexed", INDEXED.contains(field)),
						o.optBoolean("quoteField"), o.optBoolean("quoteValue", value.isEmpty() || value.matches(".*[\\s\"|=()\\[\\]<>!,].*")),
						o.optBoolean("negated"));
			}
			default: throw new IllegalArgumentException("Unknown search predicate type: " + type);
		}
	}

	// ---- small values

	private static DatasetReference dataset(Object d) {
		if (d instanceof JSONObject) return new DatasetReference(((JSONObject) d).optString("kind", null), ((JSONObject) d).getString("name"));
		String s = String.valueOf(d);
		int colon = s.indexOf(':');
		return colon < 0 ? new DatasetReference(null, s) : new DatasetReference(s.substring(0, colon), s.substring(colon + 1));
	}

	private static HostPort hostPort(String s) {
		int colon = s.lastIndexOf(':');
		return new HostPort(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
	}

	/** Integral JSON numbers become Long, others Double. */
	private static Number number(Number n) {
		if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof BigInteger) return n.longValue();
		return n.doubleValue();
	}

	private static <T> List<T> list(JSONArray a, Function<Object, T> f) {
		List<T> l = new ArrayList<>();
		if (a != null) for (int i = 0; i < a.length(); i++) l.add(f.apply(a.get(i)));
		return l;
	}
}
