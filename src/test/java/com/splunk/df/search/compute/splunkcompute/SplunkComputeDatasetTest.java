/*
 * Each run builds an engine of type SPLUNK from a small context, fills a base dataset with both
 * peers' rows as rdin would parse them, and registers it as baseInputDD. It then gives the command
 * JSON a single rdin source and runs it as a batch search, retrieving at most 100 rows. The tests
 * check merged stats, sort order in one or two partitions, that a failing partition is reported
 * instead of hanging or losing rows, and the row count of a union over a cached dataset. The
 * scratch directory property is set once for the class before any engine is built.
 */
package com.splunk.df.search.compute.splunkcompute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.SplunkSearchResultsIterator;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The low latency engine's stats and sort over the prestats rows of stubs/examples/stats (two peers),
 * handed over as rdin parses the peers' chunks, in two partitions (and in one, for sort).
 */
public class SplunkComputeDatasetTest {
	@ClassRule
	public static TemporaryFolder scratch = new TemporaryFolder();

	@BeforeClass
	public static void scratchDir() {
		// Set in @BeforeClass, before any engine is created, so scratch files go to the class
		// rule's temporary folder.
		System.setProperty("low.latency.computation.scratch.directory", scratch.getRoot().getPath());
	}

	private static List<SearchResult> peerRows() throws Exception {
		List<SearchResult> rows = new ArrayList<>();
		for (String peer : new String[] { "peer1.csv", "peer2.csv" }) {
			String csv = new String(Files.readAllBytes(Paths.get("stubs/examples/stats", peer)));
			// The last header field is the row count: the CSV's line count minus its header line,
			// so a header plus three rows gives 3.
			String chunk = String.format("splunk 345622,remote_sh1_prd.ph1_s,1,%d\n%s", csv.split("\n").length - 1, csv);
			// The second member of the returned pair is the row iterator; its rows are collected
			// from both peers into one list.
			for (Iterator<SearchResult> it = SplunkSearchResultsIterator.iterator(new BufferedReader(new StringReader(chunk))).second(); it.hasNext();) {
				rows.add(it.next());
			}
		}
		return rows;
	}

	private static List<SearchResult> run(String commandJson) throws Exception {
		return run(commandJson, 2);
	}

	/** The rows of "| rdin | <command>" on the low latency engine, rdin's rows in the given number of partitions. */
	private static List<SearchResult> run(String commandJson, int partitions) throws Exception {
		return run(commandJson, partitions, null);
	}

	/** As above, with rdin's rows first passed through the given mapper, when there is one. */
	private static List<SearchResult> run(String commandJson, int partitions, Mapper mapper) throws Exception {
		ComputeEngineContext ctx = new ComputeEngineContext();
		ctx.addContext("numCores", 2);
		ctx.addContext("driver.cores", 2);
		ctx.addContext("driver.memory.mbs", 512);
		ctx.addContext("externalSource", "RdinTransformer");
		ComputeEngine engine = ComputeEngineFactory.getInstance().newInstance(ComputeEngineConstants.EngineType.SPLUNK, ctx);
		// The peer rows are spread over the requested number of partitions before any mapper is
		// applied.
		DistributedDataset base = engine.emptyDataset().resetSearchResults(peerRows(), partitions);
		if (mapper != null) {
			base = base.transform(mapper);
		}
		ctx.addContext("baseInputDD", new Pair<DistributedDataset, Long>(base, Long.MAX_VALUE));
		ctx.addContext("numRemoteSearches", 1);
		// Replacing sources with a single rdin of sid s1 makes the parsed command read from
		// baseInputDD.
		JSONObject cmd = new JSONObject(commandJson).put("sources", new JSONArray("[{\"command\":\"rdin\",\"sid\":\"s1\"}]"));
		return engine.executeBatchSearch((CommandNode) new DfsJsonParser(false, false).parse(cmd)).retrieve(100);
	}

	private static String get(SearchResult sr, String field) {
		Object v = sr.getFieldValue(FieldMeta.newFieldMeta(field));
		// Multivalue fields come back as arrays and are joined with spaces, so values(u) for host
		// a reads "x y z".
		return v instanceof Object[] ? Arrays.stream((Object[]) v).map(String::valueOf).collect(Collectors.joining(" ")) : String.valueOf(v);
	}

	@Test
	public void statsByHostMergesThePeersPrestats() throws Exception {
		String stats = "{\"command\": \"stats\", \"by\": [\"host\"], \"aggregates\": [{\"type\": \"function\", \"name\": \"count\"},"
				+ "{\"type\": \"function\", \"name\": \"sum\", \"args\": [{\"type\": \"field\", \"name\": \"v\"}], \"as\": \"sum\"},"
				+ "{\"type\": \"function\", \"name\": \"avg\", \"args\": [{\"type\": \"field\", \"name\": \"v\"}], \"as\": \"avg\"},"
				+ "{\"type\": \"function\", \"name\": \"min\", \"args\": [{\"type\": \"field\", \"name\": \"v\"}], \"as\": \"min\"},"
				+ "{\"type\": \"function\", \"name\": \"max\", \"args\": [{\"type\": \"field\", \"name\": \"v\"}], \"as\": \"max\"},"
				+ "{\"type\": \"function\", \"name\": \"dc\", \"args\": [{\"type\": \"field\", \"name\": \"u\"}], \"as\": \"dc\"},"
				+ "{\"type\": \"function\", \"name\": \"values\", \"args\": [{\"type\": \"field\", \"name\": \"u\"}], \"as\": \"vals\"},"
				+ "{\"type\": \"function\", \"name\": \"perc95\", \"args\": [{\"type\": \"field\", \"name\": \"v\"}], \"as\": \"p95\"}]}";
		Map<String, String> byHost = new HashMap<>();
		for (SearchResult sr : run(stats)) {
			byHost.put(get(sr, "host"), String.join(",", get(sr, "count"), get(sr, "sum"), get(sr, "avg"), get(sr, "min"), get(sr, "max"),
					get(sr, "dc"), get(sr, "vals"), get(sr, "p95")));
		}
		Map<String, String> expected = new HashMap<>();
		// Each average is the merged sum over the merged count: 10/4 = 2.5 for host a, 100/4 = 25
		// for b and 21/3 = 7 for d.
		expected.put("a", "4,10.0,2.5,1,4,3,x y z,4.0");
		expected.put("b", "4,100.0,25.0,10,40,1,x,40.0");
		expected.put("c", "1,5.0,5.0,5,5,1,q,5.0");
		expected.put("d", "3,21.0,7.0,7,7,2,r s,7.0");
		assertEquals(expected, byHost);
	}

	@Test
	public void sortOrdersNumbersByValueInOneOrMorePartitions() throws Exception {
		String sort = "{\"command\": \"sort\", \"by\": [{\"field\": \"host\", \"order\": \"asc\", \"type\": \"str\"},"
				+ "{\"field\": \"psrsvd_sm_v\", \"order\": \"desc\", \"type\": \"num\"}]}";
		List<String> order = new ArrayList<>();
		for (SearchResult sr : run(sort)) {
			order.add(get(sr, "host") + get(sr, "psrsvd_sm_v"));
		}
		// Host rises first, then the value falls within each host, so a6 comes before a4 and b70
		// before b30.
		assertArrayEquals(new String[] { "a6", "a4", "b70", "b30", "c5", "d21" }, order.toArray());

		// The order must not depend on the partition count, and a numeric sort puts 21 after 6,
		// where a string sort would put it before 4.
		for (int partitions : new int[] { 2, 1 }) {
			order.clear();
			for (SearchResult sr : run("{\"command\": \"sort\", \"by\": [{\"field\": \"psrsvd_sm_v\", \"type\": \"num\"}]}", partitions)) {
				order.add(get(sr, "psrsvd_sm_v"));
			}
			assertArrayEquals(new String[] { "4", "5", "6", "21", "30", "70" }, order.toArray());
		}
	}

	/** Fails on host d's row, a moment after it is reached. */
	private static final Mapper FAILS_ON_D = new Mapper() {
		private static final long serialVersionUID = 1L;

		@Override
		public SearchResult map(SearchResult sr) {
			if ("d".equals(get(sr, "host"))) {
				try {
					// The throw is delayed so the other partition gets time to run first.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				throw new IllegalStateException("cannot map host d");
			}
			return sr;
		}

		@Override
		public boolean repartition() {
			return false;
		}

		@Override
		public ExtractionHint fieldExtractionHint() {
			return ExtractionHint.UNKNOWN;
		}

		@Override
		public String desc() {
			return "fails on host d";
		}
	};

	@Test(timeout = 30000)
	public void aFailingPartitionFailsTheSearchInsteadOfHanging() throws Exception {
		try {
			run("{\"command\": \"fields\", \"fields\": [\"host\"]}", 2, FAILS_ON_D);
			fail("the failure of host d's partition is not reported");
		} catch (RuntimeException e) {
			// The failure may arrive wrapped in other exceptions, so only the innermost message is
			// compared.
			assertEquals("cannot map host d", rootCause(e).getMessage());
		}
	}

	@Test(timeout = 30000)
	public void aFailingPartitionFailsStatsInsteadOfLosingItsRows() throws Exception {
		String stats = "{\"command\": \"stats\", \"by\": [\"host\"], \"aggregates\": [{\"type\": \"function\", \"name\": \"count\"}]}";
		try {
			run(stats, 2, FAILS_ON_D);
			fail("the failure of host d's partition is not reported");
		} catch (RuntimeException e) {
			assertEquals("cannot map host d", rootCause(e).getMessage());
		}
	}

	/** A union of a cached dataset reads the rows that the cache's pending write stage stores. */
	@Test
	public void aUnionRunsThePendingStagesOfItsDatasets() throws Exception {
		List<SearchResult> rows = peerRows();
		PartitionedDataset cached = PartitionedDatasetFactory.getInstance().getNewPartitionedDataset(scratch.getRoot().getPath(), 2, "u")
				.repartition(2).mapPartitions(new MapPartitionFunction() {
					@Override
					public Iterator<SplunkRecord> call(int partitionIndex, Iterator<SplunkRecord> records) {
						// Partition i skips its first i rows: with the six peer rows, partition 0
						// yields 6 and partition 1 yields 5, for 11 rows in the cached dataset.
						return rows.stream().skip(partitionIndex).map(SplunkRecord::new).iterator();
					}

					@Override
					public String desc() {
						return "peer rows";
					}
				}, "rows").cache();
		// 2 * 6 - 1 = 11, the row count of the cached dataset itself.
		assertEquals(2 * rows.size() - 1, cached.union(Arrays.asList(cached)).retrieve(-1).size());
	}

	private static Throwable rootCause(Throwable t) {
		// Follows getCause until a throwable has no cause and returns that one.
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
