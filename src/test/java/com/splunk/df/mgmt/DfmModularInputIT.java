/*
 * Runs the DfmModularInput main class in a child JVM and checks its exit code and standard output.
 * run starts java through bash after sourcing bin/dfs-env.sh, writes the given text to stdin and
 * closes it. output then reads stdout to its end and waits for the exit, giving "<exit code>
 * <trimmed stdout>". The first test covers --scheme and --validate-arguments; the second passes an
 * input definition and reads the event stream while the process runs.
 */
package com.splunk.df.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The monitoring modular input run as the README runs it: --scheme, --validate-arguments and an input definition. */
public class DfmModularInputIT {

	private static Process run(String javaOptions, String argument, String stdin) throws Exception {
		// exec makes java replace the shell, so p.destroy() reaches the JVM; the quoted class path
		// wildcard is left for java to expand, and stderr goes to a file so it never fills a pipe
		// that nobody reads.
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", ". bin/dfs-env.sh && exec java " + javaOptions
				+ " -cp \"target/spark-home/jars/*:target/splunk-home/bin/jars/*\" com.splunk.df.mgmt.DfmModularInput " + argument)
				.directory(new File(System.getProperty("user.dir"))).redirectError(new File("target/dfm-modular-input.log"));
		pb.environment().put("SPLUNK_HOSTNAME", "127.0.0.1");
		Process p = pb.start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String output(Process p) throws Exception {
		// Stdout is read to its end before waitFor, so output larger than the pipe buffer cannot
		// block the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return p.waitFor() + " " + out;
	}

	private static String items(int numExecutors) {
		return "<items><server_host>sh</server_host><item name=\"dfm://a\"><param name=\"num_executors\">" + numExecutors
				+ "</param><param name=\"start_port\">17150</param><param name=\"end_port\">17159</param></item></items>";
	}

	@Test
	public void printsTheSchemeAndValidatesTheNumberOfExecutors() throws Exception {
		String scheme = output(run("", "--scheme", ""));
		assertTrue(scheme, scheme.startsWith("0 <scheme><title>DFM</title>") && scheme.contains("<arg name=\"num_executors\">")
				&& scheme.contains("<arg name=\"start_port\">") && scheme.contains("<arg name=\"end_port\">"));
		assertEquals("1 <error><message>num_executors must be a positive integer</message></error>",
				output(run("", "--validate-arguments", items(0))));
		// An accepted input gives exit code 0 and no output, so after trimming only "0 " is left.
		assertEquals("0 ", output(run("", "--validate-arguments", items(2))));
	}

	@Test
	public void startsTheListenersAndWritesTheirEventsAndHeartbeats() throws Exception {
		Process p = run("-Dspark.master='local[2]' -Dspark.ui.enabled=false", "", "<input><configuration><stanza name=\"dfm://a\">"
				+ "<param name=\"num_executors\">2</param><param name=\"start_port\">17150</param>"
				+ "<param name=\"end_port\">17159</param></stanza></configuration></input>");
		try {
			BufferedReader events = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			List<String> nodes = new ArrayList<String>();
			int heartbeats = 0;
			// Reading stops as soon as two node lines are seen, so heartbeats counts only the
			// lines read before that point.
			for (String line; nodes.size() < 2 && (line = events.readLine()) != null;) {
				if (line.contains("Running monitoring node on "))
					nodes.add(line.replaceAll(".*Running monitoring node on ([^<]*)<.*", "$1"));
				heartbeats += line.contains("<data>Heartbeat event sent from DFM modular input</data>") ? 1 : 0;
			}
			assertEquals(2, nodes.size());
			assertTrue(heartbeats > 0);
			for (String node : nodes) {
				int port = Integer.parseInt(node.substring(node.indexOf(':') + 1));
				assertTrue(node, node.startsWith("127.0.0.1:") && port >= 17150 && port <= 17159);
				new Socket("127.0.0.1", port).close();
			}
		} finally {
			// The process is ended and awaited so that its listeners on 17150-17159 are gone when
			// the test ends.
			p.destroy();
			p.waitFor();
		}
	}
}
