/*
 * Builds one local Spark context per class and runs DFS phases on it through the Spark compute
 * engine. Each test turns CSV text into SearchResults stamped with a sid and places them in the
 * engine context as the base input dataset. It then parses a JSON command tree into a CommandNode,
 * executes it, and renders the chosen columns of each output row as a comma-joined string. Tests
 * cover stats over prestats rows, eval, where, rename, fields, sort, head, tail, reverse, dedup,
 * mvexpand, union, and join over one or two remote searches.
 */
package com.splunk.df.search.compute.spark;

import static org.junit.Assert.assertEquals;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.SearchResultsReader;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants.EngineType;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DFS phase of a search ("| rdin ... | <commands>") run on SparkComputeEngine over a local Spark
 * context, with the engine context DFSSearchExecutor sets up and rows as the rdin receivers hand
 * them over: parsed from a peer's CSV chunk and tagged with the remote sid.
 */
public class SparkComputeEngineTest {
	/**
	 * Shared by every test and by each engine built in run; created before the first test and
	 * stopped after the last.
	 */
	private static JavaSparkContext jsc;

	/**
	 * local[2] runs two worker threads, matching the two partitions the base input is split into.
	 * With registrationRequired set, Kryo rejects any class missing from
	 * KryoRegisteredClassHolder, so an unregistered row value type fails these tests at
	 * serialization.
	 */
	@BeforeClass
	public static void startSpark() {
		// the serializer settings SparkUtils.createJavaSparkContext makes by default
		jsc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("SparkComputeEngineTest")
				.set("spark.ui.enabled", "false").set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
				.set("spark.kryo.referenceTracking", "false").set("spark.kryo.unsafe", "true")
				.set("spark.kryo.registrationRequired", "true").registerKryoClasses(KryoRegisteredClassHolder.getClasses(null)));
	}

	@AfterClass
	public static void stopSpark() {
		jsc.stop();
	}

	/**
	 * Reads CSV text with a header row into SearchResults and stamps each with the given sid. The
	 * join and union tests use the sid to feed two remote searches from one list.
	 */
	private static List<SearchResult> rows(String sid, String csv) {
		List<SearchResult> rows = new ArrayList<>();
		for (SearchResultsReader r = new SearchResultsReader(new StringReader(csv)); r.hasNext();) {
			SearchResult sr = r.next();
			sr.setSid(sid);
			rows.add(sr);
		}
		return rows;
	}

	/** Runs the DFS phase (JSON AST) over the rows of numRemoteSearches remote searches and renders the given columns. */
	private static List<String> run(String phase, int numRemoteSearches, List<SearchResult> input, String... columns) {
		// The engine reads its sizing and source from these keys. The existing Spark context is
		// passed in under java.spark.context, so all engines share the class context.
		ComputeEngineContext ctx = new ComputeEngineContext();
		ctx.addContext("java.spark.context", jsc);
		ctx.addContext("numCores", 2);
		ctx.addContext("driver.cores", 1);
		ctx.addContext("sid", "sid1");
		ctx.addContext("executor.memory.mbs", 512);
		ctx.addContext("driver.memory.mbs", 512);
		ctx.addContext("cores.per.executor", 1);
		ctx.addContext("externalSource", "RdinTransformer");
		// This first engine is only used to make the empty datasets that build the base input. The
		// engine that runs the query is built again below, once baseInputDD and numRemoteSearches
		// are in the context.
		ComputeEngine engine = ComputeEngineFactory.getInstance().newInstance(EngineType.SPARK, ctx);
		// as BaseInputDDFactory leaves it: the status rows (none here) attached, the extraction hint open (stats then reads prestats rows)
		DistributedDataset base = engine.emptyDataset().resetSearchResults(input, 2)
				.setSriDD(engine.emptyDataset().resetSearchResults(new ArrayList<>(), 1)).setExtractionHint(ExtractionHint.UNKNOWN);
		// The base input can only be stored after it is built, because building it needs an engine
		// from the same context.
		ctx.addContext("baseInputDD", new Pair<DistributedDataset, Long>(base, Long.MAX_VALUE));
		ctx.addContext("numRemoteSearches", numRemoteSearches);
		engine = ComputeEngineFactory.getInstance().newInstance(EngineType.SPARK, ctx);
		// Both parser flags are off. The cast holds because each phase's outermost JSON object is
		// a command.
		CommandNode query = (CommandNode) new DfsJsonParser(false, false).parse(new JSONObject(phase));
		List<String> out = new ArrayList<>();
		// At most 100 rows are retrieved, well above any test's input size, so none is cut off.
		for (SearchResult sr : engine.executeBatchSearch(query).retrieve(100)) {
			List<String> vals = new ArrayList<>();
			for (String c : columns) {
				Object v = sr.getFieldValue(FieldMeta.newFieldMeta(c));
				// A missing field renders as an empty string and a multivalue array as its
				// bracketed list. An empty slot between commas therefore means the field has no
				// value in that row.
				vals.add(v == null ? "" : v instanceof Object[] ? Arrays.toString((Object[]) v) : v.toString());
			}
			out.add(String.join(",", vals));
		}
		return out;
	}

	private static String rdin(String sid) {
		return "{\"command\":\"rdin\",\"sid\":\"" + sid + "\"}";
	}

	/**
	 * Sorts in place and returns the list text. It is used where row order depends on
	 * partitioning, as with stats or dedup without a sort.
	 */
	private static String sorted(List<String> rows) {
		Collections.sort(rows);
		return rows.toString();
	}

	@Test
	public void statsMergesPrestatsRowsByField() {
		String stats = "{\"command\":\"stats\",\"by\":[\"host\"],\"aggregates\":[{\"type\":\"function\",\"name\":\"count\"}"
				+ ",{\"type\":\"function\",\"name\":\"sum\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"avg\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"min\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"max\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"dc\",\"args\":[{\"type\":\"field\",\"name\":\"u\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"values\",\"args\":[{\"type\":\"field\",\"name\":\"u\"}]}"
				+ ",{\"type\":\"function\",\"name\":\"perc95\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}],\"sources\":[" + rdin("s1") + "]}";
		String prestats = "host,psrsvd_gc,psrsvd_nc_v,psrsvd_sm_v,psrsvd_nn_v,psrsvd_nx_v,psrsvd_rd_v,psrsvd_vm_u\n"
				+ "a,2,2,6,1,5,1:1;5:1,x;1;y;1;\nb,1,1,10,10,10,10:1,x;1;\na,1,1,6,6,6,6:1,y;1;\n";
		List<String> out = run(stats, 1, rows("s1", prestats), "host", "count", "sum(v)", "avg(v)", "min(v)", "max(v)", "dc(u)", "values(u)", "perc95(v)");
		// Host a merges two rows: count 2+1=3, sum 6+6=12, avg 12 over 2+1=3 values = 4.0, min of
		// 1 and 6 is 1, max of 5 and 6 is 6. Its u values x and y give dc 2, and perc95 over 1, 5
		// and 6 is 6.0. Host b has one row and passes its own numbers through.
		assertEquals("[a,3,12.0,4.0,1,6,2,[x, y],6.0, b,1,10.0,10.0,10,10,1,[x],10.0]", sorted(out));
	}

	@Test
	public void statsWithoutByLeavesOutAggregateWithNoValue() {
		// stats count avg(v) | eval twice=count*2, where no row carries v
		String phase = "{\"command\":\"eval\",\"assignments\":[{\"field\":\"twice\",\"expression\":{\"type\":\"function\",\"name\":\"*\",\"args\":["
				+ "{\"type\":\"field\",\"name\":\"count\"},{\"type\":\"number\",\"value\":2}]}}],\"sources\":["
				+ "{\"command\":\"stats\",\"aggregates\":[{\"type\":\"function\",\"name\":\"count\"}"
				+ ",{\"type\":\"function\",\"name\":\"avg\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}],\"sources\":[" + rdin("s1") + "]}]}";
		// Counts 2 and 1 give count 3 and twice 6. No row has v, so avg(v) renders empty instead
		// of 0.
		assertEquals(Arrays.asList("3,6,"), run(phase, 1, rows("s1", "host,psrsvd_gc\na,2\nb,1\n"), "count", "twice", "avg(v)"));
	}

	@Test
	public void statsRangeOverRowsWithoutTheFieldAndNegativeMultivalues() {
		// rename x AS y | stats range(v) by host, the first row of each partition without v
		String phase = "{\"command\":\"stats\",\"by\":[\"host\"],\"aggregates\":[{\"type\":\"function\",\"name\":\"range\",\"args\":[{\"type\":\"field\",\"name\":\"v\"}]}]"
				+ ",\"sources\":[{\"command\":\"rename\",\"renames\":[{\"from\":\"x\",\"to\":\"y\"}],\"sources\":[" + rdin("s1") + "]}]}";
		// Host a has v empty, then the multivalue -5 and -2, so range is -2-(-5)=3.0. Host b has v
		// empty, then a single -7, so range is 0.0. The rows carry no x, so the rename changes
		// nothing.
		List<SearchResult> in = rows("s1", "host,v,__mv_v\na,,\na,\"-5\n-2\",$-5$;$-2$\nb,,\nb,-7,\n");
		assertEquals("[a,3.0, b,0.0]", sorted(run(phase, 1, in, "host", "range(v)")));
	}

	@Test
	public void unionOfOneStreamedSource() {
		String phase = "{\"command\":\"sort\",\"by\":[{\"field\":\"host\"}],\"sources\":[{\"command\":\"union\",\"sources\":["
				+ "{\"command\":\"eval\",\"assignments\":[{\"field\":\"one\",\"expression\":{\"type\":\"number\",\"value\":1}}],\"sources\":[" + rdin("s1") + "]}]}]}";
		// A union of one source must pass rows through unchanged. eval adds a field that is not
		// rendered, and the sort makes the order fixed.
		assertEquals(Arrays.asList("a,1", "b,2"), run(phase, 1, rows("s1", "host,n\nb,2\na,1\n"), "host", "n"));
	}

	@Test
	public void sortEvalWhereRenameFieldsHead() {
		// sort -num(count) | eval ratio=sum_v/count | where ratio>3 | rename *_v AS v_* | fields host, count, v_*, ratio | head 2
		String phase = "{\"command\":\"head\",\"limit\":2,\"sources\":[{\"command\":\"fields\",\"fields\":[\"host\",\"count\",\"v_*\",\"ratio\"],\"sources\":["
				+ "{\"command\":\"rename\",\"renames\":[{\"from\":\"*_v\",\"to\":\"v_*\"}],\"sources\":["
				+ "{\"command\":\"where\",\"predicate\":{\"type\":\"compare\",\"op\":\">\",\"lhs\":{\"type\":\"field\",\"name\":\"ratio\"},\"rhs\":{\"type\":\"number\",\"value\":3}},\"sources\":["
				+ "{\"command\":\"eval\",\"assignments\":[{\"field\":\"ratio\",\"expression\":{\"type\":\"function\",\"name\":\"/\",\"args\":["
				+ "{\"type\":\"field\",\"name\":\"sum_v\"},{\"type\":\"field\",\"name\":\"count\"}]}}],\"sources\":["
				+ "{\"command\":\"sort\",\"by\":[{\"field\":\"count\",\"order\":\"desc\",\"type\":\"num\"}],\"sources\":[" + rdin("s1") + "]}]}]}]}]}]}";
		// ratio=sum_v/count gives a 2, b 10, c 9, d 7. Sorting by count descending gives b, d, a,
		// c. where drops a, head keeps b and d, and the rename turns sum_v and max_v into v_sum
		// and v_max. fields drops x, so the last three columns render empty.
		List<SearchResult> in = rows("s1", "host,count,sum_v,max_v,x\na,2,4,3,1\nb,10,100,40,1\nc,1,9,9,1\nd,3,21,7,1\n");
		assertEquals(Arrays.asList("b,10,100,40,10,,,", "d,3,21,7,7,,,"),
				run(phase, 1, in, "host", "count", "v_sum", "v_max", "ratio", "sum_v", "max_v", "x"));
	}

	@Test
	public void tailThenReverse() {
		String phase = "{\"command\":\"reverse\",\"sources\":[{\"command\":\"tail\",\"limit\":3,\"sources\":["
				+ "{\"command\":\"sort\",\"by\":[{\"field\":\"n\",\"type\":\"num\"}],\"sources\":[" + rdin("s1") + "]}]}]}";
		// A numeric sort gives 1, 2, 3, 9, 10; a lexical one would put 10 before 2. tail 3 keeps
		// 3, 9 and 10, and the ascending result after reverse shows tail emits them last-first.
		assertEquals(Arrays.asList("c,3", "d,9", "e,10"), run(phase, 1, rows("s1", "host,n\ne,10\nb,2\nd,9\na,1\nc,3\n"), "host", "n"));
	}

	@Test
	public void dedupKeepsOneRowPerValue() {
		String phase = "{\"command\":\"dedup\",\"fields\":[\"host\"],\"sources\":[" + rdin("s1") + "]}";
		// Only the set of surviving hosts is checked, not which duplicate row is kept for a or b.
		assertEquals("[a, b, c]", sorted(run(phase, 1, rows("s1", "host,n\na,1\nb,2\na,3\nc,4\nb,5\n"), "host")));
	}

	@Test
	public void mvexpandMakesOneRowPerValue() {
		String phase = "{\"command\":\"sort\",\"by\":[{\"field\":\"m\"},{\"field\":\"n\",\"type\":\"num\"}],\"sources\":["
				+ "{\"command\":\"mvexpand\",\"field\":\"m\",\"sources\":[" + rdin("s1") + "]}]}";
		// Row b's m holds x and y as newline-joined text with its __mv_m form. mvexpand splits it
		// into two b rows. Sorting by m then n gives x for a(1) and b(5), then y, then z.
		List<SearchResult> in = rows("s1", "host,n,m,__mv_m\na,1,x,\nb,5,\"x\ny\",$x$;$y$\nc,2,z,\n");
		assertEquals(Arrays.asList("a,1,x", "b,5,x", "b,5,y", "c,2,z"), run(phase, 1, in, "host", "n", "m"));
	}

	@Test
	public void joinMatchesRowsOfTwoRemoteSearches() {
		String phase = "{\"command\":\"sort\",\"by\":[{\"field\":\"host\"}],\"sources\":[{\"command\":\"join\",\"conditions\":[{\"lhs\":\"host\",\"rhs\":\"host\"}],"
				+ "\"sources\":[" + rdin("s1") + "," + rdin("s2") + "]}]}";
		List<SearchResult> in = rows("s1", "host,n\na,1\nb,2\nc,3\n");
		in.addAll(rows("s2", "host,owner\na,ann\nc,cid\ne,eve\n"));
		// An inner match on host: a and c appear in both searches, while b (only s1) and e (only
		// s2) are dropped.
		assertEquals(Arrays.asList("a,1,ann", "c,3,cid"), run(phase, 2, in, "host", "n", "owner"));
	}

	@Test
	public void rightJoinKeepsRowsWithoutLeftMatch() {
		// join type=right left=l right=r host | fields r.host, l.n, r.owner | sort r.host
		String phase = "{\"command\":\"sort\",\"by\":[{\"field\":\"r.host\"}],\"sources\":[{\"command\":\"fields\",\"fields\":[\"r.host\",\"l.n\",\"r.owner\"],\"sources\":["
				+ "{\"command\":\"join\",\"type\":\"right\",\"left\":\"l\",\"right\":\"r\",\"conditions\":[{\"lhs\":\"host\",\"rhs\":\"host\"}],"
				+ "\"sources\":[{\"command\":\"rdin\",\"sid\":\"s1\",\"fieldProperties\":[{\"name\":\"host\"},{\"name\":\"n\"}]},"
				+ "{\"command\":\"rdin\",\"sid\":\"s2\",\"fieldProperties\":[{\"name\":\"host\"},{\"name\":\"owner\"}]}]}]}]}";
		List<SearchResult> in = rows("s1", "host,n\na,1\nb,2\nc,3\n");
		in.addAll(rows("s2", "host,owner\na,ann\nc,cid\ne,eve\n"));
		// The right join keeps e from s2 with no left match, so l.n renders empty. b, found only
		// on the left, is dropped.
		assertEquals(Arrays.asList("a,1,ann", "c,3,cid", "e,,eve"), run(phase, 2, in, "r.host", "l.n", "r.owner"));
	}

	@Test
	public void unionOfTwoRemoteSearches() {
		String phase = "{\"command\":\"sort\",\"by\":[{\"field\":\"host\"}],\"sources\":[{\"command\":\"union\",\"sources\":[" + rdin("s1") + "," + rdin("s2") + "]}]}";
		List<SearchResult> in = rows("s1", "host,n\na,1\nc,3\n");
		in.addAll(rows("s2", "host,owner\nb,bob\n"));
		// Rows from the two searches keep their own fields. A field one search lacks renders
		// empty, as n for b and owner for a and c.
		assertEquals(Arrays.asList("a,1,", "b,,bob", "c,3,"), run(phase, 2, in, "host", "n", "owner"));
	}
}
