package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches through the search head stand-in (bin/search-head.sh) that take the paths the plain runs do not: results
 * streamed back from the workers, a cancel while the peers are held back, and the remote-search timeout.
 */
public class SearchPathsIT {
	private static final File DIR = new File(DfsTestCluster.ROOT, "target/search-paths");
	private static final int DFC_PORT = 15300;
	private static DfsTestCluster cluster;

	@BeforeClass
	public static void start() throws Exception {
		DIR.mkdirs();
		// results of 1000 rows or more are streamed; the rdin reads up to a million rows (no event count estimate is
		// sent); the executors abort a search whose peers stay silent past dfs_remote_search_timeout
		cluster = new DfsTestCluster(7577, 9660, Map.of("DFS_MAX_LIMIT_RECORDS", "1000", "MAX_NUM_RDOUT_RECORDS", "1000000",
				"DFS_ABORT_ON_RDOUT_TIMEOUT", "true"));
	}

	@AfterClass
	public static void stop() throws Exception {
		cluster.close();
	}

	/** A coordinator takes all the cores of the test worker: wait until the last search's application has gone. */
	@Before
	public void awaitFreeCores() throws Exception {
		// This waits up to 300 x 200 ms = 60 s for coresused to drop to 0.
		for (int i = 0; i < 300; i++) {
			try (InputStream json = new URL("http://127.0.0.1:" + cluster.webUiPort + "/json/").openStream()) {
				if (new JSONObject(new String(json.readAllBytes(), StandardCharsets.UTF_8)).getInt("coresused") == 0) {
					return;
				}
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("cores still in use");
	}

	@Test
	public void streamsAResultLargerThanTheLimit() throws Exception {
		// two peers of 60000 hosts each, 10000 of them on both: 110000 result rows, two 100000-row frames
		Set<String> expected = new HashSet<>();
		File p1 = peer("p1.csv", 0, 60000), p2 = peer("p2.csv", 50000, 110000);
		// Hosts h50000 to h59999 appear in both peer files, so their expected count is 2. Every
		// other host is counted once.
		for (int h = 0; h < 110000; h++) {
			expected.add("h" + h + "," + (h >= 50000 && h < 60000 ? 2 : 1));
		}
		Process sh = searchHead("paths_stream", cluster.settings("paths_stream", 0, DFC_PORT), false, example("count-by-host.json"), p1, p2);
		assertTrue(sh.waitFor(300, TimeUnit.SECONDS));
		assertEquals(err("paths_stream"), 0, sh.exitValue());
		List<String> rows = Files.readAllLines(new File(DIR, "paths_stream.out").toPath());
		assertEquals("host,count", rows.get(0));
		assertEquals(expected.size(), rows.size() - 1);
		assertEquals(expected, new HashSet<>(rows.subList(1, rows.size())));
		// The -1 limit keeps trailing pieces, so more than two pieces means "frame: results" was
		// logged at least twice.
		assertTrue(err("paths_stream"), err("paths_stream").split("frame: results", -1).length > 2);
		// the rows came through the streaming receiver, on a port the coordinator reserved with the master
		String masterLog = new String(Files.readAllBytes(new File(DfsTestCluster.ROOT, "target/dfs-master.sh-7577.log").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(masterLog.contains("Reserve port for dfcId:paths_stream"));
	}

	@Test
	public void cancelsASearchWaitingForItsPeers() throws Exception {
		Process sh = searchHead("paths_cancel", cluster.settings("paths_cancel", 0, DFC_PORT), true, example("ast-example.json"),
				example("peer1.csv"), example("peer2.csv"));
		try {
			awaitHolding("paths_cancel", sh);
			List<ProcessHandle> dfc = coordinator("paths_cancel");
			assertFalse(dfc.isEmpty());

			// the running coordinator holds every core of the worker: another launch is refused
			assertEquals("ACK_FAIL,The DFS search cannot run as the allocated vCPU's are currently in use. "
					+ "You can schedule this search at a later time.",
					cluster.request("DFS_NEW_REQUEST," + cluster.settings("paths_other", 0, DFC_PORT)));

			// The master acknowledges the cancel by echoing the sid.
			assertEquals("ACK,DFS_CANCEL_SEARCH,paths_cancel", cluster.request("DFS_CANCEL_SEARCH,{\"sid\":\"paths_cancel\"}"));
			for (ProcessHandle p : dfc) {
				// Every coordinator process must exit within 60 s of the cancel.
				p.onExit().get(60, TimeUnit.SECONDS);
			}
			assertTrue(sh.waitFor(30, TimeUnit.SECONDS));

			// the master forgot the sid: the same sid launches a new coordinator (low latency, no cores taken)
			awaitFreeCores();
			String ack = "";
			// This retries for up to 50 x 200 ms = 10 s until the master answers ACK_WARN.
			for (int i = 0; i < 50 && !ack.startsWith("ACK_WARN"); i++) {
				ack = cluster.request("DFS_NEW_REQUEST," + cluster.settings("paths_cancel", 1, DFC_PORT));
				Thread.sleep(ack.startsWith("ACK_WARN") ? 0 : 200);
			}
			assertTrue(ack, ack.startsWith("ACK_WARN,127.0.0.1:"));
			DfsTestCluster.request(Integer.parseInt(ack.split(",")[1].split(":")[1]), "DFS_SHUTDOWN,2");
		} finally {
			sh.destroy();
		}
	}

	@Test
	public void endsASearchWithAnErrorWhenAPeerNeverFinishes() throws Exception {
		JSONObject settings = cluster.settings("paths_timeout", 0, DFC_PORT);
		settings.getJSONObject("splunkConf").getJSONObject("limits.conf").getJSONObject("dfs").put("dfs_remote_search_timeout", 3);
		Process sh = searchHead("paths_timeout", settings, true, example("ast-example.json"), example("peer1.csv"), example("peer2.csv"));
		try {
			assertTrue(sh.waitFor(300, TimeUnit.SECONDS));
			String err = err("paths_timeout");
			assertEquals(err, 1, sh.exitValue());
			assertTrue(err, err.contains("msgType=ERROR"));
			// after the configured 3 s, not the 30 s the receivers wait without it
			Matcher waited = Pattern.compile("waited for rdout to send search results for a long time, bailing out after (\\d+) millis").matcher(err);
			assertTrue(err, waited.find());
			// The bail-out must come after the configured 3 s and before the 30 s default.
			assertTrue(waited.group(1), Long.parseLong(waited.group(1)) >= 3000 && Long.parseLong(waited.group(1)) < 30000);
		} finally {
			sh.destroy();
		}
	}

	/** Runs the stand-in for sid with these settings; with hold its stdin stays open and nothing is written to it. */
	private static Process searchHead(String sid, JSONObject settings, boolean hold, File ast, File... peers) throws Exception {
		File settingsFile = new File(DIR, sid + "-settings.json");
		Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<>(List.of(new File(DfsTestCluster.ROOT, "bin/search-head.sh").getPath(), "--sid", sid));
		if (hold) {
			cmd.add("--hold");
		}
		cmd.addAll(List.of(String.valueOf(cluster.masterPort), ast.getPath(), settingsFile.getPath()));
		for (File p : peers) {
			cmd.add(p.getPath());
		}
		// Stdout goes to a file, so a large result never fills a pipe. With hold, stdin stays an
		// open pipe until destroy().
		return new ProcessBuilder(cmd).redirectOutput(new File(DIR, sid + ".out")).redirectError(new File(DIR, sid + ".err")).start();
	}

	private static void awaitHolding(String sid, Process sh) throws Exception {
		for (int i = 0; i < 600 && sh.isAlive(); i++) {
			if (err(sid).contains("holding back")) {
				return;
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("search did not start: " + err(sid));
	}

	/** The coordinator's processes: those started with its args file. */
	private static List<ProcessHandle> coordinator(String sid) {
		List<ProcessHandle> found = new ArrayList<>();
		// A process whose command line cannot be read counts as an empty string, so it never
		// matches.
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("/dispatch/" + sid + "/"))
				.forEach(found::add);
		return found;
	}

	private static String err(String sid) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, sid + ".err").toPath()), StandardCharsets.UTF_8);
	}

	private static File example(String name) {
		return new File(DfsTestCluster.ROOT, "stubs/examples/" + name);
	}

	/** A peer's prestats rows of stats count by host: one row per host h<from>..h<to - 1>. */
	private static File peer(String name, int from, int to) throws Exception {
		File f = new File(DIR, name);
		try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8)) {
			// Each host gets one prestats row with psrsvd_gc 1, which the coordinator's count adds
			// up.
			w.println("host,psrsvd_gc");
			for (int h = from; h < to; h++) {
				w.println("h" + h + ",1");
			}
		}
		return f;
	}
}
