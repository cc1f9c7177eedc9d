/*
 * Makes a throwaway CA and certificates with the openssl command line inside a per-test temporary
 * folder. It writes a server configuration that turns TLS on and requires a peer client
 * certificate whose common name is on an allowed list. It then runs the search head script against
 * a test cluster, checking that the key and trust stores were generated and that the search
 * results match. The CA and peer keys are unencrypted, while the server key is an encrypted
 * traditional RSA key. The bootstrap therefore has to decrypt that key with the configured
 * password.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A search over TLS: the search head stand-in bootstraps the master with TLS on (default stores built from an
 * encrypted OpenSSL key, its certificate and the CA certificate, made here with openssl), and its peers send to the
 * receivers with a client certificate whose common name the receivers check.
 */
public class TlsSearchIT {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Resolves a name inside the temporary folder, which is also the working directory of every
	 * openssl call, so relative names in the commands refer to these files.
	 */
	private File file(String name) {
		return new File(dir.getRoot(), name);
	}

	private void run(String... cmd) throws Exception {
		// Runs one command with stderr merged into openssl.log and fails with the joined command
		// line as message unless the exit code is 0. The log is overwritten by each call, so it
		// only holds the last command's output.
		assertEquals(String.join(" ", cmd), 0, new ProcessBuilder(cmd).directory(dir.getRoot())
				.redirectErrorStream(true).redirectOutput(file("openssl.log")).start().waitFor());
	}

	/** A certificate signed by the CA for the key in name.key. */
	private void sign(String name) throws Exception {
		// The subject CN is set to the file name, so the peer certificate carries the common name
		// peer-a that the server configuration allows. The pass-in option only matters for the
		// encrypted server key.
		run("openssl", "req", "-new", "-key", name + ".key", "-passin", "pass:secret", "-subj", "/CN=" + name, "-out", name + ".csr");
		// The certificate is signed by the CA made first. -CAcreateserial creates the serial file
		// on the first signing, so both signings succeed.
		run("openssl", "x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-days", "2",
				"-out", name + ".pem");
	}

	@Test
	public void searchesOverTlsWithTheDefaultStores() throws Exception {
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-days", "2", "-subj", "/CN=test-ca");
		// The server key is generated encrypted in the traditional format. This exercises the
		// encrypted-key path of the default store building, unlike the plain peer key generated
		// below.
		run("openssl", "genrsa", "-traditional", "-aes128", "-passout", "pass:secret", "-out", "dfs-server.key", "2048");
		sign("dfs-server");
		run("openssl", "genpkey", "-algorithm", "RSA", "-out", "peer-a.key");
		sign("peer-a");
		JSONObject serverConf = new JSONObject().put("server", new JSONObject()
				.put("sslConfig", new JSONObject().put("cert_file", file("dfs-server.pem").getPath())
						.put("private_key_file", file("dfs-server.key").getPath()).put("private_key_password", "secret")
						.put("ca_cert_file", file("ca.pem").getPath()))
				.put("dfs_security", new JSONObject().put("tls_enabled", "true")
						.put("verify_search_peer_to_dfw_client_certificate", "true").put("search_peer_to_dfw_common_name_list", "peer-a")));
		Files.write(file("server-conf.json").toPath(), serverConf.toString().getBytes(StandardCharsets.UTF_8));

		// The cluster writes its generated stores under this auth directory. Deleting it first
		// means the later file check proves this run created dfsks.jks and dfsts.jks.
		File auth = new File(DfsTestCluster.ROOT, "target/splunk-home/etc/auth");
		FileUtils.deleteDirectory(auth);
		try (DfsTestCluster cluster = new DfsTestCluster(7677, 9760)) {
			Files.write(file("settings.json").toPath(), cluster.settings("it_tls1", 0, 18700).toString().getBytes(StandardCharsets.UTF_8));
			String examples = new File(DfsTestCluster.ROOT, "stubs/examples").getPath();
			List<String> cmd = new ArrayList<>(Arrays.asList(new File(DfsTestCluster.ROOT, "bin/search-head.sh").getPath(), "--sid", "it_tls1",
					"--bootstrap", file("server-conf.json").getPath(),
					"--peer-tls", file("peer-a.pem").getPath(), file("peer-a.key").getPath(), file("ca.pem").getPath(),
					String.valueOf(cluster.masterPort), examples + "/ast-example.json", file("settings.json").getPath(),
					examples + "/peer1.csv", examples + "/peer2.csv"));
			// Results go to results.csv and diagnostics to search-head.log, kept apart so the CSV
			// can be compared line by line.
			Process sh = new ProcessBuilder(cmd).redirectOutput(file("results.csv")).redirectError(file("search-head.log")).start();
			// A bounded wait makes a stuck handshake fail the test instead of hanging the build.
			// On a nonzero exit, the search head log becomes the assertion message.
			assertTrue("search did not end", sh.waitFor(5, TimeUnit.MINUTES));
			assertEquals(FileUtils.readFileToString(file("search-head.log"), StandardCharsets.UTF_8), 0, sh.exitValue());
		}
		// Checked after the cluster is closed, so the stores must persist on disk, not only exist
		// while it runs.
		assertTrue(new File(auth, "dfsks.jks").isFile() && new File(auth, "dfsts.jks").isFile());
		assertEquals(Arrays.asList("host,count,avg(y)", "a,4,5.0", "b,3,20.0", "c,2,2.0"),
				Files.readAllLines(file("results.csv").toPath()));
	}
}
