package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts what the README starts, from the homes the build laid out: a Spark master and worker
 * (bin/spark-cluster.sh, on ports of their own) and a DFS master (bin/dfs-master.sh).
 */
public class DfsTestCluster implements AutoCloseable {
	/**
	 * Paths are relative to the working directory, which must hold bin/, stubs/ and target/.
	 */
	static final File ROOT = new File(System.getProperty("user.dir"));
	final int sparkPort, webUiPort, masterPort;
	private final Process master;
	private final Map<String, String> env;

	DfsTestCluster(int sparkPort, int masterPort) throws Exception {
		this(sparkPort, masterPort, Map.of());
	}

	/** With env added to the environment of the Spark master and worker and of the DFS master. */
	DfsTestCluster(int sparkPort, int masterPort, Map<String, String> env) throws Exception {
		this.env = env;
		this.sparkPort = sparkPort;
		// For example, 7277 gives a web UI on 8277; settings() hands that port to the master.
		this.webUiPort = sparkPort + 1000;
		this.masterPort = masterPort;
		// The start script is awaited and must exit with 0. It starts 2 cores and 4g, the totals
		// DFSMasterIT expects.
		if (script("spark-cluster.sh", "start", "2", "4g").waitFor() != 0) {
			throw new IllegalStateException("spark cluster did not start");
		}
		// Not awaited, since the DFS master keeps running until close().
		master = script("dfs-master.sh", String.valueOf(masterPort));
		// Waits up to 100 × 200 ms = 20 s for the DFS master to accept connections. The probe
		// socket closes at once.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", masterPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("dfs master did not start");
	}

	private Process script(String name, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(ROOT, "bin/" + name).getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(ROOT, "target/" + name + "-" + sparkPort + ".log"));
		pb.environment().put("SPARK_MASTER_PORT", String.valueOf(sparkPort));
		pb.environment().put("SPARK_MASTER_WEBUI_PORT", String.valueOf(webUiPort));
		// Added last, so env can override the two port variables.
		pb.environment().putAll(env);
		return pb.start();
	}

	/** The request settings the search head stand-in ships, pointed at this cluster. */
	JSONObject settings(String sid, int computeEngineMode, int dfcPort) throws Exception {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(ROOT.getPath(), "stubs/searchhead/request-settings.json")),
				StandardCharsets.UTF_8));
		JSONObject conf = s.getJSONObject("splunkConf");
		// Points Spark home and the web UI port at this build and this cluster.
		conf.getJSONObject("server").put("spark_home", new File(ROOT, "target/spark-home").getPath())
				.put("spark_master_webui_port", webUiPort);
		conf.getJSONObject("dfs_settings").put("dfs_compute_engine_mode_deprecated", computeEngineMode);
		// The receiving data port is the control port + 100; for example, 17800 gives 17900.
		conf.getJSONObject("limits.conf").getJSONObject("dfs").put("dfc_control_port", dfcPort)
				.put("dfw_receiving_data_port", dfcPort + 100);
		// Creates the sid's dispatch folder ahead of the request.
		new File(ROOT, "target/splunk-home/var/run/splunk/dispatch/" + sid).mkdirs();
		// dfsjob wraps the example AST as its only source.
		return s.put("sid", sid).put("dfsjob", new JSONObject().put("sources", new org.json.JSONArray().put(
				new JSONObject(new String(Files.readAllBytes(Paths.get(ROOT.getPath(), "stubs/examples/ast-example.json")),
						StandardCharsets.UTF_8)))));
	}

	/** Sends one line to 127.0.0.1:port and returns what comes back up to the first newline or the close. */
	static String request(int port, String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// A reply slower than 2 minutes throws SocketTimeoutException.
			s.setSoTimeout(120000);
			OutputStream os = s.getOutputStream();
			os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			os.flush();
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// Stops at the first newline or at the close. A connection closed at once gives "".
			for (int c; (c = br.read()) != -1 && c != '\n';) {
				sb.append((char) c);
			}
			return sb.toString();
		}
	}

	String request(String line) throws Exception {
		return request(masterPort, line);
	}

	@Override
	public void close() throws Exception {
		// The DFS master is stopped before the Spark cluster, and both stops are awaited.
		master.destroy();
		master.waitFor();
		script("spark-cluster.sh", "stop").waitFor();
	}
}
