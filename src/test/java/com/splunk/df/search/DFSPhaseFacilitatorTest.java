package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
