/*
 * Runs one instrumented search end to end and checks what reached the event collector. An
 * EventCollector child JVM listens on port 17350 with token it-token, and the test reads its
 * output file as one JSON event per line. The settings point the dfs instrumentation at that
 * endpoint with mode 2. The test first checks the search's rows. It then polls the file until
 * every expected message type appears, and finally requires one appId across all events.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A search with instrumentation ALL, as the README runs it: the event collector stand-in gets the coordinator's
 * dfsJobInfo, the metrics sink's and the listener's events, all with the search's Spark application id.
 */
public class InstrumentedSearchIT {
	private static final File ROOT = DfsTestCluster.ROOT;

	@Test
	public void instrumentedSearchPostsMetricsAndListenerEventsOfItsApplication() throws Exception {
		File events = new File(ROOT, "target/instrumented-events.json");
		// Deleting the file first keeps events from an earlier run from satisfying the checks.
		events.delete();
		// The classpath wildcard and the output path are relative, so they resolve against ROOT,
		// which is set as the working directory.
		Process collector = new ProcessBuilder("java", "-cp", "target/splunk-home/bin/jars/*", "standin.EventCollector",
				"17350", "it-token", events.getPath()).directory(ROOT).redirectErrorStream(true)
				.redirectOutput(new File(ROOT, "target/event-collector.log")).start();
		// try-with-resources closes the cluster, and the finally block kills the collector even
		// when an assertion fails.
		try (DfsTestCluster cluster = new DfsTestCluster(7877, 9960)) {
			JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(ROOT,
					"stubs/searchhead/request-settings.json").toPath()), StandardCharsets.UTF_8));
			settings.getJSONObject("splunkConf").getJSONObject("server").put("spark_master_webui_port", cluster.webUiPort);
			// The ports 16900 and 16950 are kept apart from those of the other tests, so the
			// classes do not share control or data ports.
			settings.getJSONObject("splunkConf").getJSONObject("limits.conf").getJSONObject("dfs")
					.put("dfc_control_port", 16900).put("dfw_receiving_data_port", 16950)
					.put("dfs_instrumentation_enabled", true).put("dfs_instrumentation_mode", 2)
					.put("dfs_instrumentation_hec_endpoint", "http://127.0.0.1:17350/services/collector/event")
					.put("dfs_instrumentation_hec_token", "it-token");
			File settingsFile = new File(ROOT, "target/instrumented-settings.json");
			Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));

			Process search = new ProcessBuilder("bin/search-head.sh", "--sid", "it_instrumented", String.valueOf(cluster.masterPort),
					"stubs/examples/ast-example.json", settingsFile.getPath(), "stubs/examples/peer1.csv",
					"stubs/examples/peer2.csv").directory(ROOT).redirectError(new File(ROOT, "target/instrumented-search.err")).start();
			String rows = new String(search.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, search.waitFor());
			// These are the peer1 and peer2 rows combined by host. CRLF is turned into LF before
			// comparing, so either line ending passes.
			assertEquals("host,count,avg(y)\na,4,5.0\nb,3,20.0\nc,2,2.0\n", rows.replace("\r\n", "\n"));

			// the coordinator stops its Spark context after answering; the sink reports again on stop
			Set<String> messages = new HashSet<>(), appIds = new HashSet<>();
			String jobAppId = null;
			// The loop polls up to 120 times at 500 ms, about a minute, and rereads the whole file
			// each time. The sets only grow, so reading earlier lines again does no harm.
			for (int i = 0; i < 120 && !messages.containsAll(Set.of("dfsJobInfo", "sparkMetric", "SparkListenerJobStart",
					"SparkListenerStageCompleted", "SparkListenerApplicationEnd")); i++) {
				Thread.sleep(500);
				// The file may not exist until the collector receives its first event.
				List<String> lines = events.exists() ? Files.readAllLines(events.toPath()) : List.of();
				for (String line : lines) {
					JSONObject event = new JSONObject(line);
					String message = event.getJSONObject("event").getString("message");
					JSONObject fields = event.getJSONObject("fields");
					messages.add(message);
					appIds.add(fields.getString("appId"));
					if (message.equals("dfsJobInfo")) {
						// Only the dfsJobInfo event names the search id. Its appId becomes the one
						// that every other event must match.
						assertEquals("it_instrumented", fields.getString("searchId"));
						jobAppId = fields.getString("appId");
					}
				}
			}
			assertTrue(messages.toString(), messages.containsAll(Set.of("dfsJobInfo", "sparkMetric", "SparkListenerJobStart",
					"SparkListenerStageCompleted", "SparkListenerApplicationEnd")));
			assertTrue(jobAppId, jobAppId.startsWith("app-"));
			// Events of every type, including the listener's and the metric sink's, must carry the
			// dfsJobInfo application's id and no other.
			assertEquals(Set.of(jobAppId), appIds);
		} finally {
			collector.destroy();
		}
	}
}
