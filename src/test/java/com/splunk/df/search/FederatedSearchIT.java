/*
 * Runs a federated stats search end to end through bin/search-head.sh, a DfsTestCluster and an
 * in-process RemoteSearchServer that serves a flights CSV under the index flights. start writes
 * the CSV, the query AST and the request settings once for the whole class. Each test writes its
 * own fsh JSON naming the provider and a password, then runs the script. It collects stdout, the
 * exit code and stderr. stop shuts down the shared cluster and server.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RemoteSearchServer;

/**
 * A federated search end to end: the search head stand-in sends `| from federated:fl | stats count by carrier`
 * with FshInfo naming the REST stand-in (version 7.0, so the coordinator pulls the dataset's rows through the SDK
 * and pushes them to its receivers itself).
 */
public class FederatedSearchIT {
	private static final int REST_PORT = 18951;
	private static DfsTestCluster cluster;
	private static RemoteSearchServer server;
	private static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("fsh-it");
		// The dataset search is stats count by carrier, origin, which gives one row per line here.
		// The outer stats count by carrier then counts those rows: AA 3, UA 2 and DL 1. It does
		// not add up the count column, so AA is not 12+5+7.
		Files.writeString(dir.resolve("flights.csv"),
				"carrier,origin,count\nAA,JFK,12\nAA,LAX,5\nAA,ORD,7\nUA,SFO,9\nUA,ORD,3\nDL,ATL,20\n");
		server = new RemoteSearchServer(REST_PORT, "7.0.0", "admin", "secret", Map.of("flights", dir.resolve("flights.csv")));
		server.start();
		cluster = new DfsTestCluster(7777, 9860);
		Files.writeString(dir.resolve("ast.json"), "{\"command\": \"stats\", \"by\": [\"carrier\"], \"aggregates\": "
				+ "[{\"type\": \"function\", \"name\": \"count\"}], \"sources\": [{\"command\": \"from\", "
				+ "\"dataset\": {\"kind\": \"federated\", \"name\": \"fl\"}}]}");
		// These settings carry the sid "unused", while every test passes its own sid with --sid.
		// Port 16500 is the dfc control port, and settings also derives 16600 from it.
		Files.writeString(dir.resolve("settings.json"), cluster.settings("unused", 0, 16500).toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		cluster.close();
		server.stop();
	}

	@Test
	public void federatedDatasetRowsReachTheDfsPhase() throws Exception {
		String[] out = searchHead("fsh_it1", "secret");
		// stderr is the failure message, so a failing run shows why it failed.
		assertEquals(out[2], "0", out[1]);
		// Group order is not fixed, so the rows after the header are compared as a set.
		String[] lines = out[0].trim().split("\r?\n");
		assertEquals("carrier,count", lines[0]);
		Set<String> rows = new TreeSet<>();
		for (int i = 1; i < lines.length; i++)
			rows.add(lines[i]);
		assertEquals(new TreeSet<>(Set.of("AA,3", "UA,2", "DL,1")), rows);
	}

	@Test
	public void aRefusedLoginReachesTheSearchHead() throws Exception {
		String[] out = searchHead("fsh_it2", "wrong");
		// Only the wrong password differs from the first test; the login error must appear on
		// stderr and the exit code must be nonzero.
		assertNotEquals("0", out[1]);
		assertTrue(out[2], out[2].contains("Cannot log in to https://127.0.0.1:" + REST_PORT));
	}

	/** Runs bin/search-head.sh with the provider's password; returns stdout, exit code and stderr. */
	private static String[] searchHead(String sid, String password) throws Exception {
		Path fsh = dir.resolve(sid + ".json");
		// The password goes into the JSON text without escaping. It must therefore hold no quote
		// or backslash.
		Files.writeString(fsh, "{\"fshServiceAccountInfo\": {\"datasets\": [{\"dataset\": \"fl\", \"search\": "
				+ "\"search index=flights | stats count by carrier, origin\", \"federated.provider\": \"remote1\"}], "
				+ "\"providers\": [{\"ip\": \"127.0.0.1\", \"splunk.port\": " + REST_PORT + ", \"federated.provider\": "
				+ "\"remote1\", \"splunk.serviceAccount\": \"admin\", \"password\": \"" + password + "\", \"splunk.app\": "
				+ "\"search\", \"scaledfshMaxRemotePipeline\": 2}]}}");
		// stderr goes to a file while stdout comes through the pipe. Reading all of stdout before
		// waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(new File(DfsTestCluster.ROOT, "bin/search-head.sh").getPath(), "--sid", sid,
				"--fsh", fsh.toString(), String.valueOf(cluster.masterPort), dir.resolve("ast.json").toString(),
				dir.resolve("settings.json").toString()).redirectError(dir.resolve(sid + ".err").toFile()).start();
		String stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int rc = p.waitFor();
		return new String[] { stdout, String.valueOf(rc), Files.readString(dir.resolve(sid + ".err")) };
	}
}
