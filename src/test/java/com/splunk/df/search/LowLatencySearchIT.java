/*
 * Starts one DfsTestCluster for the class and runs a stats search through bin/search-head.sh using
 * the low latency settings file. The test writes the web UI and dfc ports into a copy of those
 * settings under target. It checks the exact CSV that the script prints. It then asks the Spark
 * master's JSON page whether any application mentions the sid.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A search in low latency mode (dfs_compute_engine_mode_deprecated 1) from the search head stand-in,
 * as the README runs it: the coordinator is a plain java child running the in-house engine.
 */
public class LowLatencySearchIT {
	private static DfsTestCluster cluster;

	@BeforeClass
	public static void start() throws Exception {
		cluster = new DfsTestCluster(7477, 9560);
	}

	@AfterClass
	public static void stop() throws Exception {
		cluster.close();
	}

	@Test
	public void statsSearchRunsInTheJavaChild() throws Exception {
		File root = DfsTestCluster.ROOT;
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(root.getPath(), "stubs/examples/lowlatency/settings.json")),
				StandardCharsets.UTF_8));
		JSONObject conf = settings.getJSONObject("splunkConf");
		conf.getJSONObject("server").put("spark_master_webui_port", cluster.webUiPort);
		// The ports 15700 and 15800 keep this coordinator's control and data ports apart from
		// those of the other test classes.
		conf.getJSONObject("limits.conf").getJSONObject("dfs").put("dfc_control_port", 15700).put("dfw_receiving_data_port", 15800);
		File settingsFile = new File(root, "target/it-lowlatency-settings.json");
		Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));

		// The time suffix gives every run a fresh sid, so the web UI check below looks for a name
		// that no earlier run used.
		String sid = "it_ll" + System.currentTimeMillis();
		Process sh = new ProcessBuilder("bin/search-head.sh", "--sid", sid, String.valueOf(cluster.masterPort), "stubs/examples/stats/ast.json",
				settingsFile.getPath(), "stubs/examples/stats/peer1.csv", "stubs/examples/stats/peer2.csv").directory(root)
				.redirectError(new File(root, "target/it-lowlatency-search-head.err")).start();
		String rows = new String(sh.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, sh.waitFor());
		// The output is compared as one string with CRLF line ends, not line by line. The quoted
		// field "r\ns" holds a line break of its own, so splitting on newlines would cut that row
		// in two.
		assertEquals("host,count,dc_u,vals_u,ratio,v_max,v_avg,v_min,v_p95,v_sum\r\n"
				+ "b,4,1,x,25,40,25.0,10,40.0,100.0\r\n"
				+ "d,3,2,\"r\ns\",7,7,7.0,7,7.0,21.0\r\n", rows);

		// no Spark application was started for the search
		try (Scanner json = new Scanner(new URL("http://127.0.0.1:" + cluster.webUiPort + "/json/").openStream(), "UTF-8")) {
			// The delimiter \A makes the Scanner return the whole body as one token. The sid must
			// appear nowhere in it, neither under running nor under completed applications.
			assertFalse(json.useDelimiter("\\A").next().contains(sid));
		}
	}
}
