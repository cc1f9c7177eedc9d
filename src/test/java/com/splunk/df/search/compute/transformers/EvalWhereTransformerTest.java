/*
 * Runs a single eval or where command on the SPLUNK engine type over in-memory rows and checks
 * which rows and fields come out. The scratch directory property is set once for the class, so the
 * engine works in the class temporary folder. Each run builds a fresh engine context whose base
 * input holds the given rows in one partition. The command JSON is wrapped with an rdin source for
 * sid s1 before parsing.
 */
package com.splunk.df.search.compute.transformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs "| rdin | eval ..." and "| rdin | where ..." on the low latency engine over rows that
 * come in as the rdin receivers hand them over (multivalues as text plus a hidden __mv_ field).
 */
public class EvalWhereTransformerTest {
	/**
	 * A class rule, so the folder exists before the BeforeClass method reads its root.
	 */
	@ClassRule
	public static TemporaryFolder scratch = new TemporaryFolder();

	@BeforeClass
	public static void scratchDir() {
		System.setProperty("low.latency.computation.scratch.directory", scratch.getRoot().getPath());
	}

	/**
	 * Builds a row from alternating names and values. Values are given as plain strings, as CSV
	 * input carries them.
	 */
	private static SearchResult row(Object... namesAndValues) {
		List<Pair<FieldMeta, Object>> fields = new ArrayList<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.add(new Pair<>(FieldMeta.newFieldMeta((String) namesAndValues[i]), namesAndValues[i + 1]));
		}
		return SearchResultFactory.getInstance().createSearchResult(fields);
	}

	/** The rows that a one-command DFS phase on top of rdin gives for the input rows. */
	private static List<SearchResult> run(String commandJson, SearchResult... input) {
		ComputeEngineContext ctx = new ComputeEngineContext();
		ctx.addContext("numCores", 1);
		ctx.addContext("driver.cores", 1);
		ctx.addContext("driver.memory.mbs", 512);
		ctx.addContext("externalSource", "RdinTransformer");
		// The same engine makes the base input and, once baseInputDD and numRemoteSearches are in
		// its context, runs the query.
		ComputeEngine engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPLUNK, ctx);
		DistributedDataset base = engine.emptyDataset().resetSearchResults(Arrays.asList(input), 1);
		ctx.addContext("baseInputDD", new Pair<DistributedDataset, Long>(base, Long.MAX_VALUE));
		ctx.addContext("numRemoteSearches", 1);
		// put replaces any sources already in the command JSON, so callers pass only the command
		// itself.
		JSONObject cmd = new JSONObject(commandJson).put("sources", new JSONArray("[{\"command\":\"rdin\",\"sid\":\"s1\"}]"));
		return engine.executeBatchSearch((CommandNode) new DfsJsonParser(false, false).parse(cmd)).retrieve(100);
	}

	@Test
	public void evalOfMissingFieldLeavesResultFieldOut() {
		String eval = "{\"command\":\"eval\",\"assignments\":[{\"field\":\"y\",\"expression\":{\"type\":\"function\",\"name\":\"*\","
				+ "\"args\":[{\"type\":\"field\",\"name\":\"x\"},{\"type\":\"number\",\"value\":2}]}}]}";
		List<SearchResult> out = run(eval, row("x", "3", "host", "a"), row("host", "b"));
		assertEquals(2, out.size());
		// x arrives as the string "3", yet x*2 yields the number 6.0, so eval converts text to a
		// number first.
		assertEquals(6.0, ((Number) out.get(0).getFieldValue(FieldMeta.newFieldMeta("y"))).doubleValue(), 0);
		// The second row has no x, so y is absent from it rather than present with a null value,
		// while its other fields pass through.
		assertFalse(out.get(1).containsField(FieldMeta.newFieldMeta("y")));
		assertNull(out.get(1).getFieldValue(FieldMeta.newFieldMeta("y")));
		assertEquals("b", out.get(1).getFieldValue(FieldMeta.newFieldMeta("host")));
	}

	@Test
	public void whereMatchesAnyValueOfMultivalueAndDropsMissingField() {
		String where = "{\"command\":\"where\",\"predicate\":{\"type\":\"compare\",\"op\":\"=\","
				+ "\"lhs\":{\"type\":\"field\",\"name\":\"m\"},\"rhs\":{\"type\":\"string\",\"value\":\"b\"}}}";
		// Row 1's m is the multivalue a and b, as newline text with its __mv_m form, and matches
		// through b. Row 2 holds only c. Row 3 has no m and is dropped without an error.
		List<SearchResult> out = run(where, row("id", "1", "m", "a\nb", "__mv_m", "$a$;$b$"), row("id", "2", "m", "c"), row("id", "3"));
		assertEquals(1, out.size());
		assertEquals("1", out.get(0).getFieldValue(FieldMeta.newFieldMeta("id")));
	}
}
