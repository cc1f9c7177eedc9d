package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.search.HostPort;
import com.splunk.df.util.SidMetaInfoUtil;
import com.splunk.df.visitors.DfsSplFormatter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Splits the example query into its remote and DFS phases, as DFSSearchExecutor.runInternal does. */
public class DFSPhaseFacilitatorTest {

	@Test
	public void splitsExampleQueryIntoRemoteAndDfsPhases() throws Exception {
		JSONObject ast = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/examples/ast-example.json")), "UTF-8"));
		SidMetaInfoUtil.getInstance().init("sid1", "sh1");
		DFSPhaseFacilitator facilitator = new DFSPhaseFacilitator(ast, null);
		facilitator.generatePhases(new FSHJobsMapInfo());
		assertEquals(DFSExecutionState.LOCAL_ONLY, facilitator.getCurrentDFSExecutionState());
		facilitator.updateRDoutWithListeners(Arrays.asList(new HostPort("127.0.0.1", 19000), new HostPort("127.0.0.1", 19001)));

		String[] remote = facilitator.getRemoteSearchJobs();
		assertEquals(1, remote.length);
		String r = remote[0];
		assertTrue(r, r.startsWith("search index=main"));
		assertTrue(r, r.contains("| eval y="));
		assertTrue(r, r.contains("| stats prestats=t"));
		assertTrue(r, r.matches(".*\\| rdout [^|]*hostports=\"127\\.0\\.0\\.1:19000,127\\.0\\.0\\.1:19001\"$"));

		String dfs = (String) facilitator.getDFSPhase().accept(new DfsSplFormatter());
		assertTrue(dfs, dfs.startsWith("| rdin"));
		assertTrue(dfs, dfs.matches(".*\\| stats [^|]*by host.*"));
		assertTrue(dfs, dfs.contains("| sort -count"));
		assertTrue(dfs, dfs.endsWith("| head 3"));
	}

	private static final String SEARCH_MAIN = "{\"command\":\"search\",\"predicate\":{\"type\":\"compare\",\"field\":\"index\",\"op\":\"=\",\"value\":\"main\"}}";

	private static DFSPhaseFacilitator phases(String ast) {
		SidMetaInfoUtil.getInstance().init("sid1", "sh1");
		DFSPhaseFacilitator facilitator = new DFSPhaseFacilitator(new JSONObject(ast), null);
		facilitator.generatePhases(new FSHJobsMapInfo());
		facilitator.updateRDoutWithListeners(Arrays.asList(new HostPort("127.0.0.1", 19000)));
		return facilitator;
	}

	/** search index=main | sort x | rename a as b | stats dc(b): the remote search must send a, the name b has upstream. */
	@Test
	public void remoteSearchSendsTheFieldUnderItsNameBeforeTheRename() {
		DFSPhaseFacilitator facilitator = phases("{\"command\":\"stats\",\"aggregates\":[{\"type\":\"function\",\"name\":\"dc\",\"args\":[{\"type\":\"field\",\"name\":\"b\"}]}],\"sources\":["
				+ "{\"command\":\"rename\",\"renames\":[{\"from\":\"a\",\"to\":\"b\"}],\"sources\":["
				+ "{\"command\":\"sort\",\"by\":[{\"field\":\"x\"}],\"sources\":[" + SEARCH_MAIN + "]}]}]}");
		String r = facilitator.getRemoteSearchJobs()[0];
		assertTrue(r, r.matches("search index=main \\| fields a \\| rdout .*"));
	}

	/** search index=main | join host [search index=main] | stats count by host: the stats gets raw joined rows, not prestats rows. */
	@Test
	public void statsOverJoinIsNotMarkedPrecomputed() {
		DFSPhaseFacilitator facilitator = phases("{\"command\":\"stats\",\"by\":[\"host\"],\"aggregates\":[{\"type\":\"function\",\"name\":\"count\"}],\"sources\":["
				+ "{\"command\":\"join\",\"conditions\":[{\"lhs\":\"host\",\"rhs\":\"host\"}],\"sources\":[" + SEARCH_MAIN + "," + SEARCH_MAIN + "]}]}");
		StatsCommand stats = (StatsCommand) facilitator.getDFSPhase();
		assertFalse(facilitator.getDFSPhase().accept(new DfsSplFormatter()).toString(), stats.isPreComputed());
	}

	/** stats estdc(a) estdc(b) dc(c) by host: the remote prestats carries a distinct count for a, b and c. */
	@Test
	public void remotePrestatsKeepsEveryEstimatedDistinctCount() {
		DFSPhaseFacilitator facilitator = phases("{\"command\":\"stats\",\"by\":[\"host\"],\"aggregates\":["
				+ "{\"type\":\"function\",\"name\":\"estdc\",\"args\":[{\"type\":\"field\",\"name\":\"a\"}]},"
				+ "{\"type\":\"function\",\"name\":\"estdc\",\"args\":[{\"type\":\"field\",\"name\":\"b\"}]},"
				+ "{\"type\":\"function\",\"name\":\"dc\",\"args\":[{\"type\":\"field\",\"name\":\"c\"}]}],\"sources\":[" + SEARCH_MAIN + "]}");
		String r = facilitator.getRemoteSearchJobs()[0];
		assertTrue(r, r.contains("| stats prestats=t dc(c), distinct_count(a) AS \"estdc(a)\", distinct_count(b) AS \"estdc(b)\" by host |"));
	}

	/** A federated remote search of a search head whose name contains "prd" is found again by its sid. */
	@Test
	public void federatedSidIsTrackedForSearchHeadNamedPrd() {
		DFSSidGenerator sids = new DFSSidGenerator("prd-sh1", "sid1", "o");
		String remote = sids.getNextSid(false);
		assertEquals("remote_prd-sh1_prd.ph1_sid1", remote);
		assertEquals("fsh_regular_prd-sh1_prd.ph1_sid1", sids.addUpdateFSHSid(remote));
		assertTrue(sids.getToSendSidList().isEmpty());
	}

	/** search index=main | sort x | eval x=0-x: the stream is no longer ordered by x. */
	@Test
	public void evalOfTheSortFieldDropsTheOrder() {
		DFSPhaseFacilitator facilitator = phases("{\"command\":\"eval\",\"assignments\":[{\"field\":\"x\",\"expression\":{\"type\":\"function\",\"name\":\"-\","
				+ "\"args\":[{\"type\":\"number\",\"value\":0},{\"type\":\"field\",\"name\":\"x\"}]}}],\"sources\":["
				+ "{\"command\":\"sort\",\"by\":[{\"field\":\"x\"}],\"sources\":[" + SEARCH_MAIN + "]}]}");
		assertTrue(facilitator.getDFSPhase().accept(new DfsSplFormatter()).toString(), facilitator.getOrderForSearchPhases().isEmpty());
	}
}
