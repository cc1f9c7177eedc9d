/*
 * Runs bin/search-head.sh as a child process against one DfsTestCluster started for the class.
 * search writes the request settings for the sid to a temporary file and passes the AST and peer
 * CSV paths. It returns the exit code, stdout and stderr. One test checks the README result and
 * that the Spark master lists the search's application. The other checks that an unsupported
 * command fails the search.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Searches sent by the search head stand-in (bin/search-head.sh) as the README runs it, through a DFS master and Spark cluster. */
public class SearchHeadIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static DfsTestCluster cluster;

	@BeforeClass
	public static void start() throws Exception {
		cluster = new DfsTestCluster(7377, 9450);
	}

	@AfterClass
	public static void stop() throws Exception {
		cluster.close();
	}

	/** Runs the stand-in for one search; returns its exit code, stdout and stderr. */
	private static String[] search(String sid, String ast, String... peers) throws Exception {
		File settings = tmp.newFile();
		// Compute engine mode 0 and dfc port 14500 are used. settings also creates the sid's
		// dispatch directory before the run.
		Files.write(settings.toPath(), cluster.settings(sid, 0, 14500).toString().getBytes(StandardCharsets.UTF_8));
		List<String> cmd = new ArrayList<>(Arrays.asList("bin/search-head.sh", "--sid", sid, String.valueOf(cluster.masterPort), ast, settings.getPath()));
		cmd.addAll(Arrays.asList(peers));
		// stderr is kept in a file under target named after the sid, so it stays after the run and
		// can be read again.
		File err = new File(DfsTestCluster.ROOT, "target/search-head-" + sid + ".log");
		Process p = new ProcessBuilder(cmd).directory(DfsTestCluster.ROOT).redirectError(err).start();
		// stdout is read to its end before waiting, so a large output cannot fill the pipe and
		// stall the child. A child that hangs with stdout open blocks here, though, and the 180 s
		// limit never applies.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue("search did not end, see " + err, p.waitFor(180, TimeUnit.SECONDS));
		return new String[] { String.valueOf(p.exitValue()), out, new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
	}

	@Test
	public void readmeExampleRunsAsSparkApplication() throws Exception {
		String[] r = search("it_sh_readme", "stubs/examples/ast-example.json", "stubs/examples/peer1.csv", "stubs/examples/peer2.csv");
		// stderr is the failure message, so a failing run shows why it failed.
		assertEquals(r[2], "0", r[0]);
		assertEquals("host,count,avg(y)\na,4,5.0\nb,3,20.0\nc,2,2.0\n", r[1].replace("\r\n", "\n"));

		List<String> apps = new ArrayList<>();
		// The master's JSON lists running and completed applications. The search may have finished
		// by now, so both lists are searched.
		try (InputStream in = new URL("http://127.0.0.1:" + cluster.webUiPort + "/json").openStream()) {
			JSONObject state = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (String key : new String[] { "activeapps", "completedapps" }) {
				JSONArray list = state.getJSONArray(key);
				for (int i = 0; i < list.length(); i++) {
					apps.add(list.getJSONObject(i).getString("name"));
				}
			}
		}
		// The expected name is DATA_FABRIC_1.1.1, sh1 and the sid, joined by underscores.
		assertTrue(apps.toString(), apps.contains("DATA_FABRIC_1.1.1_sh1_it_sh_readme"));
	}

	@Test
	public void unsupportedCommandFailsTheSearch() throws Exception {
		String[] r = search("it_sh_fail", "stubs/examples/commands/fail.json", "stubs/examples/peer1.csv");
		assertEquals("1", r[0]);
		// The refusal reaches stderr as an ACK_FAIL line. Nothing at all is written to stdout, not
		// even a CSV header.
		assertTrue(r[2], r[2].contains("ACK_FAIL,Command transaction not supported currently."));
		assertEquals("", r[1]);
	}
}
